/*
 * Runs account login calls against the Gy_Client API. Each public method builds a JSON parameter
 * object for one action and hands it to the shared login request. On success, that request stores
 * the returned user record, minus access_token, as the global user info and marks the user logged
 * in before calling back. Failures pass on only the server's error message. The WeChat path reads
 * the authorisation code that WXEntryActivity saved, and after success stores the token, the
 * avatar and the login method.
 */
package com.smart.android.ourstuccocolor.wxapi;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.smart.android.ourstuccocolor.api.ApiResult;
import com.smart.android.ourstuccocolor.api.ApiUtils;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.base.BaseApplication;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;

import java.util.Map;

/**
 * 用户登录：手机号（登录/注册）、微信、华为帐号，成功后保存用户信息及登录状态
 */
public class WXLogin {
    private static WXLogin instance;

    public enum loginByMobileAction {
        login, reg
    }

    /**
     * Lazily creates one shared instance. The method is synchronized so that two concurrent first
     * calls cannot create two instances.
     */
    public static synchronized WXLogin getInstance() {
        if (instance == null) {
            instance = new WXLogin();
        }
        return instance;
    }

    private Context getContext() {
        return BaseApplication.getInstance();
    }

    // 手机号登录或注册
    public void getUserInfoByMobile(loginByMobileAction action, String mobile, String password, IMapCallBack callBack) {
        JSONObject param = new JSONObject();
        param.put("mobile", mobile);
        param.put("password", password);
        // reg picks MobileRegist; login, or a null action, picks MobileLogin.
        login(action == loginByMobileAction.reg ? "MobileRegist" : "MobileLogin", param, callBack);
    }

    // 用保存的微信 access_token 获取用户信息
    public void getUserInfo(IMapCallBack callBack) {
        JSONObject param = new JSONObject();
        param.put("access_token", ClassFun.getInstance().readSharedPre(getContext(), "access_token"));
        login("WeixinUserInfo", param, callBack);
    }

    // 微信授权后（WXEntryActivity 保存了授权码）登录
    public void wxlogin(IMapCallBack callBack) {
        JSONObject param = new JSONObject();
        param.put("code", ClassFun.getInstance().readSharedPre(getContext(), "weixinCode"));
        // The wrapped callback runs after login has already stored userInfo, so avatarUrl is read
        // from the record just saved.
        login("WeixinLogin", param, new IMapCallBack() {
            @Override
            public void success(Map<String, Object> map) {
                // The token comes from the unstripped map handed to success, which still contains
                // access_token.
                ClassFun.getInstance().saveSharedPre(getContext(), "access_token", String.valueOf(map.get("access_token")));
                ClassFun.getInstance().saveSharedPre(getContext(), "weixinAvtImage", StaticVariable.getUserInfo().getString("avatarUrl"));
                // Records WeChat as the last login method twice: in preferences as the text "0"
                // and in StaticVariable.
                ClassFun.getInstance().saveSharedPre(getContext(), "lastLoginMethord", "0");
                StaticVariable.setLastLoginMethord(0);
                callBack.success(map);
            }

            @Override
            public void failure(String message) {
                callBack.failure(message);
            }
        });
    }

    // 华为帐号登录
    public void getUserInfoByHuawei(AuthHuaweiId huaweiId, IMapCallBack callBack) {
        JSONObject param = new JSONObject();
        param.put("unionId", huaweiId.getUnionId());
        param.put("displayName", huaweiId.getDisplayName());
        param.put("avatarUri", huaweiId.getAvatarUriString());
        login("HuaweiLogin", param, callBack);
    }

    private void login(String action, JSONObject param, IMapCallBack callBack) {
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Client", action, param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The data is parsed twice so the caller receives the full record including
                // access_token, while the copy kept globally has it removed.
                JSONObject user = JSONObject.parseObject(result.Data);
                JSONObject userInfo = JSONObject.parseObject(result.Data);
                userInfo.remove("access_token");
                StaticVariable.setUserInfo(userInfo);
                // Login state is set before the callback, so callers already see a logged-in user
                // when success runs.
                StaticVariable.setLoginState(true);
                callBack.success(user);
            }

            @Override
            public void failure(ApiResult result) {
                callBack.failure(result.Errmsg);
            }
        });
    }
}
