package com.smart.android.ourstuccocolor.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;

/**
 * Stand-in server actions for palettes (App_PaletteMain with its colours in App_PaletteSub).
 * Each answers the palette as a PaletteMainList row (with number, subItemCount and the first colour).
 */
public class App_PaletteMain {

    private static JSONObject palette(Backend.Call call, Object id) throws SQLException {
        return call.one("select * from App_PaletteMain_PaletteMainList where ID = ?", id);
    }

    /** {main, sub: [colours]}: a main with no ID or Number is created first; the colours are added to it */
    public static Object AddPalette(Backend.Call call) throws SQLException {
        JSONObject main = call.body.getJSONObject("main");
        Object id = main.get("id") != null ? main.get("id") : main.get("ID");
        Object number = main.get("number") != null ? main.get("number") : main.get("Number");
        JSONObject stored = null;
        if (number != null && !number.toString().isEmpty()) {
            stored = call.one("select * from App_PaletteMain where Number = ?", number);
        } else if (id != null && !"0".equals(id.toString())) {
            stored = call.one("select * from App_PaletteMain where ID = ?", id);
        }
        if (stored == null) {
            main.remove("id");
            main.remove("ID");
            stored = call.insert("App_PaletteMain", main);
        }
        Object subs = call.body.get("sub");
        JSONArray list = subs instanceof JSONArray ? (JSONArray) subs : new JSONArray();
        if (subs instanceof JSONObject) {
            list.add(subs);
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject sub = list.getJSONObject(i);
            sub.remove("ID");
            sub.remove("id");
            sub.put("MainId", stored.get("id"));
            call.insert("App_PaletteSub", sub);
        }
        return palette(call, stored.get("id"));
    }

    /** {main, sub}: adds one colour; Errno 50003 when the palette already holds it */
    public static Object AddPaletteColor(Backend.Call call) throws SQLException {
        Object mainId = call.body.getJSONObject("main").get("id");
        if (palette(call, mainId) == null) {
            throw call.fail(40400, "调色板不存在");
        }
        JSONObject sub = call.body.getJSONObject("sub");
        String sampleNum = sub.getString("SampleNum");
        JSONObject same = sampleNum == null || sampleNum.isEmpty()
                ? call.one("select ID from App_PaletteSub where MainId = ? and L = ? and A = ? and B = ?",
                mainId, sub.get("L"), sub.get("A"), sub.get("B"))
                : call.one("select ID from App_PaletteSub where MainId = ? and SampleNum = ?", mainId, sampleNum);
        if (same != null) {
            throw call.fail(50003, "该颜色已在调色板中");
        }
        sub.put("MainId", mainId);
        call.insert("App_PaletteSub", sub);
        return palette(call, mainId);
    }

    /** {id}: deletes the palette and its colours */
    public static Object DeletePalette(Backend.Call call) throws SQLException {
        Object id = call.body.get("id");
        call.exec("delete from App_PaletteSub where MainId = ?", id);
        JSONObject ret = new JSONObject();
        ret.put("isDelete", call.exec("delete from App_PaletteMain where ID = ?", id) > 0);
        return ret;
    }

    /** {main, id}: deletes one colour (App_PaletteSub ID) -> the palette */
    public static Object DeleteColorPalette(Backend.Call call) throws SQLException {
        call.exec("delete from App_PaletteSub where ID = ?", call.body.get("id"));
        return palette(call, call.body.getJSONObject("main").get("id"));
    }
}
