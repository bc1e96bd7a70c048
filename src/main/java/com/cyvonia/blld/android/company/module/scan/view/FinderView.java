/*
 * Dims everything outside a frame rectangle and marks the frame's corners with short bars. RayView
 * supplies the frame after each of its layouts; until then frame is null and nothing is drawn.
 */
package com.cyvonia.blld.android.company.module.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 取景框：扫描框以外加半透明遮罩，扫描框四角画角标。扫描框位置由RayView给出
 */
public class FinderView extends View {
    private final Paint maskPaint = new Paint();
    private final Paint cornerPaint = new Paint();
    private Rect frame;

    public FinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 0x99 is 153 out of 255, about 60 percent opacity.
        maskPaint.setColor(Color.parseColor("#99000000"));
        cornerPaint.setColor(Color.parseColor("#ED9F01"));
    }

    /**
     * 设置扫描框，坐标相对于本View
     */
    public void setFrame(Rect frame) {
        this.frame = frame;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // The four rectangles tile the view around the frame without overlapping. The bands above
        // and below span the full width; the side pieces span only the frame's height.
        canvas.drawRect(0, 0, w, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, w, h, maskPaint);

        float d = getResources().getDisplayMetrics().density;
        // Arms are 20 dp long and 3 dp thick: at density 3, that is 60 px by 9 px.
        int len = (int) (20 * d);
        int t = (int) (3 * d);
        int l = frame.left, r = frame.right, tp = frame.top, b = frame.bottom;
        // Each corner gets one horizontal and one vertical bar, both inside the frame's edges.
        canvas.drawRect(l, tp, l + len, tp + t, cornerPaint);
        canvas.drawRect(l, tp, l + t, tp + len, cornerPaint);
        canvas.drawRect(r - len, tp, r, tp + t, cornerPaint);
        canvas.drawRect(r - t, tp, r, tp + len, cornerPaint);
        canvas.drawRect(l, b - t, l + len, b, cornerPaint);
        canvas.drawRect(l, b - len, l + t, b, cornerPaint);
        canvas.drawRect(r - len, b - t, r, b, cornerPaint);
        canvas.drawRect(r - t, b - len, r, b, cornerPaint);
    }
}
