/*
 * Shows one purchase-intention record: onCreate reads the record id from the "id" intent extra,
 * builds fixed form rows, then PurchaseDetailTask reports back through purchaseDetailHandler. That
 * handler stores the PurchaseBean and calls setData, which fills the rows and inserts device rows,
 * the processing-track list and the action buttons into body. The buttons open
 * ProgressFeedbackActivity or EditSupportActivity for the same id. Device rows open
 * DeviceDetailActivity once location permission is granted.
 */
package com.cyvonia.blld.android.company.module.purchase.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.purchase.task.PurchaseDetailTask;
import com.cyvonia.blld.android.company.module.repair.activity.ProgressFeedbackActivity;
import com.cyvonia.blld.android.company.module.repair.adapter.TrackAdapter;
import com.cyvonia.blld.android.company.module.repair.view.TopTrackView;
import com.cyvonia.blld.android.company.module.support.activity.EditSupportActivity;
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FormBtnView;
import com.cyvonia.blld.android.company.widget.FormDoubleBtnView;
import com.cyvonia.blld.android.company.widget.FormEnterView;
import com.cyvonia.blld.android.company.widget.FormTextView;
import com.cyvonia.blld.android.company.file.view.ForScrollListView;
import com.ysbing.ypermission.PermissionManager;

import java.util.Date;
import java.util.List;

/**
 * 申购意向详情界面
 */

public class PurchaseDetailActivity extends NavigationBaseActivity implements JsonConst, ConstantField{
	//主进度视图
	private TopTrackView topTrackView;
	//申购意向单号
	private FormTextView codeView;
	//提交人
	private FormTextView nameView;
	//提交时间
	private FormTextView timeView;
	//项目
	private FormTextView projectView;
	//客户
	private FormTextView companyView;
	//作业令号
	private FormTextView booknumberView;
	//备注
	private FormTextView remarkView;
	//联系人
	private FormTextView contactView;
	//电话
	private FormTextView phoneView;
	//申购意向ID
	private String purchaseID;
	//label宽度
	private int titleWidth;
	//详情响应
	private PurchaseBean purchaseBean;
	/**
	 * Stays null until setData finds at least one flow entry, so the top-track click handler
	 * checks it before scrolling.
	 */
	private ForScrollListView nestListView;
	private TrackAdapter trackAdapter;
	private BLApp app;
	private LayoutProportion lp;
	//单按钮点击
	private FormBtnView btnView;
	//双按钮
	private FormDoubleBtnView doubleBtnView;

