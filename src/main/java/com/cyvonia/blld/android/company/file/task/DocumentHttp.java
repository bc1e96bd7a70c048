package com.cyvonia.blld.android.company.file.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.utils.RequestURL;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Asks the server for the download url of a stored file. The handler gets the raw reply as
 * msg.obj, or null when the request could not be built.
 */
public class DocumentHttp {

	public static void post(Context context, final Handler handler, final String fileId) {
		ThreadUtilUnlimited.getThreadPoolExecutor().execute(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DownloadFileUrl));
					JSONObject json = new JSONObject();
					json.put("fileid", fileId);
					post.setEntity(new StringEntity(json.toString(), "utf-8"));
					msg.obj = new HttpJson(post).con();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		});
	}
}
