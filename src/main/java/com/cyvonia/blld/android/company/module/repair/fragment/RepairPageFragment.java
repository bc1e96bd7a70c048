/*
 * Shows a paged list of repair orders for one list type and project, with optional search, company
 * and time filters. requestData starts a new RepairListTask whose reply arrives on mHandler. A
 * success message goes to updataView, which replaces the list when startIndex is 0 or appends
 * otherwise, then shows either the list or the error page. Each refresh also runs
 * FunctionRedDotTask, whose reply on showbadgeHandler pushes the repair badge count to the hosting
 * activity. The flags isPrepared, hasLoadOnce, runRequest and isNeedRefreshList decide whether
 * refreshList actually loads.
 */
package com.cyvonia.blld.android.company.module.repair.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.module.main.task.FunctionRedDotTask;
import com.cyvonia.blld.android.company.module.repair.activity.RepairFragmentActivity;
import com.cyvonia.blld.android.company.module.repair.adapter.RepairListAdapter;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.module.repair.task.RepairListTask;
import com.cyvonia.blld.android.company.widget.page.BasePageListFragment;

import java.util.ArrayList;

public class RepairPageFragment extends BasePageListFragment<RepairBean>{

    private RepairListAdapter repairListAdapter;
    private boolean isPrepared;
    private View mView;
    /**
     * When true, refreshList reloads whatever the first-load conditions are; it is cleared again
     * on each successful list reply.
     */
    public boolean isNeedRefreshList = false;

    private String search, companyid, projid;
    private long starttime, endtime;
    private int type;


    /**
     * Receives RepairListTask replies: what 0 carries a Bundle with the list and hasmore, and what
     * 101 carries an exception text in obj. runRequest is cleared for every message, so a new
     * request can start after any reply.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            runRequest = false;
            switch (msg.what) {
                case 0 :
                    hasLoadOnce = true;
                    isNeedRefreshList = false;
                    Bundle bundle = msg.getData();
                    ArrayList<RepairBean> list = (ArrayList<RepairBean>) bundle.getSerializable("list");
                    boolean hasmore = bundle.getBoolean("hasmore", false);
                    updataView(list, hasmore);
                    break;
                case 101:
                    showErrorPage();
                    onFinishLoad();
                    if(getActivity() != null && msg.obj != null) {
                        Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            return true;
        }
    });

    /**
     * The adapter is given this handler and uses it to show (what 0) or hide (what 1) the baffle
     * overlay; other codes are ignored.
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
     * Gets the FunctionRedDotTask reply; on what 0 the badge is refreshed from the app-wide red
     * dot map.
     */
    private Handler showbadgeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                setTabBadge();
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set flag
        isNeedRefreshList = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle data = getArguments();
        // type defaults to 1 when the arguments lack it, and is sent unchanged as the list type in
        // every query.
        type = data.getInt("type", 1);
        // The argument seeds the project once; a project set through setFilter is kept.
        if (projid == null) projid = data.getString("id");

        // The view is built once and reused. When the fragment's view is recreated, the cached
        // view is first detached from its old parent, since an Android View can have only one
        // parent.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        } else {
            mView = initUI(inflater, container);
        }

        isPrepared = true;

        return mView;
    }

    /**
     * Only stores the filters; they take effect on the next requestData, for example through
     * refresh().
     */
    public void setFilter(String search, String cmpid, String projectid, long starttime, long endtime) {
        this.search = search;
        this.companyid = cmpid;
        this.projid = projectid;
        this.starttime = starttime;
        this.endtime = endtime;
    }

    @Override
    protected void loadmore(boolean isFingerSrcoll) {

    }

    @Override
    protected void requestData() {
        // A fresh task is built for each request because an AsyncTask instance can be executed
        // only once.
        runRequest = true;
        if(getActivity() != null) {
            new RepairListTask(getActivity(), mHandler, null).query(search, companyid, projid, starttime, endtime, type, startIndex);
        }
    }

    @Override
    protected void refreshList(boolean isShowRefreshDialog) {
        // Loads automatically only the first time the fragment is prepared and visible with no
        // request running, or whenever isNeedRefreshList forces it. After a successful reply,
        // hasLoadOnce is set and the force flag is cleared, so later calls do nothing.
        if ((isPrepared && isVisible && !runRequest && !hasLoadOnce)
                || isNeedRefreshList) {
            startIndex = 0;
            if (isShowRefreshDialog) {
                showRefreshView();
            }

            requestData();
            requestBadge();
        }
    }

    private void updataView(ArrayList<RepairBean> list, boolean hasmore){
        // Pull-to-load-more is enabled only while the server reports hasmore.
        mListView.setPullLoadEnable(hasmore);

        // A startIndex of 0 marks a fresh load, so the reply becomes the whole list. Otherwise the
        // reply is appended to mList and an existing adapter is only notified.
        if (startIndex == 0) {
            mList = list;

            if (repairListAdapter == null) {

                if (getActivity() == null) {
                    return;
                }

                repairListAdapter = new RepairListAdapter(getActivity(), baffleHandler, mList, mListView,
                        new OnEmptyListListener());

            } else {
                repairListAdapter.setList(mList);
            }
            mListView.setAdapter(repairListAdapter);
        } else {
            mList.addAll(list);
            if (repairListAdapter == null) {

                if (getActivity() == null) {
                    return;
                }

                repairListAdapter = new RepairListAdapter(getActivity(), baffleHandler, mList, mListView,
                        new OnEmptyListListener());
                mListView.setAdapter(repairListAdapter);
            } else {
                repairListAdapter.notifyDataSetChanged();
            }
        }

        // An empty result, whether after replacing or appending, shows the error page instead of
        // the list.
        if (mList.size() == 0) {
            showErrorPage();
        } else {
            showListView();
        }

        onFinishLoad();
    }

    private class OnEmptyListListener implements OnEmptyList {
        @Override
        public void onEmptyList() {
            showErrorPage();
        }
    }

    // 供外部调用的刷新接口
    public void refresh() {
        // Unlike refreshList, this reloads from the first page without checking any flags.
        startIndex = 0;
        showRefreshView();
        requestData();
        requestBadge();
    }

    private void requestBadge() {
        if (getActivity() == null) {
            return;
        }

        FunctionRedDotTask redDotTask = new FunctionRedDotTask(getActivity(), showbadgeHandler, null);
        ArrayList<Integer> types = new ArrayList<Integer>();
        // The repair red dot type is requested only when BLApp.isRepair is set; otherwise an empty
        // type list is passed to the task.
        if (BLApp.isRepair) {
            types.add(ConstantField.REDDOT_REPAIR);
        }

        redDotTask.exe(types);
    }

    public void setTabBadge() {

        // Only a RepairFragmentActivity host has a tab badge to update.
        if (getActivity() == null || !(getActivity() instanceof RepairFragmentActivity)) {
            return;
        }

        RepairFragmentActivity act = (RepairFragmentActivity) getActivity();

        act.setTabBadge(BLApp.getInstance().getRedDotMap().get(ConstantField.REDDOT_REPAIR));
    }


}
