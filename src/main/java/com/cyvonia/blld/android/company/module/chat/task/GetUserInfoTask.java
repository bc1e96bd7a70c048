/*
 * Asks the server for details of the given users and projects and refreshes the app's caches and
 * database from the reply. exe sends each user's id and usertype plus the project ids.
 * onPostExecute writes each returned user and project into the app's in-memory maps, keyed by id,
 * and saves both lists through their database helpers. It then broadcasts
 * INTENT_FILTER_PROJECT_USER and reports what 0. Every handler message goes through send, which
 * drops it when there is no handler.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.chat.utils.ChatConst;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.project.bean.ProjectBean;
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
 * 获取聊天用户和项目信息，存入 BLApp 的缓存和本地库，并广播 intent_filter_project_user。
 * handler 收到 what 0（成功）或 what 101（错误文字）。
 */
public class GetUserInfoTask extends BaseAsyncTask implements JsonConst {

	public GetUserInfoTask(Context c, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(c, handler, map);
	}

	@Override
	protected void onPostExecute(JSONObject obj) {
		super.onPostExecute(obj);
		if (isCancelled()) {
			// send ignores null, so a cancelled task reports nothing.
			send(null);
			return;
		}
		if (Helper.check(obj)) {
			BLApp app = BLApp.getInstance();
			ArrayList<UserBean> users = new ArrayList<UserBean>();
			JSONArray arr = obj.optJSONArray("users");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				UserBean u = new UserBean();
				u.id = o.optString("id");
				u.name = o.optString("name");
				u.usertype = o.optString("usertype");
				// The reply's headfileid key is stored in the headerfileid field.
				u.headerfileid = o.optString("headfileid");
				u.tenant = o.optString("tenant");
				u.post = o.optString("post");
				u.phone = o.optString("phone");
				users.add(u);
				// A later entry with the same id replaces the earlier one in the map.
				app.getUserMap().put(u.id, u);
			}
			ArrayList<ProjectBean> projects = new ArrayList<ProjectBean>();
			arr = obj.optJSONArray("projects");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				ProjectBean p = new ProjectBean();
				p.id = o.optString("id");
				p.projectname = o.optString("projectname");
				p.booknumber = o.optString("booknumber");
				projects.add(p);
				app.getProjectMap().put(p.id, p);
			}
			// These database writes run on the UI thread, after the in-memory maps are already
			// updated.
			app.getUserDbHelper().saveUsers(users);
			app.getProjectDbHelper().saveProjects(projects);
			// The broadcast comes only after both the cache and the database are written, so
			// receivers reading either one see the new data.
			app.sendBroadcast(new Intent(ChatConst.INTENT_FILTER_PROJECT_USER));
			Message msg = new Message();
			msg.what = 0;
			send(msg);
		} else {
			send(createLogicErrorMsg(obj));
		}
	}

	/**
	 * Single exit for handler messages; a null handler or a null message is skipped silently.
	 */
	private void send(Message msg) {
		if (mHandler != null && msg != null) {
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * users: id and usertype of each user (may be null); projectIds: project ids (may be null)
	 */
	public void exe(ArrayList<UserBean> users, ArrayList<String> projectIds) {
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.ChatUserInfo));
			JSONObject json = new JSONObject();
			JSONArray us = new JSONArray();
			// Null users or null projectIds become empty arrays, so the body always has both keys.
			if (users != null) {
				for (UserBean u : users) {
					JSONObject o = new JSONObject();
					o.put("id", u.id);
					o.put("usertype", u.usertype);
					us.put(o);
				}
			}
			json.put("users", us);
			json.put("projectids", new JSONArray(projectIds == null ? new ArrayList<String>() : projectIds));
			post.setEntity(new StringEntity(json.toString(), "utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
		} catch (Exception e) {
			// Failures while building the body are reported as what 101, and the request is not
			// started.
			Message msg = new Message();
			msg.obj = e.toString();
			msg.what = 101;
			send(msg);
		}
	}
}
