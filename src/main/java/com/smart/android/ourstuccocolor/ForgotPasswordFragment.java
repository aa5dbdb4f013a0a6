/*
 * Dialog that resets a password by SMS. btn_sendSms checks the mobile number, makes a random code
 * locally, sends it through ClassFun.SendSmsToUser and starts a countdown on the send button.
 * btn_resetPassword compares the typed code with that local code and posts the new password to
 * Gy_Client/ResetPassword. It then logs in by mobile through WXLogin. On success the credentials
 * and login method go to shared preferences and StaticVariable, the listener is told and the
 * dialog closes. smsCode and smsMobile link the two steps.
 */
package com.smart.android.ourstuccocolor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.wxapi.WXLogin;

import java.util.Map;

/**
 * 找回密码：短信验证手机号后设置新密码并登录
 */
public class ForgotPasswordFragment extends DialogFragment {
    private View view;
    private OnGetPasswordListener mListener;
    /**
     * Countdown on the send button, kept so onDestroy can cancel it.
     */
    private RegistFragment.TimeCount timer;
    private KProgressHUD hud;
    private Context context;

    private EditText textMobile, textSms, textPwd;
    private Button btnSms;
    /**
     * Generated before each send; the typed code is checked against this value here, not by the
     * server.
     */
    private String smsCode;
    /**
     * Set only after a send succeeds. While it is null, no code has been delivered and the reset
     * is refused.
     */
    private String smsMobile;

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        view = layoutInflater.inflate(R.layout.fragment_forgotpassword, viewGroup, false);
        initView();
        return view;
    }

    private void initView() {
        textMobile = view.findViewById(R.id.textMobile);
        textSms = view.findViewById(R.id.textSms);
        btnSms = view.findViewById(R.id.btnSms);
        textPwd = view.findViewById(R.id.textPwd);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                dismiss();
            }
        });
        btnSms.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                btn_sendSms();
            }
        });
        view.findViewById(R.id.btnOk).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                btn_resetPassword();
            }
        });
    }

    // 发送验证码短信
    private void btn_sendSms() {
        // Empty and badly formed numbers are rejected with separate messages before any code is
        // generated.
        if (textMobile.getText().length() == 0) {
            ToastUtility.showShort("请输入您的常用手机号码");
            return;
        }
        if (!RegexUtils.isMobileExact(textMobile.getText().toString())) {
            ToastUtility.showShort("您输入的手机号码不正确");
            return;
        }
        // The new code replaces the previous one before the send result is known.
        smsCode = ClassFun.getInstance().getSmsRandomCode();
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("code", smsCode);
        showHud("正在发送验证码...");
        ClassFun.getInstance().SendSmsToUser("SMS_TEMPLATE_ID", textMobile.getText().toString(), jsonParam, new IMapCallBack() {
            @Override
            public void success(Map<String, Object> result) {
                hud.dismiss();
                // The send button and 60000/1000 go to RegistFragment.TimeCount. The timer is kept
                // so onDestroy can cancel it.
                timer = new RegistFragment.TimeCount(btnSms, 60000, 1000);
                timer.start();
                // Read when the send succeeds, so it records whatever the field holds at that
                // moment.
                smsMobile = textMobile.getText().toString();
            }

            @Override
            public void failure(String message) {
                hud.dismiss();
                ToastUtility.showShort("获取验证码短信失败");
            }
        });
    }

    private void btn_resetPassword() {
        if (smsMobile == null) {
            ToastUtility.showShort("请先获取验证码");
            return;
        }
        // smsCode cannot be null here: smsMobile is set only by a send, and every send assigns
        // smsCode first.
        if (!smsCode.equals(textSms.getText().toString())) {
            ToastUtility.showShort("手机验证码不正确");
            return;
        }
        // Catches a number edited after the code went out, e.g. code sent to one number and the
        // field then changed to another.
        if (!textMobile.getText().toString().equals(smsMobile)) {
            ToastUtility.showShort("手机号码与验证码手机不一致");
            return;
        }
        if (textPwd.getText().length() == 0) {
            ToastUtility.showShort("请输入新密码");
            return;
        }
        // Captured as finals for the nested callbacks, so later edits to the fields do not change
        // what is saved.
        final String mobile = smsMobile;
        final String password = textPwd.getText().toString();
        JSONObject param = new JSONObject();
        param.put("mobile", mobile);
        param.put("password", password);
        showHud("正在保存新密码...");
        // The reset and the login are chained: the login runs only in the reset's success
        // callback, and the HUD stays up until the login answers.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Client", "ResetPassword", param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                WXLogin.getInstance().getUserInfoByMobile(WXLogin.loginByMobileAction.login, mobile, password, new IMapCallBack() {
                    @Override
                    public void success(Map<String, Object> map) {
                        hud.dismiss();
                        // Stores the new credentials and records mobile login as method 1, both in
                        // preferences and in StaticVariable.
                        ClassFun.getInstance().saveSharedPre(context, "userLoginMobile", mobile);
                        ClassFun.getInstance().saveSharedPre(context, "userLoginPassword", password);
                        ClassFun.getInstance().saveSharedPre(context, "lastLoginMethord", "1");
                        StaticVariable.setLastLoginMethord(1);
                        if (mListener != null) {
                            mListener.onGetPasswordResult(true);
                        }
                        // The callback can arrive after the fragment has left its host, so dismiss
                        // is called only while it is still added.
                        if (isAdded()) {
                            dismiss();
                        }
                    }

                    @Override
                    public void failure(String message) {
                        hud.dismiss();
                        ToastUtility.showShort(message);
                    }
                });
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort(result.Errmsg);
            }
        });
    }

    /**
     * Each call builds and shows a new HUD and overwrites the field, so callbacks and onDestroy
     * dismiss only the latest one. It uses the context saved in onAttach.
     */
    private void showHud(String label) {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel(label);
        hud.show();
    }

    @Override
    public void onDestroy() {
        // Dismisses the HUD and stops the countdown so neither outlives the dialog.
        if (hud != null) {
            hud.dismiss();
        }
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building the HUD and for preference writes made inside network callbacks.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A result that arrives after detach is not reported, because the callbacks check the
        // listener for null.
        mListener = null;
    }

    public interface OnGetPasswordListener {
        void onGetPasswordResult(boolean success);
    }

    public void setGetPassworListener(OnGetPasswordListener listener) {
        mListener = listener;
    }
}
