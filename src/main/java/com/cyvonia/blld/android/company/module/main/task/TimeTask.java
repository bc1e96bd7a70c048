/*
 * Estimates how far the server clock is from the local GMT+8 clock and stores the result in
 * BLApp.deltatime. exe posts the local send time as "cltsend". The response must carry that value
 * back together with the server's receive time ("srvrecv") and send time ("srvsend").
 * onPostExecute averages two differences so that equal network delays in each direction cancel
 * out. If building the request fails, the error text goes to the inherited mHandler with what 101.
 */
package com.cyvonia.blld.android.company.module.main.task;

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

public class TimeTask extends BaseAsyncTask implements JsonConst{

	public TimeTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> commendTaskMap) {
		super(context, handler, commendTaskMap);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			return;
		}

		if (!Helper.check(result)) {
			return;
		}
		
    	// Local time at which the response is handled, paired with the server's send time.
    	long clordtime = Helper.getGMT8Time();
    	// optLong gives 0 for a missing key, which would throw the estimate far off.
    	long osrvsendtime = result.optLong("srvsend");
    	long osrvrecvtime = result.optLong("srvrecv");
    	long oclientsendtime = result.optLong("cltsend");
    	// This difference is offset minus the return delay, and the next one is offset plus the
    	// outbound delay. Example: cltsend 1000, srvrecv 1550, srvsend 1560, local 1110 gives 450
    	// and 550.
    	long svsendtime2curtime = osrvsendtime - clordtime;//第一次差值
    	long svtime2cltime = osrvrecvtime - oclientsendtime;//第二次差值，时间均被假设网速不变，而将第二个时间点服务端值和第一个时间点的客户端值取作差值
    	// Continuing the example: (550 + 450) / 2 = 500, so the server runs 500 ms ahead. This
    	// holds only if both legs take the same time.
    	long deltatime = (svtime2cltime + svsendtime2curtime)/2;
    	BLApp.getInstance().deltatime = deltatime;
	}

	public void exe() {

        try {
        	HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl()
            		.req(RequestURL.Path.Time));
        	JSONObject json = new JSONObject();
        	long clordtime = Helper.getGMT8Time();
        	json.put("cltsend", clordtime);
        	StringEntity stringEntity = new StringEntity(json.toString(), "utf-8");
        	request.setEntity(stringEntity);
        	executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
                    new HttpJson(request));
        }catch(Exception e){
        	// Callers that pass a null handler, as LifecycleMonitor does, get no error report.
        	if(mHandler!=null){
        		Message msg=new Message();
				msg.obj=e.toString();
				msg.what=101;
				mHandler.sendMessage(msg);
        	}
		}
	}
	
}
