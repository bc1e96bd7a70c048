/*
 * Replacement for the MobileIMSDK Android client library (net.x52im.mobileimsdk), written from the
 * app's calls (ChatSendUtil, ChatBaseEventImpl, ChatMessageEventImpl, MessageQoSEventImpl,
 * IMClientManager). A working client over one TCP connection to ConfigEntity.serverIP/serverPort,
 * the IM server of stubs/server. All events are delivered on the main looper.
 *
 * Wire protocol: UTF-8, one JSON object per line ("\n") each way, told apart by "type".
 *  client -> server
 *   {"type":"login","userId":"<backend user id>","token":"<HTTP session token>"}
 *   {"type":"data","fp":"<fingerprint>","from":"<own id>","to":"<peer id>","content":"<text>",
 *    "typeu":-1,"qos":true}
 *   {"type":"ack","fp":"<fp>"}              receipt of a server "data" that has "qos":true
 *  server -> client
 *   {"type":"login","code":0}               0 logged in, else refused  -> onLoginResponse(code)
 *   {"type":"ack","fp":"<fp>"}              the server took the client's data (delivered to the
 *                                           peer or stored for later)   -> messagesBeReceived(fp)
 *   {"type":"data","fp","from","to","content","typeu","qos"}  "from" "0" = the server itself
 *                                           -> onRecieveMessage(fp, from, content, typeu)
 *   {"type":"error","code":301,"msg":"..."} 301 = data on a connection not logged in
 *                                           -> onErrorResponse(code, msg)
 * QoS: data not acked is sent again every QOS_INTERVAL ms, twice, then reported by messagesLost.
 * Data received again with a known fp is acked again but delivered once. A broken link gives
 * onLinkClose(-1), then, if the last login was accepted, a re-login every 3 s until one is written
 * (its answer comes again as onLoginResponse).
 */
package net.x52im.mobileimsdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ClientCoreSDK {
    /** Resend interval of unacknowledged data, in ms. */
    public static long QOS_INTERVAL = 5000;

    private static ClientCoreSDK instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "im-timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Protocal> unacked = new HashMap<>();
    private final Set<String> received = new HashSet<>();
    private boolean initialed, loggedIn;
    private String userId, token;
    private Socket socket;
    private Writer out;
    private ChatBaseEvent chatBaseEvent;
    private ChatMessageEvent chatMessageEvent;
    private MessageQoSEvent messageQoSEvent;

    public static synchronized ClientCoreSDK getInstance() {
        if (instance == null) {
            instance = new ClientCoreSDK();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        initialed = true;
    }

    /** Closes the link and forgets the login and the pending data. */
    public synchronized void release() {
        initialed = false;
        loggedIn = false;
        userId = null;
        token = null;
        unacked.clear();
        received.clear();
        closeLink();
    }

    public void setChatBaseEvent(ChatBaseEvent e) {
        chatBaseEvent = e;
    }

    public void setChatMessageEvent(ChatMessageEvent e) {
        chatMessageEvent = e;
    }

    public void setMessageQoSEvent(MessageQoSEvent e) {
        messageQoSEvent = e;
    }

    /** Called off the main thread by LocalDataSender. */
    public synchronized int sendLogin(String loginUserId, String loginToken) {
        if (!initialed) {
            return 203;
        }
        userId = loginUserId;
        token = loginToken;
        return write(json("type", "login", "userId", loginUserId, "token", loginToken)) ? 0 : 3;
    }

    /** Called off the main thread by LocalDataSender; the data is watched by the QoS either way. */
    public synchronized int sendData(String fp, String to, String content, int typeu) {
        if (!initialed) {
            return 203;
        }
        Protocal p = new Protocal(fp, userId, to, content, typeu);
        unacked.put(fp, p);
        timer.schedule(() -> checkQoS(fp), QOS_INTERVAL, TimeUnit.MILLISECONDS);
        return write(toJson(p)) ? 0 : 3;
    }

    private synchronized void checkQoS(String fp) {
        Protocal p = unacked.get(fp);
        if (p == null) {
            return;
        }
        if (p.retryCount++ < 2) {
            write(toJson(p));
            timer.schedule(() -> checkQoS(fp), QOS_INTERVAL, TimeUnit.MILLISECONDS);
        } else {
            unacked.remove(fp);
            ArrayList<Protocal> lost = new ArrayList<>();
            lost.add(p);
            main.post(() -> {
                if (messageQoSEvent != null) messageQoSEvent.messagesLost(lost);
            });
        }
    }

    private static JSONObject toJson(Protocal p) {
        return json("type", "data", "fp", p.fp, "from", p.from, "to", p.to, "content", p.dataContent,
                "typeu", p.typeu, "qos", true);
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** Writes one line, connecting first if there is no link. */
    private synchronized boolean write(JSONObject o) {
        try {
            if (socket == null) {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(ConfigEntity.serverIP, ConfigEntity.serverPort), 5000);
                socket = s;
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                Thread reader = new Thread(() -> read(s), "im-reader");
                reader.setDaemon(true);
                reader.start();
            }
            out.write(o.toString() + "\n");
            out.flush();
            return true;
        } catch (IOException e) {
            closeLink();
            return false;
        }
    }

    private synchronized void closeLink() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    handle(new JSONObject(line));
                } catch (JSONException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        synchronized (this) {
            if (socket != s) {
                return; // closed on purpose
            }
            closeLink();
        }
        main.post(() -> {
            if (chatBaseEvent != null) chatBaseEvent.onLinkClose(-1);
        });
        reLogin();
    }

    private synchronized void reLogin() {
        if (loggedIn && userId != null && sendLogin(userId, token) != 0) {
            timer.schedule(this::reLogin, 3, TimeUnit.SECONDS);
        }
    }

    private void handle(JSONObject m) {
        String fp = m.optString("fp");
        switch (m.optString("type")) {
            case "login":
                int code = m.optInt("code", -1);
                synchronized (this) {
                    loggedIn = code == 0;
                }
                main.post(() -> {
                    if (chatBaseEvent != null) chatBaseEvent.onLoginResponse(code);
                });
                break;
            case "ack":
                synchronized (this) {
                    if (unacked.remove(fp) == null) {
                        return;
                    }
                }
                main.post(() -> {
                    if (messageQoSEvent != null) messageQoSEvent.messagesBeReceived(fp);
                });
                break;
            case "data":
                boolean isNew;
                synchronized (this) {
                    if (m.optBoolean("qos")) {
                        write(json("type", "ack", "fp", fp));
                    }
                    isNew = received.add(fp);
                }
                if (isNew) {
                    String from = m.optString("from"), content = m.optString("content");
                    int typeu = m.optInt("typeu", -1);
                    main.post(() -> {
                        if (chatMessageEvent != null) chatMessageEvent.onRecieveMessage(fp, from, content, typeu);
                    });
                }
                break;
            case "error":
                int errorCode = m.optInt("code");
                String msg = m.optString("msg");
                main.post(() -> {
                    if (chatMessageEvent != null) chatMessageEvent.onErrorResponse(errorCode, msg);
                });
                break;
            default:
                break;
        }
    }
}
