/*
 * Shows one repair record fetched by the ID in the "id" extra and lets an editor act on it.
 * onCreate builds the fixed form rows, wires the listeners and starts RepairDetailTask.
 * repairDetailHandler stores the returned RepairBean and setData fills the rows. setData also
 * inserts one row per device, appends the processing-flow list and, when BLApp.isRepairEdit is
 * set, adds a button bar chosen by the record's state. Those buttons open ProgressFeedbackActivity
 * or EditSupportActivity. Device rows open DeviceDetailActivity only after location permission is
 * granted.
 */
package com.cyvonia.blld.android.company.module.repair.activity;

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
import com.cyvonia.blld.android.company.module.repair.adapter.TrackAdapter;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.module.repair.task.RepairDetailTask;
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
import com.cyvonia.blld.android.company.widget.FormPicVideoView;
import com.cyvonia.blld.android.company.widget.FormTextView;
import com.cyvonia.blld.android.company.file.view.ForScrollListView;
import com.ysbing.ypermission.PermissionManager;

import java.util.Date;
import java.util.List;

public class RepairDetailActivity extends NavigationBaseActivity implements JsonConst,ConstantField{
    private LayoutProportion lp;
    private BLApp app;
    /**
     * Shared by every form row, including the device rows built later in setData. It is set in
     * initView, so it must run first.
     */
    private int titleWidth;
    
    private String repairID;
    private TopTrackView topTrackView;
    private FormTextView codeView;
    private FormTextView nameView;
    private FormTextView timeView;
    private FormTextView companyView;
    private FormTextView booknumberView;
    private FormTextView projectView;
    private FormTextView descView;
    private FormPicVideoView picVideoView;
    private FormDoubleBtnView doubleBtnView;
    private FormBtnView btnView;
    private ForScrollListView nestListView;
    private TrackAdapter trackAdapter;
    
    // 服务器返回的业务数据
    private RepairBean repairBean;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
		app = BLApp.getInstance();
		lp = app.getProportion();
		
		// This ID is forwarded to the feedback screen and to the support bean, and is also used
		// for the query.
		repairID = getIntent().getStringExtra("id");
		
