package com.cyvonia.blld.android.company.module.message.activity;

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
import com.cyvonia.blld.android.company.module.message.adapter.BaseDataListAdapter;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.module.message.task.GetCompanyListTask;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;
import com.cyvonia.blld.android.company.widget.FormSearchView;

import java.util.ArrayList;

/**
 * Company picker. It pages 20 rows at a time, filters by the search text, and passes the incoming
 * id to the adapter to mark the current choice.
 */
public class ChooseCompanyListActivity extends NavigationBaseActivity implements
		JsonConst,ConstantField {
	private String selectId;//用于判断是否选中
	private FormSearchView searchView;
	private XListView listView;
	private BaseDataListAdapter adapter;
	private String funccode;

	private ArrayList<SimpleData> list = new ArrayList<SimpleData>();
	private int offset = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectId = getIntent().getStringExtra("id");
		funccode = getIntent().getStringExtra("funccode");
		initTitle();
		initView();
		initListView();
		initEvent();
		query();
		Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
	}

	private Handler queryHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 carries a result page (list, hasmore). what 101 carries error text in obj.
			// Either way, the empty view is updated and the baffle is hidden afterwards.
			switch (msg.what) {
			case 0:
				Bundle bundle = msg.getData();
				ArrayList<SimpleData> querylist = (ArrayList<SimpleData>) bundle
						.getSerializable("list");
				boolean moredata = bundle.getBoolean("hasmore");
				// Pull-up loading stays enabled only while the server reports more rows.
				listView.setPullLoadEnable(moredata);
				// offset 0 means a refresh or a new search, so the new page replaces the old rows.
				if (offset == 0) {// 首次加载清空原数据
					list.clear();
					listView.stopRefresh();

				}
				// 是否有数据
				if (querylist != null && querylist.size() > 0) {
					list.addAll(querylist);
					// The next page starts after all loaded rows, for example 20 and then 40. An
					// empty page leaves offset unchanged.
					offset = list.size();
				}
				listView.stopLoadMore();
				adapter.notifyDataSetChanged();

				break;
			case 101:
				T.show(ChooseCompanyListActivity.this, (String) msg.obj);
				listView.stopRefresh();
				listView.stopLoadMore();
				break;
			}
			if (list.size() <= 0)
				nodataLay.setVisibility(View.VISIBLE);
			else
				nodataLay.setVisibility(View.GONE);
			baffleLayer.setVisibility(View.GONE);
		};
	};


	/**
	 * 查询列表数据
	 */
	private void query() {
		// The baffle blocks the screen until the handler receives a reply.
		baffleLayer.setVisibility(View.VISIBLE);
		// 查询数据列表
		new GetCompanyListTask(this, queryHandler, null).exe(20, offset,
				searchView.getText().trim(), funccode);
	}

	private void initTitle() {
		title.setText("选择客户");
	}

	private void initView() {

		searchView = new FormSearchView(this, "输入客户名称搜索");
		body.addView(searchView);
	}

	private void initListView() {
		listView = new XListView(this);
		adapter = new BaseDataListAdapter(this, list);
		adapter.selectId = selectId;
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		// Load-more stays off until a reply reports hasmore.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				offset = 0;
				query();
			}

			@Override
			public void onLoadMore() {
				query();
			}
		});
		listView.setPullLoadEnable(false);
		body.addView(listView, Helper.fillparent);
	}

	private void initEvent() {
		searchView.setClick(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchView.hideInputMethod();
					// A new search restarts from the first page so its results replace the list.
					offset = 0;
					query();
					handled = true;
				}
				return handled;
			}
		});

		searchView.setSearchClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchView.hideInputMethod();
				offset = 0;
				query();
			}
		});

		searchView.setDelClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				offset = 0;
				// The text is cleared before the query, so the reload runs with no filter.
				searchView.setText("");
				searchView.hideInputMethod();
				query();
			}
		});
	}
}
