/*
 * A ViewPager whose touch interception catches IllegalArgumentException and
 * ArrayIndexOutOfBoundsException, logs them and carries on instead of crashing.
 */
package com.cyvonia.blld.android.company.picture.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SlideViewGroup extends ViewPager {
    private static final String TAG = "SlideViewGroup";

    public SlideViewGroup(Context context) {
        super(context);
    }

    public SlideViewGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        try {
            // Returning false after either exception means the pager does not claim that event, so
            // it keeps flowing to the children.
            return super.onInterceptTouchEvent(motionEvent);
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "SlideViewGroup error1 IllegalArgumentException");
            return false;
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            Log.e(TAG, "SlideViewGroup error2 ArrayIndexOutOfBoundsException");
            return false;
        }
    }
}
