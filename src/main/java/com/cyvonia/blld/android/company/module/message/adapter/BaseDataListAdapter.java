/*
 * Shows SimpleData entries as rows with a name and a check icon, and hands the tapped entry back
 * to the hosting activity as its result. getView reuses rows through a Holder kept in the row tag.
 * setView binds each row and shows the icon on the row whose id equals the public selectId field.
 * Each bind attaches a fresh ItemClick carrying that row's entry, and setList swaps the backing
 * list and redraws.
 */
package com.cyvonia.blld.android.company.module.message.adapter;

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

import java.util.ArrayList;

public class BaseDataListAdapter extends BaseAdapter implements JsonConst {
	private LayoutProportion proportion;
	private ArrayList<SimpleData> list;
	private Context mContext;
	/**
	 * Compared with equals against each entry's id; while it is null, no row shows the check icon.
	 */
	public String selectId;
	public BaseDataListAdapter(Context mContext, final ArrayList<SimpleData> list) {
		this.list = list;
		this.mContext = mContext;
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
		// The position itself serves as the id.
		return position;
	}

	@Override
	public View getView(final int position, View itemView, ViewGroup parent) {
		Holder holder = null;
		// Only a new row is inflated and has its child views looked up; a recycled row already
		// carries its Holder in its tag.
		if (null == itemView) {
			itemView = LayoutInflater.from(mContext).inflate(
					R.layout.work_shop_list_item, null);
			holder = new Holder(itemView);
			itemView.setTag(holder);
		} else {
			holder = (Holder) itemView.getTag();
		}
		setView(holder, position);
		return itemView;
	}

	private void setView(Holder holder, int position) {
		final SimpleData data = list.get(position);
		holder.nameTv.setText(data.name);
		if(selectId != null && selectId.equals(data.id)){
			holder.selecticon.setVisibility(View.VISIBLE);
		}else {
			holder.selecticon.setVisibility(View.GONE);
		}
		// A new listener is set on every bind, since a recycled row would otherwise still carry
		// the previous entry.
		holder.item.setOnClickListener(new ItemClick(data));
	}

	class ItemClick implements View.OnClickListener {

		SimpleData bean;

		public ItemClick(final SimpleData bean) {
			this.bean = bean;
		}

		@Override
		public void onClick(View v) {
			// 将选中的数据作为结果返回并关闭页面
			Intent mIntent = new Intent();
			mIntent.putExtra("simple_data", bean);
			// Only an Activity context can receive the result; with any other context the click
			// does nothing.
			if(mContext instanceof Activity){
				((Activity)mContext).setResult(Activity.RESULT_OK, mIntent);
				((Activity)mContext).finish();
			}
		}

	}
	
	public void setList(ArrayList<SimpleData> list){
		this.list = list;
		notifyDataSetChanged();
	}

	class Holder {
		TextView nameTv;
		LinearLayout item;
		ImageView selecticon;

		Holder(final View v) {
			item = (LinearLayout) v.findViewById(R.id.list_item);
			nameTv = (TextView) v.findViewById(R.id.work_shop_name);
			selecticon = (ImageView) v.findViewById(R.id.select_icon);
		}
	}
}
