/*
 * Handles the JSON reply of an upload-notify request run through BaseAsyncTask and turns it into a
 * handler message. On success it sends what=0 with the fileid string. A cancelled task or a failed
 * check sends what=101. Only the failure case also shows a toast and carries an error Bundle.
 */
package com.cyvonia.blld.android.company.picture.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

@Deprecated
public class FileUpNotifyServerTask extends BaseAsyncTask implements JsonConst, ConstantField {
	public final static String TAG = "respone fileupnotifyserver task";
	// 错误提示文字
	public static final String EXTRA_ERR_INFO = "extra_err_info";
	// 返回的上传附件的id
	public static final String EXTRA_AVATAR_FILEID = "extra_avatar_fileid";
	// 头像名称
	public static final String EXTRA_AVATAR_NAME = "extra_avatar_name";
	// 工作日志照片描述信息列表
	public static final String EXTRA_WORKLOG_PICINFOS = "extra_worklog_picinfos";
	// 工作日志版本号
	public static final String EXTRA_WORKLOG_VERSION = "extra_worklog_version";

	public FileUpNotifyServerTask(Context pContext, Handler pHandler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> pListMap, int pActionScanType) {
		// pActionScanType is accepted but not stored.
		super(pContext, pHandler, pListMap);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			if (mHandler != null) {
				// No Bundle goes with this 101, so receivers that read EXTRA_ERR_INFO get nothing
				// for a cancel.
				mHandler.sendEmptyMessage(101);
			}
			return;
		}

		if (Helper.check(result)) {
			Message msg = new Message();
			msg.what = 0;
			// A missing fileid becomes an empty string, so receivers must handle "" on success.
			String fileid = result.optString("fileid", "");
			msg.obj = fileid;
			mHandler.sendMessage(msg);
		} else {
			// Error text is taken from "explanation" first and falls back to "message"; if both
			// are missing, an empty toast and an empty EXTRA_ERR_INFO follow.
			String errorMsg = result.optString("explanation", "");
			if (errorMsg.equals("")) {
				errorMsg = result.optString("message", "");
			}
			T.showShort(BLApp.getInstance(), errorMsg);
			Message msg = new Message();
			Bundle errBundle = new Bundle();
			errBundle.putString(EXTRA_ERR_INFO, errorMsg);
			msg.what = 101;
			msg.obj = errBundle;
			mHandler.sendMessage(msg);
		}
	}
}
