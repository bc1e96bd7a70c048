/*
 * Fetches the chat history for a fresh install, saves it through SaveMsgTask, then tells the UI by
 * broadcasts. exe posts an empty JSON body on the shared pool, and onPostExecute parses each entry
 * of "list" into a Conversation and hands the list to SaveMsgTask. The save result comes back to
 * saveMsgHandler. On success the handler clears the new-install flag for the current user and
 * sends one chat broadcast per conversation, then a success offline broadcast. A failed reply, a
 * failed save or an exception in exe sends the offline broadcast without the success extra.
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
 * 初次登录 消息初始化。
 */
public class NewAppMsgsListTask extends BaseAsyncTask implements JsonConst {
	private ArrayList<Conversation> conversations;

	/**
	 * Created with no Looper, so it runs on the thread that built the task. SaveMsgTask posts what
	 * 0 with the conversation list after a save, and 1 when it had nothing to save.
	 */
	private Handler saveMsgHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				BLApp app = BLApp.getInstance();
				// Cleared only on a successful save; case 1 leaves the flag as it was.
				Helper.setNewInstallAppConfig(app, app.getSelfUser().id,
						false);

				// These are the same Conversation objects passed to saveMsgs. For conversations
				// with both ids set, SaveMsgTask has already cut their msgs lists to messages not
				// yet stored and sorted them newest first.
				conversations = (ArrayList<Conversation>) msg.obj;
				// One Intent is reused for every conversation; its extras are overwritten before
				// each send.
				Intent intent = new Intent("intent_filter_chat_receive");
				for (Conversation conversation : conversations) {
					ArrayList<ChatBean> list = new ArrayList<ChatBean>();
					list.addAll(conversation.msgs);
					intent.putExtra("chat_receive_kind", 0);
					intent.putExtra("projectid", conversation.projectId);
					intent.putExtra("userid", conversation.userId);

					// The message list travels through ChatBeanCache under a random key, and the
					// intent carries only the key.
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

	public NewAppMsgsListTask(Context c, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> httpMap) {
		super(c, handler, httpMap);
	}

	@Override
	protected void onPostExecute(JSONObject obj) {
		super.onPostExecute(obj);
		if (isCancelled()) {
			return;
		}
		if (Helper.check(obj)) {
			JSONArray que = obj.optJSONArray("list");
			// A successful reply without a "list" array has nothing to save and sends a success
			// offline broadcast, as OfflineMsgsListTask does.
			if (que != null) {
				int count = que.length();
				ArrayList<Conversation> conversations = new ArrayList<Conversation>();
				Conversation conversation;
				for (int i = 0; i < count; i++) {
					conversation = JSONParseUtils.parseConversation(que
							.optJSONObject(i));
					// Entries that parse to null are dropped, so an empty array or all-null
					// entries still reach SaveMsgTask as an empty list and clear the flag.
					if (conversation != null) {
						conversations.add(conversation);
					}
				}
				this.conversations = conversations;
				SaveMsgTask saveMsgTask = new SaveMsgTask(saveMsgHandler);
				saveMsgTask.saveMsgs(conversations);
			} else {
				sendOfflineMsgBroad(true);
			}
		} else {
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

	public void exe() {
		try {
			BLApp app = BLApp.getInstance();
			HttpPost post = new HttpPost(app.getRequestUrl().req(
					RequestURL.Path.NewAppChatMsgList));
			JSONObject json = new JSONObject();

			post.setEntity(new StringEntity(json.toString(), "utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(post));
		} catch (Exception e) {
			sendOfflineMsgBroad(false);
		}
	}
}
