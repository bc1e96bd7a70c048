/*
 * One shared formatter for dates to the minute in the default locale, created once when the class
 * loads.
 */
package com.cyvonia.blld.android.company.module.chat.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatUtil {
    public static final DateFormat LEAVE_FULL_FORMATE_WITH_SPACE = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm", Locale.getDefault());
}
