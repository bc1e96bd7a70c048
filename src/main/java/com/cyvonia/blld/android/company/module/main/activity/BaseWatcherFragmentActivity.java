/*
 * FragmentActivity counterpart of BaseWatcherActivity with the same lifecycle logic. A
 * ScreenWatcher runs from onCreate to onDestroy and a HomeWatcher runs from onResume to onPause,
 * both reporting to this activity. Listeners are set to null before each stop. onResume also
 * resets the BLApp isPressHome and isScreenOff flags, and every listener callback is an empty hook
 * for subclasses.
 */
package com.cyvonia.blld.android.company.module.main.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.fragment.app.FragmentActivity;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.main.utils.HomeWatcher;
import com.cyvonia.blld.android.company.module.main.utils.ScreenWatcher;

/**
 * 需要监听Home、锁屏的FragmentActivity，需要继承该BaseWatcherFragmentActivity
 */
public class BaseWatcherFragmentActivity extends FragmentActivity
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
		if (BLApp.getInstance().isPressHome || BLApp.getInstance().isScreenOff) {
			BLApp.getInstance().isPressHome = false;
			// The screen-off flag survives a resume while the screen is still off; only a true
			// result from getScreenState clears it.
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

	/**
	 * Asks PowerManager whether the screen is on; a true result lets onResume clear isScreenOff.
	 */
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
