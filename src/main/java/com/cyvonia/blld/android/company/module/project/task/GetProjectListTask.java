/*
 * Fetches pages of projects from the ProjectList endpoint in two forms: a list that can be
 * filtered by company, and a search. Both exe overloads build a JSON POST and run it on the pool
 * from ThreadUtilUnlimited, and build failures become what 101 with the exception text.
 * onPostExecute turns each "list" entry into a SimpleData with id, name, companyid and
 * companyname. Any nested "prodlines" go into datas as id/name SimpleData. It then sends what 0
 * with a Bundle holding "list" and "hasmore", or createLogicErrorMsg's message when Helper.check
 * fails. A cancelled task sends nothing.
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
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件描述：获取项目列表
 */
public class GetProjectListTask extends BaseAsyncTask implements JsonConst {

	public GetProjectListTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskHandlerUrls) {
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
			// A missing or empty "list" still yields an empty list sent with what 0.
			if (arr != null && arr.length() > 0) {
				int size = arr.length();
				SimpleData item;
				for (int i = 0; i < size; i++) {
					JSONObject obj = arr.optJSONObject(i);
					// Entries that are not JSON objects are skipped. optString gives "" for
					// missing string keys.
					if (obj != null) {
						item = new SimpleData();
						item.id = obj.optString("id");
						item.name = obj.optString("name");
						item.companyid = obj.optString("companyid");
						item.companyname = obj.optString("companyname");
						// The nested array is read only when it has entries. Otherwise datas is
						// never assigned here and keeps whatever SimpleData starts with.
						JSONArray prodlines = obj.optJSONArray("prodlines");
						if (prodlines != null && prodlines.length() > 0) {
							ArrayList<SimpleData> line = new ArrayList<SimpleData>();
							int length = prodlines.length();
							for (int j = 0; j < length; j++) {
								JSONObject jj = prodlines.optJSONObject(j);
								SimpleData h = new SimpleData();
								h.id = jj.optString("id");
								h.name = jj.optString("name");
								line.add(h);
							}
							// Each nested line keeps only its id and name.
							item.datas = line;
						}
						list.add(item);
					}
				}
			}
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;

				Bundle bundle = new Bundle();
				// optBoolean gives false when "hasmore" is missing.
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
	 * limit is the page size and lastoffset goes out as "offset". companyid is left out when
	 * StringUtil.isNotEmpty rejects it, and needProdline is sent as "needprodline".
	 */
	public void exe(String companyid, int limit, int lastoffset, boolean needProdline) {
		try {
			HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ProjectList));
			JSONObject obj = new JSONObject();
			if (StringUtil.isNotEmpty(companyid)) {
				obj.put("companyid", companyid);
			}
			obj.put("limit", limit);
			obj.put("offset", lastoffset);
			obj.put("needprodline", needProdline);
			StringEntity entity = new StringEntity(obj.toString(), "utf-8");
			request.setEntity(entity);

			HttpJson http = new HttpJson(request);
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), http);
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	//搜索项目
	public void exe(String search, int offset) {
		// The search form fixes the page size at 20 and always sets needprodline and needcompany.
		// An empty search is left out, so the body carries only paging and those flags.
		try {
			HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ProjectList));
			JSONObject obj = new JSONObject();
			if (StringUtil.isNotEmpty(search)) {
				obj.put("search", search);
			}
			obj.put("limit", 20);
			obj.put("offset", offset);
			obj.put("needprodline", true);
			obj.put("needcompany", true);
			StringEntity entity = new StringEntity(obj.toString(), "utf-8");
			request.setEntity(entity);

			HttpJson http = new HttpJson(request);
			// Runs on the shared executor in parallel with other tasks, like the list request.
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), http);
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				// The exception text goes to the handler as a String in obj, with what 101.
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}
