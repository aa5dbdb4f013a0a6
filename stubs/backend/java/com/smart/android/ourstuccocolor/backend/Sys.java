package com.smart.android.ourstuccocolor.backend;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in server action that tells the caller its address.
 */
public class Sys {

    public static Object GetNetIp(Backend.Call call) {
        JSONObject ret = new JSONObject();
        ret.put("ip", call.remoteIp);
        return ret;
    }
}
