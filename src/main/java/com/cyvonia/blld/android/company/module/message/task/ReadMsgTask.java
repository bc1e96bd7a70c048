/*
 * Marks a system message as read on the server. exe posts the message id as JSON on a shared
 * thread pool, and onPostExecute reports the result to the caller's Handler: an empty message 0 on
 * success, or a createLogicErrorMsg message otherwise. If building the request throws, the
 * exception text reaches the handler as message 101.
 */
package com.cyvonia.blld.android.company.module.message.task;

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
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * @Description: 已读消息
 */

public class ReadMsgTask extends BaseAsyncTask implements JsonConst {

	public ReadMsgTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(context, handler, map);
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		super.onPostExecute(json);
		if (isCancelled()) {
			return;
		}
		if (Helper.check(json)) {
			if (mHandler != null) {
				// Success carries no data, so only the what code tells the caller that the call
				// worked.
				mHandler.sendEmptyMessage(0);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(json);
				mHandler.sendMessage(msg);
			}
		}

	}

	public void exe(String id) {
		try {
			HttpPost mPost = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.ReadSystemMsg));
			JSONObject dataJson = new JSONObject();
			// With a null or empty id, the body is sent as an empty JSON object.
			if (StringUtil.isNotEmpty(id)) {
				dataJson.put("id", id);
			}
			StringEntity entity = new StringEntity(dataJson.toString(), "utf-8");
			mPost.setEntity(entity);
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(mPost));
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;// 异常
				mHandler.sendMessage(msg);
			}
		}
	}

}
