/*
 * Screen that binds a scanned QR code to a device record and edits that record's production line,
 * device, workshop, location, pictures and maintenance date. Initial data comes from the launching
 * intent's "data" extra, or else from a query keyed by the "qrcode" extra. Choices made on child
 * screens come back through onActivityResult. A submit button goes through check, which either
 * starts UploadPicService and waits for progress broadcasts in PicUploadReceiver, or calls submit
 * directly; submitHandler then handles the bind reply. The flags isUploading and isSubmitting are
 * shared by these paths: they make the broadcast path submit only once and block back navigation
 * while work is pending.
 */
package com.cyvonia.blld.android.company.module.device.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.config.PropertiesConfig;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.device.bean.DeviceBindInfo;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.device.task.DeviceBindInfoTask;
import com.cyvonia.blld.android.company.module.device.task.DeviceBindTask;
import com.cyvonia.blld.android.company.module.device.task.DeviceUnBindTask;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.company.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.service.UploadPicService;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FormBtnView;
import com.cyvonia.blld.android.company.widget.FormDateTimeView;
import com.cyvonia.blld.android.company.widget.FormEnterView;
import com.cyvonia.blld.android.company.widget.FormPicVideoView;
import com.cyvonia.blld.android.company.widget.FormTextView;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 设备绑定
 * 
 */
public class DeviceBindActivity extends NavigationBaseActivity implements JsonConst,ConstantField {

	private BLApp app;

	private RelativeLayout content;


	private FormTextView projectTv;


	private FormTextView companyTv;
	private FormTextView qrcodeTv;
	private FormEnterView prodLineTv;
	private FormEnterView deviceNameTv;
	private FormTextView locnumberTv;
	private FormEnterView workshopTv;
	private FormTextView locationTv;
	private FormPicVideoView picVideoView;
	private FormDateTimeView maintenDateTv;
	private FormBtnView subimtAndScanBtn;
	private FormBtnView subimtAndOutBtn;
	private FormBtnView cancelBtnView;

	private LayoutProportion lp;
	/**
	 * Storage permissions requested once in onCreate; if they are denied, a dialog pointing to
	 * settings is shown and the screen stays open.
	 */
	private String[] permissions = new String[] {
			"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };

	/**
	 * Record id sent as task.id: set from info.id, replaced by the chosen device's id on device
	 * selection, and cleared when the production line changes while a device is set.
	 */
	private String id;

	private String prodLineId;
	private String deviceId;
	private String workShopId;
	private String projectId;
	/**
	 * Comes from the intent; query only runs when it is non-empty, and it is also shown in
	 * qrcodeTv and sent with every bind.
	 */
	private String qrcode;
	/**
	 * Camera plus location, asked for after a successful bind with submitType 1, before opening
	 * the scanner.
	 */
	private String [] perms=new String[]{"android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
	/**
	 * Location only, asked for before opening the device detail screen.
	 */
	private String [] locperms=new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
	
	/**
	 * Kept after setData so that a later production-line change can reapply stored defaults
	 * through initLocData(info).
	 */
	private DeviceBindInfo info;
	
	/**
	 * Properties key for the JSON holding workshopid, workshop and location; save writes it and
	 * both initLocData overloads read it.
	 */
	private final String key="BLLD_BIND_INFO";
	/**
	 * These request codes share one switch with FormPicVideoView's picture codes in
	 * onActivityResult, so all of those values must stay distinct.
	 */
	private final int SELECT_DEVICE=0;
	private final int SELECT_WORKSHOP=1;
	private final int SELECT_PRODLINE=2;
	
	private ArrayList ids;
	/**
	 * List sent as task.pictures; check and PicUploadReceiver refresh it from picVideoView right
	 * before each submit.
	 */
	private ArrayList<PicInfo> pics=new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = BLApp.getInstance();
		lp = app.getProportion();
		// initView must run before setData or query, because setData writes into the form views it
		// creates.
		initTitle();
		initView();
		initEvent();
		Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
		qrcode=getIntent().getStringExtra("qrcode");
		info=(DeviceBindInfo)getIntent().getSerializableExtra("data");
		IntentFilter pic_upd_intentfilter = new IntentFilter("pic_update_progress_filter");
		Helper.registerAppReceiver(this, PicUploadReceiver, pic_upd_intentfilter);
		// Data passed in by the caller skips the network query; without it, the screen depends on
		// the qrcode extra being present.
		if(info!=null){
			setData(info);
		}else{
			query();
		}
		Helper.getPermission(BLApp.getInstance(), permissions,new PermissionManager.PermissionsListener() {
			@Override
			public void onPermissionGranted() {
			}

			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> list) {
				super.onPermissionDenied(list);
				Helper.showGoSettingDlg(DeviceBindActivity.this, list);
				
			}
		});
	}
	
