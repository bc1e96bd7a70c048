/*
 * Formats message times relative to the current day, and decides whether two messages are close
 * enough in time to share one time label.
 */
package com.cyvonia.blld.android.company.module.chat.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 聊天时间显示
 */
public class TimeUtil {

    /** 相邻两条消息相隔不超过此值时不重复显示时间 */
    private static final long INTERVAL_IN_MILLISECONDS = 5 * 60 * 1000;

    /**
     * 今天：HH:mm；昨天：昨天 HH:mm；今年：MM-dd HH:mm；更早：yyyy-MM-dd HH:mm。
     * showTime 为 false 时，除今天外不带时分。
     */
    public static String getFriendlyChatTime(long time, boolean showTime) {
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        String hm = showTime ? " HH:mm" : "";
        String pattern;
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Yesterday is tested before the year, so on January 1 a message from December 31 shows as
        // yesterday rather than with its full date.
        if (c.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            pattern = "'昨天'" + hm;
        } else if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd" + hm;
        } else if (c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        } else {
            pattern = "MM-dd" + hm;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static boolean isCloseEnough(long time1, long time2) {
        // The comparison is strict, so messages exactly 300000 ms apart are not close enough.
        return Math.abs(time1 - time2) < INTERVAL_IN_MILLISECONDS;
    }
}
