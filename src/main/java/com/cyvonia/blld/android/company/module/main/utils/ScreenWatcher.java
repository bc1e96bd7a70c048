/*
 * Forwards screen-on, screen-off and unlock broadcasts to a listener. Callers construct it with a
 * context, set the listener, and register with startWatch and unregister with stopWatch.
 * Screen-off also sets BLApp.isScreenOff, and nothing here clears that flag.
 */
package com.cyvonia.blld.android.company.module.main.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvonia.blld.android.company.BLApp;

public class ScreenWatcher {
	private Context mContext;
	private IntentFilter mFilter;
	private ScreenStateListener mScreenStateListener;
	private ScreenBroadcastReceiver mScreenReceiver;
    /**
     * 回调接口
     *
     */
    public interface ScreenStateListener {
		 public void onScreenOn();
		 public void onScreenOff();
		 public void onUserPresent();
    }

	public ScreenWatcher(Context context) {
		mContext = context;
		mScreenReceiver = new ScreenBroadcastReceiver();
		// One filter holds all three actions, so a single receiver handles them.
		mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_SCREEN_ON);
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mFilter.addAction(Intent.ACTION_USER_PRESENT);
	}

    public void setScreenStateListener(ScreenStateListener screenStateListener ) {
        mScreenStateListener = screenStateListener;
    }

	public void startWatch() {
		if(mScreenReceiver!=null){
			// Android delivers screen on and off broadcasts only to receivers registered at
			// runtime like this one, not to ones declared in the manifest.
			mContext.registerReceiver(mScreenReceiver, mFilter);
		}
	}

	public void stopWatch() {
		if(mScreenReceiver!=null){
			mContext.unregisterReceiver(mScreenReceiver);
		}
	}

	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		private String action = null;
		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			// Broadcasts that arrive while no listener is set are dropped, including the
			// isScreenOff update.
			if (mScreenStateListener!=null){
				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					mScreenStateListener.onScreenOn();
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					mScreenStateListener.onScreenOff();
					BLApp.getInstance().isScreenOff = true;
				} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
					mScreenStateListener.onUserPresent();
				}
			}
		}
	}

}
