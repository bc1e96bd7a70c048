/*
 * onDraw takes one of three paths. A BitmapDrawable is scaled to cover the view and painted
 * through a shader as a circle whose radius is the smaller half-size. Any other drawable is drawn
 * by ImageView as usual. With no drawable, a filled circle is drawn with the text centered on it.
 * The setters only store the color or text and invalidate.
 */
package com.cyvonia.blld.android.company.picture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: the picture cut to a circle, or a filled circle with a short text when there is no
 * picture.
 */
public class CircleTextImageView extends ImageView {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mFillColor = Color.LTGRAY;
	private String mText;

	public CircleTextImageView(Context context) {
		super(context);
	}

	public CircleTextImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setText(String text) {
		mText = text;
		invalidate();
	}

	public void setTextColorResource(int colorRes) {
		mTextPaint.setColor(getResources().getColor(colorRes));
		invalidate();
	}

	public void setFillColorResource(int colorRes) {
		mFillColor = getResources().getColor(colorRes);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		Drawable d = getDrawable();
		Bitmap bitmap = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		if (bitmap != null) {
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			android.graphics.Matrix m = new android.graphics.Matrix();
			// Takes the larger of the two ratios so the picture covers the view: a 100×100 bitmap
			// in a 200×100 view scales by 2 and shifts up 50.
			float scale = Math.max(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
			m.setScale(scale, scale);
			m.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
			shader.setLocalMatrix(m);
			mPaint.setShader(shader);
			canvas.drawCircle(cx, cy, r, mPaint);
			return;
		}
		if (d != null) {
			super.onDraw(canvas);
			return;
		}
		// mPaint also carries the picture shader, which must be cleared here or the fill would
		// draw the old bitmap.
		mPaint.setShader(null);
		mPaint.setColor(mFillColor);
		canvas.drawCircle(cx, cy, r, mPaint);
		if (mText != null && mText.length() > 0) {
			mTextPaint.setTextSize(r * 0.7f);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			// ascent is negative, so with ascent -28 and descent 7 the baseline sits 10.5 below
			// the center, which centers the glyphs.
			canvas.drawText(mText, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
		}
	}
}
