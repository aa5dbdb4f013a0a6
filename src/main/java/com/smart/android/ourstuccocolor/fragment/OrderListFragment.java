/*
 * Loads the current user's colouring-service orders from the App_ColouredOrder API and lists them,
 * opening order details on tap. init builds the progress HUD before loadOrderList shows it.
 * RecordListCallBack is given the HUD, the empty and error messages, and an isShowing backed by
 * isAdded. onList then builds the adapter and binds the list.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.api.RecordListCallBack;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.TimeUtil;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.List;

/**
 * 我的调色服务订单
 */
public class OrderListFragment extends BaseFragment {
    private KProgressHUD hud;

    protected int layoutId() {
        return R.layout.fragment_orderlist;
    }

    protected void init() {
        setTitle("我的订单");
        enableLeftButton("返回", 0);
        // The HUD must exist before loadOrderList runs, because that method shows it before
        // sending the request.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(context.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        loadOrderList();
    }

    private void loadOrderList() {
        PagerFilter filter = new PagerFilter();
        // Fixes OrgNum to 02 and ClientNum to the current user's number.
        filter.setStrWhere(String.format("OrgNum=#02# and ClientNum=#%s#", StaticVariable.getUserNum()));
        filter.setSortField("ID");
        filter.setSortDirection(1);
        filter.setPageSize(100);
        filter.setPageIndex(1);
        hud.show();
        ApiUtils.getInstance().request("App_ColouredOrder", filter, new RecordListCallBack(hud, "您还没有订单", "查询订单发生错误，稍候再试") {
            @Override
            protected boolean isShowing() {
                // Reports whether the fragment is still attached, for the callback to check.
                return isAdded();
            }

            @Override
            public void onList(List<JSONObject> list) {
                bindListView(list);
            }
        });
    }

    private void bindListView(List<JSONObject> list) {
        // A new adapter is built each time records arrive, replacing any earlier one on the list.
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_order_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject jo, int position) {
                holder.setText(R.id.textname, String.format("订单号：%s", Utility.myConvertToString(jo.get("number"))));
                holder.setText(R.id.textcreatetime, TimeUtil.getTimeStr(Utility.myConvertToLong(jo.get("createTime"))));
                // Shows the contact name and pay_name separated by two spaces.
                holder.setText(R.id.textsum, String.format("%s  %s", Utility.myConvertToString(jo.get("contactName")), Utility.myConvertToString(jo.get("pay_name"))));
            }
        };
        adapter.setData(list);
        ListView listView = getView().findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // The host receives the same JSONObject the tapped row displays.
        listView.setOnItemClickListener((parent, view, position, id) ->
                getMainActivity().openOrderDetailFragment((JSONObject) parent.getAdapter().getItem(position)));
    }

    /**
     * Navigation calls this fragment makes on the host through getMainActivity().
     */
    public interface OrderListFragmentDelegate {
        void openOrderDetailFragment(JSONObject order);
    }
}
