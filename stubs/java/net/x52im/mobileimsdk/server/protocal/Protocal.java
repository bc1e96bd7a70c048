// Stand-in for the MobileIMSDK packet class (net.x52im.mobileimsdk), written from the app's calls:
// one data packet of the IM client in this folder (see ClientCoreSDK for the wire protocol).
package net.x52im.mobileimsdk.server.protocal;

import java.util.UUID;

public class Protocal {
    public final String fp, from, to, dataContent;
    public final int typeu;
    /** Times sent again by the client's QoS. */
    public int retryCount;

    public Protocal(String fp, String from, String to, String dataContent, int typeu) {
        this.fp = fp;
        this.from = from;
        this.to = to;
        this.dataContent = dataContent;
        this.typeu = typeu;
    }

    public static String genFingerPrint() {
        return UUID.randomUUID().toString();
    }

    public String getFp() {
        return fp;
    }
}
