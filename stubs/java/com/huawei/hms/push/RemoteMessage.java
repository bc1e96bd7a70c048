// Stand-in for the Huawei push SDK (com.huawei.hms.push), written from the app's calls
// (HWPushMessageReceiver): a pushed message.
package com.huawei.hms.push;

public class RemoteMessage {

    public static class Notification {
        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final String data;
    private final Notification notification;

    public RemoteMessage(String data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public String getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
