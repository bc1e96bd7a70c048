// Stand-in for the MobileIMSDK client's delivery listener (net.x52im.mobileimsdk), written from the
// app's calls. Called on the main looper by ClientCoreSDK.
package net.x52im.mobileimsdk.android.event;

import java.util.ArrayList;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public interface MessageQoSEvent {
    /** Sent data that no ack confirmed after the resends. */
    void messagesLost(ArrayList<Protocal> lostMessages);

    /** The server acknowledged the data with this fingerprint. */
    void messagesBeReceived(String theFingerPrint);
}
