/*
 * Reports the push brand and device id to the server. exe builds a UTF-8 JSON body and posts it to
 * the UploadPushid path on the unbounded thread pool. onPostExecute then signals the handler when
 * the response passes Helper.check.
 */
package com.cyvonia.blld.android.company.push;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class UploadPushidTask extends BaseAsyncTask implements JsonConst {

	private Handler handler;
	public UploadPushidTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
		super(context, handler, tasks);
		this.handler = handler;
	}





	@Override
	protected void onPostExecute(JSONObject json) {
		super.onPostExecute(json);
		// The base class handles the result first; a cancelled task returns here without logging
		// or signalling.
		if (isCancelled()) {
			return;
		}

		if (Helper.check(json)) {
			CAMLog.v("Push",
					"retcode：" + json.optInt("retcode", 0));

			if (handler != null) {
				// The message has what 0 and no payload, so the handler only learns that the
				// response passed Helper.check.
				handler.sendEmptyMessage(0);
			}
		}
		
	}

	public void exe(String brand, String deviceid) {
		JSONObject obj = new JSONObject();
		StringEntity stringEntity = null;
		try {
			obj.put("brand", brand);
			obj.put("deviceid", deviceid);
			// The body looks like {"brand":"x","deviceid":"y"}, though JSONObject does not
			// guarantee key order.
			stringEntity = new StringEntity(obj.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.UploadPushid));
		post.setEntity(stringEntity);
		// An AsyncTask can run only once, so each upload needs a new instance. The pool lets it
		// run alongside other tasks instead of on AsyncTask's serial executor.
		this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
				new HttpJson(post));
	}
}
