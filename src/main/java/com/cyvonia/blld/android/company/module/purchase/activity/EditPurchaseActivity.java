/*
 * Lets a user build or edit a purchase request for devices that all belong to one project, then
 * submit it. The starting content comes from the launching intent: a scanned QR code is resolved
 * through DeviceBindInfoTask, a passed PurchaseBean or DeviceBindInfo is filled in directly, or a
 * bare id is loaded through PurchaseDetailTask. Devices added later by scanning or picking from a
 * list return through onActivityResult. Each added device gets a device row and a count row in
 * body. The devices list and devCountViewMap are kept in step so check and buildDevices can read
 * each device's count when the request is submitted.
 */
package com.cyvonia.blld.android.company.module.purchase.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.company.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.company.module.device.bean.DeviceBindInfo;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.device.task.DeviceBindInfoTask;
import com.cyvonia.blld.android.company.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.purchase.task.PurchaseDetailTask;
import com.cyvonia.blld.android.company.module.purchase.task.SubmitPurchaseTask;
import com.cyvonia.blld.android.company.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FormDoubleBtnView;
import com.cyvonia.blld.android.company.widget.FormEnterView;
import com.cyvonia.blld.android.company.widget.FormTextView;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditPurchaseActivity extends NavigationBaseActivity implements JsonConst, ConstantField {

	public static final String PURCHASE_BEAN = "purchase_bean";
	public static final String DEVICE_BIND_INFO = "device_bind_info";
	/**
	 * Requested before opening the scanner; locperms holds only the location pair and is requested
	 * before opening a device's detail page.
	 */
	private String[] perms = new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};
	private String[] locperms = new String[]{
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	private BLApp app;
	private LayoutProportion lp;
	private FormTextView projectTv;
	private FormEnterView addDeviceView;//添加设备
	private FormTextView remarkEt;//备注
	private FormTextView contactEt;//联系人
	private FormTextView phoneEt;//联系电话
	private FormDoubleBtnView doubleBtnView;

	private int titleWidth;
	private boolean isFromScan = true;// 是否扫一扫
	private String qrcode;
	private PurchaseBean purchaseBean;
	private String projectid;
	private DeviceBindInfo deviceBindInfo;//扫码返回的

	private String purchaseBeanId;

	/**
	 * Request codes that onActivityResult uses to tell a scan result from a list selection.
	 */
	private final int SCAN_ADD_DEVICE = 9700;//扫描添加设备
	private final int CHOOSE_ADD_DEVICE = 9701;// 选择添加设备
	private ArrayList<DeviceListBean> devices = new ArrayList<>();//设备列表
	/**
	 * Keyed by device id so removal, validation and buildDevices can find each device's count row;
	 * entries are added and removed together with the devices list.
	 */
	private HashMap<String, FormTextView> devCountViewMap = new HashMap<>();//设备id对应的数量View
	/**
	 * Set by each submit button before check runs, and read later in submitHandler once the submit
	 * result arrives.
	 */
	private boolean isSendChat;//是否点击了提交并联系售后

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
		app = BLApp.getInstance();
		lp = app.getProportion();
		// Overwrites the field's true initializer, so an intent without the extra counts as not
		// from a scan.
		isFromScan = getIntent().getBooleanExtra("isfromscan", false);
		qrcode = getIntent().getStringExtra("qrcode");
		purchaseBean = (PurchaseBean) getIntent().getSerializableExtra(PURCHASE_BEAN);
		deviceBindInfo = (DeviceBindInfo) getIntent().getSerializableExtra(DEVICE_BIND_INFO);
		purchaseBeanId = getIntent().getStringExtra("id");
		initTitle();
		initView();
		initEvent();
		Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
		// Sources are tried in a fixed order: a scanned code wins, then a passed bean, then bind
		// info, then an id to fetch. At most one of them is used.
		if (isFromScan && StringUtil.isNotEmpty(qrcode)) {//扫一扫进入的 qrcode获取设备
			getScanDevice();
		} else {
			if (purchaseBean != null) {//申购Bean
				setData();
			} else if (deviceBindInfo != null) {
				checkAddDevice(deviceBindInfo);
			} else if (StringUtil.isNotEmpty(purchaseBeanId)) {
				queryPurchaseById();
			}
		}
    }

	private void queryPurchaseById() {
		// The blocking layer stays up until purchaseDetailHandler hides it.
		baffleLayer.setVisibility(View.VISIBLE);
		new PurchaseDetailTask(this, purchaseDetailHandler, null).exe(purchaseBeanId);
	}

	/**
	 * 回填申购bean
	 */
	private void setData() {
		// Keeping the bean's id and project means a later submit carries this id, and new devices
		// must match this project.
		purchaseBeanId = purchaseBean.id;
		projectid = purchaseBean.projectid;
		projectTv.setContent(purchaseBean.project);
		if (purchaseBean.devices != null && purchaseBean.devices.size() > 0) {
			int size = purchaseBean.devices.size();
			for (int i = 0; i < size; i++) {
				DeviceListBean deviceListBean = purchaseBean.devices.get(i);
				// Goes straight to addDeviceAndCountView, so stored devices skip the empty-id and
				// duplicate checks that addDevice applies.
				addDeviceAndCountView(deviceListBean);
			}
		}
		remarkEt.setContent(purchaseBean.remark);
		contactEt.setContent(purchaseBean.contact);
		phoneEt.setContent(purchaseBean.phone);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 获取扫码设备
	 */
	private void getScanDevice() {
		if (StringUtil.isNotEmpty(qrcode)) {
			baffleLayer.setVisibility(View.VISIBLE);
			new DeviceBindInfoTask(this, queryHandler, null).query(qrcode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed child returns here before data is read, since data can be null in
		// that case.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case SCAN_ADD_DEVICE://扫码返回
				qrcode = data.getStringExtra("qrcode");
				if (StringUtil.isNotEmpty(qrcode)) {
					// The lookup result comes back through queryHandler, which passes it to
					// checkAddDevice.
					getScanDevice();
				}
				break;
			case CHOOSE_ADD_DEVICE://选择设备列表
				DeviceListBean device = (DeviceListBean) data.getSerializableExtra("device");
				if (device != null) {
					// With no project chosen yet, the first device fixes the project. A device
					// from another project is refused until every device is removed.
					if (StringUtil.isEmpty(projectid)) {//新增项目
						projectid = device.projectid;
						projectTv.setContent(device.project);
						addDevice(device);
					}else if (projectid.equals(device.projectid)){//只提交同一个项目的数据
						addDevice(device);
					}else {
						T.show(EditPurchaseActivity.this, "设备不属于同一个项目，请重新选择");
					}
				}
				break;
		}
	}

	/**
	 * 判断并添加设备
	 */
	private void checkAddDevice(DeviceBindInfo deviceBindInfo) {
		// The same project rule as the list branch of onActivityResult. A null projectid on the
		// incoming info fails equals and is refused.
		if (StringUtil.isEmpty(projectid)) {//新增项目
			projectid = deviceBindInfo.projectid;
			projectTv.setContent(deviceBindInfo.project);
			addDevice(deviceBindInfo);
		} else if (projectid.equals(deviceBindInfo.projectid)) {//同一个项目才能提交
			addDevice(deviceBindInfo);
		} else {
			T.show(EditPurchaseActivity.this, "设备不属于同一个项目，请重新选择");
		}
	}

	/**
	 * 添加设备
	 */
	private void addDevice(DeviceBindInfo deviceBindInfo) {
		if (StringUtil.isEmpty(deviceBindInfo.deviceId)) {
			T.show(this, "设备id为空");
			return;
		}
		// Only id and name are copied from the bind info. The duplicate test relies on
		// DeviceListBean's equals.
		DeviceListBean device = new DeviceListBean();
		device.id = deviceBindInfo.deviceId;
		device.name = deviceBindInfo.device;
		if (devices.contains(device)) {
			T.show(this, "扫描了重复的设备，请重新扫描");
			return;
		}
		addDeviceAndCountView(device);
	}

	/**
	 * 添加设备列表返回
	 *
	 * @param deviceListBean
	 */
	private void addDevice(DeviceListBean deviceListBean) {
		if (StringUtil.isEmpty(deviceListBean.id)) {
			T.show(this, "设备id为空");
			return;
		}
		// Duplicate detection depends on DeviceListBean's equals.
		if (devices.contains(deviceListBean)) {
			T.show(this, "选择了重复的设备，请重新选择");
			return;
		}
		addDeviceAndCountView(deviceListBean);
	}

	/**
	 * 选中的添加新的设备和对应的数量view
	 *
	 * @param device
	 */
	private void addDeviceAndCountView(DeviceListBean device) {
		devices.add(device);
		// The row's second button removes the device, and a tap on the row or its first button
		// opens the device detail page.
		FormEnterView concern = new FormEnterView(this, "设备", titleWidth, R.drawable.remove);
		concern.showSecondBtn(true);
		concern.setContent(device.name);
		concern.setFirstBtnClick(new DeviceDetailListner(device.id));
		concern.setClick(new DeviceDetailListner(device.id));
		concern.setSecondClick(new RemoveDeviceListener(device, concern));
		FormTextView count = new FormTextView(this, "数量", "请输入数量", titleWidth, 0);
		// A count of 0 or less leaves the field empty, so the user must type one before check
		// passes.
		if (device.count > 0) {
			count.setContent(String.valueOf(device.count));
		}
		devCountViewMap.put(device.id, count);
		// With n devices after the add, the pair goes at indexes 2n-1 and 2n. With the rows from
		// initView, the first device lands at 1 and 2 (right after the project row) and the second
		// at 3 and 4. The pairs stay together because a removal takes out both views.
		body.addView(concern, (devices.size() - 1) * 2 + 1);//设备
		body.addView(count, (devices.size() - 1) * 2 + 2);//数量
	}

	/**
	 * Holds the exact bean and view it was created with, so it removes only that row and its count
	 * row.
	 */
	private class RemoveDeviceListener implements View.OnClickListener {
		private DeviceListBean deviceListBean;
		private FormEnterView deviceView;

		public RemoveDeviceListener(DeviceListBean deviceListBean, FormEnterView deviceView) {
			this.deviceListBean = deviceListBean;
			this.deviceView = deviceView;
		}

		@Override
		public void onClick(View v) {
			devices.remove(deviceListBean);
			body.removeView(deviceView);
			body.removeView(devCountViewMap.get(deviceListBean.id));
			devCountViewMap.remove(deviceListBean.id);
			// Once the last device is gone, the project is cleared so a device from any project
			// can start a new request.
			if (devices.size() <= 0) {
				projectid = null;
				projectTv.setContent("");
			}
		}
	}

	/**
	 * 提交
	 */
	private void doSubmit() {
		// buildDevices writes the typed counts into the device beans before they are sent. The
		// result arrives in submitHandler.
		new SubmitPurchaseTask(this, submitHandler, null).exe(purchaseBeanId, projectid, buildDevices(), contactEt.getText().trim(), phoneEt.getText().trim(),
				remarkEt.getText().trim());
	}

	/**
	 * 检查设备列表
	 */
	private void check() {
		// An empty project also means no device was added, since the project is set with the first
		// device and cleared with the last.
		if (StringUtil.isEmpty(projectid)){
			T.showLong(this, "请选择设备");
			return;
		}
		if (devices != null && devices.size() > 0) {
			for (int i = 0; i < devices.size(); i++) {
				DeviceListBean deviceListBean = devices.get(i);
				FormTextView formTextView = devCountViewMap.get(deviceListBean.id);
				// A whole number above 0 is required; buildDevices parses it.
				if (formTextView != null && !isValidCount(formTextView.getText().trim())) {
					T.showLong(this, "请输入大于0的数量");
					return;
				}
			}
			// The remark is required, but contact and phone are not validated here.
			if (StringUtil.isEmpty(remarkEt.getText().trim())) {
				T.showLong(this, "请填写备注");
				return;
			}
			// The blocking layer is shown only after every check passes, and submitHandler hides
			// it.
			baffleLayer.setVisibility(View.VISIBLE);
			doSubmit();
		} else {
			T.showLong(this, "请选择设备");
		}

	}

	private boolean isValidCount(String text) {
		// The pattern rejects empty text, "0", signs and decimals but allows leading zeros, so
		// "007" passes.
		if (!text.matches("0*[1-9]\\d*")) {
			return false;
		}
		// The pattern alone allows values too large for an int. For example, "3000000000" matches
		// but makes parseInt throw, so it is rejected.
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void initEvent() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		doubleBtnView.setLeftClick(new View.OnClickListener() {//提交
			@Override
			public void onClick(View v) {
				isSendChat = false;
				check();
			}
		});
		// Both buttons run the same check and submit. Only the isSendChat flag differs, and it
		// changes what submitHandler does on success.
		doubleBtnView.setRgihtClick(new View.OnClickListener() {//提交并联系售后
			@Override
			public void onClick(View v) {
				isSendChat = true;
				check();
			}
		});
		addDeviceView.setFirstBtnClick(new ChooseDeviceListener());
		addDeviceView.setClick(new ChooseDeviceListener());
		addDeviceView.setSecondClick(new View.OnClickListener() {//扫码
			@Override
			public void onClick(View v) {
				// Permission is requested on the application context. The scanner opens only once
				// camera and location are granted, and its result comes back as SCAN_ADD_DEVICE.
				Helper.getPermission(BLApp.getInstance(), perms, new PermissionManager.PermissionsListener() {
					@Override
					public void onPermissionGranted() {
						Intent scanIntent = new Intent(EditPurchaseActivity.this, ScanQrCodeActivity.class);
						scanIntent.putExtra("function", "repair");
						scanIntent.putExtra("isscanadd", true);
						startActivityForResult(scanIntent, SCAN_ADD_DEVICE);
					}
					@Override
					public void onPermissionDenied(List<PermissionManager.NoPermission> permissionsDeniedForever) {
						super.onPermissionDenied(permissionsDeniedForever);
						Helper.showGoSettingDlg(EditPurchaseActivity.this, permissionsDeniedForever);
					}
				});
			}
		});

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back is consumed to close the screen. Other events, including the
		// back key-up, go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void goBack() {
		finish();
	}

	private void initTitle() {
		if (isFromScan){
			title.setText("扫码申购");
		}else {
			title.setText("申购");
		}
	}

	private void initView() {
		// Labels take a fifth of the layout width. For example, a layoutW of 1080 gives 216.
		titleWidth = (int)(lp.layoutW * 0.2);
		projectTv = new FormTextView(this, "项目", titleWidth, false, true);
		addDeviceView = new FormEnterView(this, "增加设备", titleWidth, R.drawable.scan_btn);
		addDeviceView.showSecondBtn(true);
		remarkEt = new FormTextView(this, "备注", "请输入备注", titleWidth, true);
		contactEt = new FormTextView(this, "联系人", "请输入联系人", titleWidth);
		phoneEt = new FormTextView(this, "联系电话", "请输入联系电话", titleWidth, 1);
		doubleBtnView = new FormDoubleBtnView(this, "提交", "提交并联系售后");
		// This order sets the body indexes that addDeviceAndCountView counts from when it inserts
		// device rows after the project row.
		body.addView(projectTv);
		body.addView(addDeviceView);
		body.addView(remarkEt);
		body.addView(contactEt);
		body.addView(phoneEt);
		body.addView(doubleBtnView);
	}

	private Handler purchaseDetailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The blocking layer is hidden before the result is checked, so it goes away whatever
			// the result code is.
			baffleLayer.setVisibility(View.GONE);
			switch (msg.what) {
				// 0 means success with a PurchaseBean in obj, and 101 means failure with a message
				// string in obj.
				case 0:// 成功
					purchaseBean = (PurchaseBean) msg.obj;
					setData();
					break;
				case 101://失败
					T.show(EditPurchaseActivity.this, (String) msg.obj);
					break;
			}
		}
	};

	private Handler queryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// A found device still has to pass the project and duplicate checks in
				// checkAddDevice.
				case 0:// 成功，添加扫到的设备
					DeviceBindInfo data = (DeviceBindInfo) msg.obj;
					checkAddDevice(data);
					break;
				case 101:
					T.show(EditPurchaseActivity.this, (String) msg.obj);
					break;
				// This code also carries a message string, which is shown the same way as a
				// failure.
				case 10000:
					T.show(EditPurchaseActivity.this, (String) msg.obj);
					break;
				default:
					break;
			}
			// Hidden after the switch, so every result code clears it, including the default case.
			baffleLayer.setVisibility(View.GONE);
		}
	};

	private Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			baffleLayer.setVisibility(View.GONE);
			switch (msg.what) {
				case 0:
					T.show(EditPurchaseActivity.this, "提交申购意向成功");
					// Both branches broadcast the refresh action and close every collected
					// activity. The chat branch only adds a second toast.
					if (isSendChat) {
						String text = (String) msg.obj;
						T.show(BLApp.getInstance(), "敬请期待");
						// 通知首页刷新
						Intent intent = new Intent("refresh_fragment_intent_filter");
						sendBroadcast(intent);
						// This closes this screen too, so nothing after the broadcast is expected
						// to run on it.
						ActivityCollector.finishall();
					} else {
						// 通知首页刷新
						Intent intent = new Intent("refresh_fragment_intent_filter");
						sendBroadcast(intent);
						ActivityCollector.finishall();
					}
					break;
				case 101:
					T.show(EditPurchaseActivity.this, (String) msg.obj);
					break;
				default:
					break;
			}

		}
	};

		private class ChooseDeviceListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				Intent chooseDeviceInent = new Intent();
				chooseDeviceInent.setClass(EditPurchaseActivity.this, DeviceListAcitivty.class);
				chooseDeviceInent.putExtra("select", true);
				// The list returns its pick as a "device" extra under CHOOSE_ADD_DEVICE.
				startActivityForResult(chooseDeviceInent, CHOOSE_ADD_DEVICE);
			}
		}

		/**
		 * 设备详情
		 */
		private class DeviceDetailListner implements View.OnClickListener {
			/**
			 * Captured when the row is built, so each row opens the detail page of its own device.
			 */
			private String deviceid;

			public DeviceDetailListner(String deviceid) {
				this.deviceid = deviceid;
			}

			@Override
			public void onClick(View v) {
				// The detail page opens only after location permission is granted. On denial a
				// dialog points the user to the settings.
				Helper.getPermission(BLApp.getInstance(), locperms, new PermissionManager.PermissionsListener() {
					@Override
					public void onPermissionGranted() {
						Intent deviceDetailIntent = new Intent();
						deviceDetailIntent.setClass(EditPurchaseActivity.this, DeviceDetailActivity.class);
						deviceDetailIntent.putExtra("deviceid", deviceid);
						startActivity(deviceDetailIntent);
					}
					@Override
					public void onPermissionDenied(List<PermissionManager.NoPermission> permissionsDeniedForever) {
						super.onPermissionDenied(permissionsDeniedForever);
						Helper.showGoSettingDlg(EditPurchaseActivity.this, permissionsDeniedForever);
					}
				});
			}
		}

	/**
	 * The count is written into the beans held in devices and the same list is returned, so the
	 * counts stay on those beans after submitting.
	 */
	private ArrayList<DeviceListBean> buildDevices() {// 提交设备列表，回填数量
		if (devices != null && devices.size() > 0) {
			for (int i = 0; i < devices.size(); i++) {
				DeviceListBean deviceListBean = devices.get(i);
				FormTextView formTextView = devCountViewMap.get(deviceListBean.id);
				if (formTextView != null && StringUtil.isNotEmpty(formTextView.getText())) {
					String text = formTextView.getText().trim();
					// check has already made sure this text parses as a positive int, so valueOf
					// does not throw when called from check's submit path.
					devices.get(i).count = Integer.valueOf(text);//数量
				}
			}
		}
		return devices;
	}

}
