// Stand-in for the DCloud uni mini-program SDK (io.dcloud.feature.sdk), written from the app's calls
// (BLApp, ServiceCenterActivity, FucAdapter). The mini-program runtime is a host program that is not
// here: startApp only logs what would be opened, and as no mini-program ever closes, the close
// callback is not kept.
package io.dcloud.feature.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class DCUniMPSDK {

    public interface IDCUNIMPPreInitCallback {
        void onInitFinished(boolean result);
    }

    public interface IUniMPOnCloseCallBack {
        void onClose(String appid);
    }

    private static final DCUniMPSDK instance = new DCUniMPSDK();

    public static DCUniMPSDK getInstance() {
        return instance;
    }

    public void initialize(Context context, DCSDKInitConfig config, IDCUNIMPPreInitCallback callback) {
        if (callback != null) {
            callback.onInitFinished(true);
        }
    }

    public void setUniMPOnCloseCallBack(IUniMPOnCloseCallBack callBack) {
    }

    public void startApp(Context context, String appid, JSONObject arguments) throws Exception {
        Log.i("DCUniMPSDK", "startApp " + appid + " " + arguments);
    }
}
