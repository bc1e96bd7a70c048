/*
 * Fetches one page of companies from the server in the background and passes it to the caller's
 * Handler. exe builds a JSON body with limit and offset, plus the search and funccode filters when
 * they are given, and posts it on a shared thread pool. When the reply arrives, onPostExecute
 * turns its "list" array into SimpleData items that hold an id and a company name. It sends them
 * as message 0 along with a "hasmore" flag. If building the request throws, the handler gets
 * message 101 with the exception text; replies that fail Helper.check go out through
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
 * @Description: 获取公司列表
 */

public class GetCompanyListTask extends BaseAsyncTask implements JsonConst {

	public GetCompanyListTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(context, handler, map);
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		super.onPostExecute(json);
		// A cancelled task sends nothing, so no late message reaches a handler whose screen has
		// moved on.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(json)) {
			JSONArray array = json.optJSONArray("list");
			// The list is created before the array is checked, so a successful reply always hands
			// over a non-null list, even if it is empty.
			ArrayList<SimpleData> temp = new ArrayList<SimpleData>();
			if (array != null && array.length() > 0) {
				for (int i = 0, max = array.length(); i < max; i++) {
					JSONObject dataJson = array.optJSONObject(i);
					// Array entries that are not JSON objects are skipped instead of becoming
					// blank items.
					if (dataJson != null) {
						SimpleData data = new SimpleData();
						data.id = dataJson.optString("id");
						data.name = dataJson.optString("companyname");
						temp.add(data);
					}
				}
			}
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				Bundle bundle = new Bundle();
				// optBoolean gives false when the field is missing, so callers see that as the
				// last page.
				bundle.putBoolean("hasmore", json.optBoolean("hasmore"));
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

	public void exe(int limit,int offset, String search,String funcCode) {
		try {
			HttpPost mPost = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.CompanyList));
			JSONObject dataJson = new JSONObject();
			dataJson.put("limit", limit);
			dataJson.put("offset", offset);
			// The filters are added only when StringUtil.isNotEmpty accepts them; otherwise the
			// key is left out of the body.
			if (StringUtil.isNotEmpty(search)) {
				dataJson.put("search", search);
			}
			if (StringUtil.isNotEmpty(funcCode)) {
				dataJson.put("funccode", funcCode);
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
