/*
 * Shows one page of purchase requests. PurchaseListTask delivers results to mHandler, which feeds
 * updataView and the shared PurchaseListAdapter. Loading is lazy: refreshList fetches only once
 * the view is prepared and visible, no request is running and nothing has loaded yet, unless
 * isNeedRefreshList forces it. startIndex 0 replaces the list and any other value appends. Each
 * refresh also requests the purchase red-dot count and pushes it to a hosting
 * PurchaseFragmentActivity.
 */
package com.cyvonia.blld.android.company.module.purchase.fragment;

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
import com.cyvonia.blld.android.company.module.purchase.activity.PurchaseFragmentActivity;
import com.cyvonia.blld.android.company.module.purchase.adapter.PurchaseListAdapter;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.purchase.task.PurchaseListTask;
import com.cyvonia.blld.android.company.widget.page.BasePageListFragment;

import java.util.ArrayList;

public class PurchasePageFragment extends BasePageListFragment<PurchaseBean> {

	private PurchaseListAdapter purchaseListAdapter;

	private String search;
	private String companyid;
	private String repairid;
	private long starttime;
	private long endtime;
	private int type;

	private boolean isPrepared;
	public boolean isNeedRefreshList = false;
	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isNeedRefreshList = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle bundle = getArguments();
		// The fragment must be created with arguments, since getArguments is dereferenced
		// directly; a missing "type" defaults to 1.
		type = bundle.getInt("type", 1);
		// The argument seeds the project once; a project set through setFilter is kept.
		if (repairid == null) repairid = bundle.getString("id");

		// The inflated view is reused when the view is recreated; it is first detached from its
		// old parent because a view can have only one parent.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null)
				parent.removeView(mView);

		} else
			mView = initUI(inflater, container);
		isPrepared=true;
		return mView;
	}

	/**
	 * Only stores the filters; the caller must call refresh for them to take effect.
	 */
	public void setFilter(String search, String companyid, String id,
						  long starttime, long endtime) {
		this.search = search;
		this.companyid = companyid;
		this.repairid = id;
		this.starttime = starttime;
		this.endtime = endtime;
	}

	@Override
	protected void requestData() {
		// Marked running before the task starts so refreshList will not launch a second request;
		// mHandler clears the flag on any reply.
		runRequest = true;
		if (getActivity() != null)
			new PurchaseListTask(getActivity(), mHandler, null).query(search,
					companyid, repairid, starttime, endtime, type, startIndex);
	}

	@Override
	protected void loadmore(boolean needCount) {

	}

	@Override
	protected void refreshList(boolean showRefreshing) {
		// For example, the first time the page becomes visible all four checks pass and it loads;
		// afterwards hasLoadOnce blocks reloads until isNeedRefreshList is set.
		if ((isPrepared && isVisible && !runRequest && !hasLoadOnce)
				|| isNeedRefreshList) {
			startIndex = 0;
			if (showRefreshing)
				showRefreshView();
			requestData();
			requestBadge();
		}
	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			runRequest = false;
			switch (msg.what) {
				// Success carries the page under "list" and whether more pages exist under
				// "hasmore".
				case 0:
					hasLoadOnce = true;
					isNeedRefreshList = false;
					Bundle bundle = msg.getData();
					@SuppressWarnings("unchecked")
					ArrayList<PurchaseBean> list = (ArrayList<PurchaseBean>) bundle
							.getSerializable("list");
					boolean hasmore = bundle.getBoolean("hasmore", false);
					updataView(list, hasmore);
					break;
				// Failure shows the error page and, when the message object holds text, toasts it.
				case 101:
					showErrorPage();
					onFinishLoad();
					if (getActivity() != null && msg.obj != null)
						Toast.makeText(getActivity(), (String) msg.obj,
								Toast.LENGTH_SHORT).show();
					break;
			}
			return true;
		}
	});

	private void updataView(ArrayList<PurchaseBean> mList, boolean hasmore) {
		// Pull-to-load-more is enabled only while the server reports further pages.
		mListView.setPullLoadEnable(hasmore);

		if (startIndex == 0) {
			// The fragment's mList and the adapter now share this one list, which lets the append
			// branch below just add to it.
			this.mList = mList;
			if (purchaseListAdapter == null) {
				// If the fragment is detached, this returns before the list, error page or load
				// finish is updated.
				if (getActivity() == null)
					return;
				purchaseListAdapter = new PurchaseListAdapter(getActivity(),
						baffleHandler, this.mList, mListView,
						new OnEmptyListListener());
			} else
				purchaseListAdapter.setList(this.mList);
			mListView.setAdapter(purchaseListAdapter);
		} else {
			// Appends into the shared list, so the adapter only needs notifyDataSetChanged.
			this.mList.addAll(mList);
			if (purchaseListAdapter == null) {
				if (getActivity() == null)
					return;
				purchaseListAdapter = new PurchaseListAdapter(getActivity(),
						baffleHandler, this.mList, mListView,
						new OnEmptyListListener());
				mListView.setAdapter(purchaseListAdapter);
			} else
				purchaseListAdapter.notifyDataSetChanged();
		}

		// An empty result, first page or accumulated, shows the error page instead of the list.
		if (this.mList.size() == 0)
			showErrorPage();
		else
			showListView();
		onFinishLoad();
	}

	/**
	 * Unlike refreshList, this always restarts from the first page, without checking visibility or
	 * a running request.
	 */
	public void refresh() {
		startIndex = 0;
		showRefreshView();
		requestData();
		requestBadge();
	}

	/**
	 * Handed to the adapter as its Handler; message 0 shows the baffle and message 1 hides it.
	 */
	private Handler baffleHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0)
				showHideBaffle(true);
			else if (msg.what == 1)
				showHideBaffle(false);
		};
	};

	private class OnEmptyListListener implements OnEmptyList {

		@Override
		public void onEmptyList() {
			showErrorPage();
		}
	}

	/**
	 * Only a reply with what 0 updates the tab badge.
	 */
	private Handler showbadgeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0)
				setTabBadge();
		};
	};

	private void requestBadge() {
		if (getActivity() != null) {
			FunctionRedDotTask task = new FunctionRedDotTask(getActivity(),
					showbadgeHandler, null);
			ArrayList<Integer> codeList = new ArrayList<>();
			// Without BLApp.isPurchase the code list stays empty but the task is still executed.
			if (BLApp.isPurchase)
				codeList.add(ConstantField.REDDOT_PURCHASE);
			task.exe(codeList);
		}
	}

	/**
	 * Reads the purchase red-dot entry from the app-wide map and applies it only when hosted by
	 * PurchaseFragmentActivity.
	 */
	public void setTabBadge() {
		if (getActivity() != null
				&& getActivity() instanceof PurchaseFragmentActivity) {
			((PurchaseFragmentActivity) getActivity())
					.setTabBadge(BLApp.getInstance().getRedDotMap().get(ConstantField.REDDOT_PURCHASE));
		}
	}
}
