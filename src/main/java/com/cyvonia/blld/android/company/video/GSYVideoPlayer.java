/*
 * Base playback view: the constructors inflate getLayoutId() and find surface_container, and setUp
 * stores the url that startPlayLogic later plays. startPlayLogic releases any earlier player and
 * registers the view in the shared PLAYERS list. It then puts a new TextureView at index 0 of the
 * container and prepares a MediaPlayer asynchronously. The Surface and the prepared player can
 * arrive in either order: onPrepared attaches a Surface that already exists, and
 * onSurfaceTextureAvailable attaches it to a player created earlier. Each state change passes
 * through setStateAndUi, which subclasses override to redraw their controls; release undoes
 * startPlayLogic, and releaseAllVideos does so for every registered view.
 */
package com.cyvonia.blld.android.company.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvonia.blld.android.company.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Video player view: plays a local file or a url with MediaPlayer on a TextureView in the
 * layout's surface_container. Subclasses give the layout and draw the controls in setStateAndUi.
 */
public abstract class GSYVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public static final int CURRENT_STATE_NORMAL = 0;
	public static final int CURRENT_STATE_PREPAREING = 1;
	public static final int CURRENT_STATE_PLAYING = 2;
	public static final int CURRENT_STATE_PAUSE = 5;
	public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
	public static final int CURRENT_STATE_ERROR = 7;
	/**
	 * Shared by all instances and guarded by locking on itself; a view is in it from
	 * startPlayLogic until release.
	 */
	private static final ArrayList<GSYVideoPlayer> PLAYERS = new ArrayList<GSYVideoPlayer>();

	protected String mUrl;
	protected int mCurrentState;
	protected MediaPlayer mMediaPlayer;
	protected ViewGroup mTextureViewContainer;
	private Surface mSurface;

	public GSYVideoPlayer(Context context) {
		super(context);
		init(context);
	}

	public GSYVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GSYVideoPlayer(Context context, Boolean fullFlag) {
		super(context);
		init(context);
	}

	protected void init(Context context) {
		// Called from the constructors, before subclass field initializers run; subclasses
		// override it to find their own views.
		View.inflate(context, getLayoutId(), this);
		mTextureViewContainer = findViewById(R.id.surface_container);
	}

	public abstract int getLayoutId();

	public boolean setUp(String url, boolean cacheWithPlay, Object... title) {
		return setUp(url, cacheWithPlay, null, title);
	}

	public boolean setUp(String url, boolean cacheWithPlay, File cachePath, Object... title) {
		// Only stores the url and resets the state; nothing is loaded until startPlayLogic.
		mUrl = url;
		setStateAndUi(CURRENT_STATE_NORMAL);
		return true;
	}

	/** Prepares the source and starts it as soon as it is ready. */
	public void startPlayLogic() {
		// Releasing first stops a repeated start from keeping an older MediaPlayer or adding a
		// second TextureView at index 0.
		release();
		synchronized (PLAYERS) {
			PLAYERS.add(this);
		}
		TextureView textureView = new TextureView(getContext());
		textureView.setSurfaceTextureListener(this);
		// Index 0 puts the video under the container's other children, and release removes the
		// view from that index; -1 is MATCH_PARENT.
		mTextureViewContainer.addView(textureView, 0, new FrameLayout.LayoutParams(-1, -1));
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		// The preparing state is set before the source, so a failure in the next two calls can
		// move straight to the error state.
		setStateAndUi(CURRENT_STATE_PREPAREING);
		try {
			mMediaPlayer.setDataSource(mUrl);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			setStateAndUi(CURRENT_STATE_ERROR);
		}
	}

	public boolean isInPlayingState() {
		// A paused video counts as in play, so seeking and orientation following still work while
		// it is paused.
		return mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE;
	}

	public void onVideoPause() {
		if (mMediaPlayer != null && mCurrentState == CURRENT_STATE_PLAYING) {
			mMediaPlayer.pause();
			setStateAndUi(CURRENT_STATE_PAUSE);
		}
	}

	public void onVideoResume() {
		if (mMediaPlayer != null && mCurrentState == CURRENT_STATE_PAUSE) {
			mMediaPlayer.start();
			setStateAndUi(CURRENT_STATE_PLAYING);
		}
	}

	/** Stops playback and frees the player. */
	public void release() {
		synchronized (PLAYERS) {
			// Removed before the player check, so even a view that never started leaves the list.
			PLAYERS.remove(this);
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			// Removes the TextureView added in startPlayLogic, which adds the player and the view
			// together; detaching it leads to onSurfaceTextureDestroyed, which frees mSurface.
			mTextureViewContainer.removeViewAt(0);
			setStateAndUi(CURRENT_STATE_NORMAL);
		}
	}

	public static void releaseAllVideos() {
		ArrayList<GSYVideoPlayer> players;
		synchronized (PLAYERS) {
			// The list is copied under the lock and released outside it, because release removes
			// each view from PLAYERS, which would change the list during the loop.
			players = new ArrayList<GSYVideoPlayer>(PLAYERS);
		}
		for (GSYVideoPlayer p : players) {
			p.release();
		}
	}

	protected void setStateAndUi(int state) {
		mCurrentState = state;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Without a Surface yet, playback starts without output, and onSurfaceTextureAvailable
		// attaches the Surface later.
		if (mSurface != null) {
			mp.setSurface(mSurface);
		}
		mp.start();
		setStateAndUi(CURRENT_STATE_PLAYING);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		setStateAndUi(CURRENT_STATE_ERROR);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		mSurface = new Surface(surface);
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(mSurface);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (mSurface != null) {
			mSurface.release();
		}
		mSurface = null;
		// True lets the TextureView free the SurfaceTexture now that the Surface over it has been
		// released.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
