package com.cyvonia.blld.android.company.file.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures tall enough to show every row, so an enclosing scroll container does the
 * scrolling.
 */
public class ForScrollListView extends ListView {
	public ForScrollListView(Context context) {
		super(context);
	}

	public ForScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
