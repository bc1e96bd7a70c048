/*
 * Renders purchase requests as rows of an XListView, inflating the shared repair item layout once
 * per recycled row and caching its views in a Holder. getView fills the title, a state label, one
 * text line per device, the project, an optional customer line and the request time. It then picks
 * the action buttons from the state and the BLApp permission flags. Tapping a row opens the
 * purchase detail screen. The buttons open progress feedback, a prefilled new support form or the
 * support detail, through two listener classes that capture the row's id. setList swaps in a new
 * list and ends the list view's refresh and load-more indicators.
 */
package com.cyvonia.blld.android.company.module.purchase.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.repair.activity.ProgressFeedbackActivity;
import com.cyvonia.blld.android.company.module.support.activity.EditSupportActivity;
import com.cyvonia.blld.android.company.module.support.activity.SupportDetailActivity;
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
import com.cyvonia.blld.android.company.picture.view.NoScrollGrid;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;
import com.cyvonia.blld.android.company.widget.page.BasePageListFragment;

import java.util.ArrayList;
import java.util.Date;

public class PurchaseListAdapter extends BaseAdapter {
	private Context mContext;
	private XListView mListView;

	private ArrayList<PurchaseBean> purchaseBeans = new ArrayList<>();

	private Handler mHandler;
	private int fivedp;
	public boolean isOnTotalModel;
	private BasePageListFragment.OnEmptyList onEmptyList;

	public PurchaseListAdapter(Context context, Handler mHandler,
							   ArrayList<PurchaseBean> purchaseBeans, XListView mListView,
							   BasePageListFragment.OnEmptyList onEmptyList) {
		mContext = context;
		this.mHandler = mHandler;
		this.mListView = mListView;
		// Keeps the caller's list reference rather than a copy, so items the fragment appends to
		// that same list appear after notifyDataSetChanged.
		this.purchaseBeans = purchaseBeans;
		this.onEmptyList = onEmptyList;

		// 5 dp converted to pixels once here; addDeviceCountView uses it as the gap above every
		// device line after the first.
		fivedp = DensityUtil.dip2px(mContext, 5);
	}

