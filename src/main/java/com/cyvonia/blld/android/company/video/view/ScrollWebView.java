/*
 * A WebView that reports each scroll position change to one optional listener, passing the new and
 * previous horizontal and vertical offsets.
 */
package com.cyvonia.blld.android.company.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScrollWebView extends WebView {

    private OnScrollListener mOnScrollListener;

    public ScrollWebView(Context context) {
        super(context);
    }

    public ScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The WebView's own handling runs before the listener hears of the change.
        super.onScrollChanged(l, t, oldl, oldt);
       // With no listener set, scrolling behaves exactly as in a plain WebView.
       if(mOnScrollListener!=null){
           mOnScrollListener.onScroll(l,t,oldl,oldt);
       }
    }

    public OnScrollListener getOnScrollListener(){
        return mOnScrollListener;
    }

    /**
     * Only one listener is kept: setting another replaces it, and passing null stops the
     * callbacks.
     */
    public void setOnScrollListener(OnScrollListener onScrollListener){
        mOnScrollListener=onScrollListener;
    }
    public interface OnScrollListener{
        void onScroll(int l, int t, int oldl, int oldt);
    }
}
