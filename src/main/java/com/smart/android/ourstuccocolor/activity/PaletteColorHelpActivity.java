/*
 * Lets the user pick one color card from a list handed over by the caller and returns it. The
 * Serializable "paletteList" extra from the starting intent feeds a grid. Each cell shows its
 * entry's "hexString" as a background color and its "sampleName" as text. Tapping a cell stores
 * its position in selectedColorIndex and highlights only that cell. Confirm sends the matching map
 * back as the "color" extra with RESULT_OK, while cancel finishes without setting a result.
 */
package com.smart.android.ourstuccocolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 调色板助手
 */
public class PaletteColorHelpActivity extends BaseActivity {
    private GridView gridview;
    /**
     * -1 means nothing is picked yet; the confirm handler will not return anything until a grid
     * tap has replaced it with a position into paletteList.
     */
    private int selectedColorIndex = -1;  //选中的调色板索引
    private List<Map> paletteList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palettecolorhelp);
        setTitle("选择色卡");
        Bundle bundle = this.getIntent().getExtras();
        // A missing list ends the activity early with a toast. The return skips initView and
        // bindGridView, which both rely on paletteList.
        if (bundle.getSerializable("paletteList") == null) {
            ToastUtility.showShort("参数错误！");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        paletteList = (List<Map>) bundle.getSerializable("paletteList");
        showBackwardView("返回", true);
        initView();
        bindGridView();
    }


    private void initView() {
        gridview = findViewById(R.id.gridview);
        findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                MyApp.getInstance().finishActivity(PaletteColorHelpActivity.this);
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // For example, confirming right after opening leaves the index at -1, so only the
                // toast shows and the activity stays open.
                if (selectedColorIndex == -1) {
                    ToastUtility.showShort("请选择色卡");
                    return;
                }
                Intent intent = new Intent();
                Map map = paletteList.get(selectedColorIndex);
                // The map is cast to Serializable so it can go through putExtra; the caller reads
                // it back under the "color" key.
                intent.putExtra("color", (Serializable) map);
                setResult(RESULT_OK, intent);
                MyApp.getInstance().finishActivity(PaletteColorHelpActivity.this);
            }
        });
    }

    private void bindGridView() {
        CommonAdapter<Map> adapter = new CommonAdapter<Map>(this, R.layout.layout_palettecolorhelperlist_item) {
            @Override
            public void convert(ViewHolder holder, Map item, int position) {
                LinearLayout linearLayout = holder.getView(R.id.textcolor);
                linearLayout.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(item.get("hexString"))));
                holder.setText(R.id.textname, Utility.myConvertToString(item.get("sampleName")));
            }


        };
        adapter.setData(paletteList);
        gridview.setAdapter(adapter);
        // 监听GridView 事件
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            selectedColorIndex = position;
            // Clears the highlight on every child before marking the tapped one, so at most one
            // visible cell looks selected. Only on-screen children are touched; confirm relies on
            // selectedColorIndex, not on the view state.
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).setSelected(false);
            }
            view.setSelected(true);
        });
    }
}
