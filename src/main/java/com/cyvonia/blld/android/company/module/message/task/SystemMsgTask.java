/*
 * Loads system messages for the caller's Handler in two ways. exe requests a page by limit,
 * offset, optional company id and state. exe4Home asks for one item from offset 0 with state 1.
 * Both set hascount, so the reply also holds a total count. onPostExecute maps the "list" array
 * into RemindMsg items and sends them as message 0 with "hasmore" and "count". Exceptions while
 * building a request go out as message 101, and replies that fail Helper.check go out through
 * createLogicErrorMsg.
 */
package com.cyvonia.blld.android.company.module.message.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.message.bean.RemindMsg;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 系统消息
 */

public class SystemMsgTask extends BaseAsyncTask implements JsonConst {

	public SystemMsgTask(Context context, Handler handler,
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
			JSONArray array = json.optJSONArray("list");
			ArrayList<RemindMsg> temp = new ArrayList<RemindMsg>();
			if (array != null && array.length() > 0) {
				for (int i = 0, max = array.length(); i < max; i++) {
					JSONObject dataJson = array.optJSONObject(i);
					if (dataJson != null) {
						RemindMsg data = new RemindMsg();
						// The server field "read" fills isread, and "time" fills createtime.
						// optLong gives 0 when the time is missing.
						data.isread = dataJson.optBoolean("read");
						data.id = dataJson.optString("id");
						data.content = dataJson.optString("content");
						data.createtime = dataJson.optLong("time");
						temp.add(data);
					}
				}
			}
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				Bundle bundle = new Bundle();
				bundle.putBoolean("hasmore", json.optBoolean("hasmore"));
				// count is present because both requests set hascount; optInt falls back to 0 if
				// the server leaves it out.
				bundle.putInt("count", json.optInt("count"));
				bundle.putSerializable("list", temp);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(json);
				mHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * state is sent exactly as passed; this method does no checking or mapping of it.
	 */
	public void exe(int limit, int offset, String companyId, int state) {
		try {
			HttpPost mPost = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.SystemMsg));
			JSONObject dataJson = new JSONObject();
			dataJson.put("limit", limit);
			dataJson.put("offset", offset);
			if (StringUtil.isNotEmpty(companyId)) {
				dataJson.put("companyid", companyId);
			}
			// hascount is always true here, which is what makes the "count" bundle entry
			// meaningful.
			dataJson.put("hascount", true);
			dataJson.put("state", state);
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


	/**
	 * 来自首页的查询
	 */
	public void exe4Home() {
		try {
			HttpPost mPost = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.SystemMsg));
			JSONObject dataJson = new JSONObject();
			// Asks for at most one item from the start, so the caller gets the total count and the
			// first matching message; unlike exe, it never sends a companyid.
			dataJson.put("limit", 1);
			dataJson.put("offset", 0);
			dataJson.put("state", 1);
			dataJson.put("hascount", true);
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
