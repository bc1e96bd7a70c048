/*
 * Builds the settings screen: the user's avatar, an auto-download switch, and links to change the
 * avatar or the password. Avatar work goes through one HeadUtils instance created in initData.
 * That instance gets the ImageWorker and the avatar view, has its file receiver registered there
 * and unregistered in onDestroy, and receives the activity results forwarded as handler messages.
 * Because initAvatar runs in every onResume, the avatar is reloaded each time the user comes back
 * to the screen. The two avatar click paths first request the storage permissions and show a
 * settings dialog if any are denied.
 */
package com.cyvonia.blld.android.company.module.set.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.set.utils.HeadUtils;
import com.cyvonia.blld.android.company.picture.activity.PhotoFilterActivity;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.picture.utils.ImageWorker;
import com.cyvonia.blld.android.company.picture.view.CircleTextImageView;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.widget.BaffleView;
import com.cyvonia.blld.android.company.widget.SlipButton;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class SetActivity extends BaseWatcherActivity implements ConstantField {
	private BLApp app;
	private FrameLayout mContainer;
	public RelativeLayout titleLayout;
	public RelativeLayout backLayout; // 返回图标栏

	private LayoutProportion lp;
	private RelativeLayout baffleLay;		// 挡板控件

	private RelativeLayout modifyPwdLay;	//修改密码layout
	private RelativeLayout modifyAvatarLay;//修改头像layout

	private SlipButton switchAutoDownLoad; //是否自动下载图片

	private CircleTextImageView circleTextImageView; //头像

	/**
	 * Read once in initData from the application, and reused by initAvatar and the avatar click
	 * handler.
	 */
	private UserBean self; //本人信息

	private ImageWorker mImageWorker; // 图片加载类

	private HeadUtils headUtil;
	/**
	 * Requested at start-up and again before each avatar action, because the user may deny or
	 * revoke them between requests.
	 */
	private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		app = (BLApp) getApplication();
		lp = app.getProportion();
		initView();
		initEvent();
		initData();
		Watermark.getInstance().show(this, mContainer, Helper.getWaterMarkText());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume always follows onCreate, so mImageWorker and self are already set when this
		// runs.
		initAvatar();
	}

	private void initData() {
		// Shows the default image first, so the view is never blank while the real avatar loads in
		// onResume.
		circleTextImageView.setImageResource(R.drawable.default_avatar);
		//是否自动下载图片
		switchAutoDownLoad.setStatus(BLApp.getInstance().getAutoDownload());
		//用户本人信息
		self = BLApp.getInstance().getSelfUser();
		//初始化头像
		mImageWorker = BLApp.getInstance().getAvatarImageWorkerObj();
		// The shared avatar worker is reset and set to thumbnails with the default avatar as
		// placeholder, because other screens may have changed its state.
		mImageWorker.restore();
		mImageWorker.setIsThumb(true);
		mImageWorker.setLoadingImage(R.drawable.default_avatar);

		// HeadUtils needs the view, user and worker that the lines above prepare, so it is created
		// only after them.
		headUtil = new HeadUtils(this, circleTextImageView, self, mImageWorker);

		IntentFilter downFileFilter = new IntentFilter("pic_update_progress_filter");
		// The receiver is registered here and unregistered in onDestroy; the same HeadUtils
		// instance supplies it both times.
		Helper.registerAppReceiver(this, headUtil.getFileReceiver(), downFileFilter);

//		关于android 6.0权限管理机制 这里使用到了动态权限管理
		Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
			@Override
			public void onPermissionGranted() {
			}
			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> denied) {
				super.onPermissionDenied(denied);
				Helper.showGoSettingDlg(SetActivity.this, denied);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any failure while unregistering is swallowed, so closing the screen cannot throw from
		// here.
		if(headUtil!=null && headUtil.getFileReceiver()!=null){
			try {
				unregisterReceiver(headUtil.getFileReceiver());
			} catch (Throwable e) {
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result is ignored before the request code is even checked.
		if(resultCode != Activity.RESULT_OK){
			return;
		}

		if(headUtil != null){
			// Results 2014 and 2015 are passed to HeadUtils as empty messages with the same code;
			// any other request code is dropped.
			switch (requestCode) {
				case 2014:
					headUtil.getNotifyChangePhoto().sendEmptyMessage(2014);
					break;
				case 2015:
					headUtil.getNotifyChangePhoto().sendEmptyMessage(2015);
					break;
			}
		}
	}

	private void initAvatar() {
		//加载用户头像
		if (self != null && StringUtil.isNotEmpty(self.headerfileid)) {
			// Requests the "small" size of the header file with load index 0; the two trailing
			// arguments are passed as null.
			mImageWorker.loadImage(0, ImageUtils.buildPicInfo(self.headerfileid), circleTextImageView, null, "small", null);
		}
	}

	private void initView() {
		titleLayout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
		backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
		baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
		BaffleView baffle = new BaffleView(this);
		baffleLay.addView(baffle, Helper.fillparent);
		ImageView ivBack = (ImageView) findViewById(R.id.navigation_back_icon);

		// Title bar and back icon sizes come from the shared LayoutProportion.
		titleLayout.getLayoutParams().height = lp.titleH;
		ivBack.getLayoutParams().height = lp.title_backH;
		ivBack.getLayoutParams().width = lp.title_backW;

		mContainer = (FrameLayout) this.findViewById(R.id.container);

		modifyAvatarLay = (RelativeLayout) findViewById(R.id.modify_avatar_lay);
		modifyPwdLay = (RelativeLayout) findViewById(R.id.modify_pwd_lay);
		circleTextImageView = (CircleTextImageView) findViewById(R.id.user_face);
		switchAutoDownLoad = (SlipButton) findViewById(R.id.switch_autodownload);
	}

	private void initEvent() {
		backLayout.setOnClickListener(new AbortClickListener());
		switchAutoDownLoad.setOnChangedListener(new EnableAutoDownloadListener());
		circleTextImageView.setOnClickListener(new BigAvatarListener());
		modifyAvatarLay.setOnClickListener(new ChangeAvatarListener());
		modifyPwdLay.setOnClickListener(new GoModifyPwdListener());
	}

	private class AbortClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SetActivity.this.finish();
		}
	}

	private class GoModifyPwdListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SetActivity.this, ModifyPwdActivity.class);
			startActivity(intent);
		}
	}

	private class EnableAutoDownloadListener implements SlipButton.OnChangedListener {
		@Override
		public void OnChanged(boolean pStatus) {
			// Each switch change is saved to the application straight away; initData reads the
			// saved value back the next time the screen opens.
			BLApp.getInstance().setAudoDownload(pStatus);
		}
	}

	private class BigAvatarListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
