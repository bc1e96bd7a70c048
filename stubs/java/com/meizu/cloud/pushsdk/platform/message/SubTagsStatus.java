// Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk), written from the app's overrides
// (MZPushMessageReceiver), which only receive it.
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus {
}
