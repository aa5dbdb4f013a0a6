/*
 * Shows a toast against the application context from any thread. Calls on the main thread show it
 * at once, and other threads post it to the main looper.
 */
package com.smart.android.ourstuccocolor.modules;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.smart.android.ourstuccocolor.base.BaseApplication;

/**
 * 提示信息（可在任意线程调用）
 */
public class ToastUtility {

    public static void showShort(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static void show(String msg, int duration) {
        // A toast needs a looper thread to show on. Comparing loopers skips the post when already
        // on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(BaseApplication.getInstance(), msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(BaseApplication.getInstance(), msg, duration).show());
        }
    }
}
