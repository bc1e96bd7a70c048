/*
 * Submits a password change to the ModifyPwd endpoint and reports the result through the handler.
 * Both exe overloads build the same kind of request; one sends the old and new passwords, the
 * other only the new one. onPostExecute sends what 0 when Helper.check accepts the reply and the
 * createLogicErrorMsg message otherwise, and failures before the request starts come back as what
 * 101.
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
 * 提交修改密码
 * 
 * 
 */
public class ModifyPwdTask extends BaseAsyncTask implements JsonConst {
	public ModifyPwdTask(Context context,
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
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
		} else {// 失败
			if (mHandler != null) {
				Message m=createLogicErrorMsg(obj);
				mHandler.sendMessage(m);
			}
		}
	}

	public void exe(String oldPwd, String newPwd) {
		try {
			HttpPost post;
			StringEntity entity;
            post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ModifyPwd));
			JSONObject body = new JSONObject();
			// The body keys are new and old; a null argument drops its key, since JSONObject.put
			// with null removes the mapping.
			body.put("new", newPwd);
			body.put("old", oldPwd);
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

	/**
	 * Sends only the new password, with no old key in the body; it shares the endpoint and
	 * callbacks with the two-argument form.
	 */
	public void exe(String newPwd) {
		try {
			HttpPost post;
			StringEntity entity;
            post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ModifyPwd));
			JSONObject body = new JSONObject();
			body.put("new", newPwd);
			entity = new StringEntity(body.toString(), "utf-8");
			post.setEntity(entity);
			// An instance can be started once, so only one call to either overload can succeed per
			// instance.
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
