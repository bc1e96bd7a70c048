// Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk), written from the app's calls
// (MZPushMessageReceiver): the result of the registration.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private final String pushId;

    public RegisterStatus(String pushId) {
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }
}
