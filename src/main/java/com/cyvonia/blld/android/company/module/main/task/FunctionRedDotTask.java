/*
 * Requests red-dot counts for a list of type codes and merges each returned type and count into
 * BLApp's shared red-dot map. exe posts the codes as a JSON array on the shared unlimited pool.
 * When the reply passes the check, onPostExecute updates the map, broadcasts so listeners such as
 * BLActivity's badge recount, and then notifies the handler. An error reply goes to the handler as
 * a logic-error message; a request that cannot be built goes as what 101 with the exception text.
 */
package com.cyvonia.blld.android.company.module.main.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.main.activity.ServiceCenterActivity;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the red-dot counts of the given codes (ConstantField.REDDOT_*) into BLApp's red-dot
 * map, then broadcasts ServiceCenterActivity.UPDATE_REDDOT and sends what 0.
 */
public class FunctionRedDotTask extends BaseAsyncTask implements JsonConst {

    public FunctionRedDotTask(Context context, Handler handler,
                              HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
        super(context, handler, tasks);
    }

    @Override
    protected void onPostExecute(JSONObject obj) {
        super.onPostExecute(obj);
        // A cancelled task leaves the map unchanged and broadcasts nothing.
        if (isCancelled()) {
            return;
        }
        if (Helper.check(obj)) {
            JSONArray counts = obj.optJSONArray(COUNTS);
            // The shared map is updated in place; types missing from the reply keep their previous
            // counts.
            HashMap<Integer, Integer> redDots = BLApp.getInstance().getRedDotMap();
            for (int i = 0; counts != null && i < counts.length(); i++) {
                JSONObject item = counts.optJSONObject(i);
                // Null entries are skipped. optInt fills a missing field with 0, so {type: 3} with
                // no count stores 0 for type 3.
                if (item != null) {
                    redDots.put(item.optInt(TYPE), item.optInt(COUNT));
                }
            }
            // Sent whether or not a handler exists, and also when the reply had no counts array.
            BLApp.getInstance().sendBroadcast(new Intent(ServiceCenterActivity.UPDATE_REDDOT));
            if (mHandler != null) {
                mHandler.sendEmptyMessage(0);
            }
        } else if (mHandler != null) {
            mHandler.sendMessage(createLogicErrorMsg(obj));
        }
    }

    public void exe(ArrayList<Integer> types) {
        try {
            HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.RedDot));
            JSONObject body = new JSONObject();
            // For example, types [1, 2] becomes {TYPES: [1, 2]}.
            body.put(TYPES, new JSONArray(types));
            post.setEntity(new StringEntity(body.toString(), "utf-8"));
            executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
        } catch (Exception e) {
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = e.toString();
                // Only sent when a handler exists; otherwise a failure to build the request goes
                // unreported.
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }
}
