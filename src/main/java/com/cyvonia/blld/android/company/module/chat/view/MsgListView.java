package com.cyvonia.blld.android.company.module.chat.view;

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
 * Message list: pull down at the top to load older messages (onRefresh), load more at the end
 * (onLoadMore, when enabled); updateBottom tells whether the last row is in view.
 */
public class MsgListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();

        void updateBottom(boolean show);
    }

    private IXListViewListener listener;
    private TextView headerTv, footerTv;
    private int headerH;
    private final int refreshH;
    private float lastY = -1;
    private boolean refreshing, loading, pullRefreshEnable = true, pullLoadEnable;

    public MsgListView(Context context) {
        this(context, null);
    }

    public MsgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshH = (int) (50 * context.getResources().getDisplayMetrics().density);
        headerTv = newTextView(context, "");
        LinearLayout header = new LinearLayout(context);
        header.addView(headerTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);
        footerTv = newTextView(context, "加载更多");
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

    private TextView newTextView(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        tv.setText(text);
        return tv;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            stopRefresh();
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerTv.setVisibility(enable ? VISIBLE : GONE);
    }

    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerTv.setText("加载更多");
    }

    private void setHeaderHeight(int h) {
        headerH = Math.max(0, h);
        headerTv.getLayoutParams().height = headerH;
        headerTv.setText(refreshing ? "正在加载..." : headerH >= refreshH ? "松开加载" : "下拉加载");
        headerTv.requestLayout();
    }

    private void startLoadMore() {
        if (!pullLoadEnable || loading || refreshing) {
            return;
        }
        loading = true;
        footerTv.setText("正在加载...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (headerH > 0 || dy > 0)) {
                    setHeaderHeight(headerH + (int) (dy / 2));
                    return true;
                }
                break;
            default:
                lastY = -1;
                if (!refreshing && headerH > 0) {
                    // 拉过头部高度才加载
                    if (headerH >= refreshH && !loading) {
                        refreshing = true;
                        setHeaderHeight(refreshH);
                        if (listener != null) {
                            listener.onRefresh();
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
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (listener != null && totalItemCount > 0) {
            listener.updateBottom(firstVisibleItem + visibleItemCount >= totalItemCount);
        }
    }
}
