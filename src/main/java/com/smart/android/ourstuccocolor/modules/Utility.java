/*
 * Lenient converters from loosely typed values (map entries, text, numbers, view tags) to strings,
 * numbers and booleans. Each falls back to "", 0 or false instead of throwing. The class also has
 * an emptiness test and date formatting.
 */
package com.smart.android.ourstuccocolor.modules;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 类型转换工具：参数都是Object（Map取值、字符串、数字、View的tag）
 */
public class Utility {

    // null、空字符串、空集合都算空
    public static boolean isObjectNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Whitespace-only text counts as empty, so "  " gives true. Any object that is not
            // text, a collection or a map, even the number 0, gives false.
            return obj.toString().trim().length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return false;
    }

    public static String myConvertToString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static double myConvertDouble(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        try {
            // Values that are not numbers go through their text. null becomes "" and, like "abc",
            // fails to parse and yields 0. " 2.5 " parses as 2.5 after trimming.
            return Double.parseDouble(myConvertToString(obj).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int myConvertInt(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        // Text goes through the double parse and is truncated toward zero, so "3.9" gives 3 and
        // "-3.9" gives -3.
        return (int) myConvertDouble(obj);
    }

    public static long myConvertToLong(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        try {
            return Long.parseLong(myConvertToString(obj).trim());
        } catch (NumberFormatException e) {
            // Decimal text fails the long parse and is retried as a double, so "12.7" gives 12.
            // Text that cannot be parsed gives 0.
            return (long) myConvertDouble(obj);
        }
    }

    public static boolean myConvertBool(Object obj) {
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof Number) {
            // Numbers are truncated first, so 2 is true, but 0.5 becomes 0 and is false.
            return ((Number) obj).intValue() != 0;
        }
        String str = myConvertToString(obj).trim();
        // Only "true" in any letter case, or exactly "1", counts as true. "yes" and null give
        // false.
        return str.equalsIgnoreCase("true") || str.equals("1");
    }

    public static boolean myIsNumberic(String str) {
        if (isObjectNull(str)) {
            return false;
        }
        try {
            Double.parseDouble(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String myConvertLongToDate(long millis) {
        return myConvertLongToDate(millis, "yyyy-MM-dd HH:mm:ss");
    }

    public static String myConvertLongToDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
