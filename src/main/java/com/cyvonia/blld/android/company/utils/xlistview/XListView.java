/*
 * ListView with a header strip that grows as the user drags down at the top of the list, and a
 * footer text that asks for more data. onTouchEvent resizes the header through setHeaderHeight. On
 * release it either enters the refreshing state and calls onRefresh, or collapses the header.
 * startLoadMore runs from a footer tap, or when scrolling stops with the last row showing; it sets
 * loading and calls onLoadMore. The refreshing and loading flags hold back the other action, and
 * they stay set until the owner calls stopRefresh or stopLoadMore once its data has arrived.
 */
package com.cyvonia.blld.android.company.utils.xlistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-down-to-refresh (header) and load-more (footer: tap it or scroll to the end).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListener;
    private TextView headerTv, footerTv;
    private int headerH;
    /**
     * Pull distance needed to refresh, and the header height kept while refreshing: 50 dp in
     * pixels, so density 3 gives 150 px.
     */
    private int refreshH;
    /**
     * -1 means no reference point; it is set on DOWN and cleared on UP or CANCEL.
     */
    private float lastY = -1;
    private boolean refreshing, loading, pullRefreshEnable = true, pullLoadEnable;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshH = (int) (50 * context.getResources().getDisplayMetrics().density);
        headerTv = newTextView(context);
        LinearLayout header = new LinearLayout(context);
        // The text starts at height 0, so the header is invisible until pulled; its height is then
        // changed through these layout params.
        header.addView(headerTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // Not selectable, so the header row does not count as an item click.
        addHeaderView(header, null, false);
        footerTv = newTextView(context);
        footerTv.setText("加载更多");
        // Hidden until setPullLoadEnable(true).
        footerTv.setVisibility(GONE);
        footerTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        LinearLayout footer = new LinearLayout(context);
        footer.addView(footerTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, refreshH));
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    private TextView newTextView(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        return tv;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        // Turning pull refresh off also ends a running refresh and closes the header.
        if (!enable) {
            stopRefresh();
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerTv.setVisibility(enable ? VISIBLE : GONE);
    }

    /**
     * Must be called after the onRefresh work ends; until then pulls are ignored and startLoadMore
     * returns early.
     */
    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerTv.setText("加载更多");
    }

    private void setHeaderHeight(int h) {
        // Negative heights clamp to 0. The label shows the refreshing text first; otherwise it
        // shows the release text once the height reaches refreshH, else the pull text.
        headerH = Math.max(0, h);
        headerTv.getLayoutParams().height = headerH;
        headerTv.setText(refreshing ? "正在刷新..." : headerH >= refreshH ? "松开刷新" : "下拉刷新");
        headerTv.requestLayout();
    }

    private void startLoadMore() {
        // Blocks a second load while one is running, and any load during a refresh.
        if (!pullLoadEnable || loading || refreshing) {
            return;
        }
        loading = true;
        footerTv.setText("正在加载...");
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // If no DOWN was recorded, this move becomes the reference point, so dy is 0.
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Only acts with the first row visible. A downward move opens the header, and once
                // it is open upward moves shrink it. Growth is half the finger travel: a 200 px
                // drag adds 100 px, so a 150 px threshold needs 300 px. Returning true keeps the
                // list from scrolling meanwhile.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (headerH > 0 || dy > 0)) {
                    setHeaderHeight(headerH + (int) (dy / 2));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (!refreshing && headerH > 0) {
                    // the pull is not a tap on a row
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    // A pull at or past refreshH, with no load running, snaps to refreshH and
                    // starts refreshing; a shorter pull, or one made during a load, collapses the
                    // header.
                    if (headerH >= refreshH && !loading) {
                        refreshing = true;
                        setHeaderHeight(refreshH);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer rows, so this fires when the footer row is the
        // last one visible; startLoadMore still checks pullLoadEnable.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
