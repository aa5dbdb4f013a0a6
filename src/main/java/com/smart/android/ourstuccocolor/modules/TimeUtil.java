/*
 * Formats epoch milliseconds as year-month-day hour:minute text, building a new formatter on each
 * call.
 */
package com.smart.android.ourstuccocolor.modules;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示
 */
public class TimeUtil {

    public static String getTimeStr(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }
}
