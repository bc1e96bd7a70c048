/*
 * Downloads offline chat messages, stores them through SaveMsgTask, acknowledges them to the
 * server and broadcasts the outcome. exe posts an empty JSON body, and onPostExecute records the
 * reply's "version", parses "list" into conversations and starts the save, whose result returns
 * through saveMsgHandler. The acknowledgement goes out only when version is above zero. It is sent
 * once the save reports success, or at once when the list is empty or missing. Every successful
 * reply also starts DelMsgTask with the ids under "projectids".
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
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.module.chat.utils.JSONParseUtils;
import com.cyvonia.blld.android.company.utils.ChatBeanCache;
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
 * 获取离线消息。
 */
public class OfflineMsgsListTask extends BaseAsyncTask implements JsonConst {
	private ArrayList<Conversation> conversations;
	/**
	 * Set in onPostExecute and read later by saveMsgHandler, so the acknowledgement uses the
	 * version of the reply that started the save.
	 */
	private long version;
	private BLApp app;

	private Handler saveMsgHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (app == null) {
					app = BLApp.getInstance();
				}
				if (version > 0) {
					// Sent only after the messages are stored; a failed save (case 1) sends no
					// acknowledgement.
					new OfflineMsgAckTask(mContext, null, null).exe(version);
				}

				conversations = (ArrayList<Conversation>) msg.obj;
				Intent intent = new Intent("intent_filter_chat_receive");
				// Same per-conversation broadcast as NewAppMsgsListTask. One Intent is reused, and
				// each conversation's messages are handed over through ChatBeanCache under a fresh
				// key.
				for (Conversation conversation : conversations) {
					ArrayList<ChatBean> list = new ArrayList<ChatBean>();
					list.addAll(conversation.msgs);
					intent.putExtra("chat_receive_kind", 0);
					intent.putExtra("projectid", conversation.projectId);
					intent.putExtra("userid", conversation.userId);

					String key = UUID.randomUUID().toString();
					ChatBeanCache.getInstance().addCache(key, list);
					intent.putExtra("chat_message_list_key", key);
					app.sendBroadcast(intent);
				}
				sendOfflineMsgBroad(true);
				break;
			case 1:
				sendOfflineMsgBroad(false);
				break;
			}
		}
	};

	public OfflineMsgsListTask(Context c, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> httpMap) {
		super(c, handler, httpMap);
		app = BLApp.getInstance();
	}

	@Override
	protected void onPostExecute(JSONObject obj) {
		super.onPostExecute(obj);
		if (isCancelled()) {
			return;
		}
		if (Helper.check(obj)) {
			// optLong gives 0 when "version" is absent, which suppresses both acknowledgement
			// calls.
			version = obj.optLong("version");
			JSONArray que = obj.optJSONArray("list");
			JSONArray projectIds = obj.optJSONArray("projectids");
			// Unlike NewAppMsgsListTask, an empty array skips the save and goes straight to the
			// acknowledgement and success broadcast.
			if (que != null && que.length() > 0) {
				int count = que.length();
				ArrayList<Conversation> conversations = new ArrayList<Conversation>();
				Conversation conversation;
				for (int i = 0; i < count; i++) {
					conversation = JSONParseUtils.parseConversation(que
							.optJSONObject(i));
					if (conversation != null) {
						conversations.add(conversation);
					}
				}
				this.conversations = conversations;
				SaveMsgTask saveMsgTask = new SaveMsgTask(saveMsgHandler);
				saveMsgTask.saveMsgs(conversations);
			} else {
				if (version > 0) {
					new OfflineMsgAckTask(mContext, null, null).exe(version);
				}
				sendOfflineMsgBroad(true);
			}

			// Built even when "projectids" is absent, so DelMsgTask runs after every successful
			// reply, possibly with an empty list.
			ArrayList<String> projs = new ArrayList<String>();
			if (projectIds != null && projectIds.length() > 0) {
				for (int i = 0; i < projectIds.length(); i++) {
					projs.add(projectIds.optString(i));
				}
			}

			// Started right after the save is queued, without waiting for its result.
			new DelMsgTask(projs).executeOnExecutor(
					ThreadUtilUnlimited.getThreadPoolExecutor(),
					new ArrayList[] {});

		} else {
			sendOfflineMsgBroad(false);
		}
	}

	public void exe() {
		try {
			HttpPost post = new HttpPost(app.getRequestUrl().req(
					RequestURL.Path.OfflineChatMsgList));
			JSONObject json = new JSONObject();

			post.setEntity(new StringEntity(json.toString(), "utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(post));
		} catch (Exception e) {
			sendOfflineMsgBroad(false);
		}
	}

	private void sendOfflineMsgBroad(boolean isSuccess) {
		Intent intent = new Intent("intent_filter_offlinemsg_receive");
		if (isSuccess) {
			intent.putExtra("is_offlinemsg_success", true);
		}
		BLApp.getInstance().sendBroadcast(intent);
	}
}