	/**
	 * When qrcode is empty, nothing is requested and the form stays empty. Otherwise the overlay
	 * blocks input until queryHandler receives the reply.
	 */
	private void query() {
		if(StringUtil.isNotEmpty(qrcode)){
			baffleLayer.setVisibility(View.VISIBLE);
			DeviceBindInfoTask task=new DeviceBindInfoTask(this, queryHandler, null);
			task.query(qrcode);
		}
	}

	/**
	 * Receives upload progress for each picture. A missing "progress" extra defaults to 101, which
	 * is treated as failure: isUploading is cleared, the overlay is hidden and the user is asked
	 * to resubmit. Any other value submits only when this screen started an upload, no bind is in
	 * flight and every picture reports success. Example: with two new pictures, the first success
	 * broadcast finds isAllSuccess false and does nothing; the second one submits; later
	 * broadcasts see isSubmitting true and are ignored.
	 */
	private BroadcastReceiver PicUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	int pro = intent.getIntExtra("progress", 101);
        	String id = intent.getStringExtra("id");
        	String newId = intent.getStringExtra("newid");
        	boolean isVideoThumb = intent.getBooleanExtra("isvideothumb", false);
            if (picVideoView != null) {
            	picVideoView.updateStatus(isVideoThumb, id, pro, newId);
            }

