/*
 * Lazily created singleton that configures and starts the MobileIMSDK client once. initMobileIMSDK
 * writes the server host and port into ConfigEntity, initialises ClientCoreSDK with the
 * application context and registers three event listeners. release() shuts the client down and
 * clears the flag so init can run again.
 */
package com.cyvonia.blld.android.company.module.chat.core;

import android.content.Context;
import android.net.Uri;

import com.cyvonia.blld.android.company.module.chat.core.event.ChatBaseEventImpl;
import com.cyvonia.blld.android.company.module.chat.core.event.ChatMessageEventImpl;
import com.cyvonia.blld.android.company.module.chat.core.event.MessageQoSEventImpl;
import com.cyvonia.blld.android.company.utils.RequestURL;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.conf.ConfigEntity;

/**
 * Sets up the IM client: the IM server is on the host of RequestURL.url at IM_PORT. Must be
 * initialised on the main thread (the event listeners create their Handlers there).
 */
public class IMClientManager {

    /** IM server port; set it (and RequestURL.url) before initMobileIMSDK, or release() and init again. */
    public static int IM_PORT = 8901;

    private static IMClientManager instance = null;

    private boolean init = false;
    private Context context;
    private ChatBaseEventImpl baseEventListener;
    private ChatMessageEventImpl transDataListener;
    private MessageQoSEventImpl messageQoSListener;

    public static IMClientManager getInstance(Context context) {
        if (instance == null) {
            instance = new IMClientManager(context);
        }
        return instance;
    }

    private IMClientManager(Context context) {
        // Keeping the application context means the singleton does not hold on to the Activity
        // that first asked for it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void initMobileIMSDK() {
        if (init) {
            return;
        }
        // A URL with a scheme yields its host name; a value without a scheme has no host and is
        // used whole as the server address.
        String host = Uri.parse(RequestURL.url).getHost();
        ConfigEntity.serverIP = host != null ? host : RequestURL.url;
        ConfigEntity.serverPort = IM_PORT;
        ClientCoreSDK.getInstance().init(context);
        baseEventListener = new ChatBaseEventImpl();
        transDataListener = new ChatMessageEventImpl();
        messageQoSListener = new MessageQoSEventImpl();
        ClientCoreSDK.getInstance().setChatBaseEvent(baseEventListener);
        ClientCoreSDK.getInstance().setChatMessageEvent(transDataListener);
        ClientCoreSDK.getInstance().setMessageQoSEvent(messageQoSListener);
        init = true;
    }

    public boolean isInit() {
        return init;
    }

    /**
     * The listener fields keep their old objects after release; the next init replaces them.
     */
    public void release() {
        ClientCoreSDK.getInstance().release();
        init = false;
    }

    /**
     * Null until initMobileIMSDK has run.
     */
    public ChatBaseEventImpl getBaseEventListener() {
        return baseEventListener;
    }
}
