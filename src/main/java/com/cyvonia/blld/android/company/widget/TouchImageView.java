/*
 * Lets the user position a picture under a fixed square crop frame and cut out the framed part.
 * One Matrix maps bitmap pixels to view pixels: fit resets it to cover the frame when a bitmap
 * arrives or the size changes, pinches and one-finger drags post changes onto it, and both onDraw
 * and getAvatarBitmap draw through it, so the crop matches what was shown. fit needs a bitmap and
 * a non-zero size, so a bitmap set before layout is fitted in onSizeChanged.
 */
package com.cyvonia.blld.android.company.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a picture under a square crop frame; one finger moves it, two fingers zoom it.
 * getAvatarBitmap returns what lies inside the frame.
 */
public class TouchImageView extends ImageView {

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final RectF frame = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private ScaleGestureDetector scaleDetector;
    /**
     * Last pointer position; each move is applied as the difference from it.
     */
    private float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float f = detector.getScaleFactor();
                // postScale around the pinch focus keeps the point under the fingers in place
                // while zooming.
                matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    public void initTouchImageView(Activity activity, Bitmap b) {
        bitmap = b;
        // Replaces any earlier pan or zoom; without a size yet, fit returns and onSizeChanged fits
        // later.
        fit();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /**
     * Frame: a centred square of 80% of the shorter side; the picture covers it, centred.
     */
    private void fit() {
        int w = getWidth(), h = getHeight();
        if (bitmap == null || w == 0 || h == 0) {
            return;
        }
        // A 1080 x 1600 view gives side 864 and a frame from (108, 368) to (972, 1232).
        float side = Math.min(w, h) * 0.8f;
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        // The larger ratio makes the bitmap's shorter side equal the frame side, so the frame is
        // fully covered; a 2000 x 1000 bitmap with side 864 gets max(0.432, 0.864) = 0.864 and
        // draws 1728 x 864.
        float scale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
        matrix.setScale(scale, scale);
        // Centres the scaled bitmap in the view, which is also the frame's centre.
        matrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Panning only with one finger and outside a pinch keeps a zoom from also moving
                // the picture.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    invalidate();
                }
                // Updated on every move, even while scaling, so the first drag after a pinch does
                // not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on from the finger that stays down.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
            default:
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, paint);
        // Translucent black; the four rectangles above, below, left and right of the frame darken
        // only what lies outside it.
        Paint shade = new Paint();
        shade.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), frame.top, shade);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
        // A white 2 px outline marks the frame edge.
        shade.setColor(0xFFFFFFFF);
        shade.setStyle(Paint.Style.STROKE);
        shade.setStrokeWidth(2);
        canvas.drawRect(frame, shade);
    }

    public Bitmap getAvatarBitmap() {
        if (bitmap == null || frame.isEmpty()) {
            return null;
        }
        // The output is the frame truncated to whole pixels, 864 x 864 for the example frame.
        Bitmap out = Bitmap.createBitmap((int) frame.width(), (int) frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Shifting by the frame's top-left puts that corner at (0, 0), so drawing with the same
        // matrix reproduces exactly the framed part, at view resolution.
        canvas.translate(-frame.left, -frame.top);
        canvas.drawBitmap(bitmap, matrix, paint);
        return out;
    }
}
