/*
 * Lists the colour card types downloaded to the local database, each with its name, colour count
 * and brand. init builds the list and its adapter, then calls reload. Tapping a type opens its
 * colours starting at the first one. The right nav button launches the sync activity, and its
 * return triggers reload again. reload swaps in a fresh type list and shows the empty label when
 * there is none.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.UpdateColorCardActivity;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;

import java.util.List;

/**
 * 色彩库（tab 1）：已下载的色卡种类，点击打开该色卡的颜色；右上角前往同步色彩库
 */
public class ColorCardListFragment extends BaseFragment {
    private CommonAdapter<JSONObject> adapter;
    private TextView textempty;

    // 同步色彩库返回后刷新列表
    private final ActivityResultLauncher<Intent> updateLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> reload());

    @Override
    protected int layoutId() {
        return R.layout.fragment_colorcardlist;
    }

    @Override
    protected void init() {
        setTitle("色彩库");
        enableRightButton("更新", 0);

        textempty = getView().findViewById(R.id.textempty);
        ListView listView = getView().findViewById(R.id.listview);
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_cardtype_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                holder.setText(R.id.textname, item.getString("name"));
                holder.setText(R.id.textcount, String.format("%s 色", item.getIntValue("count")));
                holder.setText(R.id.textstate, item.getString("brandName"));
                holder.getView(R.id.checkbox).setVisibility(View.GONE);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject cardType = adapter.getItem(position);
            // Passes the name as the page title, the number as the filter key, and position 0 so
            // the detail grid starts at its first colour.
            getMainActivity().openColorCardDetail(cardType.getString("name"), cardType.getString("number"), 0);
        });
        reload();
    }

    @Override
    protected void navRightClicked() {
        updateLauncher.launch(new Intent(context, UpdateColorCardActivity.class));
    }

    @Override
    public void reload() {
        // reload uses adapter and textempty, which init creates, so it must not run before init.
        // The launcher callback only fires after the sync activity returns.
        List<JSONObject> cardTypeList = SqlLiteHelper.getInstance(context).getCardTypeList();
        adapter.setData(cardTypeList);
        textempty.setVisibility(cardTypeList.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
