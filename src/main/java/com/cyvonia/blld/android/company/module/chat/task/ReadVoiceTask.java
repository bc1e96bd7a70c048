/*
 * Reports to the server that one voice message has been listened to. read posts {"msgid": ...},
 * and onPostExecute sends the caller's Handler what 0 when the reply passes Helper.check.
 * Otherwise the Handler gets what 101 with the reply's "msg" text. An exception while building the
 * request also yields 101, with the exception text as msg.obj. A null Handler makes every outcome
 * silent.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 已听取语音记录
 */
public class ReadVoiceTask extends BaseAsyncTask implements JsonConst,
		ConstantField {
	private Handler mHandler;

	public ReadVoiceTask(Context c, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(c, handler, map);
		this.mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject obj) {
		super.onPostExecute(obj);
		if (isCancelled()) {
			return;
		}
		if (Helper.check(obj)) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		} else {
			String message = obj.optString("msg");
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = message;
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	public void read(String msgId) {
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.ChatVoiceListen));
			JSONObject json = new JSONObject();
			json.put("msgid", msgId);
			post.setEntity(new StringEntity(json.toString(), "utf-8"));
			// Uses the platform's AsyncTask pool rather than ThreadUtilUnlimited, so it shares
			// threads with other tasks on that pool.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson(
					post));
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
