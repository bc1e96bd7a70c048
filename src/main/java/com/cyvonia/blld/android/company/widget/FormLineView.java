/*
 * A form separator row whose whole content comes from inflating the customform_plugin_line layout
 * into this view in the constructor.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;

/**
 * 大表单分隔线控件
 */
public class FormLineView extends RelativeLayout {

	private Context mContext;
	private BLApp app;

	private RelativeLayout item;
	private LayoutProportion lp;

	public FormLineView(Context context) {
		super(context);
		mContext = context;
		app = BLApp.getInstance();
		lp = app.getProportion();

		initView();
	}
	
	private void initView() {
		// Passing this as the parent attaches the inflated content directly and returns this view,
		// so item refers to this view itself.
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_line, this);
	}

}
