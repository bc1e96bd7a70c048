/*
 * Marks one voice message as listened in the message-record store off the main thread, then tells
 * a Handler the outcome. On success it sends what 0 with the id in a Bundle under "msgid", and
 * otherwise a bare what-1 message. exe sets the msgId field before starting, and doInBackground
 * reads that field rather than its params.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.utils.StringUtil;

public class VoiceMsgListenTask extends AsyncTask<Object, Integer, Boolean> {

	private BLApp app = BLApp.getInstance();
	private Handler handler;
	private String msgId;

	public VoiceMsgListenTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// A null or empty id skips the database write and leads to the failure message.
		if (StringUtil.isNotEmpty(msgId)) {
			app.getMsgRecordDbHelper().updateMsgVoiceHasListen(msgId);
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (handler != null) {
			Message message = new Message();
			if (result) {
				message.what = 0;
				Bundle bundle = new Bundle();
				bundle.putString("msgid", msgId);
				message.obj = bundle;
				handler.sendMessage(message);
			} else {
				handler.sendEmptyMessage(1);
			}
		}
		super.onPostExecute(result);
	}

	public void exe(String msgId) {
		this.msgId = msgId;
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), msgId);
	}
}
