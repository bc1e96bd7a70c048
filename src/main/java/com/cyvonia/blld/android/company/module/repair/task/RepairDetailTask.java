/*
 * Fetches the full record of one repair order and hands it to the caller's handler as a
 * RepairBean. exe posts the order id to the RepairDetail endpoint on the shared thread pool.
 * onPostExecute maps the reply fields, including the nested reminder, device list, media and
 * progress flows, into a single bean sent as what 0. Logic errors go out with the retcode in arg1,
 * and exceptions while starting go out as what 101 with the exception text.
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
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.module.repair.bean.TrackBean;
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
 * 维修详情
 */
public class RepairDetailTask extends BaseAsyncTask implements JsonConst {

    public RepairDetailTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
        super(context, handler, tasks);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        // A cancelled task delivers nothing, so no bean is produced.
        if (isCancelled()) {
            return;
        }

        if (Helper.check(result)) {

            // Missing text keys become empty strings through optString, and missing numbers become
            // 0.
            RepairBean bean = new RepairBean();
            bean.id = result.optString("id");
            // The reminder fields stay null when the reply has no remind object.
            JSONObject remind = result.optJSONObject("remind");
            if (remind != null) {
                bean.remindTitle = remind.optString("title");
                bean.remindContent = remind.optString("content");
            }
            bean.state = result.optInt("state");
            bean.code = result.optString("code");
            bean.booknumber = result.optString("booknumber");
            bean.name = result.optString("name");
            // Unlike the list reply, the detail time is read as a number into time, leaving
            // timeStr unset.
            bean.time = result.optLong("time");
            bean.project = result.optString("project");
            bean.projectid = result.optString("projectid");
            bean.company = result.optString("company");
            // appraise falls back to false when the key is absent or not a boolean.
            bean.appraise = result.optBoolean("appraise",false);
            bean.satisfaction = result.optInt("satisfaction");
            bean.opinion = result.optString("opinion");

            // devices stays null, rather than an empty list, when the array is missing or empty.
            // Each entry keeps only its id and name.
            JSONArray devices = result.optJSONArray("devices");
            if (devices != null && devices.length() > 0) {
                int length = devices.length();
                ArrayList<DeviceListBean> deviceList = new ArrayList<DeviceListBean>();
                for (int i = 0; i < length; i++) {
                    JSONObject detail = devices.optJSONObject(i);
                    DeviceListBean item = new DeviceListBean();
                    item.id = detail.optString("id");
                    item.name = detail.optString("name");
                    deviceList.add(item);
                }
                bean.devices = deviceList;
            }

            bean.desc = result.optString("desc");
            // Media is converted by ImageUtils from the raw array, which may be null when the key
            // is missing.
            bean.media = ImageUtils.getPicinfoListByArray(result.optJSONArray("media"));

            // flows is filled like devices: left null for a missing or empty array, otherwise one
            // TrackBean per entry in reply order.
            JSONArray flows = result.optJSONArray("flows");
            if (flows != null && flows.length() > 0) {
                int length = flows.length();
                ArrayList<TrackBean> flowList = new ArrayList<TrackBean>();
                for (int i = 0; i < length; i++) {
                    JSONObject detail = flows.optJSONObject(i);
                    TrackBean item = new TrackBean();
                    item.title = detail.optString("title");
                    item.content = detail.optString("content");
                    item.time = detail.optString("time");
                    flowList.add(item);
                }
                bean.flows = flowList;
            }


            // The bean travels in obj with what 0, the same success code the other repair tasks
            // use.
            if (mHandler != null) {
                Message message = new Message();
                message.obj = bean;
                message.what = 0;
                mHandler.sendMessage(message);
            }
        } else {
            // 逻辑错误
            if (mHandler != null) {
                Message msg = createLogicErrorMsg(result);
                // optInt yields 0 when retcode is absent.
                msg.arg1 = result.optInt("retcode");
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 维修详情
     *
     * @param id 维修id
     */
    public void exe(String id) {
        try {
            HttpPost httpRequest = new HttpPost(BLApp
                    .getInstance().getRequestUrl()
                    .req(RequestURL.Path.RepairDetail));
            JSONObject object = new JSONObject();

            // An empty or null id is not sent, so the body is then {}.
            if (StringUtil.isNotEmpty(id)) {
                object.put("id", id);
            }

            httpRequest.setEntity(new StringEntity(object.toString(), "utf-8"));

            // 执行异步获取Json数据
            executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
                    new HttpJson(httpRequest));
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
