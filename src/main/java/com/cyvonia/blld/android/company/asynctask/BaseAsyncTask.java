/*
 * Base class for background HTTP tasks that report results as JSONObject. Each instance registers
 * itself under a random UUID in a caller-supplied map when built and removes itself in
 * onPostExecute, so the map holds tasks that have not yet finished. doInBackground checks
 * connectivity, then either runs the first HttpJson request or returns a fixed no-connection
 * result. When the result carries the invalid-token code and the context is an Activity, the
 * stored token is cleared and, outside SplashActivity, a dialog shows the server's message; its
 * button sends the user to BLActivity.
 */
package com.cyvonia.blld.android.company.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.RetCode;
import com.cyvonia.blld.android.company.connect.ConnectionDetector;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.dialog.CornerDialog;
import com.cyvonia.blld.android.company.module.login.activity.SplashActivity;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Task基类
 */
public abstract class BaseAsyncTask extends
		AsyncTask<HttpJson, Integer, JSONObject> implements RetCode,
		ConstantField {
	protected Handler mHandler;
	protected Context mContext;
	protected UUID uuid;
	protected HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map;
	private CornerDialog tipDialog;
	public static int REPEAL_LEAVE_ERROR=2;
	public static int REPEAL_LEAVE_NOEXIST=3;
	/**
	 * A null map is allowed; the task then simply is not tracked, and later removal is skipped
	 * too.
	 */
	public BaseAsyncTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super();
		this.uuid = UUID.randomUUID();
		this.mContext = context;
		this.mHandler = handler;
		this.map = map;
		if (map != null) {
			this.map.put(uuid, this);
		}
	}

	@Override
	protected JSONObject doInBackground(HttpJson... httpJsons) {
		ConnectionDetector con = new ConnectionDetector(BLApp.getInstance());
		// Only httpJsons[0] is used, so execute needs at least one argument; with none this line
		// throws.
		if (con.isConnected())
			return httpJsons[0].con();
		else{
			return HttpJson.err_noConnect;
		}
		
	}

	/**
	 * The message carries what 101 and the error reason from Helper, for subclasses to pass to
	 * mHandler.
	 */
	protected Message createLogicErrorMsg(JSONObject jobai) {
		Message msg = new Message();
		msg.what = 101;
		msg.obj = Helper.getErrReason(jobai);
		return msg;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// The task leaves the tracking map before the token check, so it is no longer listed even
		// if a dialog follows.
		if (map != null) {
			map.remove(uuid);
		}
		
		// 300: not logged in / session expired
		if (Helper.getErrCode(result) == INVALID_TOKEN) {
			// The null check keeps optString from being called on a missing result; the token is
			// cleared only for Activity contexts.
			if (mContext instanceof Activity && result != null) {
				HttpJson.setToekn("");
				// On the splash screen the token is still cleared, but no dialog is shown.
				if(!(mContext instanceof SplashActivity)){
					showDialog(result.optString("msg"));
				}				
			}
		}
	}
	

	private void showDialog(String tip_text){
		// An empty or missing msg means no dialog is shown at all.
		if(StringUtil.isEmpty(tip_text))
			return;
		tipDialog = new CornerDialog(mContext);
		tipDialog.setTitle("提示");
		tipDialog.hideNegativeButton();
		tipDialog.setTextContent(tip_text);
		tipDialog.setPositiveButton("确定", new void_onClick());
		tipDialog.showDialog();
		cancel(true);
	}
	private class void_onClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			tipDialog.dismiss();
			Intent intent = new Intent(mContext, BLActivity.class);
			// CLEAR_TOP finishes the activities above an existing BLActivity, and from_splash is
			// set to true.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("from_splash", true);
			mContext.startActivity(intent);
			((Activity)mContext).finish();
		}
		
	}
}
