/*
 * Shows a pickable list of workshops. onCreate reads the preselected id from extra "id" and hands
 * it to the adapter, then loads the workshops through WorkShopListTask. The reply on queryHandler
 * replaces the contents of the list the adapter shares. Pull-to-refresh sets refresh and reruns
 * the same query. The handler clears that flag and stops the refresh animation on both success and
 * error. Load-more is disabled.
 */
package com.cyvonia.blld.android.company.module.device.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.device.adapter.WorkShopListAdapter;
import com.cyvonia.blld.android.company.module.device.bean.WorkShop;
import com.cyvonia.blld.android.company.module.device.task.WorkShopListTask;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;

import java.util.ArrayList;

public class WorkShopListActivity extends NavigationBaseActivity implements JsonConst,ConstantField {
	/**
	 * True only between a pull-to-refresh and its reply.
	 */
	private boolean refresh;
	private ArrayList<WorkShop> list = new ArrayList<WorkShop>();
	private WorkShopListAdapter adapter;
	private XListView listView;
	private String selectId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	selectId = getIntent().getStringExtra("id");
    	initTitle();
	    initView();
		initListView();
	    query();
	}
    
    private void query(){
    	baffleLayer.setVisibility(View.VISIBLE);
		new WorkShopListTask(this, queryHandler,null).query();
    }
    
    private Handler queryHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 101 carries an error text and code 0 carries an ArrayList of WorkShop; any
			// other code only hides baffleLayer.
			switch (msg.what) {
			case 101:
				if(refresh){
					refresh = false;
					listView.stopRefresh();
				}
				String str = (String) msg.obj;
				T.show(WorkShopListActivity.this, str);
				break;
				
			case 0:
				msg.getData();
				// The list is cleared before the array is checked, so a null or empty reply leaves
				// the list empty. The adapter holds this same list, so notifyDataSetChanged is
				// enough to redraw it.
				list.clear();
				@SuppressWarnings("unchecked")
				ArrayList<WorkShop> array = (ArrayList<WorkShop>) msg.obj;
				// Only a pull-to-refresh sets refresh, so stopRefresh runs only then. A 101 reply
				// clears the flag the same way.
				if(refresh){
					refresh = false;
					listView.stopRefresh();
				}
				if(array!=null&&array.size()>0){
					list.addAll(array);
				}
				
				adapter.notifyDataSetChanged();
				break;
			}
			baffleLayer.setVisibility(View.GONE);
		}
	};

	private void initTitle() {
		title.setText("选择工段");
	}
	
	private void initView(){
		
	}
	
	private void initListView(){
		listView = new XListView(this);
		adapter = new WorkShopListAdapter(this, list);
		// selectId is handed straight to the adapter's field before the adapter is attached.
		adapter.selectId = selectId;
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				refresh = true;
				query();
			}
			
			@Override
			public void onLoadMore() {
				
			}
		});
		listView.setPullLoadEnable(false);
		
		body.addView(listView,Helper.fillparent);
	}
	
}
