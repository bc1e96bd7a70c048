/*
 * Sends an unbind request for one device id and reports the outcome to a Handler. Success posts
 * what 0 with no data; otherwise it posts what 101 with the server's msg or the exception text.
 * query starts the AsyncTask, so call it only once per task instance.
 */
package com.cyvonia.blld.android.company.module.device.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 设备解绑
 *	@param id 必填 设备id
 *
 * 	0： 成功<br>
 * 	101： 异常，message.obj 为错误信息<br>
 */
public class DeviceUnBindTask extends BaseAsyncTask implements
		JsonConst, ConstantField {

	private Handler mHandler;

	public DeviceUnBindTask(Context context, Handler handler,
							HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(context, handler, map);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

		if (isCancelled()) {
			return;
		}

		// Success carries no payload, so the caller must already know which id it unbound.
		if (Helper.check(result)) {
			if (mHandler != null) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
			}
		} else {
			String msg;
			msg = result.optString("msg");
			if (mHandler != null) {
				Message message = new Message();
				message.obj = msg;
				message.what = 101;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * 解绑设备
	 * @param id
	 */
	public void query(String id) {
		try {
			HttpPost post = new HttpPost(BLApp.getInstance()
					.getRequestUrl().req(RequestURL.Path.DeviceUnBind));
			JSONObject jo = new JSONObject();
			// The id is always put; with org.json a null id removes the key, leaving an empty
			// body.
			jo.put("id", id);
			post.setEntity(new StringEntity(jo.toString(), "utf-8"));
			// Runs on the platform's shared AsyncTask pool, not on the ThreadUtilUnlimited
			// executor used by the device list and type tasks.
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson(post));
		} catch (Exception e) {
			if (mHandler != null) {
				Message message = new Message();
				message.obj = e.toString();
				message.what = 101;
				mHandler.sendMessage(message);
			}
		}
	}
}
