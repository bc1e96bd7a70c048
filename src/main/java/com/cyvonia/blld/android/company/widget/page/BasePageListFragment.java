/*
 * Base for a list page inside a ViewPager. initUI inflates the shared layout with the XListView,
 * empty view, loading view and baffle overlay, and ties the list's pull gestures to requestData.
 * Paging state lives in startIndex and mList: a pull resets startIndex to 0, and a load-more sets
 * it to the current item count. refreshList runs whenever the page becomes visible with its view
 * present, from setUserVisibleHint or from onViewCreated. initUI must run before the show and hide
 * helpers, since they use the views it binds.
 */
package com.cyvonia.blld.android.company.widget.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;
import com.cyvonia.blld.android.company.widget.BaffleView;

import java.util.ArrayList;

/**
 * A ViewPager page holding a paged list. Subclasses load in requestData (from startIndex) and
 * decide in refreshList whether a load is due; this class calls refreshList when the page
 * shows, and wires pull-to-refresh and load-more to requestData.
 */
public abstract class BasePageListFragment<T> extends Fragment {

    public interface OnEmptyList {
        void onEmptyList();
    }

    protected boolean runRequest;
    protected boolean hasLoadOnce;
    protected boolean isVisible;
    /**
     * Item offset of the next request: 0 for a fresh load, the number of items held for load-more.
     */
    protected int startIndex;
    protected ArrayList<T> mList = new ArrayList<T>();
    protected XListView mListView;
    private View emptyView, refreshView, baffleView;

    protected abstract void requestData();

    /**
     * Called each time the page is shown; the subclass decides whether to reload and whether to
     * show the loading view.
     */
    protected abstract void refreshList(boolean showRefreshView);

    protected abstract void loadmore(boolean showRefreshView);

    protected View initUI(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_base_page_list, container, false);
        mListView = root.findViewById(R.id.page_listview);
        emptyView = root.findViewById(R.id.page_empty);
        refreshView = root.findViewById(R.id.page_refresh);
        RelativeLayout baffle = root.findViewById(R.id.page_baffle);
        // The BaffleView fills the page_baffle container; showHideBaffle toggles the container,
        // not the BaffleView itself.
        baffle.addView(new BaffleView(getActivity()), new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        baffleView = baffle;
        // Load-more starts disabled; nothing in this class enables it.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A pull restarts from the first item; mList is not cleared here.
                startIndex = 0;
                requestData();
            }

            @Override
            public void onLoadMore() {
                // offset is an item offset: the next page starts after the rows shown
                startIndex = mList.size();
                requestData();
                // requestData runs before loadmore, so loadmore sees startIndex already set to the
                // old list size.
                loadmore(false);
            }
        });
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // Before the view exists, onViewCreated does this.
        if (isVisible && getView() != null) {
            refreshList(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the hint set earlier, so a page made visible before its view existed still
        // refreshes once here.
        isVisible = getUserVisibleHint();
        if (isVisible) {
            refreshList(true);
        }
    }

    protected void showErrorPage() {
        emptyView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }

    protected void showListView() {
        emptyView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    protected void showRefreshView() {
        refreshView.setVisibility(View.VISIBLE);
    }

    /**
     * Ends both the pull and the load-more animation, whichever started the request, and hides the
     * loading view.
     */
    protected void onFinishLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        refreshView.setVisibility(View.GONE);
    }

    protected void showHideBaffle(boolean show) {
        baffleView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
