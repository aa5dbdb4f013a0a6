/*
 * Click listener that passes a click to onNoDoubleClick only when at least 800 ms have passed
 * since the last click it passed on.
 */
package com.smart.android.ourstuccocolor.api;

import android.view.View;

/**
 * 防止重复点击：两次点击间隔小于 MIN_CLICK_DELAY_TIME 时忽略
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {
    private static final int MIN_CLICK_DELAY_TIME = 800;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // Ignored clicks do not move lastClickTime; clicks at t, t+500 and t+900 ms pass on the
        // first and the third.
        if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
