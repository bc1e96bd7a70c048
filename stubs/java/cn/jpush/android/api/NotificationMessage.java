// Stand-in for the JPush SDK (cn.jpush.android), written from the app's use (JGPushMessageReceiver):
// a notification as the push service hands it over.
package cn.jpush.android.api;

public class NotificationMessage {
    /** The notification's extra fields, as JSON text. */
    public String notificationExtras;
}
