/*
 * Looks up the binding of a device by its QR code. query posts the code to the DeviceBindInfo
 * endpoint on AsyncTask's thread pool; onPostExecute maps the reply onto a DeviceBindInfo and
 * sends it as msg.obj with what 0, or sends the server's msg text with what 101. Exceptions while
 * building the request also arrive as what 101, carrying the exception text.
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
import com.cyvonia.blld.android.company.module.device.bean.DeviceBindInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class DeviceBindInfoTask extends BaseAsyncTask implements JsonConst, ConstantField {

	/**
	 * This class's own reference to the handler passed in, used for every message it sends.
	 */
	private Handler mHandler;

	public DeviceBindInfoTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskMap) {
		super(context, handler, taskMap);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		// A cancelled task sends no message.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(jo)) {
			DeviceBindInfo info = new DeviceBindInfo();
			// optString without a fallback gives an empty string for a missing key, so the string
			// fields are never null after an accepted reply; maintenDate becomes 0 when
			// maintaindate is absent.
			info.id = jo.optString("id");
			info.project = jo.optString("project");
			info.projectid = jo.optString("projectid");
			info.company = jo.optString("company");
			info.prodLine = jo.optString("prodline");
			info.prodLineId = jo.optString("prodlineid");
			info.qrcode = jo.optString("qrcode");
			info.deviceId = jo.optString("deviceid");
			info.device = jo.optString("device");
			info.workshop = jo.optString("workshop");
			info.workShopId = jo.optString("workshopid");
			info.locNumber = jo.optString("locnumber");
			info.location = jo.optString("location");
			info.maintenDate = jo.optLong("maintaindate");
			// The media array is handed over even when absent, so a null array can reach
			// ImageUtils.
			info.pictures = ImageUtils.getPicinfoListByArray(jo.optJSONArray("media"));

			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = info;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}

		} else {
			// Only the msg text is forwarded; it is empty when the key is missing.
			String msg = jo.optString("msg");
			if (mHandler != null) {
				Message m = new Message();
				m.obj = msg;
				m.what = 101;
				mHandler.sendMessage(m);
			}
		}

	}

	/**
	 * An instance runs once: calling query again makes executeOnExecutor throw, which the catch
	 * turns into a what 101 message.
	 */
	public void query(String qrcode) {
		try {
			HttpPost method = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceBindInfo));
			JSONObject jo = new JSONObject();
			jo.put("qrcode", qrcode);
			StringEntity entity = new StringEntity(jo.toString(), "utf-8");
			method.setEntity(entity);
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson[]{new HttpJson(method)});
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}
