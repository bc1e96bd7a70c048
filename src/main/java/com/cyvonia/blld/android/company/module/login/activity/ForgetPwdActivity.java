/*
 * Drives a password-reset screen where the user enters a phone number, requests a verification
 * code, and then submits the code with a new password typed twice. Each network request shows the
 * baffle overlay and hands one of the anonymous Handlers to a task. That handler hides the overlay
 * again and branches on what: 0 means success, and 101 means an error whose text is in obj. A
 * successful code request starts a background countdown thread that posts to DisUIHandler once a
 * second, and the volatile flag isStopChangeSeconds lets the main thread stop it. A successful
 * reset clears the HttpJson token and goes back to LoginActivity.
 */
package com.cyvonia.blld.android.company.module.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.login.task.ForgetPwdTask;
import com.cyvonia.blld.android.company.module.login.task.GetServicePhoneTask;
import com.cyvonia.blld.android.company.module.login.task.VerifyCodeTask;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;
import com.cyvonia.blld.android.company.widget.PhoneClickSpan;

/**
 * @Description 忘记密码-activity.
 */
public class ForgetPwdActivity extends Activity implements ConstantField {

	private BLApp app;					// app
	private LayoutProportion proportion;// 尺寸

	private RelativeLayout baffleLay;
	private EditText etPhone;
	private EditText etCode;
	private EditText etPwd;
	private EditText etConfirmPwd;
	private TextView tvConfirm;
	private TextView tvGetCode;
	private TextView tvTip;			// 联系售后服务电话重置密码的提示

	/**
	 * Default countdown length in seconds; verifyCodeHandler overwrites it from msg.arg1 before
	 * each countdown starts.
	 */
	private int freezeSeconds = 60;	// 冻结时间,单位秒
	/**
	 * Volatile because the main thread writes it (onDestroy, verifyCodeHandler, DisUIHandler)
	 * while the countdown thread reads it once per second.
	 */
	private volatile boolean isStopChangeSeconds = false;
	private Handler disUIhandler;	// 获取验证码按钮的UI更改

	/**
	 * Appended to the remaining seconds, so i = 59 gives the button text "59秒后可获取".
	 */
	private final String X_SECOND_LATER_ENBALE = "秒后可获取";		// MSG_CHANGE_SENDPHONE_BTN_TEXT的msg.obj设定值
	private final String TOAST_ERROR_PHONENUM = "请输入正确的手机号";	// 提示错误的消息文本
	private final String BEFORE_TIP = "如果是管理员，请联系示例科技售后服务电话";
	private final String AFTER_TIP = "，进行重置密码";
	private final int MSG_CHANGE_SENDPHONE_BTN_TEXT = 0;	// 0.修改到“**秒后可获取”
	private final int MSG_RESET_SENDPHONE_BTN_TEXT = 1;		// 1.重置为正常状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd);

		// 获取相关变量
		this.app = (BLApp) this.getApplication();
		this.proportion = this.app.getProportion();

