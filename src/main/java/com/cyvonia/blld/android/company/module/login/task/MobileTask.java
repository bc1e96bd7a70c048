/*
 * Loads the signed-in user's data and spreads it through the app. query() posts the app version
 * code and device info; onPostExecute builds a MobileRoot, passes its config to
 * FunctionConfigUtil, stores the UserBean on BLApp and sends the MobileRoot to the handler as what
 * 0. When BLApp.isChat is set it then logs in to chat through ChatSendUtil, retrying with growing
 * delays.
 */
package com.cyvonia.blld.android.company.module.login.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.camera.util.DeviceUtils;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.chat.core.ChatSendUtil;
import com.cyvonia.blld.android.company.module.login.bean.MobileRoot;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 获取用户信息
 * 
 * 
 */
public class MobileTask extends BaseAsyncTask implements JsonConst,
		ConstantField {
	/**
	 * Retries made so far, capped at 12; it sets the next retry delay and goes back to 0 after a
	 * successful chat login.
	 */
	private int reTryLoginIMCount = 0;
	/**
	 * Observer given to every ChatSendUtil.login call, retries included; it lives in this field so
	 * the delayed Runnable can pass the same one again.
	 */
	private Observer onLoginSucessObserver = null;

	public MobileTask(Context context,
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
			// 登录数据
			MobileRoot data = new MobileRoot();
			data.isforcealterpwd = obj.optBoolean("isforcealterpwd", false);
			// The null fallback leaves privacyurl null, not an empty string, when the key is
			// missing; optLong gives config 0 when absent.
			data.privacyurl = obj.optString("privacyurl", null);
			data.config = obj.optLong("config");
			FunctionConfigUtil.funcConfig(data.config);
			FunctionConfigUtil.setConfig(mContext, data.config);

			// 用户信息数据
			UserBean user = new UserBean();
			user.id = obj.optString("userid");
			user.name = obj.optString("username");
			user.usertype = obj.optString("usertype");
			user.nickname = obj.optString("nickname");
			user.phone = obj.optString("phone");
			// The response key is headfileid while the field is headerfileid; each optString here
			// yields "" for a missing key, so none of these fields stay null.
			user.headerfileid = obj.optString("headfileid");
			user.post = obj.optString("post");
			user.tenant = obj.optString("tenant");

			data.selfUser = user;

			BLApp u=BLApp.getInstance();
			u.setSelfUser(user);

			if (mHandler != null) {
				Message m = new Message();
				m.obj = data;
				m.what = 0;
				mHandler.sendMessage(m);
			}
			//登录IM
			if (BLApp.isChat) {
				loginIM();
			}

		} else {// 失败
			if (mHandler != null) {
				Message m = createLogicErrorMsg(obj);
				m.arg1 = obj.optInt("retcode");
				mHandler.sendMessage(m);
			}
		}
	}
	private void loginIM(){
		onLoginSucessObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// data must be an Integer status; 0 counts as success and any other value
				// schedules a retry.
				if (((Integer) data).intValue() == 0) {
					CAMLog.v("chatlogin", MobileTask.class.getSimpleName() + "IM服务登录成功");
					reTryLoginIMCount = 0;
				} else {
					// The retry Handler below binds to the Looper of whichever thread calls
					// update, and throws if that thread has none.
					CAMLog.v("chatlogin", MobileTask.class.getSimpleName() + "IM服务登录失败");
					// 失败后延时重试，重试次数越多延时越长
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// The delay was read before this increment: the first failure retries
							// at once with count 0, the second after 5000 ms, the third after
							// 10000 ms, and from count 12 on each retry waits 60000 ms.
							if (reTryLoginIMCount < 12) {
								++reTryLoginIMCount;
							}
							CAMLog.v("chatlogin", MobileTask.class.getSimpleName()
									+ "IM服务登录失败重试次数：" + reTryLoginIMCount);
							ChatSendUtil.login(onLoginSucessObserver);
						}
					}, reTryLoginIMCount * 5000);
				}
			}
		};
		CAMLog.v("chatlogin", MobileTask.class.getSimpleName() + "IM服务登录");
		ChatSendUtil.login(onLoginSucessObserver);
	}
	public void query() {
		try {
			HttpPost post = null;
			StringEntity entity = null;
			post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.Mobile));
			JSONObject body = new JSONObject();
			// The version code is sent as a string, not a number.
			body.put("version", String.valueOf(DeviceUtils.getVersionCode()));
			body.put("deviceinfo", DeviceUtils.buildDeviceInfo());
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
