/*
 * Lets the user pick one workshop section, brand or spray-coating texture, as set by the "type"
 * extra, from a paged, searchable list. Every request goes through query, which hands type, the
 * current offset and the search text to BasedataListTask. Replies come back as messages to
 * queryHandler, which merges them into the list shown by BaseDataListAdapter. The offset field
 * links the two: search, delete and pull-to-refresh reset it to 0 so the next reply replaces the
 * list, while load-more keeps it so the reply is appended.
 */
package com.cyvonia.blld.android.company.module.device.activity;

import android.annotation.SuppressLint;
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
import com.cyvonia.blld.android.company.module.device.task.BasedataListTask;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.message.adapter.BaseDataListAdapter;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;
import com.cyvonia.blld.android.company.widget.FormSearchView;

import java.util.ArrayList;

/**
 * 工段，品牌，材质
 */
@SuppressLint("HandlerLeak") public class ChooseBaseDataActivity extends NavigationBaseActivity implements JsonConst,ConstantField{    
    private String selectId;//选中的项目ID
    private String type;//材质 ,品牌，工段 类型
	private XListView listView;
	private ArrayList<SimpleData> list=new ArrayList<SimpleData>();
	private BaseDataListAdapter adapter;
	
	private int offset=0;
	private FormSearchView searchView;
	/**
	 * Handles replies from BasedataListTask on the main thread. What 0 carries a Bundle with
	 * "list" and "hasmore", and what 101 carries an error text in obj. Any other what skips the
	 * switch but still updates the no-data layout and hides the loading layer.
	 */
	private Handler queryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Bundle bundle=msg.getData();
				ArrayList<SimpleData> tempList= (ArrayList<SimpleData>)bundle.getSerializable("list");
				boolean hasMore=bundle.getBoolean("hasmore");
				listView.setPullLoadEnable(hasMore);
				// Offset 0 means a fresh query, so the old rows are dropped even when the new page
				// is empty, which lets a search with no match show the no-data layout.
				if(offset==0){
					list.clear();
					listView.stopRefresh();
				}
				if(tempList!=null&&tempList.size()>0){
					list.addAll(tempList);
					// The next request starts after the rows held so far: a first page of 20 gives
					// offset 20, then a page of 5 gives 25; an empty page leaves the offset
					// unchanged.
					offset = list.size();
				}
				listView.stopLoadMore();
				adapter.notifyDataSetChanged();
				break;
			case 101:
				T.show(ChooseBaseDataActivity.this, (String)msg.obj);
				listView.stopRefresh();
				listView.stopLoadMore();
				break;
			}
			if(list.size()<=0)
				nodataLay.setVisibility(View.VISIBLE);
			else
				nodataLay.setVisibility(View.GONE);
			baffleLayer.setVisibility(View.GONE);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectId = getIntent().getStringExtra("id");
		type = getIntent().getStringExtra("type");
		initTitle();
		initView();
		initListView();
		initEvent();
		// This must come after initView and initListView, since query reads searchView and the
		// handler uses listView and adapter.
		query(true);
		Watermark.getInstance().show(this, container,Helper.getWaterMarkText());
	}
	
	private void query(boolean showLoading){
		if(showLoading)
			baffleLayer.setVisibility(View.VISIBLE);
		// The search text is trimmed before sending, and a fixed 20 is passed with the current
		// offset.
		new BasedataListTask(ChooseBaseDataActivity.this,queryHandler,null).exe(type,20,offset,searchView.getText().trim());
	}
	
	/**
	 * 初始化title
	 */
	private void initTitle() {
		// type must be non-null, since switching on a null String throws NullPointerException; an
		// unknown value leaves the title unchanged and the search hint empty.
		switch (type) {
		case "workshop":
			title.setText("选择工段");
			break;
		case "brand":
			title.setText("选择品牌");
			break;
		case "texture":
			title.setText("选择喷涂材质");
			break;
		}
		
	}
	
	private void initView() {
		String hint="";
		switch (type) {
		case "workshop":
			hint="请输入工段进行搜索";
			break;
		case "brand":
			hint="请输入品牌进行搜索";
			break;
		case "texture":
			hint="请输入喷涂材质进行搜索";
			break;
		}
		searchView = new FormSearchView(ChooseBaseDataActivity.this,hint);
        // Added to body before the list that initListView adds, so it comes first in body.
        body.addView(searchView); 
	}
	
	private void initListView() {
		listView = new XListView(this);
		adapter = new BaseDataListAdapter(this, list);
		adapter.selectId = selectId;
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		// Load-more stays off until a reply reports hasmore as true.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				offset=0;
				// Refresh and load-more pass false, so the loading layer is not shown and only the
				// list's own indicators mark progress.
				query(false);
				
			}

			@Override
			public void onLoadMore() {
				query(false);
				
			}

		});
		listView.setPullLoadEnable(false);
		body.addView(listView, Helper.fillparent);
	}
	private void initEvent() {
		searchView.setClick(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a query; returning false leaves other
				// actions to their default handling.
				if (actionId==EditorInfo.IME_ACTION_SEARCH) {
                	searchView.hideInputMethod();
                	offset=0;
                	query(true);
                	return true;
				}
				return false;
			}
		});
		searchView.setSearchClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.hideInputMethod();
            	offset=0;
            	query(true);
				
			}
		});
		searchView.setDelClick(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clears the box and reloads the first page with no filter.
				offset=0;
				searchView.setText("");
				searchView.hideInputMethod();
				query(true);
			}
		});
    }
}
