/*
 * Shows one device's detail form, loaded either by device id or by QR code taken from the
 * launching intent. onCreate builds every form row into the inherited body container, wires the
 * buttons, then asks DeviceInfoTask for the device while baffleLayer covers the screen.
 * queryHandler takes the reply: a success fills the rows through setData and then hides empty
 * sections, while an error or unbound reply clears body and shows a message instead. A receiver
 * registered for file download progress passes each FileBean to both file lists until onDestroy
 * unregisters it.
 */
package com.cyvonia.blld.android.company.module.device.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.device.bean.DeviceInfo;
import com.cyvonia.blld.android.company.module.device.task.DeviceInfoTask;
import com.cyvonia.blld.android.company.module.device.view.DeviceBtnView;
import com.cyvonia.blld.android.company.module.device.view.MaintenancView;
import com.cyvonia.blld.android.company.module.device.view.TopTipView;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FileView;
import com.cyvonia.blld.android.company.widget.FormBigTitleView;
import com.cyvonia.blld.android.company.widget.FormLineView;
import com.cyvonia.blld.android.company.widget.FormShufflingView;
import com.cyvonia.blld.android.company.widget.FormTextView;
import com.ysbing.ypermission.PermissionManager;

import java.util.Date;
import java.util.List;

public class DeviceDetailActivity extends NavigationBaseActivity implements JsonConst,ConstantField {
	private BLApp app;
	private LayoutProportion lp;
    /**
     * Both come from the launch intent extras "deviceid" and "qrcode"; setData later overwrites
     * qrcode with the loaded device's own code.
     */
    private String deviceId,qrcode;
    private FormTextView projectCodeTv,projectTv,companyTv,prodLineTv,qrcodeTv,locationTv,locNumberTv,
	workshopTv,maintenDateTv,maintenCycleTv,brandTv,modelTv,tecParamTv,textureTv,thicknessTv,deviceMediaTitleTv
	;
    private FormBigTitleView xcTitle,docTitle,maintenancTitle,purchaseTitle,baseDataTitle;
    private FormLineView docLine,maintenancLine,projectLine,spotLine,purchaseLine;
    private FileView fileView,purchaseFileView;
    private FormShufflingView deviceShufflingView,xcShufflingView;
    private MaintenancView maintenancView;
    private DeviceBtnView btnView;
    private TopTipView topTipView;
    /**
     * Requested once in onCreate; loading does not wait for the grant, and a denial only leads to
     * the go-to-settings dialog.
     */
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private UpdataFileReceiver fileReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = BLApp.getInstance();
    	lp = app.getProportion();
    	deviceId = getIntent().getStringExtra("deviceid");
    	qrcode = getIntent().getStringExtra("qrcode");
        // initView has to run first, because initEvent binds to btnView and the query reply writes
        // into the rows it creates.
        initView();
        initEvent();
        query();
        // Only broadcasts with this action reach UpdataFileReceiver, which forwards the
        // "extra_file_bean" extra to the file views.
        IntentFilter intentFilter = new IntentFilter("file_download_progress_intent_filter");
        fileReceiver = new UpdataFileReceiver();
        Helper.registerAppReceiver(this, fileReceiver, intentFilter);

