/*
 * Posts the autodownload choice as a JSON boolean to the settings path resolved through the
 * application's request URL, and reports the outcome to the caller's Handler. exe() builds the
 * body and starts the request on a shared pool. onPostExecute then sends an empty message 0 on
 * success, or a logic-error message with "retcode" in arg1. Exceptions while starting go to the
 * Handler rather than to the caller.
 */
package com.cyvonia.blld.android.company.module.set.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 设置自动下载
 * 
 */
public class SetAutoDownloadTask extends BaseAsyncTask implements JsonConst {
	public SetAutoDownloadTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncTasks) {
		super(context, handler, asyncTasks);
	}

	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// Cancelled tasks report nothing to the Handler.
		if (isCancelled()) {
			return;
		}

		if (Helper.check(result)) {
			if (mHandler != null) {
				// Success carries no payload, so the caller must remember which value it sent.
				mHandler.sendEmptyMessage(0);
			}
		} else {// 返回码失败
			if (mHandler != null) {
				Message errorLogicMsg = createLogicErrorMsg(result);
				errorLogicMsg.arg1 = result.optInt("retcode");
				mHandler.sendMessage(errorLogicMsg);
			}
		}
	}

	public void exe(boolean autodownload) {
		try {
			// The URL is resolved on every call through the BLApp singleton, so the app instance
			// must already exist.
			HttpPost httpPost = new HttpPost(BLApp.getInstance()
					.getRequestUrl().req(RequestURL.Path.Setting));
			
			JSONObject param = new JSONObject();
			// The value is written as JSON true or false, not as a string.
			param.put("autodownload", autodownload);
			httpPost.setEntity(new StringEntity(param.toString(), "utf-8"));
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(httpPost));
		} catch (Exception e) {
			if (mHandler != null) {
				Message errorMsg = new Message();
				errorMsg.obj = e.toString();
				errorMsg.what = 101;
				mHandler.sendMessage(errorMsg);
			}
		}
	}

}
