/*
 * Lets the user pick a simulation scene. onCreate requests the App_Space records through ApiUtils
 * with a paged filter. The records are shown in a grid, each with a downloaded image and its name.
 * A tap returns the tapped record's map as the space extra with RESULT_OK. A failed request shows
 * the server message and closes the screen without setting a result.
 */
package com.smart.android.ourstuccocolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 选择仿真场景
 */
public class SpaceHelperActivity extends BaseActivity {
    private GridView gridview;
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spacehelper);
        setTitle("选择场景");
        showBackwardView("返回", true);
        gridview = findViewById(R.id.gridview);
        loadSpaceList();
    }

    /**
     * 加载场景列表
     */
    private void loadSpaceList() {
        // The HUD is kept in a field so both callbacks can dismiss it.
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // Double-brace initialisation makes an anonymous PagerFilter subclass. It asks for page 1
        // of size 100, so records beyond the hundredth are not listed.
        PagerFilter pagerFilter = new PagerFilter() {{
            setStrWhere("OrgNum=#02# and StopFlag=0");
            setSortField("OrderBy");
            setSortDirection(0);
            setPageSize(100);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("App_Space", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // result.Data is parsed as an object whose recordList array becomes a list of
                // maps; a response without recordList throws here.
                JSONObject jsonObj = JSONObject.parseObject(result.Data, JSONObject.class);
                bindGridView(jsonObj.getJSONArray("recordList").toJavaList(Map.class));
            }

            @Override
            public void failure(ApiResult result) {
                // The HUD is dismissed before the screen closes, so it does not outlive the
                // activity.
                hud.dismiss();
                ToastUtility.showShort(result.Errmsg);
                MyApp.getInstance().finishActivity(SpaceHelperActivity.this);
            }
        });
    }

    /**
     * 绑定场景，点击即选中并返回
     */
    private void bindGridView(List<Map> spaceList) {
        // Uses the generic CommonAdapter with layout_space_item. setIsShowDelete is never called,
        // so delete marks stay hidden.
        CommonAdapter<Map> adapter = new CommonAdapter<Map>(this, R.layout.layout_space_item) {
            @Override
            public void convert(ViewHolder holder, Map item, int position) {
                ImageView imageView = holder.getView(R.id.imageView);
                // The image address is the image host string, then /ImagesStore/02/Space/, then
                // the record's fileUrl.
                ClassFun.getInstance().imageFromUrl(imageView, String.format("%s/ImagesStore/02/Space/%s", "https://images.example", Utility.myConvertToString(item.get("fileUrl"))));
                holder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
            }
        };
        adapter.setData(spaceList);
        gridview.setAdapter(adapter);
        // The clicked item is read back from the adapter and cast to Serializable to travel as the
        // space extra.
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            intent.putExtra("space", (Serializable) parent.getAdapter().getItem(position));
            setResult(RESULT_OK, intent);
            MyApp.getInstance().finishActivity(SpaceHelperActivity.this);
        });
    }
}
