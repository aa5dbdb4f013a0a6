/*
 * Application singleton that tracks every live activity so the app can close them all at once. It
 * also has helpers that store a device id and the last known coordinates, and that obtain the
 * OssObj instance. instance is set in onCreate, so getInstance returns null before that. The
 * lifecycle callbacks add each activity when it is created and remove it when it is destroyed, and
 * the finishActivity methods finish activities and drop them from the list.
 */
package com.smart.android.ourstuccocolor.base;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.smart.android.ourstuccocolor.modules.OssObj;
import com.smart.android.ourstuccocolor.modules.StaticVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用基类：保存打开的Activity（退出时全部关闭），推送、定位、OSS的初始化
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;
    private final List<Activity> activityList = new ArrayList<>();

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registering in onCreate, before any activity exists, lets the list see every activity
        // created afterwards.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityList.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removal here also covers activities closed by the system or by a direct finish()
                // call, not only those closed through finishActivity.
                activityList.remove(activity);
            }
        });
    }

    /**
     * 关闭全部Activity（退出应用）
     */
    public void finishActivity() {
        // The loop runs over a copy so the list can change while activities finish; activities
        // already finishing are skipped, and the list is emptied afterwards.
        for (Activity activity : new ArrayList<>(activityList)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }

    /**
     * 关闭一个Activity
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            // Removal happens at once here; the later destroyed callback then finds nothing to
            // remove.
            activityList.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 华为/荣耀推送：取得设备标识
     */
    protected void getToken() {
        // Both this method and initCloudChannel store the ANDROID_ID secure setting as the device
        // id.
        StaticVariable.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * 其它品牌的推送通道：取得设备标识
     */
    protected void initCloudChannel(Context context) {
        StaticVariable.setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * 定位：有定位权限时取最近一次的位置
     */
    protected void initBaiDuLocation() {
        // Returns only when neither coarse nor fine location is granted; either one is enough to
        // continue.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Only enabled providers are checked, in the order returned. The first one with a cached
        // fix sets both coordinates, and if none has a fix the stored values stay unchanged.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                StaticVariable.setLatitude(location.getLatitude());
                StaticVariable.setLongitude(location.getLongitude());
                return;
            }
        }
    }

    /**
     * 对象存储
     */
    protected void initOss() {
        // Calls getInstance only to obtain the OssObj instance at this point; the result is
        // discarded.
        OssObj.getInstance();
    }
}
