/*
 * Reacts to IM login results and connection closes. A successful login starts a message refresh.
 * When Helper reports the signed-in user's new-install flag, it fetches recent plus offline
 * messages; otherwise it fetches offline messages only. After success or failure, the observer
 * stored by setLoginOkForLaunchObserver gets the code once and is then dropped.
 */
package com.cyvonia.blld.android.company.module.chat.core.event;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.chat.task.NewAppMsgsListTask;
import com.cyvonia.blld.android.company.module.chat.task.OfflineMsgsListTask;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.Helper;

import java.util.Observer;

import net.x52im.mobileimsdk.android.event.ChatBaseEvent;

public class ChatBaseEventImpl implements ChatBaseEvent {

    private final static String TAG = ChatBaseEventImpl.class.getSimpleName();

    private Observer loginOkForLaunchObserver = null;

    @Override
    public void onLoginResponse(int code) {
        if(code == 0) {
            CAMLog.i(TAG, "【DEBUG_UI】IM服务器登录/重连成功！");
            if(Helper.getNewInstallAppInConfig(BLApp.getInstance(),BLApp.getInstance().getSelfUser().id)) {
                // 更新最近消息和离线消息

                new NewAppMsgsListTask(BLApp.getInstance(),null,null).exe();
            }else{
                // 更新离线消息
                new OfflineMsgsListTask(BLApp.getInstance(),null,null).exe();

            }
        }
        else {
            CAMLog.e(TAG, "【DEBUG_UI】IM服务器登录/连接失败，错误代码：" + code);
        }

        if(loginOkForLaunchObserver!=null) {
            loginOkForLaunchObserver.update(null, code);
            // Clearing makes the observer one-shot; a later response reaches an observer only if
            // login registers one again.
            loginOkForLaunchObserver = null;
        }
    }

    @Override
    public void onLinkClose(int code) {
        CAMLog.e(TAG, "【DEBUG_UI】与IM服务器的网络连接出错关闭了，error：" + code);
    }

    public void setLoginOkForLaunchObserver(Observer loginOkForLaunchObserver) {
        this.loginOkForLaunchObserver = loginOkForLaunchObserver;
    }
}
