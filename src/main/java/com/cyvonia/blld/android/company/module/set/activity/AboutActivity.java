/*
 * Shows the installed version name and lets the user leave, open the privacy page or run an update
 * check. An update check puts up a blocking overlay and runs CheckUpdateTask, which reports back
 * through the handler. The handler removes the overlay on every message, then either passes a
 * VersionBean to updateVersion or shows a message text. updateVersion decides whether a dialog is
 * due, showDialogMessage builds it, and accepting the update hands the download URL to
 * UpdateService.
 */
package com.cyvonia.blld.android.company.module.set.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.camera.util.DeviceUtils;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.dialog.CornerDialog;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.login.activity.PrivacyActivity;
import com.cyvonia.blld.android.company.module.login.bean.VersionBean;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.module.main.service.UpdateService;
import com.cyvonia.blld.android.company.module.main.utils.VersionNameHelper;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.set.task.CheckUpdateTask;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;

import java.util.ArrayList;

public class AboutActivity extends BaseWatcherActivity implements
        ConstantField {
	public RelativeLayout backLayout;
	private RelativeLayout checkupdateLay;
	private FrameLayout mContainer;
	private TextView privacyTv;
	public RelativeLayout titleLayout;
	/**
	 * Holds a BaffleView and is visible only while an update check runs, from doCheckUpdate until
	 * the handler receives a reply.
	 */
	private RelativeLayout baffleLay;
	private BLApp app;
	private LayoutProportion lp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		app = (BLApp) getApplication();
		lp = app.getProportion();
		initView();
		initEvent();
		// The watermark is laid over mContainer, so this must come after initView has looked that
		// container up.
		Watermark.getInstance().show(this,mContainer, Helper.getWaterMarkText());
	}
	private void doCheckUpdate() {
		baffleLay.setVisibility(View.VISIBLE);
		// Results come back only through handler, which was created on the main thread, so its
		// callbacks may touch views directly.
		CheckUpdateTask checket = new CheckUpdateTask(this, handler,null);
		checket.exe();
	}

	/**
	 * Receives CheckUpdateTask replies: what 0 carries a VersionBean and what 101 carries a String
	 * to show as a toast; any other code only hides the overlay.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			baffleLay.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				VersionBean versionBean = (VersionBean) msg.obj;
				updateVersion(versionBean);
				break;
			case 101:
				T.showLong(AboutActivity.this, (String) msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		titleLayout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
		backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
		baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
		BaffleView view = new BaffleView(this);
		baffleLay.addView(view, Helper.fillparent);
		ImageView back = (ImageView) findViewById(R.id.navigation_back_icon);
		// Sizes come from the app-wide LayoutProportion, so lp must be loaded before initView
		// runs.
		titleLayout.getLayoutParams().height = lp.titleH;
		back.getLayoutParams().height = lp.title_backH;
		back.getLayoutParams().width = lp.title_backW;
		mContainer = (FrameLayout) findViewById(R.id.container);
		checkupdateLay = (RelativeLayout) findViewById(R.id.check_update);
		privacyTv = findViewById(R.id.privacy_link);
		TextView versionNumText = findViewById(R.id.about_version_name);
		String versionName = DeviceUtils.getVersionName();
		versionNumText.setText(versionName);
	}

	private void initEvent() {
		backLayout.setOnClickListener(new AbortClickListener());
		checkupdateLay.setOnClickListener(new CheckUpdateListener());
		privacyTv.setOnClickListener(new PrivacyListener());
	}

	private void updateVersion(VersionBean versionBean) {
		if (versionBean == null) {
			return;
		}

		// immediate 2 means no update is needed. Values 0 and 1 can lead to a dialog. Values above
		// 2 pass this check but fail the immediate < 2 test below, so they show nothing.
		int immediate = versionBean.immediate;
		if(immediate == 2){
			T.show(BLApp.getInstance(), "您已是最新版本");
			return;
		}

		String versionNo = String.valueOf(versionBean.versionno);
		String apkUrl = versionBean.updateurl;
		ArrayList<String> desc = versionBean.desc;

		VersionNameHelper versionNameHelper = new VersionNameHelper(AboutActivity.this);
		// Reads the version number that the postpone button stores when its selection box is set.
		// For example, versionno 57 becomes "57": a stored "57" suppresses the dialog, while a
		// stored "56" shows it.
		String oldVersionNo = versionNameHelper.get("");
		if (!oldVersionNo.equals(versionNo) && immediate < 2) { // 版本不一致显示
			showDialogMessage(immediate, versionNo, apkUrl, desc);
		}
	}

	/**
	 * When immediate is 1 the dialog gets the select layout and a postpone button. When it is 0 it
	 * shows only the update button and cannot be cancelled, so the user must accept.
	 */
	private void showDialogMessage(int immediate, String versionNo,
			String updateUrl, ArrayList<String> desc) {
		CornerDialog updateDialog = new CornerDialog(this);
		updateDialog.setTitle("版本更新");
		if (immediate < 2) { // 0 强制更新，1 非强制更新
			updateDialog.showSelectLay(immediate == 1);
			if (desc != null && desc.size() > 0) {
				updateDialog.showDesText(desc);
			}else{
				updateDialog.setTextContent("亲~强烈推荐下载更新哦~新版本更稳定~");
			}
			updateDialog.setPositiveButton("立即更新", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isDownloadingApk on the app instance prevents a second UpdateService start
					// while a download is running. The dialog is dismissed in either case.
					if (BLApp.getInstance().isDownloadingApk) {
						T
								.showShort(AboutActivity.this, "正在下载更新，请稍候再试");
					} else {
						Intent it = new Intent(AboutActivity.this,
								UpdateService.class);
						it.putExtra("apkurl", updateUrl);
						startService(it);
					}
					updateDialog.dismiss();
				}
			});
			if (immediate == 1) {
			updateDialog.setNegativeButton("以后再说", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saving versionNo here makes updateVersion skip this same version on later
					// checks. If the box is not selected, the button only closes the dialog.
					if (updateDialog.isSelect()) {
						VersionNameHelper versionNameHelper = new VersionNameHelper(AboutActivity.this);
						versionNameHelper.save(versionNo);
					}
					updateDialog.dismiss();
				}
			});
			} else {
				updateDialog.hideNegativeButton();
				updateDialog.setCancelable(false);
			}
			updateDialog.showDialog();
		}
	}

	private class AbortClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AboutActivity.this.finish();
		}
	}

	private class CheckUpdateListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			doCheckUpdate();
		}
	}

	private class PrivacyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent it = new Intent(AboutActivity.this,
					PrivacyActivity.class);
			it.putExtra("hide_bottom",true);
			startActivity(it);
		}
	}

}
