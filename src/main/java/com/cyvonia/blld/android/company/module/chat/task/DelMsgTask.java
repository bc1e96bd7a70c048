/*
 * Deletes local chat data on a background thread for each project id given at construction. For
 * each id, message records go through delMsgByProject and then the recent-conversation entry goes
 * through delRecentMsg. Nothing reports completion.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.os.AsyncTask;

import com.cyvonia.blld.android.company.BLApp;

import java.util.ArrayList;

/**
 * 删除项目的本地聊天：消息记录删除，最近会话标记删除
 */
public class DelMsgTask extends AsyncTask<ArrayList, Integer, Boolean> {
	private ArrayList<String> projectIds;

	public DelMsgTask(String projectId) {
		projectIds = new ArrayList<String>();
		projectIds.add(projectId);
	}

	/**
	 * The caller's list is kept as is, so it must not change until the task has finished iterating
	 * it.
	 */
	public DelMsgTask(ArrayList<String> projectIds) {
		this.projectIds = projectIds;
	}

	@Override
	protected Boolean doInBackground(ArrayList... params) {
		BLApp app = BLApp.getInstance();
		for (String projectId : projectIds) {
			app.getMsgRecordDbHelper().delMsgByProject(projectId);
			app.getMsgRecentDbHelper().delRecentMsg(projectId);
		}
		return true;
	}
}
