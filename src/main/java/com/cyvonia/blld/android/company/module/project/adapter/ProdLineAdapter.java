/*
 * Lists production lines by name and highlights the selected one. Each row's look comes only from
 * the isSelect flag of its SimpleData. Callers change the selection by editing those flags or by
 * swapping the list through setList, and the adapter redraws on notifyDataSetChanged.
 */
package com.cyvonia.blld.android.company.module.project.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;

import java.util.ArrayList;

public class ProdLineAdapter extends BaseAdapter implements JsonConst{
	private ArrayList<SimpleData> list;
	private Context mContext;
	private LayoutProportion proportion;
	public String selectId;

	public ProdLineAdapter(Context context, ArrayList<SimpleData> list){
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

	/**
	 * Ids are just positions, so they do not follow an item if the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder=null;
		// A row is inflated only when no recycled view is offered, and its child views are looked
		// up once and cached in Holder; setView rebinds on every call.
		if(convertView==null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.prodline_list_item,null);
			holder=new Holder(convertView);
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
		// Selected rows get a white body and the others a light grey, so the current line stands
		// out.
		if (sd.isSelect) {
			holder.body.setBackgroundColor(Color.parseColor("#ffffff"));
		} else {
			holder.body.setBackgroundColor(Color.parseColor("#F9F9F9"));
		}
	}
	
	/**
	 * Stores the given list itself rather than a copy, then redraws at once.
	 */
	public void setList(ArrayList<SimpleData> list){
		this.list = list;
		this.notifyDataSetChanged();
	}
	
	class Holder {
		RelativeLayout item;
		RelativeLayout body;
		TextView nameTv;
		Holder(View v){
			item=(RelativeLayout)v.findViewById(R.id.list_item);
			body = (RelativeLayout)v.findViewById(R.id.prodline_body);
			nameTv = (TextView)v.findViewById(R.id.prodline_name);
		}
	}	
}
