/*
 * Feeds a list of function entries (FucBean) into item views, sizing each cell and icon from the
 * app-wide LayoutProportion and wiring taps to screens. getView inflates or reuses a view; the
 * Holder constructor sizes a new view once, and setView fills in the name, icon, click handler and
 * badge on every bind. A tap goes through ItemOnclick, which maps the bean's tag to an activity.
 * For the reset-password tag it instead launches a mini-program through DCUniMPSDK with a JSON
 * parameter object. The adapter keeps the caller's list reference rather than a copy.
 */
package com.cyvonia.blld.android.company.module.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.chat.activity.RecentActivity;
import com.cyvonia.blld.android.company.module.main.bean.FucBean;
import com.cyvonia.blld.android.company.module.main.utils.RedDotUtil;
import com.cyvonia.blld.android.company.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.company.module.purchase.activity.PurchaseFragmentActivity;
import com.cyvonia.blld.android.company.module.repair.activity.RepairFragmentActivity;
import com.cyvonia.blld.android.company.module.support.activity.SupportFragmentActivity;
import com.cyvonia.blld.android.company.utils.Helper;

import io.dcloud.feature.sdk.DCUniMPSDK;

import java.util.ArrayList;

import org.json.JSONObject;

public class FucAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<FucBean> fucList;
	private LayoutProportion proportion;
	
	/**
	 * A null list is replaced by an empty one, so getCount and setView never dereference null. The
	 * proportion is read once here and shared by every Holder and setView call.
	 */
	public FucAdapter(Context mContext, ArrayList<FucBean> fucList){
		this.mContext = mContext;
		this.fucList = fucList;
		if (this.fucList == null) {
			this.fucList = new ArrayList<FucBean>();
		}
		proportion = BLApp.getInstance().getProportion();
	}
	
	@Override
	public int getCount() {
		return fucList.size();
	}

	@Override
	public Object getItem(int position) {
		// Beans are not exposed through getItem; the position indexes the adapter's own list
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		// Recycled views already carry their Holder in the tag, so the sizing in the Holder
		// constructor runs once per inflated view while setView runs on every bind.
		if (view == null) {
			view = View.inflate(mContext, R.layout.item_fuc, null);
			holder = new Holder(view, position);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		setView(holder, position);
		return view;
	}

	private void setView(Holder holder, int position){
		FucBean fuc = fucList.get(position);
		if (fuc.getName() != null) {
			holder.fucNameTv.setText(fuc.getName());
		}
		// The name and icon are only set when present, so a recycled view keeps the previous
		// entry's values when a bean has no name or an icon id of 0.
		if (fuc.getIconID() > 0) {
			Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), fuc.getIconID());
			holder.fucIcon.setImageBitmap(bm);
		}
		// Only entries with a positive tag become clickable; gotoActivity switches on that same
		// tag.
		if (fuc.getTag() > 0) {
			holder.fucLay.setOnClickListener(new ItemOnclick(fuc));
		}
		// The badge is a square of 30% of the item height, e.g. itemH 200 gives 60 by 60 px;
		// RedDotUtil then configures it from the tag.
		ViewGroup.LayoutParams param = holder.badgeView.getLayoutParams();
		param.height = (int) (0.3 * proportion.itemH);
		param = holder.badgeView.getLayoutParams();
		param.width = (int) (0.3 * proportion.itemH);
		RedDotUtil.setBadgeParam(holder.badgeView, fuc.getTag());
	}
	
	class Holder{
		View itemLayout;
		RelativeLayout body;
		TextView badgeView,fucNameTv;
		ImageView fucIcon,dotImg;
		RelativeLayout fucLay;
		
		Holder(View view, int position){
			this.body = (RelativeLayout) view.findViewById(R.id.item_fuc);
			FucBean fuc = fucList.get(position);
			this.fucLay = (RelativeLayout) view.findViewById(R.id.fuc_lay);
			this.fucIcon = (ImageView) view.findViewById(R.id.fuc_icon);
			this.fucNameTv = (TextView) view.findViewById(R.id.fuc_name);
			this.badgeView = view.findViewById(R.id.red_dot_host);
			this.dotImg =  view.findViewById(R.id.img_red_dot);

			this.itemLayout = view;
			
			// The icon is a square half the item height; the cell is a third of the screen width
			// and 0.1882 of the layout height, e.g. screenW 1080 gives 360 px wide cells.
			ViewGroup.LayoutParams fucIconParam = this.fucIcon.getLayoutParams();
			fucIconParam.height = (int) (0.5 * proportion.itemH);
			fucIconParam = this.fucIcon.getLayoutParams();
			fucIconParam.width = (int) (0.5 * proportion.itemH);
			
	        ViewGroup.LayoutParams fucLayParam = this.fucLay.getLayoutParams();
	        fucLayParam.width = proportion.screenW / 3;
			fucLayParam = this.fucLay.getLayoutParams();
	        fucLayParam.height = (int)(0.1882 * proportion.layoutH);
		}
		
	}
	
	class ItemOnclick implements View.OnClickListener{
		FucBean fuc;
		public ItemOnclick(FucBean fuc){
			this.fuc = fuc;
		}
		@Override
		public void onClick(View view) {
			gotoActivity(fuc);		
		}
		
		private void gotoActivity(FucBean bean){
			Intent intent = new Intent();
			// Five tags map to activity classes, and RESETPWD opens the mini-program instead of an
			// activity.
			switch (bean.getTag()) {
			case ConstantField.MESSAGE:
				intent.setClass(mContext, MessageFragmentActivity.class);
				break;
			case ConstantField.REPAIR:
				intent.setClass(mContext, RepairFragmentActivity.class);
				break;
			case ConstantField.PURCHASE:
				intent.setClass(mContext, PurchaseFragmentActivity.class);
				break;
			case ConstantField.CHAT:
				intent.setClass(mContext, RecentActivity.class);
				break;
			case ConstantField.SERVICE:
				intent.setClass(mContext, SupportFragmentActivity.class);
				break;

			case ConstantField.RESETPWD:
				// 打开小程序中的重置密码功能
				try {
					// The JSON carries the current token, client type 2, the watermark text and a
					// function name. Any failure while building it or starting the mini-program is
					// caught and only logged.
					JSONObject param = new JSONObject();
					param.put("url", "https://app.example");
					param.put("token", HttpJson.getToken());
					param.put("clienttype", 2);
					param.put("watermarktext", Helper.getWaterMarkText());
					param.put("function","customresetpwd");
					DCUniMPSDK.getInstance().startApp(mContext,"__UNI__PLACEHOLDER",param);
				}catch (Exception e){
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
            // The reset-password case already opened its own screen, so only the other tags start
            // the prepared intent.
            if (bean.getTag()!=ConstantField.RESETPWD)
			mContext.startActivity(intent);
		}
	}

}
