/*
 * Posts a JSON body with name, md5, size and type to the UploadFileUrl endpoint, through a
 * GetUploadUrlTask that reports back to the given handler.
 */
package com.cyvonia.blld.android.company.picture.task;

import android.content.Context;
import android.os.Handler;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.utils.RequestURL;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class RequestGetUploadUrl implements JsonConst {

	public static void post(Context context, String filName, String md5, long size, String type, Handler handler) {
		try {
			// Any exception while building the request is only printed; in that case the handler
			// receives nothing and no request is sent.
			GetUploadUrlTask task = new GetUploadUrlTask(context, handler, null);
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.UploadFileUrl));
			JSONObject jsonObj = new JSONObject();

			jsonObj.put("name", filName);
			jsonObj.put("md5", md5);
			jsonObj.put("size", size);
			jsonObj.put("type", type);

			StringEntity entity = new StringEntity(jsonObj.toString(), "utf-8");
			post.setEntity(entity);

			task.execute(new HttpJson(post));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
