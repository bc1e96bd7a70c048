/*
 * Requests one page of chat history from the server and turns the reply into ChatBeans. query
 * builds the JSON body from the public filter fields, the direction and the anchor message id,
 * then runs the request on the shared pool. onPostExecute parses the list, fills sender names and
 * head file ids from the app's user cache, sorts the beans and delivers them. At most one uncached
 * sender per page is passed to GetUserInfoTask, whose broadcast later lets views refresh names.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.module.chat.utils.JSONParseUtils;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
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
 * 服务器上的聊天记录。direction 0 取 msgid 之前（更早）的一页，1 取之后（更新）的一页；msgid 为空时为首页。
 * handler 收到 what 0（obj 为按时间升序的 ArrayList<ChatBean>）或 what 101（错误文字）。
 */
public class GetChatHistoryTask extends BaseAsyncTask implements JsonConst {
	/**
	 * Sent as the limit of every history request.
	 */
	public static final int PAGE = 20;
	/** -1 表示未设置 */
	public long startTime = -1;
	/**
	 * Both times are sent only when positive, so 0 also leaves them out.
	 */
	public long endTime = -1;
	/**
	 * Set these public fields before calling query, because they are read only while the request
	 * body is built.
	 */
	public String search;
	public String projectId;
	public String userId;

	public GetChatHistoryTask(Context c, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(c, handler, map);
	}

	@Override
	protected void onPostExecute(JSONObject obj) {
		super.onPostExecute(obj);
		// A cancelled task sends nothing to the handler.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(obj)) {
			ArrayList<ChatBean> list = new ArrayList<ChatBean>();
			ArrayList<UserBean> unknown = new ArrayList<UserBean>();
			HashMap<String, UserBean> userMap = BLApp.getInstance().getUserMap();
			JSONArray arr = obj.optJSONArray(LIST);
			for (int i = 0; arr != null && i < arr.length(); i++) {
				ChatBean bean = JSONParseUtils.parseChatBean(arr.optJSONObject(i));
				// Items the parser rejects are dropped, so the list can be shorter than the
				// server's array.
				if (bean == null) {
					continue;
				}
				UserBean user = userMap.get(bean.from);
				if (user != null) {
					bean.userName = user.name;
					bean.userHeadFileId = user.headerfileid;
				} else if (ChatUtils.isChatTo(bean.from) && unknown.isEmpty()) {
					// The isEmpty test keeps only the first uncached sender of the page, and only
					// senders accepted by isChatTo qualify.
					unknown.add(ChatUtils.buildUserBean(bean.from, bean.fromType));
				}
				list.add(bean);
			}
			ChatUtils.sortChatBeansAsc(list);
			// 对方信息未缓存时补取，取到后 intent_filter_project_user 刷新名称和头像
			if (!unknown.isEmpty()) {
				// This task has no handler or task map, so nothing comes back here; only its
				// broadcast is seen.
				new GetUserInfoTask(BLApp.getInstance(), null, null).exe(unknown, null);
			}
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		} else if (mHandler != null) {
			mHandler.sendMessage(createLogicErrorMsg(obj));
		}
	}

	/**
	 * Each page needs a new task because an instance executes once; a second call throws inside
	 * executeOnExecutor and is reported as what 101.
	 */
	public void query(int direction, String msgId) {
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.CHatHistory));
			JSONObject json = new JSONObject();
			json.put(PROJECTID, projectId);
			json.put("userid", userId);
			if (StringUtil.isNotEmpty(search)) {
				json.put(SEARCH, search);
			}
			if (startTime > 0) {
				json.put("starttime", startTime);
			}
			if (endTime > 0) {
				json.put("endtime", endTime);
			}
			json.put("direction", direction);
			if (StringUtil.isNotEmpty(msgId)) {
				json.put(MSGID, msgId);
			}
			json.put(LIMIT, PAGE);
			post.setEntity(new StringEntity(json.toString(), "utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
		} catch (Exception e) {
			// A failure while building the body is reported with the exception text, and no
			// request is sent.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}
