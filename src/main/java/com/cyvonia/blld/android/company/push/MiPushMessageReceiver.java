/*
 * Push receiver for the mi channel. Arrivals are logged, and a clicked notification has its
 * content parsed as JSON, with id, userid and usertype stored on BLApp before BLActivity starts
 * with the type. A successful "register" command uploads the registration id under the tag "mi".
 */
package com.cyvonia.blld.android.company.push;

import android.content.Context;
import android.content.Intent;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPushMessageReceiver extends PushMessageReceiver {
    private final String TAG = "MiPushMessageReceiver";

    // 小米APP ID 和 app key
    public static final String MIPUSH_APP_ID = "MIPUSH_APP_ID_PLACEHOLDER";
    public static final String MIPUSH_APP_KEY = "MIPUSH_APP_KEY_PLACEHOLDER";
    private BLApp app = null;

    // 小米通知栏消息到达时调用
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        // Arrival alone triggers no UI; navigation happens only on click.
        CAMLog.v(TAG, "小米推送信息到达:" + miPushMessage.toString());
    }

    // 通知栏消息点击回调
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        // The base handler runs first, then the shared click flow.
        super.onNotificationMessageClicked(context, miPushMessage);
        app = BLApp.getInstance();
        Intent mIntent = new Intent();
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setClass(context, BLActivity.class);
        try {
            // The message content must be a JSON object. A parse failure skips both the broadcast
            // and the launch.
            JSONObject jsonObject = new JSONObject(miPushMessage.getContent());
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
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        // Only delegates to the base class.
        super.onCommandResult(context, miPushCommandMessage);
    }

    /**
     * 小米的注册回调函数
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onReceiveRegisterResult(context, miPushCommandMessage);
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // A null or empty argument list gives null instead of throwing. For register, the first
        // argument is the registration id.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String mRegId = cmdArg1;
        String logStr;
        if ("register".equals(command)) {// 注册命令
            // Result code 0 counts as success, and only then is mRegId uploaded. Any other code is
            // logged with its value.
            if (miPushCommandMessage.getResultCode() == 0L) {// 注册成功
                new UploadPushidTask(BLApp.getInstance(), null, null).exe("mi", mRegId);
                logStr = "小米推送注册成功 推送id：" + mRegId;
            } else {// 注册失败
                logStr = "小米推送注册失败:" + miPushCommandMessage.getResultCode() ;
            }
        } else {// 其他命令
            // Commands other than register only have their reason logged.
            logStr = miPushCommandMessage.getReason();
        }

        // Exactly one log line is written per callback, whichever branch ran.
        CAMLog.v(TAG, logStr);
    }
}
