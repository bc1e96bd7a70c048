/*
 * Tells the server which offline-message version has been received. exe sends {"version": version}
 * to the acknowledgement path on the shared pool, and OfflineMsgsListTask calls it with a null
 * Handler and map once the messages are stored. The reply is not read beyond the base class
 * handling. An exception while building the request ends the call with no broadcast or callback.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 应答，收到离线消息。
 */
public class OfflineMsgAckTask extends BaseAsyncTask implements JsonConst {

	public OfflineMsgAckTask(Context c, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> httpMap) {
		super(c, handler, httpMap);
	}

	@Override
	protected void onPostExecute(JSONObject obj) {
		super.onPostExecute(obj);
		if (isCancelled()) {
			return;
		}
	}

	public void exe(long version) {
		try {
			BLApp app = BLApp.getInstance();
			HttpPost post = new HttpPost(app.getRequestUrl().req(
					RequestURL.Path.OfflineChatMsgAck));
			JSONObject json = new JSONObject();
			// The value is sent as given; OfflineMsgsListTask only passes values above zero.
			json.put("version", version);

			post.setEntity(new StringEntity(json.toString(), "utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(post));
		} catch (Exception e) {
		}
	}
}
