/*
 * One production line row that inflates its layout into itself and shows a name and a description,
 * with a title label that only the row flagged as title displays.
 */
package com.cyvonia.blld.android.company.module.project.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.utils.StringUtil;

public class ProdlineItemView extends RelativeLayout {
	private Context mContext;
	private RelativeLayout item;
	private TextView tv_title;
	private TextView tv_name;
	private TextView tv_desc;

	public ProdlineItemView(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}

	public void setData(SimpleData data, boolean isTitle) {
		// A missing bean or an empty name hides the whole row with GONE, so it takes no space; its
		// texts are left untouched.
		if (data != null && StringUtil.isNotEmpty(data.name)) {
			setVisibility(View.VISIBLE);
			if (isTitle) {
				tv_title.setVisibility(View.VISIBLE);
			} else {
				tv_title.setVisibility(View.GONE);
			}
			tv_name.setText(data.name);
			tv_desc.setText(data.desc);
		} else {
			setVisibility(View.GONE);
		}
	}

	private void initView() {
		// Since this view is passed as root, inflate attaches the layout and returns this view, so
		// item is the same RelativeLayout.
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.prodline_item, this);
		tv_title = (TextView) item.findViewById(R.id.prodline_title_tv);
		tv_name = (TextView) item.findViewById(R.id.item_name);
		tv_desc = (TextView) item.findViewById(R.id.desc_tv);
	}

}
