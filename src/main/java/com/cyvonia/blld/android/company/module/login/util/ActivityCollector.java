/*
 * A static registry of activities. Callers add and remove them, and finishall finishes each one
 * not already finishing, then empties the list.
 */
package com.cyvonia.blld.android.company.module.login.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 收集一组 Activity，便于一次全部关闭
 */
public class ActivityCollector {
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishall() {
        // Loops over a copy, so add or remove calls made during the loop cannot disturb the
        // iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
