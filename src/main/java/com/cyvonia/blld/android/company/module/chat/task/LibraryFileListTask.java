/*
 * Lists a device's files in the resource library, 20 per request. Each reply item becomes a
 * FileBean that points at where the file would sit locally once downloaded. query posts the device
 * id, the project id, optional search text and the offset. onPostExecute builds the beans and
 * sends a Bundle holding the list and the hasmore flag. Without a handler the reply is not parsed
 * at all.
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
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资源库中设备的文件（已在服务器上，ossid 即文件id；path 为下载后的本地位置，也是选择的键）。
 * handler 收到 what 0（Bundle: list, hasmore）或 what 101（错误文字）。
 */
public class LibraryFileListTask extends BaseAsyncTask implements JsonConst {

	public LibraryFileListTask(Context c, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(c, handler, map);
	}

	@Override
	protected void onPostExecute(JSONObject obj) {
		super.onPostExecute(obj);
		// A missing handler also stops here, since every outcome is delivered as a handler
		// message.
		if (isCancelled() || mHandler == null) {
			return;
		}
		if (Helper.check(obj)) {
			ArrayList<FileBean> list = new ArrayList<FileBean>();
			JSONArray arr = obj.optJSONArray(LIST);
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				FileBean file = new FileBean();
				// The server's id serves as both the id and the ossid.
				file.setId(o.optString("id"));
				file.setOssid(o.optString("id"));
				file.setName(o.optString("name"));
				file.setSize(o.optLong("size"));
				// The local name is built from ossid and name together, so a downloaded copy is
				// found again at the same path by fileExist.
				String path = FileUtils.getImagePath() + File.separator
						+ FileUtils.getFileNameByOssid(file.getOssid(), file.getName());
				file.setPath(path);
				// 4 已下载，5 未下载
				file.setStatus(FileUtils.fileExist(path) ? 4 : 5);
				list.add(file);
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("list", list);
			// optBoolean gives false when hasmore is absent, which reads as no further page.
			bundle.putBoolean("hasmore", obj.optBoolean("hasmore"));
			Message msg = new Message();
			msg.what = 0;
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		} else {
			mHandler.sendMessage(createLogicErrorMsg(obj));
		}
	}

	public void query(String deviceId, String deviceName, String projectId, String search, int offset) {
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.LibraryFileList));
			JSONObject json = new JSONObject();
			json.put(DEVICEID, deviceId);
			json.put(PROJECTID, projectId);
			// search is left out of the body when it is empty.
			if (StringUtil.isNotEmpty(search)) {
				json.put(SEARCH, search);
			}
			json.put(OFFSET, offset);
			// Fixed page size; offset is passed through unchanged.
			json.put(LIMIT, 20);
			post.setEntity(new StringEntity(json.toString(), "utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
		} catch (Exception e) {
			// Failures while building the request are reported as what 101, and no request is
			// sent.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}
