/*
 * Registers a new account from phone, code, name, company, post and password, then stores the
 * token the server returns. exe() posts these six fields to the RegisterInfo endpoint on the
 * executor from ThreadUtilUnlimited. On success onPostExecute passes the token to
 * HttpJson.setToekn and sends what 0; on failure it sends the createLogicErrorMsg message. Errors
 * while building or starting the request arrive as what 101 with the exception text.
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

public class RegisterExperienceTask extends BaseAsyncTask implements JsonConst {

    public RegisterExperienceTask (Context context,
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
                HttpJson.setToekn(obj.optString("token"));
                mHandler.sendEmptyMessage(0);
            }
        } else { // 失败
            if (mHandler != null) {
                Message m = createLogicErrorMsg(obj);
                mHandler.sendMessage(m);
            }
        }
    }

    public void exe(String phone, String code, String name, String company, String post, String password){
        try {
            // The request is held in http because the name post is taken by the parameter sent
            // under the post key.
            HttpPost http = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.RegisterInfo));
            JSONObject body = new JSONObject();
            // Any null argument drops its key from the body, as JSONObject.put removes mappings
            // set to null.
            body.put("phone", phone);
            body.put("code", code);
            body.put("name", name);
            body.put("company", company);
            body.put("post", post);
            body.put("password", password);
            StringEntity entity = new StringEntity(body.toString(), "utf-8");
            http.setEntity(entity);
            // A second exe() on the same instance makes executeOnExecutor throw, reported through
            // the catch as 101.
            executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(http));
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
