package com.smart.android.ourstuccocolor.backend;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Stand-in server actions for the app's accounts (Gy_Client): mobile login, registration and password reset,
 * WeChat login (the code is checked against Wx_Auth, which stands in for WeChat's own servers) and Huawei ID
 * login. Each answers the account without its password.
 */
public class Gy_Client {

    private static JSONObject account(Backend.Call call, Object id) throws SQLException {
        JSONObject client = call.one("select * from Gy_Client where ID = ?", id);
        client.remove("password");
        return client;
    }

    /** {mobile, password} */
    public static Object MobileLogin(Backend.Call call) throws SQLException {
        JSONObject client = call.one("select * from Gy_Client where Mobile = ?", call.body.getString("mobile"));
        if (client == null) {
            throw call.fail(40001, "该手机号码尚未注册");
        }
        if (!call.body.getString("password").equals(client.getString("password"))) {
            throw call.fail(40002, "密码不正确");
        }
        return account(call, client.get("id"));
    }

    /** {mobile, password}: a new account */
    public static Object MobileRegist(Backend.Call call) throws SQLException {
        if (call.one("select ID from Gy_Client where Mobile = ?", call.body.getString("mobile")) != null) {
            throw call.fail(40003, "该手机号码已经注册");
        }
        JSONObject client = new JSONObject();
        client.put("Mobile", call.body.getString("mobile"));
        client.put("Password", call.body.getString("password"));
        client.put("Name", call.body.getString("mobile"));
        client.put("CreateTime", System.currentTimeMillis());
        return account(call, call.insert("Gy_Client", client).get("id"));
    }

    /** {mobile, password}: stores the new password */
    public static Object ResetPassword(Backend.Call call) throws SQLException {
        JSONObject client = call.one("select * from Gy_Client where Mobile = ?", call.body.getString("mobile"));
        if (client == null) {
            throw call.fail(40001, "该手机号码尚未注册");
        }
        call.exec("update Gy_Client set Password = ? where ID = ?", call.body.getString("password"), client.get("id"));
        return account(call, client.get("id"));
    }

    /** {code}: the WeChat authorisation code -> the account (created on first login) with access_token */
    public static Object WeixinLogin(Backend.Call call) throws SQLException {
        JSONObject auth = call.one("select * from Wx_Auth where Code = ?", call.body.getString("code"));
        if (auth == null) {
            throw call.fail(40004, "微信授权码无效");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        call.exec("update Wx_Auth set Code = null, AccessToken = ? where ID = ?", token, auth.get("id"));
        JSONObject client = call.one("select ID from Gy_Client where WxOpenId = ?", auth.get("openId"));
        if (client == null) {
            JSONObject row = new JSONObject();
            row.put("WxOpenId", auth.get("openId"));
            row.put("Name", auth.get("nickname"));
            row.put("AvatarUrl", auth.get("headImgUrl"));
            row.put("CreateTime", System.currentTimeMillis());
            client = call.insert("Gy_Client", row);
        }
        JSONObject ret = account(call, client.get("id"));
        ret.put("access_token", token);
        return ret;
    }

    /** {access_token}: the account of a WeChat login made before */
    public static Object WeixinUserInfo(Backend.Call call) throws SQLException {
        JSONObject auth = call.one("select * from Wx_Auth where AccessToken = ?", call.body.getString("access_token"));
        JSONObject client = auth == null ? null : call.one("select ID from Gy_Client where WxOpenId = ?", auth.get("openId"));
        if (client == null) {
            throw call.fail(40005, "微信登录已失效，请重新授权");
        }
        return account(call, client.get("id"));
    }

    /** {unionId, displayName, avatarUri}: the Huawei ID account (created on first login) */
    public static Object HuaweiLogin(Backend.Call call) throws SQLException {
        String unionId = call.body.getString("unionId");
        if (unionId == null || unionId.isEmpty()) {
            throw call.fail(40006, "华为帐号信息不完整");
        }
        JSONObject client = call.one("select ID from Gy_Client where HuaweiUnionId = ?", unionId);
        if (client == null) {
            JSONObject row = new JSONObject();
            row.put("HuaweiUnionId", unionId);
            row.put("Name", call.body.getString("displayName"));
            row.put("AvatarUrl", call.body.getString("avatarUri"));
            row.put("CreateTime", System.currentTimeMillis());
            client = call.insert("Gy_Client", row);
        }
        return account(call, client.get("id"));
    }
}
