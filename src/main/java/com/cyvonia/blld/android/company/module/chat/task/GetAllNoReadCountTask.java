/*
 * Counts unread chat messages in the local database with no project or user filter. On the UI
 * thread it stores the number under REDDOT_CHAT in the app's red-dot map and broadcasts
 * UPDATE_REDDOT.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.content.Intent;
import android.os.AsyncTask;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.main.activity.ServiceCenterActivity;

/**
 * 全部未读聊天消息数写入红点（REDDOT_CHAT），并广播刷新红点
 */
public class GetAllNoReadCountTask extends AsyncTask<Void, Integer, Integer> implements ConstantField {

	@Override
	protected Integer doInBackground(Void... params) {
		return BLApp.getInstance().getMsgRecordDbHelper().getNoReadCount(null, null);
	}

	@Override
	protected void onPostExecute(Integer count) {
		BLApp app = BLApp.getInstance();
		// The map is written before the broadcast, so receivers that read it see the new count.
		app.getRedDotMap().put(REDDOT_CHAT, count);
		app.sendBroadcast(new Intent(ServiceCenterActivity.UPDATE_REDDOT));
	}

	public void exe() {
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor());
	}
}
