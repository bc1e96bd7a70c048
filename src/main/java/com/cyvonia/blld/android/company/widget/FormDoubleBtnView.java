/*
 * A form bar with two text buttons: the constructor inflates the layout into this view and labels
 * both buttons, after which callers attach click handlers through the two setters.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;

/**
 * 大表单双按钮栏
 */
public class FormDoubleBtnView extends RelativeLayout {

	private Context mContext;

	private RelativeLayout item;
	private TextView leftBtn,rightBtn;
	private String leftTitle,rightTitle;

	public FormDoubleBtnView(Context context, String leftTitle,String rightTitle) {
		super(context);
		mContext = context;
		this.leftTitle = leftTitle;
		this.rightTitle = rightTitle;

		initView();
	}

	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_doublebtn, this);


		leftBtn = (TextView) item.findViewById(R.id.left_btn);
		rightBtn = (TextView) item.findViewById(R.id.right_btn);

		leftBtn.setText(leftTitle);
		rightBtn.setText(rightTitle);
	}

	/**
	 * Valid only after construction, since the buttons are found in initView; a later call
	 * replaces the earlier listener.
	 */
	public void setLeftClick(OnClickListener onClick_left){
		leftBtn.setOnClickListener(onClick_left);
	}

	public void setRgihtClick(OnClickListener onClick_right){
		rightBtn.setOnClickListener(onClick_right);
	}


}
