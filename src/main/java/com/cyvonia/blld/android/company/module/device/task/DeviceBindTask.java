/*
 * Submits a device binding. The caller fills the public fields and then calls query, which copies
 * only the set ones into a JSON body, posts it to the DeviceBind endpoint on AsyncTask's thread
 * pool and leaves the reply to onPostExecute. Success reaches the handler as an empty message with
 * what 0; a rejection, or an exception while building the request, arrives as what 101 with text.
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
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceBindTask extends BaseAsyncTask implements JsonConst, ConstantField {

	private Handler mHandler;

	/**
	 * Request fields read by query; null or empty ones are left out of the body rather than sent
	 * blank.
	 */
	public String id;
	public String prodlineId;
	public String qrcode;
	public String deviceid;
	public String locnumber;
	public String workshopid;
	public String location;
	public ArrayList<PicInfo> pictures;
	public long maintendate;

	public DeviceBindTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskMap) {
		super(context, handler, taskMap);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		if (isCancelled()) {
			return;
		}
		if (Helper.check(jo)) {
			// Success carries no data; the handler only learns that the request was accepted.
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				mHandler.sendMessage(msg);
			}

		} else {
			// Only the server's msg text is forwarded, empty when the key is missing.
			String msg = jo.optString("msg");
			if (mHandler != null) {
				Message m = new Message();
				m.obj = msg;
				m.what = 101;
				mHandler.sendMessage(m);
			}
		}

	}

	public void query() {
		try {
			HttpPost method = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceBind));
			JSONObject jo = new JSONObject();
			if (StringUtil.isNotEmpty(id)) {
				jo.put("id", id);
			}
			if (StringUtil.isNotEmpty(prodlineId)) {
				jo.put("prodlineid", prodlineId);
			}
			if (StringUtil.isNotEmpty(qrcode)) {
				jo.put("qrcode", qrcode);
			}
			if (StringUtil.isNotEmpty(deviceid)) {
				jo.put("deviceid", deviceid);
			}
			if (StringUtil.isNotEmpty(locnumber)) {
				jo.put("locnumber", locnumber);
			}
			if (StringUtil.isNotEmpty(workshopid)) {
				jo.put("workshopid", workshopid);
			}
			if (StringUtil.isNotEmpty(location)) {
				jo.put("location", location);
			}

			// The date is sent only when positive: the default 0 leaves maintaindate out of the
			// body entirely.
			if (maintendate > 0) {
				jo.put("maintaindate", maintendate);
			}
			// A null or empty list sends no media key at all.
			if (pictures != null && pictures.size() > 0) {
				JSONArray array = new JSONArray();
				for (PicInfo info : pictures) {
					JSONObject obj = new JSONObject();
					// mediaType 1: video, sent with its thumbnail id
					if (info.mediaType == 1) {
						// Such an entry sends three keys: thumbId as id, the file id as videoid
						// and duration as length.
						obj.put("id", info.thumbId);
						obj.put("videoid", info.getFileId());
						obj.put("length", info.duration);
					} else {
						// Any other mediaType sends just its file id as id.
						obj.put("id", info.getFileId());
					}
					array.put(obj);
				}

				jo.put("media", array);
			}
			StringEntity entity = new StringEntity(jo.toString(), "utf-8");
			method.setEntity(entity);
			// One run per instance: a second query call on the same task throws and is reported as
			// what 101, so each submission needs a new task with its fields set.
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
