/*
 * Sets the app icon's badge count, but only on devices whose Build.BRAND matches one of the two
 * checked values, compared without case. It calls the launcher's badge content provider with the
 * package name, the launch activity's class name and the count. On any other brand it returns
 * without doing anything.
 */
package com.smart.android.ourstuccocolor.modules;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * 应用图标角标（华为/荣耀桌面），其它品牌不处理
 */
public class BadgeUtils {

    public static void setCount(int count, Context context) {
        if (!Build.BRAND.equalsIgnoreCase("huawei") && !Build.BRAND.equalsIgnoreCase("honor")) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The provider needs the launcher activity's class name; with no launch intent or
        // component there is nothing to badge.
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            return;
        }
        Bundle extra = new Bundle();
        extra.putString("package", context.getPackageName());
        extra.putString("class", component.getClassName());
        extra.putInt("badgenumber", count);
        // Any exception from the provider is swallowed, so callers never see an error.
        try {
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra);
        } catch (Exception e) {
            // 桌面不支持角标
        }
    }
}
