/*
 * Shows a service rating screen for one record, either as a form to submit a satisfaction rating
 * and opinion or as a read-only view of a rating already given. onCreate reads the record id,
 * type, appraise flag, opinion and satisfaction from the launching Intent, then sets the title,
 * builds the rows, attaches listeners and fills in any given values. Submitting passes the values
 * to AppraiseTask, and the result comes back through appraiseHandler.
 */
package com.cyvonia.blld.android.company.module.repair.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.repair.task.AppraiseTask;
import com.cyvonia.blld.android.company.module.repair.view.AppraiseItemView;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FormBtnView;
import com.cyvonia.blld.android.company.widget.FormTextView;

public class AppraiseActivity extends NavigationBaseActivity implements JsonConst, ConstantField {

	private LayoutProportion lp;
	private BLApp app;
	private String id;
	private int type;
	private int satisfaction;
	private String opinion;
	private boolean appraise;

	private AppraiseItemView appraiseItemView;
	private FormTextView opinionTv;
	private FormTextView opinionEt;
	private FormBtnView submitBtn;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = BLApp.getInstance();
		lp = app.getProportion();

		id = getIntent().getStringExtra("id");
		type = getIntent().getIntExtra("type", 0);
		appraise = getIntent().getBooleanExtra("appraise", false);
		opinion = getIntent().getStringExtra("opinion");
		// A satisfaction of -1 means no rating was passed in, and setData checks for exactly that
		// value.
		satisfaction = getIntent().getIntExtra("satisfaction", -1);

		// The order matters: initView creates the views that initEvent and setData use, and
		// initTitle relies on appraise, which is read above.
		initTitle();
		initView();
		initEvent();
		setData();
	}

	/**
	 * Receives AppraiseTask results and hides the overlay that submit shows, whatever the message
	 * code. Code 0 means success, and code 101 carries a String to display. Any other code only
	 * hides the overlay.
	 */
	private Handler appraiseHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			baffleLayer.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				T.show(AppraiseActivity.this, "提交评价成功");
				Intent intent = new Intent(
						"refresh_fragment_intent_filter");
				// The refresh action is broadcast before finishing, so receivers registered for it
				// can react to the new rating.
				sendBroadcast(intent);
				finish();
				break;
			case 101:
				String message = (String) msg.obj;
				T.show(AppraiseActivity.this, message);
				break;
			}
		}
	};

	private void submit() {
		// The overlay stays visible until appraiseHandler receives a message.
		baffleLayer.setVisibility(View.VISIBLE);
		AppraiseTask appraiseTask = new AppraiseTask(this, appraiseHandler, null);
		// Submitting is offered only when appraise is false, where opinionEt exists. The rating is
		// read from the item view at the moment of submitting.
		appraiseTask.exe(id, type, appraiseItemView.getProgress(), opinionEt.getText());
	}

	/**
	 * @description 回显页面填写的评价
	 */
	private void setData() {
		if (satisfaction != -1) {
			appraiseItemView.setData(satisfaction);
		}
		// A given rating, or a rating already made, is shown only: submitting is not offered.
		if (satisfaction != -1 || appraise) {
			submitBtn.setVisibility(View.GONE);
		}
		if (StringUtil.isNotEmpty(opinion)) {
			// The read-only row when appraise is true, else the input.
			(appraise ? opinionTv : opinionEt).setContent(opinion);
		}
	}

	private void initEvent() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		submitBtn.setClick(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				submit();
			}
		});

		appraiseItemView
				.setRatingChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar paramRatingBar,
												float rating, boolean paramBoolean) {

					}
				});
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back is consumed and routed to goBack; every other event goes to
		// the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void goBack() {
		finish();
	}
	
	private void initTitle() {
		if (appraise) {
			title.setText("评价详情");
		} else {
			title.setText("服务评价");
		}
	}

	private void initView() {
		// Labels get a quarter of the layout width, so a layoutW of 720 gives 180.
		int labelWidth = (int) (lp.layoutW * 0.25);
		// The last argument is true only when a new rating is being entered.
		appraiseItemView = new AppraiseItemView(this, "满意度", labelWidth, !appraise);
		body.addView(appraiseItemView);

		// Only one of opinionTv and opinionEt is created and the other stays null, which is why
		// setData and submit choose between them by appraise.
		if (appraise) {
			opinionTv = new FormTextView(this, "意见和建议", labelWidth, true, true);
			body.addView(opinionTv);
		} else {
			opinionEt = new FormTextView(this, "意见和建议", "请输入您的意见和建议", labelWidth, true);
			body.addView(opinionEt);
		}

		// The button is always added here, and setData hides it afterwards when a rating was
		// passed in or appraise is true.
		submitBtn = new FormBtnView(this, "提交", true);
		body.addView(submitBtn);
	}

}
