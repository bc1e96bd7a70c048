/*
 * Fetches one page of generic id and name records and hands it to a Handler. exe builds the POST
 * body and starts the task on the executor from ThreadUtilUnlimited; the base class runs the
 * request, and onPostExecute turns the reply into SimpleData items sent with what 0 and a hasmore
 * flag in a Bundle. Failures while building the request arrive as what 101 with the exception
 * text, rejected replies as the message from createLogicErrorMsg.
 */
package com.cyvonia.blld.android.company.module.device.task;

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
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * simpledata 通用基础数据列表
 */
public class BasedataListTask extends BaseAsyncTask implements JsonConst {

	public BasedataListTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskMap) {
		super(context, handler, taskMap);
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		// A cancelled task sends nothing, so the handler gets no message for it.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(jo)) {
			JSONArray array = jo.optJSONArray("list");
			ArrayList<SimpleData> simpleDataS = new ArrayList<SimpleData>();
			// A missing or empty list still produces an empty list in the bundle, so an accepted
			// reply reaches a set handler as what 0 either way.
			if (array != null && array.length() > 0) {
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject o = array.optJSONObject(i);

					// Entries that are not objects are skipped, so the list can be shorter than
					// the array.
					if (o != null) {
						SimpleData data = new SimpleData();
						data.id = o.optString("id");
						data.name = o.optString("name");
						simpleDataS.add(data);
					}
				}
			}

			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;

				Bundle bundle = new Bundle();
				// hasmore reads as false when the key is absent.
				bundle.putBoolean("hasmore", jo.optBoolean("hasmore"));
				bundle.putSerializable("list", simpleDataS);
				msg.setData(bundle);

				mHandler.sendMessage(msg);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(jo);// 错误的异常信息
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * limit and offset go into the body unchanged, and search is sent only when non-empty. A task
	 * instance runs once; a second call makes executeOnExecutor throw, which the catch reports as
	 * what 101.
	 */
	public void exe(String type, int limit, int offset,  String search) {
		try {
			HttpPost method = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.BasedataList));
			JSONObject jo = new JSONObject();
			jo.put("type", type);
			jo.put("limit", limit);
			jo.put("offset", offset);
			if (StringUtil.isNotEmpty(search)) {
				jo.put("search", search);
			}
			StringEntity entity = new StringEntity(jo.toString(), "utf-8");
			method.setEntity(entity);
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson[]{new HttpJson(method)});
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
