/*
 * Colors the status bar and switches its icon tone. initSystemBarColor clears the translucent flag
 * and asks the window to draw bar backgrounds, which setStatusBarColor needs before its color
 * shows.
 */
package com.cyvonia.blld.android.company.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cyvonia.blld.android.company.R;

/**
 * 状态栏设置（可在 super.onCreate 之前调用）
 */
public class CheckHitUtil {
    public static void initSystemBar(Activity activity) {
        initSystemBarColor(activity, R.color.status_bar_bg);
    }

    public static void initSystemBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    // 浅色状态栏时使用深色图标
    public static void setLightStatusBar(Activity activity, boolean light) {
        View decor = activity.getWindow().getDecorView();
        // Reads the current flags so that only the light-status-bar bit changes and the other
        // visibility bits are kept.
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