	@Override
	public int getCount() {
		return purchaseBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return purchaseBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A null list is ignored entirely, which also leaves the refresh and load-more indicators
	 * running; a non-null list replaces the reference, redraws and stops both.
	 */
	public void setList(ArrayList<PurchaseBean> list) {
		if (list != null) {
			purchaseBeans = null;
			purchaseBeans = list;
			notifyDataSetChanged();
			mListView.stopLoadMore();
			mListView.stopRefresh();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_repair_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();

		// Every field below is set, or explicitly hidden, on each bind because a recycled row
		// still shows the previous item's values.
		final PurchaseBean purchaseBean = purchaseBeans.get(position);

		holder.tvTitle.setText(purchaseBean.title);
		holder.tvState.setText(getStateStr(purchaseBean.state,
				purchaseBean.appraise));

		addDeviceCountView(holder.deviceCountLay, purchaseBean);
		// The description view in the shared layout is always hidden for purchases.
		holder.tvDesc.setVisibility(View.GONE);
		holder.tvProject.setText("项目：" + purchaseBean.project);
		// The customer line is hidden rather than left alone when company is empty, so a recycled
		// row cannot keep another item's customer.
		if (StringUtil.isNotEmpty(purchaseBean.company)) {
			holder.tvCompany.setVisibility(View.VISIBLE);
			holder.tvCompany.setText("客户：" + purchaseBean.company);
		} else
			holder.tvCompany.setVisibility(View.GONE);
		// time is epoch milliseconds; a bean with time 0 shows the 1970 epoch date in the device's
		// time zone.
		holder.tvTime
				.setText("申购时间："
						+ StringUtil.SIMPLE_DATE_TIME.format(new Date(
						purchaseBean.time)));

		// A new listener is attached on every bind, capturing this position's bean, so a recycled
		// row opens the item it currently shows.
		holder.bgLay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, PurchaseDetailActivity.class);
				it.putExtra("id", purchaseBean.id);
				it.putExtra("function", "purchase");
				mContext.startActivity(it);
			}
		});

		// Each case sets every button's visibility because rows are recycled. A state outside 0–2
		// hides the button row.
		switch (purchaseBean.state) {
			// Pending: only tvHandleOver is used, relabelled as progress feedback, and only when
			// BLApp.isPurchaseEdit is set.
			case 0:
				// 未处理
				holder.btnsLay.setVisibility(View.VISIBLE);
				holder.tvProgress.setVisibility(View.GONE);
				if (BLApp.isPurchaseEdit) {
					holder.tvHandleOver.setVisibility(View.VISIBLE);
					holder.tvHandleOver.setText("进度反馈");
					holder.tvHandleOver
							.setOnClickListener(new ProgressFeedbackListener(
									purchaseBean.id));
				} else
					holder.tvHandleOver.setVisibility(View.GONE);
				break;
			// In progress: with edit permission both buttons show, progress feedback on tvProgress
			// and the handle-over action, which opens a new support form, on tvHandleOver.
			case 1:
				holder.btnsLay.setVisibility(View.VISIBLE);
				if (BLApp.isPurchaseEdit) {
					holder.tvProgress.setVisibility(View.VISIBLE);
					holder.tvHandleOver.setVisibility(View.VISIBLE);
					holder.tvHandleOver.setText("处理完成");
					holder.tvProgress
							.setOnClickListener(new ProgressFeedbackListener(
									purchaseBean.id));
					holder.tvHandleOver.setOnClickListener(new HandleOverListener(
							purchaseBean.id, true, purchaseBean));
				} else {
					holder.tvProgress.setVisibility(View.GONE);
					holder.tvHandleOver.setVisibility(View.GONE);
				}
				break;
			// Handled: tvHandleOver opens the existing support record instead, shown only when
			// BLApp.isService is set.
			case 2:
				holder.btnsLay.setVisibility(View.VISIBLE);
				holder.tvProgress.setVisibility(View.GONE);
				if (BLApp.isService) {
					holder.tvHandleOver.setVisibility(View.VISIBLE);
					holder.tvHandleOver.setText("售后服务单");
					holder.tvHandleOver.setOnClickListener(new HandleOverListener(
							purchaseBean.id, false, purchaseBean));
				} else
					holder.tvHandleOver.setVisibility(View.GONE);
				break;
			default:
				holder.btnsLay.setVisibility(View.GONE);
				break;
		}

		return convertView;
	}

	/**
	 * Rebuilds the device lines on each bind, for example two devices "Pump" with count 3 and
	 * "Valve" with count 1 give "Pump * 3" then "Valve * 1" with fivedp above the second; with no
	 * devices the container is only hidden, not cleared.
	 */
	private void addDeviceCountView(LinearLayout container,
									PurchaseBean purchaseBean) {
		if (purchaseBean.devices != null && purchaseBean.devices.size() > 0) {
			container.removeAllViews();
			container.setVisibility(View.VISIBLE);
			int i = 0;
			for (DeviceListBean deviceListBean : purchaseBean.devices) {
				TextView tv = new TextView(mContext);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				tv.setTextColor(Color.parseColor("#A5000000"));
				if (i != 0)
					tv.setPadding(0, fivedp, 0, 0);
				tv.setText(deviceListBean.name + " * " + deviceListBean.count);
				container.addView(tv);
				i++;
			}
		} else
			container.setVisibility(View.GONE);
	}

	/**
	 * Caches the views found in the shared repair item layout so getView looks each one up once
	 * per inflated row.
	 */
	public class Holder {
		private TextView tvProgress, tvHandleOver, tvTitle, tvState, tvDesc,
				tvCompany, tvProject, tvTime;
		private NoScrollGrid photoGrid;
		private RelativeLayout bgLay, btnsLay;
		private LinearLayout deviceCountLay;

		public Holder(View v) {
			bgLay = (RelativeLayout) v.findViewById(R.id.repair_content_lay);
			btnsLay = (RelativeLayout) v.findViewById(R.id.repair_btns);
			deviceCountLay = (LinearLayout) v.findViewById(R.id.device_count_container);
			tvProgress = (TextView) v.findViewById(R.id.repair_progressfeedback);
			tvHandleOver = (TextView) v.findViewById(R.id.repair_handleover);

			tvTitle = (TextView) v.findViewById(R.id.repair_title);
			tvState = (TextView) v.findViewById(R.id.repair_state);
			tvDesc = (TextView) v.findViewById(R.id.repair_desc);
			tvCompany = (TextView) v.findViewById(R.id.repair_company);
			tvProject = (TextView) v.findViewById(R.id.repair_project);
			tvTime = (TextView) v.findViewById(R.id.repair_time);
			photoGrid = (NoScrollGrid) v.findViewById(R.id.list_item_grid);
			// A transparent selector keeps the grid from drawing a highlight when pressed.
			photoGrid.setSelector(new ColorDrawable(0));
		}
	}

	/**
	 * Maps states 0, 1 and 2 to their labels; any other state yields an empty string.
	 */
	private String getStateStr(int state, boolean appraisal) {

		switch (state) {
			case 0:
				return "待处理";
			case 1:
				return "处理中";
			case 2:
				return "已处理";
		}

		return "";
	}

	/**
	 * Opens progress feedback for one record, passing its id and the funccode "purchase".
	 */
	private class ProgressFeedbackListener implements View.OnClickListener {
		private String id;

		public ProgressFeedbackListener(String id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			Intent itProgressFeedback = new Intent(mContext,
					ProgressFeedbackActivity.class);
			itProgressFeedback.putExtra("id", id);
			itProgressFeedback.putExtra("funccode", "purchase");
			mContext.startActivity(itProgressFeedback);
		}

	}

	/**
	 * isAdd picks the screen: true opens EditSupportActivity with a SupportBean prefilled from the
	 * purchase, false opens SupportDetailActivity with only the record id and type.
	 */
	private class HandleOverListener implements View.OnClickListener {

		private boolean isAdd;
		private String id;
		private PurchaseBean purchaseBean;

		public HandleOverListener(String id, boolean isAdd,
								  PurchaseBean purchaseBean) {
			this.id = id;
			this.isAdd = isAdd;
			this.purchaseBean = purchaseBean;
		}

		@Override
		public void onClick(View v) {

			if (isAdd) {
				Intent it = new Intent(mContext, EditSupportActivity.class);
				SupportBean bean = new SupportBean();
				bean.recordId = id;
				bean.type = 1;
				bean.code = purchaseBean.code;
				bean.company = purchaseBean.company;
				bean.booknumber=purchaseBean.booknumber;
				bean.project=purchaseBean.project;
				// The receiving activity must read the bean under this exact key, "SUPPROT_BEAN".
				it.putExtra("SUPPROT_BEAN", bean);
				mContext.startActivity(it);
			} else {
				Intent it = new Intent(mContext, SupportDetailActivity.class);
				SupportBean bean = new SupportBean();
				bean.recordId = id;
				bean.type = 1;
				it.putExtra("SUPPROT_BEAN", bean);
				mContext.startActivity(it);
			}
		}
	}

}
