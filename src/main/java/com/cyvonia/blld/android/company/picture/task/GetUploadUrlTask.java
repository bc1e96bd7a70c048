/*
 * Processes the JSON reply of an upload-address request made through BaseAsyncTask and tells the
 * handler how to proceed. A reply with both url and fileid yields CAN_GET_URL with fileid, url and
 * parsed headers. An empty url yields NOT_NEED_GET_URL with the fileid, meaning no attachment
 * upload is needed. A url without a fileid, or a failed check, yields what=101 with an error
 * Bundle, and cancellation yields 9702.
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
import com.cyvonia.blld.android.company.utils.JSONParseHelper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得附件的上传地址
 * 
 */
public class GetUploadUrlTask extends BaseAsyncTask implements JsonConst, ConstantField {

	public final static String TAG = "respone getupurl task";

	public final static int CAN_GET_URL = 0;
	public final static int NOT_NEED_GET_URL = 1;
	// 提示信息-错误信息
	public static final String EXTRA_ERR_INFO = "extra_err_info";
	public static final String EXTRA_FILEID = "extra_fileid";
	public static final String EXTRA_URL = "extra_url";

	public GetUploadUrlTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(context, handler, map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(9702);
			}
			return;
		}

		// The three success cases are checked in order, and each sends exactly one message.
		if (Helper.check(result)) {
			String fileId = result.optString("fileid", "");
			String netUrl = result.optString("url", "");
			JSONArray heads = result.optJSONArray("heads");

			if (!StringUtil.isEmpty(netUrl) && !StringUtil.isEmpty(fileId)) {
				Message msg = new Message();
				msg.what = CAN_GET_URL;
				Bundle bundle = new Bundle();
				bundle.putString(EXTRA_FILEID, fileId);
				bundle.putString(EXTRA_URL, netUrl);
				// heads can be null when the reply lacks that array; it is passed to getHeads as
				// is.
				bundle.putSerializable("extra_heads", JSONParseHelper.getHeads(heads));

				msg.obj = bundle;
				mHandler.sendMessage(msg);
				return;
			}

			if (StringUtil.isEmpty(netUrl)) {
				// 没有上传地址，无需上传附件
				Message msg = new Message();
				msg.what = NOT_NEED_GET_URL;
				Bundle bundle = new Bundle();
				// fileid may be empty here too, since only the url was tested.
				bundle.putString(EXTRA_FILEID, fileId);
				msg.obj = bundle;
				mHandler.sendMessage(msg);
				return;
			} else {
				Message msg = new Message();
				msg.what = 101;
				Bundle errBundle = new Bundle();
				errBundle.putString(EXTRA_ERR_INFO, "fileid为空");
				msg.obj = errBundle;
				mHandler.sendMessage(msg);
			}

		} else {
			// This reply's error text is read only from "msg", unlike the notify task's keys.
			String errorMsg = result.optString("msg", "");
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
