/*
 * Push messaging service. It sends each non-empty new token to the server through UploadPushidTask
 * under the tag "hw". Received messages, sent confirmations and send errors are only logged.
 */
package com.cyvonia.blld.android.company.push;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.StringUtil;

public class HWPushMessageReceiver extends HmsMessageService {
    public static final String TAG = "HuaweiPushRevicer";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        CAMLog.i(TAG, "HWPushMessageReceiver receive token:" + token);
        if(!StringUtil.isEmpty(token)) {
            CAMLog.d(TAG, "推送服务确定userid" + token);
            // The null arguments are passed straight to UploadPushidTask. The "hw" tag marks which
            // push channel the token belongs to.
            new UploadPushidTask(BLApp.getInstance(), null, null).exe("hw", token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Check if message contains a data payload.
        if (message.getData().length() > 0) {
            // Data payloads are logged only; nothing is dispatched from here.
            CAMLog.i(TAG, "Message data payload: " + message.getData());
            message.getData();
        }
        // Notification bodies are logged only. Clicks are handled elsewhere.
        if (message.getNotification() != null) {
            CAMLog.i(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        CAMLog.i(TAG, "onMessageSent: " + msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        CAMLog.i(TAG, "onSendError: " + msgId + "\n Exception:" + exception.toString());
    }
}
