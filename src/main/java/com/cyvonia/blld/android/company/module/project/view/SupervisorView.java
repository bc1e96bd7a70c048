/*
 * A titled block listing supervisors: the constructor fixes the title text and its width, and
 * setData fills a container with one SupervisorItemView per user, telling the final one it is
 * last.
 */
package com.cyvonia.blld.android.company.module.project.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;

import java.util.ArrayList;

public class SupervisorView extends RelativeLayout {
	private Context mContext;
	private RelativeLayout item;
	private TextView tv_title;
	private LinearLayout container;
	private int titleWidth;
	private String title;

	public SupervisorView(Context context, String title, int titleWidth) {
		super(context);
		this.mContext = context;
		// Both fields are assigned before initView, which applies them to the title label.
		this.title = title;
		this.titleWidth = titleWidth;
		initView();
	}

	public void setData(ArrayList<UserBean> dataList) {
		// Clearing first keeps repeated calls from stacking rows; a null or empty list hides the
		// block.
		container.removeAllViews();
		if (dataList != null && dataList.size() > 0) {
			setVisibility(View.VISIBLE);
			int size = dataList.size();
			for (int i = 0; i < size; i++) {
				SupervisorItemView itemView = new SupervisorItemView(mContext,
						i == size - 1);
				itemView.setData(dataList.get(i));
				container.addView(itemView);
			}
		} else {
			setVisibility(View.GONE);
		}
	}

	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.customform_plugin_supervisors, this);
		tv_title = (TextView) item.findViewById(R.id.surpervisor_title_tv);
		tv_title.setText(title);

		// The width is written in pixels into the label's existing layout params while still in
		// the constructor, before the view is laid out.
		tv_title.getLayoutParams().width = titleWidth;

		container = (LinearLayout) item.findViewById(R.id.surpervisor_container);
	}

}
