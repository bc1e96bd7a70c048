/*
 * Fetches a phone number from the ServicePhone endpoint with an empty JSON body and hands it to
 * the handler. On success the message has what 0 and obj set to the phone string; on failure it is
 * the createLogicErrorMsg message with arg1 holding the response's retcode. Errors while building
 * or starting the request arrive as what 101 with the exception text.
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

public class GetServicePhoneTask extends BaseAsyncTask implements JsonConst{

    public GetServicePhoneTask(Context context,
                                          Handler handler,
                                          HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
        super(context, handler, tasks);
    }

    @Override
    protected void onPostExecute(JSONObject obj) {
        super.onPostExecute(obj);
        if (isCancelled()) {// 取消
            return;
        } else if (Helper.check(obj)) {// 成功
            Message msg = new Message();
            msg.what = 0;//成功
            // optString gives an empty string when the response has no phone key, so receivers get
            // "" rather than null.
            msg.obj = obj.optString("phone");//电话号码
            if (mHandler != null) {
                mHandler.sendMessage(msg);
            }
        } else {
            // 失败
            if (mHandler != null) {
                Message m=createLogicErrorMsg(obj);
                // optInt returns 0 when retcode is absent or not a number, so arg1 of 0 means no
                // usable code.
                m.arg1=obj.optInt("retcode");
                mHandler.sendMessage(m);
            }
        }
    }

    public void exe(){
        try {
            HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ServicePhone));
            JSONObject body = new JSONObject();
            StringEntity entity = new StringEntity(body.toString(), "utf-8");
            post.setEntity(entity);
            // executeOnExecutor throws if this instance was already started, which the catch turns
            // into a 101 message.
            executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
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
