/*
 * Sends a logout POST with an empty JSON object as its body on the ThreadUtilUnlimited pool. exe
 * builds the request and starts the task. When the response arrives, onPostExecute first lets the
 * base class handle it. It then sends an empty message with what 0 to the caller's handler, but
 * only if the task was not cancelled and Helper.check accepts the result.
 */
package com.cyvonia.blld.android.company.module.main.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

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

public class LogoutTask extends BaseAsyncTask implements JsonConst {

	/**
	 * Kept here as well as in the base class so onPostExecute can signal success; if it is null,
	 * success is not reported.
	 */
	private Handler handler;
	
	public LogoutTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> commendTaskMap) {
		super(context, handler, commendTaskMap);
		this.handler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			return;
		}

		if (!Helper.check(result)) {
			return;
		}

		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}

	public void exe() {

		JSONObject json = new JSONObject();

		// If encoding fails, this stays null and the request is still sent, with setEntity(null).
		StringEntity stringEntity = null;
		try {
			stringEntity = new StringEntity(json.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl()
				.req(RequestURL.Path.Logout));
		request.setEntity(stringEntity);

		// Runs on the pool from ThreadUtilUnlimited instead of AsyncTask's default executor.
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
				new HttpJson(request));
	}
}
