/*
 * Forces the user to set a new password before entering the app. The confirm button checks the two
 * fields and starts ModifyPwdTask while a covering baffle view is shown. The task reports back
 * through modifyPwdHandler: code 101 shows the returned message, and code 0 opens the main
 * activity and closes this one. The "notification" value from the launching intent is passed on
 * unchanged to the main activity.
 */
package com.cyvonia.blld.android.company.module.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.login.task.ModifyPwdTask;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;

public class ForceModifyPwdActivity extends Activity implements
		ConstantField {
	
	@SuppressWarnings("unused")
	private BLApp app;
	private LayoutProportion lp;
	
	private EditText etPwd;
	private EditText etConfirmPwd;
	private TextView tvConfirm;

	private RelativeLayout baffleLay;
	private int redirectType;
	

	@Override
	protected void onCreate(Bundle arg0) {
		// 沉浸式状态栏
		CheckHitUtil.initSystemBar(this);
		super.onCreate(arg0);
		setContentView(R.layout.activity_force_modifypwd);
		app = (BLApp) getApplication();
		lp = app.getProportion();
		// A missing extra defaults to 0. The value is kept only to forward it to BLActivity after
		// success.
		redirectType = getIntent().getIntExtra(
				"notification", 0);
		initView();
		initEvent();
	}
	
	/**
	 * Every result hides the baffle first, so the screen becomes usable again whether the task
	 * succeeded or failed.
	 */
	Handler modifyPwdHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			baffleLay.setVisibility(View.GONE);
			switch(msg.what) {
			case 101:
				// For code 101, msg.obj is expected to be the error text to show.
				T.showLong(ForceModifyPwdActivity.this, (String)msg.obj);
				break;
			case 0:
				// 成功后跳转到主界面
				Intent intent = new Intent(ForceModifyPwdActivity.this,
						BLActivity.class);
				
				// The flags sent to the main activity are fixed: from_splash is always true, and
				// notification is the value this activity received.
				intent.putExtra("from_splash", true);
				
				intent.putExtra("notification",
						redirectType);
				
				startActivity(intent);
				// Finishing removes this screen from the back stack, so Back from the main
				// activity does not return to it.
				finish();
				break;
			}
		}
	};

	/**
	 * 强制修改密码
	 * @param pwd
	 */
	private void doModifyPwd(String pwd) {
		// The baffle is shown before the task starts and covers the form until modifyPwdHandler
		// receives a result.
		baffleLay.setVisibility(View.VISIBLE);
		
		ModifyPwdTask modifyTask=new ModifyPwdTask(this,modifyPwdHandler,null);
		modifyTask.exe(pwd);
	}

	private void initView() {
		ImageView imgBottom=(ImageView)findViewById(R.id.bg_bottom);
		ViewGroup.LayoutParams lp1 = imgBottom.getLayoutParams();
		lp1.height = lp.bg_bottomH;
		etPwd = (EditText) findViewById(R.id.edt_pwd);
		etConfirmPwd = (EditText) findViewById(R.id.edt_confirm_pwd);
		tvConfirm = (TextView) findViewById(R.id.btn_confirm);

		baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
		BaffleView baffleView=new BaffleView(this);
		// The baffle view fills its container, so it blocks the whole area of baffle_lay.
		baffleLay.addView(baffleView,Helper.fillparent);
	}

	private void initEvent() {
		tvConfirm.setOnClickListener(new ConfirmClickListener());
	}

	/**
	 * 修改密码
	 */
	private class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// The keyboard is closed for both fields before checking, so any message shown is not
			// hidden behind it.
			Helper.hideInputMethod(ForceModifyPwdActivity.this, etPwd);
			Helper.hideInputMethod(ForceModifyPwdActivity.this, etConfirmPwd);
			// Both inputs are trimmed, so leading and trailing spaces are ignored both in the
			// comparison and in the password sent.
			String pwd = etPwd.getText().toString().trim();
			String confirmPwd = etConfirmPwd.getText().toString().trim();
			// Checks run in order: empty password, then empty confirmation, then mismatch. Each
			// one shows a message and stops at the first failure, so the task starts only when
			// both trimmed values are equal and non-empty.
			if(StringUtil.isEmpty(pwd)){
				T.showShort(ForceModifyPwdActivity.this, "请输入登录密码");
				return;
			}
			if(StringUtil.isEmpty(confirmPwd)){
				T.showShort(ForceModifyPwdActivity.this, "请输入确认登录密码");
				return;
			}
			
			if(!pwd.equals(confirmPwd)){
				T.showShort(ForceModifyPwdActivity.this, "两次密码输入不一致，请重新输入");
				return;
			}
			
			doModifyPwd(pwd);
		}
	}

}
