/*
 * Shows WorkShop names in recycled work_shop_list_item rows, marks the one whose id matches
 * selectId, and lets a tap return that workshop to WorkShopListActivity. getView reuses rows
 * through a tagged Holder, and setView rebinds the name, the marker and the click listener each
 * time.
 */
package com.cyvonia.blld.android.company.module.device.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.device.activity.WorkShopListActivity;
import com.cyvonia.blld.android.company.module.device.bean.WorkShop;

import java.util.ArrayList;

public class WorkShopListAdapter extends BaseAdapter implements JsonConst{

	
	private ArrayList<WorkShop> list;
	private Context mContext;
	/**
	 * Id of the workshop to mark; it takes effect on the next bind.
	 */
	public String selectId;

	private LayoutProportion proportion;

	public WorkShopListAdapter(Context mContext,ArrayList<WorkShop> list){
		this.list=list;
		this.mContext=mContext;
		proportion=BLApp.getInstance().getProportion();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when there is no convertView to reuse; its Holder lives in the
		// view tag.
		Holder holder=null;
		if(convertView==null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.work_shop_list_item, null);  
			holder=new Holder(convertView);
			convertView.setTag(holder);
		}else{
			holder=(Holder)convertView.getTag();
		}
		setView(holder,position);
		return convertView;	
	}

	private void setView(Holder holder, int position) {

		final WorkShop bean = list.get(position);
		holder.nameTv.setText(bean.name);
		// The icon shows only on the row matching selectId, and a null selectId hides it on every
		// row.
		if (selectId != null && selectId.equals(bean.id)) {
			holder.selecticon.setVisibility(View.VISIBLE);
		} else {
			holder.selecticon.setVisibility(View.GONE);
		}
		
		// A fresh listener captures this bean, replacing the one left from the row's previous
		// binding.
		holder.item.setOnClickListener(new ItemClick(bean));
	}
	
	
	
	/**
	 * Keeps the given list reference and triggers a rebind of visible rows.
	 */
	public void setList(ArrayList<WorkShop> list){
		this.list=list;
		this.notifyDataSetChanged();
	}
	
	class ItemClick implements View.OnClickListener{
		WorkShop bean;
		public ItemClick(WorkShop bean){
			this.bean=bean;
		}
		
		public void onClick(View v){

			// The workshop is returned as the "workshop" extra with RESULT_OK and the activity
			// finishes, but only when the context is WorkShopListActivity; otherwise the tap has
			// no effect.
			Intent intent=new Intent();
			intent.putExtra("workshop", bean);
			if(mContext instanceof WorkShopListActivity){
				((WorkShopListActivity)mContext).setResult(((WorkShopListActivity)mContext).RESULT_OK, intent);
				((WorkShopListActivity)mContext).finish();
			}
			
			}
	}
	
	/**
	 * Caches the row's child views found once per inflated row.
	 */
	class Holder{
		LinearLayout item;
		ImageView selecticon;
		TextView nameTv;
		Holder(View v){
			item=(LinearLayout)v.findViewById(R.id.list_item);
			nameTv=(TextView)v.findViewById(R.id.work_shop_name);
			selecticon = (ImageView) v.findViewById(R.id.select_icon);
			 
		}	
	
	}
}
