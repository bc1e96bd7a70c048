/*
 * Activity opened from a push notification. It pulls a JSON payload out of its own intent URI and
 * stores id, userid and usertype on BLApp. It then broadcasts "click_notice", starts BLActivity
 * with the notification type, and finishes itself.
 */
package com.cyvonia.blld.android.company.push;

import android.app.Activity;
import android.content.Intent;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

//华为推送 桥接 Activity
public class HWPushBridgeActivity extends Activity {
    public static final String TAG = "HuaweiPushRevicer";
    private BLApp app = null;

    @Override
    protected void onResume() {
        super.onResume();
        app = BLApp.getInstance();
        Intent mIntent = getIntent();
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String intentStr = mIntent.toUri(Intent.URI_INTENT_SCHEME);
        // Takes the text between "url=" and the last '#'. For "intent:x?url={"type":1}#Intent;end"
        // it yields {"type":1}.
        String getUrl = intentStr.substring(intentStr.indexOf("url=")+4, intentStr.lastIndexOf("#"));
        CAMLog.d(TAG, "intenturi:" + intentStr);
        Intent realIntent = new Intent();
        realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        realIntent.setClass(this, BLActivity.class);
        // With an empty payload, or JSON that fails to parse, BLActivity still starts, only
        // without the "notification" extra.
        if (!StringUtil.isEmpty(getUrl)) {
            try {
                JSONObject jsonObject = new JSONObject(getUrl);
                // A missing type becomes 0, and missing string fields become "" through optString.
                int type = jsonObject.optInt("type", 0);
                String id = jsonObject.optString("id");
                String userid = jsonObject.optString("userid");
                String usertype = jsonObject.optString("usertype");
                app.pushId = id;
                app.chatUserId = userid;
                app.chatUserType = usertype;
                realIntent.putExtra("notification", type);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The broadcast and the launch run unconditionally, and finish() closes this trampoline so
        // it leaves nothing on screen.
        sendBroadcast(new Intent("click_notice"));
        startActivity(realIntent);
        finish();
    }
}