		this.initView();			// 初始化View
		this.initEvent();			// 初始化Event
	}

	@Override
	protected void onDestroy() {
		// Setting the flag makes the countdown loop break at its next check, and clearing the
		// handler's queue drops button updates already posted, so no text changes arrive for this
		// destroyed activity.
		isStopChangeSeconds = true;
		disUIhandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * @function 初始化View.
	 */
	private void initView() {
		// 底部图片高度
		ImageView ivBottom = (ImageView) this.findViewById(R.id.bg_bottom);
		ivBottom.getLayoutParams().height = this.proportion.bg_bottomH;

		this.etPhone = (EditText) this.findViewById(R.id.edt_phone);
		this.etCode = (EditText) this.findViewById(R.id.edt_code);
		this.etPwd = (EditText) this.findViewById(R.id.edt_pwd);
		this.etConfirmPwd = (EditText) this.findViewById(R.id.edt_confirm_pwd);
		this.tvConfirm = (TextView) this.findViewById(R.id.btn_confirm);
		this.tvGetCode = (TextView) this.findViewById(R.id.tv_get_code);
		this.tvTip = (TextView) this.findViewById(R.id.tv_tip);
		this.baffleLay = (RelativeLayout) this.findViewById(R.id.baffle_lay);
		BaffleView baffle = new BaffleView(ForgetPwdActivity.this);
		this.baffleLay.addView(baffle, Helper.fillparent);

		// Created on the main thread, so it runs on the main looper and the countdown thread can
		// change views only through it.
		this.disUIhandler = new DisUIHandler();
	}

	/**
	 * @function 初始化Event.
	 */
	private void initEvent() {

		// 电话输入改变，改变获取验证码按钮的背景色
		this.etPhone.addTextChangedListener(new EdtPhoneOnChangeListener());

		// 获取验证码按钮的点击事件监听
		this.tvGetCode.setOnClickListener(new GetCodeClickListener());

		// 提交按钮的点击事件监听
		this.tvConfirm.setOnClickListener(new SubmitClickListener());
	}

	/**
	 * 电话输入改变，改变获取验证码按钮的背景色
	 */
	private class EdtPhoneOnChangeListener implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// The button background follows validity: light yellow when the field is empty or
			// Helper.isMobileNO rejects it, yellow when it accepts it.
			String phone = s.toString();
			if(StringUtil.isEmpty(phone))
				ForgetPwdActivity.this.tvGetCode.setBackgroundResource(R.drawable.btn_lightyellow_n);
			else {
				if(Helper.isMobileNO(phone))
					ForgetPwdActivity.this.tvGetCode.setBackgroundResource(R.drawable.btn_yellow_x);
				else {
					// The toast appears only when the text is exactly 11 characters, so partial
					// typing never warns, but each edit that leaves 11 invalid characters warns
					// again.
					if(phone.length() == 11) //判断是否跳出toast
						T.showShort(ForgetPwdActivity.this, ForgetPwdActivity.this.TOAST_ERROR_PHONENUM);
					ForgetPwdActivity.this.tvGetCode.setBackgroundResource(R.drawable.btn_lightyellow_n);
				}
			}
		}
	}

	/**
	 * 获取客服电话结果处理
	 */
	private Handler getPhoneHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The overlay is hidden for every result, including what values the switch ignores.
            ForgetPwdActivity.this.baffleLay.setVisibility(View.GONE);
            switch (msg.what) {
                case 101:// 错误
                    T.showLong(ForgetPwdActivity.this, (String) msg.obj);
                    break;

                case 0:// 正确
                    String phone = (String) msg.obj;
                    if (StringUtil.isNotEmpty(phone)) {
                        // The span starts at BEFORE_TIP.length() and covers phone.length()
                        // characters, so only the number inside the sentence is styled and
                        // clickable, and AFTER_TIP stays plain text.
                        String str = BEFORE_TIP + phone + AFTER_TIP;
                        SpannableString ss = new SpannableString(str);
                        ss.setSpan(new PhoneClickSpan(ForgetPwdActivity.this, "#ED9F01", phone), BEFORE_TIP.length(), BEFORE_TIP.length()
                                + phone.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        // Without LinkMovementMethod, taps on the TextView would not reach
                        // PhoneClickSpan.
                        ForgetPwdActivity.this.tvTip.setMovementMethod(LinkMovementMethod.getInstance());
                        ForgetPwdActivity.this.tvTip.setText(ss);
                    }
                    break;

                default:
                    break;
            }

        }

    };

	/**
	 * 请求获取客服电话
	 */
	private void getServicePhone() {

		// getPhoneHandler hides the overlay again when the task reports back.
		this.baffleLay.setVisibility(View.VISIBLE);
		new GetServicePhoneTask(this, this.getPhoneHandler, null).exe();

	}

	/**
	 * 获取验证码按钮的点击事件监听
	 */
	private class GetCodeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 验证电话号码
			String phoneNum = ForgetPwdActivity.this.etPhone.getText().toString().trim();
			// Focus moves to the code field before validation, so it moves even when the number is
			// rejected.
			ForgetPwdActivity.this.etCode.requestFocus();
			if(StringUtil.isNotEmpty(phoneNum) && Helper.isMobileNO(phoneNum))
				ForgetPwdActivity.this.doGetVerifycode(phoneNum);
			else
				T.showShort(ForgetPwdActivity.this, ForgetPwdActivity.this.TOAST_ERROR_PHONENUM);
		}
	}

	/**
	 * @function 请求获取验证码.
	 */
	private void doGetVerifycode(String phoneNum) {
		baffleLay.setVisibility(View.VISIBLE);
    	VerifyCodeTask task = new VerifyCodeTask(ForgetPwdActivity.this, verifyCodeHandler, null);
    	task.exe(phoneNum, "forgetpwd");
	}

	/**
	 * @function 获取验证码结果处理.
	 */
	private Handler verifyCodeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			baffleLay.setVisibility(View.GONE);
			switch(msg.what) {
				case 101: // 错误
					String errMsg = (String)msg.obj;
					T.showLong(ForgetPwdActivity.this, errMsg);
					break;
				// A non-empty code in obj is filled in for the user; an empty one leaves the field
				// unchanged.
				case 0: 
					String verifycode = (String)msg.obj;
					if(StringUtil.isNotEmpty(verifycode))
						etCode.setText(verifycode);
					// Example: arg1 = 90 counts down from 90, while arg1 = 0 falls back to 60.
					freezeSeconds = msg.arg1 == 0 ? 60 : msg.arg1;
					// The flag must be cleared first, because the previous reset in DisUIHandler
					// left it true and the new thread would otherwise exit at once.
					isStopChangeSeconds = false;
					new Thread(new ChangeRemainSeconds()).start();
					break;
			}
		}
	};

	/**
	 * @description 后台线程：修改剩余时间.
	 */
	private class ChangeRemainSeconds implements Runnable {

		@Override
		public void run() {

			String sendbtnStr;
			// The loop reads freezeSeconds once and includes 0, so 60 posts 61 texts, from
			// "60秒后可获取" down to "0秒后可获取", about a second apart.
			for(int i = ForgetPwdActivity.this.freezeSeconds; i >= 0; i--) {
				if(isStopChangeSeconds) break;
				Message msg = new Message();
				msg.what = MSG_CHANGE_SENDPHONE_BTN_TEXT;
				sendbtnStr = String.valueOf(i) + X_SECOND_LATER_ENBALE;
				msg.obj = sendbtnStr;
				disUIhandler.sendMessage(msg);
				// An interrupted sleep is ignored, and the loop keeps counting.
				try {
					Thread.sleep(1000);
				}
				catch (Exception e) {
				}
			}

			// 倒计时结束或被停止，恢复发送验证码按钮为原样
			Message msg = new Message();
			msg.what = MSG_RESET_SENDPHONE_BTN_TEXT;
			disUIhandler.sendMessage(msg);
		}

	}

	/** 
	 * @description UI更改Handler.
	 */
	private class DisUIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case MSG_CHANGE_SENDPHONE_BTN_TEXT:
					// 1.变为不可点击状态的背景色
					ForgetPwdActivity.this.tvGetCode.setClickable(false);
					ForgetPwdActivity.this.tvGetCode.setBackgroundResource(R.drawable.btn_lightyellow_n);
					// 2.button文字设置为 秒后可获取
					String sendbtnStr = (String) msg.obj;
					ForgetPwdActivity.this.tvGetCode.setText(sendbtnStr);
					break;
				case MSG_RESET_SENDPHONE_BTN_TEXT:
					// 1.背景色改为可点击状态
					ForgetPwdActivity.this.tvGetCode.setBackgroundResource(R.drawable.btn_yellow_x);
					ForgetPwdActivity.this.tvGetCode.setClickable(true);
					// 2.文字改变
					ForgetPwdActivity.this.tvGetCode.setText("获取验证码");
					// Marks the countdown as over; verifyCodeHandler clears the flag again before
					// the next thread starts.
					isStopChangeSeconds = true;
					break;
			}
		}

	}

	/**
	 * 提交按钮的点击事件监听
	 */
	private class SubmitClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 隐藏键盘
			Helper.hideInputMethod(ForgetPwdActivity.this, ForgetPwdActivity.this.etPhone);
			Helper.hideInputMethod(ForgetPwdActivity.this, ForgetPwdActivity.this.etCode);
			Helper.hideInputMethod(ForgetPwdActivity.this, ForgetPwdActivity.this.etPwd);
			Helper.hideInputMethod(ForgetPwdActivity.this, ForgetPwdActivity.this.etConfirmPwd);
			// 获取变量
			String phoneNum = ForgetPwdActivity.this.etPhone.getText().toString().trim();
			String code = ForgetPwdActivity.this.etCode.getText().toString().trim();
			String password = ForgetPwdActivity.this.etPwd.getText().toString().trim();
			String rePassword = ForgetPwdActivity.this.etConfirmPwd.getText().toString().trim();
			// The checks run in this order, and only the first failure is shown before returning
			// without a request.
			if(StringUtil.isEmpty(phoneNum)) {
				T.showShort(ForgetPwdActivity.this, "请填写手机号码");
				return;
			}
			if(!Helper.isMobileNO(phoneNum)) {
				T.showShort(ForgetPwdActivity.this, "请输入正确的手机号");
				return;
			}
			if(code.length() == 0) {
				T.showShort(ForgetPwdActivity.this, "请填写验证码");
				return;
			}
			if(StringUtil.isEmpty(password)) {
				T.showShort(ForgetPwdActivity.this, "请输入登录密码");
				return;
			}
			if(StringUtil.isEmpty(rePassword)) {
				T.showShort(ForgetPwdActivity.this, "请输入确认登录密码");
				return;
			}
			// Both values were trimmed above, so they are compared without leading or trailing
			// spaces.
			if(!password.equals(rePassword)) {
				T.showShort(ForgetPwdActivity.this, "两次密码输入不一致，请重新输入");
				return;
			}
			// 请求修改密码
			doForgetPwd(phoneNum, code, password);
		}

	}

	/**
	 * @function 请求修改密码.
	 */
	private void doForgetPwd(String phoneNum, String code, String password) {
		baffleLay.setVisibility(View.VISIBLE);
		ForgetPwdTask task = new ForgetPwdTask(ForgetPwdActivity.this, forgetPwdHandler, null);
		task.exe(phoneNum, code, password);
	}

	/**
	 * @function 修改密码结果处理.
	 */
	private Handler forgetPwdHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			baffleLay.setVisibility(View.GONE);
			switch(msg.what) {
				case 101: // 错误
					String errMsg = (String)msg.obj;
					T.showLong(ForgetPwdActivity.this, errMsg);
					break;
				case 0: // 成功
					// The toast uses the application instance as context, so it does not depend on
					// this activity, which finishes below.
					T.showLong(BLApp.getInstance(), "修改密码成功，请重新登录");
					// The stored token is cleared before the login screen opens, so the next
					// session starts without it.
					HttpJson.setToekn("");
					Intent intent = new Intent(ForgetPwdActivity.this, LoginActivity.class);
					ForgetPwdActivity.this.startActivity(intent);
					ForgetPwdActivity.this.finish();
					break;
			}
		}
	};

}
