/*
 * Lists a device's pictures and videos in the resource library, 20 per request, and turns each
 * item into a PicInfo already marked as uploaded. query posts the device id, the project id and
 * the offset. onPostExecute builds the list, choosing video or picture fields by mediatype. It
 * then sends a Bundle holding the list and the hasmore flag as what 0, or the logic error as what
 * 101. Without a handler the reply is not parsed.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资源库中设备的图片和视频（已在服务器上，无本地路径）。
 * handler 收到 what 0（Bundle: list, hasmore）或 what 101（错误文字）。
 */
public class LibraryPictureListTask extends BaseAsyncTask implements JsonConst {

	public LibraryPictureListTask(Context c, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(c, handler, map);
	}

	@Override
	protected void onPostExecute(JSONObject obj) {
		super.onPostExecute(obj);
		if (isCancelled() || mHandler == null) {
			return;
		}
		if (Helper.check(obj)) {
			ArrayList<PicInfo> list = new ArrayList<PicInfo>();
			JSONArray arr = obj.optJSONArray(LIST);
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				String fileid = o.optString("fileid");
				PicInfo info = new PicInfo();
				info.function = "chat";
				info.setFileId(fileid);
				// Progress 100 marks each item as fully uploaded, which matches files that already
				// exist on the server.
				info.setUpload_progress(100);
				// mediatype 1 为视频：fileid 是视频，thumbid 是缩略图
				info.mediaType = o.optInt("mediatype");
				// Any other mediatype, including a missing one that optInt reads as 0, is treated
				// as a picture.
				if (info.mediaType == 1) {
					info.thumbId = o.optString("thumbid");
					// The duration is copied unchanged from the reply's length key.
					info.duration = o.optLong("length");
					// Videos are named with the MP4 suffix helper and pictures with the Cam one,
					// both derived from the fileid.
					info.setPicName(ImageUtils.getMP4SuffixPicName(fileid));
				} else {
					info.setPicName(ImageUtils.getCamSuffixPicName(fileid));
				}
				list.add(info);
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("list", list);
			// A missing hasmore reads as false.
			bundle.putBoolean("hasmore", obj.optBoolean("hasmore"));
			Message msg = new Message();
			msg.what = 0;
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		} else {
			mHandler.sendMessage(createLogicErrorMsg(obj));
		}
	}

	public void query(String deviceId, String deviceName, String projectId, int offset) {
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.LibraryPictureList));
			JSONObject json = new JSONObject();
			json.put(DEVICEID, deviceId);
			json.put(PROJECTID, projectId);
			// offset is passed through unchanged with a fixed limit of 20; unlike the file list,
			// this body has no search key.
			json.put(OFFSET, offset);
			json.put(LIMIT, 20);
			post.setEntity(new StringEntity(json.toString(), "utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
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
