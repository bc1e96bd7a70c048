/*
 * Loads one support record from the ServiceDetail endpoint and hands it to the caller's Handler as
 * a SupportBean. exe(id) looks the record up by id, while exe(billId, type) sends "billid" and
 * "type" instead; both post a UTF-8 JSON body on the shared unlimited thread pool. onPostExecute
 * maps the response fields, picture lists and documents onto the bean, marking each document by
 * whether a complete local copy exists. It then sends what 0 with the bean, or a logic error with
 * retcode in arg1; a failure while building the request is sent as what 101 with the exception
 * text.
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
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SupportDetailTask extends BaseAsyncTask implements JsonConst {

    public SupportDetailTask(Context context, Handler handler,
                           HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> rtasks) {
        super(context, handler, rtasks);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // Cancelled tasks send no message.
        if (isCancelled()) {
            return;
        }
        if (Helper.check(result)) {

            SupportBean supportBean = new SupportBean();
            // The response's "billid" becomes recordId; id and title are left unset here.
            supportBean.recordId = result.optString("billid");
            supportBean.type = result.optInt("type");
            supportBean.code = result.optString("code");
            supportBean.name = result.optString("name");
            supportBean.time = result.optString("time");
            supportBean.company = result.optString("company");
            supportBean.booknumber = result.optString("booknumber");
            supportBean.project = result.optString("project");

            supportBean.summary = result.optString("summary");

            // Both picture lists are built by ImageUtils from the "media" and "recordmedia"
            // arrays, which optJSONArray returns as null when absent.
            supportBean.media = ImageUtils.getPicinfoListByArray(result.optJSONArray("media"));

            supportBean.recordmedia = ImageUtils.getPicinfoListByArray(result.optJSONArray("recordmedia"));

            JSONArray documentsArray = result.optJSONArray("documents");
            // Without a "documents" array the bean's documents stays null; an empty array gives an
            // empty list.
            if (documentsArray != null) {

                ArrayList<FileBean> supportFiles = new ArrayList<>();

                for (int i = 0; i < documentsArray.length(); i++) {

                    JSONObject documentsJson = documentsArray.optJSONObject(i);
                    FileBean document = new FileBean();
                    document.setId(documentsJson.optString("id"));
                    document.setName(documentsJson.optString("name"));
                    document.setSize(documentsJson.optLong("size"));
                    // The ossid is the same value as the document id and feeds the local file
                    // name.
                    document.setOssid(documentsJson.optString("id"));
                    String fileName = document.getName();
                    // The expected local copy lives in the image directory under a name derived
                    // from the ossid and the file name.
                    String path = FileUtils.getImagePath() + File.separator + FileUtils.getFileNameByOssid(document.getOssid(), fileName);
                    document.setPath(path);
                    // Example: a declared size of 2048 with a 1024-byte local file gives status 5;
                    // a local file of 2048 bytes or more gives 4, and no file gives 5. This check
                    // runs in onPostExecute, which AsyncTask calls on the main thread.
                    if (FileUtils.fileExist(path)) { // 判断本地文件是否存在
                        if (FileUtils.getFileSizes(path) < document.getSize()){//本地文件不完整
                            document.setStatus(5);
                        } else {
                            document.setStatus(4);
                        }
                    } else {
                        document.setStatus(5);
                    }
                    supportFiles.add(document);

                }
                supportBean.documents = supportFiles;

            }

            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = supportBean;
                msg.what = 0;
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
     * @param id 帐务联络单id
     */
    public void exe(String id) {
        try {
            HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ServiceDetail));

            JSONObject params = new JSONObject();
            // An empty id is left out, so the body is then an empty JSON object.
            if (StringUtil.isNotEmpty(id)) {
                params.put("id", id);
            }

            request.setEntity(new StringEntity(params.toString(),
                    "utf-8"));

            super.executeOnExecutor(ThreadUtilUnlimited
                    .getThreadPoolExecutor(), new HttpJson(request));
        } catch (Exception e) {
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     *
     * @param billId 单据原帐务联络单Id
     * @param type 帐务联络单类型
     */
    public void exe(String billId,int type) {
        // Looks the record up by its bill id and type instead of its own id; type is always sent,
        // billid only when non-empty.
        try {
            HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ServiceDetail));

            JSONObject params = new JSONObject();
            if (StringUtil.isNotEmpty(billId)) {
                params.put("billid", billId);
            }
            params.put("type", type);

            request.setEntity(new StringEntity(params.toString(),
                    "utf-8"));

            // Each instance can be executed once; a repeated call throws and is reported as what
            // 101.
            super.executeOnExecutor(ThreadUtilUnlimited
                    .getThreadPoolExecutor(), new HttpJson(request));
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
