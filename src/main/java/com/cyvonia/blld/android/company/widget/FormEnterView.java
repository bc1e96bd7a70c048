/*
 * A form row that leads to a detail screen, holding a title, a review text line and two square
 * buttons. Both constructors inflate the layout and size the widgets; the four-argument one also
 * sets the background of btn2, which is the view with id enter_btn_0, while btn1 is enter_btn_1.
 * Callers then attach handlers to the whole row or to either button, toggle the buttons, and set
 * or read the review text.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;

/**
 * 大表单进入详情页面跳转控件
 */
public class FormEnterView extends RelativeLayout {

	private Context mContext;
	private BLApp app;

	private RelativeLayout item;
	private String title;
	private int titleWidth;
	private LayoutProportion lp;

	private RelativeLayout bodylay;
	private TextView tv_title,tv_review;

	private LinearLayout btnLay;
	private Button btn1, btn2;

	public FormEnterView(Context context, String title, int titleWidth) {
		super(context);
		mContext = context;
		this.title = title;
		this.titleWidth = titleWidth;
		app = BLApp.getInstance();
		lp = app.getProportion();

		initView();
	}
	
	public FormEnterView(Context context, String title, int titleWidth, int drawable) {
		super(context);
		mContext = context;
		this.title = title;
		this.titleWidth = titleWidth;
		app = BLApp.getInstance();
		lp = app.getProportion();

		initView();
		
		btn2.setBackgroundResource(drawable);
	}
	
	
	/**
	 * Listens on the inflated root, which is this view itself because inflate was given this as
	 * the parent.
	 */
	public void setClick(OnClickListener onClick){
		item.setOnClickListener(onClick);
	}

	public void setFirstBtnClick(OnClickListener onClick){
		btn1.setOnClickListener(onClick);
	}
	public void setSecondClick(OnClickListener onClick){
		btn2.setOnClickListener(onClick);
	}
	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_enter, this);


		bodylay = (RelativeLayout)item.findViewById(R.id.enter_body_lay);

		btnLay = (LinearLayout)item.findViewById(R.id.enter_btn_lay);

		tv_title = (TextView) item.findViewById(R.id.enter_title_tv);
		tv_title.setText(title);

		btn2 = (Button)item.findViewById(R.id.enter_btn_0);
		btn1 = (Button)item.findViewById(R.id.enter_btn_1);

		tv_review = (TextView) item.findViewById(R.id.enter_review);

		tv_title.getLayoutParams().width = titleWidth;

		// Each button becomes a square 80 percent of lp.item_enter, truncated to int; for example,
		// an item_enter of 100 gives 80 by 80.
		btn2.getLayoutParams().height = (int) (lp.item_enter * 0.8);
		btn2.getLayoutParams().width = (int) (lp.item_enter * 0.8);
		btn1.getLayoutParams().height = (int) (lp.item_enter * 0.8);
		btn1.getLayoutParams().width = (int) (lp.item_enter * 0.8);
		

	}
	
	/**
	 * GONE rather than INVISIBLE, so a hidden button gives up its space in the row.
	 */
	public void showSecondBtn(boolean flag){
		if (flag)
			btn2.setVisibility(View.VISIBLE);
		else
			btn2.setVisibility(View.GONE);
	}
	public void showFirstBtn(boolean flag){
		if (flag)
			btn1.setVisibility(View.VISIBLE);
		else
			btn1.setVisibility(View.GONE);
	}
	public void setContent(String str){
		tv_review.setText(str);
	}
	public String getText(){
		return tv_review.getText().toString();
	}

}
