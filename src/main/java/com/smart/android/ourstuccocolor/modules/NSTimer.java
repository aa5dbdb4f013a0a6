package com.smart.android.ourstuccocolor.modules;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * 延时执行一次的定时器（在主线程执行），invalidate 取消
 */
public class NSTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;

    private NSTimer(TimerTask task) {
        runnable = task::run;
    }

    public static NSTimer scheduledTimerWithTimeInterval(int seconds, TimerTask task) {
        NSTimer timer = new NSTimer(task);
        timer.handler.postDelayed(timer.runnable, seconds * 1000L);
        return timer;
    }

    public void invalidate() {
        handler.removeCallbacks(runnable);
    }
}
