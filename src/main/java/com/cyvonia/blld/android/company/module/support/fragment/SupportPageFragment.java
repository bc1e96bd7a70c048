/*
 * Shows one type of support records as a paged list, the type read from the "type" argument with 1
 * as default. refreshList or refresh resets startIndex to 0 and calls requestData, which runs a
 * SupportListTask with the filters stored by setFilter. The task answers on mHandler, and
 * updataView then replaces or extends mList and binds it to the adapter. runRequest is set while a
 * query is out and cleared by whichever message comes back, and hasLoadOnce keeps refreshList from
 * loading again unless isNeedRefreshList is set. setFilter only stores values, so it must be
 * called before a refresh to affect the query.
 */
package com.cyvonia.blld.android.company.module.support.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.support.activity.SupportFragmentActivity;
import com.cyvonia.blld.android.company.module.support.adapter.SupportListAdapter;
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
import com.cyvonia.blld.android.company.module.support.task.SupportListTask;
import com.cyvonia.blld.android.company.widget.page.BasePageListFragment;

import java.util.ArrayList;

public class SupportPageFragment extends BasePageListFragment<SupportBean> {

    private View mView;

    private boolean isPrepared;


    private int type;

    private String search;
    private String companyid;
    private String projid;
    private long starttime;
    private long endtime;

    private SupportListAdapter supportListAdapter;

    /**
     * 为true时需要重新刷新该页面
     */
    public boolean isNeedRefreshList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isNeedRefreshList = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        type = getArguments().getInt("type", 1);

        // The view is kept across view recreations; it has to be detached from its old parent
        // first because a view can have only one parent.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        } else {
            mView = initUI(inflater, container);
        }
        // refreshList does nothing until this is true.
        isPrepared = true;
        return mView;
    }

    public void setFilter(String search, String companyid, String projid,
                              long starttime, long endtime) {
        this.search = search;
        this.companyid = companyid;
        this.projid = projid;
        this.starttime = starttime;
        this.endtime = endtime;
    }
    @Override
    protected void requestData() {
        // Marks a query as in flight so refreshList's first-load condition will not start another
        // one; the handler clears it.
        runRequest = true;
        if (getActivity() != null) {

            SupportListTask supportListTask = new SupportListTask(getActivity(), mHandler, null);
            // startIndex becomes the offset, so 0 asks for the first page.
            supportListTask.query(search,companyid,projid,starttime,endtime,type,startIndex);

        }
    }

    /**
     * Receives SupportListTask results: what 0 carries a Bundle with "list" and "hasmore", what
     * 101 carries exception text when building the request failed.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            SupportPageFragment.this.runRequest = false;
            switch (msg.what) {
                case 0:
                    // Once set, refreshList reloads only when isNeedRefreshList is true.
                    hasLoadOnce = true;
                    isNeedRefreshList = false;
                    Bundle bundle = msg.getData();
                    ArrayList<SupportBean> list = (ArrayList<SupportBean>) bundle
                            .getSerializable("list");
                    boolean hasMore = bundle.getBoolean("hasmore", false);
                    updataView(list, hasMore);
                    break;

                case 101:
                    showErrorPage();
                    onFinishLoad();
                    // Toast only when error text was sent and the fragment is still attached.
                    if (getActivity() != null && msg.obj != null) {
                        Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
            return true;
        }
    });

    @Override
    protected void refreshList(boolean showRefresh) {
        // Example: the first time the fragment is prepared, visible and idle, hasLoadOnce is false
        // so a load starts; after a success hasLoadOnce is true and further calls load only if
        // isNeedRefreshList was set.
        if ((isPrepared && isVisible && !runRequest && (!hasLoadOnce))
                || isNeedRefreshList) {
            // Resetting to 0 makes updataView replace mList rather than append to it.
            startIndex = 0;
            if (showRefresh) {
                showRefreshView();
            }
            requestData();
            requestBadge();
        }
    }

    @Override
    protected void loadmore(boolean showRefresh) {
    }

    private class OnEmptyListListener implements BasePageListFragment.OnEmptyList {

        @Override
        public void onEmptyList() {
            showErrorPage();
        }

    }

    /**
     * Handed to the adapter; what 0 shows the baffle and what 1 hides it.
     */
    private Handler baffleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                showHideBaffle(true);
            } else if (msg.what == 1) {
                showHideBaffle(false);
            }
        }

    };

    /**
     * 更新列表内容
     *
     * @param list
     * @param hasMore
     */
    private void updataView(ArrayList<SupportBean> list, boolean hasMore) {
        // Pull-to-load-more is offered only while the server reports more items.
        mListView.setPullLoadEnable(hasMore);
        if (startIndex == 0) {
            mList = list;
            // The adapter is created lazily on the first result; if the fragment has been
            // detached, the result is dropped before onFinishLoad runs.
            if (supportListAdapter == null) {
                if (getActivity() == null) {
                    return;
                }
                supportListAdapter = new SupportListAdapter(getActivity(),
                        baffleHandler, mList, mListView, new SupportPageFragment.OnEmptyListListener());

            } else {
                supportListAdapter.setList(mList);
            }
            mListView.setAdapter(supportListAdapter);

        } else {

            // Appending to mList also changes the adapter's data, since both hold the same list
            // reference, so notifyDataSetChanged is enough.
            mList.addAll(list);
            if (supportListAdapter == null) {
                if (getActivity() == null) {
                    return;
                }
                supportListAdapter = new SupportListAdapter(getActivity(),
                        baffleHandler, mList, mListView, new SupportPageFragment.OnEmptyListListener());
                mListView.setAdapter(supportListAdapter);
            } else {
                supportListAdapter.notifyDataSetChanged();
            }
        }
        // An empty result shows the error page instead of the list.
        if (mList.size() == 0) {
            showErrorPage();
        } else {
            showListView();
        }
        onFinishLoad();
    }


    /**
     * Unlike refreshList, this reloads without checking visibility, in-flight state or an earlier
     * load.
     */
    public void refresh() {
        startIndex = 0;
        showRefreshView();
        requestData();
        requestBadge();
    }

    private void requestBadge() {
        getActivity();
    }

    private Handler showbadgeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                setTabBadge();
            }
        }

    };
    public void setTabBadge() {
        // The badge count comes from the app's red dot map under key 0.
        if (getActivity() != null && getActivity() instanceof SupportFragmentActivity) {
            ((SupportFragmentActivity) getActivity()).setTabBadge(BLApp.getInstance().getRedDotMap().get(0));
        }
    }
}
