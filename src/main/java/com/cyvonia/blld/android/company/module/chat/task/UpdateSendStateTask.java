/*
 * Marks outgoing chat messages as sent or failed off the main thread, in both the message-record
 * store and the recent-conversation store, and then reports the result to a Handler. Each public
 * entry point starts the task with one of two argument shapes: a MsgIdsWrap holding a batch of
 * failed ids, or a single message id followed by a Boolean. doInBackground branches on the type of
 * the first argument and saves the id or the list in a field, and onPostExecute reads that field
 * to build the Message. An AsyncTask runs only once, so each instance serves a single call.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 任务：更新发送的消息状态
 */

public class UpdateSendStateTask extends AsyncTask<Object, Integer, Boolean> implements JsonConst {

	private BLApp app = BLApp.getInstance();
	private Handler handler;
	private String msgId;
	private ArrayList<String> msgIds;

	public UpdateSendStateTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// The result is true whenever the first argument is non-null, even if it is neither type
		// or the Boolean is null; only a null first argument gives false.
		if (params != null && params[0] != null) {
			if (params[0] instanceof MsgIdsWrap) {
				msgIds = ((MsgIdsWrap) params[0]).msgIds;
				app.getMsgRecordDbHelper().updateMsgListSendFail(msgIds);
				app.getMsgRecentDbHelper().updateRecentFailSend(msgIds);
			}
			if (params[0] instanceof String) {
				msgId = (String) params[0];
				// The second argument picks the update: updateMsgSendSuccess("a1") passes ("a1",
				// true) and marks a1 sent, and false marks it failed in both stores.
				if (params[1] != null) {
					boolean success = (Boolean) params[1];
					if (success) {
						app.getMsgRecordDbHelper().updateMsgHasSend(msgId);
						app.getMsgRecentDbHelper().updateRecentHasSend(msgId);
					} else {
						app.getMsgRecordDbHelper().updateMsgSendFail(msgId);
						app.getMsgRecentDbHelper().updateRecentFailSend(msgId);
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (handler != null) {
			Message message = new Message();
			// arg1 tells the receiver what obj holds: 2 means a list of ids and 1 means a single
			// id string. what is 0 on success, while failure sends a bare what-1 message that
			// carries no ids.
			if (msgIds != null) {
				message.obj = msgIds;
				message.arg1 = 2;
			}
			if (StringUtil.isNotEmpty(msgId)) {
				message.obj = msgId;
				message.arg1 = 1;
			}
			if (result) {
				message.what = 0;
				handler.sendMessage(message);
			} else {
				handler.sendEmptyMessage(1);
			}
		}
		super.onPostExecute(result);
	}

	/**
	 * Collects the non-empty getFp() values of the packets as message ids and drops empty ones, so
	 * a list with only empty ids still runs the task with an empty batch.
	 */
	public void updateMsgSendFail(ArrayList<Protocal> list) {
		int size = list.size();
		ArrayList<String> strArray = new ArrayList<>();
		for (int i = 0; i < size; ++i) {
			String string = list.get(i).getFp();
			if (StringUtil.isNotEmpty(string)) {
				strArray.add(string);
			}
		}
		MsgIdsWrap msgIds = new MsgIdsWrap(strArray);
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), msgIds);
	}

	public void updateMsgSendSuccess(String msgId) {
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), msgId, true);
	}

	public void updateMsgSendFail(String msgId) {
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), msgId, false);
	}

	/**
	 * Lets doInBackground tell a batch of ids from a single id by type, since both arrive as plain
	 * Object parameters.
	 */
	private class MsgIdsWrap {
		private ArrayList<String> msgIds;

		public MsgIdsWrap(ArrayList<String> msgIds) {
			this.msgIds = msgIds;
		}
	}
}
