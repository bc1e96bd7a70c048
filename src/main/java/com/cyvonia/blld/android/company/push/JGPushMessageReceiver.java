/*
 * Push receiver for JPush. An opened notification has its extras parsed as JSON, and id, userid
 * and usertype are copied onto BLApp before BLActivity starts with the type. Registration IDs are
 * uploaded under the tag "jg".
 */
package com.cyvonia.blld.android.company.push;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JGPushMessageReceiver extends JPushMessageReceiver {
    private BLApp app = null;

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        app = BLApp.getInstance();
        Intent mIntent = new Intent();
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setClass(context, BLActivity.class);
        // The broadcast and the launch sit inside the try, so extras that fail to parse as JSON
        // open nothing.
        try {
            JSONObject jsonObject = new JSONObject(notificationMessage.notificationExtras);
            // optInt falls back to 0 when type is absent or not numeric.
            int type = jsonObject.optInt("type");
            String id = jsonObject.optString("id");
            String userid = jsonObject.optString("userid");
            String usertype = jsonObject.optString("usertype");
            mIntent.putExtra("notification", type);
            app.pushId = id;
            app.chatUserId = userid;
            app.chatUserType = usertype;
            context.sendBroadcast(new Intent("click_notice"));
            context.startActivity(mIntent);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRegister(Context context, String s) {
        super.onRegister(context, s);
        // Empty registration IDs are not uploaded.
        if(StringUtil.isNotEmpty(s)) {
            new UploadPushidTask(BLApp.getInstance(), null, null).exe("jg", s);
        }
    }
}
