/*
 * Supplies tag views for a flow-tag widget from a list of DateRange items, and reports each item's
 * selected flag through OnInitSelectedPosition. Each tag's text is measured at screen width to
 * choose between centred and left alignment, and an optional minimum width from setDefaultTagWidth
 * is applied when tags are bound.
 */
package com.cyvonia.blld.android.company.module.repair.adapter;

import android.content.Context;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.repair.bean.DateRange;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.widget.flowtag.OnInitSelectedPosition;

import java.util.List;

public class TagAdapter extends BaseAdapter implements OnInitSelectedPosition {
	private final Context mContext;
	private List<DateRange> mDataList;
	private TextPaint textPaint;
	private int viewWidth;
	private int defaultTagWidth;

	public TagAdapter(Context mContext, List<DateRange> list) {
		this.mContext = mContext;
		this.mDataList = list;
		textPaint = new TextPaint();
		textPaint.setTextSize(mContext.getResources().getDimension(R.dimen.font_size_16));
		// Screen width in pixels, used as the wrapping width when getView measures tag text.
		viewWidth = mContext.getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// A fresh view is inflated on every call, and the recycled view argument is not used.
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.tag_item, null);

		TextView tvTag = (TextView) convertView.findViewById(R.id.tv_tag);
		String tag = mDataList.get(position).name;
		// A defaultTagWidth of 0 means no minimum. It applies only to non-empty tags.
		if(!StringUtil.isEmpty(tag) && defaultTagWidth != 0) {
			tvTag.setMinWidth(defaultTagWidth);
		}
		tvTag.setText(tag);

		// Lays the tag out with the font_size_16 paint at screen width. Text that wraps onto a
		// second line is left-aligned and vertically centred, and single-line text is fully
		// centred.
		DynamicLayout layout=new DynamicLayout(tag, textPaint, viewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		if(layout.getLineCount() > 1){
            tvTag.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		}else{
            tvTag.setGravity(Gravity.CENTER);
		}

		tvTag.setBackgroundResource(R.drawable.flow_tag_bg);
		tvTag.setTextColor(mContext.getResources().getColorStateList(R.color.tag_item_text_color));
		return convertView;
	}

	public void setList(List<DateRange> mDataList) {
		this.mDataList = mDataList;
		notifyDataSetChanged();
	}

	@Override
	public boolean isSelectedPosition(int position) {
		// Lets the flow-tag widget mark items as selected from their own isSelected flag.
		return mDataList.get(position).isSelected;
	}

	public void setDefaultTagWidth(int width) {
		defaultTagWidth = width;
	}

}
