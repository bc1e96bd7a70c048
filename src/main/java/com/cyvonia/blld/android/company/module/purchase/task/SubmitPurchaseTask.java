/*
 * Sends a new or edited purchase request to the server and reports the id it returns. exe builds a
 * JSON POST body from the non-empty fields and the chosen devices, then runs the task on the
 * shared unlimited thread pool. onPostExecute posts message 0 carrying that id, or the logic error
 * message with the server retcode in arg1. A failure while building or starting the request is
 * posted as message 101 with the exception text.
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
 * @desc 描述:采购提交业务类
 */
public class SubmitPurchaseTask extends BaseAsyncTask implements JsonConst{

	public SubmitPurchaseTask(Context context, Handler handler,HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskMap) {
		super(context, handler,taskMap);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if(isCancelled())return;
		
		if (Helper.check(result)) {
			// optString makes the id "" if the response lacks it; the message is built before the
			// handler check but is sent only when a handler exists.
			String id = result.optString("id");
			
			Message msg = new Message();
			msg.what = 0;
			msg.obj = id;
			if(mHandler != null){
				mHandler.sendMessage(msg);
			}
		}else{
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				msg.arg1 = result.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
		
	}
	
	/**
	 * 执行采购提交动作</br> 开始前,需要提供必要参数
	 * @param id 编辑时的申购id，新增时为空
	 * @param projectid 采购项目id
	 * @param devices 设备列表(设备id与数量)
	 * @param contact 联系人
	 * @param phone 联系电话
	 * @param remark 备注
	 */
	public void exe(String id,String projectid,ArrayList<DeviceListBean> devices,String contact,
			String phone,String remark) {
		try {

			RequestURL requestUrl = BLApp.getInstance().getRequestUrl();
			String url = requestUrl.req(RequestURL.Path.PurchaseSubmit);
			
    		HttpPost httpRequest = new HttpPost(url);

    		JSONObject json = new JSONObject();
    		// An empty id is left out, which marks the body as a new request; a non-empty id names
    		// the existing request being edited.
    		if(StringUtil.isNotEmpty(id)){
    			json.put("id", id);
    		}
    		if(StringUtil.isNotEmpty(projectid)){
    			json.put("projectid", projectid);
    		}
    		
    		// Only each device's id and count are sent; a null or empty list leaves out the
    		// devices key entirely rather than sending [].
    		if(devices != null && devices.size() > 0){
    			int len = devices.size();
    			JSONArray jsonArray = new JSONArray();
    			for(int i = 0; i < len; i++){
    				DeviceListBean bean = devices.get(i);
    				JSONObject object = new JSONObject();
    				object.put("id", bean.id);
    				object.put("count", bean.count);
    				jsonArray.put(object);
    			}
    			json.put("devices", jsonArray);
    		}
    		
    		if(StringUtil.isNotEmpty(contact)){
    			json.put("contact", contact);
    		}
    		if(StringUtil.isNotEmpty(phone)){
    			json.put("phone", phone);
    		}
    		// Empty contact, phone or remark values are left out, so the body never holds an empty
    		// string for these keys.
    		if(StringUtil.isNotEmpty(remark)){
    			json.put("remark", remark);
    		}
    		
    		StringEntity entity;
			entity = new StringEntity(json.toString(),  
			        "utf-8");
			httpRequest.setEntity(entity);
    		
			HttpJson httpJson = new HttpJson(httpRequest);
    	
    		// As with the other tasks, one instance supports a single exe call.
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
