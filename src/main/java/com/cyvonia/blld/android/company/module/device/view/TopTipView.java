/*
 * Shows a one-line maintenance reminder bar that starts hidden. setData shows or hides it from the
 * device's maintenance state and remaining days, and writes the title, day count and the unit "天".
 */
package com.cyvonia.blld.android.company.module.device.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.device.bean.DeviceInfo;

/**
 * 顶部保养提醒
 *
 */
public class TopTipView extends RelativeLayout{
	private RelativeLayout item;
	private Context mContext;
	private TextView tvTip;

	public TopTipView(Context context) {
		  super(context);
		  this.mContext=context;
	      initView();
	}
	
	public void setData(DeviceInfo info){
		// States 1 and 3 always show the bar. States 0 and 2 show it only for 1 to 30 days. State
		// 4 hides it. Other values leave the current visibility and text unchanged.
		switch (info.maintenanceState) {
		case 1:
		case 3:
			item.setVisibility(View.VISIBLE);
			// For example, title "保养" with 12 days gives "保养 12 天".
			tvTip.setText(info.maintenanceTitle + " " + info.maintenanceDay + " 天");
			break;
		case 0:
		case 2:
			if (info.maintenanceDay > 0&&info.maintenanceDay<=30) {
				item.setVisibility(View.VISIBLE);
				tvTip.setText(info.maintenanceTitle + " " + info.maintenanceDay
						+ " 天");
			}else{
				item.setVisibility(View.GONE);
			}
			break;
		case 4:
			item.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}
	
	private void initView() {
		item = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.top_tip_view, this);
		tvTip = (TextView)item.findViewById(R.id.tv_tip);
		// The bar stays hidden until setData finds a state that needs it.
		item.setVisibility(View.GONE);
	}

}
