/*
 * One supervisor row showing "name | position" and a phone number; the row built as last drops the
 * phone text's padding.
 */
package com.cyvonia.blld.android.company.module.project.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.utils.StringUtil;

public class SupervisorItemView extends RelativeLayout {
	private Context mContext;
	private RelativeLayout item;
	private TextView tv_title;
	private TextView tv_phone;
	private boolean isLast;

	public SupervisorItemView(Context context, boolean isLast) {
		super(context);
		this.mContext = context;
		// isLast must be set before initView, which reads it while building the row.
		this.isLast = isLast;
		initView();
	}

	public void setData(UserBean data) {
		if (data != null && StringUtil.isNotEmpty(data.name)) {
			setVisibility(View.VISIBLE);
			// E.g. name A and post Lead show as "A | Lead"; an empty post still leaves the
			// separator.
			tv_title.setText(data.name + " | " + data.post);
			tv_phone.setText(data.phone);
		} else {
			setVisibility(View.GONE);
		}
	}

	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.supervisors_item, this);
		tv_title = (TextView) item.findViewById(R.id.item_name);
		tv_phone = (TextView) item.findViewById(R.id.desc_tv);
		// Padding is only removed here, so whether a row counts as last is fixed at construction
		// and cannot change later.
		if (isLast) {
			tv_phone.setPadding(0, 0, 0, 0);
		}
	}

}
