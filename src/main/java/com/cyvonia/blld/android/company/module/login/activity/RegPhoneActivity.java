/*
 * Runs the phone-registration step: the user types a phone number, asks for a verification code,
 * then submits the number and code, and on success moves on to RegInfoActivity with both values.
 * Text watchers switch the get-code and next buttons between the light and the strong yellow
 * background as the input changes. The two click listeners show the baffle overlay and start
 * VerifyCodeTask or ValidataCodeTask, whose results come back to verifyCodeHandler or
 * validataCodeHandler, which hide the overlay again. A successful code request starts a background
 * ChangeRemainSeconds thread that sends one message per second to DisUIHandler, which locks and
 * relabels the get-code button; the two share freezeSeconds and isStopChangeSeconds.
 */
package com.cyvonia.blld.android.company.module.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.login.task.ValidataCodeTask;
import com.cyvonia.blld.android.company.module.login.task.VerifyCodeTask;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;

public class RegPhoneActivity extends Activity implements ConstantField,
		JsonConst {
	private RelativeLayout baffleLay;

    private LayoutProportion lp;

    private BLApp app;

    private EditText etPhone;
    private EditText etCode;
    private TextView tvNext;
    private TextView tvGetcode;

    /**
     * Start value of the countdown; verifyCodeHandler replaces it with the server's arg1 when that
     * is nonzero, and ChangeRemainSeconds reads it once when it starts.
     */
    private int freezeSeconds = 60;
    private Handler disUIhandler;
    /**
     * Ends the countdown loop; DisUIHandler sets it on reset, and verifyCodeHandler clears it
     * after a successful code request.
     */
    private boolean isStopChangeSeconds = false;

    /**
     * Suffix appended to the remaining seconds, so the button reads "59" followed by this text.
     */
    private final String X_SECOND_LATER_ENBALE = "秒后可获取";
    private final String TOAST_ERROR_PHONENUM = "请输入正确的手机号";
    /**
     * Message codes passed from ChangeRemainSeconds to DisUIHandler: one per tick, then one final
     * reset.
     */
    private final int MSG_CHANGE_SENDPHONE_BTN_TEXT = 0;
    private final int MSG_RESET_SENDPHONE_BTN_TEXT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_phone);
        
        app = (BLApp) getApplication();
        lp = app.getProportion();

        initView();
        initEvent();
    }

    private void initView() {
        ImageView bg_bottom = (ImageView) findViewById(R.id.bg_bottom);
        android.view.ViewGroup.LayoutParams layParams = bg_bottom.getLayoutParams();
        layParams.height = lp.bg_bottomH;

        etPhone = (EditText) findViewById(R.id.edt_phone);
        etCode = (EditText) findViewById(R.id.edt_code);
        tvNext = (TextView) findViewById(R.id.btn_next);
        tvGetcode = (TextView) findViewById(R.id.tv_get_code);

        baffleLay = (RelativeLayout)findViewById(R.id.baffle_lay);
		BaffleView bafContent = new BaffleView(RegPhoneActivity.this);
		// Full-size overlay inside baffleLay, made visible while a request runs and hidden by the
		// result handlers.
		baffleLay.addView(bafContent, Helper.fillparent);

        // Created during onCreate on the main thread, so countdown messages from the worker thread
        // update views on the UI thread.
        disUIhandler = new DisUIHandler();
    }

    private void initEvent() {
    	etPhone.addTextChangedListener(new EdtPhoneOnChangeListener());
        etCode.addTextChangedListener(new EdtGetVerifyOnChangeListener());
        tvGetcode.setOnClickListener(new GetCodeClickListener());
        tvNext.setOnClickListener(new SubmitClickListener());
    }

    private class EdtPhoneOnChangeListener implements TextWatcher {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		/**
		 * Empty input gives light buttons, a number accepted by Helper.isMobileNO gives strong
		 * yellow ones, and anything else stays light.
		 */
		public void afterTextChanged(Editable s) {
			String phoneNum = s.toString();
			if (StringUtil.isEmpty(phoneNum)) {
				tvGetcode.setBackgroundResource(R.drawable.btn_lightyellow_n);
	            tvNext.setBackgroundResource(R.drawable.btn_lightyellow_n);
			} else {
				if (Helper.isMobileNO(phoneNum)) {
					tvGetcode.setBackgroundResource(R.drawable.btn_yellow_x);
		            tvNext.setBackgroundResource(R.drawable.btn_yellow_x);
				} else {
					// The toast appears only at 11 characters, so a partly typed number such as
					// "1381234" stays silent while a full-length number that fails the check is
					// reported.
					if (phoneNum.length() == 11) {
						T.showShort(RegPhoneActivity.this, TOAST_ERROR_PHONENUM);
					}
					tvGetcode.setBackgroundResource(R.drawable.btn_lightyellow_n);
		            tvNext.setBackgroundResource(R.drawable.btn_lightyellow_n);
				}
			}
		}
    };

    private class EdtGetVerifyOnChangeListener implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			String code = s.toString();
			if (StringUtil.isEmpty(code)) {
				tvNext.setBackgroundResource(R.drawable.btn_lightyellow_n);
			} else {
				// Six characters closes the keyboard for both fields; the next button turns yellow
				// for any non-empty code, whatever the phone field holds.
				if (code.length() == 6) {
					Helper.hideInputMethod(RegPhoneActivity.this, etPhone);
					Helper.hideInputMethod(RegPhoneActivity.this, etCode);
				}
				tvNext.setBackgroundResource(R.drawable.btn_yellow_x);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
    	
    }

    private class GetCodeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String phoneNum = etPhone.getText().toString().trim();
			// Focus moves to the code field even when the number is rejected.
			etCode.requestFocus();
			if (StringUtil.isNotEmpty(phoneNum) && Helper.isMobileNO(phoneNum)) {
				doGetVerifycode(phoneNum);
			} else {
				T.showShort(RegPhoneActivity.this, TOAST_ERROR_PHONENUM);
			}
		}
    }

    private class SubmitClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Helper.hideInputMethod(RegPhoneActivity.this, etPhone);
			Helper.hideInputMethod(RegPhoneActivity.this, etCode);
			String phoneNum = etPhone.getText().toString().trim();
			// Checks run in order: empty phone, invalid phone, empty code; only when all three
			// pass is the code sent for validation.
			if (StringUtil.isEmpty(phoneNum)) {
				T.showShort(RegPhoneActivity.this, "请填写手机号码");
			} else if (Helper.isMobileNO(phoneNum)) {
				String verifycode = etCode.getText().toString().trim();
				if (verifycode.length() == 0) {
					T.showShort(RegPhoneActivity.this, "请填写验证码");
				} else {
					doValidataVerifycode(phoneNum, verifycode);
				}
			} else {
				T.showShort(RegPhoneActivity.this, TOAST_ERROR_PHONENUM);
			}
		}
    }

    // sending verify code process handler
	private Handler verifyCodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The overlay is hidden for every result, including message codes the switch does not
			// handle.
			baffleLay.setVisibility(View.GONE);
			switch (msg.what) {
			case 0: { //获取验证码成功
				final String verifycode = (String) msg.obj;
				if (StringUtil.isNotEmpty(verifycode)) {
					// When the task returns the code itself, it is filled into the code field.
					etCode.setText(verifycode);
				}
				tvNext.setBackgroundResource(R.drawable.btn_yellow_x);
				// An arg1 of 0 falls back to 60; an arg1 of 90 starts the countdown at 90.
				freezeSeconds = (msg.arg1 == 0 ? 60 : msg.arg1);
				new Thread(new ChangeRemainSeconds()).start();
				// Clears the flag left set by the previous countdown's reset, so the new loop
				// keeps running.
				isStopChangeSeconds = false;
			} break;
			case 101: { //请求失败
				String errorinfo = (String) msg.obj;

				T.showLong(RegPhoneActivity.this, errorinfo);
			} break;
			}
		}
	};

	// validata verify code process handler
	private Handler validataCodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			baffleLay.setVisibility(View.GONE);
			switch (msg.what) {
			case 0: { //验证成功
				Intent intent = new Intent(RegPhoneActivity.this, RegInfoActivity.class);
				// Hands the trimmed phone and code to the next screen; finish() removes this
				// screen from the back stack.
				intent.putExtra("phone", etPhone.getText().toString().trim());
				intent.putExtra("code", etCode.getText().toString().trim());
				startActivity(intent);
				finish();
			} break;
			case 101: { //请求失败
				String errorinfo = (String) msg.obj;

				T.showLong(RegPhoneActivity.this, errorinfo);
			} break;
			}
		}
	};

    private void doValidataVerifycode(final String phoneNum, final String verifycode) {
    	baffleLay.setVisibility(View.VISIBLE);
		ValidataCodeTask verifyTask = new ValidataCodeTask(RegPhoneActivity.this, validataCodeHandler, null);
		verifyTask.exe(phoneNum, verifycode);
	}

    private void doGetVerifycode(String phoneNum) {
    	baffleLay.setVisibility(View.VISIBLE);
    	VerifyCodeTask verifyTask = new VerifyCodeTask(RegPhoneActivity.this,
    			verifyCodeHandler, null);
		verifyTask.exe(phoneNum, "experience");
	}

    private class ChangeRemainSeconds implements Runnable {
		@Override
		public void run() {
			// Works on a local copy, so freezeSeconds 60 sends "60…" down to "0…", 61 messages a
			// second apart, before the loop exits at -1.
			int second = freezeSeconds;
			while (second >= 0 && !isStopChangeSeconds) { // 倒计时结束或被停止时退出
				Message message = new Message();
				message.what = MSG_CHANGE_SENDPHONE_BTN_TEXT;
				message.obj = String.valueOf(second) + X_SECOND_LATER_ENBALE;
				disUIhandler.sendMessage(message);
				--second;
				try { // 每一秒操作一回
					// A failed or interrupted sleep is ignored and the loop carries on.
					Thread.sleep(1000);
				} catch (Exception e) {}
			}
			// Sent after the loop whether the count ran out or was stopped, so the button is
			// always re-enabled.
			Message message = new Message();
			message.what = MSG_RESET_SENDPHONE_BTN_TEXT;
			disUIhandler.sendMessage(message);
		}
	}

	private class DisUIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_CHANGE_SENDPHONE_BTN_TEXT: {
					// While counting, the button cannot be clicked and shows the light background.
					tvGetcode.setClickable(false);
					tvGetcode.setBackgroundResource(R.drawable.btn_lightyellow_n);
					tvGetcode.setText((String) msg.obj);
				} break;
				case MSG_RESET_SENDPHONE_BTN_TEXT: {
					tvGetcode.setBackgroundResource(R.drawable.btn_yellow_x);
					tvGetcode.setClickable(true);
					tvGetcode.setText("获取验证码");

					// Setting the flag here stops any countdown thread still running.
					isStopChangeSeconds = true;
				} break;
				default: break;
			}
		}
	}

}
