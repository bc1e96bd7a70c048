/*
 * Tracks whether the app is in the foreground by counting started activities through one lifecycle
 * callback on the Application. When the first activity starts after all were stopped, it clears
 * BLApp.isInBg and runs a TimeTask to resync the server clock offset. When the last activity
 * stops, it sets isInBg. It also holds IM re-login and release helpers; both reload the feature
 * config first and act only when chat is enabled.
 */
package com.cyvonia.blld.android.company.module.main.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.chat.core.ChatSendUtil;
import com.cyvonia.blld.android.company.module.chat.core.IMClientManager;
import com.cyvonia.blld.android.company.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.company.module.main.task.TimeTask;
import com.cyvonia.blld.android.company.utils.CAMLog;

import java.util.Observable;
import java.util.Observer;

/**
 * 生命周期监控
 */
public class LifecycleMonitor {

    /**
     * Created lazily and without synchronization.
     */
    private static LifecycleMonitor lifecycleHelper;
    /**
     * Activities started minus activities stopped; 0 means the app is in the background.
     */
    private int resumeActivityCount = 0;

    public static LifecycleMonitor getInstance() {
        if (lifecycleHelper == null) {
            lifecycleHelper = new LifecycleMonitor();
        }
        return lifecycleHelper;
    }

    /**
     * Each call registers another callback that updates the same counter, so calling this twice
     * would count every start twice.
     */
    public void register(Application application) {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
                @Override
                public void onActivityStarted(Activity activity) {
                    // Post-increment tests the old value, so only the 0 to 1 step counts as coming
                    // to the foreground. Switching activities does not trigger it, because the new
                    // activity starts before the old one stops.
                    if (resumeActivityCount++ == 0) {
                        CAMLog.v("ChatBaseEventImpl", "后台 --> 前台");
                        BLApp.getInstance().isInBg = false;
                        // Passes a null handler and map, so the task only updates deltatime and
                        // its failures go unreported.
                        new TimeTask(BLApp.getInstance(), null, null).exe();
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    if (--resumeActivityCount == 0) {
                        CAMLog.e("ChatBaseEventImpl", "前台 --> 后台");
                        BLApp.getInstance().isInBg = true;
                    }
                }
            });
        }
    }

    /**
     * Also used as the multiplier for the retry delay.
     */
    private int reTryLoginIMCount = 0; // 重连服务器次数计数器
    private Observer onLoginSucessObserver = null;

    /**
     * 重新登录IM服务
     */
    private void reLoginIM() {
        // Restores the stored config before reading isChat, so the flag matches the saved
        // settings.
        FunctionConfigUtil.restoreConfig(BLApp.getInstance());
        if (!BLApp.isChat) return;

        // Initializes the SDK only once, so repeated re-logins reuse it.
        if (!IMClientManager.getInstance(BLApp.getInstance()).isInit()) {
            // 初始化
            IMClientManager.getInstance(BLApp.getInstance()).initMobileIMSDK();
        }
        onLoginSucessObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // The login result is unboxed as an int; 0 means success and resets the retry
                // count.
                if ((int) arg == 0) {
                    CAMLog.v("chatlogin", LifecycleMonitor.class.getSimpleName() + "IM服务登录成功");
                    reTryLoginIMCount = 0;
                } else {
                    CAMLog.v("chatlogin", LifecycleMonitor.class.getSimpleName() + "IM服务登录失败");
                    // new Handler() binds to the looper of the current thread, so this callback
                    // must arrive on a looper thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The count rises at most to 12, which caps the delay at 60 s.
                            if (reTryLoginIMCount < 12) { // 重试间隔最多增至12*5秒
                                reTryLoginIMCount++;
                            }
                            CAMLog.v("chatlogin", LifecycleMonitor.class.getSimpleName() + "IM服务登录失败重试次数：" + reTryLoginIMCount);
                            // Reuses the same observer, so each failure schedules the next
                            // attempt.
                            ChatSendUtil.login(onLoginSucessObserver);
                        }
                    }, (reTryLoginIMCount) * 5000);
                }
            }
        };
        CAMLog.v("chatlogin", LifecycleMonitor.class.getSimpleName() + "IM服务登录");
        ChatSendUtil.login(onLoginSucessObserver);
    }

    /**
     * 释放IM会话
     */
    private void doChatRelease() {
        // Reloads the config first for the same reason as in reLoginIM.
        FunctionConfigUtil.restoreConfig(BLApp.getInstance());
        if (!BLApp.isChat) return;
        IMClientManager.getInstance(BLApp.getInstance()).release();
    }

    /**
     * No-op implementation of every callback, so subclasses override only the ones they need.
     */
    public static class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
