/*
 * Push receiver for the mz channel. A clicked notification has its self-defined content parsed as
 * JSON, and id, userid and usertype go onto BLApp before BLActivity starts. Registration results
 * upload the push id under the tag "mz". The other callbacks do nothing.
 */
package com.cyvonia.blld.android.company.push;

import android.content.Context;
import android.content.Intent;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class MZPushMessageReceiver extends MzPushMessageReceiver {
    private final String TAG = "MZPushMessageReceiver";

    // 魅族APP ID 和 APP KEY
    public static final String MZ_APP_ID = "MZ_APP_ID_PLACEHOLDER";
    public static final String MZ_APP_KEY = "MZ_APP_KEY_PLACEHOLDER";
    private BLApp app = null;

    /**
     * Pass-through messages are ignored.
     */
    @Override
    public void onMessage(Context context, String s) {
        // 接收服务器推送的透传消息
    }

    @Override
    // 通知栏消息点击回调
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        // The base handler runs first, then the same click flow the other push receivers use.
        super.onNotificationClicked(context, mzPushMessage);
        app = BLApp.getInstance();
        Intent mIntent = new Intent();
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setClass(context, BLActivity.class);
        try {
            // The self-defined content must be a JSON object. Otherwise the exception skips both
            // the broadcast and the launch.
            JSONObject jsonObject = new JSONObject(mzPushMessage.getSelfDefineContentString());
            int type = jsonObject.optInt("type");
            String id = jsonObject.optString("id");
            String userid = jsonObject.optString("userid");
            String usertype = jsonObject.optString("usertype");
            // type defaults to 0 through optInt, and the string fields default to "" through
            // optString.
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
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        // 检测通知栏消息开关状态回调
    }

    // 注册结果回调，上传魅族推送 id
    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        CAMLog.i(TAG, "魅族 pushid: " + registerStatus.getPushId() );
        app = BLApp.getInstance();

        // The id is handed on without an emptiness check, so whatever getPushId returns is
        // uploaded.
        new UploadPushidTask(BLApp.getInstance(), null, null).exe("mz", registerStatus.getPushId());
    }

    /**
     * The unregister, tag and alias callbacks are left empty, so their results are not acted on.
     */
    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        // 注销结果回调
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
        // 标签订阅结果回调
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        // 别名订阅结果回调
    }
}
