/*
 * Builds a paged device-list request, runs it in the background and turns the reply into messages
 * for a Handler. A caller creates the task with its handler, then calls one of the two query
 * overloads once. The overload serialises the filters into a JSON POST body and hands it to
 * executeOnExecutor. When the reply arrives, onPostExecute maps each list entry into a
 * DeviceListBean and posts what 0 with a Bundle, or posts what 101 with the server's msg. Errors
 * while building or starting the request are also reported as 101, with the exception text as obj.
 */
package com.cyvonia.blld.android.company.module.device.task;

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
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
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
 * 设备列表
 *	@param searchstr 非必填 搜索关键词
 *	@param projectid 非必填 项目id
 *	@param prodlineid 非必填 产线id
 *	@param types 非必填 设备种类，数组
 *	@param offset 数据偏移量
 *	@param limit 限数，固定为20
 *
 * 	0： 成功，数据在 Bundle 的 hasmore 与 list 中<br>
 * 	101： 异常，message.obj 为错误信息<br>
 */
public class DeviceListTask extends BaseAsyncTask implements
		JsonConst, ConstantField {

	/**
	 * Kept alongside the handler given to the base class so this class can post its own result
	 * messages; every send checks it for null first.
	 */
	private Handler mHandler;

	public DeviceListTask(Context context, Handler handler,
						  HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(context, handler, map);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

		// A cancelled task posts nothing, so a screen that cancelled the request gets no late
		// update.
		if (isCancelled()) {
			return;
		}

		if (Helper.check(result)) {
			// hasmore falls back to false when the key is missing, so the caller sees no further
			// page.
			boolean hasMore = false;
			JSONArray jaList;
			ArrayList<DeviceListBean> list = new ArrayList<>();
			JSONObject jo;
			DeviceListBean device;

			jaList = result.optJSONArray("list");
			hasMore = result.optBoolean("hasmore");

			// A missing or empty list still yields a success message, carrying an empty ArrayList.
			if (null != jaList && jaList.length() > 0) {

				for (int i = 0;i < jaList.length(); i++) {
					jo = jaList.optJSONObject(i);
					device = new DeviceListBean();
					device.id = jo.optString("id");
					device.name = jo.optString("name");
					device.company = jo.optString("company");
					device.project = jo.optString("project");
					device.projectid = jo.optString("projectid");
					device.prodline = jo.optString("prodline");
					device.location = jo.optString("location");
					device.locnumber = jo.optString("locnumber");
					device.workshop = jo.optString("workshop");
					device.workshopid = jo.optString("workshopid");
					// A missing maintaindate becomes -1 instead of optLong's usual 0, so callers
					// can tell an absent date from a real timestamp.
					device.maintaindate = jo.optLong("maintaindate", -1L);
					device.brand = jo.optString("brand");
					device.model = jo.optString("model");
					device.texture = jo.optString("texture");
					device.thickness = jo.optString("thickness");
					device.tecparam = jo.optString("tecparam");
					device.type = jo.optInt("type");
					device.pictures = ImageUtils.getPicinfoListByArray(jo.optJSONArray("media"));

					list.add(device);
				}
			}

			if (mHandler != null){
				Bundle data = new Bundle();
				data.putBoolean("hasmore", hasMore);
				// The ArrayList is stored as Serializable, so the receiver reads it back with
				// getSerializable("list") and a cast.
				data.putSerializable("list", list);
				Message message = new Message();
				message.what = 0;
				message.setData(data);
				mHandler.sendMessage(message);
			}
		} else {
			String msg;
			msg = result.optString("msg");
			if (mHandler != null) {
				Message message = new Message();
				message.obj = msg;
				message.what = 101;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * 查询设备列表
	 * @param searchstr
	 * @param devicename
	 * @param projectid
	 * @param prodlineid
	 * @param types
	 * @param offset
	 */
	public void query(String searchstr, String devicename, String projectid, String prodlineid, JSONArray types, int offset) {
		// Any exception here is turned into a what 101 message. This includes the
		// IllegalStateException that AsyncTask throws when the same task is executed a second
		// time, so create a new task for each query.
		try {
			HttpPost post = new HttpPost(BLApp.getInstance()
					.getRequestUrl().req(RequestURL.Path.DeviceList));
			JSONObject jo = new JSONObject();
			// devicename wins over searchstr. With devicename "press" and searchstr "P1", only
			// devicename is sent; searchstr is sent only when devicename is empty.
			if (StringUtil.isNotEmpty(devicename)){
				jo.put("devicename", devicename);
			}else if (StringUtil.isNotEmpty(searchstr)){
				jo.put("searchstr", searchstr);
			}
			if (StringUtil.isNotEmpty(projectid)){
				jo.put("projectid", projectid);
			}
			if (StringUtil.isNotEmpty(prodlineid)){
				jo.put("prodlineid", prodlineid);
			}
			// types is left out when null or empty, so an empty array sends no type filter at all.
			if (null != types && types.length() > 0){
				jo.put("types", types);
			}
			// Page size is fixed at 20, so the caller advances offset by 20 per page: the third
			// page is offset 40.
			jo.put("offset", offset);
			jo.put("limit", 20);
			post.setEntity(new StringEntity(jo.toString(), "utf-8"));
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
		} catch (Exception e) {
			if (mHandler != null) {
				Message message = new Message();
				message.obj = e.toString();
				message.what = 101;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * 根据扫描结果查询设备
	 * @param qr_code
	 * @param searchstr
	 * @param devicename
	 * @param companyid
	 * @param projectid
	 * @param prodlineid
	 * @param types
	 * @param offset
	 */
	public void query(String qr_code, String searchstr, String devicename, String companyid, String projectid, String prodlineid, JSONArray types, int offset) {
		// Sends the same request as the other overload, plus qrcode and companyid, each only when
		// non-empty. qrcode is added regardless of the devicename/searchstr choice.
		try {
			HttpPost post = new HttpPost(BLApp.getInstance()
					.getRequestUrl().req(RequestURL.Path.DeviceList));
			JSONObject jo = new JSONObject();
			if (StringUtil.isNotEmpty(qr_code)){
				jo.put("qrcode", qr_code);
			}
			if (StringUtil.isNotEmpty(devicename)){
				jo.put("devicename", devicename);
			}else if (StringUtil.isNotEmpty(searchstr)){
				jo.put("searchstr", searchstr);
			}

			if (StringUtil.isNotEmpty(companyid)){
				jo.put("companyid", companyid);
			}
			if (StringUtil.isNotEmpty(projectid)){
				jo.put("projectid", projectid);
			}
			if (StringUtil.isNotEmpty(prodlineid)){
				jo.put("prodlineid", prodlineid);
			}
			if (null != types && types.length() > 0){
				jo.put("types", types);
			}
			jo.put("offset", offset);
			jo.put("limit", 20);
			post.setEntity(new StringEntity(jo.toString(), "utf-8"));
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
		} catch (Exception e) {
			if (mHandler != null) {
				Message message = new Message();
				message.obj = e.toString();
				message.what = 101;
				mHandler.sendMessage(message);
			}
		}
	}
}
