// Stand-in for the MobileIMSDK client's message listener (net.x52im.mobileimsdk), written from the
// app's calls. Called on the main looper by ClientCoreSDK.
package net.x52im.mobileimsdk.android.event;

public interface ChatMessageEvent {
    void onRecieveMessage(String fingerPrint, String userid, String dataContent, int typeu);

    /** 301: the server got data from a connection that is not logged in. */
    void onErrorResponse(int errorCode, String errorMsg);
}
