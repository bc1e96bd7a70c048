/*
 * A ViewPager that tells an optional listener when a touch on it starts and ends, passing true on
 * press and false on release or cancel. Paging itself is left entirely to the base class.
 */
package com.cyvonia.blld.android.company.widget.shuffling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ShufflingViewPager extends ViewPager {

    public ShufflingViewPager(Context context) {
        super(context);
    }

    public ShufflingViewPager(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    private OnViewPagerTouchListen mOnViewPagerTouchListen;

    /**
     * viewPager是否可以自动轮播滑动
     *
     */
    public interface OnViewPagerTouchListen {
        public void onViewPagerTouch(boolean scrollable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent arg0) {
        // Move events and other actions do not notify the listener; only press, release and cancel
        // do.
        switch (arg0.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (null != mOnViewPagerTouchListen) {
                mOnViewPagerTouchListen.onViewPagerTouch(true);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (null != mOnViewPagerTouchListen) {
                mOnViewPagerTouchListen.onViewPagerTouch(false);
            }
            break;
        }
        // The base class still handles every event, so swiping works the same with or without a
        // listener.
        return super.onTouchEvent(arg0);
    }

    /**
     * Passing null removes the listener, and the null checks above then skip notification.
     */
    public void setOnViewPagerTouchListen(OnViewPagerTouchListen listen) {
        mOnViewPagerTouchListen = listen;
    }

}
