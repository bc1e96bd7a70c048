/*
 * Null-tolerant string checks plus two shared date formats, yyyy-MM-dd and yyyy-MM-dd HH:mm, using
 * the China locale.
 */
package com.cyvonia.blld.android.company.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 字符串工具
 */
public class StringUtil {
    public static final SimpleDateFormat SIMPLE_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    public static final SimpleDateFormat SIMPLE_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    // 空串或服务端给的 "null"
    public static boolean isNull(String str) {
        return isEmpty(str) || "null".equals(str);
    }

    public static String trim(String str) {
        // Never returns null: null becomes an empty string, and any other value loses its leading
        // and trailing whitespace.
        return str == null ? "" : str.trim();
    }
}
