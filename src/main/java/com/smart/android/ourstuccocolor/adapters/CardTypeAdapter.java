/*
 * Binds each card-type JSON object to layout_cardtype_item through CommonAdapter's ViewHolder; the
 * list is given once in the constructor.
 */
package com.smart.android.ourstuccocolor.adapters;

import android.content.Context;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.R;

import java.util.List;

/**
 * The card types of one brand: name, colour count, download state (isDownload 0/1/2) and the
 * isChecked choice of each.
 */
public class CardTypeAdapter extends CommonAdapter<JSONObject> {
    /**
     * Indexed by isDownload. A missing key reads as 0, and a value outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] DOWNLOAD_STATES = {"未下载", "已下载", "有更新"};

    public CardTypeAdapter(Context context, List<JSONObject> cardTypes) {
        super(context, R.layout.layout_cardtype_item);
        setData(cardTypes);
    }

    @Override
    public void convert(ViewHolder holder, JSONObject cardType, int position) {
        holder.setText(R.id.textname, cardType.getString("name"));
        // A missing count reads as 0, so the row then shows 0 色.
        holder.setText(R.id.textcount, String.format("%s 色", cardType.getIntValue("count")));
        holder.setText(R.id.textstate, DOWNLOAD_STATES[cardType.getIntValue("isDownload")]);
        ((CheckBox) holder.getView(R.id.checkbox)).setChecked(cardType.getBooleanValue("isChecked"));
    }
}
