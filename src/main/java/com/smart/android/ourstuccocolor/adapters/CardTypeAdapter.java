package com.smart.android.ourstuccocolor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.R;

import java.util.List;

/**
 * The card types of one brand: name, colour count, download state (isDownload 0/1/2) and the
 * isChecked choice of each.
 */
public class CardTypeAdapter extends BaseAdapter {
    private static final String[] DOWNLOAD_STATES = {"未下载", "已下载", "有更新"};

    private final Context context;
    private final List<JSONObject> cardTypes;

    public CardTypeAdapter(Context context, List<JSONObject> cardTypes) {
        this.context = context;
        this.cardTypes = cardTypes;
    }

    @Override
    public int getCount() {
        return cardTypes.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return cardTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_cardtype_item, parent, false);
        }
        JSONObject cardType = getItem(position);
        ((TextView) convertView.findViewById(R.id.textname)).setText(cardType.getString("name"));
        ((TextView) convertView.findViewById(R.id.textcount)).setText(String.format("%s 色", cardType.getIntValue("count")));
        ((TextView) convertView.findViewById(R.id.textstate)).setText(DOWNLOAD_STATES[cardType.getIntValue("isDownload")]);
        ((CheckBox) convertView.findViewById(R.id.checkbox)).setChecked(cardType.getBooleanValue("isChecked"));
        return convertView;
    }
}
