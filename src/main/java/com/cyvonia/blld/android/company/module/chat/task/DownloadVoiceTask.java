/*
 * Fetches a voice file by id in two steps. A JSON POST asks the server for a download url and
 * request headers, then the file is streamed over HttpURLConnection into a temporary file that is
 * renamed into place. The result is true when the file already exists or the rename succeeds, and
 * false on an empty id, a failed check, a missing url or any exception.
 */
package com.cyvonia.blld.android.company.module.chat.task;

import android.os.AsyncTask;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.transfer.bean.Heads;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.JSONParseHelper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 下载语音文件到 <图片目录>/<fileId>.amr（VoicePlayClickListener 在此查找）；已存在时不再下载
 */
public class DownloadVoiceTask extends AsyncTask<String, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		String fileId = params[0];
		if (StringUtil.isEmpty(fileId)) {
			return false;
		}
		// Repeated calls return at once when the file is there, and since this task writes under a
		// .tmp name first, a file at this name is never its own partial download.
		File file = new File(FileUtils.getWaitUpImagePathDir(FileUtils.imgPathDir), fileId + ".amr");
		if (file.exists()) {
			return true;
		}
		try {
			// 先取下载地址，再下载到临时文件，完成后改名
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.DownloadFileUrl));
			JSONObject json = new JSONObject();
			json.put("fileid", fileId);
			post.setEntity(new StringEntity(json.toString(), "utf-8"));
			JSONObject obj = new HttpJson(post).con();
			if (!Helper.check(obj) || StringUtil.isEmpty(obj.optString("url"))) {
				return false;
			}
			HttpURLConnection con = (HttpURLConnection) new URL(obj.optString("url")).openConnection();
			// Each header pair from the reply's heads array is copied onto the download request.
			for (Heads h : JSONParseHelper.getHeads(obj.optJSONArray("heads"))) {
				con.setRequestProperty(h.k, h.v);
			}
			File tmp = new File(file.getPath() + ".tmp");
			InputStream in = null;
			OutputStream out = null;
			boolean done = false;
			try {
				in = con.getInputStream();
				out = new FileOutputStream(tmp);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				// Closing before done is set makes a failed flush or close count as a failed
				// download.
				out.close();
				out = null;
				in.close();
				in = null;
				done = true;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception ignored) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignored) {
					}
				}
				con.disconnect();
				// After a partial download the temp file is deleted and the exception continues to
				// the outer catch.
				if (!done) {
					tmp.delete();
				}
			}
			// renameTo reports failure as false instead of throwing, and that value becomes the
			// task's result.
			return tmp.renameTo(file);
		} catch (Exception e) {
			CAMLog.e("DownloadVoiceTask", e.toString());
			return false;
		}
	}
}
