/*
 * Submits a support record to the ServiceAdd endpoint as a UTF-8 JSON POST body and reports the
 * outcome to the caller's Handler. exe builds the body and starts the task on the shared unlimited
 * thread pool. onPostExecute then sends what 0 with the returned id, or a logic error message with
 * retcode in arg1. Any exception while building or starting the request is reported at once as
 * what 101 with the exception text.
 */
package com.cyvonia.blld.android.company.module.support.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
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

public class SubmitSupportTask extends BaseAsyncTask implements JsonConst {

    public SubmitSupportTask(Context context, Handler handler,
                             HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> rtasks) {
        super(context, handler, rtasks);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // A cancelled task sends nothing, so the caller gets no message at all.
        if (isCancelled()) {
            return;
        }
        if (Helper.check(result)) {
            // optString gives an empty string when the response has no id.
            String id = result.optString("id");

            Message msg = new Message();
            msg.what = 0;
            msg.obj = id;

            if (mHandler != null) {
                mHandler.sendMessage(msg);
            }
        } else {
            if (mHandler != null) {
                Message msg = createLogicErrorMsg(result);
                // optInt yields 0 when retcode is missing.
                msg.arg1 = result.optInt("retcode");
                mHandler.sendMessage(msg);
            }
        }

    }

    /**
     *
     * @param id//帐务联络单id
     * @param type//帐务联络单类型
     * @param summary//单据描述
     * @param mediaList//单据图片
     * @param supportFiles//文件
     * @param recordmedia//帐务联络单图片列表
     */
    public void exe(String id,
                    int type,
                    String summary,
                    ArrayList<PicInfo> mediaList,
                    ArrayList<FileBean> supportFiles,
                    ArrayList<PicInfo> recordmedia) {
        try {
            HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ServiceAdd));

            JSONObject params = new JSONObject();
            // id is sent only when non-empty, and summary likewise; type is always sent.
            if (StringUtil.isNotEmpty(id)) {
                params.put("id", id);
            }
            params.put("type", type);

            if (StringUtil.isNotEmpty(summary)) {
                params.put("summary",summary);
            }

            // A null or empty list leaves its key out of the body entirely rather than sending an
            // empty array.
            if (mediaList != null && mediaList.size() > 0) {
                JSONArray mediaArray = new JSONArray();
                for (PicInfo media : mediaList){
                    JSONObject mediaJson = new JSONObject();
                    // 1 为视频：缩略图id + 视频id + 时长
                    if (media.mediaType == 1){
                        mediaJson.put("id", media.thumbId);
                        mediaJson.put("videoid", media.getFileId());
                        mediaJson.put("length", media.duration);
                    } else {
                        mediaJson.put("id", media.getFileId());
                    }
                    mediaArray.put(mediaJson);

                }
                params.put("media",mediaArray);
            }

            if (recordmedia != null && recordmedia.size() > 0) {
                JSONArray recordmediaArray = new JSONArray();
                for (PicInfo media : recordmedia){
                    JSONObject mediaJson = new JSONObject();
                    // Same encoding as the media list above, written under "recordmedia".
                    if (media.mediaType == 1){
                        mediaJson.put("id", media.thumbId);
                        mediaJson.put("videoid", media.getFileId());
                        mediaJson.put("length", media.duration);
                    } else {
                        mediaJson.put("id", media.getFileId());
                    }
                    recordmediaArray.put(mediaJson);

                }
                params.put("recordmedia",recordmediaArray);
            }

            if (supportFiles != null && supportFiles.size() > 0) {
                JSONArray documentsArray = new JSONArray();
                for (FileBean file : supportFiles){
                    JSONObject documentsJson = new JSONObject();
                    // Each document is sent with its name, size and id.
                    documentsJson.put("name", file.getName());
                    documentsJson.put("size", file.getSize());
                    documentsJson.put("id",file.getId());
                    documentsArray.put(documentsJson);

                }
                params.put("documents",documentsArray);
            }

            request.setEntity(new StringEntity(params.toString(),
                    "utf-8"));

            // An AsyncTask can be executed only once, so a second exe call on the same instance
            // throws and is reported as what 101.
            super.executeOnExecutor(ThreadUtilUnlimited
                    .getThreadPoolExecutor(), new HttpJson(request));
        } catch (Exception e) {
            // Covers JSON errors, the charset check in StringEntity and a rejected execute; with
            // no handler the failure goes unreported.
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }

}
