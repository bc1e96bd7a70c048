/*
 * Posts a repair appraisal to the Appraise endpoint and reports the outcome to the caller's
 * handler. exe builds the JSON body and starts the request on the shared thread pool.
 * onPostExecute later sends what 0 on success, or a logic error message with the retcode in arg1.
 * An exception while building or starting the request is sent as what 101 with its text in obj.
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
 * 维修评价
 */
public class AppraiseTask extends BaseAsyncTask  implements JsonConst {

    public AppraiseTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
        super(context, handler, tasks);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        // A cancelled task sends nothing, so the handler gets no message at all.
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
                // optInt yields 0 when the reply has no retcode.
                msg.arg1 = result.optInt("retcode");
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 维修评价
     *
     * @param id      维修id
     * @param type    评价类型
     * @param grade   满意度
     * @param opinion 评价填写意见
     */
    public void exe(String id, int type, int grade, String opinion) {
        try {
            HttpPost httpRequest = new HttpPost(BLApp
                    .getInstance().getRequestUrl()
                    .req(RequestURL.Path.Appraise));
            JSONObject object = new JSONObject();

            // id and opinion are sent only when non-empty, while type and satisfaction are always
            // sent; for example exe("", 1, 5, null) posts {"type":1,"satisfaction":5}.
            if (StringUtil.isNotEmpty(id)) {
                object.put("id", id);
            }

            object.put("type", type);
            object.put("satisfaction", grade);

            if (StringUtil.isNotEmpty(opinion)) {
                object.put("opinion", opinion);
            }

            httpRequest.setEntity(new StringEntity(object.toString(), "utf-8"));

            // 执行异步获取Json数据
            executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
                    new HttpJson(httpRequest));
        } catch (Exception e) {

            // Calling exe twice on one instance also ends here, since an AsyncTask can be executed
            // only once and the second start throws.
            if (mHandler != null) {
                Message message = new Message();
                message.obj = e.toString();
                message.what = 101;
                mHandler.sendMessage(message);
            }
        }
    }
}
