/*
 * Shows a list of projects to pick from and, when a row is tapped, returns that row's SimpleData
 * to whatever started the hosting activity. Each row shows the project name, the company name when
 * there is one, and a check icon on the row whose id equals selectId. The adapter holds the
 * caller's list as given, and setList swaps that list and redraws.
 */
package com.cyvonia.blld.android.company.module.project.adapter;

import android.app.Activity;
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
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;

public class ProjectListAdapter extends BaseAdapter implements JsonConst{
	private ArrayList<SimpleData> list;
	private Context mContext;
	private LayoutProportion proportion;
    /**
     * Id of the project to mark as chosen; null marks none. It is compared with each item's id
     * while binding, so set it before the rows are drawn or call notifyDataSetChanged afterwards.
     */
    public String selectId; 
	
	public ProjectListAdapter(Context context, ArrayList<SimpleData> list){
		this.list = list;
		this.mContext = context;
		proportion = BLApp.getInstance().getProportion();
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
		Holder holder=null;
		// A row is inflated only when no recycled view is offered; otherwise the cached Holder is
		// reused and only setView runs.
		if(convertView==null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.project_list_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		}else{
			holder=(Holder) convertView.getTag();
		}
		setView(holder,position);
		return convertView;
	}
	
	private void setView(Holder holder,int position){
		SimpleData sd = list.get(position);
		holder.nameTv.setText(sd.name);
		// Both branches set visibility because rows are recycled: a reused row would otherwise
		// keep the previous item's company line.
		if(StringUtil.isNotEmpty(sd.companyname)){
			holder.companyTv.setVisibility(View.VISIBLE);
			holder.companyTv.setText(sd.companyname);
		}else{
			holder.companyTv.setVisibility(View.GONE);
		}
		// Visibility is set either way for the same recycling reason; only rows whose id equals
		// selectId show the icon.
		if(selectId != null && selectId.equals(sd.id)){
			holder.selecticon.setVisibility(View.VISIBLE);
		}else{
			holder.selecticon.setVisibility(View.GONE);
		}
		// The listener captures the bean rather than the position, so the result is the item this
		// row showed when it was bound.
		holder.item.setOnClickListener(new ItemClick(sd));
	}
	
	public void setList(ArrayList<SimpleData> list){
		this.list = list;
		this.notifyDataSetChanged();
	}
	
	class Holder {
		LinearLayout item;
		TextView companyTv;
		ImageView selecticon;
		TextView nameTv;
		Holder(View v){
			item=(LinearLayout)v.findViewById(R.id.list_item);
			nameTv = (TextView)v.findViewById(R.id.project_name);
			companyTv = (TextView)v.findViewById(R.id.company_name);
			selecticon = (ImageView)v.findViewById(R.id.select_icon);
		}
	}	
	
	class ItemClick implements View.OnClickListener{ 
		SimpleData bean;
		public ItemClick(SimpleData bean){
			this.bean = bean;
		}
		
		/**
		 * Sends the bean back as RESULT_OK under "simple_data" and closes the screen; putExtra
		 * accepts it only because SimpleData is Serializable or Parcelable. With a context that is
		 * not an Activity, the tap does nothing.
		 */
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("simple_data", bean);
			if (mContext instanceof Activity) {
				((Activity) mContext).setResult(Activity.RESULT_OK, intent);
				((Activity) mContext).finish();
			}
		}
	}
}
