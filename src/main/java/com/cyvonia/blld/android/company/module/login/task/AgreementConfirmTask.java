/*
 * Sends an empty JSON object to the AgreementConfirm endpoint on the executor from
 * ThreadUtilUnlimited and reports the outcome through the handler passed in. exe() builds and
 * starts the request; onPostExecute then runs on the main thread and sends what 0 on success or
 * the createLogicErrorMsg message on failure. Errors raised while building or starting the request
 * are sent as what 101 with the exception text.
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

public class AgreementConfirmTask extends BaseAsyncTask implements JsonConst{

    public AgreementConfirmTask(Context context,
                                Handler handler,
                                HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
        super(context, handler, tasks);
    }

    @Override
    protected void onPostExecute(JSONObject obj) {
        super.onPostExecute(obj);
        // A cancelled task sends nothing, so the caller gets no message at all.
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

    public void exe(){
        try {
            HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.AgreementConfirm));
            JSONObject body = new JSONObject();
            StringEntity entity = new StringEntity(body.toString(), "utf-8");
            post.setEntity(entity);
            // An AsyncTask can be started only once, so calling exe() again on the same instance
            // throws IllegalStateException, which lands in the catch below as a 101 message.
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
