/*
 * Shows one promotion's title, time and content from the JSON given to setArgs, which must run
 * before init. The promotion's image loads asynchronously when a fileUrl is present.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.modules.AsyncImageLoader;
import com.smart.android.ourstuccocolor.modules.TimeUtil;
import com.smart.android.ourstuccocolor.modules.Utility;

/**
 * 优惠活动详情
 */
public class ShopPromotionDetailFragment extends BaseFragment {
    private JSONObject promotion;

    protected int layoutId() {
        return R.layout.fragment_shoppromotiondetail;
    }

    public void setArgs(JSONObject promotion) {
        this.promotion = promotion;
    }

    protected void init() {
        setTitle("优惠详情");
        enableLeftButton("返回", 0);
        ((TextView) getView().findViewById(R.id.textname)).setText(Utility.myConvertToString(promotion.get("title")));
        ((TextView) getView().findViewById(R.id.textcreatetime)).setText(TimeUtil.getTimeStr(Utility.myConvertToLong(promotion.get("createTime"))));
        ((TextView) getView().findViewById(R.id.textcontent)).setText(Utility.myConvertToString(promotion.get("content")));
        ImageView imageView = getView().findViewById(R.id.imageView);
        // The download runs only when Utility.isObjectNull rejects fileUrl; otherwise the image
        // view keeps its layout content.
        if (!Utility.isObjectNull(promotion.get("fileUrl"))) {
            new AsyncImageLoader(context).downloadImage(promotion.getString("fileUrl"), 0, true, (bitmap, position) -> {
                // The callback may arrive after the page closes, so the bitmap is set only while
                // the fragment is attached and the load actually produced one.
                if (bitmap != null && isAdded())
                    imageView.setImageBitmap(bitmap);
            });
        }
    }
}
