/*
 * Base Activity that keeps a ScreenWatcher for its whole lifetime and a HomeWatcher only while in
 * the foreground, registering itself as the listener of both. The screen watcher is started in
 * onCreate and stopped in onDestroy; the home watcher is started in onResume and stopped in
 * onPause, and the listener is detached before each stop. On resume it also resets the app-wide
 * home and screen-off flags held by BLApp. The five listener callbacks do nothing here, so
 * subclasses override the ones they need.
 */
package com.cyvonia.blld.android.company.module.main.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.main.utils.HomeWatcher;
import com.cyvonia.blld.android.company.module.main.utils.ScreenWatcher;

/**
 * 需要监听Home、锁屏的Activity，需要继承该BaseWatcherActivity
 */
public class BaseWatcherActivity extends Activity
		implements HomeWatcher.OnHomePressedListener, ScreenWatcher.ScreenStateListener {

	private HomeWatcher mHomeWatcher;
	private ScreenWatcher mScreenWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mScreenWatcher == null){
			mScreenWatcher = new ScreenWatcher(this);
		}
		mScreenWatcher.setScreenStateListener(this);
		mScreenWatcher.startWatch();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mHomeWatcher == null) {
			mHomeWatcher = new HomeWatcher(this);
		}
		mHomeWatcher.setOnHomePressedListener(this);
		mHomeWatcher.startWatch();
		// Either flag triggers the reset. isPressHome is always cleared, but isScreenOff is
		// cleared only when the screen is currently on, so resuming while the screen is still dark
		// keeps it set.
		if (BLApp.getInstance().isPressHome || BLApp.getInstance().isScreenOff) {
			BLApp.getInstance().isPressHome = false;
			if (getScreenState()) {
				BLApp.getInstance().isScreenOff = false;
			}
		}


	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mHomeWatcher != null) {
			mHomeWatcher.setOnHomePressedListener(null);
			mHomeWatcher.stopWatch();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mScreenWatcher != null) {
			mScreenWatcher.setScreenStateListener(null);
			mScreenWatcher.stopWatch();
		}
	}

	private boolean getScreenState() {
		PowerManager manager = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		if (manager.isScreenOn()) {
			return true;
		} else {
			return false;
		}
	}



	@Override
	public void onHomePressed() {
	}

	@Override
	public void onHomeLongPressed() {
	}

	@Override
	public void onScreenOff() {
	}

	@Override
	public void onUserPresent() {
	}

	@Override
	public void onScreenOn() {
	}

}