	/**
	 * Location permissions requested by DeviceDetailListner before each device detail is opened.
	 */
	private String[] locperms = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//添加activity到栈管理
		ActivityCollector.addActivity(this);
		app = BLApp.getInstance();
		lp = app.getProportion();
		Intent intent=getIntent();
		purchaseID=intent.getStringExtra("id");
		// Order matters: initView creates btnView, doubleBtnView and topTrackView, which initEvent
		// then wires, and query runs last so setData always finds the rows already built.
		initTitle();
		initView();
		initEvent();
		query();
		//显示水印
		Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
	}

	/**
	 * Handles both outcomes of the task: what 0 carries a PurchaseBean and fills the form, what
	 * 101 carries a String passed to T.show. The mask shown by query is hidden first in every
	 * case, including unknown codes.
	 */
	private Handler purchaseDetailHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//关闭蒙板
			baffleLayer.setVisibility(View.GONE);
			switch (msg.what) {
				case 0:
					purchaseBean = (PurchaseBean) msg.obj;
					setData();
					break;
				case 101:
					T.show(PurchaseDetailActivity.this, (String)msg.obj);
					break;
				default:
					break;
			}
		}
	};

	private void query() {
		//显示蒙板
		baffleLayer.setVisibility(View.VISIBLE);
		PurchaseDetailTask purchaseDetailTask = new PurchaseDetailTask(this, purchaseDetailHandler, null);
		purchaseDetailTask.exe(purchaseID);
	}

	/**
	 * Runs once per successful response and only appends views to body, adding to the rows built
	 * by initView.
	 */
	private void setData(){
		if(purchaseBean != null) {
			topTrackView.setData(purchaseBean);
			codeView.setContent(purchaseBean.code);
			nameView.setContent(purchaseBean.name);
			// time is read as epoch milliseconds. Zero or a negative value leaves the field empty
			// instead of showing 1970.
			if (purchaseBean.time > 0) {
				String dateStr = StringUtil.SIMPLE_DATE_TIME.format(new Date(purchaseBean.time));
				timeView.setContent(dateStr);
			} else {
				timeView.setContent("");
			}
			projectView.setContent(purchaseBean.project);
			companyView.setContent(purchaseBean.company);
			booknumberView.setContent(purchaseBean.booknumber);
			// Each device adds two rows, inserted at 7 + i*2 and 8 + i*2. Assuming body holds only
			// the ten views from initView, index 7 is just after projectView. With two devices,
			// the rows land at 7, 8, 9 and 10, and remarkView moves to index 11.
			if (purchaseBean.devices != null && purchaseBean.devices.size() > 0) {
				int size = purchaseBean.devices.size();
				for (int i = 0; i < size; i++) {
					DeviceListBean bean = purchaseBean.devices.get(i);
					FormEnterView view = new FormEnterView(this, "设备", titleWidth);
					view.setContent(bean.name);
					// The arrow button and the row itself each get their own listener, both
					// carrying the same device id.
					view.setFirstBtnClick(new DeviceDetailListner(bean.id));
					view.setClick(new DeviceDetailListner(bean.id));
					FormTextView view1 = new FormTextView(this, "数量", titleWidth, false, true);
					view1.setContent(String.valueOf(bean.count));
					body.addView(view, 7 + i * 2);
					body.addView(view1, 8 + i * 2);
				}
			}
			remarkView.setContent(purchaseBean.remark);
			contactView.setContent(purchaseBean.contact);
			phoneView.setContent(purchaseBean.phone);
			if (purchaseBean.flows != null && purchaseBean.flows.size() > 0) {
				View space1 = new View(this);
				// A 14dp spacer. The same params object is reused for space2 below, so both
				// spacers have equal height.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(this, 14));
				space1.setLayoutParams(params);
				body.addView(space1);
				body.addView(new FormTextView(this, "处理过程", titleWidth, false, false));
				nestListView = new ForScrollListView(this);
				trackAdapter = new TrackAdapter(this, purchaseBean.flows);
				nestListView.setAdapter(trackAdapter);
				nestListView.setDividerHeight(0);
				body.addView(nestListView);
				View space2 = new View(this);
				space2.setLayoutParams(params);
				body.addView(space2);
			}
			//按钮显示控制
			if (BLApp.isPurchaseEdit) {
				switch (purchaseBean.state) {
					case 0:
						body.addView(btnView);
						break;
					case 1:
						body.addView(doubleBtnView);
						break;
					default:
						break;
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initEvent() {
		//后退监听
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		//进度反馈
		btnView.setClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goProgressFeedback();
			}
		});

		// doubleBtnView is always assigned in initView before this runs, so both of its click
		// handlers are always set.
		if (doubleBtnView != null) {
			//进度反馈
			doubleBtnView.setLeftClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goProgressFeedback();
				}
			});
			doubleBtnView.setRgihtClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goSupportOver();
				}
			});
		}

		//主进度图点击
		topTrackView.setTrackClickLitener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//滚动到进度跟踪视图位置
				if (nestListView != null) {
					// getTop is relative to the list's parent, which matches the scroll offset
					// when that parent is the scroll view's content.
					int top = nestListView.getTop();
					scrollView.smoothScrollTo(0, top);
				}
			}
		});
	}
	
	/**
	 * 进度反馈
	 */
	
	private void goProgressFeedback(){
		startActivity(new Intent(PurchaseDetailActivity.this, ProgressFeedbackActivity.class).putExtra("id", purchaseID).putExtra("funccode", "purchase"));
	}

	/**
	 * 申购意向处理完成
	 */
	private void goSupportOver() {
		// The finish screen needs fields copied from the loaded record, so it is blocked until the
		// detail response has arrived.
		if (purchaseBean == null){
			T.showLong(BLApp.getInstance(), "申购意向单数据尚未请求成功，请稍候再试");
			return;
		};
		Intent intent = new Intent(this, EditSupportActivity.class);
		SupportBean supportBean = new SupportBean();
		supportBean.recordId = purchaseID;
		// type 1 marks this SupportBean as built from a purchase-intention record. recordId
		// carries the purchase id.
		supportBean.type = 1;
		supportBean.code = purchaseBean.code;
		supportBean.company = purchaseBean.company;
		supportBean.booknumber = purchaseBean.booknumber;
		supportBean.project = purchaseBean.project;
		intent.putExtra("SUPPROT_BEAN",supportBean);
		startActivity(intent);
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the ACTION_DOWN half of the back key is consumed and finishes the activity. The
		// matching ACTION_UP and all other keys still reach the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void goBack(){
		finish();
	}
	
	private void initTitle() {
		title.setText("申购意向记录");
	}
	
	private void initView() {
        // Labels take 20% of the layout width. For example, a layoutW of 1080 gives 216 pixels for
        // every label in this screen.
        titleWidth = (int) (lp.layoutW * 0.2);
		//主进度view
		topTrackView = new TopTrackView(this, 1);
		codeView = new FormTextView(this, "申购意向单号", titleWidth,false,true);
		nameView = new FormTextView(this, "提交人", titleWidth,false,true);
		timeView = new FormTextView(this, "申购时间", titleWidth,false,true);
		companyView = new FormTextView(this, "客户", titleWidth,false,true);
		booknumberView = new FormTextView(this, "作业令号", titleWidth,false,true);
		projectView =  new FormTextView(this, "项目", titleWidth,false,true);
		remarkView = new FormTextView(this, "备注", titleWidth,false,true);
		contactView = new FormTextView(this, "联系人", titleWidth,false,true);
		phoneView = new FormTextView(this, "联系电话", titleWidth,false,true);
		btnView = new FormBtnView(this, "进度反馈", true);
		doubleBtnView = new FormDoubleBtnView(this, "进度反馈", "处理完成");
		// This add order fixes the child indexes that setData relies on when inserting device rows
		// at index 7 and beyond.
		body.addView(topTrackView);
		body.addView(codeView);
		body.addView(nameView);
		body.addView(timeView);
		body.addView(companyView);
		body.addView(booknumberView);
		body.addView(projectView);
		body.addView(remarkView);
		body.addView(contactView);
		body.addView(phoneView);
	}

	//点击事件
	private class DeviceDetailListner implements View.OnClickListener{

		/**
		 * Device id captured when the row is built, so each listener opens its own device.
		 */
		private String deviceid;

		public DeviceDetailListner(String id) {
			deviceid = id;
		}

		@Override
		public void onClick(View v) {
			// The device screen opens only from onPermissionGranted. If either location permission
			// is refused, a dialog from Helper.showGoSettingDlg is shown instead and nothing is
			// started.
			Helper.getPermission(BLApp.getInstance(), locperms, new PermissionManager.PermissionsListener() {
						@Override
						public void onPermissionGranted() {
							Intent intent = new Intent();
							intent.setClass(PurchaseDetailActivity.this, DeviceDetailActivity.class);
							intent.putExtra("deviceid", deviceid);
							startActivity(intent);
						}

						@Override
						public void onPermissionDenied(List<PermissionManager.NoPermission> permissionList) {
							super.onPermissionDenied(permissionList);
							Helper.showGoSettingDlg(PurchaseDetailActivity.this, permissionList);
						}
					}
			);
		}
	}
}
