/*
 * Posts a phone number and a code type as UTF-8 JSON to the VerifyCodeSend endpoint and reports
 * the outcome through the handler. exe builds the request and runs the task on the shared
 * unlimited pool. onPostExecute first lets BaseAsyncTask handle the reply, then maps a reply that
 * passes the check to what 0 and anything else to createLogicErrorMsg's message.
 */
package com.cyvonia.blld.android.company.module.login.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Asks the server to send an SMS code. Success gives what 0 with obj = the code the server hands
 * back (may be empty) and arg1 = seconds to wait before asking again.
 */
public class VerifyCodeTask extends BaseAsyncTask implements JsonConst {

    public VerifyCodeTask(Context context, Handler handler,
                          HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
        super(context, handler, tasks);
    }

    @Override
    protected void onPostExecute(JSONObject obj) {
        super.onPostExecute(obj);
        // BaseAsyncTask's handling has already run; after that, nothing is reported for a
        // cancelled task or when no handler was given.
        if (isCancelled() || mHandler == null) {
            return;
        }
        if (Helper.check(obj)) {
            Message m = new Message();
            m.what = 0;
            // optString gives an empty string when the key is missing, and optInt gives 0, so a
            // reply without waitseconds yields arg1 0.
            m.obj = obj.optString(VERIFYCODE);
            m.arg1 = obj.optInt("waitseconds");
            mHandler.sendMessage(m);
        } else {
            mHandler.sendMessage(createLogicErrorMsg(obj));
        }
    }

    /**
     * type is "experience" (registration) or "forgetpwd".
     */
    public void exe(String phone, String type) {
        try {
            HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.VerifyCodeSend));
            JSONObject body = new JSONObject();
            body.put(PHONE, phone);
            body.put(TYPE, type);
            post.setEntity(new StringEntity(body.toString(), "utf-8"));
            executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
        } catch (Exception e) {
            // Without a handler, a request that cannot be built fails silently.
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = e.toString();
                // what 101 carries the exception text from building or starting the request.
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }
}
