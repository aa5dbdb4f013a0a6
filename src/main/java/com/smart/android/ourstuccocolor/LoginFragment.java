/*
 * Shows a login dialog offering three sign-in routes: mobile number plus password, WeChat
 * authorization, and Huawei account sign-in on Huawei or Honor devices. The mobile, stored-token
 * WeChat and Huawei routes show the shared progress HUD while a callback-based WXLogin call runs.
 * On success they record the method (1, 0 or 2) in StaticVariable and shared preferences, report
 * true to the optional listener, and dismiss the dialog. A fresh WeChat authorization is
 * asynchronous: the request goes out through MyApp.mWxApi, and its outcome arrives as a broadcast
 * caught by the inner receiver. That receiver is registered in onResume and unregistered in
 * onDestroy.
 */
package com.smart.android.ourstuccocolor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.modules.AsyncImageLoader;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.modules.Utility;
import com.smart.android.ourstuccocolor.view.CircleImageView;
import com.smart.android.ourstuccocolor.wxapi.WXLogin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Map;

/**
 * The host receives results only through mListener, which is held from setLoginStatusListener
 * until onDetach.
 */
public class LoginFragment extends DialogFragment {

    /**
     * Registration and password-recovery requests are broadcast within this app's package, and the
     * dialog then closes so whatever handles the action can take over.
     */
    private static final String REGSIT_ACTION="com.smart.ourstuccocolor.regist.action";
    private static final String FORGOTPASSWORD_ACTION="com.smart.ourstuccocolor.forgotpws.action";
    /**
     * The receiver reads a boolean extra "success" from this broadcast to decide whether WeChat
     * authorization succeeded.
     */
    private static final String WEIXIN_LOGIN_ACTION = "com.android.smart.ourstuccocolor.weixin.login";
    private KProgressHUD hud;

