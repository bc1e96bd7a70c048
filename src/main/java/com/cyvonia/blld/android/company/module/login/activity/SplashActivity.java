/*
 * Shows a fullscreen splash screen and decides where the app goes next. When the launch intent has
 * no action, a background thread polls BLApp for a notification click until the splash time runs
 * out; a click finishes the splash, otherwise intentHandler runs verifyUser on the main thread.
 * verifyUser sends users without a saved token to login, and otherwise runs MobileTask, whose
 * result arrives at mobileHandler and picks LoginActivity, PrivacyActivity or BLActivity. Each
 * jump is delayed so the splash stays up about SPLASH_SHOW_TIME counted from startTime.
 */
package com.cyvonia.blld.android.company.module.login.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.config.PropertiesConfig;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.login.bean.MobileRoot;
import com.cyvonia.blld.android.company.module.login.task.MobileTask;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;

import java.util.Properties;

/**
 * 描述：欢迎页
 */
public class SplashActivity extends Activity implements ConstantField {
	/**
	 * Message code sent to intentHandler; the handler runs verifyUser whatever code it gets.
	 */
	public static final int STARTLOGIN = 9797;
	public static final int FORRESULT_PERMISSION = 1024;

	private RelativeLayout topLay;
	private ImageView logo;

	private LayoutProportion lp; // 布局比例类
	private BLApp app;
	private RequestURL requestUrl;

	private final int SPLASH_SHOW_TIME = 1000; // 欢迎页显示的时间（毫秒）
	/**
	 * Set in tryVerify; used to work out how much of the splash time is left.
	 */
	private long startTime = 0;

	/**
	 * Taken from the "notification" extra (0 when absent) and passed on to the next screen.
	 */
	private int redirectType;

	/**
	 * Volatile because the main thread writes it and the polling thread reads it.
	 */
	private volatile boolean isCanCheckClick = true;

	private String[] permissions = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, 				
			Manifest.permission.READ_EXTERNAL_STORAGE };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);

		app = (BLApp) getApplication();
		lp = app.getProportion();
		requestUrl = app.getRequestUrl();
		redirectType = getIntent().getIntExtra("notification", 0);

		initLayout();

		tryVerify();
	}

	/**
	 * 开始计时，并检查是否由点击通知启动
	 */
	private void tryVerify() {
		startTime = System.currentTimeMillis();
		// After 1000 ms this ends the polling loop in CheckIsClickNotice.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				isCanCheckClick = false;
			}
		}, SPLASH_SHOW_TIME);

		Intent it = getIntent();
		// No action means the polling path; any action verifies the user at once.
		if (it.getAction() == null) {
			new Thread(new CheckIsClickNotice()).start();
		}else{
			this.verifyUser();
		}
	}
	private Handler intentHandler = new Handler() {
		// Runs on the main thread, so verifyUser and its views stay on the UI thread although the
		// poller triggers it.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			verifyUser();
		};
	};

	private void initLayout() {
		topLay = (RelativeLayout) findViewById(R.id.topLay);
		logo = (ImageView) findViewById(R.id.splash_logo);
		ImageView bg_bottom = (ImageView) findViewById(R.id.bg_bottom);

		// logo大小和位置
		logo.getLayoutParams().height = lp.splashLogoH;
		logo.getLayoutParams().width = lp.splashLogoH;
		// 上半部分大小
		ViewGroup.LayoutParams layParams = topLay.getLayoutParams();
		// The top area takes 22% of the screen height; a 1920 px screen gives 422 px.
		layParams.height = (int) (lp.screenH * 0.22);

		ViewGroup.LayoutParams layParams2 = bg_bottom.getLayoutParams();
		layParams2.height = lp.bg_bottomH;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * 验证用户
	 */
	private void verifyUser() {
		PropertiesConfig config = new PropertiesConfig();
		Properties p = config.loadConfig(this);
		String token = null;
		// A missing key or an empty value both leave the token empty and lead to login.
		if (p.containsKey("token")) {
			token = p.getProperty("token", "");
		}

		// 去登陆页
		if (StringUtil.isEmpty(token)) {
			gotoLogin();
			return;
		}

		new MobileTask(this, mobileHandler, null).query();
	}

	private Handler mobileHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0: { // 获取成功
			long currentTime = System.currentTimeMillis();
			// Time still owed to the splash: a result 300 ms after startTime waits 700 ms, and one
			// after 1500 ms gives -500, which becomes 0.
			long duration = SPLASH_SHOW_TIME - (currentTime - startTime);
			if (duration < 0) {
				duration = 0;
			}
			final MobileRoot mobileRoot = (MobileRoot) msg.obj;
			// 让欢迎页尽量停留指定的时间
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// A privacy URL with forced password change goes to login, without it to
					// PrivacyActivity; with no URL, forced change goes to login and otherwise to
					// BLActivity.
					if (StringUtil.isNotEmpty(mobileRoot.privacyurl)) {
						if (mobileRoot.isforcealterpwd) {
							Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
							intent.putExtra("notification", redirectType);
							startActivity(intent);
						}else{
							Intent intent = new Intent(SplashActivity.this, PrivacyActivity.class);
							intent.putExtra("privacy_url", mobileRoot.privacyurl);
							intent.putExtra("force_modify_pwd", mobileRoot.isforcealterpwd);
							intent.putExtra("notification", redirectType);
							startActivity(intent);
						}
					}else{
						// 无隐私协议地址
						if (mobileRoot.isforcealterpwd) {
							Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
							intent.putExtra("notification", redirectType);
							startActivity(intent);
						}else{
							Intent intent = new Intent(SplashActivity.this, BLActivity.class);
							intent.putExtra("from_splash", true);
							intent.putExtra("notification", redirectType);
							startActivity(intent);
						}
						
					}
					finish();
				}
			}, duration);
		} break;
		case 101: {
			String errorinfo = (String) msg.obj;
			// arg1 300 sends the user to login; any other failure only shows a toast, using the
			// application context, and the splash stays open.
			if (msg.arg1 == 300) {
				gotoLogin();
				return true;
			}
			T.showLong(BLApp.getInstance(), errorinfo);
		} break;
		default: break;
		}
		return true;
		}
	});

	/**
	 * 跳到Login
	 */
	private void gotoLogin() {
		long currentTime = System.currentTimeMillis();
		// Same clamp as mobileHandler, so login opens no sooner than one second after startTime.
		long duration = SPLASH_SHOW_TIME - (currentTime - startTime);
		if (duration < 0) {
			duration = 0;
		}

		// 让欢迎页尽量停留指定的时间
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 到登录页
				Intent intent = new Intent(SplashActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}, duration);
	}
	
	private class CheckIsClickNotice implements Runnable{
		@Override
		public void run() {
			// Checks the flag in a tight loop until the delayed runnable clears it; a notification
			// click finishes the splash without opening another screen.
			while(isCanCheckClick){
				if(BLApp.getInstance().getIsClickNotice()){
					finish();
					return;
				}
			}
			intentHandler.sendEmptyMessage(STARTLOGIN);
		}
	}
}
