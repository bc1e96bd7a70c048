/*
 * Logs in with a name and password and, on success, stores the returned token before telling the
 * handler. login() posts {method, mobileos, auth:{name, pwd}} to the Login endpoint on the
 * executor from ThreadUtilUnlimited; onPostExecute runs on the main thread and sends what 0, or on
 * failure the createLogicErrorMsg message with arg1 set to retcode. Errors building or starting
 * the request are reported as what 101.
 */
package com.cyvonia.blld.android.company.module.login.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 登录
 * 
 * 
 */
public class LoginTask extends BaseAsyncTask implements JsonConst {

	public LoginTask(Context context,
			Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
		super(context, handler, tasks);
	}

	@Override
	protected void onPostExecute(JSONObject obj) {
		super.onPostExecute(obj);
		if (isCancelled()) {// 取消
			return;
		} else if (Helper.check(obj)) {// 成功
			// 保存token
			HttpJson.setToekn(obj.optString("token"));
			// The token is handed to HttpJson before message 0 goes out, so anything the handler
			// starts in response comes after the setToekn call; a missing token key passes an
			// empty string.
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
		} else {// 失败
			if (mHandler != null) {
				Message m=createLogicErrorMsg(obj);
				// arg1 is 0 when the response has no numeric retcode.
				m.arg1=obj.optInt("retcode");
				mHandler.sendMessage(m);
			}
		}
	}

	public void login(String name, String pwd) {
		try {
			HttpPost post = null;
			StringEntity entity = null;
			post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.Login));
			JSONObject body = new JSONObject();
			// 登录方式
			body.put("method", 0);
			body.put("mobileos", "android");
			JSONObject auth = new JSONObject();
			auth.put("name", name);
			auth.put("pwd", pwd);
			body.put("auth", auth);
			entity = new StringEntity(body.toString(), "utf-8");
			post.setEntity(entity);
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
