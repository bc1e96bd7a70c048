/*
 * Loads one project's full detail from the ProjectDetail endpoint. exe posts the project id and
 * runs the request on the pool from ThreadUtilUnlimited. onPostExecute maps the "data" object into
 * a ProjectBean, with the nested lists built by ProjectUtil, and sends it in obj with what 0. When
 * Helper.check fails, it sends createLogicErrorMsg's message with arg1 set to "retcode". If the
 * check passes but "data" is missing, no message is sent.
 */
package com.cyvonia.blld.android.company.module.project.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.company.module.project.util.ProjectUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 文件描述：获取项目详情
 */
public class ProjectDetailTask extends BaseAsyncTask implements JsonConst {

	public ProjectDetailTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskHandlerUrls) {
		super(context, handler, taskHandlerUrls);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			return;
		}

		if (Helper.check(result)) {
			JSONObject obj = result.optJSONObject("data");
			if (obj != null) {
				ProjectBean bean = new ProjectBean();
				// The null fallback keeps missing text keys as null instead of "".
				bean.booknumber = obj.optString("booknumber", null);
				bean.companyname = obj.optString("companyname", null);
				bean.companyaddress = obj.optString("companyaddress", null);
				bean.projectname = obj.optString("projectname", null);
				// The -1 fallback sits below the fragment's > 0 checks; e.g. a missing starttime
				// becomes -1, so no start date is shown.
				bean.starttime = obj.optLong("starttime", -1L);
				bean.endtime = obj.optLong("endtime", -1L);
				bean.receptiontime = obj.optLong("receptiontime", -1L);
				bean.warranty = obj.optLong("warranty", -1L);

				// Supervisors, documents and production lines are each built by ProjectUtil from
				// their arrays, which may be null when a key is absent.
				bean.supervisors = ProjectUtil.getSupervisors(obj.optJSONArray("supervisors"));
				bean.documents = ProjectUtil.getFileBeans(obj.optJSONArray("documents"));
				bean.prodlines = ProjectUtil.getProdLines(obj.optJSONArray("prodlines"));

				if (mHandler != null) {
					Message msg = new Message();
					msg.obj = bean;
					msg.what = 0;
					mHandler.sendMessage(msg);
				}
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				// optInt gives 0 when "retcode" is missing.
				msg.arg1 = result.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
	}


	public void exe(String projectid) {
		try {
			HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ProjectDetail));
			JSONObject obj = new JSONObject();
			// An empty or null id leaves the key out, so the body is just "{}".
			if (StringUtil.isNotEmpty(projectid)) {
				obj.put("id", projectid);
			}
			StringEntity entity = new StringEntity(obj.toString(), "utf-8");
			request.setEntity(entity);

			HttpJson http = new HttpJson(request);
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), http);
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				// Build failures reach the handler as what 101 with the exception text in obj,
				// which ProjectDetailFragment shows as a toast.
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}
