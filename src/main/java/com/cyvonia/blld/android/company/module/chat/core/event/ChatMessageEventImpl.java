/*
 * Turns IM server events into local work and app broadcasts. onRecieveMessage parses the JSON
 * content and dispatches on kind: 0 saves a chat message, 1 clears unread marks, 4 records a voice
 * message as listened, 3 deletes a project's messages, and 2 reports a server error. Each path
 * ends in a broadcast on the "intent_filter_chat_receive" action whose "chat_receive_kind" equals
 * the kind, or 999 for errors. The broadcast goes out directly, or from a Handler once its task
 * reports what 0. onErrorResponse logs in again on code 301 with a growing delay and broadcasts
 * any other error.
 */
package com.cyvonia.blld.android.company.module.chat.core.event;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.module.chat.core.ChatSendUtil;
import com.cyvonia.blld.android.company.module.chat.task.ClearMsgRedTask;
import com.cyvonia.blld.android.company.module.chat.task.DelMsgTask;
import com.cyvonia.blld.android.company.module.chat.task.SaveMsgTask;
import com.cyvonia.blld.android.company.module.chat.task.VoiceMsgListenTask;
import com.cyvonia.blld.android.company.module.chat.utils.JSONParseUtils;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.ChatBeanCache;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import net.x52im.mobileimsdk.android.event.ChatMessageEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageEventImpl implements ChatMessageEvent {

    private final static String TAG = ChatMessageEventImpl.class.getSimpleName();

    /**
     * Built on each 301 error; its retry runnable passes this field back to login, so the same
     * observer is re-registered for every attempt.
     */
    private Observer onLoginSucessObserver=null;
    /**
     * Reset on a successful login. It rises to at most 12, which caps the retry delay at 60 s.
     */
    private int reTryLoginIMCount=0;

    /**
     * 收到消息.
     */
    @Override
    public void onRecieveMessage(String paramString1, String userId, String content, int paramInt2) {
        CAMLog.d(TAG, "【DEBUG_UI】[typeu=" + paramInt2 + "]收到来自用户" + userId + "的消息:" + content);
        // Empty content is ignored; malformed JSON is only logged through printStackTrace.
        if(StringUtil.isNotEmpty(content)){
            try {
                JSONObject json = new JSONObject(content);
                int kind=json.optInt("kind");
                JSONObject msgBody=json.optJSONObject("body");
                String projectid=msgBody.optString("projectid");
                String from=msgBody.optString("userid");
                // A body without userid falls back to the sender id given by the SDK.
                if(StringUtil.isEmpty(from)){
                    from=userId;
                }
                switch (kind){
                    case 0:
                        // 接收消息
                        ChatBean chatBean= JSONParseUtils.parseChatBean(msgBody);
                        // Mirrors ChatBean treating "0" like the own side: the other party is then
                        // read from body.to.id. Example: from "0" and to {"id":"u7"} makes the
                        // broadcast carry userid "u7".
                        if("0".equals(from)){
                            JSONObject to=msgBody.optJSONObject("to");
                            if(to!=null){
                                from=to.optString("id");
                            }
                        }
                        // The handler keeps projectid and the resolved from so the broadcast sent
                        // after saving names the conversation.
                        SaveMsgTask saveMsgTask=new SaveMsgTask(new SaveMsgHandler(projectid,from));
                        saveMsgTask.saveMsg(chatBean);
                        break;
                    case 1:

                        // 清除未读消息
                        ClearMsgRedTask clearMsgTask=new ClearMsgRedTask(new ClearNoReadHandler(projectid,from));
                        clearMsgTask.exe(projectid,from);
                        break;
                    case 4:
                        // 语音消息阅读的消息
                        String voiceMsgId =msgBody.optString("msgid");
                        VoiceMsgListenTask voiceMsgListenTask=new VoiceMsgListenTask(new VoiceMsgListenHandler(projectid,from));
                        voiceMsgListenTask.exe(voiceMsgId);
                        break;
                    case 3:
                        // 删除聊天消息
                        DelMsgTask delMsgTask=new DelMsgTask(projectid);
                        // Deletion runs on the pool while the broadcast below goes out at once, so
                        // receivers may get it before the deletion has finished.
                        delMsgTask.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),new ArrayList[0]);

                        // 发送广播
                        Intent intent=new Intent("intent_filter_chat_receive");
                        intent.putExtra("chat_receive_kind",3);
                        intent.putExtra("projectid",projectid);
                        BLApp.getInstance().sendBroadcast(intent);
                        break;
                    case 2:
                        // 错误消息信息
                        String errorMsg=msgBody.optString("msg");
                        // Code 300 lets receivers handle kind-2 messages through the same 999
                        // error broadcast as onErrorResponse.
                        sendErrBroad(300,errorMsg);
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 服务端返回的错误消息.
     */
    @Override
    public void onErrorResponse(int errorCode, String errorMsg) {
        CAMLog.d(TAG, "【DEBUG_UI】收到服务端错误消息，errorCode=" + errorCode + ", errorMsg=" + errorMsg);
        // 301 triggers a fresh login instead of an error broadcast.
        if(errorCode==301){
            onLoginSucessObserver=new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    // The argument is the boxed login result code, passed both by
                    // ChatSendUtil.login and by the login response; 0 means success.
                    if((int)o==0){
                        CAMLog.v("chatlogin",ChatMessageEventImpl.class.getSimpleName()+"IM服务登录成功");
                        reTryLoginIMCount=0;
                    }else{
                        CAMLog.v("chatlogin",ChatMessageEventImpl.class.getSimpleName()+"IM服务登录失败");

                        // The delay uses the count before it is raised: failures one, two and
                        // three wait 0 s, 5 s and 10 s, and from the thirteenth on every wait is
                        // 60 s.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 按重试次数递增延迟重新登录
                                if (reTryLoginIMCount < 12) {
                                    reTryLoginIMCount++;
                                }
                                CAMLog.v("chatlogin", ChatMessageEventImpl.class.getSimpleName() + "IM服务登录失败重试次数：" + reTryLoginIMCount);
                                ChatSendUtil.login(onLoginSucessObserver);
                            }
                        }, reTryLoginIMCount*5000);

                    }
                }
            };

            CAMLog.v("chatlogin",ChatMessageEventImpl.class.getSimpleName()+"IM服务登录");

            ChatSendUtil.login(onLoginSucessObserver);

        }else{
            sendErrBroad(errorCode,errorMsg);
        }
    }

    /**
     * Carries code and message as extras so every error reaches receivers under kind 999.
     */
    private void sendErrBroad(int code,String msg){
        Intent intent=new Intent("intent_filter_chat_receive");
        intent.putExtra("chat_receive_kind",999);
        intent.putExtra("chat_error_code",code);
        intent.putExtra("chat_error_msg",msg);
        BLApp.getInstance().sendBroadcast(intent);
    }

    /**
     * Runs after SaveMsgTask finishes; only what 0 with a ChatBean payload produces a broadcast,
     * and anything else is dropped.
     */
    private class SaveMsgHandler extends Handler {

        private String projectid;
        private String from;

        public SaveMsgHandler(String projectid,String from){
            this.projectid=projectid;
            this.from=from;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                if(msg.obj instanceof ChatBean){
                    ChatBean bean=(ChatBean)msg.obj;
                    // 发送广播
                    Intent intent=new Intent("intent_filter_chat_receive");
                    ArrayList<ChatBean> chatBeans=new ArrayList<>();
                    chatBeans.add(bean);
                    intent.putExtra("chat_receive_kind",0);
                    intent.putExtra("projectid",projectid);
                    intent.putExtra("userid",from);
                    // The one-message list goes into ChatBeanCache under a fresh UUID key and only
                    // the key travels in the intent, so receivers look the list up by
                    // chat_message_list_key; a new key per message keeps entries from overwriting
                    // each other.
                    String msgListKey=UUID.randomUUID().toString();
                    ChatBeanCache.getInstance().addCache(msgListKey,chatBeans);
                    intent.putExtra("chat_message_list_key",msgListKey);
                    BLApp.getInstance().sendBroadcast(intent);

                }
            }
        }
    }

    /**
     * Broadcasts kind 1 for the conversation once ClearMsgRedTask reports what 0.
     */
    private class ClearNoReadHandler extends Handler {

        private String projectid;
        private String from;

        public ClearNoReadHandler(String projectid,String from){
            this.projectid=projectid;
            this.from=from;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                // 发送广播
                Intent intent=new Intent("intent_filter_chat_receive");
                intent.putExtra("chat_receive_kind",1);
                intent.putExtra("projectid",projectid);
                intent.putExtra("userid",from);
                BLApp.getInstance().sendBroadcast(intent);
            }
        }
    }

    /**
     * Expects obj to be a Bundle holding msgid; a null obj sends nothing.
     */
    private class VoiceMsgListenHandler extends Handler {

        private String projectid;
        private String from;

        public VoiceMsgListenHandler(String projectid,String from){
            this.projectid=projectid;
            this.from=from;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                if(msg.obj!=null){
                    Bundle bundle=(Bundle)msg.obj;
                    String msgId=bundle.getString("msgid");
                    // 发送广播
                    Intent intent=new Intent("intent_filter_chat_receive");
                    intent.putExtra("chat_receive_kind",4);
                    intent.putExtra("projectid",projectid);
                    intent.putExtra("userid",from);
                    intent.putExtra("msgid",msgId);
                    BLApp.getInstance().sendBroadcast(intent);
                }
            }
        }
    }
}
