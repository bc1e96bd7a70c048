/*
 * Fetches one page of a project's production lines from the Prodlines endpoint. exe builds a JSON
 * POST and runs it on the pool from ThreadUtilUnlimited. onPostExecute turns the "list" array into
 * SimpleData id/name pairs and sends what 0 with a Bundle holding "list" and "hasmore". When
 * Helper.check rejects the result, it sends the message built by createLogicErrorMsg instead. A
 * cancelled task sends nothing.
 */
package com.cyvonia.blld.android.company.module.project.task;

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
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件描述：获取项目的所有生产线
 */
public class GetProdlinesTask extends BaseAsyncTask implements JsonConst {

	public GetProdlinesTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskHandlerUrls) {
		super(context, handler, taskHandlerUrls);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			return;
		}

		// Helper.check decides between the success path and the error message.
		if (Helper.check(result)) {
			JSONArray arr = result.optJSONArray("list");
			ArrayList<SimpleData> list = new ArrayList<>();
			// A missing or empty "list" still produces an empty list, so the handler gets a
			// non-null list with what 0.
			if (arr != null && arr.length() > 0) {
				int size = arr.length();
				SimpleData item;
				for (int i = 0; i < size; i++) {
					JSONObject obj = arr.optJSONObject(i);
					// Entries that are not JSON objects are skipped. optString gives "" for a
					// missing id or name.
					if (obj != null) {
						item = new SimpleData();
						item.id = obj.optString("id");
						item.name = obj.optString("name");
						list.add(item);
					}
				}
			}
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				Bundle bundle = new Bundle();
				// optBoolean returns false when "hasmore" is absent, so a missing flag means no
				// further page.
				bundle.putBoolean("hasmore", result.optBoolean("hasmore"));
				bundle.putSerializable("list", list);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				mHandler.sendMessage(msg);
			}
		}
	}


	/**
	 * Posts {"projectid": projectId, "offset": offset} as UTF-8 JSON; a null projectId leaves the
	 * key out. If building the request throws, the handler gets what 101 with the exception text in obj.
	 */
	public void exe(String projectId, int offset) {
		try {
			HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.Prodlines));
			JSONObject obj = new JSONObject();
			obj.put("projectid", projectId);
			obj.put("offset", offset);
			StringEntity entity = new StringEntity(obj.toString(), "utf-8");
			request.setEntity(entity);

			HttpJson http = new HttpJson(request);
			// Uses the shared executor, so this request runs alongside others rather than queuing
			// behind them on AsyncTask's serial default.
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), http);
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				// toString gives the exception class name plus its message, which is what the
				// handler can show the user.
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}
