/*
 * Posts a progress feedback entry for a repair order and reports the outcome to the caller's
 * handler. exe builds the JSON body and starts the request on the shared thread pool.
 * onPostExecute then sends what 0 on success, or a logic error message carrying the retcode in
 * arg1. Exceptions while building or starting the request become what 101 with the exception text.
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
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 维修进度反馈
 */
public class ProgressFeedbackTask extends BaseAsyncTask implements JsonConst {

    public ProgressFeedbackTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
        super(context, handler, tasks);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        // A cancelled task sends no message, so callers must not wait on one.
        if (isCancelled()) {
            return;
        }

        if (Helper.check(result)) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(0);
            }

        } else {
            // 逻辑错误
            if (mHandler != null) {
                Message msg = createLogicErrorMsg(result);
                // A reply without retcode gives arg1 the value 0.
                msg.arg1 = result.optInt("retcode");
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 维修进度反馈
     *
     * @param id       维修id
     * @param funcCode funccode
     * @param opinion  反馈内容
     */
    public void exe(String id, String funcCode, String opinion) {
        try {
            HttpPost httpRequest = new HttpPost(BLApp.getInstance().getRequestUrl()
                    .req(RequestURL.Path.ProgressFeedBack));
            JSONObject object = new JSONObject();

            if (StringUtil.isNotEmpty(id)) {
                object.put("id", id);
            }

            // funccode is always put, but a null funcCode leaves the key out, because
            // JSONObject.put with a null value removes the mapping.
            object.put("funccode", funcCode);

            // The opinion travels under the key content, and only when non-empty.
            if (StringUtil.isNotEmpty(opinion)) {
                object.put("content", opinion);
            }

            httpRequest.setEntity(new StringEntity(object.toString(), "utf-8"));

            // 执行异步获取Json数据
            executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
                    new HttpJson(httpRequest));
        } catch (Exception e) {

            // Reached also when exe is called a second time on the same instance, because
            // executing an AsyncTask twice throws.
            if (mHandler != null) {
                Message message = new Message();
                message.obj = e.toString();
                message.what = 101;
                mHandler.sendMessage(message);
            }
        }
    }
}
