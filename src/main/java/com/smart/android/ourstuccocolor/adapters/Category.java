package com.smart.android.ourstuccocolor.adapters;

import android.widget.Adapter;

import com.alibaba.fastjson.JSONObject;

/**
 * One section of CategoryAdapter: the title data (a brand) and the adapter of its rows.
 */
public class Category {
    private final JSONObject title;
    private final Adapter adapter;

    public Category(JSONObject title, Adapter adapter) {
        this.title = title;
        this.adapter = adapter;
    }

    public JSONObject getTitle() {
        return title;
    }

    public Adapter getAdapter() {
        return adapter;
    }
}
