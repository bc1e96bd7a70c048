/*
 * Marks one conversation's messages as read in the local message database on a pool thread, then
 * sends the optional handler an empty what 0 message on the UI thread.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;

/**
 * 本地清除会话未读（消息置为已读）；完成后 handler 收到 what 0
 */
public class ClearMsgRedTask extends AsyncTask<String, Integer, Boolean> {
	private Handler handler;

	public ClearMsgRedTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Expects exactly the two arguments that exe passes: the project id first, then the user
		// id.
		BLApp.getInstance().getMsgRecordDbHelper().updateMsgRead(params[0], params[1]);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * An AsyncTask can run only once, so each call needs a new instance.
	 */
	public void exe(String projectId, String userId) {
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), projectId, userId);
	}
}
