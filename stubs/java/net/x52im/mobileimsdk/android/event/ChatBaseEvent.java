// Stand-in for the MobileIMSDK client's login/link listener (net.x52im.mobileimsdk), written from the
// app's calls. Called on the main looper by ClientCoreSDK.
package net.x52im.mobileimsdk.android.event;

public interface ChatBaseEvent {
    /** Answer to a login (also to the automatic re-login after a broken link): 0 = logged in. */
    void onLoginResponse(int errorCode);

    void onLinkClose(int errorCode);
}
