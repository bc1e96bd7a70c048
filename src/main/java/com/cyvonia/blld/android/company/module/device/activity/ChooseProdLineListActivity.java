/*
 * Shows the production lines of the project named by the "projectid" extra so the user can pick
 * one, and marks the item whose id came in the "id" extra. query sends the project id and the
 * current offset to GetProdlinesTask, whose replies reach queryHandler and are merged into the
 * list shown by BaseDataListAdapter. Pull-to-refresh resets offset to 0 so the reply replaces the
 * rows, while load-more keeps it so the reply is appended.
 */
package com.cyvonia.blld.android.company.module.device.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.message.adapter.BaseDataListAdapter;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.module.project.task.GetProdlinesTask;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;

import java.util.ArrayList;

/**
 * 生产线
 */
@SuppressLint("HandlerLeak") public class ChooseProdLineListActivity extends NavigationBaseActivity implements JsonConst,ConstantField{    
    private String selectId;//选中的项目ID
    private String projectId;//项目ID
	private XListView listView;
	private ArrayList<SimpleData> list=new ArrayList<SimpleData>();
	private BaseDataListAdapter adapter;
	
	private int offset=0;
	/**
	 * Reply handler: what 0 brings "list" and "hasmore" in the Bundle, and what 101 brings an
	 * error text in obj. In every case it hides the loading layer and shows the no-data layout
	 * when the list is empty.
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
				if(offset==0){
					list.clear();
					listView.stopRefresh();
				}
				if(tempList!=null&&tempList.size()>0){
					list.addAll(tempList);
					// After a first page of 10 rows the offset becomes 10, and the next load-more
					// sends 10; an empty page keeps the offset unchanged.
					offset = list.size();
				}
				listView.stopLoadMore();
				adapter.notifyDataSetChanged();
				break;
			case 101:
				T.show(ChooseProdLineListActivity.this, (String)msg.obj);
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
		// Sent to GetProdlinesTask with the offset; offset 0 replaces the list, any other extends it.
		projectId=getIntent().getStringExtra("projectid");
		initTitle();
		initListView();
		// This runs after initListView, since the handler uses listView and adapter.
		query();
		Watermark.getInstance().show(this, container,Helper.getWaterMarkText());
	}
	
	private void query(){
		// The loading layer is shown on every request, including refresh and load-more, and the
		// handler hides it again.
		baffleLayer.setVisibility(View.VISIBLE);
		new GetProdlinesTask(ChooseProdLineListActivity.this,queryHandler,null).exe(projectId,offset);
	}
	
	/**
	 * 初始化title
	 */
	private void initTitle() {
		title.setText("选择生产线");
	}

	private void initListView() {
		listView = new XListView(this);
		adapter = new BaseDataListAdapter(this, list);
		adapter.selectId = selectId;
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				offset=0;
				query();
			}

			@Override
			public void onLoadMore() {
				query();
				
			}

		});
		// Load-more stays off until a reply reports hasmore as true.
		listView.setPullLoadEnable(false);
		body.addView(listView, Helper.fillparent);
	}
}
