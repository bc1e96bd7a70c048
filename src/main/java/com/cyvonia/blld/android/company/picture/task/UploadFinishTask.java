/*
 * Tells the server that an upload is finished by posting type and fileid to the UploadFinish
 * endpoint. A passing reply sends an empty message with what 0. A failing reply sends
 * createLogicErrorMsg's message with arg1 set to the retcode. If building the request throws, the
 * handler gets what 101 with the exception text.
 */
package com.cyvonia.blld.android.company.picture.task;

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

public class UploadFinishTask extends BaseAsyncTask implements JsonConst {

	public UploadFinishTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> HashMap) {
		super(context, handler, HashMap);
	}

	@Override
	protected void onPostExecute(JSONObject jsonObj) {
		super.onPostExecute(jsonObj);
		// A cancelled task sends no message at all.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(jsonObj)) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(jsonObj);
				// optInt yields 0 when the reply has no retcode field.
				msg.arg1 = jsonObj.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Must be called at most once per instance, because an AsyncTask can only be executed once.
	 */
	public void exe(String type, String fileid) {
		try {
			HttpPost httpPost = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.UploadFinish));
			JSONObject jsonObj = new JSONObject();

			jsonObj.put("type", type);
			jsonObj.put("fileid", fileid);

			StringEntity entity = new StringEntity(jsonObj.toString(), "utf-8");
			httpPost.setEntity(entity);

			// Runs on the pool from ThreadUtilUnlimited rather than AsyncTask's default executor,
			// so it does not wait behind tasks started with execute().
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(httpPost));
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}
