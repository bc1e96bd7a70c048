/*
 * Shows a device's working-day and maintenance status: it inflates a layout of two panels, sizes
 * both icons from the app-wide layout height, and fills them from a DeviceInfo in setData.
 * workState picks whether the working-day panel is shown at all. maintenanceState picks the
 * maintenance background. maintenanceDay picks whether the day count is shown and tinted. setData
 * only hides views and never makes them visible again.
 */
package com.cyvonia.blld.android.company.module.device.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.device.bean.DeviceInfo;
import com.cyvonia.blld.android.company.utils.StringUtil;

/**
 *状态图标
 *
 */
public class MaintenancView extends RelativeLayout{
	private RelativeLayout item;
	private Context mContext;
	private TextView workday_tv;//工作天数描述
	private TextView workdy_num_tv;//工作天数値
	private TextView maintenance_tv;//保养
	private TextView maintenance_tip_tv;//维修提示语
	private TextView maintenance_num_tv;//提醒保养数值
	private TextView day_tv;//提醒保养 "天"
	private TextView maintenance_day_tv;//保养“天”
	private ImageView maintenance_img;//logo2
	private ImageView workday_img;//logo1
	private BLApp app;
	private LayoutProportion lp;
	private RelativeLayout maintenance_lay;
	private RelativeLayout workday_lay;
	private RelativeLayout center_lay;
	public MaintenancView(Context context) {
		  super(context);
		  this.mContext=context;
		  app = BLApp.getInstance();
		  lp = app.getProportion();
	      initView();
	}
	
	public void setData(DeviceInfo info){
		workday_tv.setText(info.workTitle);
		maintenance_tv.setText(info.maintenanceTitle);
        // 工作天数
		if (info.workState == 0) {
			// A workState of 0 means no working days: the centre area and the maintenance panel
			// are removed, the "day" unit is hidden, and the inactive icon and background are
			// used. No day counts are written.
			day_tv.setVisibility(View.INVISIBLE);
			center_lay.setVisibility(View.GONE);
			workday_img.setBackgroundResource(R.drawable.workday_no_icon);
			workday_lay.setBackgroundResource(R.drawable.workday_bg1);
			maintenance_lay.setVisibility(View.GONE);
		} else {
			workday_lay.setBackgroundResource(R.drawable.workday_bg);
			workdy_num_tv.setText("" + info.workDay);

			// 保养天数
			switch (info.maintenanceState) {
			// States 1 and 3 always tint the count with #AB0000. States 0 and 2 tint it only when
			// 1 to 30 days remain, e.g. 30 tints and 31 does not. State 4 changes only the
			// background. Any other value leaves the background unchanged.
			case 1:
				maintenance_lay.setBackgroundResource(R.drawable.maintenanday_bg1);
				maintenance_num_tv.setTextColor(Color.parseColor("#AB0000"));
				break;
			case 2:
				maintenance_lay.setBackgroundResource(R.drawable.maintenanday_bg2);
				if(info.maintenanceDay<=30&&info.maintenanceDay>0){
					maintenance_num_tv.setTextColor(Color.parseColor("#AB0000"));
				}
				break;
			case 3:
				maintenance_lay.setBackgroundResource(R.drawable.maintenanday_bg3);
				maintenance_num_tv.setTextColor(Color.parseColor("#AB0000"));
				break;
			case 4:
				maintenance_lay.setBackgroundResource(R.drawable.maintenanday_bg4);
				break;
			case 0:
				maintenance_lay.setBackgroundResource(R.drawable.maintenanday_bg);
				if(info.maintenanceDay<=30&&info.maintenanceDay>0){
					maintenance_num_tv.setTextColor(Color.parseColor("#AB0000"));
				}
				break;
			default:
				break;
			}
			// The count and its "day" unit are shown only for a positive count outside state 4.
			// Otherwise just the unit is hidden, and the count view keeps whatever text it had.
			if(info.maintenanceDay>0&&info.maintenanceState!=4){
				maintenance_num_tv.setText("" + info.maintenanceDay);
			}else{
				maintenance_day_tv.setVisibility(View.INVISIBLE);
			}
			
		}
		// A missing or empty tip removes its text view from the layout instead of showing blank
		// text.
		if(StringUtil.isNotEmpty(info.maintenancetip)){
			maintenance_tip_tv.setText(info.maintenancetip);
		}else{
			maintenance_tip_tv.setVisibility(View.GONE);
		}
		
	}
	
	private void initView() {
		item = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.maintenance_view, this);
		workday_lay=(RelativeLayout)item.findViewById(R.id.workday_lay);
		maintenance_lay=(RelativeLayout)item.findViewById(R.id.maintenance_lay);
		center_lay=(RelativeLayout)item.findViewById(R.id.center_lay);
		workday_tv=(TextView)item.findViewById(R.id.workday_tv);
		workdy_num_tv=(TextView)item.findViewById(R.id.workdy_num_tv);
		maintenance_tv=(TextView)item.findViewById(R.id.maintenance_tv);
		maintenance_num_tv=(TextView)item.findViewById(R.id.maintenance_num_tv);
		maintenance_tip_tv=(TextView)item.findViewById(R.id.maintenance_tip_tv);
		day_tv=(TextView)item.findViewById(R.id.day_tv);
		maintenance_day_tv=(TextView)item.findViewById(R.id.maintenance_day_tv);
		maintenance_img=(ImageView)item.findViewById(R.id.maintenance_img);
		workday_img=(ImageView)item.findViewById(R.id.workday_img);
		// param1 and param2 are the same LayoutParams object, so height and width both go to
		// maintenance_img.
		ViewGroup.LayoutParams param1 = maintenance_img.getLayoutParams();
		// The icon height is 10% of the layout height and the width keeps a 132:117 ratio, e.g.
		// layoutH 1920 gives a height of 192 and a width of (int) 216.6 = 216.
		param1.height = (int) (lp.layoutH * 0.1);
		ViewGroup.LayoutParams param2 = maintenance_img.getLayoutParams();
		param2.width = (int) (lp.layoutH * 0.1*132/117);
		
		ViewGroup.LayoutParams param3 = workday_img.getLayoutParams();
		param3.height = (int) (lp.layoutH * 0.1);
		ViewGroup.LayoutParams param4 = workday_img.getLayoutParams();
		param4.width = (int) (lp.layoutH * 0.1*132/117);
	}
	 
}
