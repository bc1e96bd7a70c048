/*
 * Requests one page of repair orders with optional filters and delivers the parsed page to the
 * caller's handler. query builds the filter body, asks for at most 20 rows from the given offset,
 * and starts the request on the shared thread pool. onPostExecute turns each list entry into a
 * summary RepairBean and sends what 0 with a Bundle holding the list and the hasmore flag. Logic
 * errors are forwarded as built by createLogicErrorMsg, and exceptions while starting become what
 * 101 with the exception text.
 */
package com.cyvonia.blld.android.company.module.repair.task;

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
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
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
 * 维修单列表
 */
public class RepairListTask extends BaseAsyncTask implements JsonConst, ConstantField {
    /**
     * Hides the inherited handler field; both are given the same handler in the constructor.
     */
    private Handler mHandler;

    public RepairListTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
        super(context, handler, tasks);
        this.mHandler = handler;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        if (isCancelled()) {
            return;
        }

        if (Helper.check(result)) {

            // The list is created even when the reply has no entries, so the receiver gets an
            // empty list rather than null.
            ArrayList<RepairBean> list = new ArrayList<RepairBean>();
            JSONArray array  = result.optJSONArray("list");
            // hasmore defaults to false when the key is missing, which disables further paging in
            // the fragment.
            boolean hasmore = result.optBoolean("hasmore");

            // Only the summary fields are read here; devices, flows and appraisal details are left
            // for RepairDetailTask.
            if (array != null && array.length() > 0) {
                int length = array.length();
                JSONObject object;
                for (int i = 0; i < length; i++) {
                    object = array.optJSONObject(i);
                    RepairBean bean = new RepairBean();
                    bean.code = object.optString("code");
                    bean.id = object.optString("id");
                    bean.title = object.optString("title");
                    bean.desc = object.optString("desc");
                    bean.project = object.optString("project");
                    bean.company = object.optString("company");
                    bean.booknumber = object.optString("booknumber");
                    // The time is kept as the server's text in timeStr, not parsed into the
                    // numeric time field.
                    bean.timeStr = object.optString("time");
                    bean.state = object.optInt("state");
                    bean.appraise = object.optBoolean("appraise");
                    bean.media = ImageUtils.getPicinfoListByArray(object.optJSONArray("media"));

                    list.add(bean);
                }
            }

            if (mHandler != null) {
                // The list goes into a Bundle as a Serializable ArrayList, which is why RepairBean
                // implements Serializable.
                Bundle bundle = new Bundle();
                bundle.putBoolean("hasmore", hasmore);
                bundle.putSerializable("list", list);
                Message message = new Message();
                message.what = 0;
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
        } else {
            if (mHandler != null) {
                // Unlike the other repair tasks, no retcode is copied into arg1 here.
                mHandler.sendMessage(createLogicErrorMsg(result));
            }
        }
    }

    /**
     * 维修单列表
     *
     * @param search    关键字查询内容
     * @param companyid 公司id
     * @param project   项目id
     * @param starttime 开始时间
     * @param endtime   结束时间
     * @param type      类型
     * @param offset    偏移量
     */
    public void query(String search, String companyid, String project, long starttime, long endtime, int type, int offset) {
        try {
            HttpPost httpRequest = new HttpPost(BLApp
                    .getInstance().getRequestUrl()
                    .req(RequestURL.Path.RepairList));
            JSONObject object = new JSONObject();

            if (StringUtil.isNotEmpty(search)) {
                object.put("search", search);
            }

            if (StringUtil.isNotEmpty(companyid)) {
                object.put("companyid", companyid);
            }

            if (StringUtil.isNotEmpty(project)) {
                object.put("projectid", project);
            }

            // Times of 0 or less mean no bound, so the key is left out; with starttime 0 and
            // endtime 0 no time filter is sent.
            if (starttime > 0)
                object.put("starttime", starttime);
            if (endtime > 0)
                object.put("endtime", endtime);
            object.put("type", type);
            // Paging works by offset with a fixed page size of 20: offset 0 asks for rows 0 to 19,
            // and offset 20 asks for the next 20.
            object.put("offset", offset);
            object.put("limit", 20);

            httpRequest.setEntity(new StringEntity(object.toString(), "utf-8"));

            // 执行异步获取Json数据
            executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
                    new HttpJson(httpRequest));
        } catch (Exception e) {

            // Also reached when query is called twice on one instance, since an AsyncTask can only
            // be executed once.
            if (mHandler != null) {
                Message message = new Message();
                message.obj = e.toString();
                message.what = 101;
                mHandler.sendMessage(message);
            }
        }
    }
}
