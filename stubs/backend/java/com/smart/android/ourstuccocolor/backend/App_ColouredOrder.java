package com.smart.android.ourstuccocolor.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;

/**
 * Stand-in server action for the sample-service orders (App_ColouredOrder with App_ColouredOrderSub).
 */
public class App_ColouredOrder {

    /** {main, sub: [colours]} -> the stored order with its number */
    public static Object AddNewOrder(Backend.Call call) throws SQLException {
        JSONObject main = call.body.getJSONObject("main");
        main.remove("ID");
        JSONObject order = call.insert("App_ColouredOrder", main);
        JSONArray subs = call.body.getJSONArray("sub");
        for (int i = 0; subs != null && i < subs.size(); i++) {
            JSONObject sub = subs.getJSONObject(i);
            sub.put("MainId", order.get("id"));
            call.insert("App_ColouredOrderSub", sub);
        }
        return order;
    }
}
