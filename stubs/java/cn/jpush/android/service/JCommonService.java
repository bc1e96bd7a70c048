// Stand-in for the JPush SDK (cn.jpush.android), written from the app's use (JPushService):
// the SDK's service base class; the push service is a host that is not here.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
