/*
 * Home screen activity showing a scan-QR tile, a device-search tile and a latest-reminder card, on
 * top of the Home and screen watching inherited from BaseWatcherActivity. onCreate looks up views,
 * wires clicks and sizes the tiles in that order, then draws a watermark over the container. Each
 * onResume refreshes the image workers and function config, shows or hides the tiles from BLApp
 * flags, and starts tasks for reminders, red dots and the unread count. Reminder results come back
 * through remindMsgHandler, which fills or hides the message card.
 */
package com.cyvonia.blld.android.company.module.main.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.dialog.CustomDialog;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.chat.task.GetAllNoReadCountTask;
import com.cyvonia.blld.android.company.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.company.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.company.module.main.task.FunctionRedDotTask;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.main.view.MessagesCard;
import com.cyvonia.blld.android.company.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.company.module.message.bean.RemindMsg;
import com.cyvonia.blld.android.company.module.message.task.SystemMsgTask;
import com.cyvonia.blld.android.company.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseWatcherActivity implements ConstantField, JsonConst{

    private RelativeLayout searchLay;

    private RelativeLayout scanLay;

    /**
     * Camera and location permissions, requested before the scanner opens and requested again
     * after a successful return from settings.
     */
    private String[] perms = { Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION };

	private LayoutProportion lp;

	private BLApp app;

    private CustomDialog blueDialog;

    private RelativeLayout baffleLay;

	private RelativeLayout msgLay;

	private MessagesCard messagesCard;

    /**
     * Handler given to SystemMsgTask. what 0 carries a Bundle with a serializable "list" of
     * RemindMsg and an int "count"; what 101 carries a String that is shown as a long toast.
     */
    private Handler remindMsgHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
			case 0:
				Bundle data = msg.getData();
				ArrayList<RemindMsg> list = (ArrayList<RemindMsg>) data.getSerializable("list");
				int count = data.getInt("count");
				// Only the first reminder is shown, passed to the card along with the count; for
				// example, a list of three with count 3 shows item 0 and the number 3. An empty
				// list hides the whole card.
				if (list.size() > 0){
					RemindMsg rmMsg = list.get(0);
					String content = rmMsg.content;
					long createtime = rmMsg.createtime;
					String deviceid = rmMsg.deviceid;
					msgLay.setVisibility(View.VISIBLE);
					messagesCard.setData(count, content, createtime, deviceid);
				} else {
					msgLay.setVisibility(View.GONE);
				}
				break;
			case 101:
				T.showLong(BLApp.getInstance(), (String) msg.obj);
				break;
			}
    	};
    };
    protected ViewGroup mContainer;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		app = BLApp.getInstance();

		lp = app.getProportion();

		// initView must run first, because initEvent and initParam use the layouts and images it
		// looks up.
		initView();
		initEvent();
		initParam();

		Watermark.getInstance().show(this, mContainer, Helper.getWaterMarkText());
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {

		// Only a successful return from the settings request asks for perms again. A denial this
		// time shows a toast listing what is missing, not the settings dialog that the scan tile
		// uses.
		if (resultCode == RESULT_OK) {

			if (requestCode == Helper.FORRESULT_SETTING) {
				Helper.getPermission(BLApp.getInstance(), perms, new PermissionManager.PermissionsListener() {

                    @Override
                    public void onPermissionGranted() {
                    }

                    @Override
                    public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissionList) {
                        super.onPermissionDenied(noPermissionList);
                        T.show(BLApp.getInstance(), Helper.getNoPermissionString(noPermissionList));
                    }
                });
			}

		}

	}

	@Override
	protected void onResume() {
		// Runs on every return to this screen, so tile visibility, the reminder card and the red
		// dots follow the current flags rather than the state at creation.
		super.onResume();
		app.resetImageWorkerObj();
		FunctionConfigUtil.restoreConfig(this);
		doGetRemindMsg();
		setFuncShow();
		reqRedDot();
		getAllNoReadCount();
	}

	private void reqRedDot() {
		ArrayList<Integer> funcs = FunctionConfigUtil.getRedDotFuncs();
		// Requests red-dot state for the functions that FunctionConfigUtil lists, passing no
		// handler.
		new FunctionRedDotTask(this, null, null).exe(funcs);
	}

	private void setFuncShow() {
		if (BLApp.isScanQR){
			scanLay.setVisibility(View.VISIBLE);
		} else {
			scanLay.setVisibility(View.GONE);
		}
		if (BLApp.isDeviceList) {
			searchLay.setVisibility(View.VISIBLE);
		} else {
			searchLay.setVisibility(View.GONE);
		}
	}

	private void doGetRemindMsg() {
		// Reminders are fetched only when the message function is enabled; otherwise msgLay is not
		// touched here and keeps its last visibility.
		if (BLApp.isMessage) {
			new SystemMsgTask(this, remindMsgHandler, null).exe4Home();
		}
	}

	private void initEvent() {
		scanLay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The scanner opens only from the granted callback; a denial shows the
				// go-to-settings dialog instead.
				Helper.getPermission(BLApp.getInstance(), perms, new PermissionManager.PermissionsListener() {
                    @Override
                    public void onPermissionGranted() {
                        Intent intent = new Intent();
                        intent.setClass(HomeActivity.this, ScanQrCodeActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissionList) {
                        super.onPermissionDenied(noPermissionList);
                        Helper.showGoSettingDlg(HomeActivity.this, noPermissionList);
                    }
                });
			}
		});

		searchLay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(HomeActivity.this, DeviceListAcitivty.class);
				startActivity(intent);
			}
		});


	}



	/**
	 * Tiles are 60% of the screen width, and their height is the width times 263/244. For screenW
	 * 1080 that gives width 648 and height (int)(648*263/244) = 698. Icons use integer math on a
	 * 375-wide grid: 1080*38/375 = 109 high and 1080*40/375 = 115 wide.
	 */
	private void initParam() {
		android.view.ViewGroup.LayoutParams scanLp = scanLay.getLayoutParams();
		scanLp.height = (int) (lp.screenW * 0.6 * (double)263 / 244);
		scanLp = scanLay.getLayoutParams();
		scanLp.width = (int) (lp.screenW * 0.6);
		android.view.ViewGroup.LayoutParams searchLp = searchLay.getLayoutParams();
		searchLp.height = (int) (lp.screenW * 0.6 * (double)263 / 244);
		searchLp = searchLay.getLayoutParams();
		searchLp.width = (int) (lp.screenW * 0.6);
		scanImg.getLayoutParams().height =  (lp.screenW * 38 / 375);
		scanImg.getLayoutParams().width =  (lp.screenW * 40 / 375);
		searchImg.getLayoutParams().height = lp.screenW * 38 / 375;
		searchImg.getLayoutParams().width = lp.screenW * 40 / 375;

	}

	private void initView() {
	    mContainer = (FrameLayout) this.findViewById(R.id.container);
		msgLay = (RelativeLayout) this.findViewById(R.id.msg_card);
		// The message card is built in code and added to msg_card; its two listeners handle the
		// taps that open the message screens.
		messagesCard = new MessagesCard(HomeActivity.this, new GoMsgListListener(), new GoDeviceDetailListener());
		msgLay.addView(messagesCard);

		
		scanLay = (RelativeLayout) this.findViewById(R.id.scan_lay);
		searchLay = (RelativeLayout) this.findViewById(R.id.search_lay);
		scanImg = (ImageView) this.findViewById(R.id.scan_img);
		searchImg = (ImageView) this.findViewById(R.id.search_img);
        baffleLay = (RelativeLayout) this.findViewById(R.id.baffle_lay);
        // A BaffleView fills the baffle layout using the Helper.fillparent params.
        BaffleView baffleView = new BaffleView(this);
        baffleLay.addView(baffleView, Helper.fillparent);


	}
	private class GoMsgListListener implements MessagesCard.GoMsgListListenr{

		@Override
		public void goMsgList() {
			Intent intent = new Intent(HomeActivity.this, MessageFragmentActivity.class);
			startActivity(intent);
		}
	}
	private class GoDeviceDetailListener implements MessagesCard.GoDeviceDetailListener{

		@Override
		public void goDeviceDetail(String deviceId) {
			// Opens the same message screen as goMsgList.
			Intent intent = new Intent(HomeActivity.this, MessageFragmentActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * Looked up in initView and sized in initParam.
	 */
	private ImageView scanImg;
	private ImageView searchImg;

	private void getAllNoReadCount() {
        // Starts a fresh unread-count request on every resume.
        new GetAllNoReadCountTask().exe();
    }

}
