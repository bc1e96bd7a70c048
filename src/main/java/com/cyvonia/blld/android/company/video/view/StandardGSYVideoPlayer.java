/*
 * Control layer over GSYVideoPlayer. init finds the controls in the subclass layout and wires
 * their listeners, and setStateAndUi redraws them on every state change. The start button pauses a
 * playing video, resumes a paused one, and otherwise starts playback from the url. While the state
 * is PLAYING, a progress task runs every 500 ms and updates the seek bar and both time labels.
 * Each state change cancels that task and posts it again only for PLAYING, so at most one chain
 * runs. Seek bar values are treated as percent of the duration both when shown and when seeking.
 */
package com.cyvonia.blld.android.company.video.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.video.GSYVideoPlayer;
import com.cyvonia.blld.android.company.video.utils.CommonUtil;

import java.io.File;

/**
 * Player with the usual controls: cover, start/pause, title, back, fullscreen, seek bar with times,
 * loading spinner and an operate bar.
 */
public abstract class StandardGSYVideoPlayer extends GSYVideoPlayer implements SeekBar.OnSeekBarChangeListener {
	// Set in init(), which the super constructor calls: these fields must have no initializers.
	protected ImageView mStartButton;
	protected ViewGroup mThumbImageViewLayout;
	protected TextView mTitleTextView;
	protected ImageView mBackButton;
	protected ImageView mFullscreenButton;
	protected View mRlOperate;
	protected SeekBar mProgressBar;
	protected TextView mCurrentTimeTextView;
	protected TextView mTotalTimeTextView;
	protected ProgressBar mLoadingProgressBar;
	protected ViewGroup mTopContainer;
	protected ViewGroup mBottomContainer;
	/**
	 * False by default: tapping the video does nothing until setIsTouchWiget(true).
	 */
	protected boolean mIsTouchWiget;
	private Runnable mProgressTask;

	public StandardGSYVideoPlayer(Context context) {
		super(context);
	}

	public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
		super(context, fullFlag);
	}

	@Override
	protected void init(Context context) {
		// The layout must be inflated first for these lookups to find anything.
		super.init(context);
		mStartButton = findViewById(R.id.start);
		mThumbImageViewLayout = findViewById(R.id.thumb);
		mTitleTextView = findViewById(R.id.title);
		mBackButton = findViewById(R.id.back);
		mFullscreenButton = findViewById(R.id.fullscreen);
		mRlOperate = findViewById(R.id.rl_operate);
		mProgressBar = findViewById(R.id.progress);
		mCurrentTimeTextView = findViewById(R.id.current);
		mTotalTimeTextView = findViewById(R.id.total);
		mLoadingProgressBar = findViewById(R.id.loading);
		mTopContainer = findViewById(R.id.layout_top);
		mBottomContainer = findViewById(R.id.layout_bottom);
		// Only onStopTrackingTouch acts, so seeking happens once, when the finger lifts.
		mProgressBar.setOnSeekBarChangeListener(this);
		mStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentState == CURRENT_STATE_PLAYING) {
					onVideoPause();
				} else if (mCurrentState == CURRENT_STATE_PAUSE) {
					onVideoResume();
				} else {
					// The normal, completed, error and preparing states all go through
					// startPlayLogic, which releases the player and prepares the url again.
					startPlayLogic();
				}
			}
		});
		// Fullscreen turns the screen to landscape, and back.
		mFullscreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing unless the view's context is an Activity.
				if (getContext() instanceof Activity) {
					Activity activity = (Activity) getContext();
					// Either landscape switches to portrait; any other requested value, including
					// unspecified, switches to landscape.
					activity.setRequestedOrientation(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
							|| activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
							? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		});
		// With touch enabled, a tap on the video shows or hides the control bars.
		mTextureViewContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsTouchWiget) {
					// Both bars follow the bottom bar's visibility, so they always toggle
					// together.
					int vis = mBottomContainer.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE;
					mBottomContainer.setVisibility(vis);
					mTopContainer.setVisibility(vis);
				}
			}
		});
		mProgressTask = new Runnable() {
			@Override
			public void run() {
				if (mMediaPlayer != null && mCurrentState == CURRENT_STATE_PLAYING) {
					int duration = mMediaPlayer.getDuration();
					int position = mMediaPlayer.getCurrentPosition();
					// Percent of the duration, computed in long to avoid int overflow, which
					// position * 100 would reach after about 21.5 million ms. For example, 30000
					// of 120000 ms gives 25.
					mProgressBar.setProgress(duration > 0 ? (int) (position * 100L / duration) : 0);
					mCurrentTimeTextView.setText(CommonUtil.stringForTime(position));
					mTotalTimeTextView.setText(CommonUtil.stringForTime(duration));
					// Reschedules only while playing; once the state changes, the chain ends at
					// its next run.
					postDelayed(this, 500);
				}
			}
		};
	}

	@Override
	public boolean setUp(String url, boolean cacheWithPlay, File cachePath, Object... title) {
		// Only the first title argument is shown, converted with String.valueOf.
		if (title != null && title.length > 0 && mTitleTextView != null) {
			mTitleTextView.setText(String.valueOf(title[0]));
		}
		return super.setUp(url, cacheWithPlay, cachePath, title);
	}

	@Override
	protected void setStateAndUi(int state) {
		super.setStateAndUi(state);
		mLoadingProgressBar.setVisibility(state == CURRENT_STATE_PREPAREING ? VISIBLE : INVISIBLE);
		// The cover shows before and during preparation, and hides once the video plays, pauses,
		// completes or fails.
		mThumbImageViewLayout.setVisibility(state == CURRENT_STATE_NORMAL || state == CURRENT_STATE_PREPAREING ? VISIBLE : INVISIBLE);
		mStartButton.setVisibility(state == CURRENT_STATE_PREPAREING ? INVISIBLE : VISIBLE);
		mStartButton.setImageResource(state == CURRENT_STATE_PLAYING ? R.drawable.video_pause : R.drawable.video_play);
		// Removing before posting keeps repeated PLAYING changes from starting parallel progress
		// loops.
		removeCallbacks(mProgressTask);
		if (state == CURRENT_STATE_PLAYING) {
			post(mProgressTask);
		}
	}

	public void setThumbImageView(View view) {
		// Replaces any earlier cover view and makes the new one fill the thumb layout.
		mThumbImageViewLayout.removeAllViews();
		mThumbImageViewLayout.addView(view, new ViewGroup.LayoutParams(-1, -1));
	}

	public TextView getTitleTextView() {
		return mTitleTextView;
	}

	public View getBackButton() {
		return mBackButton;
	}

	public View getFullscreenButton() {
		return mFullscreenButton;
	}

	public View getRlOperate() {
		return mRlOperate;
	}

	public void setIsTouchWiget(boolean isTouchWiget) {
		mIsTouchWiget = isTouchWiget;
	}

	/** The app only clears the callback (null): the player sends no playback events. */
	public void setStandardVideoAllCallBack(Object callBack) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mMediaPlayer != null && isInPlayingState()) {
			// Seeking is done in percent of the duration: progress 25 of a 120000 ms video seeks
			// to 30000 ms. The long cast avoids overflow, and nothing happens unless the video is
			// playing or paused.
			mMediaPlayer.seekTo((int) ((long) seekBar.getProgress() * mMediaPlayer.getDuration() / 100));
		}
	}
}
