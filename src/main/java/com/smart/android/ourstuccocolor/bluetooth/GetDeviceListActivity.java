/*
 * Lets the user pick one of the devices listed under their account and registers its code on their
 * user record. onCreate sets up the page and the progress dialog and loads the list. Clicking a
 * row asks for confirmation, and confirming sends a PUT with the updated user record. On success
 * the cached user info gets the new code, RESULT_OK is set and the page closes; on failure only a
 * toast is shown.
 */
package com.smart.android.ourstuccocolor.bluetooth;

import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.adapters.CommonAdapter;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.api.RecordListCallBack;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.List;

/**
 * 注册设备：列出用户名下的ColorReader，选择一台注册到当前帐号
 */
public class GetDeviceListActivity extends BaseActivity {
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getdevicelist);
        setTitle("注册设备");
        showBackwardView("返回", true);
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        loadDeviceList();
    }

    private void loadDeviceList() {
        PagerFilter filter = new PagerFilter();
        // # quotes the strings; for user number U1 this gives OrgNum=#02# and ClientNum=#U1#.
        filter.setStrWhere(String.format("OrgNum=#02# and ClientNum=#%s#", StaticVariable.getUserNum()));
        filter.setSortField("ID");
        // Direction 1 sorts by ID descending, so the highest ID comes first.
        filter.setSortDirection(1);
        // A single page of up to 100 rows; devices beyond that are not fetched.
        filter.setPageSize(100);
        filter.setPageIndex(1);
        hud.show();
        // This overload posts to App_Device/List; RecordListCallBack closes the dialog and shows
        // the empty or error toast.
        ApiUtils.getInstance().request("App_Device", filter, new RecordListCallBack(hud, "您的帐号下没有ColorReader设备", "查询设备发生错误，稍候再试") {
            @Override
            public void onList(List<JSONObject> list) {
                bindListView(list);
            }
        });
    }

    private void bindListView(List<JSONObject> list) {
        // Read once when the list is bound; each row compares its number with it to mark the
        // current device.
        String current = Utility.myConvertToString(StaticVariable.getUserInfo().getString("registrationCode"));
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(this, R.layout.layout_order_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject jo, int position) {
                holder.setText(R.id.textname, Utility.myConvertToString(jo.get("name")));
                holder.setText(R.id.textsum, String.format("注册码：%s", Utility.myConvertToString(jo.get("number"))));
                holder.setText(R.id.textcreatetime, current.equals(jo.getString("number")) ? "当前使用的设备" : "点击注册该设备");
            }
        };
        adapter.setData(list);
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The clicked item is cast back to the JSONObject row it was built from.
            JSONObject device = (JSONObject) parent.getAdapter().getItem(position);
            new MyAlertDialog(this).builder().setTitle("注册设备")
                    .setMsg(String.format("是否确定将设备 %s 注册到您的帐号？", device.getString("name")))
                    .setPositiveButton("确定", v -> registerDevice(device.getString("number")))
                    .setNegativeButton("取消", v -> {}).show();
        });
    }

    /**
     * 把设备注册码保存到用户信息
     */
    private void registerDevice(String registrationCode) {
        // The copy is made by serializing and parsing again, so the cached user info changes only
        // after the server accepts the update.
        JSONObject newUserInfo = JSONObject.parseObject(StaticVariable.getUserInfo().toJSONString());
        newUserInfo.put("registrationCode", registrationCode);
        hud.setDetailsLabel("正在注册设备...").show();
        // The PUT to Gy_Client sends the whole user record with the new code.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", newUserInfo, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // The cached record is updated only now, so it matches what the server stored.
                StaticVariable.getUserInfo().put("registrationCode", registrationCode);
                ToastUtility.showShort("注册设备成功");
                // RESULT_OK tells the calling page that the registration changed.
                setResult(RESULT_OK);
                MyApp.getInstance().finishActivity(GetDeviceListActivity.this);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("注册设备发生错误，稍候再试");
            }
        });
    }
}
