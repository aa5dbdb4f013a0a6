/*
 * Shows one order's fields and a count of its coloured items. setArgs must supply the order JSON
 * before init. init fills each labelled row from it, then loadColors asks the App_ColouredOrderSub
 * API for up to 100 sub-records whose MainId equals the order's id. On success colorsList is
 * replaced and the colours row shows the count. Tapping that row opens the list with the order's
 * remark, but only once the list is non-empty.
 */
package com.smart.android.ourstuccocolor.fragment;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.base.MyOneLineView;
import com.smart.android.ourstuccocolor.modules.TimeUtil;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单详情：订单信息及其调色颜色
 */
public class OrderDetailFragment extends BaseFragment {
    private JSONObject order;
    /**
     * Starts empty, so a tap before the request returns does nothing.
     */
    private List<JSONObject> colorsList = new ArrayList<>();

    protected int layoutId() {
        return R.layout.fragment_orderdetail;
    }

    public void setArgs(JSONObject order) {
        this.order = order;
    }

    protected void init() {
        setTitle("订单详情");
        enableLeftButton("返回", 0);
        ((MyOneLineView) getView().findViewById(R.id.textnumber)).initMine(R.mipmap.icon_order, "订单号：", order.getString("number"), false);
        ((MyOneLineView) getView().findViewById(R.id.textcreatetime)).initMine(R.mipmap.icon_order, "时间：", TimeUtil.getTimeStr(Utility.myConvertToLong(order.get("createTime"))), false);
        ((MyOneLineView) getView().findViewById(R.id.textname)).initMine(R.mipmap.icon_name, "收货人：", order.getString("contactName"), false);
        ((MyOneLineView) getView().findViewById(R.id.textmobile)).initMine(R.mipmap.icon_phone, "手机：", order.getString("mobile"), false);
        ((MyOneLineView) getView().findViewById(R.id.textaddress)).initMine(R.mipmap.icon_address, "地址：", order.getString("address"), false);
        ((MyOneLineView) getView().findViewById(R.id.textremark)).initMine(R.mipmap.inco_rename, "说明：", order.getString("remark"), false);
        MyOneLineView colorsView = getView().findViewById(R.id.textcolors);
        // The row starts with an empty value until the count arrives.
        colorsView.initMine(R.mipmap.icon_search, "调色颜色：", "", true);
        colorsView.setOnRootClickListener(v -> {
            if (colorsList.size() > 0)
                getMainActivity().openOrderColouredFragment(colorsList, order.getString("remark"));
        }, 0);
        loadColors(colorsView);
    }

    private void loadColors(MyOneLineView colorsView) {
        PagerFilter filter = new PagerFilter();
        // fastjson's getIntValue gives 0 for a missing id, so such an order queries MainId=0.
        filter.setStrWhere(String.format("MainId=%d", order.getIntValue("id")));
        filter.setSortField("ID");
        filter.setPageSize(100);
        filter.setPageIndex(1);
        ApiUtils.getInstance().request("App_ColouredOrderSub", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // colorsList is replaced even after the fragment has left the screen. isAdded
                // guards only the view update, because the callback can arrive after the page
                // closes.
                colorsList = JSONObject.parseObject(result.Data).getJSONArray("recordList").toJavaList(JSONObject.class);
                if (isAdded())
                    colorsView.initMine(R.mipmap.icon_search, "调色颜色：", String.format("共%d个颜色", colorsList.size()), true);
            }

            @Override
            public void failure(ApiResult result) {
                // On failure colorsList keeps its previous value. On the first load that is empty,
                // so the row stays untappable.
                ToastUtility.showShort("查询订单颜色发生错误，稍候再试");
            }
        });
    }

    /**
     * Navigation calls this fragment makes on the host through getMainActivity().
     */
    public interface OrderDetailFragmentDelegate {
        void openOrderColouredFragment(List<JSONObject> list, String remark);
    }
}
