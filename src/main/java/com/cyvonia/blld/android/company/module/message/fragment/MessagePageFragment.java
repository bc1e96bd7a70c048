/*
 * Pages reminder messages of one type into a list and keeps the host activity's tab badge in step.
 * requestData starts SystemMsgTask for 20 items from startIndex, filtered by the company set
 * through setFilter. mHandler receives the reply, sets the badge and passes the page to
 * updataView. updataView replaces the list when startIndex is 0 and appends otherwise, creating
 * the MessageListAdapter on first use. baffleHandler receives the adapter's start and end signals
 * around each read request.
 */
package com.cyvonia.blld.android.company.module.message.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvonia.blld.android.company.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.company.module.message.adapter.MessageListAdapter;
import com.cyvonia.blld.android.company.module.message.bean.RemindMsg;
import com.cyvonia.blld.android.company.module.message.task.SystemMsgTask;
import com.cyvonia.blld.android.company.widget.page.BasePageListFragment;

import java.util.ArrayList;

public class MessagePageFragment extends BasePageListFragment<RemindMsg> {
	/**
	 * Lets refreshList run even after a first load, while hidden or while a request is running;
	 * cleared again when a page arrives.
	 */
	public boolean isNeedRefreshList = false;

	private MessageListAdapter messageListAdapter;
	private int type;
	private boolean isPrepared;
	private View mView;
	private String companyid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isNeedRefreshList = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arg = getArguments();
		// type defaults to 1 without an argument; type 0 makes the adapter mark tapped messages
		// read, while other types remove them.
		type = arg.getInt("type", 1);
		// The view is built once and reused; when onCreateView runs again, it is first detached
		// from its old parent, since a view can have only one parent.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		} else {
			mView = initUI(inflater, container);
		}
		// refreshList returns early until this is set.
		isPrepared = true;
		return mView;
	}

	public void setFilter(String companyid) {
		this.companyid = companyid;
	}

	@Override
	protected void requestData() {
		runRequest = true;
		if (getActivity() != null) {
			new SystemMsgTask(getActivity(), mHandler, null).exe(20, startIndex, companyid, type);
		}
	}

	@SuppressWarnings("unchecked")
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(new Handler.Callback() {
			@Override
            public boolean handleMessage(Message msg) {
				runRequest = false;
				switch (msg.what) {
				case 0:
					hasLoadOnce = true;
					isNeedRefreshList = false;

					Bundle bundle = msg.getData();
					ArrayList<RemindMsg> sList = (ArrayList<RemindMsg>) bundle.getSerializable("list");
					boolean hasMore = bundle.getBoolean("hasmore", false);
					// The unread count comes with each page and replaces the badge value.
					int unreadCount = bundle.getInt("count");
					// 更新tab上的小红点
					if(getActivity() != null){
						((MessageFragmentActivity)getActivity()).setTabBadge(unreadCount);
					}

					updataView(sList, hasMore);
					break;
				case 101:
					showErrorPage();
					onFinishLoad();
					if (getActivity() != null && msg.obj != null) {
						Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
		
		private void updataView(ArrayList<RemindMsg> mList,boolean hasMore){
		
		mListView.setPullLoadEnable(hasMore);
		// startIndex 0 means a refresh: the page becomes mList and reaches the adapter at creation
		// or through setList.
		if (startIndex == 0) {
			this.mList = mList;
		    if (messageListAdapter == null) {
		        if(getActivity() == null){
		            return;
                }
				messageListAdapter = new MessageListAdapter(getActivity(), baffleHandler, this.mList, mListView, new OnEmptyListListener(), type == 0);
			} else {
				messageListAdapter.setList(this.mList);
			}
			mListView.setAdapter(messageListAdapter);
		} else {
			// Later pages are appended to the list the adapter already holds by reference, so
			// notifyDataSetChanged is enough.
			this.mList.addAll(mList);
			if (messageListAdapter == null) {
                if(getActivity() == null){
                    return;
                }
				messageListAdapter = new MessageListAdapter(getActivity(), baffleHandler, this.mList, mListView, new OnEmptyListListener(), type == 0);
				mListView.setAdapter(messageListAdapter);
			} else {
				messageListAdapter.notifyDataSetChanged();
			}
		}
		
		if (this.mList.size() == 0) {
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

	@SuppressLint("HandlerLeak")
	private Handler baffleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// what 0 arrives before a read request and what 1 after its reply, showing and
				// then hiding the baffle.
				showHideBaffle(true);
			} else if(msg.what == 1){
				showHideBaffle(false);
			}
		}
	};

    @Override
    protected void loadmore(boolean showRefresh) {

    }

    @Override
	protected void refreshList(boolean showRefresh) {
		// Returns unless the fragment is prepared, visible, idle and not yet loaded, but
		// isNeedRefreshList overrides all four checks.
		if ((!isPrepared || !isVisible || runRequest || hasLoadOnce) && !isNeedRefreshList) {
			return;
		}

		startIndex = 0;
		if (showRefresh) {
			showRefreshView();
		}
		requestData();
		requestBadge();
	}

    /**
     * Unlike refreshList, this reloads from the start and shows the refresh view without checking
     * any of its guards.
     */
    public void refresh() {
        startIndex = 0;
        showRefreshView();
        requestData();
        requestBadge();
    }

    private void requestBadge(){
        getActivity();
    }

    public void setTabBadge(){
        getActivity();
    }


    @SuppressLint("HandlerLeak")
    private Handler showbadgeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                Bundle bundle = msg.getData();
                setTabBadge();
            }
        }
    };
}
