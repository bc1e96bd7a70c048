/*
 * Shows a list of production lines by adding one ProdlineItemView per entry into an inflated
 * container; only the first row is asked to show the section title.
 */
package com.cyvonia.blld.android.company.module.project.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;

import java.util.ArrayList;

public class ProdlinesView extends RelativeLayout {
	private Context mContext;
	private RelativeLayout item;
	private LinearLayout container;

	public ProdlinesView(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}

	public void setData(ArrayList<SimpleData> dataList) {
		// Old rows are cleared first, so repeated calls replace rows rather than append them; a
		// null or empty list then hides the whole block.
		container.removeAllViews();
		if (dataList != null && dataList.size() > 0) {
			setVisibility(View.VISIBLE);
			int size = dataList.size();
			for (int i = 0; i < size; i++) {
				ProdlineItemView itemView = new ProdlineItemView(mContext);
				// Rows for entries without a name hide themselves, so if the first entry is blank
				// the title never shows.
				itemView.setData(dataList.get(i), i == 0);
				container.addView(itemView);
			}
		} else {
			setVisibility(View.GONE);
		}
	}

	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.customform_plugin_prodlines, this);
		container = (LinearLayout) item.findViewById(R.id.prodlines_container);
	}

}
