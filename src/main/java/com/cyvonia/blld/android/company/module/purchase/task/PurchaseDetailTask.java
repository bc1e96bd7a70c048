/*
 * Fetches the details of one purchase order from the server and hands them to the caller's
 * handler. exe builds a JSON POST body holding the order id and runs the task on the shared
 * unlimited thread pool. When the response arrives, onPostExecute copies its fields into a
 * PurchaseBean, including the nested device and flow lists, and posts it as message 0. A rejected
 * response goes out as the logic error message with the server retcode in arg1, and a failure
 * while building the request goes out as message 101.
 */
package com.cyvonia.blld.android.company.module.purchase.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.repair.bean.TrackBean;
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
 * 采购详情业务类
 */
public class PurchaseDetailTask extends BaseAsyncTask implements JsonConst{

	public PurchaseDetailTask(Context context, Handler handler,HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskMap) {
		super(context, handler,taskMap);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// A cancelled task returns here and posts nothing, so the handler hears of neither success
		// nor error.
		if(isCancelled())return;
		
		if (Helper.check(result)) {
			PurchaseBean bean = new PurchaseBean();
	
			// The opt getters never throw on a missing key: an absent string becomes "", an int or
			// long 0 and a boolean false, so a sparse response still fills every field of the
			// bean.
			bean.id = result.optString("id");
			JSONObject reminder = result.optJSONObject("remind");
			// remind is optional; without it the remind fields keep whatever value the bean was
			// constructed with.
			if (reminder != null) {
				bean.remindTitle = reminder.optString("title");
				bean.remindContent = reminder.optString("content");
			}
			bean.state= result.optInt("state");
			bean.code = result.optString("code");
			bean.booknumber = result.optString("booknumber");
			bean.name = result.optString("name");
			bean.time = result.optLong("time");
			bean.project = result.optString("project");
			bean.projectid = result.optString("projectid");
			bean.company = result.optString("company");
			bean.appraise = result.optBoolean("appraise", false);
			bean.satisfaction = result.optInt("satisfaction");
			bean.opinion = result.optString("opinion");
			
			JSONArray devices = result.optJSONArray("devices");
			// A missing or empty devices array leaves bean.devices untouched rather than setting
			// an empty list; the flows array below is handled the same way.
			if (devices != null && devices.length() > 0) {
				int length = devices.length();
				ArrayList<DeviceListBean> deviceList = new ArrayList<DeviceListBean>();
				for (int i = 0; i < length; i++) {
					JSONObject optJSONObject = devices.optJSONObject(i);
					DeviceListBean deviceBean = new DeviceListBean();
					deviceBean.id = optJSONObject.optString("id");
					deviceBean.name = optJSONObject.optString("name");
					deviceBean.count = optJSONObject.optLong("count");
					deviceList.add(deviceBean);
				}

				bean.devices = deviceList;
			}
			
			bean.contact = result.optString("contact");
			bean.phone = result.optString("phone");
			bean.remark= result.optString("remark");
			
			JSONArray flows = result.optJSONArray("flows");
			if (flows != null && flows.length() > 0) {
				int length = flows.length();
				ArrayList<TrackBean> flowList = new ArrayList<TrackBean>();
				for (int i = 0; i < length; i++) {
					JSONObject optJSONObject = flows.optJSONObject(i);
					TrackBean tb = new TrackBean();
					tb.title = optJSONObject.optString("title");
					tb.content = optJSONObject.optString("content");
					tb.time = optJSONObject.optString("time");
					flowList.add(tb);
				}
				bean.flows = flowList;
			}
			
			if(mHandler != null){
				Message msg = new Message();
				msg.obj = bean;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		}else{
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				// The server retcode rides in arg1 so the handler can tell error kinds apart;
				// optInt makes it 0 when the response has none.
				msg.arg1 = result.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
		
	}
	
	/**
	 * 执行采购详情获取动作</br> 开始前,需要提供必要参数
	 *
	 */
	public void exe(String orderId) {
		try {

			RequestURL requestUrl = BLApp.getInstance().getRequestUrl();
			String url = requestUrl.req(RequestURL.Path.PurchaseDetail);
			
    		HttpPost httpRequest = new HttpPost(url);

    		JSONObject json = new JSONObject();
    		// A null or empty orderId is simply left out, so the request still goes out, with {}
    		// as its body.
    		if(StringUtil.isNotEmpty(orderId)){
    			json.put("id", orderId);
    		}
			
    		StringEntity entity;
			entity = new StringEntity(json.toString(),  
			        "utf-8");
			httpRequest.setEntity(entity);
    		
			HttpJson httpJson = new HttpJson(httpRequest);
    	
    		// An AsyncTask instance can be executed only once, so a second exe call on the same
    		// task throws and is reported by the catch below as message 101.
    		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), httpJson);
			
		} catch (Exception e) {
			if(mHandler != null){
				Message msg = new Message();
				// Any exception from building the body, encoding it or starting the task is
				// reported as its text with what 101, and in that case the task is never started.
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	
	}

}
