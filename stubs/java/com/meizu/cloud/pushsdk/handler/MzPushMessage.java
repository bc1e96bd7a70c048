// Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk), written from the app's calls
// (MZPushMessageReceiver): a clicked notification.
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private final String selfDefineContentString;

    public MzPushMessage(String selfDefineContentString) {
        this.selfDefineContentString = selfDefineContentString;
    }

    public String getSelfDefineContentString() {
        return selfDefineContentString;
    }
}
