/*
 * Sends chat JSON and login requests to the IM server through the SDK's async senders. send checks
 * that the message has a body with an id and that a receiver is given, and reports any failure
 * through the optional SendListener and a toast. It then posts the message and reports a non-zero
 * result code. login registers an optional observer on the client's base event listener, which
 * gets the server's login response, and then sends the signed-in user's id and token.
 */
package com.cyvonia.blld.android.company.module.chat.core;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;

import java.util.Observer;

import net.x52im.mobileimsdk.android.core.LocalDataSender;

import org.json.JSONObject;

public class ChatSendUtil implements JsonConst {

    public interface SendListener{
        /**
         * Receives the message id, or an empty string when the message, its body or its id is
         * missing.
         */
        void onFail(String id);
    }

    public static void send(final String receiver,JSONObject msg,final SendListener listener){

        if (msg!=null && msg.optJSONObject("body")!=null) {
            final String msgid = msg.optJSONObject("body").optString("id");

            if (StringUtil.isEmpty(msgid)) {
                T.show(BLApp.getInstance(), "消息id不可为空");
                if(listener!=null){
                    listener.onFail("");
                }
                return;
            }

            if (StringUtil.isEmpty(receiver)) {
                T.show(BLApp.getInstance(), "消息接收人不可为空");
                if(listener!=null){
                    listener.onFail(msgid);
                }
                return;
            }

            new LocalDataSender.SendCommonDataAsync(msg.toString(), receiver, msgid, -1) {

                @Override
                protected void onPostExecute(Integer code) {

                    // Only a non-zero code counts as failure; the toast is shown only when a
                    // listener is given.
                    if (code != 0) {
                        if(listener!=null){
                            listener.onFail(msgid);
                            T.show(BLApp.getInstance(), "消息发送失败");
                        }
                    }
                }
            }.execute();
        }else{
            T.show(BLApp.getInstance(), "消息不可为空");
            if(listener!=null){
                listener.onFail("");
            }
        }
    }

    public static void login(Observer onLoginSucessObserver){

        // Registered before the login is sent, so the response cannot arrive before the observer
        // is in place.
        if(onLoginSucessObserver!=null){
            IMClientManager.getInstance(BLApp.getInstance()).getBaseEventListener().setLoginOkForLaunchObserver(onLoginSucessObserver);
        }

        new LocalDataSender.SendLoginDataAsync(BLApp.getInstance().getSelfUser().id, HttpJson.getToken()) {
            @Override
            protected void fireAfterSendLogin(int code) {
                // 登录请求发送失败时通知观察者
                if (code != 0) {
                    // The code is passed as the update argument, the same shape the login response
                    // uses, so one observer handles both send failure and server reply.
                    if(onLoginSucessObserver!=null){
                        onLoginSucessObserver.update(null, code);
                    }
                }
            }
        }.execute();
    }
}
