package com.cyvonia.blld.android.company.module.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.cyvonia.blld.android.company.utils.xlistview.XListView;

/**
 * Message list: pull down at the top to load older messages (onRefresh), load more at the end
 * (onLoadMore, when enabled); updateBottom tells whether the last row is in view.
 */
public class MsgListView extends XListView {

    public interface IXListViewListener extends XListView.IXListViewListener {
        void updateBottom(boolean show);
    }

    private IXListViewListener listener;

    public MsgListView(Context context) {
        this(context, null);
    }

    public MsgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
        super.setXListViewListener(listener);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (listener != null && totalItemCount > 0) {
            listener.updateBottom(firstVisibleItem + visibleItemCount >= totalItemCount);
        }
    }
}
