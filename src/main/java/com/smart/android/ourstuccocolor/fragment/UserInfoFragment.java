/*
 * Fills the user profile screen from the cached user record in StaticVariable: a round avatar,
 * then one-line rows for name, mobile, address, device registration code and referrer. The avatar
 * starts as a placeholder and is swapped for the downloaded picture later. Only the referrer row
 * reacts to taps, opening CustomerInfoActivity.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.CustomerInfoActivity;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.base.MyOneLineView;
import com.smart.android.ourstuccocolor.modules.AsyncImageLoader;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.modules.Utility;
import com.smart.android.ourstuccocolor.view.CircleImageView;

/**
 * 用户信息
 */
public class UserInfoFragment extends BaseFragment {
    protected int layoutId() {
        return R.layout.fragment_userinfo;
    }

    protected void init() {
        setTitle("用户信息");
        enableLeftButton("返回", 0);
        JSONObject user = StaticVariable.getUserInfo();

        CircleImageView avtImageView = getView().findViewById(R.id.imageavt);
        // The placeholder is set first, so the view shows something while the download runs or if
        // it fails.
        avtImageView.setImageResource(R.mipmap.noperson);
        if (!Utility.isObjectNull(user.getString("avatarUrl"))) {
            new AsyncImageLoader(context).downloadImage(user.getString("avatarUrl"), 0, false, (bitmap, position) -> {
                // The loader calls back on the main thread, possibly after the user has left; the
                // bitmap is applied only when it is non-null and the fragment is still attached.
                // Caching is off, so the avatar is fetched anew on each visit.
                if (bitmap != null && isAdded())
                    avtImageView.setImageBitmap(bitmap);
            });
        }
        ((MyOneLineView) getView().findViewById(R.id.textname)).initMine(R.mipmap.icon_name, "姓名：", StaticVariable.getUserName(), false);
        ((MyOneLineView) getView().findViewById(R.id.textmobile)).initMine(R.mipmap.icon_phone, "手机：", user.getString("mobile"), false);
        ((MyOneLineView) getView().findViewById(R.id.textaddress)).initMine(R.mipmap.icon_address, "地址：", user.getString("address"), false);
        ((MyOneLineView) getView().findViewById(R.id.textdevice)).initMine(R.mipmap.icon_device, "设备注册码：", user.getString("registrationCode"), false);
        MyOneLineView customerView = getView().findViewById(R.id.textcustomer);
        customerView.initMine(R.mipmap.icon_register, "推荐人：", user.getString("cusNum"), true);
        customerView.setOnRootClickListener(v -> {
            // Reads the user record again at tap time instead of using the copy from init, and
            // does nothing when no referrer number is stored.
            if (!Utility.isObjectNull(StaticVariable.getUserInfo().getString("cusNum")))
                startActivity(new Intent(context, CustomerInfoActivity.class));
        }, 0);
    }
}
