/*
 * Chooses which of the current user's palettes a sample should be saved to. The caller passes the
 * sample as a Serializable "sample" map holding L, A, B and name fields, and initView draws its
 * color and labels. loadPaletteList fetches palettes page by page from the PaletteMainList API
 * into paletteList, which the list adapter displays. Tapping a row stores it in selectedPalette
 * and shows its remark. The save button returns both the palette and the sample with RESULT_OK.
 * Pull-to-refresh starts again from page 1, while load-more asks for the next page until
 * totalRecords is reached.
 */
package com.smart.android.ourstuccocolor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ConvertUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 调色板助手
 */
public class PaletteHelperActivity extends BaseActivity {
    private Map sample;  //传入的本地样品
    private Map selectedPalette; //选中的调色板
    private ListView listview;
    private KProgressHUD hud;
    private List<Map> paletteList; //调色板数据源
    private CommonAdapter<Map> adapter;
    private TextView textremark;

    /**
     * Set from the "total" field of each response; load-more compares it against the number of
     * rows already requested.
     */
    private int totalRecords = 0;    //数据总数
    private final int pageSize = 15;  //分页数
    /**
     * 1-based. It is increased only after a page comes back with rows, so an empty page leaves it
     * unchanged.
     */
    private int pageIndex = 1;    //当前页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palettehelper);
        setTitle("保存到...");
        showBackwardView("返回", true);
        showShareView("保存", true);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null || bundle.getSerializable("sample") == null) {
            ToastUtility.showLong("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        sample = (Map) bundle.getSerializable("sample");
        initView();
        // The list is created before bindGridView because the adapter is given this same list, and
        // later pages are appended to it.
        paletteList = new ArrayList<>();
        pageIndex = 1;
        bindGridView();
        loadPaletteList();
    }

    private void initView() {
        LinearLayout linecolor = findViewById(R.id.linecolor);
        TextView textname = findViewById(R.id.textname);
        TextView textnumber = findViewById(R.id.textnumber);
        TextView textcardtype = findViewById(R.id.textcardtype);
        TextView texthex = findViewById(R.id.texthex);
        textremark = findViewById(R.id.textremark);

        // The stored Lab values go through LightCompensate before conversion, so the swatch and
        // hex text show the compensated color. Palette rows in bindGridView convert their Lab
        // values without that step.
        LAB lab = new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(sample.get("L")), Utility.myConvertDouble(sample.get("A")), Utility.myConvertDouble(sample.get("B")));
        int color = ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(lab, true));
        String hex = ColorSpaceHelper.getInstance().Color2String(color).toUpperCase();

        linecolor.setBackgroundColor(color);
        textname.setText(Utility.myConvertToString(sample.get("SampleName")));
        textnumber.setText(Utility.myConvertToString(sample.get("SampleNum")));
        textcardtype.setText(Utility.myConvertToString(sample.get("CardTypeName")));
        // A "#" is added only when Color2String's output lacks one; for example, "a1b2c3" becomes
        // "A1B2C3" and is shown as "#A1B2C3".
        texthex.setText(hex.startsWith("#") ? hex : "#" + hex);

        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Saving is blocked until a row has been tapped.
                if (selectedPalette == null) {
                    ToastUtility.showShort("请选择需要保存调色板!");
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("palette", (Serializable) selectedPalette);
                intent.putExtra("sample", (Serializable) sample);
                setResult(RESULT_OK, intent);
                MyApp.getInstance().finishActivity(PaletteHelperActivity.this);
            }
        });

        listview = findViewById(R.id.listview);


        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            // Refresh resets to page 1 and empties the shared list before reloading, so the first
            // page is not appended a second time.
            pageIndex = 1;
            paletteList.clear();
            loadPaletteList();
            // finishRefresh(1500) ends the spinner after a fixed delay, independent of when the
            // request completes.
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // (pageIndex - 1) * pageSize counts the rows already requested. With a total of 40,
            // after pages 1 to 3 pageIndex is 4 and 3*15 = 45 >= 40, so no more data is flagged.
            // After two pages, 30 < 40, so page 3 is loaded.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadPaletteList();
                refreshlayout.finishLoadMore(1500);
            }

        });
    }

    /**
     * 加载调色板列表
     */
    private void loadPaletteList() {
        // A new HUD is built and shown for every request and dismissed in both callbacks.
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // The filter embeds the current user's number from StaticVariable between # marks,
        // alongside the fixed conditions.
        String strWhere = "OrgNum=#02# and StopFlag=0 and ClientNum=#" + StaticVariable.getUserNum() + "#";
        // Double-brace initialization: an anonymous PagerFilter subclass whose instance
        // initializer sets the filter, the sort field and the paging values. The
        // PaletteHelperActivity.this qualifiers pick the activity's fields rather than
        // PagerFilter's setters' targets.
        PagerFilter pagerFilter = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(1);
            setPageSize(PaletteHelperActivity.this.pageSize);
            setPageIndex(PaletteHelperActivity.this.pageIndex);
        }};
        ApiUtils.getInstance().request("App_PaletteMain", "PaletteMainList", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // result.Data is parsed as a JSON object carrying "total" and a "recordList"
                // array. The records are converted to maps and appended after the rows already
                // loaded.
                JSONObject jsonObj = JSONObject.parseObject(result.Data, JSONObject.class);
                totalRecords = jsonObj.getIntValue("total");
                List<Map> localJsonList = jsonObj.getJSONArray("recordList").toJavaList(Map.class);
                if (localJsonList != null && localJsonList.size() > 0) {
                    paletteList.addAll(paletteList.size(), localJsonList);
                    pageIndex++; //下一页
                }
                // When rows exist, the existing adapter is handed the list again. When the list is
                // still empty, the adapter is rebuilt through bindGridView.
                if (paletteList.size() > 0) {
                    adapter.setData(paletteList);
                } else {
                    bindGridView();
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort(result.Errmsg);
                // Any request failure shows the server message and closes the activity, so no
                // result is set.
                MyApp.getInstance().finishActivity(PaletteHelperActivity.this);
            }
        });
    }

    /**
     * 绑定调色板
     */
    private void bindGridView() {
        adapter = new CommonAdapter<Map>(this, R.layout.layout_palettehelper_item) {
            @Override
            public void convert(ViewHolder holder, Map item, int position) {
                ImageView imageview = holder.getView(R.id.imageView);

                // Rows with a "fileUrl" load that image with a style query appended. Otherwise, a
                // positive "l" draws a 150 x 96 dp bitmap filled with the row's Lab color. A
                // lightness of 0 or below clears the image.
                if (!Utility.isObjectNull(item.get("fileUrl"))) {
                    ClassFun.getInstance().imageFromUrl(imageview, Utility.myConvertToString(item.get("fileUrl")) + "?x-oss-process=style/logo");
                } else {
                    if (Utility.myConvertDouble(item.get("l")) > 0) {
                        Bitmap bitmap = Bitmap.createBitmap(ConvertUtils.dp2px(150), ConvertUtils.dp2px(96), Bitmap.Config.ARGB_8888); // 创建空白Bitmap
                        Canvas canvas = new Canvas(bitmap); // 创建Canvas对象，传入Bitmap
                        LAB lab = new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(item.get("l")), Utility.myConvertDouble(item.get("a")), Utility.myConvertDouble(item.get("b")));
                        canvas.drawColor(ColorSpaceHelper.getInstance().Lab2Color(lab)); // 填充颜色
                        imageview.setImageBitmap(bitmap);
                    } else {
                        imageview.setImageBitmap(null);
                    }
                }
                holder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
                holder.setText(R.id.textsum, String.format("共有%s个色卡", Utility.myConvertInt(item.get("subItemCount"))));
                holder.setText(R.id.textcreatetime, String.format("%s", Utility.myConvertToString(item.get("remark"))));

            }
        };
        adapter.setData(paletteList);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener((parent, view, position, id) -> {
            // The row is read back from the adapter by position, so selectedPalette is the same
            // map held in paletteList, and that map is what save returns.
            selectedPalette = (Map) parent.getAdapter().getItem(position);
            textremark.setText(Utility.myConvertToString(selectedPalette.get("remark")));
            // Clears the highlight on all visible rows first, so only the tapped row stays marked
            // as selected.
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).setSelected(false);
            }
            view.setSelected(true);
        });
    }
}
