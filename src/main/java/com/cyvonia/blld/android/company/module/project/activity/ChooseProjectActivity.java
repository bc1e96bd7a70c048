/*
 * Lets the user choose a project from a searchable list that loads page by page. onCreate reads
 * the current selection id from the intent, builds the search box and the XListView, connects the
 * search events, and runs the first query. Each query starts a GetProjectListTask with the trimmed
 * search text and the current offset. Replies come back through queryHandler, which resets the
 * list when offset is 0, adds the new items, moves offset to the list size, and turns load-more on
 * or off from "hasmore". Every new search or refresh sets offset to 0 first, so the reply is
 * treated as a fresh first page.
 */
package com.cyvonia.blld.android.company.module.project.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.module.project.adapter.ProjectListAdapter;
import com.cyvonia.blld.android.company.module.project.task.GetProjectListTask;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;
import com.cyvonia.blld.android.company.widget.FormSearchView;

import java.util.ArrayList;

/**
 * 选择项目
 */
public class ChooseProjectActivity extends NavigationBaseActivity implements
		JsonConst, ConstantField {
	private FormSearchView searchView;
	private XListView listView;
	private ProjectListAdapter adapter;
	private ArrayList<SimpleData> list = new ArrayList<SimpleData>();
	// 数据Offset
	private int offset = 0;
	/**
	 * Taken from the intent extra "id" and given to the adapter's selectId.
	 */
	private String selectId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectId = getIntent().getStringExtra("id");
		initTitle();
		initView();
		initListView();
		initEvent();
		query(true);
		Watermark.getInstance().show(this, container,
				Helper.getWaterMarkText());
	}

	/**
	 * Only the first load and explicit searches show the blocking overlay; pull-to-refresh and
	 * load-more pass false. The handler hides the overlay after every message.
	 */
	private void query(boolean showBaffle) {
		if (showBaffle) {
			baffleLayer.setVisibility(View.VISIBLE);
		}
		GetProjectListTask task = new GetProjectListTask(this, queryHandler,
				null);
		task.exe(searchView.getText().trim(), offset);
	}

	private void initTitle() {
		title.setText("选择项目");
	}

	private void initView() {
		searchView = new FormSearchView(this, "请输入项目名称进行搜索");
		body.addView(searchView);
	}

	private void initListView() {
		listView = new XListView(this);
		adapter = new ProjectListAdapter(this, list);
		adapter.selectId = selectId;
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		// Load-more stays off until a reply's "hasmore" turns it on.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Setting offset back to 0 makes the handler clear the list, so the reply replaces
				// it instead of being added to the end.
				offset = 0;
				query(false);
			}

			@Override
			public void onLoadMore() {
				// offset is left as is; the handler has already set it to the list size, so this
				// call asks for the items after those shown.
				query(false);
			}
		});
		listView.setPullLoadEnable(false);
		body.addView(listView, Helper.fillparent);
	}

	private void initEvent() {
		// 回车的监听
		searchView.setClick(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 隐藏软键盘
					searchView.hideInputMethod();
					offset = 0;
					query(true);
					return true;
				}
				return false;
			}
		});

		// 电子放大镜的监听
		searchView.setSearchClick(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				searchView.hideInputMethod();
				offset = 0;
				query(true);
			}
		});

		// 删除
		searchView.setDelClick(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The text is cleared before the query, so the request carries an empty search
				// term and returns the full list from the start.
				offset = 0;
				searchView.setText("");
				searchView.hideInputMethod();
				query(true);
			}
		});
	}

	// 查询listView的数据，异步请求的数据
	private Handler queryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Bundle mBundle = msg.getData();
				ArrayList<SimpleData> result = (ArrayList<SimpleData>) mBundle
						.getSerializable("list");
				boolean hasMore = mBundle.getBoolean("hasmore");
				listView.setPullLoadEnable(hasMore);
				// 第一次加载
				if (offset == 0) {
					list.clear();
					listView.stopRefresh();
				}
				// An empty page leaves offset unchanged. For example, a first page of 20 sets
				// offset to 20, a next page of 15 makes it 35, and a later empty page keeps it at
				// 35.
				if (result != null && result.size() > 0) {
					list.addAll(result);
					offset = list.size();
				}
				// Called on every successful reply, whether it came from a refresh or a load-more.
				listView.stopLoadMore();
				adapter.notifyDataSetChanged();
				break;
			case 101:// 通信失败
				T.show(ChooseProjectActivity.this, (String)msg.obj);
				listView.stopRefresh();
				listView.stopLoadMore();
				break;
			}
			// This runs for every message, including ones whose what code matches neither case. It
			// shows the no-data view when the list is empty and always hides the overlay.
			if (list.size() <= 0) {
				nodataLay.setVisibility(View.VISIBLE);
			} else {
				nodataLay.setVisibility(View.GONE);
			}
			baffleLayer.setVisibility(View.GONE);
		}
	};

}
