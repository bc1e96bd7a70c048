/*
 * Runs the login screen: it checks username and password, sends a login request, and on success
 * sends a second request for user info that picks the next screen before this one finishes. That
 * next screen is PrivacyActivity when a privacy URL comes back, ForceModifyPwdActivity when
 * isforcealterpwd is set, and otherwise the main BLActivity. The register and forgot-password
 * buttons open their screens on top of this one. The activity is registered with ActivityCollector
 * from onCreate until onDestroy. When Helper.getPrivacyInConfig returns false it shows
 * PrivacyDialog, and cancelling that dialog closes the screen.
 */
package com.cyvonia.blld.android.company.module.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.login.bean.MobileRoot;
import com.cyvonia.blld.android.company.module.login.task.LoginTask;
import com.cyvonia.blld.android.company.module.login.task.MobileTask;
import com.cyvonia.blld.android.company.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;

/**
 * @Description 登录activity.
 */
public class LoginActivity extends Activity implements ConstantField {

	private BLApp app;					// app
	private LayoutProportion proportion;// 尺寸

	private RelativeLayout baffleLay;
	private EditText etUsername;
	private EditText etPwd;
	private TextView tvForgetPwd;
	private TextView tvRegister;
	private TextView tvLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// 获取相关变量
		this.app = (BLApp) getApplication();
		this.proportion = this.app.getProportion();
		// 将当前正在运行的activity添加到collector中
		ActivityCollector.addActivity(this);
		this.initView();
		this.initEvent();
		this.showPrivacyDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 从collector移除当前的activity
		ActivityCollector.removeActivity(this);
	}

	/**
	 * @function 初始化View.
	 */
	private void initView() {
		// 底部图片高度
		ImageView ivBottom = (ImageView) this.findViewById(R.id.bg_bottom);
		ivBottom.getLayoutParams().height = this.proportion.bg_bottomH;
		// 其他控件
		this.etUsername = (EditText) this.findViewById(R.id.edt_phone);
		this.etPwd = (EditText) this.findViewById(R.id.edt_pwd);
		this.tvRegister = (TextView) this.findViewById(R.id.tv_register);
		this.tvForgetPwd = (TextView) this.findViewById(R.id.tv_forgetpwd);
		this.tvLogin = (TextView) this.findViewById(R.id.btn_submit);
		this.baffleLay = (RelativeLayout) this.findViewById(R.id.baffle_lay);
		BaffleView baffle = new BaffleView(LoginActivity.this);
		this.baffleLay.addView(baffle, Helper.fillparent);
	}

	/**
	 * @function 初始化Event.
	 */
	private void initEvent() {
		// 注册按钮的点击事件监听
		this.tvRegister.setOnClickListener(new RegisterClickListener());
		// 忘记密码按钮的点击事件监听
		this.tvForgetPwd.setOnClickListener(new ForgetPwdClickListener());
		// 登录按钮的点击事件监听
		this.tvLogin.setOnClickListener(new LoginClickListener());
	}

	/**
	 * @function 注册按钮的点击事件监听.
	 */
	private class RegisterClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, RegPhoneActivity.class);
			LoginActivity.this.startActivity(intent);
		}
	}

	/**
	 * @function 忘记密码按钮的点击事件监听.
	 */
	private class ForgetPwdClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
			LoginActivity.this.startActivity(intent);
		}
	}

	/**
	 * @function 登录按钮的点击事件监听.
	 */
	private class LoginClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 获取用户名密码变量
			String username = etUsername.getText().toString().trim();
			// The checks run in order: empty, then any "@" in the name, then an empty password;
			// each failure toasts and sends nothing.
			if(StringUtil.isEmpty(username)) {
				T.showShort(BLApp.getInstance(), "请输入用户名或手机号");
				return;
			}else if(username.indexOf("@") != -1) {
				T.showShort(BLApp.getInstance(), "用户名中不可包含@");
				return;
			}
			String password = etPwd.getText().toString().trim();
			if(StringUtil.isEmpty(password)) {
				T.showShort(BLApp.getInstance(), "请输入密码");
				return;
			}
			// 请求登录
			baffleLay.setVisibility(View.VISIBLE);
			// LoginTask gets the application instance as its context rather than this activity.
			LoginTask task = new LoginTask(BLApp.getInstance(), loginHandler, null);
			task.login(username, password);
		}
	}

	/**
	 * @function 登录结果处理.
	 */
	private Handler loginHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			// The overlay is hidden for every result, and case 0 shows it again so it stays up
			// through the user-info query until mobileHandler hides it.
			baffleLay.setVisibility(View.GONE);
			switch (msg.what) {
				case 0:
					// 登录成功，查询用户信息
					baffleLay.setVisibility(View.VISIBLE);
            		MobileTask task = new MobileTask(LoginActivity.this, mobileHandler, null);
            		task.query();
					break;
				case 101: // 错误
					String errMsg = (String)msg.obj;
					T.showLong(BLApp.getInstance(), errMsg);
					break;
			}
			// Returning true tells Handler the message is handled, so its own handleMessage is not
			// called.
			return true;
		}
	});

	/**
	 * @function 查询用户信息的结果处理.
	 */
	private Handler mobileHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			baffleLay.setVisibility(View.GONE);
			switch (msg.what) {
				case 0: {
					MobileRoot mobileRoot = (MobileRoot) msg.obj;
					// A privacy URL takes precedence; the force-modify flag is forwarded as an
					// extra instead of being acted on here.
					if (StringUtil.isNotEmpty(mobileRoot.privacyurl)) {
						// 显示隐私协议页面
						Intent intent = new Intent(LoginActivity.this, PrivacyActivity.class);
						intent.putExtra("privacy_url", mobileRoot.privacyurl);
						intent.putExtra("force_modify_pwd", mobileRoot.isforcealterpwd);
						LoginActivity.this.startActivity(intent);
					} else {
						// 没有隐私协议，判断跳转修改密码页面或者主页
						if (mobileRoot.isforcealterpwd) {// 如果强制修改密码
							Intent intent = new Intent(LoginActivity.this, ForceModifyPwdActivity.class);
							LoginActivity.this.startActivity(intent);
						} else {// 没有强制修改密码，直接跳转主页面
							Intent intent = new Intent(LoginActivity.this, BLActivity.class);
				   			intent.putExtra("from_splash", true);
				   			LoginActivity.this.startActivity(intent);
						}
					}
					// 关闭当前页面
					LoginActivity.this.finish();
					break;
				}
				case 101: // 错误
					String errMsg = (String)msg.obj;
					T.showLong(BLApp.getInstance(), errMsg);
					break;
			}
			return true;
		}
	});

	/**
	 * @function 显示隐私相关对话框.
	 */
	private void showPrivacyDialog() {
		// The dialog appears only while the config reports false, and its button results come back
		// through privacyCallBack.
		if (!Helper.getPrivacyInConfig(this)) {
			PrivacyDialog privacyDialog = new PrivacyDialog(this);
			privacyDialog.setHandler(privacyCallBack);
			privacyDialog.show();
		}
	}

	/**
	 * @function 弹窗按钮的回调.
	 */
	private Handler privacyCallBack = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Only what == -1 (cancel) is acted on, closing this screen; other values are
				// ignored.
				case -1:// 取消回调
					LoginActivity.this.finish();
					break;
			}
		}
	};

}
