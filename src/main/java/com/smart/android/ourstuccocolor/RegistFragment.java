/*
 * Registration dialog that collects a mobile number, an SMS verification code and a password, and
 * reports a successful registration to a listener. Sending a code gets a code from
 * ClassFun.getSmsRandomCode, hands it to ClassFun's SMS sender for the typed number, and on
 * success records that number and starts a 60-second countdown on the send button. Registering
 * first needs the privacy radio button checked, then checks the fields in order against the stored
 * code and number before calling WXLogin with the reg action. The context captured in onAttach is
 * used for progress dialogs, preferences and the privacy-policy intent.
 */
package com.smart.android.ourstuccocolor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.wxapi.WXLogin;

import java.util.Map;

public class RegistFragment extends DialogFragment {
    private View view;
    private OnRegistUserListener mListener;
    private KProgressHUD hud;
    private Context context;

    private EditText textMobile, textSms, textPwd;
    private Button btnSms;
    /**
     * Code handed to the SMS sender on the latest send attempt; it is replaced at the start of
     * each attempt, even one that later fails.
     */
    private String smsCode;
    /**
     * Number the last successful send went to; it stays null until a send succeeds, which
     * btn_regist uses to tell whether a code exists.
     */
    private String smsMobile;
    private TimeCount timer;

    public RegistFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty, so callers must attach a listener separately through
     * setRegistUserListener.
     */
    public static RegistFragment newInstance() {
        RegistFragment fragment = new RegistFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        // Kept in a field because initView finds every widget through it, so it must be set before
        // initView runs.
        view = layoutInflater.inflate(R.layout.fragment_regist, viewGroup, false);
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

        // 获取验证码
        btnSms.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                btn_sendSms();
            }
        });

        // Its checked state is read when the register button is clicked, not when the listener is
        // built.
        RadioButton radioButton = view.findViewById(R.id.radioButton);

        view.findViewById(R.id.btnregist).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                if (radioButton.isChecked()) {
                    btn_regist();
                } else {
                    ToastUtility.showShort("请先阅读并同意隐私政策后再继续！");
                }
            }
        });
        view.findViewById(R.id.textAgree).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("vrUrl", "http://www.stucco-site.example/privacy.html");
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });
    }


    // 发送验证码短信
    private void btn_sendSms() {
        if (textMobile.getText().length() == 0) {
            ToastUtility.showShort("请输入您的常用手机号码");
            return;
        }
        if (!RegexUtils.isMobileExact(textMobile.getText().toString())) {
            ToastUtility.showShort("您输入的手机号码不正确");
            return;
        }

        // 开始发验证码
        smsCode = ClassFun.getInstance().getSmsRandomCode();
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("code", smsCode);
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在发送验证码...");
        hud.show();

        ClassFun.getInstance().SendSmsToUser("SMS_TEMPLATE_ID", textMobile.getText().toString(), jsonParam, new IMapCallBack() {
            @Override
            public void success(Map<String, Object> result) {
                hud.dismiss();
                countDown();
                // Read from the field when the callback runs, so this is the number shown at that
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

    // 开始验证码倒计时
    private void countDown() {
        // 60000 ms in 1000 ms steps; while ticking the button is unclickable, so a new send is
        // only possible after onFinish.
        timer = new TimeCount(btnSms, 60000, 1000);
        timer.start();
    }

    /**
     * Static and holding only the button, so the timer keeps no reference to the fragment.
     */
    static class TimeCount extends CountDownTimer {
        private final Button button;

        public TimeCount(Button button, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.button = button;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction: 42500 ms remaining shows "42秒后获取".
            setButtonInfo(millisUntilFinished / 1000 + "秒后获取", false);
        }

        @Override
        public void onFinish() {
            setButtonInfo("重新获取", true);
        }

        private void setButtonInfo(String text, boolean enable) {
            this.button.setText(text);
            this.button.setClickable(enable);
        }

    }

    private void btn_regist() {
        // The empty check comes before the regex so blank input gets its own message.
        if (textMobile.getText().length() == 0) {
            ToastUtility.showShort("请输入您的常用手机号码");
            return;
        }
        if (!RegexUtils.isMobileExact(textMobile.getText().toString())) {
            ToastUtility.showShort("您输入的手机号码不正确");
            return;
        }
        if (smsMobile == null) {
            ToastUtility.showShort("请先获取验证码");
            return;
        }
        if (textSms.getText().length() == 0) {
            ToastUtility.showShort("请输入手机收到的验证码");
            return;
        }
        // smsCode cannot be null here: smsMobile is only set after a send, and smsCode is assigned
        // before every send.
        if (!smsCode.equals(textSms.getText().toString())) {
            ToastUtility.showShort("手机验证码不正确");
            return;
        }
        // Rejects a number changed after the code was requested, since the code belongs to
        // smsMobile.
        if (!(textMobile.getText().toString().equals(smsMobile))) {
            ToastUtility.showShort("手机号码与验证码手机不一致");
            return;
        }

        if (textPwd.getText().length() == 0) {
            ToastUtility.showShort("请输入密码");
            return;
        }

        //开始注册
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在注册用户中...");
        hud.show();

        WXLogin.getInstance().getUserInfoByMobile(WXLogin.loginByMobileAction.reg, textMobile.getText().toString(), textPwd.getText().toString(), new IMapCallBack() {
            @Override
            public void success(Map<String, Object> result) {
                // Mobile, password and login method "1" are stored in preferences, and the method
                // is also set in StaticVariable.
                ClassFun.getInstance().saveSharedPre(context, "userLoginMobile", textMobile.getText().toString());
                ClassFun.getInstance().saveSharedPre(context, "userLoginPassword", textPwd.getText().toString());

                ClassFun.getInstance().saveSharedPre(context,"lastLoginMethord","1");
                StaticVariable.setLastLoginMethord(1);

                if (mListener != null) {
                    mListener.onRegistResult(true);
                }
                // The callback may arrive after the fragment was removed, so it only dismisses
                // while still added.
                if (isAdded()) {
                    dismiss();
                }
            }

            @Override
            public void failure(String message) {
                hud.dismiss();
                // The failure text from WXLogin is shown as given.
                ToastUtility.showShort(message);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Both are null unless a send or registration was started.
        if (hud != null) {
            hud.dismiss();
        }
        if (timer != null) {
            // Stops further ticks from changing the button once the fragment is gone.
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a registration result arriving after detach reaches no listener.
        mListener = null;
    }

    public interface OnRegistUserListener {
        void onRegistResult(boolean success);
    }

    /**
     * Without a listener, a successful registration only dismisses the dialog.
     */
    public void setRegistUserListener(OnRegistUserListener mListener) {
        this.mListener = mListener;
    }

}
