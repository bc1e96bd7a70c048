/*
 * Lets the user enter progress feedback for the record named by the "id" and "funccode" extras and
 * submit it. A submit tap is rejected with a toast when the trimmed text is empty. Otherwise
 * submit shows the blocking layer and passes id, funccode and the text to ProgressFeedbackTask,
 * whose result comes back through feedbackHandler. On code 0 the handler toasts success,
 * broadcasts the list-refresh action and calls ActivityCollector.finishall, the counterpart of the
 * addActivity call in onCreate. On code 101 it toasts the message carried in obj.
 */
package com.cyvonia.blld.android.company.module.repair.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.company.module.repair.task.ProgressFeedbackTask;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FormBtnView;
import com.cyvonia.blld.android.company.widget.FormTextView;

public class ProgressFeedbackActivity extends NavigationBaseActivity implements JsonConst,ConstantField{
    private String id;
    private String funccode;
    private FormTextView opinionEt;
    private FormBtnView submitBtn;
    private LayoutProportion lp;
    private BLApp app;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
		app = BLApp.getInstance();
		lp = app.getProportion();
		// Either extra is null if the launching Intent leaves it out, and it is passed to the task
		// unchanged. RepairDetailActivity sends the repair ID as "id" and the literal "repair" as
		// "funccode".
		id = getIntent().getStringExtra("id");
		funccode = getIntent().getStringExtra("funccode");
		initTitle();
		initView();
		initEvent();
	}
	
	private void submit(){
	    baffleLayer.setVisibility(View.VISIBLE);
	    ProgressFeedbackTask task = new ProgressFeedbackTask(this, feedbackHandler, null);
	    // The text is trimmed here just as in the emptiness check, so the server never receives
	    // surrounding whitespace.
	    task.exe(id, funccode, opinionEt.getText().trim());
	}
	
	/**
	 * Every message hides the blocking layer before the switch. Codes other than 0 and 101
	 * therefore only remove the layer and show nothing.
	 */
	private Handler feedbackHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            baffleLayer.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    T.show(ProgressFeedbackActivity.this, "进度反馈成功");
                    // 此处需发送广播，通知列表刷新
                    Intent intent = new Intent("refresh_fragment_intent_filter");
                    sendBroadcast(intent);
                    ActivityCollector.finishall();
                    break;
                
                case 101:
                    T.show(ProgressFeedbackActivity.this, (String)msg.obj);
                    break;
            }
        }
	};
	
	private void initEvent(){
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		submitBtn.setClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtil.isEmpty(opinionEt.getText().trim())) {
                    T.show(BLApp.getInstance(), "请输入反馈内容");
                    return;
                }
                submit();
            }
        });
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down half of Back is consumed, so finish runs once per press. The matching
		// key-up still goes to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void goBack(){
		finish();
	}
	
	private void initTitle(){
		title.setText("进度反馈");
	}
	
	private void initView(){
	    // The title column is a fifth of the layout width; a layoutW of 1080 gives 216.
	    opinionEt = new FormTextView(this, "进度反馈", "请输入反馈内容", (int) (lp.layoutW * 0.2), true);
	    submitBtn = new FormBtnView(this, "提交", true);
	    
	    body.addView(opinionEt);
	    body.addView(submitBtn);
	}

}
