/*
 * Fetches one page of support records, at most 20 starting at the given offset, from the
 * ServiceList endpoint. query sends only the filters that are set, plus type, offset and limit,
 * and runs on the shared unlimited thread pool. onPostExecute turns the "list" array into
 * SupportBeans and posts them with the "hasmore" flag in a Bundle as what 0. Logic errors go
 * through createLogicErrorMsg, and a failure while building or starting the request is sent as
 * what 101 with the exception text.
 */
package com.cyvonia.blld.android.company.module.support.task;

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
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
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

public class SupportListTask extends BaseAsyncTask implements JsonConst,
        ConstantField {
    /**
     * Kept alongside the handler given to the base class and used for every message this task
     * sends.
     */
    private Handler mHandler;

    public SupportListTask(Context context, Handler handler,
                         HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
        super(context, handler, map);
        this.mHandler = handler;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // Cancelled tasks send no message.
        if (isCancelled()) {
            return;
        }
        if (Helper.check(result)) {
            ArrayList<SupportBean> supportBeans = new ArrayList<>();
            JSONArray listArray = result.optJSONArray("list");
            // optBoolean defaults to false, so a response without "hasmore" turns off loading
            // more.
            boolean hasmore = result.optBoolean("hasmore");

            // A missing or empty array still sends an empty list, which the list fragment shows as
            // its error page.
            if (listArray != null && listArray.length() > 0){
                for (int i = 0; i < listArray.length();i++){
                    JSONObject listJson =listArray.optJSONObject(i);

                    SupportBean supportBean = new SupportBean();
                    // Only the id and the fields a list row displays are filled.
                    supportBean.id = listJson.optString("id");
                    supportBean.title = listJson.optString("title");
                    supportBean.name = listJson.optString("name");
                    supportBean.time = listJson.optString("time");
                    supportBean.company = listJson.optString("company");
                    supportBean.project = listJson.optString("project");
                    supportBeans.add(supportBean);
                }

            }

            if (mHandler != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("hasmore", hasmore);
                bundle.putSerializable("list", supportBeans);
                Message msg = new Message();
                msg.what = 0;
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }

        } else if (mHandler != null) {
            // Unlike the other support tasks, no retcode is copied into arg1 here.
            mHandler.sendMessage(createLogicErrorMsg(result));
        }
    }


    /**
     *
     * @param search//名称
     * @param companyid//客户id
     * @param projectid//项目id
     * @param starttime//开始时间
     * @param endtime//结束时间
     * @param type//类型
     * @param offset//起始位置
     */
    public void query(String search,String companyid, String projectid,
                      long starttime, long endtime, int type,int offset) {
        try {
            HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ServiceList));

            JSONObject params = new JSONObject();
            if (StringUtil.isNotEmpty(search)) {
                params.put("search", search);
            }
            if (StringUtil.isNotEmpty(companyid)) {
                params.put("companyid", companyid);
            }
            if (StringUtil.isNotEmpty(projectid)) {
                params.put("projectid", projectid);
            }
            // Zero or negative times mean no bound and are left out; for example starttime 0 with
            // endtime 500 sends only "endtime".
            if (starttime > 0) {
                params.put("starttime", starttime);
            }
            if (endtime > 0) {
                params.put("endtime", endtime);
            }
            // type and offset are always sent; with the fragment's startIndex of 0 this requests
            // the first page.
            params.put("type", type);
            params.put("offset", offset);
            // The page size is fixed at 20.
            params.put("limit", 20);
            request.setEntity(new StringEntity(params.toString(), "utf-8"));
            // Each instance runs once; a second query on it throws and is reported as what 101.
            super.executeOnExecutor(ThreadUtilUnlimited
                    .getThreadPoolExecutor(), new HttpJson(request));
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
