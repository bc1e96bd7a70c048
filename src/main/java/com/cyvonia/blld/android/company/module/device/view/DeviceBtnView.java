/*
 * Builds a two-button row by inflating a layout into this view, labelling the buttons with titles
 * passed to the constructor and sizing each to a fixed share of the app-wide layout width. The
 * left title and left click handler go to the purchase button, the right ones to the repair
 * button. Callers attach click handlers after construction.
 */
package com.cyvonia.blld.android.company.module.device.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;

/**
 * 左右两个按钮
 *
 */
public class DeviceBtnView extends RelativeLayout{
	private RelativeLayout item;
	private Context mContext;
	private LinearLayout repair_btn;
	private LinearLayout purchase_btn;
	private ImageView  repair_img;
	private ImageView  purchase_img;
	private TextView repair_tv;
	private TextView  purchase_tv;
	private String leftBtnTitle;
	private String rightBtnTitle;
	private BLApp app;
	private LayoutProportion lp;
	public DeviceBtnView(Context context,String leftBtnTitle, String rightBtnTitle) {
		  super(context);
		  this.mContext=context;
		  app = BLApp.getInstance();
		  lp = app.getProportion();
		  // The titles must be stored before initView runs, because initView reads them.
		  this.leftBtnTitle = leftBtnTitle;
		  this.rightBtnTitle = rightBtnTitle;
	      initView();
	}
	
	
	/**
	 * Inflating with this as the root attaches the layout to this view, so item is this view
	 * itself and the lookups search the inflated children.
	 */
	private void initView() {
		item = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.device_btn_view, this);
		repair_btn=(LinearLayout)item.findViewById(R.id.repair_btn);
		purchase_btn=(LinearLayout)item.findViewById(R.id.purchase_btn);
		repair_img=(ImageView)item.findViewById(R.id.repair_img);
		purchase_img=(ImageView)item.findViewById(R.id.purchase_img);
		repair_tv=(TextView)item.findViewById(R.id.repair_tv);
		purchase_tv=(TextView)item.findViewById(R.id.purchase_tv);
		purchase_tv.setText(leftBtnTitle);
		repair_tv.setText(rightBtnTitle);
		ViewGroup.LayoutParams param1 = repair_btn.getLayoutParams();
		// Each button takes 37.3% of the layout width, e.g. a layoutW of 1080 gives (int) 402.84 =
		// 402 px; together they leave about a quarter of the width for spacing.
		param1.width = (int) (lp.layoutW * 0.373);
		ViewGroup.LayoutParams param2 = purchase_btn.getLayoutParams();
		param2.width = (int) (lp.layoutW * 0.373);
	}
	
	
	/**
	 * The left button is the purchase button, matching the leftBtnTitle label set in initView.
	 */
	public void setLeftBtnClicK(OnClickListener clickListener) {
		purchase_btn.setOnClickListener(clickListener);
	}
	
	public void setRightBtnClicK(OnClickListener clickListener) {
		repair_btn.setOnClickListener(clickListener);
	}
	
	
}
