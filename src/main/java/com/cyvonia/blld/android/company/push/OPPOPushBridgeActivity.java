/*
 * Handles the intent opened from a push notification. It copies selected string extras into fields
 * of the shared BLApp instance, then starts BLActivity with the parsed notification type,
 * broadcasts click_notice and finishes itself. Both onCreate and onNewIntent go through
 * parseIntent, so a reused instance handles each new intent the same way.
 */
package com.cyvonia.blld.android.company.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.Set;

public class OPPOPushBridgeActivity extends Activity {
	private BLApp app = BLApp.getInstance();
	private String recordId;
	public static final String TAG = "OPPOPushRevicer";
	// APP_KEY对应的值必须依据实际情况进行替换
	public static final String OPPO_APP_KEY = "YOUR_OPPO_APP_KEY";
	// APP_SECRET对应的值必须依据实际情况进行替换
	public static final String OPPO_APP_SERCRET = "YOUR_OPPO_APP_SECRET";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		parseIntent(intent);
	}

	/**
	 * Extras that are not strings come back null from getStringExtra, so such keys set the
	 * matching app field to null. notification stays 0 when type is missing or null, and a
	 * non-numeric type makes Integer.valueOf throw before any activity starts.
	 */
	private void parseIntent(Intent intent) {

		int notification = 0;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Set<String> keys = intent.getExtras().keySet();
			for (String key : keys) {
				String value = intent.getStringExtra(key);

				if (StringUtil.isNotEmpty(key)) {
					switch (key) {
					case "type":// 通知类型
						if (value != null) {
							notification = Integer.valueOf(value);
						}
						break;
					case "id":
						app.pushId = value;
						break;
					case "userid":// 用户ID
						app.chatUserId = value;
						break;
					case "usertype":
						app.chatUserType = value;
						break;
					default:
						break;
					}
				}
			}
		}
		Intent ni = new Intent();
		ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ni.setClass(OPPOPushBridgeActivity.this, BLActivity.class);
		ni.putExtra("notification", notification);
		// The broadcast carries no extras and is sent before BLActivity starts, so listeners only
		// learn that a notification was clicked.
		sendBroadcast(new Intent("click_notice"));
		startActivity(ni);
		// Finishing right away keeps this activity out of the back stack, so Back from BLActivity
		// does not return here.
		OPPOPushBridgeActivity.this.finish();
	}
}