        Watermark.getInstance().show(this,container, Helper.getWaterMarkText());
		Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener(){
			@Override
			public void onPermissionGranted() {
				// 权限被通过时的回调方法
			}

			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> denied) {
				super.onPermissionDenied(denied);
				Helper.showGoSettingDlg(DeviceDetailActivity.this, denied);//显示去设置权限的dialog
			}

		});
    }
    
    private void initEvent(){
    	
    	// Both buttons only show a toast; neither sends a request.
    	btnView.setLeftBtnClicK(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				T.show(DeviceDetailActivity.this,"敬请期待···");
			}
		});
    	
    	btnView.setRightBtnClicK(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				T.show(DeviceDetailActivity.this,"敬请期待···");
			}
		});
    } 
    
    /**
     * Each non-empty key starts its own task on the same handler. If both are set, two replies
     * arrive and the later one decides what the form shows. If neither is set, no request is made
     * and the rows stay empty.
     */
    private void query(){
    	if(StringUtil.isNotEmpty(deviceId)){
    		baffleLayer.setVisibility(View.VISIBLE);
        	new DeviceInfoTask(DeviceDetailActivity.this, queryHandler,null).queryById(deviceId);
    	}
    	
    	if(StringUtil.isNotEmpty(qrcode)){
    		baffleLayer.setVisibility(View.VISIBLE);
        	new DeviceInfoTask(DeviceDetailActivity.this, queryHandler,null).query(qrcode);
    	}
    	
    }
    
    /**
     * Reply codes are 0 (msg.obj is a DeviceInfo), 101 (an error text) and 10000 (the
     * unbound-device text). Any code, unknown ones included, ends by hiding baffleLayer.
     */
    private Handler queryHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 101:
				String str = (String) msg.obj;
				T.show(DeviceDetailActivity.this, str);
				// Clearing body drops every row built by initView, so after this the screen holds
				// only the no-data layout.
				body.removeAllViews();
				title.setText("返回");
				nodataLay.setVisibility(View.VISIBLE);
				break;
				
			case 0:
				info = (DeviceInfo) msg.obj;
				setData(info);
				break;
				
			case 10000:
				// 设备未绑定
				String deviceStr = (String) msg.obj;
				// The form rows are removed and replaced by the unbind layout carrying the
				// server's text.
				body.removeAllViews();
				title.setText("返回");
				addUnBindView(deviceStr);
				break;

			default:
				break;
			}
			baffleLayer.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Set only by a code-0 reply; it holds the last device shown.
	 */
	private DeviceInfo info;
	
	/**
	 * Copies the device fields into the rows built by initView, then lets setVisible hide empty
	 * sections.
	 */
	private void setData(DeviceInfo info){
     	projectCodeTv.setContent(info.projectcode);
     	projectTv.setContent(info.project);
     	companyTv.setContent(info.company);
     	prodLineTv.setContent(info.prodLine);
     	qrcodeTv.setContent(info.qrcode);
     	// Keeps qrcode in step with the loaded device even when it was loaded by id.
     	qrcode = info.qrcode;
     	qrcodeTv.adaptiveText();
     	locationTv.setContent(info.location);
     	deviceShufflingView.setList(info.media);
     	
     	locNumberTv.setContent(info.locNumber);
     	workshopTv.setContent(info.workshop);
    	// maintaindate is epoch milliseconds formatted by StringUtil.SIMPLE_DATE. A value of 0 or
    	// below clears the row rather than showing the 1970 date.
    	if(info.maintaindate>0){
    		maintenDateTv.setContent(StringUtil.SIMPLE_DATE.format(new Date(info.maintaindate)));
    	}else{
    		maintenDateTv.setContent(null);
    	}
    	xcShufflingView.setList(info.spotmedia);
    	
    	maintenancView.setData(info);
    	fileView.setFiles(info.documents);
    	purchaseFileView.setFiles(info.purchases);
    	
    	modelTv.setContent(info.model);
    	tecParamTv.setContent(info.techparam);
    	brandTv.setContent(info.brand);
    	textureTv.setContent(info.texture);
    	thicknessTv.setContent(info.thickness);
    	maintenCycleTv.setContent(info.maintaincycle);
    	title.setText(info.device);
    	
    	setVisible(info);
    }
    
    /**
     * Only ever hides views and never shows them again, so calling it twice cannot bring a section
     * back. The maintenance section is never hidden here.
     */
    private void setVisible(DeviceInfo info){
    	// The field section is hidden only when all four parts are empty. For example, a device
    	// with just a workshop keeps the title and the line.
    	if(StringUtil.isNull(info.locNumber) && StringUtil.isNull(info.workshop)
    			&& info.maintaindate<=0 && (info.spotmedia==null || info.spotmedia.size()<=0) ){
    		xcTitle.setVisibility(View.GONE);
    		spotLine.setVisibility(View.GONE);
    	}
    	
    	if(info.documents == null || info.documents.size()<=0){
    		docTitle.setVisibility(View.GONE);
    		docLine.setVisibility(View.GONE);
    	}
    	
    	if(info.purchases == null || info.purchases.size()<=0){
    		purchaseTitle.setVisibility(View.GONE);
    		purchaseLine.setVisibility(View.GONE);
    	}
    	
    	// Only the title is hidden here; the six rows themselves are left as they are.
    	if(StringUtil.isNull(info.brand) && StringUtil.isNull(info.model) && StringUtil.isNull(info.techparam)
    			&& StringUtil.isNull(info.texture) && StringUtil.isNull(info.thickness)
    			&& StringUtil.isNull(info.maintaincycle)){
    		baseDataTitle.setVisibility(View.GONE);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(fileReceiver!=null){
    		unregisterReceiver(fileReceiver);
    	}
    }
    
    
    private void initView(){
		// Label column is a quarter of the layout width: a layoutW of 1080 gives 270, passed to
		// every FormTextView.
		int keyWidth = (int) (lp.layoutW*0.25);
    	projectCodeTv = new FormTextView(this, "项目令号", keyWidth,true);
    	projectTv = new FormTextView(this, "项目名称", keyWidth,true);
    	companyTv = new FormTextView(this, "客户", keyWidth,true);
    	prodLineTv = new FormTextView(this, "生产线", keyWidth,true);
    	qrcodeTv = new FormTextView(this, "二维码编码", keyWidth,true);
    	locationTv = new FormTextView(this, "设备位置", keyWidth,true);
    	deviceMediaTitleTv = new FormTextView(this, "设备图片", keyWidth,true);
    	deviceShufflingView = new FormShufflingView(this);
    	
    	locNumberTv = new FormTextView(this, "位号", keyWidth,true);
    	workshopTv = new FormTextView(this, "工段", keyWidth,true);
    	maintenDateTv = new FormTextView(this, "预计保养日期", keyWidth,true);
    	xcShufflingView = new FormShufflingView(this);
    	
    	maintenancView = new MaintenancView(this);
    	
    	fileView = new FileView(this);
    	purchaseFileView = new FileView(this);
    	
    	modelTv = new FormTextView(this, "规格型号", keyWidth,true);
    	tecParamTv = new FormTextView(this, "技术参数", keyWidth,true);
    	brandTv = new FormTextView(this, "品牌", keyWidth,true);
    	textureTv = new FormTextView(this, "喷涂材质", keyWidth,true);
    	thicknessTv = new FormTextView(this, "喷涂厚度", keyWidth,true);
    	maintenCycleTv = new FormTextView(this, "维保周期(天)", keyWidth,true);
    	
    	btnView = new DeviceBtnView(this, "申购意向", "报修");
    	
    	// The order of addView calls is the on-screen order: project rows, QR/location/images,
    	// field info, maintenance, documents, purchase documents, base info. btnView is not added
    	// to body here.
    	body.addView(projectCodeTv);
    	body.addView(projectTv);
    	body.addView(companyTv);
    	body.addView(prodLineTv);
    	projectLine = new FormLineView(this);
    	body.addView(projectLine);
    	
    	body.addView(qrcodeTv);
    	body.addView(locationTv);
    	body.addView(deviceMediaTitleTv);
    	body.addView(deviceShufflingView);
    	FormLineView rLine = new FormLineView(this);
    	body.addView(rLine);
    	
    	xcTitle = new FormBigTitleView(this, "现场信息");
		body.addView(xcTitle);
    	body.addView(locNumberTv);
    	body.addView(workshopTv);
    	body.addView(maintenDateTv);
    	body.addView(xcShufflingView);
    	spotLine = new FormLineView(this);
    	body.addView(spotLine);
    	
		maintenancTitle = new FormBigTitleView(this, "维护信息");
		body.addView(maintenancTitle);
		body.addView(maintenancView);
		maintenancLine = new FormLineView(this);
    	body.addView(maintenancLine);
    	
    	docTitle = new FormBigTitleView(this, "技术资料");
		body.addView(docTitle);
		body.addView(fileView);
		docLine = new FormLineView(this);
    	body.addView(docLine);
    	
    	purchaseTitle = new FormBigTitleView(this, "项目申购技术资料");
    	body.addView(purchaseTitle);
		body.addView(purchaseFileView);
		purchaseLine = new FormLineView(this);
    	body.addView(purchaseLine);
    	
    	baseDataTitle = new FormBigTitleView(this, "基本信息");
    	body.addView(baseDataTitle);
    	body.addView(modelTv);
    	body.addView(tecParamTv);
    	body.addView(brandTv);
    	body.addView(textureTv);
    	body.addView(thicknessTv);
    	body.addView(maintenCycleTv);
    }

	/**
	 * Every broadcast's bean goes to both file views, without checking which list holds that file.
	 */
	private class UpdataFileReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			FileBean bean = (FileBean) intent.getSerializableExtra("extra_file_bean");
			if(fileView != null){
				fileView.updataFile(bean);
			}
			if(purchaseFileView != null){
				purchaseFileView.updataFile(bean);
			}

		}
	}

    private void addUnBindView(String msg){
    	// Inflating with a null parent means the XML root's layout params are not applied; body's
    	// defaults are used when the view is added.
    	RelativeLayout unbindView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.unbind_view, null);
    	TextView unbindTv = (TextView) unbindView.findViewById(R.id.unbind_tv);
    	unbindTv.setText(msg);
    	
    	body.addView(unbindView);
    }
}
