/*
 * Marks a chat conversation as read on the server and tells the UI at once. read posts the project
 * id and, when present, the user id, then broadcasts a read notice (kind 1) without waiting for
 * the reply. The caller's Handler gets what 0 on a successful reply. It gets what 101 with a
 * message text when the reply fails the check or building the request throws.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.content.Context;
import android.content.Intent;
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
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ReadChatTask extends BaseAsyncTask implements JsonConst,
		ConstantField {
	/**
	 * Kept here so results can be posted back; when null, results go unreported.
	 */
	private Handler mHandler;
	private String projectId;

	public ReadChatTask(Context c, Handler handler,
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
			if (mHandler != null) {
				// The server's "msg" text becomes msg.obj for the caller.
				String message = obj.optString("msg");
				Message msg = new Message();
				msg.obj = message;
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	public void read(String projectId, String userId) {
		try {
			this.projectId = projectId;
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.ChatRead));
			JSONObject json = new JSONObject();
			json.put("projectid", projectId);
			// userId is left out of the body when empty, but the broadcast below still carries it
			// as given.
			if (StringUtil.isNotEmpty(userId)) {
				json.put("userid", userId);
			}
			post.setEntity(new StringEntity(json.toString(), "utf-8"));
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson(
					post));

			// 通知界面该会话已读
			Intent intent = new Intent("intent_filter_chat_receive");
			// Sent right after the request is queued, so the UI shows the read state even if the
			// server later rejects it. An exception before this point skips the broadcast.
			intent.putExtra("chat_receive_kind", 1);
			intent.putExtra("projectid", projectId);
			intent.putExtra("userid", userId);
			mContext.sendBroadcast(intent);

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
