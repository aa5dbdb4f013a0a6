/*
 * Robolectric tests that drive MainActivity's login dialog and its register and forgot-password
 * forms against the local Backend. They check the process-wide StaticVariable state, saved
 * preferences and backend rows. Because requests finish asynchronously, each step waits with
 * Backend.await for a condition such as a toast text, a dialog appearing or a login flag. Helpers
 * open the login dialog, fill fields by id and request an SMS code, so each test starts from a
 * known screen.
 */
package com.smart.android.ourstuccocolor.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.MainActivity;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.backend.Backend;
import com.smart.android.ourstuccocolor.fragment.MoreFragment;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Log in, register, forgot password, automatic login, WeChat and Huawei sign-in, from MainActivity's login dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Attaches the backend to the test application and resets it before every test.
        Backend.startFor(RuntimeEnvironment.getApplication());
        Backend.reset();
        // StaticVariable fields outlive a test, so the login flag, user record and last login
        // method are set back to their defaults here.
        StaticVariable.setLoginState(false);
        StaticVariable.setUserInfo(new JSONObject());
        StaticVariable.setLastLoginMethord(1);
    }

    private DialogFragment dialog(String tag) {
        // Dialogs are looked up by fragment tag, and null means that dialog is not open.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** MainActivity started with nothing saved: the automatic login fails and the login dialog opens */
    private View loginDialog() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog appears only after the automatic login attempt fails, and its view is
        // attached later, so the wait needs both conditions.
        assertTrue(Backend.await(() -> dialog("loginfragment") != null && dialog("loginfragment").getView() != null));
        return dialog("loginfragment").getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private void toastAfter(Runnable action, String toast) {
        action.run();
        // Only the latest toast is compared. If the previous toast already had the expected text,
        // the wait passes at once.
        assertTrue(Backend.await(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** the form that a button of the login dialog opens, with a code asked for that mobile */
    private View formWithCodeAskedFor(int button, String tag, String mobile) {
        loginDialog().findViewById(button).performClick();
        // Waits for both the form's dialog fragment and its view before typing into it.
        assertTrue(Backend.await(() -> dialog(tag) != null && dialog(tag).getView() != null));
        View form = dialog(tag).getView();
        type(form, R.id.textMobile, mobile);
        form.findViewById(R.id.btnSms).performClick();
        return form;
    }

    /** the code the SMS gateway got, once the form has the gateway's answer (its button counts down) */
    private String smsCodeSentTo(View form, String mobile) throws Exception {
        // Once the button is no longer clickable the gateway has answered, so the Sys_SmsLog row
        // is read only after that.
        assertTrue(Backend.await(() -> !form.findViewById(R.id.btnSms).isClickable()));
        // The logged Params column holds JSON text whose code field is the one-time code. The row
        // key is read in lower case, as "params".
        return JSONObject.parseObject(Backend.rows("select Params from Sys_SmsLog where Mobile = ?", mobile).get(0).getString("params")).getString("code");
    }

    @Test
    public void logInWithMobileAndPassword() {
        View login = loginDialog();
        EditText pwd = login.findViewById(R.id.textPwd);
        // Checks run in this order: an empty mobile, then the 10-digit 1380013800 rejected as
        // incorrect, then a missing password, then a wrong password reported by the server.
        toastAfter(() -> pwd.onEditorAction(EditorInfo.IME_ACTION_DONE), "请输入您的常用手机号码");
        type(login, R.id.textMobile, "1380013800");
        toastAfter(() -> pwd.onEditorAction(EditorInfo.IME_ACTION_DONE), "您输入的手机号码不正确");
        type(login, R.id.textMobile, "13800138000");
        toastAfter(() -> pwd.onEditorAction(EditorInfo.IME_ACTION_DONE), "请输入密码");
        type(login, R.id.textPwd, "654321");
        toastAfter(() -> pwd.onEditorAction(EditorInfo.IME_ACTION_DONE), "手机号码或密码错误：密码不正确");
        assertTrue(!StaticVariable.getLoginState());

        type(login, R.id.textPwd, "123456");
        // The keyboard Done action and the button both submit. Success closes the dialog and
        // stores the password in preferences.
        login.findViewById(R.id.btn_MobileLogin).performClick();
        assertTrue(Backend.await(() -> StaticVariable.getLoginState() && dialog("loginfragment") == null));
        assertEquals("C000001", StaticVariable.getUserNum());
        assertEquals("CUS000001", StaticVariable.getCusNum());
        assertEquals("123456", ClassFun.getInstance().readSharedPre(activity, "userLoginPassword"));
    }

    @Test
    public void savedCredentialsLogInAutomatically() {
        // Saving the mobile and password before the activity starts is what lets MainActivity log
        // in without showing the dialog.
        ClassFun.getInstance().saveSharedPre(RuntimeEnvironment.getApplication(), "userLoginMobile", "13800138000");
        ClassFun.getInstance().saveSharedPre(RuntimeEnvironment.getApplication(), "userLoginPassword", "123456");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Backend.await(() -> StaticVariable.getLoginState()));
        assertEquals("张三", StaticVariable.getUserName());
        assertNull(dialog("loginfragment"));
        // the start-up timer sends the user's app information to the server after 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // idleFor advances the main looper's clock, so the 10 s timer fires without real waiting.
        // The report then sets MobileType to Android for C000001.
        assertTrue(Backend.await(() -> "Android".equals(mobileType())));
    }

    private static String mobileType() {
        try {
            return Backend.rows("select MobileType from Gy_Client where Number = ?", "C000001").get(0).getString("mobileType");
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void weChatAuthorisationLogsInAfterACancelledDialog() throws Exception {
        loginDialog();
        // Cancelling the first dialog and switching to tab 4 checks that the dialog stays closed.
        // Logging out from MoreFragment then reopens it.
        dialog("loginfragment").getDialog().cancel();
        activity.setSelectedTab(4);
        assertTrue(Backend.await(() -> dialog("loginfragment") == null));
        activity.getSupportFragmentManager().findFragmentByTag(MoreFragment.class.getName()).getView().findViewById(R.id.btn_logout).performClick();
        assertTrue(Backend.await(() -> dialog("loginfragment") != null && dialog("loginfragment").getView() != null));
        // a stored token the server no longer knows: the error is shown and the button can be tapped again
        ClassFun.getInstance().saveSharedPre(activity, "access_token", "EXPIRED");
        View weChat = dialog("loginfragment").getView().findViewById(R.id.btn_Weixinlogin);
        // The server rejects the EXPIRED token. The test requires the error toast and the button
        // to be enabled again.
        weChat.performClick();
        assertTrue(Backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("微信登录错误")));
        assertTrue(weChat.isEnabled());
        // Adds the authorisation that the backend will accept for code WXCODE1, tied to a test
        // user.
        Backend.exec("insert into Wx_Auth (Code, OpenId, Nickname) values (?, ?, ?)", "WXCODE1", "OPEN-1", "王五");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "WXCODE1";
        // Calls onResp directly, as the WeChat SDK would. This saves WXCODE1 and broadcasts
        // success to the login dialog.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
        assertTrue(Backend.await(() -> StaticVariable.getLoginState() && dialog("loginfragment") == null));
        assertEquals("王五", StaticVariable.getUserName());
        assertEquals(0, StaticVariable.getLastLoginMethord());
        assertTrue(ClassFun.getInstance().readSharedPre(activity, "access_token").length() > 0);
        // assertFalse on await checks that no 微信登录失败 toast shows up within the wait.
        assertFalse(Backend.await(() -> ShadowToast.showedToast("微信登录失败")));
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        View reg = formWithCodeAskedFor(R.id.btn_Regist, "regfragment", "13700137000");
        String code = smsCodeSentTo(reg, "13700137000");
        reg.findViewById(R.id.radioButton).performClick();
        type(reg, R.id.textPwd, "abc123");
        // Picks a code that is certain to differ from the real one, so the first attempt fails.
        type(reg, R.id.textSms, code.equals("000000") ? "111111" : "000000");
        toastAfter(() -> reg.findViewById(R.id.btnregist).performClick(), "手机验证码不正确");

        // Lets real time pass before retrying with the real code.
        Thread.sleep(900);
        type(reg, R.id.textSms, code);
        toastAfter(() -> reg.findViewById(R.id.btnregist).performClick(), "注册用户成功");
        assertTrue(StaticVariable.getLoginState());
        // Confirms that the registered password reached the Gy_Client row exactly as entered.
        assertEquals("abc123", Backend.rows("select Password from Gy_Client where Mobile = ?", "13700137000").get(0).getString("password"));
    }

    @Test
    public void registrationAnsweredAfterTheFormClosedKeepsTheAccount() throws Exception {
        View reg = formWithCodeAskedFor(R.id.btn_Regist, "regfragment", "13600136000");
        type(reg, R.id.textSms, smsCodeSentTo(reg, "13600136000"));
        reg.findViewById(R.id.radioButton).performClick();
        type(reg, R.id.textPwd, "abc123");
        reg.findViewById(R.id.btnregist).performClick();
        // Cancelling right after tapping register closes the form before the answer arrives. The
        // account must still be saved exactly once, with its mobile stored.
        reg.findViewById(R.id.btn_cancel).performClick();
        assertTrue(Backend.await(() -> "13600136000".equals(ClassFun.getInstance().readSharedPre(activity, "userLoginMobile"))));
        assertEquals(1, Backend.rows("select Number from Gy_Client where Mobile = ?", "13600136000").size());
    }

    @Test
    public void forgotPasswordStoresTheNewOneAndLogsIn() throws Exception {
        View view = formWithCodeAskedFor(R.id.btn_ForgotPassword, "passwordfragment", "13800138000");
        type(view, R.id.textSms, smsCodeSentTo(view, "13800138000"));
        type(view, R.id.textPwd, "newpass");
        toastAfter(() -> view.findViewById(R.id.btnOk).performClick(), "找回密码成功");
        assertTrue(StaticVariable.getLoginState());
        assertEquals("newpass", Backend.rows("select Password from Gy_Client where Mobile = ?", "13800138000").get(0).getString("password"));
    }

    @Test
    public void huaweiSignInResultLogsIn() throws Exception {
        String brand = Build.BRAND;
        // BRAND reads HUAWEI only for the click and is restored in finally, so later code sees the
        // real value.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HUAWEI");
        try {
            loginDialog().findViewById(R.id.btn_huaweilogin).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        }
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled sign-in must leave the Huawei button enabled for another try.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        View huawei = dialog("loginfragment").getView().findViewById(R.id.btn_huaweilogin);
        assertTrue(huawei.isEnabled());
        Thread.sleep(900);
        huawei.performClick();
        signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result intent carries the account fields as extras. RESULT_OK with it should log in
        // with method 2 and store the display name.
        Intent account = new Intent().putExtra("unionId", "HW-1").putExtra("displayName", "李四");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, account);
        assertTrue(Backend.await(() -> StaticVariable.getLoginState() && dialog("loginfragment") == null));
        assertEquals(2, StaticVariable.getLastLoginMethord());
        assertEquals("李四", Backend.rows("select Name from Gy_Client where HuaweiUnionId = ?", "HW-1").get(0).getString("name"));
    }
}
