/*
 * Builds a JSON request for adding or editing a repair record from the record id, project id,
 * device ids, description and media list, then posts it to the repair-edit path on a shared thread
 * pool. The result returns to the caller's Handler. On success the server's "id" is sent with
 * what=0. Otherwise a logic-error message is sent with the server retcode in arg1. If building or
 * starting the request throws, a what=101 message carrying the exception text is sent instead.
 * Call exe at most once per instance, because an AsyncTask can only execute once.
 */
package com.cyvonia.blld.android.company.module.repair.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.device.bean.DeviceBindInfo;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提交报修
 * 
 */
public class SubmitRepairTask extends BaseAsyncTask implements JsonConst {

	public SubmitRepairTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> pool) {
		super(context, handler, pool);
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		// A cancelled task sends nothing to the handler.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(jo)) {
			// optString yields an empty string, not null, when the reply has no "id".
			String recordId = jo.optString("id");
			Message message = new Message();
			message.what = 0;
			message.obj = recordId;
			if (mHandler != null) {
				mHandler.sendMessage(message);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(jo);
				// optInt gives 0 when "retcode" is absent, so arg1 cannot tell a missing code from
				// a code of 0.
				msg.arg1 = jo.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * recordId 不为空时进行编辑操作，为空时进行添加操作
	 * 
	 * @param recordId
	 * @param projectid
	 */
	public void exe(String recordId, String projectid,
			ArrayList<DeviceBindInfo> deviceList, String content,
			ArrayList<PicInfo> picList) {
		// 设置请求路径
		HttpPost httpPost;
		try {
			httpPost = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.RepairEdit));
			JSONObject jo = new JSONObject();
			// Add and edit share one path; only the presence of "id" in the body tells them apart.
			if (StringUtil.isNotEmpty(recordId)) {
				jo.put("id", recordId);
			}
			if (StringUtil.isNotEmpty(projectid)) {
				jo.put("projectid", projectid);
			}
			// Devices with an empty deviceId are skipped, so three devices with one blank id send
			// two entries. If every id is blank, an empty "devices" array is still sent.
			if(deviceList!=null && deviceList.size()>0){
				int size = deviceList.size();
			    JSONArray deviceJA = new JSONArray();
			    for(int i=0;i<size;i++){
			    	if(StringUtil.isNotEmpty(deviceList.get(i).deviceId)){
			    		deviceJA.put(deviceList.get(i).deviceId);
			    	}
			    }
			    jo.put("devices", deviceJA);
			}
			// 描述
			if (StringUtil.isNotEmpty(content))
				jo.put("desc", content);

			// 图片视频
			if (picList != null && picList.size() > 0) {
				JSONArray ja = new JSONArray();
				for (PicInfo pic : picList) {
					JSONObject obj = new JSONObject();
					// mediaType 为 1 时是视频
					if (pic.mediaType == 1) {
						obj.put("id", pic.thumbId);
						obj.put("videoid", pic.getFileId());
						obj.put("length", pic.duration);
					} else {
						obj.put("id", pic.getFileId());
					}
					ja.put(obj);
				}
				jo.put("media", ja);
			}

			httpPost.setEntity(new StringEntity(jo.toString(), "utf-8"));

			// Calling exe a second time makes executeOnExecutor throw IllegalStateException, which
			// the catch below reports as what=101.
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(httpPost));
		} catch (Exception e) {
			// No request is sent on this path; the handler, if any, is the only place the failure
			// surfaces.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}