    /**
     * Time in ms of the last accepted WeChat press; starting at 0 lets the first press through. A
     * later press needs more than 5000 ms, so a press at t=10000 blocks presses through t=15000
     * and allows one at t=15001.
     */
    private long lastClickedLoginButton = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field because initView and the editor listener look up
        // and use it, so initView must run after this line.
        view = inflater.inflate(R.layout.fragment_login, container, false);
        this.initView();
        // One HUD per view creation is shared by all login routes. It relies on context, which
        // onAttach sets before onCreateView runs.
        this.hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在登录系统中...");
        return view;
    }

    private CircleImageView avtImageView;
    private EditText textMobile;
    private EditText textPwd;

    private LinearLayout btn_Weixinlogin;
    private LinearLayout btn_huaweilogin;

    private void initView() {
        avtImageView = view.findViewById(R.id.avtImageView);
        textMobile = view.findViewById(R.id.textMobile);
        textPwd = view.findViewById(R.id.textPwd);
        // The keyboard action key in the password field starts the same mobile login as the
        // button.
        textPwd.setOnEditorActionListener(mOnEditorActionListener);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {//取消登录
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                // Cancel stores "ignoreLoginStatus" as "yes" and reports false, while each login
                // route stores "no" before starting.
                ClassFun.getInstance().saveSharedPre(context,"ignoreLoginStatus","yes");
                if (mListener != null){
                    mListener.loginStatus(false);
                }
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.btn_Regist).setOnClickListener(new NoDoubleClickListener() {//注册账户
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                Intent intent = new Intent(REGSIT_ACTION);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.btn_ForgotPassword).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                Intent intent = new Intent(FORGOTPASSWORD_ACTION);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.btn_MobileLogin).setOnClickListener(new NoDoubleClickListener() {//手机号登录
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                ClassFun.getInstance().saveSharedPre(context,"ignoreLoginStatus","no");
                btnMobileLogin();
            }
        });
        btn_Weixinlogin = view.findViewById(R.id.btn_Weixinlogin);
        view.findViewById(R.id.btn_Weixinlogin).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                ClassFun.getInstance().saveSharedPre(context,"ignoreLoginStatus","no");
                // The 5-second window stops repeated WeChat attempts while an earlier round trip
                // may still be pending, and a toast explains the refusal.
                if (System.currentTimeMillis()- lastClickedLoginButton >5000) {//5秒钟后才允许再次登录
                    btn_WeixinLogin_clicked();
                    lastClickedLoginButton = System.currentTimeMillis();
                }else {
                    ToastUtility.showShort("正在登录系统，请稍候等待返回结果再试!");
                }
            }
        });
        btn_huaweilogin = view.findViewById(R.id.btn_huaweilogin);
        // The Huawei button is visible and clickable only when Build.BRAND equals "huawei" or
        // "honor" ignoring case; otherwise it is GONE with no listener.
        if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")){
            btn_huaweilogin.setVisibility(View.VISIBLE);
            btn_huaweilogin.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    loginByHuawei();
                }
            });
        }else {
            btn_huaweilogin.setVisibility(View.GONE);
        }
        // The saved avatar URL is loaded only when the last login method is 0. A null bitmap
        // leaves the current image untouched, and any other method or a missing URL shows the
        // placeholder.
        if (StaticVariable.getLastLoginMethord() == 0) {
            String avtImageUrl = ClassFun.getInstance().readSharedPre(context,"weixinAvtImage");
            if (!Utility.isObjectNull(avtImageUrl)) {
                AsyncImageLoader asyncImageLoader = new AsyncImageLoader(context);
                asyncImageLoader.downloadImage(avtImageUrl, 0, false, (bitmap, position) -> {
                    if (bitmap != null) {
                        avtImageView.setImageBitmap(bitmap);
                    }
                });
            }else {
                avtImageView.setImageResource(R.mipmap.noperson);
            }
        }else {
            avtImageView.setImageResource(R.mipmap.noperson);
        }
    }

    /**
     * The checks run in order (empty number, exact mobile pattern, empty password), and the first
     * failure shows a toast and returns before the HUD or any network call.
     */
    private void btnMobileLogin(){//手机号登录
        if (textMobile.getText().length() == 0) {
            ToastUtility.showLong("请输入您的常用手机号码");
            return;
        }
        if (!RegexUtils.isMobileExact(textMobile.getText())) {
            ToastUtility.showLong("您输入的手机号码不正确");
            return;
        }
        if (textPwd.getText().length() == 0) {
            ToastUtility.showLong("请输入密码");
            return;
        }
        this.hud.show();
        // The action argument selects login mode for the shared mobile request.
        WXLogin.getInstance().getUserInfoByMobile(WXLogin.loginByMobileAction.login,textMobile.getText().toString(), textPwd.getText().toString(), new IMapCallBack() {
            @Override
            public void success(Map<String, Object> map) {
                hud.dismiss();
                // After a successful login, the number and password are stored for later reuse,
                // and method 1 is recorded both in memory and in preferences.
                ClassFun.getInstance().saveSharedPre(context,"userLoginMobile",textMobile.getText().toString());
                ClassFun.getInstance().saveSharedPre(context,"userLoginPassword",textPwd.getText().toString());
                StaticVariable.setLastLoginMethord(1);
                ClassFun.getInstance().saveSharedPre(context,"lastLoginMethord","1");
                if(mListener!=null){
                    mListener.loginStatus(true);
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void failure(String error) {
                hud.dismiss();
                // Failure leaves the dialog open for another attempt and appends the server's
                // error text to the toast.
                ToastUtility.showLong("手机号码或密码错误："+error);
            }
        });
    }

    private void btn_WeixinLogin_clicked() {
        // The button stays disabled until the not-installed dialog's OK, the token-path failure,
        // or the receiver re-enables it; token-path success closes the dialog instead.
        btn_Weixinlogin.setEnabled(false);
        String access_token = ClassFun.getInstance().readSharedPre(context,"access_token");
        // The stored access_token chooses the route: empty runs full WeChat authorization, and
        // non-empty asks the server for user info directly.
        if (Utility.isObjectNull(access_token)) {//只有当access_token为空的时候，才发起微信认证及登录系统
            if (!MyApp.mWxApi.isWXAppInstalled()) {
                new MyAlertDialog(context).builder()
                        .setTitle("微信授权失败")
                        .setMsg("该APP授权依赖于微信，请先安装微信再使用！")
                        .setPositiveButton("确定", view -> btn_Weixinlogin.setEnabled(true))
                        .show();
            } else {
                final SendAuth.Req req = new SendAuth.Req();
                // The "snsapi_userinfo" scope asks for user-info permission, and the fixed state
                // string is sent with the request.
                req.scope = "snsapi_userinfo";
                req.state = "none";
                MyApp.mWxApi.sendReq(req);//发起微信登录请求，授权结果由WeiXinLoginReceiver接收
            }
        } else {            //当access_token不为空的时候，则直接向服务器请求用户信息，无需再走微信授权流程
            this.hud.show();
            WXLogin.getInstance().getUserInfo(new IMapCallBack() {
                @Override
                public void success(Map<String, Object> map) {
                    hud.dismiss();
                    StaticVariable.setLastLoginMethord(0);
                    ClassFun.getInstance().saveSharedPre(context, "lastLoginMethord", "0");
                    if (mListener != null) {
                        mListener.loginStatus(true);
                    }
                    dismissAllowingStateLoss();
                }

                @Override
                public void failure(String error) {
                    hud.dismiss();
                    btn_Weixinlogin.setEnabled(true);
                    // The stored token is cleared on failure so the next press goes through full
                    // authorization instead of retrying the same token.
                    ClassFun.getInstance().saveSharedPre(MyApp.getInstance().getApplicationContext(), "access_token", "");
                    ToastUtility.showLong("微信登录错误：" + error);
                }
            });
        }
    }

    private void loginByHuawei() {
        ClassFun.getInstance().saveSharedPre(context,"ignoreLoginStatus","no");

        // The ID token is requested along with the default parameters. If no sign-in intent can be
        // built, a toast is shown and the button stays enabled.
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setIdToken()
                .createParams();
        HuaweiIdAuthService authService = HuaweiIdAuthManager.getService(context, authParams);
        Intent intent = authService.getSignInIntent();
        if (intent != null) {
            // The button is disabled while the sign-in activity is open; the launcher callback or
            // huaweiLoginSystem re-enables it.
            btn_huaweilogin.setEnabled(false);
            launcher.launch(intent);
        } else {
            ToastUtility.showLong("打开华为帐号授权失败");
        }
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * fragment is created, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled or otherwise non-OK result just re-enables the button without a
                    // message.
                    if (result.getResultCode() != Activity.RESULT_OK) {
                        btn_huaweilogin.setEnabled(true);
                        return;
                    }
                    // A null task and an unsuccessful task both re-enable the button and show the
                    // same failure toast.
                    Task<AuthHuaweiId> accountTask = HuaweiIdAuthManager.parseAuthResultFromIntent(result.getData());
                    if (accountTask == null){
                        btn_huaweilogin.setEnabled(true);
                        ToastUtility.showLong("华为帐号授权失败");
                        return;
                    }
                    if (accountTask.isSuccessful()) {
                        AuthHuaweiId currentAccount = accountTask.getResult();
                        huaweiLoginSystem(currentAccount);
                    } else {
                        // The sign-in failed
                        btn_huaweilogin.setEnabled(true);
                        ToastUtility.showLong("华为帐号授权失败");
                    }
                }
            }
    );

    /**
     * Passes the account to the server through WXLogin; both callbacks re-enable the button, and
     * only success records method 2.
     */
    private void huaweiLoginSystem(AuthHuaweiId currentAccount){
        this.hud.show();
        WXLogin.getInstance().getUserInfoByHuawei(currentAccount, new IMapCallBack() {
            @Override
            public void success(Map<String, Object> map) {
                hud.dismiss();
                btn_huaweilogin.setEnabled(true);
                StaticVariable.setLastLoginMethord(2);
                ClassFun.getInstance().saveSharedPre(context,"lastLoginMethord","2");
                if(mListener!=null){
                    mListener.loginStatus(true);
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void failure(String error) {
                btn_huaweilogin.setEnabled(true);
                hud.dismiss();
                ToastUtility.showLong("华为帐号授权失败："+error);
            }
        });

    }



    /**
     * Inner, non-static class so it can reach the button, mListener and dismissAllowingStateLoss.
     * Any matching broadcast re-enables the WeChat button. A true "success" extra starts
     * WXLogin.wxlogin to finish the server login, and each outcome sets StaticVariable's login
     * state.
     */
    public class WeiXinLoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WEIXIN_LOGIN_ACTION)){
                btn_Weixinlogin.setEnabled(true);
                Bundle extras=intent.getExtras();
                // Missing extras are treated the same as a false "success".
                if (extras!=null && extras.getBoolean("success")){
                    WXLogin.getInstance().wxlogin(new IMapCallBack() {
                        @Override
                        public void success(Map<String, Object> map) {
                            if (mListener!=null){
                                mListener.loginStatus(true);
                            }
                            StaticVariable.setLoginState(true);
                            dismissAllowingStateLoss();
                        }

                        @Override
                        public void failure(String error) {
                            StaticVariable.setLoginState(false);
                            ToastUtility.showShort("微信登录失败");
                        }
                    });

                }else{
                    StaticVariable.setLoginState(false);
                    ToastUtility.showShort("微信授权失败");
                }

            }

        }

    }

    /**
     * Set in onAttach and used for preferences, broadcasts and receiver registration.
     */
    private Context context;
    /**
     * Null until the first onResume; the null check prevents a second registration when the
     * fragment resumes again.
     */
    private WeiXinLoginReceiver receiver;

    @Override
    public void onDestroy(){
        hud.dismiss();
        if (receiver != null) {
            // Unregisters through the same context used for registration, then clears the field.
            context.unregisterReceiver(receiver);
            receiver = null;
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
        // Clearing the listener means callbacks that finish after detach skip the notification,
        // since each one checks mListener for null.
        this.mListener = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(receiver==null){
            receiver= new WeiXinLoginReceiver();
            IntentFilter intentFilter=new IntentFilter();
            intentFilter.addAction(WEIXIN_LOGIN_ACTION);
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and ContextCompat
            // applies the flag where the platform supports it.
            ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

    }

    /**
     * Any editor action, whatever its id, starts the mobile login. Returning true marks the action
     * as handled.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            KeyboardUtils.hideSoftInput(view);
            KeyboardUtils.hideSoftInput(view);
            ClassFun.getInstance().saveSharedPre(context,"ignoreLoginStatus","no");
            btnMobileLogin();
            return true;
        }
    };

    /**
     * Takes no arguments; the host supplies the listener separately through
     * setLoginStatusListener.
     */
    public static LoginFragment newInstance(){
        return new LoginFragment();
    }
    private View view;
    private onLoginStatusListener mListener;

    /**
     * Receives true after a successful login and false when the user cancels.
     */
    public interface onLoginStatusListener {
        void loginStatus(Boolean loginStatus);
    }

    /**
     * The host should call this before showing the dialog, because results are dropped while
     * mListener is null.
     */
    public void setLoginStatusListener(onLoginStatusListener listener) {
        mListener = listener;
    }


}
