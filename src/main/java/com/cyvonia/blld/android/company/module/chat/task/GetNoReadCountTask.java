/*
 * Looks up the unread count of each given conversation in the local message database on a pool
 * thread. The resulting map of conversation key to count goes to the handler as what 0 on the UI
 * thread. An empty list still produces a message, carrying an empty map.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.module.chat.db.MsgRecordDbHelper;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 各会话未读消息数；handler 收到 what 0，obj 为 HashMap（键 ChatUtils.buildConversationKey）
 */
public class GetNoReadCountTask extends AsyncTask<ArrayList<Conversation>, Integer, HashMap<String, Integer>> {
	private Handler handler;

	public GetNoReadCountTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected HashMap<String, Integer> doInBackground(ArrayList<Conversation>... params) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		MsgRecordDbHelper db = BLApp.getInstance().getMsgRecordDbHelper();
		// Runs one database query per conversation. Conversations that build the same key share
		// one entry, which holds the later one's count.
		for (Conversation c : params[0]) {
			map.put(ChatUtils.buildConversationKey(c.projectId, c.userId),
					db.getNoReadCount(c.projectId, c.userId));
		}
		return map;
	}

	@Override
	protected void onPostExecute(HashMap<String, Integer> result) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	/**
	 * The unchecked warning comes from passing a generic list through AsyncTask's varargs
	 * parameter.
	 */
	@SuppressWarnings("unchecked")
	public void getNoReadCount(ArrayList<Conversation> conversations) {
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), conversations);
	}
}
