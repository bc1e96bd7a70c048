/*
 * Replacement for the company backend that can't be had here (stand-in, not the maker's server).
 * One small in-memory program on the JDK's com.sun.net.httpserver, seeded from stubs/server/seed.json:
 * every path of utils/RequestURL.java that the app calls, the update check /api/checkversion (also over
 * https with stubs/server/update.p12 for host update.example), and the byte storage that the upload and
 * download URLs point to (/files/<id>). Requests are POST with a JSON body; answers are flat JSON with
 * retcode 0 or retcode + msg; a missing or unknown "token" header gives retcode 300.
 * The chat message store (table "messages": the chat message JSON that the app sends and reads, see
 * JSONParseUtils) is shared with the IM server through the public synchronized methods at the end.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public class BackendServer implements HttpHandler {
    static final String DIR = System.getProperty("stubserver.dir", "stubs/server");
    static final char[] P12_PASSWORD = "changeit".toCharArray();
    /** Paths served without a token. */
    static final Set<String> OPEN = new HashSet<>(Arrays.asList("/web/login", "/web/sendverifycode",
            "/mobile/register/verifycode", "/mobile/register/sendinfo", "/mobile/pwd/forget",
            "/mobile/pushid/upload", "/web/time", "/mobile/logout", "/api/checkversion"));
    static final long DAY = 86400000L;

    final Map<String, List<JSONObject>> db = new HashMap<>();
    final Map<String, byte[]> bytes = new java.util.concurrent.ConcurrentHashMap<>();
    final Map<String, String> tokens = new HashMap<>();      // token -> user id
    final Map<String, String[]> codes = new HashMap<>();     // phone -> {code, type}
    JSONObject conf = new JSONObject();
    long seq = 1000;
    HttpServer http;
    HttpsServer https;
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    /** Lists show records newest first. */
    static final Comparator<JSONObject> NEWEST_FIRST = Comparator.comparingLong((JSONObject o) -> o.optLong("time")).reversed();
    /** Set by the IM server: push {"kind":..,"body":{..}} to a user (kind 4 after /chat/listen). */
    public volatile BiConsumer<String, JSONObject> imPush;
    /** Milliseconds the server's clock (/web/time) runs ahead of this machine's. */
    public volatile long clockSkew;
    /** The IM server, started with this one on a free port. */
    public ImServer im;

    /** An answer with this retcode and msg. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** Starts on 127.0.0.1:port (0 = a free port), seeded from stubs/server/seed.json. */
    public static BackendServer start(int port) {
        BackendServer s = new BackendServer();
        try {
            s.load(new String(Files.readAllBytes(Paths.get(DIR, "seed.json")), StandardCharsets.UTF_8));
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.im = new ImServer(s);
        } catch (Exception e) {
            throw new IllegalStateException("stub server (seed " + Paths.get(DIR, "seed.json").toAbsolutePath() + "): " + e, e);
        }
        s.http.createContext("/", s);
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    /** Serves the same paths over https on 127.0.0.1:port (certificate stubs/server/update.p12 for update.example); returns the port. */
    public int startHttps(int port) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(Paths.get(DIR, "update.p12").toFile())) {
                ks.load(in, P12_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, P12_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (Exception e) {
            throw new IllegalStateException("stub https server on port " + port + ": " + e, e);
        }
        https.createContext("/", this);
        https.setExecutor(pool);
        https.start();
        return https.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int imPort() {
        return im.port();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
    }

    /** Standalone: java stubserver.BackendServer [port, default 8080] [https port, e.g. 443]. */
    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend at " + s.baseUrl() + ", IM server on port " + s.imPort());
        if (args.length > 1) System.out.println("https on port " + s.startHttps(Integer.parseInt(args[1])));
    }

    // ---- seed ----

    void load(String json) throws Exception {
        JSONObject seed = new JSONObject(json);
        for (String k : seed.keySet()) {
            JSONArray a = seed.optJSONArray(k);
            if (a == null) continue;
            List<JSONObject> rows = t(k);
            for (int i = 0; i < a.length(); i++) rows.add(a.getJSONObject(i));
        }
        conf = obj(seed, "conf");
        // seeded files: "png" = a colour for a small generated picture, "text" = the contents (.txt in GBK, as the
        // app's text viewer reads them)
        for (JSONObject f : t("files")) {
            byte[] b = f.has("png") ? png(f.getString("png")) : f.optString("text").getBytes(
                    f.optString("name").endsWith(".txt") ? java.nio.charset.Charset.forName("GBK") : StandardCharsets.UTF_8);
            f.remove("png");
            f.remove("text");
            store(f, b);
        }
        for (JSONObject m : t("messages")) m.put("_seq", ++seq).put("_got", m.optBoolean("_got", true));
        for (String table : new String[]{"repairs", "purchases"})
            for (JSONObject b : t(table)) b.put("companyid", company(need("projects", b.optString("projectid"))).optString("id"));
    }

    static byte[] png(String color) throws Exception {
        try {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.decode(color));
            g.fillRect(0, 0, 96, 96);
            g.setColor(Color.WHITE);
            g.fillOval(24, 24, 48, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void store(JSONObject f, byte[] b) throws Exception {
        bytes.put(f.getString("id"), b);
        f.put("size", b.length).put("md5", md5(b));
    }

    static String md5(byte[] b) throws Exception {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                fileBytes(ex, path.substring(7), in);
                return;
            }
            if (path.equals("/privacy")) {
                send(ex, 200, "text/html;charset=utf-8", "<html><body><h3>隐私政策</h3><p>本应用仅在提供服务所需的范围内使用您的信息。</p></body></html>");
                return;
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String origin = (ex instanceof HttpsExchange ? "https://" : "http://") + (host != null ? host : "127.0.0.1:" + port());
            String out;
            try {
                String body = new String(in, StandardCharsets.UTF_8).trim();
                JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                synchronized (this) {
                    out = api(path, req, ex.getRequestHeaders().getFirst("token"), origin).put("retcode", 0).toString();
                }
            } catch (Fail f) {
                String msg = JSONObject.quote(f.getMessage());  // file download reads "explanation"
                out = "{\"retcode\":" + f.code + ",\"msg\":" + msg + ",\"explanation\":" + msg + "}";
            } catch (JSONException e) {
                out = "{\"retcode\":1,\"msg\":\"请求格式错误\"}";
            }
            send(ex, 200, "application/json;charset=utf-8", out);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
        if (!head) ex.getResponseBody().write(b);
        ex.close();
    }

    /** PUT or POST raw bytes to an issued upload URL; GET them back. */
    void fileBytes(HttpExchange ex, String id, byte[] in) throws Exception {
        JSONObject f;
        synchronized (this) {
            f = find("files", id);
            if (f != null && !ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
                store(f, in);
                send(ex, 200, "application/json", "{\"retcode\":0,\"fileid\":" + JSONObject.quote(id) + "}");
                return;
            }
        }
        byte[] b = bytes.get(id);
        if (f == null || b == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String n = f.optString("name").toLowerCase();
        send(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".cam") ? "image/jpeg"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream", b);
    }

    JSONObject api(String path, JSONObject q, String token, String origin) throws Exception {
        JSONObject me = token == null ? null : find("users", tokens.get(token));
        if (me == null && !OPEN.contains(path)) throw new Fail(300, "登录已失效，请重新登录");
        JSONObject r = new JSONObject();
        long now = System.currentTimeMillis();
        switch (path) {
            // ---- accounts ----
            case "/web/login": {
                JSONObject auth = obj(q, "auth");
                String name = auth.optString("name"), pwd = auth.optString("pwd");
                JSONObject u = first(t("users"), x -> !name.isEmpty() && (name.equals(x.optString("name")) || name.equals(x.optString("phone"))));
                if (u == null || !pwd.equals(u.optString("pwd"))) throw new Fail(1, "用户名或密码错误");
                return r.put("token", login(u));
            }
            case "/mobile": {
                me.put("version", q.optString("version")).put("deviceinfo", q.optJSONObject("deviceinfo"));
                r = userOut(me).put("config", me.optLong("config")).put("isforcealterpwd", me.optBoolean("isforcealterpwd"));
                String url = me.optString("privacyurl");
                if (!me.optBoolean("agreed") && !url.isEmpty())
                    r.put("privacyurl", url.startsWith("/") ? origin + url : url);
                return r;
            }
            case "/web/sendverifycode": {
                String phone = q.optString("phone"), type = q.optString("type");
                if (!phone.matches("1\\d{10}")) throw new Fail(1, "手机号格式不正确");
                boolean known = byPhone(phone) != null;
                if ("forgetpwd".equals(type) && !known) throw new Fail(1, "该手机号未注册");
                if (!"forgetpwd".equals(type) && known) throw new Fail(1, "该手机号已注册");
                String code = String.format("%06d", new Random().nextInt(1000000));
                codes.put(phone, new String[]{code, type});
                return r.put("verifycode", code).put("waitseconds", 60);
            }
            case "/mobile/register/verifycode":
                checkCode(q, false);
                return r;
            case "/mobile/register/sendinfo": {
                checkCode(q, true);
                String phone = q.optString("phone");
                if (byPhone(phone) != null) throw new Fail(1, "该手机号已注册");
                if (q.optString("password").length() < 6) throw new Fail(1, "密码至少6位");
                String cname = q.optString("company").trim();
                JSONObject c = first(t("companies"), x -> x.optString("companyname").equals(cname));
                if (c == null && !cname.isEmpty())
                    t("companies").add(c = new JSONObject().put("id", id("c")).put("companyname", cname));
                JSONObject u = new JSONObject().put("id", id("u")).put("name", phone).put("phone", phone)
                        .put("pwd", q.optString("password")).put("username", q.optString("name"))
                        .put("post", q.optString("post")).put("usertype", "customer")
                        .put("config", conf.optLong("newuserconfig")).put("privacyurl", "/privacy")
                        .put("companyids", new JSONArray().put(c == null ? "" : c.getString("id")));
                t("users").add(u);
                return r.put("token", login(u));
            }
            case "/mobile/pwd/forget": {
                checkCode(q, true);
                JSONObject u = byPhone(q.optString("phone"));
                if (u == null) throw new Fail(1, "该手机号未注册");
                if (q.optString("password").length() < 6) throw new Fail(1, "密码至少6位");
                u.put("pwd", q.optString("password"));
                return r;
            }
            case "/mobile/pwd/modify": {
                if (!q.has("old") && !me.optBoolean("isforcealterpwd")) throw new Fail(1, "请输入原密码");  // only a forced change omits it
                if (q.has("old") && !q.optString("old").equals(me.optString("pwd"))) throw new Fail(1, "原密码错误");
                if (q.optString("new").length() < 6) throw new Fail(1, "密码至少6位");
                me.put("pwd", q.optString("new")).put("isforcealterpwd", false);
                return r;
            }
            case "/mobile/agreement/confirm":
                me.put("agreed", true);
                return r;
            case "/mobile/customerservice/phone":
                return r.put("phone", conf.optString("servicephone"));
            case "/mobile/logout":
                if (token != null) tokens.remove(token);
                return r;
            case "/web/time":
                return r.put("srvrecv", now + clockSkew).put("cltsend", q.optLong("cltsend")).put("srvsend", System.currentTimeMillis() + clockSkew);
            case "/mobile/pushid/upload": {
                String brand = q.optString("brand"), dev = q.optString("deviceid");
                t("pushids").removeIf(x -> x.optString("brand").equals(brand) && x.optString("deviceid").equals(dev));
                t("pushids").add(new JSONObject().put("brand", brand).put("deviceid", dev).put("userid", me == null ? "" : me.getString("id")));
                return r;
            }
            case "/mobile/setting":
                me.put("autodownload", q.optBoolean("autodownload"));
                return r;
            case "/mobile/function/reddot": {
                JSONArray types = arr(q, "types"), counts = new JSONArray();
                for (int i = 0; i < types.length(); i++) {
                    int type = types.optInt(i);
                    int n = type == 0 ? mine(me, "repairs", x -> x.optInt("state") != 2).size()
                            : type == 1 ? mine(me, "purchases", x -> x.optInt("state") != 2).size()
                            : type == 2 ? unread(me)
                            : type == 3 ? filter(t("messages"), m -> to(m).equals(me.getString("id")) && !m.optBoolean("read")).size() : 0;
                    counts.put(new JSONObject().put("type", type).put("count", n));
                }
                return r.put("counts", counts);
            }
            case "/api/checkversion": {
                JSONObject v = conf.getJSONObject("app");
                if (!v.optString("app").equals(q.optString("app"))) throw new Fail(1, "未知的应用");
                int have;
                try {
                    have = Integer.parseInt(q.optString("versionno").trim());
                } catch (NumberFormatException e) {
                    throw new Fail(1, "版本号错误");
                }
                if (have < v.getInt("versionno")) {
                    JSONObject o = copy(v, "versionno", "versionname", "desc", "immediate");
                    r.put("version", o.put("updateurl", origin + "/files/" + v.getString("fileid")));
                }
                return r;
            }
            // ---- files ----
            case "/web/file/upload/geturl": {
                String md5 = q.optString("md5");
                long size = q.optLong("size");
                JSONObject old = first(t("files"), f -> !md5.isEmpty() && md5.equals(f.optString("md5")) && bytes.containsKey(f.getString("id")));
                if (old != null) return r.put("fileid", old.getString("id")).put("url", "");
                JSONObject f = new JSONObject().put("id", id("f")).put("name", q.optString("name")).put("md5", md5)
                        .put("size", size).put("type", q.optString("type")).put("userid", me.getString("id")).put("time", now);
                t("files").add(f);
                return r.put("fileid", f.getString("id")).put("url", baseUrl() + "/files/" + f.getString("id"))
                        .put("heads", new JSONArray().put(new JSONObject().put("k", "Content-Type").put("v", "application/octet-stream")));
            }
            case "/web/file/upload/finish": {
                JSONObject f = need("files", q.optString("fileid"));
                if (!bytes.containsKey(f.getString("id"))) throw new Fail(1, "文件未上传");
                if ("avatar".equals(q.optString("type"))) me.put("headfileid", f.getString("id"));
                return r;
            }
            case "/web/file/download/geturl": {
                String fid = q.optString("fileid");
                if (find("files", fid) == null || !bytes.containsKey(fid))
                    throw new Fail(1, "文件不存在");
                return r.put("url", baseUrl() + "/files/" + fid).put("heads", new JSONArray());
            }
            // ---- companies, projects, base data ----
            case "/mobile/company/list": {
                String s = q.optString("search");
                return page(r, filter(t("companies"), c -> companies(me).contains(c.getString("id")) && like(s, c, "companyname")), q,
                        c -> copy(c, "id", "companyname"));
            }
            case "/mobile/project/list": {
                String cid = q.optString("companyid"), s = q.optString("search");
                boolean lines = q.optBoolean("needprodline");
                return page(r, filter(projects(me), p -> (cid.isEmpty() || cid.equals(p.optString("companyid"))) && like(s, p, "name", "booknumber")), q, p -> {
                    JSONObject o = copy(p, "id", "name", "companyid", "booknumber").put("companyname", company(p).optString("companyname"));
                    return lines ? o.put("prodlines", array(filter(t("prodlines"), l -> l.optString("projectid").equals(p.getString("id"))), l -> copy(l, "id", "name"))) : o;
                });
            }
            case "/mobile/project/prodlines": {
                String pid = q.optString("projectid");
                return page(r, filter(t("prodlines"), l -> visibleProject(me, l.optString("projectid")) && (pid.isEmpty() || pid.equals(l.optString("projectid")))),
                        q, l -> copy(l, "id", "name"));
            }
            case "/mobile/project/detail": {
                JSONObject p = need("projects", q.optString("id"));
                if (!visibleProject(me, p.getString("id"))) throw new Fail(1, "无权查看该项目");
                JSONObject c = company(p);
                JSONObject d = copy(p, "booknumber", "starttime", "endtime", "receptiontime", "warranty", "supervisors")
                        .put("projectname", p.optString("name")).put("companyname", c.optString("companyname"))
                        .put("companyaddress", c.optString("address")).put("documents", docs(p.optJSONArray("documents")))
                        .put("prodlines", array(filter(t("prodlines"), l -> l.optString("projectid").equals(p.getString("id"))), l -> copy(l, "id", "name", "capacity")));
                return r.put("data", d);
            }
            case "/web/basedataitem/list": {
                String type = q.optString("type"), s = q.optString("search");
                return page(r, filter(t("basedata"), b -> b.optString("type").equals(type) && like(s, b, "name")), q, b -> copy(b, "id", "name"));
            }
            case "/mobile/device/workshops":
                return r.put("list", array(filter(t("basedata"), b -> b.optString("type").equals("workshop")), b -> copy(b, "id", "name")));
            // ---- devices ----
            case "/mobile/projectdevice/list": {
                JSONArray types = q.optJSONArray("types");
                String s = q.optString("searchstr");
                return page(r, filter(devices(me, q), d -> (types == null || has(types, d.optString("qrcode").isEmpty() ? 0 : 1))
                        && like(s, d, "name", "qrcode", "location", "locnumber", "brand", "model")), q, this::device);
            }
            case "/mobile/projectdevice/types": {
                Map<String, String> types = new LinkedHashMap<>();
                for (JSONObject d : devices(me, q)) {
                    JSONArray m = d.optJSONArray("media");
                    types.putIfAbsent(d.optString("name"), m != null && m.length() > 0 ? m.getJSONObject(0).optString("id") : "");
                }
                List<JSONObject> rows = new ArrayList<>();
                for (Map.Entry<String, String> e : types.entrySet())
                    rows.add(new JSONObject().put("devicename", e.getKey()).put("fileid", e.getValue()));
                return page(r, rows, q, x -> x);
            }
            case "/mobile/device/bindinfo": {
                String qr = q.optString("qrcode");
                JSONObject d = first(t("devices"), x -> !qr.isEmpty() && qr.equals(x.optString("qrcode")));
                if (d != null) {
                    if (!visibleProject(me, d.optString("projectid"))) throw new Fail(1, "该设备不属于您的项目");
                    return device(d).put("media", d.optJSONArray("spotmedia"));
                }
                JSONObject l = first(t("labels"), x -> qr.equals(x.optString("qrcode")));
                if (l == null) throw new Fail(1, "无效的二维码");
                JSONObject p = need("projects", l.optString("projectid"));
                if (!visibleProject(me, p.getString("id"))) throw new Fail(1, "该二维码不属于您的项目");
                return r.put("id", "").put("deviceid", "").put("qrcode", qr).put("projectid", p.getString("id"))
                        .put("project", p.optString("name")).put("company", company(p).optString("companyname"));
            }
            case "/mobile/device/bind": {
                String qr = q.optString("qrcode");
                JSONObject d = need("devices", q.optString("deviceid"));
                if (!visibleProject(me, d.optString("projectid"))) throw new Fail(1, "该设备不属于您的项目");
                JSONObject line = q.has("prodlineid") ? need("prodlines", q.getString("prodlineid")) : null;
                String pid = line != null ? line.optString("projectid") : d.optString("projectid");
                if (!qr.isEmpty()) {
                    JSONObject label = first(t("labels"), x -> qr.equals(x.optString("qrcode")));
                    if (label == null) throw new Fail(1, "无效的二维码");
                    if (!label.optString("projectid").equals(pid)) throw new Fail(1, "设备与二维码不属于同一项目");
                    for (JSONObject o : t("devices")) if (qr.equals(o.optString("qrcode"))) o.put("qrcode", "");
                    d.put("qrcode", qr);
                }
                if (line != null) d.put("prodlineid", line.getString("id")).put("projectid", pid);
                for (String k : new String[]{"workshopid", "locnumber", "location", "maintaindate"})
                    if (q.has(k)) d.put(k, q.get(k));
                if (q.has("media")) d.put("spotmedia", media(q.optJSONArray("media")));
                return r;
            }
            case "/mobile/device/unbind": {
                JSONObject d = need("devices", q.optString("id"));
                if (!visibleProject(me, d.optString("projectid"))) throw new Fail(1, "该设备不属于您的项目");
                d.put("qrcode", "");
                return r;
            }
            case "/mobile/device/info": {
                String qr = q.optString("qrcode");
                JSONObject d = q.has("id") ? need("devices", q.getString("id")) : first(t("devices"), x -> !qr.isEmpty() && qr.equals(x.optString("qrcode")));
                if (d == null) {
                    if (first(t("labels"), x -> qr.equals(x.optString("qrcode"))) == null) throw new Fail(1, "无效的二维码");
                    throw new Fail(10000, "该二维码尚未绑定设备");
                }
                if (!visibleProject(me, d.optString("projectid"))) throw new Fail(1, "该设备不属于您的项目");
                JSONArray purchases = new JSONArray();
                for (JSONObject b : t("purchases")) {
                    if (!arr(b, "devices").toString().contains("\"" + d.getString("id") + "\"")) continue;
                    for (JSONObject sv : filter(t("services"), x -> x.optInt("type") == 1 && b.getString("id").equals(x.optString("billid"))))
                        for (JSONObject o : list(docFiles(sv.optJSONArray("documents")))) purchases.put(o.put("code", b.optString("code")));
                }
                return device(d).put("documents", docs(d.optJSONArray("documents"))).put("purchases", purchases);
            }
            // ---- repair, purchase, service ----
            case "/mobile/repair/list":
                return page(r, filter(mine(me, "repairs", x -> bill(x, q)), x -> like(q.optString("search"), x, "code", "desc", "_devices")), q, x -> {
                    JSONObject o = billOut(x).put("time", fmt(x.optLong("time")));
                    return copy(o, "id", "code", "title", "desc", "project", "company", "booknumber", "time", "state", "appraise", "media");
                });
            case "/mobile/repair/detail":
                return billOut(own(me, "repairs", q.optString("id")));
            case "/mobile/repair/edit": {
                JSONObject p = need("projects", q.optString("projectid"));
                if (!visibleProject(me, p.getString("id"))) throw new Fail(1, "无权操作该项目");
                if (q.optString("desc").trim().isEmpty()) throw new Fail(1, "请填写故障描述");
                JSONArray devs = arr(q, "devices");
                for (int i = 0; i < devs.length(); i++) need("devices", devs.getString(i));
                JSONObject b;
                if (q.has("id")) {
                    b = own(me, "repairs", q.getString("id"));
                    if (b.optInt("state") != 0) throw new Fail(1, "报修单已在处理中，不能修改");
                    flow(b, "修改报修", q.optString("desc"));
                } else {
                    t("repairs").add(b = new JSONObject().put("id", id("r")).put("code", "BX" + (++seq)).put("state", 0).put("time", now)
                            .put("userid", me.getString("id")).put("flows", new JSONArray()));
                    flow(b, "提交报修", q.optString("desc"));
                }
                b.put("projectid", p.getString("id")).put("companyid", p.optString("companyid")).put("devices", devs)
                        .put("desc", q.optString("desc").trim()).put("media", media(q.optJSONArray("media")));
                return r.put("id", b.getString("id"));
            }
            case "/mobile/repair/appraise": {
                JSONObject b = own(me, q.optInt("type") == 1 ? "purchases" : "repairs", q.optString("id"));
                if (b.optInt("state") != 2) throw new Fail(1, "处理完成后才能评价");
                if (b.optBoolean("appraise")) throw new Fail(1, "已评价");
                b.put("appraise", true).put("satisfaction", q.optInt("satisfaction")).put("opinion", q.optString("opinion"));
                flow(b, "评价", q.optString("opinion"));
                return r;
            }
            case "/web/progressfeedback": {
                JSONObject b = own(me, "purchase".equals(q.optString("funccode")) ? "purchases" : "repairs", q.optString("id"));
                if (q.optString("content").isEmpty()) throw new Fail(1, "请填写反馈内容");
                if (b.optInt("state") == 0) b.put("state", 1);
                flow(b, "进度反馈", q.optString("content"));
                return r;
            }
            case "/mobile/purchase/list":
                return page(r, filter(mine(me, "purchases", x -> bill(x, q)), x -> like(q.optString("search"), x, "code", "remark", "_devices")), q,
                        x -> copy(billOut(x), "id", "code", "title", "booknumber", "devices", "project", "company", "time", "state", "appraise"));
            case "/mobile/purchase/detail":
                return billOut(own(me, "purchases", q.optString("id")));
            case "/mobile/purchase/submit": {
                JSONObject p = need("projects", q.optString("projectid"));
                if (!visibleProject(me, p.getString("id"))) throw new Fail(1, "无权操作该项目");
                JSONArray devs = arr(q, "devices");
                if (devs.length() == 0) throw new Fail(1, "请选择设备");
                for (int i = 0; i < devs.length(); i++) need("devices", devs.getJSONObject(i).optString("id"));
                JSONObject b = q.has("id") ? own(me, "purchases", q.getString("id")) : null;
                if (b != null && b.optInt("state") != 0) throw new Fail(1, "购需已在处理中，不能修改");
                if (b == null) t("purchases").add(b = new JSONObject().put("id", id("pu")).put("code", "GX" + (++seq)).put("state", 0)
                        .put("time", now).put("userid", me.getString("id")).put("flows", new JSONArray()));
                flow(b, q.has("id") ? "修改购需" : "提交购需", q.optString("remark"));
                b.put("projectid", p.getString("id")).put("companyid", p.optString("companyid"))
                        .put("devices", devs).put("contact", q.optString("contact")).put("phone", q.optString("phone"))
                        .put("remark", q.optString("remark"));
                return r.put("id", b.getString("id"));
            }
            case "/mobile/service/list": {
                int type = q.optInt("type");
                List<JSONObject> l = filter(t("services"), sv -> {
                    JSONObject b = find(sv.optInt("type") == 1 ? "purchases" : "repairs", sv.optString("billid"));
                    return b != null && companies(me).contains(b.optString("companyid")) && (type == 0 || sv.optInt("type") == type - 1)
                            && filterBill(b, q) && like(q.optString("search"), b, "code");
                });
                l.sort(NEWEST_FIRST);
                return page(r, l, q, sv -> copy(serviceOut(sv), "id", "title", "name", "time", "company", "project"));
            }
            case "/mobile/service/detail": {
                JSONObject sv = q.has("id") ? need("services", q.getString("id"))
                        : first(t("services"), x -> x.optString("billid").equals(q.optString("billid")) && x.optInt("type") == q.optInt("type"));
                if (sv == null) throw new Fail(1, "该单据暂无售后服务单");
                own(me, sv.optInt("type") == 1 ? "purchases" : "repairs", sv.optString("billid"));
                return serviceOut(sv);
            }
            case "/mobile/service/add": {
                int type = q.optInt("type");
                JSONObject b = own(me, type == 1 ? "purchases" : "repairs", q.optString("id"));
                if (first(t("services"), x -> x.optString("billid").equals(b.getString("id")) && x.optInt("type") == type) != null)
                    throw new Fail(1, "该单据已有售后服务单");
                JSONArray docs = arr(q, "documents");
                for (int i = 0; i < docs.length(); i++) need("files", docs.getJSONObject(i).optString("id"));
                JSONObject sv = new JSONObject().put("id", id("s")).put("billid", b.getString("id")).put("type", type)
                        .put("summary", q.optString("summary").trim()).put("media", media(q.optJSONArray("media")))
                        .put("recordmedia", media(q.optJSONArray("recordmedia"))).put("documents", docs)
                        .put("userid", me.getString("id")).put("time", now);
                t("services").add(sv);
                b.put("state", 2);
                flow(b, "处理完成", sv.optString("summary"));
                return r.put("id", sv.getString("id"));
            }
            // ---- system messages ----
            case "/mobile/systemmsg/list": {
                String cid = q.optString("companyid");
                boolean unreadOnly = q.optInt("state") == 1;
                List<JSONObject> rows = filter(sysmsgs(me), m -> (cid.isEmpty() || cid.equals(m.optString("companyid"))) && (!unreadOnly || !read(me, m)));
                rows.sort(NEWEST_FIRST);
                page(r, rows, q, m -> copy(m, "id", "content", "time").put("read", read(me, m)));
                // the unread count of the same company filter, whatever the state
                return r.put("count", filter(sysmsgs(me), m -> (cid.isEmpty() || cid.equals(m.optString("companyid"))) && !read(me, m)).size());
            }
            case "/web/systemmsg/read": {
                JSONObject m = need("sysmsgs", q.optString("id"));
                if (!read(me, m)) m.put("readby", arr(m, "readby").put(me.getString("id")));
                return r;
            }
            // ---- chat ----
            case "/chat/msgs/list": {
                Map<String, List<JSONObject>> convs = conversations(me, m -> true);
                for (List<JSONObject> l : convs.values()) {
                    for (JSONObject m : l) m.put("_got", true);
                    if (l.size() > 20) l.subList(0, l.size() - 20).clear();
                }
                return r.put("list", convArray(me, convs));
            }
            case "/chat/offline/list": {
                String uid = me.getString("id");
                Map<String, List<JSONObject>> convs = conversations(me, m -> to(m).equals(uid) && !m.optBoolean("_got"));
                long version = 0;
                for (List<JSONObject> l : convs.values()) for (JSONObject m : l) version = Math.max(version, m.getLong("_seq"));
                Set<String> gone = new TreeSet<>();
                for (String k : conversations(me, m -> true).keySet()) {
                    String pid = k.substring(0, k.indexOf('/'));
                    if (!chatProjects(me).contains(pid)) gone.add(pid);
                }
                return r.put("version", version).put("list", convArray(me, convs)).put("projectids", new JSONArray(gone));
            }
            case "/chat/offline/ack": {
                long v = q.optLong("version");
                for (JSONObject m : t("messages"))
                    if (to(m).equals(me.getString("id")) && m.getLong("_seq") <= v) m.put("_got", true);
                return r;
            }
            case "/chat/listen": {
                JSONObject m = first(t("messages"), x -> x.optString("id").equals(q.optString("msgid")));
                if (m == null || !to(m).equals(me.getString("id"))) throw new Fail(1, "消息不存在");
                m.put("listen", true);
                push(from(m), new JSONObject().put("kind", 4).put("body", new JSONObject().put("projectid", m.optString("projectid"))
                        .put("userid", me.getString("id")).put("msgid", m.getString("id"))));
                return r;
            }
            case "/web/chat/read": {
                String pid = q.optString("projectid"), peer = q.optString("userid");
                for (JSONObject m : t("messages"))
                    if (to(m).equals(me.getString("id")) && m.optString("projectid").equals(pid) && (peer.isEmpty() || from(m).equals(peer)))
                        m.put("read", true);
                push(me.getString("id"), new JSONObject().put("kind", 1).put("body", new JSONObject().put("projectid", pid).put("userid", peer)));
                return r;
            }
            case "/chat/history/list": {
                String pid = q.optString("projectid"), peer = q.optString("userid"), s = q.optString("search"), at = q.optString("msgid");
                long st = q.optLong("starttime"), et = q.optLong("endtime");
                int limit = q.optInt("limit", 20);
                List<JSONObject> all = conversations(me, m -> m.optString("projectid").equals(pid) && (from(m).equals(peer) || to(m).equals(peer))
                        && (st <= 0 || m.optLong("createtime") >= st) && (et <= 0 || m.optLong("createtime") <= et) && (s.isEmpty() || text(m).contains(s)))
                        .getOrDefault(pid + "/" + peer, new ArrayList<>());
                int pos = -1;
                for (int i = 0; i < all.size(); i++) if (all.get(i).optString("id").equals(at)) pos = i;
                int from, end;
                if (pos < 0 && !at.isEmpty()) from = end = 0;
                else if (pos < 0) {                                    // first page: from the start time, else the newest
                    from = st > 0 ? 0 : Math.max(0, all.size() - limit);
                    end = Math.min(all.size(), from + limit);
                } else if (q.optInt("direction") == 0) {               // older than msgid
                    end = pos;
                    from = Math.max(0, pos - limit);
                } else {                                               // newer than msgid
                    from = pos + 1;
                    end = Math.min(all.size(), from + limit);
                }
                boolean older = pos < 0 ? st <= 0 : q.optInt("direction") == 0;
                boolean more = older ? from > 0 : end < all.size();
                return r.put("list", array(all.subList(from, end), this::msgOut)).put("hasmore", more);
            }
            case "/web/chat/userinfo": {
                JSONArray users = new JSONArray(), projects = new JSONArray();
                JSONArray qu = arr(q, "users"), qp = arr(q, "projectids");
                for (int i = 0; i < qu.length(); i++) {
                    JSONObject u = find("users", qu.optJSONObject(i) != null ? qu.getJSONObject(i).optString("id") : qu.optString(i));
                    if (u != null) users.put(userOut(u));
                }
                for (int i = 0; i < qp.length(); i++) {
                    JSONObject p = find("projects", qp.optString(i));
                    if (p != null) projects.put(copy(p, "id", "booknumber").put("projectname", p.optString("name")));
                }
                return r.put("users", users).put("projects", projects);
            }
            case "/mobile/chat/device/list": {
                String pid = q.optString("projectid");
                boolean pics = q.optInt("type") == 0;
                return page(r, filter(devices(me, new JSONObject().put("projectid", pid)), d -> pics ? !pictures(d).isEmpty() : !groupFiles(d).isEmpty()),
                        q, d -> copy(d, "id", "name"));
            }
            case "/mobile/chat/device/pictures": {
                JSONObject d = need("devices", q.optString("deviceid"));
                if (!visibleProject(me, d.optString("projectid"))) throw new Fail(1, "该设备不属于您的项目");
                return page(r, pictures(d), q, m -> m.has("videoid")
                        ? new JSONObject().put("fileid", m.optString("videoid")).put("mediatype", 1).put("thumbid", m.optString("id")).put("length", m.optLong("length"))
                        : new JSONObject().put("fileid", m.optString("id")).put("mediatype", 0));
            }
            case "/mobile/chat/device/files": {
                JSONObject d = need("devices", q.optString("deviceid"));
                if (!visibleProject(me, d.optString("projectid"))) throw new Fail(1, "该设备不属于您的项目");
                return page(r, filter(groupFiles(d), f -> like(q.optString("search"), f, "name")), q, f -> f);
            }
            default:
                throw new Fail(404, "未知的请求: " + path);
        }
    }

    // ---- helpers ----

    /** Android's org.json throws checked JSONExceptions, so the lambdas here may throw. */
    interface P {
        boolean test(JSONObject o) throws Exception;
    }

    interface F {
        JSONObject apply(JSONObject o) throws Exception;
    }

    static JSONObject obj(JSONObject o, String k) {
        JSONObject v = o.optJSONObject(k);
        return v == null ? new JSONObject() : v;
    }

    static JSONArray arr(JSONObject o, String k) {
        JSONArray v = o.optJSONArray(k);
        return v == null ? new JSONArray() : v;
    }

    static boolean has(JSONArray a, Object v) {
        for (int i = 0; i < a.length(); i++) if (String.valueOf(v).equals(a.optString(i))) return true;
        return false;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    List<JSONObject> t(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<>());
    }

    JSONObject find(String table, String id) throws Exception {
        return id == null || id.isEmpty() ? null : first(t(table), x -> id.equals(x.optString("id")));
    }

    JSONObject need(String table, String id) throws Exception {
        JSONObject o = find(table, id);
        if (o == null) throw new Fail(1, "记录不存在: " + id);
        return o;
    }

    static JSONObject first(List<JSONObject> rows, P p) throws Exception {
        for (JSONObject o : rows) if (p.test(o)) return o;
        return null;
    }

    static List<JSONObject> filter(List<JSONObject> rows, P p) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : rows) if (p.test(o)) l.add(o);
        return l;
    }

    static JSONArray array(List<JSONObject> rows, F f) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : rows) a.put(f.apply(o));
        return a;
    }

    /** Puts list and hasmore for offset/limit (limit 0 = all). */
    static JSONObject page(JSONObject r, List<JSONObject> rows, JSONObject q, F f) throws Exception {
        int off = Math.max(0, q.optInt("offset")), lim = q.optInt("limit");
        int end = lim <= 0 ? rows.size() : Math.min(rows.size(), off + lim);
        return r.put("list", array(off >= end ? new ArrayList<>() : rows.subList(off, end), f)).put("hasmore", end < rows.size());
    }

    static JSONObject copy(JSONObject o, String... keys) throws Exception {
        JSONObject c = new JSONObject();
        for (String k : keys) if (o.has(k)) c.put(k, o.opt(k));
        return c;
    }

    /** Empty search matches; else any of the fields contains it (case-insensitive). */
    static boolean like(String s, JSONObject o, String... keys) throws Exception {
        if (s == null || s.trim().isEmpty()) return true;
        for (String k : keys) if (o.optString(k).toLowerCase().contains(s.trim().toLowerCase())) return true;
        return false;
    }

    String id(String prefix) {
        return prefix + (++seq);
    }

    static String fmt(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return ms > 0 ? f.format(new Date(ms)) : "";
    }

    String login(JSONObject u) throws Exception {
        String tok = UUID.randomUUID().toString().replace("-", "");
        tokens.put(tok, u.getString("id"));
        return tok;
    }

    JSONObject byPhone(String phone) throws Exception {
        return first(t("users"), x -> !phone.isEmpty() && phone.equals(x.optString("phone")));
    }

    void checkCode(JSONObject q, boolean consume) throws Exception {
        String[] c = codes.get(q.optString("phone"));
        if (c == null || !c[0].equals(q.optString("code"))) throw new Fail(1, "验证码错误");
        if (consume) codes.remove(q.optString("phone"));
    }

    String tenant(JSONObject u) throws Exception {
        JSONArray ids = u.optJSONArray("companyids");
        JSONObject c = ids == null ? null : find("companies", ids.optString(0));
        return c == null ? "" : c.optString("companyname");
    }

    JSONObject userOut(JSONObject u) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"username", "usertype", "nickname", "phone", "headfileid", "post"}) o.put(k, u.optString(k));
        return o.put("userid", u.getString("id")).put("id", u.getString("id")).put("name", u.optString("username")).put("tenant", tenant(u));
    }

    /** Company ids the user may see (all when the user has none listed). */
    Set<String> companies(JSONObject me) throws Exception {
        Set<String> s = new HashSet<>();
        JSONArray ids = me.optJSONArray("companyids");
        if (ids == null) for (JSONObject c : t("companies")) s.add(c.getString("id"));
        else for (int i = 0; i < ids.length(); i++) s.add(ids.getString(i));
        return s;
    }

    List<JSONObject> projects(JSONObject me) throws Exception {
        return filter(t("projects"), p -> companies(me).contains(p.optString("companyid")));
    }

    boolean visibleProject(JSONObject me, String pid) throws Exception {
        JSONObject p = find("projects", pid);
        return p != null && companies(me).contains(p.optString("companyid"));
    }

    /** Projects whose chats the user takes part in: "projectids" of staff, else the visible projects. */
    Set<String> chatProjects(JSONObject me) throws Exception {
        Set<String> s = new HashSet<>();
        JSONArray ids = me.optJSONArray("projectids");
        if (ids != null) for (int i = 0; i < ids.length(); i++) s.add(ids.getString(i));
        else for (JSONObject p : projects(me)) s.add(p.getString("id"));
        return s;
    }

    JSONObject company(JSONObject project) throws Exception {
        JSONObject c = find("companies", project.optString("companyid"));
        return c == null ? new JSONObject() : c;
    }

    /** Devices of the user's companies, filtered by qrcode, devicename, companyid, projectid, prodlineid. */
    List<JSONObject> devices(JSONObject me, JSONObject q) throws Exception {
        return filter(t("devices"), d -> {
            JSONObject p = find("projects", d.optString("projectid"));
            if (p == null || !companies(me).contains(p.optString("companyid"))) return false;
            for (String[] k : new String[][]{{"qrcode", "qrcode"}, {"devicename", "name"}, {"projectid", "projectid"}, {"prodlineid", "prodlineid"}})
                if (!q.optString(k[0]).isEmpty() && !q.optString(k[0]).equals(d.optString(k[1]))) return false;
            return q.optString("companyid").isEmpty() || q.optString("companyid").equals(p.optString("companyid"));
        });
    }

    /** One device in the union of the fields that list, info and bind info read. */
    JSONObject device(JSONObject d) throws Exception {
        JSONObject o = copy(d, "id", "name", "qrcode", "projectid", "prodlineid", "workshopid", "location", "locnumber", "maintaindate",
                "brand", "model", "texture", "thickness", "tecparam", "maintaincycle", "workstate", "workday", "worktitle",
                "maintenancestate", "maintenanceday", "maintenancetitle", "maintenancetip", "producingdate", "scrapdate", "media", "spotmedia");
        JSONObject p = find("projects", d.optString("projectid")), l = find("prodlines", d.optString("prodlineid")), w = find("basedata", d.optString("workshopid"));
        if (p != null) o.put("project", p.optString("name")).put("projectcode", p.optString("booknumber")).put("company", company(p).optString("companyname"));
        if (d.optLong("maintaindate") > 0) o.put("maintenanceday", Math.max(0, (d.optLong("maintaindate") - System.currentTimeMillis() + DAY - 1) / DAY));
        return o.put("prodline", l == null ? "" : l.optString("name")).put("workshop", w == null ? "" : w.optString("name"))
                .put("device", d.optString("name")).put("deviceid", d.getString("id")).put("type", d.optString("qrcode").isEmpty() ? 0 : 1);
    }

    /** Media arrays keep {id, videoid, length}. */
    static JSONArray media(JSONArray a) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m != null && !m.optString("id").isEmpty()) out.put(copy(m, "id", "videoid", "length"));
        }
        return out;
    }

    List<JSONObject> pictures(JSONObject d) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (String k : new String[]{"media", "spotmedia"}) {
            JSONArray a = d.optJSONArray(k);
            for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        }
        return l;
    }

    /** File ids (or {id,...} objects) to [{id, name, md5, size}]. */
    JSONArray docFiles(JSONArray ids) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject f = find("files", ids.optJSONObject(i) != null ? ids.getJSONObject(i).optString("id") : ids.optString(i));
            if (f != null) out.put(copy(f, "id", "name", "md5", "size"));
        }
        return out;
    }

    /** The files of all document groups of a device. */
    List<JSONObject> groupFiles(JSONObject d) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject g : list(arr(d, "documents"))) l.addAll(list(docFiles(g.optJSONArray("files"))));
        return l;
    }

    /** Document groups {title, files:[file ids]} to {title, files:[{id,name,md5,size}]}. */
    JSONArray docs(JSONArray groups) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; groups != null && i < groups.length(); i++)
            out.put(new JSONObject().put("title", groups.getJSONObject(i).optString("title")).put("files", docFiles(groups.getJSONObject(i).optJSONArray("files"))));
        return out;
    }

    /** Repairs or purchases of the user's companies that pass the filter. */
    List<JSONObject> mine(JSONObject me, String table, P p) throws Exception {
        List<JSONObject> l = filter(t(table), b -> companies(me).contains(b.optString("companyid")) && p.test(b));
        l.sort(NEWEST_FIRST);
        for (JSONObject b : l) b.put("_devices", deviceNames(b));
        return l;
    }

    JSONObject own(JSONObject me, String table, String id) throws Exception {
        JSONObject b = need(table, id);
        if (!companies(me).contains(b.optString("companyid"))) throw new Fail(1, "无权查看该单据");
        return b;
    }

    /** Bill list filter: type 0 all, 1/2/3 = state 0/1/2, plus company, project and time range. */
    static boolean bill(JSONObject b, JSONObject q) throws Exception {
        int type = q.optInt("type");
        return (type == 0 || b.optInt("state") == type - 1) && filterBill(b, q);
    }

    static boolean filterBill(JSONObject b, JSONObject q) throws Exception {
        long st = q.optLong("starttime"), et = q.optLong("endtime"), t = b.optLong("time");
        return (q.optString("companyid").isEmpty() || q.optString("companyid").equals(b.optString("companyid")))
                && (q.optString("projectid").isEmpty() || q.optString("projectid").equals(b.optString("projectid")))
                && (st <= 0 || t >= st) && (et <= 0 || t <= et);
    }

    String deviceNames(JSONObject b) throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONArray a = arr(b, "devices");
        for (int i = 0; i < a.length(); i++) {
            JSONObject d = find("devices", a.optJSONObject(i) != null ? a.getJSONObject(i).optString("id") : a.optString(i));
            if (d != null) sb.append(sb.length() > 0 ? "、" : "").append(d.optString("name"));
        }
        return sb.toString();
    }

    static void flow(JSONObject b, String title, String content) throws Exception {
        b.getJSONArray("flows").put(new JSONObject().put("title", title).put("content", content).put("time", System.currentTimeMillis()));
    }

    /** A repair or purchase with names filled in: the detail form (lists copy from it). */
    JSONObject billOut(JSONObject b) throws Exception {
        boolean purchase = b.has("contact") || b.optString("code").startsWith("GX");
        JSONObject o = copy(b, "id", "code", "state", "time", "projectid", "appraise", "satisfaction", "opinion", "desc", "media", "contact", "phone", "remark");
        JSONObject p = find("projects", b.optString("projectid")), u = find("users", b.optString("userid"));
        if (p != null) o.put("project", p.optString("name")).put("booknumber", p.optString("booknumber")).put("company", company(p).optString("companyname"));
        o.put("name", u == null ? "" : u.optString("username")).put("appraise", b.optBoolean("appraise"));
        String names = deviceNames(b);
        o.put("title", names.isEmpty() ? (purchase ? "购需单" : "报修单") : names);
        JSONArray devs = new JSONArray(), in = arr(b, "devices");
        for (int i = 0; i < in.length(); i++) {
            JSONObject x = in.optJSONObject(i), d = find("devices", x != null ? x.optString("id") : in.optString(i));
            if (d == null) continue;
            JSONObject row = copy(d, "id", "name");
            devs.put(x != null ? row.put("count", x.optLong("count")) : row);
        }
        o.put("devices", devs);
        JSONArray flows = new JSONArray();
        for (JSONObject f : list(arr(b, "flows"))) flows.put(copy(f, "title", "content").put("time", fmt(f.optLong("time"))));
        String[] st = {"待处理", "处理中", "已处理"};
        String[] text = purchase ? new String[]{"您的购需已提交，等待处理", "您的购需正在处理中", b.optBoolean("appraise") ? "感谢您的评价" : "购需已处理，请评价"}
                : new String[]{"您的报修已提交，等待处理", "工程师正在处理", b.optBoolean("appraise") ? "感谢您的评价" : "报修已处理，请评价"};
        int s = Math.max(0, Math.min(2, b.optInt("state")));
        return o.put("flows", flows).put("remind", new JSONObject().put("title", st[s]).put("content", text[s]));
    }

    JSONObject serviceOut(JSONObject sv) throws Exception {
        boolean purchase = sv.optInt("type") == 1;
        JSONObject b = billOut(need(purchase ? "purchases" : "repairs", sv.optString("billid")));
        JSONObject u = find("users", sv.optString("userid"));
        JSONObject o = copy(sv, "id", "billid", "type", "summary", "media", "recordmedia");
        return o.put("code", b.optString("code")).put("company", b.optString("company")).put("project", b.optString("project"))
                .put("booknumber", b.optString("booknumber")).put("time", fmt(sv.optLong("time")))
                .put("name", u == null ? "" : u.optString("username")).put("title", (purchase ? "购需单 " : "报修单 ") + b.optString("code"))
                .put("documents", docFiles(sv.optJSONArray("documents")));
    }

    List<JSONObject> sysmsgs(JSONObject me) throws Exception {
        return filter(t("sysmsgs"), m -> companies(me).contains(m.optString("companyid")));
    }

    boolean read(JSONObject me, JSONObject m) throws Exception {
        return has(arr(m, "readby"), me.optString("id"));
    }

    int unread(JSONObject me) throws Exception {
        return filter(sysmsgs(me), m -> !read(me, m)).size();
    }

    static String from(JSONObject m) throws Exception {
        return obj(m, "from").optString("id");
    }

    static String to(JSONObject m) throws Exception {
        return obj(m, "to").optString("id");
    }

    static String text(JSONObject m) throws Exception {
        return m.optString("text") + obj(m, "file").optString("name");
    }

    /** The user's messages that pass p, by "projectid/peer", in time order. */
    Map<String, List<JSONObject>> conversations(JSONObject me, P p) throws Exception {
        String uid = me.getString("id");
        Map<String, List<JSONObject>> convs = new LinkedHashMap<>();
        List<JSONObject> all = filter(t("messages"), m -> (from(m).equals(uid) || to(m).equals(uid)) && p.test(m));
        all.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("createtime")).thenComparingLong(m -> m.optLong("_seq")));
        for (JSONObject m : all)
            convs.computeIfAbsent(m.optString("projectid") + "/" + (from(m).equals(uid) ? to(m) : from(m)), k -> new ArrayList<>()).add(m);
        return convs;
    }

    JSONArray convArray(JSONObject me, Map<String, List<JSONObject>> convs) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> e : convs.entrySet()) {
            String k = e.getKey();
            a.put(new JSONObject().put("projectid", k.substring(0, k.indexOf('/')))
                    .put("id", k.substring(k.indexOf('/') + 1)).put("messages", array(e.getValue(), this::msgOut)));
        }
        return a;
    }

    JSONObject msgOut(JSONObject m) throws Exception {
        JSONObject o = new JSONObject(m.toString());
        o.remove("_seq");
        o.remove("_got");
        return o;
    }

    void push(String userId, JSONObject msg) throws Exception {
        BiConsumer<String, JSONObject> p = imPush;
        if (p != null) p.accept(userId, msg);
    }

    // ---- shared with the IM server ----

    /** The user id of a valid token, else null. */
    public synchronized String userOf(String token) throws Exception {
        return token == null ? null : tokens.get(token);
    }

    /** A copy of a user in the /mobile field names (userid, username, usertype, ...), else null. */
    public synchronized JSONObject user(String id) throws Exception {
        JSONObject u = find("users", id);
        return u == null ? null : userOut(u);
    }

    /** Stores a chat message (the JSON that the app sends and reads, see JSONParseUtils; "id" = fingerprint) as not yet delivered; a repeated id is ignored. */
    public synchronized void saveMessage(JSONObject body) throws Exception {
        if (first(t("messages"), m -> m.optString("id").equals(body.optString("id"))) != null) return;
        JSONObject m = new JSONObject(body.toString());
        if (!m.has("createtime")) m.put("createtime", System.currentTimeMillis());
        t("messages").add(m.put("_seq", ++seq).put("_got", false));
    }

    /** Marks a message as delivered live, so /chat/offline/list leaves it out. */
    public synchronized void delivered(String msgId) throws Exception {
        JSONObject m = first(t("messages"), x -> x.optString("id").equals(msgId));
        if (m != null) m.put("_got", true);
    }
}
