// Stand-in for the MobileIMSDK client's senders (net.x52im.mobileimsdk), written from the app's calls
// (ChatSendUtil): the work is done by ClientCoreSDK, the result code comes back on the main looper.
// Codes: 0 written to the socket, 3 the socket failed, 203 ClientCoreSDK.init was not called.
package net.x52im.mobileimsdk.android.core;

import android.os.AsyncTask;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

public class LocalDataSender {

    /** Sends data to a user with QoS (ack expected, else resent and finally reported lost). */
    public static abstract class SendCommonDataAsync extends AsyncTask<Object, Integer, Integer> {
        private final String dataContent, toUserId, fingerPrint;
        private final int typeu;

        public SendCommonDataAsync(String dataContent, String toUserId, String fingerPrint, int typeu) {
            this.dataContent = dataContent;
            this.toUserId = toUserId;
            this.fingerPrint = fingerPrint;
            this.typeu = typeu;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            return ClientCoreSDK.getInstance().sendData(fingerPrint, toUserId, dataContent, typeu);
        }
    }

    /** Sends the login; the server's answer comes as ChatBaseEvent.onLoginResponse. */
    public static abstract class SendLoginDataAsync extends AsyncTask<Object, Integer, Integer> {
        private final String loginUserId, loginToken;

        public SendLoginDataAsync(String loginUserId, String loginToken) {
            this.loginUserId = loginUserId;
            this.loginToken = loginToken;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            return ClientCoreSDK.getInstance().sendLogin(loginUserId, loginToken);
        }

        @Override
        protected void onPostExecute(Integer code) {
            fireAfterSendLogin(code);
        }

        protected abstract void fireAfterSendLogin(int code);
    }
}
