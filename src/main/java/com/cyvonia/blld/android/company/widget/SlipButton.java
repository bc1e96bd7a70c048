/*
 * Draws a two-state switch whose state is one boolean. A finger lifted on the view goes through
 * performClick, which flips the state, redraws and reports the new value to the listener, while
 * setStatus changes the state without reporting it. onDraw derives the track and knob from the
 * current size on each draw.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch: a rounded track with a round knob. A tap flips it and tells the listener.
 */
public class SlipButton extends View {

    public interface OnChangedListener {
        void OnChanged(boolean pStatus);
    }

    private boolean status;
    private OnChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SlipButton(Context context) {
        super(context);
    }

    public SlipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the state without telling the listener.
     */
    public void setStatus(boolean status) {
        this.status = status;
        invalidate();
    }

    public boolean getStatus() {
        return status;
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP toggles; returning true for every action keeps the gesture's later events
        // coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Any OnClickListener set on the view runs here, before the state flips.
        super.performClick();
        status = !status;
        invalidate();
        if (listener != null) {
            listener.OnChanged(status);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The corner radius is half the height, so the track ends are semicircles and the knob
        // centre sits r in from the left when off or from the right when on.
        float h = getHeight(), w = getWidth(), r = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(status ? Color.parseColor("#ED9F01") : Color.parseColor("#CCCCCC"));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        // Radius r - 3 leaves a 3 px ring of track colour around the knob; a 40 px tall view gets
        // a 17 px knob centred 20 px from an edge.
        canvas.drawCircle(status ? w - r : r, r, r - 3, paint);
    }
}
