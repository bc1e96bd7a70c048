/*
 * Marks the scan area and animates a line moving down it. On each layout it turns its own screen
 * position into FinderView coordinates and passes that rectangle on, so the mask follows this
 * view. startScanAnimation runs rayPos from 0 to 1 over 2 s and repeats forever.
 * stopScanAnimation, also called on detach, cancels the animation and sets rayPos to -1 to hide
 * the line.
 */
package com.cyvonia.blld.android.company.module.scan.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 扫描框：其在屏幕上的位置即扫码区域，扫描中有从上到下移动的扫描线
 */
public class RayView extends View {
    private final Paint rayPaint = new Paint();
    private FinderView finderView;
    private ValueAnimator animator;
    private float rayPos = -1;//扫描线位置，占高度的比例；小于0时不画

    public RayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rayPaint.setColor(Color.parseColor("#ED9F01"));
    }

    /**
     * requestLayout triggers onLayout again, so the finder gets a frame even when this view was
     * laid out before it was set.
     */
    public void setFinderView(FinderView finderView) {
        this.finderView = finderView;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The finder view draws its mask around this view, in its own coordinates.
        if (finderView != null) {
            int[] me = new int[2];
            int[] fv = new int[2];
            getLocationOnScreen(me);
            finderView.getLocationOnScreen(fv);
            // The difference of the screen positions is this view's offset inside the finder. At
            // (100, 400) with the finder at (0, 200), the frame starts at (100, 200).
            int l = me[0] - fv[0];
            int t = me[1] - fv[1];
            finderView.setFrame(new Rect(l, t, l + getWidth(), t + getHeight()));
        }
    }

    public void startScanAnimation() {
        // Created once and reused, so repeated starts share one animator and one listener.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(2000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rayPos = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        // Skips start while the animator is running, so a repeated call leaves the line where it
        // is.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void stopScanAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        // Cancel stops updates but leaves rayPos at its last value, so it is reset here to hide
        // the line.
        rayPos = -1;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless animator so it does not keep invalidating a detached view.
        stopScanAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rayPos >= 0) {
            // rayPos 0.5 on a 400 px view puts the line at y 200. The line is 2 dp tall and covers
            // the middle 90 percent of the width.
            float y = rayPos * getHeight();
            float h = 2 * getResources().getDisplayMetrics().density;
            canvas.drawRect(getWidth() * 0.05f, y, getWidth() * 0.95f, y + h, rayPaint);
        }
    }
}
