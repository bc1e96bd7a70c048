/*
 * Requests a page of device types for an optional project and production line and delivers them to
 * a Handler. query builds the JSON POST body and starts the task once. onPostExecute turns each
 * list entry into a DeviceTypeBean carrying a name and a PicInfo built from the entry's fileid. It
 * then posts what 0 with a Bundle holding hasmore and list, or what 101 with the server msg; an
 * exception while starting posts 101 with its text.
 */
package com.cyvonia.blld.android.company.module.device.task;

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
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.device.bean.DeviceTypeBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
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

/**
 * @Description: 设备类型列表请求
 */
public class DeviceTypeTask extends BaseAsyncTask implements
		JsonConst, ConstantField {

	/**
	 * Sent as limit on every query, so callers step offset by 18: the third page starts at offset
	 * 36.
	 */
	private final int QUERY_LIMIT = 18;
	private Handler mHandler;

	public DeviceTypeTask(Context context, Handler handler,
						  HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(context, handler, map);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

		// Nothing is posted once the task is cancelled.
		if (isCancelled()) {
			return;
		}

		if (Helper.check(result)) {
			boolean hasMore = false;
			JSONArray jaList;
			ArrayList<DeviceTypeBean> list = new ArrayList<DeviceTypeBean>();
			JSONObject jo;
			DeviceTypeBean type;

			jaList = result.optJSONArray("list");
			hasMore = result.optBoolean("hasmore");

			if (null != jaList && jaList.length() > 0) {

				for (int i = 0;i < jaList.length(); i++) {
					jo = jaList.optJSONObject(i);
					type = new DeviceTypeBean();
					// The type's display name comes from the devicename key, not from name.
					type.name = jo.optString("devicename");
					// Each entry gets its own PicInfo. It stores the fileid, takes a picture name
					// derived from that fileid by ImageUtils.getCamSuffixPicName, and sets its
					// upload progress to the full value 100.
					PicInfo picInfo = new PicInfo();
					String fileid = jo.optString("fileid");
					picInfo.setFileId(fileid);
					picInfo.setPicName(ImageUtils.getCamSuffixPicName(fileid));
					picInfo.setUpload_progress(100);
					type.picInfo = picInfo;
					list.add(type);
				}
			}

			if (mHandler != null){
				Bundle data = new Bundle();
				// hasmore defaults to false when absent; an empty or missing list still gives a
				// success message with an empty list.
				data.putBoolean("hasmore", hasMore);
				data.putSerializable("list", list);
				Message message = new Message();
				message.what = 0;
				message.setData(data);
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
	 * 查询设备类型列表
	 * @param projectid
	 * @param prodlineid
	 * @param offset
	 */
	public void query(String projectid, String prodlineid, int offset) {
		try {
			HttpPost post = new HttpPost(BLApp.getInstance()
					.getRequestUrl().req(RequestURL.Path.DeviceTypes));
			JSONObject jo = new JSONObject();
			// Filters are sent only when non-empty, while offset and limit are always sent.
			if (StringUtil.isNotEmpty(projectid)){
				jo.put("projectid", projectid);
			}
			if (StringUtil.isNotEmpty(prodlineid)){
				jo.put("prodlineid", prodlineid);
			}
			jo.put("offset", offset);
			jo.put("limit", QUERY_LIMIT);
			post.setEntity(new StringEntity(jo.toString(), "utf-8"));
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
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
