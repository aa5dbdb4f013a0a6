/*
 * Receives WeChat SDK callbacks by handing each incoming intent to the shared MyApp.mWxApi. An
 * authorisation response stores its code in shared preferences under weixinCode and broadcasts the
 * outcome. The activity has no UI of its own. It finishes after each response, or at once when
 * there is no API or the intent is not handled.
 */
package com.smart.android.ourstuccocolor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调：授权成功时保存授权码，并广播微信登录结果（LoginFragment 接收）
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String WEIXIN_LOGIN_ACTION = "com.android.smart.ourstuccocolor.weixin.login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApp.mWxApi == null || !MyApp.mWxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent reflects this new delivery.
        setIntent(intent);
        if (MyApp.mWxApi != null) {
            MyApp.mWxApi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Only an OK result saves the code. Failed or cancelled authorisations still
            // broadcast, with success false.
            boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
            if (success) {
                ClassFun.getInstance().saveSharedPre(this, "weixinCode", ((SendAuth.Resp) resp).code);
            }
            Intent intent = new Intent(WEIXIN_LOGIN_ACTION);
            intent.putExtra("success", success);
            // Limits the broadcast to receivers inside this app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        finish();
    }
}
