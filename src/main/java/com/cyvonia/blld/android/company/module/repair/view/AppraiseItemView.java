/*
 * A rating row that inflates its layout into itself, sets the title text and a fixed title width
 * in pixels, and wraps a rating bar. Its progress can be read and written, and a change listener
 * can be attached. Passing editable=false makes the bar indicator-only, so the user cannot change
 * it.
 */
package com.cyvonia.blld.android.company.module.repair.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;

import per.wsj.library.AndRatingBar;

/**
 * 评价item
 * 
 * 
 */
public class AppraiseItemView extends RelativeLayout {

	private Context mContext;
	private String title;
	private int titleWidth;

	private TextView tv_title;
	private AndRatingBar andRatingBar;
	private RelativeLayout item;

	public AppraiseItemView(Context context, String title, int titleWidth,
			boolean editable) {
		super(context);
		mContext = context;
		this.title = title;
		this.titleWidth = titleWidth;
		initView();
		// Must come after initView, because andRatingBar is only assigned there.
		andRatingBar.setIsIndicator(!editable);
	}

	public void setData(int value) {
		// Passes the value straight through as progress, so getProgress returns the same scale.
		andRatingBar.setProgress(value);
	}

	public int getProgress() {

		return andRatingBar.getProgress();
	}

	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.customform_plugin_appraise, this);
		tv_title = (TextView) item.findViewById(R.id.appraise_title_tv);
		tv_title.setText(title); // 表头
		tv_title.getLayoutParams().width = titleWidth; // 宽度
		andRatingBar = (AndRatingBar) item.findViewById(R.id.appraise_rating);
	}

	public void setRatingChangeListener(RatingBar.OnRatingBarChangeListener listener) {
		andRatingBar.setOnRatingBarChangeListener(listener);
	}

}