            if (pro == 101) {
            	isUploading = false;
            	if (baffleLayer != null) {
            		baffleLayer.setVisibility(View.GONE);
				}
            	T.showLong(BLApp.getInstance(),"上传失败，请重新提交");
            	return;
            } else if(isUploading&&!isSubmitting&&picVideoView!=null&&picVideoView.isAllSuccess()){
            	pics=picVideoView.getAllPicVideos();
            	submit();
            }
        }
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(PicUploadReceiver);
	}
	
	/**
	 * Set in check and cleared on upload failure or on any bind reply; while it is true, goBack
	 * ignores back presses.
	 */
	private boolean isUploading = false;
	// True from submit until the bind reply arrives.
	private boolean isSubmitting = false;
	/**
	 * Needs a chosen device. Otherwise it shows a toast and returns before the overlay or flags
	 * change. If there are new pictures that have not all uploaded, it starts the upload service
	 * and the receiver submits later. Otherwise it submits at once. Example: with no new pictures
	 * the list size is 0, so submit runs immediately.
	 */
	private void check() {
		if (StringUtil.isEmpty(deviceId)) {
			T.show(this, "请选择设备");
			return;
		}
		baffleLayer.setVisibility(View.VISIBLE);
		isUploading = true;
		if (picVideoView.getNewPicInfoList().size() > 0 && !picVideoView.isAllSuccess()) {
			//上传图片
			Intent intent = new Intent();
			intent.setClass(DeviceBindActivity.this, UploadPicService.class);
			intent.putExtra("files", picVideoView.getNewPicInfoList());
			intent.putExtra("function", "projectdevice");
			startService(intent);
		}else {
			//没有新图片，直接提交
			pics=picVideoView.getAllPicVideos();
			submit();
		}
	}

	/**
	 * what 0 carries a DeviceBindInfo to display. what 101 carries an error message and closes the
	 * screen, because there is nothing to bind. Any other code only hides the overlay.
	 */
	private Handler queryHandler=new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			baffleLayer.setVisibility(View.GONE);
				switch (msg.what) {
				case 0:
					 info=(DeviceBindInfo)msg.obj;
					setData(info);
					break;
				case 101:
					T.showLong(BLApp.getInstance(),(String)msg.obj);
					finish();
					break;
				default:
					break;
				}
		}
	};
	
	/**
	 * Both flags and the overlay are cleared before the outcome is checked, so after a 101 error
	 * the user can press submit again.
	 */
	private Handler submitHandler=new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			isUploading = false;
			isSubmitting = false;
			baffleLayer.setVisibility(View.GONE);
				switch (msg.what) {
				case 0:
					// Stores the current workshop and location as defaults for the next binding
					// before the screen may close.
					save();
					T.show(DeviceBindActivity.this, "绑定成功");
					// The scanner opens only once camera and location are granted; on denial this
					// screen stays open with the settings dialog.
					if(submitType==1){
						Helper.getPermission(BLApp.getInstance(), perms,new PermissionManager.PermissionsListener() {
							@Override
							public void onPermissionDenied(List<PermissionManager.NoPermission> list) {
								super.onPermissionDenied(list);
								Helper.showGoSettingDlg(DeviceBindActivity.this, list);
							}

							@Override
							public void onPermissionGranted() {
								Intent intent=new Intent();
								intent.setClass(DeviceBindActivity.this, ScanQrCodeActivity.class);
								startActivity(intent);
								finish();
							}
						});
					
					}
					if(submitType==0){
						finish();
					}
					break;
				case 101:
					T.show(DeviceBindActivity.this, (String)msg.obj);
					break;
				default:
					break;
				}
		}
	};
	
	
	/**
	 * Set to 0 by "submit and exit" and to 1 by "submit and scan" just before check; submitHandler
	 * reads it once the reply arrives.
	 */
	private int submitType=0;

	/**
	 * Copies the current ids and field values into a new DeviceBindTask. isSubmitting is set first
	 * so that a progress broadcast arriving meanwhile cannot start a second bind.
	 */
	private void submit() {
		isSubmitting = true;
		DeviceBindTask task=new DeviceBindTask(this, submitHandler, null);
		task.id=id;
		task.prodlineId=prodLineId;
		task.deviceid=deviceId;
		task.location=locationTv.getText();
		task.locnumber=locnumberTv.getText();
		task.qrcode=qrcode;
		task.workshopid=workShopId;
		task.maintendate=maintenDateTv.getTime();
		task.pictures=pics;
		task.query();
	}
	
	/**
	 * Errors while building or writing the JSON are swallowed, so a failed save never interrupts
	 * the success path.
	 */
	private void save() {
		try {
			PropertiesConfig pf=new PropertiesConfig();
			JSONObject object=new JSONObject();
			object.put("workshopid", workShopId);
			object.put("workshop", workshopTv.getText());
			object.put("location", locationTv.getText());
			pf.saveProperty(this, key, object.toString());
		} catch (Exception e) {
		}
	}
	/**
	 * Fills the form and the id fields from info. The unbind button is only added when info
	 * already has a device, and the second device button opens the detail screen. Last,
	 * initLocData fills workshop and location from stored defaults where info leaves them empty.
	 */
	private void setData(DeviceBindInfo info){
		projectTv.setContent(info.project);
		companyTv.setContent(info.company);
		prodLineTv.setContent(info.prodLine);
		qrcodeTv.setContent(qrcode);
		qrcodeTv.adaptiveText();
		deviceNameTv.setContent(info.device);
		locnumberTv.setContent(info.locNumber);
		workshopTv.setContent(info.workshop);
		locationTv.setContent(info.location);
		picVideoView.setGridView(info.pictures, true);
		maintenDateTv.setSelectedTime(info.maintenDate);
		id=info.id;
		projectId=info.projectid;
		prodLineId=info.prodLineId;
		deviceId=info.deviceId;
		workShopId=info.workShopId;
		if(StringUtil.isNotEmpty(deviceId)){
			body.addView(cancelBtnView);
			deviceNameTv.showSecondBtn(true);
		}
		initLocData(info);
	}
	
	/**
	 * A stored default is used only when info's own workshop id or location is empty; the workshop
	 * id and its text are replaced together. Missing JSON keys yield optString's empty string.
	 * Parse errors are ignored and leave the fields unchanged.
	 */
	private void initLocData(DeviceBindInfo info) {
		try {
			PropertiesConfig pf=new PropertiesConfig();
			String v = pf.loadConfig(this).getProperty(key);
			if(StringUtil.isNotEmpty(v)){
				JSONObject obj = new JSONObject(v);
				if(StringUtil.isEmpty(info.workShopId)){
					workShopId=obj.optString("workshopid");
					workshopTv.setContent(obj.optString("workshop"));
				}
				
				if(StringUtil.isEmpty(info.location)){
					locationTv.setContent(obj.optString("location"));
				}
				
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same rule as the DeviceBindInfo overload, keyed on the chosen device's workshopid and
	 * location; it runs after the device's own values have been applied.
	 */
	private void initLocData(DeviceListBean bean) {
		try {
			PropertiesConfig pf=new PropertiesConfig();
			String v = pf.loadConfig(this).getProperty(key);
			if(StringUtil.isNotEmpty(v)){
				JSONObject obj = new JSONObject(v);
				if(StringUtil.isEmpty(bean.workshopid)){
					workShopId=obj.optString("workshopid");
					workshopTv.setContent(obj.optString("workshop"));
				}
				
				if(StringUtil.isEmpty(bean.location)){
					locationTv.setContent(obj.optString("location"));
				}
				
			}
		} catch (Exception e) {
		}
	}
	
	private void initEvent() {
		// Each chooser opens from both its first button and the row itself, and each gets its own
		// listener instance.
		prodLineTv.setFirstBtnClick(new ChooseProdLineListener());
		prodLineTv.setClick(new ChooseProdLineListener());
		deviceNameTv.setFirstBtnClick(new ChooseDeviceListener());
		deviceNameTv.setClick(new ChooseDeviceListener());
		deviceNameTv.setSecondClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//查看设备详情
				Helper.getPermission(DeviceBindActivity.this, locperms, new PermissionManager.PermissionsListener() {
					@Override
					public void onPermissionDenied(List<PermissionManager.NoPermission> list) {
						super.onPermissionDenied(list);
						Helper.showGoSettingDlg(DeviceBindActivity.this, list);
					}
					
					@Override
					public void onPermissionGranted() {
						Intent intent=new Intent();
						intent.setClass(DeviceBindActivity.this, DeviceDetailActivity.class);
						intent.putExtra("deviceid", deviceId);
						// Uses the same request code as device selection, so a device returned
						// from the detail screen is handled by the SELECT_DEVICE case.
						startActivityForResult(intent, SELECT_DEVICE);
					}
				});
			}
		});
		workshopTv.setFirstBtnClick(new ChooseWokshopListener());
		workshopTv.setClick(new ChooseWokshopListener());
		
		subimtAndOutBtn.setClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitType=0;
				check();
			}
		});
		subimtAndScanBtn.setClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitType=1;
				check();
			}
		});
		// Unbinds by the current deviceId; the overlay stays up until cancelHandler receives the
		// reply.
		cancelBtnView.setClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				baffleLayer.setVisibility(View.VISIBLE);
				DeviceUnBindTask task=new DeviceUnBindTask(DeviceBindActivity.this, cancelHandler, null);
				task.query(deviceId);
			}
		});
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}
	
	/**
	 * The overlay is hidden after the switch for every code; only success closes the screen.
	 */
	private Handler cancelHandler=new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				T.show(DeviceBindActivity.this, "解绑成功");
				finish();
				break;
			case 101:
				T.show(DeviceBindActivity.this, (String)msg.obj);
				break;
			default:
				break;
			}
			baffleLayer.setVisibility(View.GONE);
		};
	};


	/**
	 * The back key-down is consumed and sent through goBack, so it cannot close the screen during
	 * an upload; other key events go to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Also used by the title bar's back area, so both exits obey the same upload guard.
	 */
	private void goBack() {
		if (isUploading) {
			return;
		}
		finish();
	}

	private void initTitle() {
		title.setText("设备关联");
	}

	/**
	 * Label width is 27% of the layout width, truncated; for example a layoutW of 1080 gives 291.
	 * cancelBtnView is created here but only added to the body by setData.
	 */
	private void initView() {
		int labelWidth=(int)(lp.layoutW * 0.27);
		projectTv=new FormTextView(this, "项目", labelWidth, true, true);
		companyTv=new FormTextView(this, "客户", labelWidth, true, true);
		prodLineTv=new FormEnterView(this, "生产线", labelWidth);
		qrcodeTv=new FormTextView(this, "二维码编码", labelWidth, true, true);
		deviceNameTv=new FormEnterView(this, "设备名称", labelWidth);
		locnumberTv=new FormTextView(this, "设备位号", "请输入位号", labelWidth);
		workshopTv=new FormEnterView(this, "设备工段", labelWidth);
		locationTv=new FormTextView(this, "设备位置", "请输入位置", labelWidth);
		picVideoView = new FormPicVideoView(this,"projectdevice", "现场图片", labelWidth);
		maintenDateTv=new FormDateTimeView(this, "预计保养日期", labelWidth);
		subimtAndScanBtn=new FormBtnView(this, "提交并扫描", true);
		subimtAndOutBtn=new FormBtnView(this, "提交并退出");
		cancelBtnView=new FormBtnView(this, "解绑");
		
		body.addView(projectTv);
		body.addView(companyTv);
		body.addView(prodLineTv);
		body.addView(qrcodeTv);
		body.addView(deviceNameTv);
		body.addView(workshopTv);
		body.addView(locnumberTv);
		body.addView(locationTv);
		body.addView(picVideoView);
		body.addView(maintenDateTv);
		body.addView(subimtAndScanBtn);
		body.addView(subimtAndOutBtn);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; super is called for every result either way.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// The chosen device's id becomes both the record id and deviceId. A maintaindate
				// of 0 or less is set as -1. Non-empty device values are applied first, and
				// initLocData then fills gaps from stored defaults. The pictures are reset and the
				// unbind button is removed.
				case SELECT_DEVICE:
					DeviceListBean bean=(DeviceListBean)data.getSerializableExtra("device");
					if (bean != null) {
						id=bean.id;
						deviceId = bean.id;
						deviceNameTv.setContent(bean.name);
						deviceNameTv.showSecondBtn(true);
						if(bean.maintaindate>0){
							maintenDateTv.setSelectedTime(bean.maintaindate);
						}else{
							maintenDateTv.setSelectedTime(-1L);
						}
						if(StringUtil.isNotEmpty(bean.location)){
							locationTv.setContent(bean.location);
						}
						if(StringUtil.isNotEmpty(bean.workshop)){
							workshopTv.setContent(bean.workshop);
						}
						if(StringUtil.isNotEmpty(bean.workshopid)){
							workShopId = bean.workshopid;
						}
						initLocData(bean);
						if(StringUtil.isNotEmpty(bean.locnumber)){
							locnumberTv.setContent(bean.locnumber);
						}else{
							locnumberTv.setContent("");
						}
						picVideoView.setGridView(null, true);
						body.removeView(cancelBtnView);
					}
					break;
				case SELECT_WORKSHOP:
					SimpleData data2=(SimpleData)data.getSerializableExtra("simple_data");
					if (data2 != null) {
						workShopId = data2.id;
						workshopTv.setContent(data2.name);
					}
					
					break;
				// Picking a line while a device is set clears the device, location number,
				// pictures and maintenance date. Without info, workshop and location are blanked;
				// with info, stored defaults are reapplied only where info lacks them.
				case SELECT_PRODLINE:
					SimpleData data3=(SimpleData)data.getSerializableExtra("simple_data");
					if (data3 != null) {
						prodLineId = data3.id;
						prodLineTv.setContent(data3.name);
						if(StringUtil.isNotEmpty(deviceId)){
							id=null;
							deviceId=null;
							deviceNameTv.setContent("");
							deviceNameTv.showSecondBtn(false);
							locnumberTv.setContent("");
							if(info==null){
								locationTv.setContent("");
								workshopTv.setContent("");
								workShopId=null;
							}else{
								initLocData(info);
							}
							
							picVideoView.setGridView(null, true);
							maintenDateTv.setSelectedTime(-1L);
							body.removeView(cancelBtnView);
						}
					
					}
					break;
				// Picture result codes are passed on to picVideoView's handler unchanged. Only
				// PHOTO_PICKED_WITH_DATA checks for a null result Intent.
				case FormPicVideoView.PHOTO_PICKED_WITH_DATA:
					// The overlay is shown before the picked paths are passed to picVideoView's
					// handler.
					if (data != null) {
						baffleLayer.setVisibility(View.VISIBLE);
						ArrayList<String> paths = (ArrayList<String>)data.getSerializableExtra(PhotoActivity.PATHS);
						Message msg = new Message();
						msg.what = FormPicVideoView.PHOTO_PICKED_WITH_DATA;
						msg.obj = paths;
						picVideoView.getNotifyChangePhoto().sendMessage(msg);
					}else {
						Toast.makeText(DeviceBindActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case FormPicVideoView.SHOW_BIG_PHOTO:
					ArrayList<String> paths = (ArrayList<String>)data.getSerializableExtra("list");
					Message msg = new Message();
					msg.what = FormPicVideoView.SHOW_BIG_PHOTO;
					msg.obj = paths;
					picVideoView.getNotifyChangePhoto().sendMessage(msg);
					break;
				// A type of 0 tells picVideoView that a photo was taken. Any other type carries a
				// PicInfo that goes to takeVideoBack, and a null PicInfo is ignored.
				case FormPicVideoView.CAMERA_WITH_DATA:
					int type = data.getIntExtra("type", 0);
					if (type == 0) {
						picVideoView.getNotifyChangePhoto().sendEmptyMessage(FormPicVideoView.CAMERA_WITH_DATA);
					}else {
						PicInfo picInfo = (PicInfo)data.getSerializableExtra("picinfo");
						if (picInfo!=null) {
							picVideoView.takeVideoBack(picInfo);
						}
					}
					break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	


	/**
	 * Passes the current line id and projectId so the chooser can show the present choice.
	 */
	private class ChooseProdLineListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.putExtra("id",prodLineId);
			intent.putExtra("projectid", projectId);
			intent.setClass(DeviceBindActivity.this, ChooseProdLineListActivity.class);
			startActivityForResult(intent, SELECT_PRODLINE);
		
		}
	}
	/**
	 * The shared base-data chooser is told to list workshops and is given the current workshop id.
	 */
	private class ChooseWokshopListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.putExtra("id", workShopId);
			intent.putExtra("type", "workshop");
			intent.setClass(DeviceBindActivity.this, ChooseBaseDataActivity.class);
			startActivityForResult(intent, SELECT_WORKSHOP);
		
		}
	}
	/**
	 * Opens the device list in selection mode for the current production line, and flags the
	 * request as coming from binding.
	 */
	private class ChooseDeviceListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.setClass(DeviceBindActivity.this, DeviceListAcitivty.class);
			intent.putExtra("prodlineid", prodLineId);
			intent.putExtra("select", true);
			intent.putExtra("isdevicebind", true);
			startActivityForResult(intent, SELECT_DEVICE);
		}
	}
}
