/*
 * Replacement for the maker's IM server (stand-in, not the maker's program), for the IM client in
 * stubs/java/net/x52im/mobileimsdk: one JSON object per line over TCP (protocol in ClientCoreSDK's top
 * comment). A login needs the backend user id and its HTTP token; a new login of a user logs the old link
 * out (control kind 2). Data is stored in BackendServer (chat messages, {"kind":0,"body":{..}}), relayed
 * to the peer when online and acked to the sender either way; the peer's ack marks it delivered, else
 * /chat/offline/list serves it. Data on a link not logged in (or logged out) gets error 301.
 * Control messages come from user "0": kind 1 read elsewhere, kind 2 logged out, kind 3 project chat
 * removed, kind 4 voice listened (the backend's imPush sends 1 and 4; send() any of them).
 */
package stubserver;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ImServer {
    final BackendServer backend;
    final ServerSocket server;
    /** User id -> its logged-in link. */
    final Map<String, Link> online = new ConcurrentHashMap<>();

    public ImServer(BackendServer backend) throws Exception {
        this.backend = backend;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        backend.imPush = (user, content) -> send(user, content);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Link l = new Link(server.accept());
                    daemon(l::run);
                } catch (Exception ignored) {
                }
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "imserver");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Sends a control message {"kind":..,"body":{..}} from the server ("0") to a user; false when offline. */
    public boolean send(String user, JSONObject content) {
        Link l = online.get(user);
        return l != null && l.write(control(user, content));
    }

    static JSONObject control(String user, JSONObject content) {
        try {
            return new JSONObject().put("type", "data").put("fp", UUID.randomUUID().toString()).put("from", "0")
                    .put("to", user).put("content", content.toString()).put("typeu", -1).put("qos", true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    class Link {
        final Socket socket;
        Writer out;
        volatile String user;

        Link(Socket socket) {
            this.socket = socket;
        }

        synchronized boolean write(JSONObject m) {
            try {
                out.write(m + "\n");
                out.flush();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) handle(new JSONObject(line));
            } catch (Exception ignored) {
            }
            if (user != null) online.remove(user, this);
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }

        void handle(JSONObject m) throws Exception {
            String fp = m.optString("fp");
            switch (m.optString("type")) {
                case "login": {
                    String id = m.optString("userId");
                    boolean ok = !id.isEmpty() && id.equals(backend.userOf(m.optString("token")));
                    if (ok) {
                        user = id;
                        Link old = online.put(id, this);
                        if (old != null && old != this) {
                            old.write(control(id, new JSONObject().put("kind", 2).put("body", new JSONObject().put("msg", "您的账号已在其他设备登录"))));
                            old.user = null;
                        }
                    }
                    write(new JSONObject().put("type", "login").put("code", ok ? 0 : 1));
                    break;
                }
                case "data": {
                    if (user == null) {
                        write(new JSONObject().put("type", "error").put("code", 301).put("msg", "未登录"));
                        return;
                    }
                    JSONObject c = new JSONObject(m.optString("content")), body = c.optJSONObject("body");
                    if (c.optInt("kind") == 0 && body != null) {
                        if (!body.has("createtime")) body.put("createtime", System.currentTimeMillis());
                        backend.saveMessage(body.put("id", fp));
                    }
                    Link peer = online.get(m.optString("to"));
                    if (peer != null) peer.write(m.put("from", user).put("qos", true));
                    write(new JSONObject().put("type", "ack").put("fp", fp));
                    break;
                }
                case "ack":
                    backend.delivered(fp);
                    break;
                default:
                    break;
            }
        }
    }
}
