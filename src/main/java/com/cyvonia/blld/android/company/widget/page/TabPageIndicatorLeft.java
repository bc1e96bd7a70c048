package com.cyvonia.blld.android.company.widget.page;

import android.content.Context;
import android.util.AttributeSet;

/**
 * TabPageIndicator whose tabs keep their own width and line up from the left.
 */
public class TabPageIndicatorLeft extends TabPageIndicator {

    public TabPageIndicatorLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean stretchTabs() {
        return false;
    }
}