		initTitle();
		initView();
		initEvent();
		// The query is asynchronous, so the watermark below is applied to the layout as initView
		// built it, before any data arrives.
		query();
          // 为activity 增加水印动态设置
        Watermark.getInstance().show(RepairDetailActivity.this, container, Helper.getWaterMarkText());
	}
	
	
    /**
     * Storage permissions are requested in setData once the media grid has been filled. Only a
     * denial has an effect: it shows the settings dialog.
     */
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	
	private void query(){
	    baffleLayer.setVisibility(View.VISIBLE);
	    RepairDetailTask task = new RepairDetailTask(this, repairDetailHandler, null);
	    task.exe(repairID);
	}
	
	/**
	 * Code 0 carries a RepairBean in obj and code 101 carries an error string. The blocking layer
	 * is hidden for every code.
	 */
	private Handler repairDetailHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			baffleLayer.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				repairBean = (RepairBean) msg.obj;
				setData();
				break;
			case 101:
				T.show(RepairDetailActivity.this, (String)msg.obj);
				break;
			}
		}
	};
	
	/**
	 * Each call appends device rows, the flow section and a button bar to body. It runs once per
	 * successful query, and query is only started from onCreate.
	 */
	private void setData(){
	    if(repairBean != null){
	        topTrackView.setData(repairBean);
	        codeView.setContent(repairBean.code);
	        nameView.setContent(repairBean.name);
	        
	        // The time is taken as epoch milliseconds. Zero or a negative value is shown as an
	        // empty field rather than as the 1970 epoch.
	        if(repairBean.time > 0)
	            timeView.setContent(StringUtil.SIMPLE_DATE_TIME.format(new Date(repairBean.time)));
	        else
	            timeView.setContent("");
	        
	        projectView.setContent(repairBean.project);
	        companyView.setContent(repairBean.company);
	        booknumberView.setContent(repairBean.booknumber);
	        
	        if(repairBean.devices != null && repairBean.devices.size() > 0){
                for (int i = 0, m = repairBean.devices.size(); i < m; i++){
                    DeviceListBean deviceBean = repairBean.devices.get(i);
                    FormEnterView deviceView = new FormEnterView(this, "设备", titleWidth);
                    deviceView.setContent(deviceBean.name);
                    deviceView.setFirstBtnClick(new DeviceDetailListner(deviceBean.id));
                    deviceView.setClick(new DeviceDetailListner(deviceBean.id));
                    // This relies on body holding exactly the nine views from initView, where
                    // index 7 is picVideoView. Devices then land after projectView. With two
                    // devices, the rows take indices 7 and 8 and picVideoView moves to 9.
                    body.addView(deviceView, 7 + i);
                }
            }
	        
	        picVideoView.setGridView(repairBean.media, false);
            Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
                
                @Override
                public void onPermissionGranted() {
                }
                
                
                @Override
                public void onPermissionDenied(List<PermissionManager.NoPermission> permissions) {
                    super.onPermissionDenied(permissions);
                    Helper.showGoSettingDlg(RepairDetailActivity.this, permissions);
                }
            });
	        
	        descView.setContent(repairBean.desc);
	        
	        // The spacer, title, list and closing spacer are only added when flows are present. If
	        // they are not, nestListView stays null and the top-track tap does nothing.
	        if(repairBean.flows != null && repairBean.flows.size() > 0){
	            View view = new View(RepairDetailActivity.this);
	            // This local lp shadows the LayoutProportion field inside this block. The same
	            // 14dp params object is reused for both spacers.
	            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 14));
	            view.setLayoutParams(lp);
	            body.addView(view);
	            // 流程
	            FormTextView trackView = new FormTextView(RepairDetailActivity.this, "处理过程", titleWidth, false, false);
	            body.addView(trackView);
	            
	            nestListView = new ForScrollListView(RepairDetailActivity.this);
	            trackAdapter = new TrackAdapter(RepairDetailActivity.this, repairBean.flows);
	            nestListView.setAdapter(trackAdapter);
	            nestListView.setDividerHeight(0);
	            
	            body.addView(nestListView);
	            
	            View view2 = new View(this);
	            view2.setLayoutParams(lp);
	            body.addView(view2);
	        }
	        
	        // Without edit rights no action bar appears. With them, state 0 adds the single
	        // feedback button, state 1 adds feedback plus finish, and any other state adds
	        // nothing.
	        if(BLApp.isRepairEdit){
                switch (repairBean.state) {
                case 0:
                    body.addView(btnView);
                    break;
                case 1:
                    body.addView(doubleBtnView);
                    break;
                }
            }
	    }
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	
	private void initEvent(){
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		topTrackView.setTrackClickLitener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scroll targets the flow list's top offset within body, so it reaches the
                // "处理过程" section. Before data loads, or when there are no flows, the null check
                // skips it.
                if (nestListView != null)
                    scrollView.smoothScrollTo(0, nestListView.getTop());
            }
        });
		
		doubleBtnView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goProgressFeedback();
            }
        });
		
		// The method name is spelled setRgihtClick as FormDoubleBtnView defines it.
		doubleBtnView.setRgihtClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSupportOver();
            }
        });
		
		btnView.setClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goProgressFeedback();
            }
        });
	}
	
	private void goProgressFeedback(){
	    Intent intent = new Intent(this, ProgressFeedbackActivity.class);
        intent.putExtra("id", repairID);
        // "repair" is the funccode that ProgressFeedbackActivity forwards with the ID to its
        // submit task.
        intent.putExtra("funccode", "repair");
        startActivity(intent);
	}
	
	private void goSupportOver(){
        // The bean is copied from repairBean, so the screen can only open after a successful
        // query.
        if (repairBean == null) {
            T.showLong(BLApp.getInstance(), "报修单数据尚未请求成功，请稍候再试");
            return;
        }
        Intent intent = new Intent(RepairDetailActivity.this, EditSupportActivity.class);
        SupportBean bean = new SupportBean();
        bean.recordId = repairID;
        bean.type = 0;
        bean.code = repairBean.code;
        bean.company = repairBean.company;
        bean.booknumber = repairBean.booknumber;
        bean.project = repairBean.project;
        // The key is spelled "SUPPROT_BEAN" and must match the key the receiving activity reads.
        // The bean carries the record ID, type 0 and four fields copied from the repair record.
        intent.putExtra("SUPPROT_BEAN", bean);
        startActivity(intent);
    }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down event is consumed, so finish runs once per Back press. The key-up
		// still goes to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void goBack(){
		finish();
	}
	
	private void initTitle(){
		title.setText("报修记录");
	}
	
	private void initView(){
	    // A fifth of the layout width; a layoutW of 1080 gives a title column of 216 pixels.
	    titleWidth = (int) (lp.layoutW * 0.2);
	    
	    topTrackView = new TopTrackView(this, 0);
	    
	    codeView = new FormTextView(this, "报修单号", titleWidth, false, true);
	    nameView = new FormTextView(this, "提交人", titleWidth, false, true);
	    timeView = new FormTextView(this, "报修时间", titleWidth, false, true);
	    companyView = new FormTextView(this, "客户", titleWidth, false, true);
	    booknumberView = new FormTextView(this, "作业令号", titleWidth, false, true);
	    projectView = new FormTextView(this, "项目", titleWidth, false, true);
	    picVideoView = new FormPicVideoView(this, "图片视频", titleWidth);
	    descView = new FormTextView(this, "故障描述", titleWidth, false, true);
	    btnView = new FormBtnView(RepairDetailActivity.this, "进度反馈", true);
	    doubleBtnView = new FormDoubleBtnView(RepairDetailActivity.this, "进度反馈", "处理完成");
	    
	    // The insertion index used for device rows in setData depends on this exact order of
	    // additions.
	    body.addView(topTrackView);
	    body.addView(codeView);
	    body.addView(nameView);
	    body.addView(timeView);
	    body.addView(companyView);
	    body.addView(booknumberView);
	    body.addView(projectView);
	    body.addView(picVideoView);
	    body.addView(descView);
	}
	
	/**
	 * Requested on each device-row tap, before DeviceDetailActivity is opened.
	 */
	private String[] locperms = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
	
	/**
     * 获取定位权限后打开设备详情
     */
    private class DeviceDetailListner implements View.OnClickListener{
        private String deviceid;
        
        public DeviceDetailListner(String deviceid) {
            this.deviceid = deviceid;
        }
        
        @Override
        public void onClick(View v) {
            // A new permission request runs on every tap. The Intent is only started from the
            // granted callback, so a denial shows the settings dialog and no navigation happens.
            Helper.getPermission(BLApp.getInstance(), locperms, new PermissionManager.PermissionsListener() {
                
                @Override
                public void onPermissionGranted() {
                    Intent intent = new Intent();
                    intent.setClass(RepairDetailActivity.this, DeviceDetailActivity.class);
                    intent.putExtra("deviceid", deviceid);
                    startActivity(intent);
                }
                
                
                @Override
                public void onPermissionDenied(List<PermissionManager.NoPermission> permissions) {
                    super.onPermissionDenied(permissions);
                    Helper.showGoSettingDlg(RepairDetailActivity.this, permissions);
                }
            });
        }
    }

}
