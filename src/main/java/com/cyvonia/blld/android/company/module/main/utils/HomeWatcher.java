/*
 * Detects Home key presses by listening for the close-system-dialogs broadcast and reading its
 * "reason" extra. Callers construct it with a context, set a listener, call startWatch, and later
 * call stopWatch on the same context. A "homekey" reason calls onHomePressed and a "recentapps"
 * reason calls onHomeLongPressed. Both also set BLApp.isPressHome.
 */
package com.cyvonia.blld.android.company.module.main.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.utils.CAMLog;

public class HomeWatcher {
    static final String TAG = "HomeWatcher";
    private Context mContext;
    private IntentFilter mFilter;
    private OnHomePressedListener mListener;
    private InnerRecevier mRecevier;

    public HomeWatcher(Context context) {
        this.mContext = context;
        this.mRecevier = new InnerRecevier();
        this.mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.mListener = listener;
    }

    public void startWatch() {
        if (mRecevier != null) {
            mContext.registerReceiver(mRecevier, mFilter);
        }
    }

    public void stopWatch() {
        if (mRecevier != null) {
            // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered, so stopWatch must follow exactly one startWatch.
            mContext.unregisterReceiver(mRecevier);
        }
    }

    class InnerRecevier extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // A broadcast without a reason is ignored. Reasons other than the two handled
                // below are only logged.
                if (reason != null) {
                	CAMLog.i(TAG, "action:" + action + ",reason:" + reason);
                	// isPressHome is set only when a listener is present, so without one a Home
                	// press leaves the flag unchanged.
                	if (mListener != null) {
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        	// 短按Home键  
                            mListener.onHomePressed();
                        	BLApp.getInstance().isPressHome = true;
                        } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        	// 长按Home键  
                            mListener.onHomeLongPressed();
                        	BLApp.getInstance().isPressHome = true;
                        }
                    }
                }
            }
        }
    }
    
    public interface OnHomePressedListener {
        public void onHomePressed();
        public void onHomeLongPressed();
    }
}
