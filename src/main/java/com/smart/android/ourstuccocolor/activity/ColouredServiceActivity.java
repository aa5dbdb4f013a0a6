/*
 * Collects a receiver name, mobile and address for a colour-matching (调色) request on the colour
 * cards passed in through the Intent extra "colouredList", then posts one order to the server.
 * onCreate checks the extra and closes the screen if it is missing or empty; otherwise initView
 * prefills the fields from StaticVariable's user data and wires the confirm button and the
 * delivery radio group. Confirming runs saveOrder, which validates the input, asks for
 * confirmation in a dialog and builds one main JSON object plus one sub object per card.
 * saveOrderToDatabase posts both, and on success pushes a notice to the supplier and finishes with
 * RESULT_OK.
 */
package com.smart.android.ourstuccocolor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.base.BaseActivity;
import com.smart.android.ourstuccocolor.base.MyOneLineView;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColouredServiceActivity extends BaseActivity {
    /**
     * Cards chosen on the previous screen; each Map is read by key (number, mainId, cardId, l, a,
     * b and so on) when the order is built, and the first entry's number also becomes the order's
     * PaletteNum and pay_id.
     */
    private List<Map> colouredList;
    /**
     * Starts at 0, so an order confirmed before the radio group changes is sent with delivery mode
     * 0; the radio listener in initView is the only writer.
     */
    private int delivery_model = 0;//0自取，1快递，2物流
    /**
     * A new progress indicator is created for each save request and dismissed in both callbacks.
     */
    private KProgressHUD hud;
    private MyOneLineView textname, textmobile, textaddress;
    private EditText textremark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colouredservice);
        setTitle("调色服务");
        Bundle bundle = getIntent().getExtras();
        // A null extras bundle and a missing key both end in the else branch; the cast below is
        // unchecked, so the list must really hold Maps.
        if (bundle != null && bundle.get("colouredList") != null) {
            //接收传入的参数  选中的色卡
            colouredList = (List<Map>) bundle.get("colouredList");
            if (colouredList == null || colouredList.size() == 0) {
                ToastUtility.showShort("没有可以调色的色卡");
                // The return stops onCreate here so initView never runs, and saveOrder's get(0) is
                // never reached with a null or empty list.
                MyApp.getInstance().finishActivity(this);
                return;
            }
        } else {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }

        showBackwardView("返回", true);
        // The share view doubles as the confirm button; its id btn_share gets the click listener
        // in initView.
        showShareView("确认", true);

        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.textnotice)).setText(String.format("公司将按该色卡色号进行调色，样板工艺效果请在额外说明中注明。如果不注明，公司将按默认效果进行打板。样板打板为有偿服务，您需支付人工及材料成本费 %s 元。完成后的样板由本公司通过快递方式寄送，快递费为到付。", 0.01));
        textname = findViewById(R.id.textname);
        textmobile = findViewById(R.id.textmobile);
        MyOneLineView oneLineView = findViewById(R.id.textwechat);
        textaddress = findViewById(R.id.textaddress);
        textremark = findViewById(R.id.textremark);
        textname.initItemWidthEdit(R.mipmap.icon_name, "收货人", "请输入收货人");
        textmobile.initItemWidthEdit(R.mipmap.icon_phone, "手机", "请输入收货人手机");
        textaddress.initItemWidthEdit(R.mipmap.icon_address, "地址", "请输入收货地址");

        // Prefills from the logged-in user's stored data; the user can overwrite any of these
        // values before confirming.
        textname.setEditContent(StaticVariable.getUserName());
        textmobile.setEditContent(StaticVariable.getUserInfo().getString("mobile"));
        textaddress.setEditContent(StaticVariable.getUserInfo().getString("address"));

        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The keyboard is hidden before saveOrder so a validation toast or the
                // confirmation dialog appears over the full screen.
                KeyboardUtils.hideSoftInput(v);
                saveOrder();
            }
        });
        RadioGroup radiogroup = findViewById(R.id.radiogroup);
        // Maps each radio id to the delivery code noted on the field; an id not listed leaves the
        // current value unchanged.
        radiogroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radiokd:
                    delivery_model = 1;
                    break;
                case R.id.radiozt:
                    delivery_model = 0;
                    break;
                case R.id.radiowl:
                    delivery_model = 2;
                    break;
            }
        });

    }

    /**
     * 保存调色服务申请
     */
    private void saveOrder() {
        // Checks run in the order name, mobile present, mobile format, address; the first failure
        // shows one toast and returns, so no dialog opens.
        if (textname.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入收货人");
            return;
        }
        if (textmobile.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入收货人手机");
            return;
        }
        //校验手机号是否正确
        if (!RegexUtils.isMobileExact(textmobile.getEditContent())) {
            ToastUtility.showShort("收货人手机格式不正确");
            return;
        }
        if (textaddress.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入收货地址");
            return;
        }
        // The order is built only in the positive button's handler; dismissing the dialog sends
        // nothing.
        new MyAlertDialog(this).builder().setTitle("免费调色").setMsg("为了提升色彩体验，我司实施免费调色服务。按确定继续订购调色服务")
                .setPositiveButton("确定", v -> {
                    JSONObject mainOj = new JSONObject();
                    double price = 0.01;
                    mainOj.put("ID", 0);
                    mainOj.put("Number", "");
                    // PaletteNum and pay_id both come from the first card only; the other cards
                    // appear only in the sub list.
                    mainOj.put("PaletteNum", colouredList.get(0).get("number"));
                    mainOj.put("OrgNum", "02");
                    mainOj.put("Fee", price);
                    mainOj.put("ContactName", textname.getEditContent());
                    mainOj.put("Mobile", textmobile.getEditContent());
                    mainOj.put("WeChat", "");
                    mainOj.put("Address", textaddress.getEditContent());
                    mainOj.put("Remark", textremark.getText().toString());
                    mainOj.put("ClientNum", StaticVariable.getUserNum());
                    // CreateTime is sent as epoch milliseconds, while pay_time is the date string
                    // Utility.myConvertLongToDate makes from a second clock read.
                    mainOj.put("CreateTime", System.currentTimeMillis());
                    mainOj.put("delivery_mode", delivery_model);
                    mainOj.put("pay_id", colouredList.get(0).get("number"));
                    mainOj.put("amount", price);
                    mainOj.put("pay_time", Utility.myConvertLongToDate(System.currentTimeMillis()));
                    mainOj.put("pay_name", "免费打样");
                    mainOj.put("pay_status", 2);
                    List<JSONObject> list = new ArrayList<>();
                    // One sub object per selected card, copying each map's lowercase keys to the
                    // server's field names; a key missing from a map is put with a null value.
                    for (Map map : colouredList) {
                        JSONObject subOj = new JSONObject();
                        subOj.put("MainId", map.get("mainId"));
                        subOj.put("CardId", map.get("cardId"));
                        subOj.put("L", map.get("l"));
                        subOj.put("A", map.get("a"));
                        subOj.put("B", map.get("b"));
                        subOj.put("SampleNum", map.get("sampleNum"));
                        subOj.put("SampleName", map.get("sampleName"));
                        subOj.put("CardTypeNum", map.get("cardTypeNum"));
                        subOj.put("CardTypeName", map.get("cardTypeName"));
                        subOj.put("BrandName", map.get("brandName"));
                        list.add(subOj);
                    }

                    saveOrderToDatabase(mainOj, list);
                }).show();
    }

    /**
     * 保存申请到服务器
     *
     * @param mainOj 主表对象
     * @param list   子表列表
     */
    private void saveOrderToDatabase(JSONObject mainOj, List<JSONObject> list) {

        // Double-brace initialisation: an anonymous JSONObject subclass whose initializer puts
        // main and sub before the request is sent.
        JSONObject jsonParam = new JSONObject() {{
            put("main", mainOj);
            put("sub", list);
        }};

        hud = KProgressHUD.create(ColouredServiceActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").setBackgroundColor(getColor(R.color.gray3)).setDetailsLabel("正在保存订单...");
        hud.show();
        // Posts to the AddNewOrder action of App_ColouredOrder; each callback dismisses the HUD
        // first, whatever the outcome.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_ColouredOrder", "AddNewOrder", jsonParam, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("保存订单成功");
                //发送通知给当前客户的供应商
                String content = String.format("顾客: %s 于 %s 向您订购了新调色服务，请及时处理", StaticVariable.getUserName(), Utility.myConvertLongToDate(System.currentTimeMillis(), "HH:mm"));
                // The push goes to the customer number returned by StaticVariable.getCusNum, under
                // the Gy_Customer table name.
                ClassFun.getInstance().PushNoticeToUser("Gy_Customer", StaticVariable.getCusNum(), "收到新调色服务申请", content);
                // RESULT_OK tells a caller that started this screen for a result that the order
                // was saved.
                setResult(RESULT_OK);
                MyApp.getInstance().finishActivity(ColouredServiceActivity.this);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                // On failure the screen stays open with its input intact, so the user can confirm
                // again to retry.
                ToastUtility.showShort("保存订单时发生错误！" + result.Errmsg);
            }
        });
    }

}
