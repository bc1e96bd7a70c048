/*
 * dip2px rounds by adding 0.5 before truncating: at density 2.75, 10 dp is 27.5 and becomes 28 px.
 */
package com.cyvonia.blld.android.company.utils;

import android.content.Context;

/**
 * dp/px 换算
 */
public class DensityUtil {
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