//		关于android 6.0权限管理机制 这里使用到了动态权限管理
			Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
				@Override
				public void onPermissionGranted() {
					// With no avatar on record, tapping the picture opens the same dialog as the
					// change-avatar row instead of the viewer.
					if(self == null || StringUtil.isEmpty(self.headerfileid)){
						headUtil.showAvatarDialog();
					}else{
						// The viewer receives a one-element list opened at index 0, with deletion
						// turned off so the user's own avatar cannot be removed from there.
						ArrayList bps = new ArrayList();
						bps.add(ImageUtils.buildPicInfo(self.headerfileid));
						Intent intent = new Intent(SetActivity.this, PhotoFilterActivity.class);
						intent.putExtra("image_urls", bps);
						intent.putExtra("image_index", 0);
						intent.putExtra("is_self_can_del", false);
						startActivity(intent);
					}
				}
				@Override
				public void onPermissionDenied(List<PermissionManager.NoPermission> denied) {
					super.onPermissionDenied(denied);
					Helper.showGoSettingDlg(SetActivity.this, denied);
				}
			});
		}
	}

	private class ChangeAvatarListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
//		关于android 6.0权限管理机制 这里使用到了动态权限管理
			Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
				@Override
				public void onPermissionGranted() {
					// Only opens the dialog after the storage permissions are granted; a denial
					// shows the go-to-settings dialog instead.
					headUtil.showAvatarDialog();
				}
				@Override
				public void onPermissionDenied(List<PermissionManager.NoPermission> denied) {
					super.onPermissionDenied(denied);
					Helper.showGoSettingDlg(SetActivity.this, denied);
				}
			});
		}
	}

}
