/*
 * The constructor starts an OrientationEventListener that sets the activity's requested
 * orientation from the device angle, but only while the player is playing or paused. The listener
 * keeps running until releaseListener disables it. getScreenType reads back the orientation last
 * requested.
 */
package com.cyvonia.blld.android.company.video.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.cyvonia.blld.android.company.video.GSYVideoPlayer;

/**
 * Turns the player's screen between portrait and landscape as the phone turns, while a video is
 * playing.
 */
public class OrientationUtils {
	private Activity activity;
	private OrientationEventListener listener;

	public OrientationUtils(final Activity activity, final GSYVideoPlayer player) {
		this.activity = activity;
		listener = new OrientationEventListener(activity) {
			@Override
			public void onOrientationChanged(int rotation) {
				// A negative angle means the angle is unknown, for example with the phone lying
				// flat.
				if (rotation < 0 || !player.isInPlayingState()) {
					return;
				}
				// Angles strictly within 30 degrees of 90 give reverse landscape, and those within
				// 30 degrees of 270 give landscape; every other angle gives portrait. For example,
				// 100 gives reverse landscape and 200 gives portrait.
				int type = rotation > 60 && rotation < 120 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
						: rotation > 240 && rotation < 300 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				if (type != activity.getRequestedOrientation()) {
					activity.setRequestedOrientation(type);
				}
			}
		};
		listener.enable();
	}

	public int getScreenType() {
		return activity.getRequestedOrientation();
	}

	public void releaseListener() {
		listener.disable();
	}
}
