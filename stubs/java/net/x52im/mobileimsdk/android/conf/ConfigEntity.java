// Stand-in for the MobileIMSDK client's settings (net.x52im.mobileimsdk), written from the app's use:
// where ClientCoreSDK connects to (IMClientManager sets these before logging in).
package net.x52im.mobileimsdk.android.conf;

public class ConfigEntity {
    public static String serverIP = "127.0.0.1";
    public static int serverPort = 8901;
}
