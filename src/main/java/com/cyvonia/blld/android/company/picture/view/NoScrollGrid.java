/*
 * A GridView that measures its height as tall as all its rows need. This lets it sit inside a
 * scrolling parent and show every item instead of scrolling itself.
 */
package com.cyvonia.blld.android.company.picture.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoScrollGrid extends GridView {
        public NoScrollGrid(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public NoScrollGrid(Context context) {
            super(context);
        }
        public NoScrollGrid(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        	//解决列表变长，出现所有条目的情况
            int expandSpec = MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST );
            // MAX_VALUE >> 2 is the largest size that fits beside the two mode bits of a measure
            // spec.
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
}
