/*
 * Sends the installed version code and a fixed app identifier as a JSON POST body, runs the
 * request on a shared thread pool, and reports the server's answer to the caller's Handler. exe()
 * builds the request and starts the task, and onPostExecute handles the reply. When Helper.check
 * accepts the reply, the "version" object is parsed into a VersionBean and sent with what 0.
 * Otherwise a logic-error message carrying "retcode" in arg1 is sent. Exceptions while building or
 * starting the request go to the same Handler instead of being thrown.
 */
package com.cyvonia.blld.android.company.module.set.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.camera.util.DeviceUtils;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.login.bean.VersionBean;
import com.cyvonia.blld.android.company.utils.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检查更新
 * 
 */
public class CheckUpdateTask extends BaseAsyncTask implements JsonConst {
	public CheckUpdateTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncTasks) {
		super(context, handler, asyncTasks);
	}

	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// A cancelled task sends nothing, so the Handler gets no message at all for a cancelled
		// check.
		if (isCancelled()) {
			return;
		}

		if (Helper.check(result)) {
			if (mHandler != null) {
				// The bean is sent even when "version" is absent, so receivers get an empty bean
				// rather than no message.
				VersionBean versionBean = new VersionBean();
				JSONObject versionObj = result.optJSONObject("version");
				if (versionObj != null) {
					// A missing "immediate" falls back to 2 and a missing "versionno" to 0.
					versionBean.immediate = versionObj.optInt("immediate", 2);
					versionBean.versionno = versionObj.optInt("versionno", 0);
					versionBean.versionname = versionObj
							.optString("versionname");
					versionBean.updateurl = versionObj.optString("updateurl");

					// If "desc" is absent, desc keeps whatever VersionBean starts with.
					JSONArray descArr = versionObj.optJSONArray("desc");
					if (descArr != null) {
						ArrayList<String> desc = new ArrayList<String>();
						int length = descArr.length();
						for (int i = 0; i < length; i++) {
							desc.add(descArr.optString(i));
						}
						versionBean.desc = desc;
					}
				}
				Message message = new Message();
				message.what = 0;
				message.obj = versionBean;
				mHandler.sendMessage(message);
			}
		} else {// 返回码失败
			if (mHandler != null) {
				Message errorLogicMsg = createLogicErrorMsg(result);
				// optInt yields 0 when "retcode" is missing or not numeric.
				errorLogicMsg.arg1 = result.optInt("retcode");
				mHandler.sendMessage(errorLogicMsg);
			}
		}
	}

	public void exe() {
		try {
			HttpPost httpPost = new HttpPost("https://update.example/api/checkversion");
			JSONObject param = new JSONObject();
			// The version code goes out as a JSON string, not a number.
			param.put("versionno", String.valueOf(DeviceUtils.getVersionCode()));
			param.put("app", "blld-company");
			httpPost.setEntity(new StringEntity(param.toString(), "utf-8"));
			// Running on ThreadUtilUnlimited's pool instead of AsyncTask's default executor keeps
			// this request from waiting behind other tasks. An AsyncTask runs only once, so each
			// instance supports one exe() call.
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(httpPost));
		} catch (Exception e) {
			if (mHandler != null) {
				Message errorMsg = new Message();
				errorMsg.obj = e.toString();
				errorMsg.what = 101;
				mHandler.sendMessage(errorMsg);
			}
		}
	}

}
