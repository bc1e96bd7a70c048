/*
 * Fetches the workshop list and hands it to a Handler as an ArrayList of WorkShop objects in
 * message.obj under what 0, unlike the Bundle used by the device list tasks. query sends a POST
 * with no body, so no paging or filter values go out. onPostExecute maps id and name from each
 * entry. A failing reply posts what 101 with the server msg, and an exception while starting posts
 * 101 with its text.
 */
package com.cyvonia.blld.android.company.module.device.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.module.device.bean.WorkShop;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车间列表
 *
 * @Description: 查询接口
 */
public class WorkShopListTask extends BaseAsyncTask implements
        JsonConst, ConstantField {

    private Handler mHandler;
    private String deptid;
    private int limit;
    private int offset;
    private int type;
    private int time;
    private int sumType;

    public WorkShopListTask(Context context, Handler handler,
                            HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
        super(context, handler, map);
        mHandler = handler;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        // A cancelled task posts nothing.
        if (isCancelled()) {
            return;
        }

        if (Helper.check(result)) {
            JSONArray jaList;
            ArrayList<WorkShop> list = new ArrayList<>();
            JSONObject jo;
            WorkShop workShop;

            jaList = result.optJSONArray("list");

            // An absent or empty list still results in what 0, with an empty list in obj rather
            // than an error.
            if (null != jaList && jaList.length() > 0) {

                for (int i = 0;i < jaList.length(); i++) {
                    jo = jaList.optJSONObject(i);
                    workShop = new WorkShop();
                    workShop.id = jo.optString("id");
                    workShop.name = jo.optString("name");
                    list.add(workShop);
                }
            }

            if (mHandler != null){
                Message message = new Message();
                // The receiver casts obj to ArrayList<WorkShop>; no hasmore flag is sent, so the
                // whole list comes in one reply.
                message.obj = list;
                message.what = 0;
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
     * 查询车间列表
     */
    public void query() {
        // Exceptions from building the request, or from executing an already started task, are
        // reported as what 101.
        try {
            HttpPost post = new HttpPost(BLApp.getInstance()
                    .getRequestUrl().req(RequestURL.Path.WorkshopsList));
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson(post));
        } catch (Exception e) {
            if (mHandler != null) {
                Message message = new Message();
                message.obj = e.toString();
                message.what = 101;
                mHandler.sendMessage(message);
            }
        }
    }

    public void setType(int type) {
        this.type = type;
    }
}
