/*
 * Profile screen showing the signed-in user's name, nickname and avatar, with rows leading to the
 * settings and about pages and a logout button. onCreate looks up views and attaches click
 * listeners, then fills in data through initData, which builds HeadUtils and registers two
 * broadcast receivers that onDestroy unregisters. Each onResume reloads the avatar from the user's
 * header file id, hides the three management rows, and requests red dots and the unread count.
 * Logging out asks for confirmation in a dialog, runs LogoutTask, empties the HTTP token and
 * returns to BLActivity.
 */
package com.cyvonia.blld.android.company.module.main.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.dialog.CornerDialog;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.chat.task.GetAllNoReadCountTask;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.company.module.main.task.FunctionRedDotTask;
import com.cyvonia.blld.android.company.module.main.task.LogoutTask;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.set.activity.AboutActivity;
import com.cyvonia.blld.android.company.module.set.activity.SetActivity;
import com.cyvonia.blld.android.company.module.set.utils.HeadUtils;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.picture.utils.ImageWorker;
import com.cyvonia.blld.android.company.picture.view.CircleTextImageView;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class MyActivity extends BaseWatcherActivity{

	private TextView tvName;

	private CircleTextImageView faceImg;

	private TextView tvCompany;

	private TextView tvPost;

	private TextView tvLogout;

	private RelativeLayout personInfoLay;
	
	private RelativeLayout setLay;
	
	private RelativeLayout aboutLay;

	private RelativeLayout staffMgrLay;
	private View staffMgrLine;

	private RelativeLayout rolePerLay;
	private View rolePerLine;

	private RelativeLayout projSetLay;
	private View projSetLine;

	private FrameLayout mContainer;

	private ImageWorker mImageWorker;

	private String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };//存储权限
	
	/**
	 * Read once in onCreate from BLApp and may be null. Its uses are guarded except in HeadUtils,
	 * which receives it as is.
	 */
	private UserBean self;
	
	private HeadUtils headUtils;
	
	private LocalAvatarChangeReceiver localAvatarChangeReceiver;
	
	//人员管理
	private final int STAFF_MGR = 0;
	
	private final int ROLE_PERMISSION = 1;
	
	private final int PROJ_SET = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The system bar is set up before super.onCreate and setContentView, ahead of any layout.
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		self = BLApp.getInstance().getSelfUser();
		setContentView(R.layout.activity_my);
		// Order matters: initData uses faceImg and the text views that initView finds, and the
		// watermark needs mContainer.
		initView();
		initEvent();
		initData();

		Watermark.getInstance().show(this, mContainer, Helper.getWaterMarkText());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (self != null) {
			// The avatar load is repeated on every resume and is skipped when there is no user.
			initAvatar(self.headerfileid);
		}
    	FunctionConfigUtil.restoreConfig(this);
		showViewByConfig();
		reqRedDot();
		getAllNoReadCount();
	}

	private void reqRedDot() {
		ArrayList<Integer> funcs = FunctionConfigUtil.getRedDotFuncs();
		new FunctionRedDotTask(this, null, null).exe(funcs);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each receiver is unregistered in its own try block and any Throwable is ignored, so a
		// failure on one still lets the other be removed.
		if (headUtils != null && headUtils.getFileReceiver() != null) {
			try {
				unregisterReceiver(headUtils.getFileReceiver());
			} catch (Throwable t) {}
		}
		if (localAvatarChangeReceiver != null) {
			try {
				unregisterReceiver(localAvatarChangeReceiver);
			} catch (Throwable e) {

			}
		}
	}


	private void initView() {
		LayoutProportion lp = BLApp.getInstance().getProportion();
		faceImg = (CircleTextImageView) this.findViewById(R.id.user_face);
		tvName = (TextView) this.findViewById(R.id.user_name);
		tvCompany = (TextView) this.findViewById(R.id.user_company);
		tvPost = (TextView) this.findViewById(R.id.user_post);
		tvLogout = (TextView) this.findViewById(R.id.logout);
		setLay = (RelativeLayout) this.findViewById(R.id.setting_lay);

		staffMgrLay = (RelativeLayout) this.findViewById(R.id.staff_mgr_lay);
		rolePerLay = (RelativeLayout) this.findViewById(R.id.role_per_lay);
		projSetLay = (RelativeLayout) this.findViewById(R.id.proj_set_lay);
		aboutLay = (RelativeLayout) this.findViewById(R.id.about_lay);
		staffMgrLine = findViewById(R.id.staff_mgr_line);
		rolePerLine = findViewById(R.id.role_per_line);
		projSetLine = findViewById(R.id.proj_set_line);

    	mContainer = (FrameLayout) this.findViewById(R.id.function_container);
    	personInfoLay = (RelativeLayout) this.findViewById(R.id.person_info_bg);
        // Header height is 440/738 of the screen width in integer math; for example, 1080*440/738
        // = 643.
        personInfoLay.getLayoutParams().height = lp.screenW * 440 / 738;

        tvPost.setVisibility(View.GONE);
	}

	private void initEvent() {
		// Tapping the profile header and tapping the settings row both open SetActivity.
		personInfoLay.setOnClickListener(new SetClickListener());
		setLay.setOnClickListener(new SetClickListener());
		// Each management row gets its own listener, carrying one of the STAFF_MGR,
		// ROLE_PERMISSION or PROJ_SET codes.
		staffMgrLay.setOnClickListener(new MgrClickListener(STAFF_MGR));
		rolePerLay.setOnClickListener(new MgrClickListener(ROLE_PERMISSION));
		projSetLay.setOnClickListener(new MgrClickListener(PROJ_SET));
		aboutLay.setOnClickListener(new AboutClickListener());
		tvLogout.setOnClickListener(new LogoutListener());
	}

	/**
	 * Hides all three management rows and their divider lines on every resume, whatever config was
	 * restored.
	 */
	private void showViewByConfig() {

		staffMgrLay.setVisibility(View.GONE);
		staffMgrLine.setVisibility(View.GONE);
		rolePerLay.setVisibility(View.GONE);
		rolePerLine.setVisibility(View.GONE);
		projSetLay.setVisibility(View.GONE);
		projSetLine.setVisibility(View.GONE);
	}

	private void initData() {
	    faceImg.setImageResource(R.drawable.default_avatar);
	    mImageWorker = BLApp.getInstance().getAvatarImageWorkerObj();
		// The shared avatar worker from BLApp is restored and switched to thumbnails, with the
		// default avatar as placeholder, before HeadUtils receives it.
		mImageWorker.restore();
	    mImageWorker.setIsThumb(true);
	    mImageWorker.setLoadingImage(R.drawable.default_avatar);
	    // HeadUtils must exist before the registration below, which asks it for its file receiver;
	    // onDestroy unregisters the same receiver.
	    headUtils = new HeadUtils(this, faceImg, self, mImageWorker);
	    
		if (self != null) {
			tvName.setText(self.name);
			// A blank nickname hides the company line instead of showing empty text.
			if (StringUtil.isEmpty(self.nickname)) {
				tvCompany.setVisibility(View.GONE);
			} else {
				tvCompany.setVisibility(View.VISIBLE);
				tvCompany.setText(self.nickname);
			}
		}

		IntentFilter itWuFilter = new IntentFilter(
				"pic_update_progress_filter");
		Helper.registerAppReceiver(this, headUtils.getFileReceiver(), itWuFilter);
		
		//本地的头像刷新
        localAvatarChangeReceiver = new LocalAvatarChangeReceiver();
        IntentFilter itWuFilter2 = new IntentFilter("local_avatar_change_intent_filter");
        Helper.registerAppReceiver(this, localAvatarChangeReceiver, itWuFilter2);
		
		// Storage permissions are requested on every creation. If they are denied, the
		// go-to-settings dialog is shown, and nothing else here depends on the result.
		Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissionList) {
                super.onPermissionDenied(noPermissionList);
                Helper.showGoSettingDlg(MyActivity.this, noPermissionList);
            }

            @Override
            public void onPermissionGranted() {
            }
        });

	}
	
	private class SetClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(MyActivity.this, SetActivity.class);
			startActivity(intent);
		}
		
	}

	private class AboutClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(MyActivity.this, AboutActivity.class);
			startActivity(intent);
		}

	}

	private class MgrClickListener implements View.OnClickListener{

		/**
		 * One of STAFF_MGR, ROLE_PERMISSION or PROJ_SET, fixed for each row at construction.
		 */
		private int function;

		public MgrClickListener(int function){
			this.function = function;
		}
		@Override
		public void onClick(View view) {
		}

	}


	/**
     * 初始化用户头像
     */
    private void initAvatar(String headerFileId) {
        // 不为空加载显示图片
    	if (StringUtil.isNotEmpty(headerFileId)) {
    	    // Loads the picture built from the file id into faceImg with the "small" tag; with an
    	    // empty id, the default avatar set in initData stays.
    	    mImageWorker.loadImage(0,
                    ImageUtils.buildPicInfo(headerFileId), faceImg,
                    null, "small", null);
    	}
        
        
    }
    
    private class LocalAvatarChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The new avatar arrives as a file path in the "path" extra. Nothing changes unless
            // that file exists, in which case it is decoded and rounded by HeadUtils.
            String path = intent.getStringExtra("path");
            if (FileUtils.fileExist(path)) {
                faceImg.setImageBitmap(headUtils.GetRoundedCornerBitmap(BitmapFactory
                        .decodeFile(path)));
            }
        }
    }
	
	private class LogoutListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			CornerDialog dialog = new CornerDialog(MyActivity.this);
			dialog.setTitle("提示");
			dialog.setTextContent("是否确认退出？");
			// Cancel only dismisses the dialog.
			dialog.setNegativeButton("取消", new View.OnClickListener() {


				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// Confirming dismisses the dialog, starts LogoutTask, replaces the HTTP token with an
			// empty string and opens BLActivity with FLAG_ACTIVITY_CLEAR_TOP and from_splash set
			// to true.
			dialog.setPositiveButton("确认", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					new LogoutTask(MyActivity.this, null, null).exe();
					HttpJson.setToekn("");
					Intent intent = new Intent(MyActivity.this, BLActivity.class);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	intent.putExtra("from_splash", true);
			    	startActivity(intent);
				}
			});
			dialog.showDialog();

		}

	}

	private void getAllNoReadCount() {
        // Fires a new unread-count request on every resume.
        new GetAllNoReadCountTask().exe();
    }

}
