/*
 * Queries one page of purchase orders that match the caller's filters and delivers the parsed rows
 * to a handler. query sends a JSON POST with the filters, the caller's offset and a fixed page
 * size of 20, and runs on the shared unlimited thread pool. onPostExecute turns each entry of the
 * response list into a summary PurchaseBean and posts message 0, whose Bundle carries the rows
 * under "list" and the hasmore flag. A rejected response goes to the handler as the logic error
 * message, and a failure while building the request goes out as message 101.
 */
package com.cyvonia.blld.android.company.module.purchase.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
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
 * @content描述: 获取采购列表业务类
 */
public class PurchaseListTask extends BaseAsyncTask implements JsonConst,ConstantField{
	/**
	 * Holds the same handler that is passed to the base constructor; every message this class
	 * sends goes through this field.
	 */
	private Handler mHandler;
	
	public PurchaseListTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskMap) {
		super(context, handler, taskMap);
		this.mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if(isCancelled())return;
		
		if (Helper.check(result)) {
			// The list is created before the response is inspected, so a missing or empty list
			// still reaches the handler as an empty ArrayList rather than null.
			ArrayList<PurchaseBean> purchaseList = new ArrayList<PurchaseBean>();
			JSONArray list = result.optJSONArray("list");
			// optBoolean makes hasmore false when the key is absent.
			boolean hasmore = result.optBoolean("hasmore");
			if (list != null && list.length() > 0) {
				int length = list.length();
				
				for (int i = 0; i < length; i++) {
					JSONObject optJSONObject = list.optJSONObject(i);

					PurchaseBean bean = new PurchaseBean();
					bean.code = optJSONObject.optString("code");
					bean.id = optJSONObject.optString("id");
					bean.title = optJSONObject.optString("title");
					bean.booknumber = optJSONObject.optString("booknumber");
					
					// Summary rows carry only each device's name and count; the device id is not
					// read here.
					JSONArray devices = optJSONObject.optJSONArray("devices");
					if (devices != null && devices.length() > 0) {
						int serLength = devices.length();
						ArrayList<DeviceListBean> serDeviceList = new ArrayList<DeviceListBean>();
						for (int j = 0; j < serLength; j++) {
							JSONObject object = devices.optJSONObject(j);
							DeviceListBean deviceBean = new DeviceListBean();
							deviceBean.name = object.optString("name");
							deviceBean.count = object.optLong("count");
							serDeviceList.add(deviceBean);
						}
						
						bean.devices = serDeviceList;
					}
					
					bean.project = optJSONObject.optString("project");
					bean.company = optJSONObject.optString("company");
					bean.time = optJSONObject.optLong("time");
					bean.state= optJSONObject.optInt("state");
					bean.appraise = optJSONObject.optBoolean("appraise");
					
					purchaseList.add(bean);
				}
			}

			if(mHandler != null){
				Bundle data = new Bundle();
				data.putBoolean("hasmore", hasmore);
				// ArrayList is Serializable, so the whole page fits in the Bundle; "list" and
				// "hasmore" are the keys the receiver must read.
				data.putSerializable("list", purchaseList);
				
				Message msg = new Message();
				msg.what = 0;
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}else{
			if (mHandler != null) {
				// Unlike the detail and submit tasks, this task does not copy the retcode into
				// arg1.
				mHandler.sendMessage(createLogicErrorMsg(result));
			}
		}
		
	}
	
	/**
	 * 执行采购列表查询动作</br> 开始前,需要提供必要参数
	 * @param keyword 搜索关键字
	 * @param companyid 查看对象(客户)id
	 * @param projectid 项目id
	 * @param starttime 开始时间
	 * @param endtime 结束时间
	 * @param type 状态
	 * @param offset 偏移量
	 */
	public void query(String keyword, String companyid, String projectid,long starttime ,long endtime ,int type ,int offset) {
		try {

			RequestURL requestUrl = BLApp.getInstance().getRequestUrl();
			String url = requestUrl.req(RequestURL.Path.PurchaseList);
			
    		HttpPost httpRequest = new HttpPost(url);

    		JSONObject json = new JSONObject();
    		// Each string filter is sent only when it is non-empty and each time bound only when
    		// it is positive, so a bound of 0 leaves that end open; type and offset are always
    		// sent.
    		if(StringUtil.isNotEmpty(keyword)){
    			json.put("search", keyword);
    		}
    		if(StringUtil.isNotEmpty(companyid)){
    			json.put("companyid", companyid);
    		}
    		if(StringUtil.isNotEmpty(projectid)){
    			json.put("projectid", projectid);
    		}
    		if(starttime > 0){
    			json.put("starttime", starttime);
    		}
    		if(endtime > 0){
    			json.put("endtime", endtime);
    		}
    		json.put("type", type);
    		json.put("offset", offset);
    		// The page size is fixed: query(..., 40) sends offset 40 with limit 20, and advancing
    		// the offset between calls is left to the caller.
    		json.put("limit", 20);
			
    		StringEntity entity;
			entity = new StringEntity(json.toString(),  
			        "utf-8");
			httpRequest.setEntity(entity);
    		
			HttpJson httpJson = new HttpJson(httpRequest);
    	
    		// Each instance can be executed only once, so each page needs a new PurchaseListTask.
    		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), httpJson);

		} catch (Exception e) {
			if(mHandler != null){
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	
	}

}
