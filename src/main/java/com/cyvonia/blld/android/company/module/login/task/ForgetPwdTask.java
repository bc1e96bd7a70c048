/*
 * Posts a phone number, a code and a new password to the ForgetPwd endpoint on the executor from
 * ThreadUtilUnlimited, then reports through the handler. onPostExecute sends what 0 when
 * Helper.check accepts the response and the createLogicErrorMsg message otherwise; a cancelled
 * task sends nothing. Failures while building or starting the request become what 101 carrying the
 * exception text.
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

public class ForgetPwdTask extends BaseAsyncTask implements JsonConst{

    public ForgetPwdTask(Context context,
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
            if (mHandler != null) {
                mHandler.sendEmptyMessage(0);
            }
        } else {// 失败
            if (mHandler != null) {
                Message m=createLogicErrorMsg(obj);
                mHandler.sendMessage(m);
            }
        }
    }

    public void exe(String phone, String code, String newPwd) {
        try {
            HttpPost post;
            StringEntity entity;
            post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ForgetPwd));
            JSONObject body = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null phone, code or password
            // is left out of the body rather than sent as null.
            body.put("phone", phone);
            body.put("code", code);
            body.put("password", newPwd);
            entity = new StringEntity(body.toString(), "utf-8");
            post.setEntity(entity);
            // Each instance serves one request: a second exe() call makes executeOnExecutor throw,
            // and the catch reports it as 101.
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
