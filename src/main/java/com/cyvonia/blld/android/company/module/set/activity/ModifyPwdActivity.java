/*
 * Lets the signed-in user change their password: the submit listener checks the three input
 * fields, then hands the old and new values to ModifyPwdTask. The task reports back through
 * modifyPwdHandler. While a request is running, the baffle overlay is shown, and the handler hides
 * it again whatever the reply. onCreate must run initView before initEvent and the watermark call,
 * because both use views that initView looks up.
 */
package com.cyvonia.blld.android.company.module.set.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.login.task.ModifyPwdTask;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;

public class ModifyPwdActivity extends BaseWatcherActivity implements ConstantField {

	private BLApp app;
	private FrameLayout mContainer;
	public RelativeLayout titleLayout;
	public RelativeLayout backLayout; // 返回图标栏

	private LayoutProportion lp;
	private EditText etOriPwd;		//原密码框
	private EditText etNewPwd;		//新密码框
	private EditText etConfirmPwd;	//确认密码框
	private TextView tvSubmit;		//提交按钮
	private RelativeLayout baffleLay;		// 挡板控件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// System-bar setup is done before super.onCreate, ahead of the content view being set.
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypwd);
		app = (BLApp) getApplication();
		lp = app.getProportion();
		initView();
		initEvent();
		// mContainer is only assigned in initView, so the watermark call has to come after it.
		Watermark.getInstance().show(this, mContainer, Helper.getWaterMarkText());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Title bar and back icon sizes come from the shared LayoutProportion instead of the layout
	 * XML. The baffle view is added to its own overlay layout, which stays hidden until a request
	 * starts.
	 */
	private void initView() {
		titleLayout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
		backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
		baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
		BaffleView baffle = new BaffleView(this);
		baffleLay.addView(baffle, Helper.fillparent);
		ImageView ivBack = (ImageView) findViewById(R.id.navigation_back_icon);

		titleLayout.getLayoutParams().height = lp.titleH;
		ivBack.getLayoutParams().height = lp.title_backH;
		ivBack.getLayoutParams().width = lp.title_backW;

		mContainer = (FrameLayout) this.findViewById(R.id.container);

		etOriPwd = (EditText) findViewById(R.id.ori_pwd_et);
		etNewPwd = (EditText) findViewById(R.id.new_pwd_et);
		etConfirmPwd = (EditText) findViewById(R.id.confirm_pwd_et);
		tvSubmit = (TextView) findViewById(R.id.submit);
	}

	private void initEvent() {
		backLayout.setOnClickListener(new AbortClickListener());
		tvSubmit.setOnClickListener(new ModifyPwdListener());
	}

	/**
	 * Makes the overlay visible before the task starts, so the form is covered until
	 * modifyPwdHandler gets a reply and hides it.
	 */
	private void doModifyPwd(String oldPwd, String newPwd) {
		baffleLay.setVisibility(View.VISIBLE);
		new ModifyPwdTask(this, modifyPwdHandler, null).exe(oldPwd, newPwd);
	}

	/**
	 * Validates in a fixed order and stops at the first failure with a short toast. The
	 * new-password check is a case-sensitive equals on trimmed values, so new "abc " and confirm
	 * "abc" count as a match and "abc" is what gets sent.
	 */
	private class ModifyPwdListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Trimming means a field holding only spaces becomes empty and is rejected by the
			// checks below.
			String oldPwd = etOriPwd.getText().toString().trim();
			String newPwd = etNewPwd.getText().toString().trim();
			String confirmPwd = etConfirmPwd.getText().toString().trim();

			if (StringUtil.isEmpty(oldPwd)) {
				T.showShort(ModifyPwdActivity.this, "原密码不能为空");
				return;
			}
			if (StringUtil.isEmpty(newPwd)) {
				T.showShort(ModifyPwdActivity.this, "新密码不能为空");
				return;
			}
			if (StringUtil.isEmpty(confirmPwd)) {
				T.showShort(ModifyPwdActivity.this, "确认密码不能为空");
				return;
			}
			if (!newPwd.equals(confirmPwd)) {
				T.showShort(ModifyPwdActivity.this, "两次密码输入不一致，请重新输入");
				return;
			}
			doModifyPwd(oldPwd, newPwd);
		}
	}

	/**
	 * Built as a field with the no-argument constructor, so it is bound to the looper of the
	 * thread that creates the activity.
	 */
	private Handler modifyPwdHandler = new  Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The overlay is hidden for every message, including codes other than the two handled
			// here; those only clear the overlay.
			baffleLay.setVisibility(View.GONE);
			switch (msg.what) {
				case 101:
					// For code 101, msg.obj is cast to String and shown as the error text.
					String errMsg = (String)msg.obj;
					T.showLong(ModifyPwdActivity.this, errMsg);
					break;
				case 0:
					T.showShort(ModifyPwdActivity.this, "修改密码成功");
					// Closes the screen only when the change succeeded, so after an error the user
					// can edit the fields and submit again.
					ModifyPwdActivity.this.finish();
					break;
			}
		}
	};

	private class AbortClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ModifyPwdActivity.this.finish();
		}
	}

}
