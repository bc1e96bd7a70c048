/*
 * Adds zoom and pan to an ImageView with three matrices. mBaseMatrix fits the drawable centred in
 * the view, mSuppMatrix holds the user's zoom and pan, and mDrawMatrix is their product, set as
 * the view's image matrix. Touches feed a ScaleGestureDetector and a GestureDetector; their
 * callbacks change mSuppMatrix and then call apply, which shifts the picture back inside the view.
 * A layout pass that sees a new view or drawable size calls update, which refits the picture and
 * drops the zoom. The constructor registers the attacher on the view, so creating it is the whole
 * setup.
 */
package com.cyvonia.blld.android.company.picture.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.cyvonia.blld.android.company.picture.photoview.gestures.OnGestureListener;

/**
 * Pinch zoom, drag and double-tap zoom for an ImageView. The picture is fitted to the view and
 * kept inside it; a single tap on the picture goes to the OnPhotoTapListener.
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener,
		ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Applies to the scale in mSuppMatrix, that is, relative to the fitted size: 3 means three
	 * times the fitted picture.
	 */
	private static final float MAX_SCALE = 3f;
	private final ImageView mImageView;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	/**
	 * Scratch array for Matrix.getValues, reused on each getScale call.
	 */
	private final float[] mValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private OnPhotoTapListener mPhotoTapListener;
	/**
	 * View and drawable sizes at the last fit. onGlobalLayout compares against them to decide
	 * whether to refit.
	 */
	private int mLastW, mLastH, mLastDw, mLastDh;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				// Removing before adding avoids registering twice on the same observer when the
				// view is attached again.
				v.getViewTreeObserver().removeGlobalOnLayoutListener(PhotoViewAttacher.this);
				v.getViewTreeObserver().addOnGlobalLayoutListener(PhotoViewAttacher.this);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(PhotoViewAttacher.this);
			}
		});
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Each event's factor is relative to the previous event, and onScale multiplies it
				// into mSuppMatrix around the focus point.
				PhotoViewAttacher.this.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// GestureDetector gives the distance as the old position minus the new one, so it
				// is negated to move the picture with the finger.
				onDrag(-dx, -dy);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// When zoomed in, a factor of 1/scale brings the picture back to fit; otherwise it
				// doubles. For example, at 2.5 the factor is 0.4, giving 1.0, and at 1.0 the
				// result is 2.0. The 1.01 margin absorbs float drift.
				float scale = getScale() > 1.01f ? 1f / getScale() : 2f;
				onScale(scale, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				RectF rect = getDisplayRect();
				if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
					// Passes coordinates relative to the shown picture, from 0 to 1. A tap at the
					// picture's centre gives 0.5, 0.5.
					mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(),
							(e.getY() - rect.top) / rect.height());
				}
				return true;
			}
		});
		// The view may not be laid out yet. Its size is then 0, the base matrix stays identity,
		// and the first layout pass with a real size refits.
		update();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	/** Fits the current picture to the view again and resets the zoom. */
	public void update() {
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		Drawable d = mImageView.getDrawable();
		int w = mImageView.getWidth(), h = mImageView.getHeight();
		mLastW = w;
		mLastH = h;
		mLastDw = d == null ? 0 : d.getIntrinsicWidth();
		mLastDh = d == null ? 0 : d.getIntrinsicHeight();
		mBaseMatrix.reset();
		if (mLastDw > 0 && mLastDh > 0 && w > 0 && h > 0) {
			// CENTER keeps the aspect ratio. For example, a 2000x1000 drawable in a 1000x1000 view
			// is scaled by 0.5 to 1000x500 and placed 250 px from the top.
			mBaseMatrix.setRectToRect(new RectF(0, 0, mLastDw, mLastDh), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		}
		mSuppMatrix.reset();
		apply();
	}

	@Override
	public void onGlobalLayout() {
		// Refit when the view or its picture changes size.
		Drawable d = mImageView.getDrawable();
		if (mImageView.getWidth() != mLastW || mImageView.getHeight() != mLastH
				|| (d == null ? 0 : d.getIntrinsicWidth()) != mLastDw || (d == null ? 0 : d.getIntrinsicHeight()) != mLastDh) {
			update();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// A pinch below the fitted size springs back to fit when the finger lifts.
		if (event.getAction() == MotionEvent.ACTION_UP && getScale() < 1f) {
			mSuppMatrix.reset();
			apply();
		}
		// While zoomed in, a pager around the view must not take the drag.
		if (v.getParent() != null) {
			// Uses the same 1.01 margin as double-tap, so a picture at fit size lets the parent
			// take horizontal drags.
			v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
		}
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		apply();
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		// A step that would pass MAX_SCALE is dropped whole: at 2.5, a factor of 1.3 (3.25) is
		// ignored and the scale stays 2.5. There is no lower bound while pinching; onTouch resets
		// a scale below 1 on lift.
		if (getScale() * scaleFactor <= MAX_SCALE) {
			mSuppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
			apply();
		}
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// Reading only x is enough because every scale here is uniform (sx equals sy) and the rest
		// are translations.
		return mValues[Matrix.MSCALE_X];
	}

	private RectF getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Maps the drawable's bounds through the current draw matrix into view coordinates.
		mDrawMatrix.mapRect(rect);
		return rect;
	}

	/** Keeps the picture inside the view (centred when smaller) and shows it. */
	private void apply() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		RectF rect = getDisplayRect();
		if (rect != null) {
			int w = mImageView.getWidth(), h = mImageView.getHeight();
			// A narrower picture is centred: a 600 px rect at left 100 in a 1000 px view gets dx
			// 100 and ends at left 200. A wider picture only closes a gap at its left or right
			// edge.
			float dx = rect.width() <= w ? (w - rect.width()) / 2 - rect.left
					: rect.left > 0 ? -rect.left : rect.right < w ? w - rect.right : 0;
			float dy = rect.height() <= h ? (h - rect.height()) / 2 - rect.top
					: rect.top > 0 ? -rect.top : rect.bottom < h ? h - rect.bottom : 0;
			// The correction goes into mSuppMatrix so that later gestures start from the clamped
			// position, and the draw matrix is then rebuilt from it.
			mSuppMatrix.postTranslate(dx, dy);
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
		}
		mImageView.setImageMatrix(mDrawMatrix);
	}

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}
}
