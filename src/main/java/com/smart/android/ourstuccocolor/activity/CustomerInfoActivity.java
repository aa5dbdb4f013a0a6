/*
 * Shows the recommending customer (推荐人) of the logged-in user. onCreate only sets up the title bar
 * and starts loadCustomer; the rows are filled by initView only after the query returns a record,
 * which is stored in customer. The telephone and mobile rows open the dialer through callPhone
 * when their stored value is not empty.
 */
package com.smart.android.ourstuccocolor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.PagerFilter;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.base.MyOneLineView;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.List;

/**
 * 推荐人详细信息
 */
public class CustomerInfoActivity extends BaseActivity {
    private KProgressHUD hud;
    /**
     * Set only in loadCustomer's success callback; initView and the row click lambdas read it, so
     * initView must not run before the query returns a record.
     */
    private JSONObject customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customerinfo);
        setTitle("推荐人详情");
        showBackwardView("返回", true);
        
        // initView is not called here because every row needs customer, which arrives
        // asynchronously.
        loadCustomer();
    }

    private void initView() {
        MyOneLineView numberView = findViewById(R.id.textnumber);
        MyOneLineView nameView = findViewById(R.id.textname);
        MyOneLineView aliasView = findViewById(R.id.textalia);
        MyOneLineView telView = findViewById(R.id.texttel);
        MyOneLineView mobileView = findViewById(R.id.textMobile);
        MyOneLineView wechatView = findViewById(R.id.textWeChat);
        MyOneLineView addressView = findViewById(R.id.textcity);
        MyOneLineView cityView = findViewById(R.id.textnickname);
        MyOneLineView nicknameView = findViewById(R.id.textAddress);
        // The fourth argument is true only for the tel and mobile rows, the two that get blue text
        // and a click listener below.
        numberView.initMine(R.mipmap.icon_device, "编号：", customer.getString("number"),false);
        nameView.initMine(R.mipmap.icon_name, "名称：", customer.getString("name"),false);
        aliasView.initMine(R.mipmap.icon_register, "简称：", customer.getString("alias"),false);
        telView.initMine(R.mipmap.icon_phone, "电话：", customer.getString("tel"),true);
        telView.setRightTextColor(R.color.material_blue);
        mobileView.initMine(R.mipmap.icon_phone, "手机：", customer.getString("mobile"),true);
        mobileView.setRightTextColor(R.color.material_blue);
        wechatView.initMine(R.mipmap.icon_wechat, "微信：", customer.getString("wechat"),false);
        addressView.initMine(R.mipmap.icon_address, "地址：", customer.getString("address"),false);

        cityView.initMine(R.mipmap.item_copy, "城市：", customer.getString("cityName"),false);
        nicknameView.initMine(R.mipmap.icon_address, "微信昵称：", customer.getString("nickname"),false);
        
        // The lambda reads customer at click time; when Utility.isObjectNull reports the number as
        // null, the tap does nothing.
        telView.setOnRootClickListener(v -> {
            if(!Utility.isObjectNull(customer.getString("tel")))
                callPhone(customer.getString("tel"));
        },0);
        mobileView.setOnRootClickListener(v -> {
            if(!Utility.isObjectNull(customer.getString("mobile")))
                callPhone(customer.getString("mobile"));
        },1);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is needed.
     */
    public void callPhone(String phoneNum) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(intent);
    }

    /**
     * 加载客户信息
     */
    private void loadCustomer(){
        hud = KProgressHUD.create(CustomerInfoActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").setBackgroundColor(getColor(R.color.gray3)).setDetailsLabel("正在保存数据...");
        hud.show();

        // Values are wrapped in # marks; for a cusNum of C001 the clause becomes OrgNum=#02# and
        // Number=#C001#.
        String strWhere = "OrgNum=#02# and Number=#"+ StaticVariable.getUserInfo().getString("cusNum")+"#";
        // Asks for one row, page 1 with page size 1, sorted on ID; setSortDirection receives 1 as
        // is.
        PagerFilter filter = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(1);
            setPageSize(1);
            setPageIndex(1);
        }};

        ApiUtils.getInstance().request("Gy_Customer", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // Errno 0 marks a good reply; Data is a JSON string whose recordList array holds
                // the matching rows.
                if (result.Errno == 0) {
                    List<JSONObject> list = JSONObject.parseObject(result.Data, JSONObject.class).getJSONArray("recordList").toJavaList(JSONObject.class);
                    // With no match, only a toast is shown and the rows stay uninitialised,
                    // because initView is skipped.
                    if (list.size() == 0) {
                        ToastUtility.showShort("该推荐人不存在");
                    } else {
                        // Only the first row is used; with page size 1 it is the only one
                        // returned.
                        customer = list.get(0);
                        initView();
                    }
                } else {
                    hud.dismiss();
                    ToastUtility.showShort("查询推荐人发生错误，稍候再试");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询推荐人发生错误，稍候再试");
            }
        });
    }
    
}
