/*
 * Turns the download-url reply into a Message for the given handler; the request itself and task
 * bookkeeping come from BaseAsyncTask. Only onPostExecute is overridden.
 */
package com.cyvonia.blld.android.company.file.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.JSONParseHelper;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Parses the download-url reply: what 0 with {extra_fileid, extra_url, extra_heads}, 101 with
 * extra_err_info, 9702 when cancelled.
 */
public class GetDownloadUrlTask extends BaseAsyncTask {
	/**
	 * Echoed back as extra_fileid so the handler knows which file the url belongs to.
	 */
	private String fileId;

	public GetDownloadUrlTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map, String fileId) {
		super(context, handler, map);
		this.fileId = fileId;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			mHandler.sendEmptyMessage(9702);
			return;
		}
		Message msg = new Message();
		Bundle bundle = new Bundle();
		// A null result yields an empty url, which sends the task down the error branch.
		String url = result == null ? "" : result.optString("url");
		// Success needs both a passing check and a non-empty url; a reply that passes the check
		// but has no url is reported as 101.
		if (Helper.check(result) && StringUtil.isNotEmpty(url)) {
			msg.what = 0;
			bundle.putString("extra_fileid", fileId);
			bundle.putString("extra_url", url);
			bundle.putSerializable("extra_heads", JSONParseHelper.getHeads(result.optJSONArray("heads")));
		} else {
			msg.what = 101;
			bundle.putString("extra_err_info", Helper.getErrReason(result));
		}
		// The Bundle travels as msg.obj rather than through setData, so receivers must cast obj.
		msg.obj = bundle;
		mHandler.sendMessage(msg);
	}
}
