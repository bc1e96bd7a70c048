/*
 * A process-wide singleton that lays a full-size MarkView over a container. show removes any child
 * tagged with Watermark.class before adding the new one, so a second call replaces the mark.
 * MarkView draws the text faintly on a rotated grid whose spacing comes from the text's measured
 * width and size.
 */
package com.cyvonia.blld.android.company.module.main.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the given text, tiled and tilted, over a container. The overlay takes no touches.
 */
public class Watermark {

    private static Watermark instance;

    public static synchronized Watermark getInstance() {
        if (instance == null) {
            instance = new Watermark();
        }
        return instance;
    }

    public void show(Activity activity, ViewGroup container, String text) {
        // A null container or text leaves any existing mark as it is.
        if (container == null || text == null) {
            return;
        }
        // The class object is the tag that finds this overlay on the next call.
        View old = container.findViewWithTag(Watermark.class);
        if (old != null) {
            container.removeView(old);
        }
        View mark = new MarkView(activity, text);
        mark.setTag(Watermark.class);
        // Added as the last child, so it draws above the container's existing children.
        container.addView(mark, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static class MarkView extends View {
        private final String text;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MarkView(Context context, String text) {
            super(context);
            this.text = text;
            // An alpha of 30 out of 255 keeps the text faint.
            paint.setColor(Color.argb(30, 0, 0, 0));
            // 14 scaled pixels, so the size follows the user's font scale.
            paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // Column step is the text width plus three text sizes. Text 100 px wide at size 42
            // gives 226 px.
            float stepX = paint.measureText(text) + paint.getTextSize() * 3;
            // Rows are six text sizes apart, 252 px at size 42.
            float stepY = paint.getTextSize() * 6;
            canvas.save();
            canvas.rotate(-30, w / 2f, h / 2f);
            // Covers the rotated area, so the corners get text as well.
            int size = Math.max(w, h) * 2;
            // Starting at minus half of size also covers the area left of and above the view. A
            // 1080x1920 view gives size 3840, so y runs from -1920 up to 3840.
            for (float y = -size / 2f; y < size; y += stepY) {
                for (float x = -size / 2f; x < size; x += stepX) {
                    canvas.drawText(text, x, y, paint);
                }
            }
            canvas.restore();
        }
    }
}
