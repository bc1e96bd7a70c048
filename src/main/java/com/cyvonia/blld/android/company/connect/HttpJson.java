/*
 * Runs one prepared HttpPost and turns every outcome into a JSONObject that carries a retcode, so
 * callers handle errors by code instead of exceptions. The constructor attaches the login token as
 * the "token" header; the token lives in a static field, loaded lazily from PropertiesConfig and
 * written back there by setToekn. Each con() call builds a fresh client with a single-connection
 * manager and 20-second connect and read timeouts, then closes it.
 */
package com.cyvonia.blld.android.company.connect;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.HttpsConst;
import com.cyvonia.blld.android.company.commom.RetCode;
import com.cyvonia.blld.android.company.config.PropertiesConfig;
import com.cyvonia.blld.android.company.utils.StringUtil;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 发送请求并把返回解析为 JSONObject；请求头 "token" 带上当前登录凭证
 */
public class HttpJson implements RetCode {
    /**
     * Milliseconds, used for both the connect and the socket read timeout.
     */
    private static final int TIMEOUT = 20000;
    /**
     * Null means not yet loaded from the config file; an empty string means no token.
     */
    private static String token;

    /**
     * Created once when the class loads, so every caller gets the same object.
     */
    public static JSONObject err_noConnect = error(NoNetwork, "网络连接不可用，请检查网络");

    private HttpPost post;

    public HttpJson(HttpPost post) {
        this.post = post;
        // 构造时取 token，之后清空 token 不影响已建好的请求
        String t = getToken();
        // With no token the header is left off entirely.
        if (StringUtil.isNotEmpty(t)) {
            post.setHeader("token", t);
        }
    }

    public JSONObject con() {
        String body;
        try {
            CloseableHttpClient client = createClient();
            try {
                CloseableHttpResponse response = client.execute(post);
                // A reply with no entity leaves body null, which the empty check below reports as
                // no response.
                body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "utf-8");
            } finally {
                client.close();// 关闭 client 即关闭其连接与响应
            }
        } catch (Exception e) {
            // Every failure, timeouts included, comes back as IOEXCEPTION carrying the exception
            // message.
            return error(IOEXCEPTION, "网络请求失败：" + e.getMessage());
        }
        if (StringUtil.isEmpty(body)) {
            return error(IOEXCEPTION, "服务器无响应");
        }
        try {
            JSONObject json = new JSONObject(body);
            // A parsed reply without retcode is replaced by an error, so every object this method
            // returns has a retcode.
            if (!json.has("retcode")) {
                return error(NO_RETCODE, "返回数据缺少retcode");
            }
            return json;
        } catch (JSONException e) {
            return error(ParseErr, "数据解析错误");
        }
    }

    public static void setToekn(String t) {
        // Null is kept as an empty string, and the value is written to disk at once on the
        // caller's thread.
        token = t == null ? "" : t;
        new PropertiesConfig().saveProperty(BLApp.getInstance(), "token", token);
    }

    public static String getToken() {
        // Unsynchronised lazy load: two first calls may both read the file, but they read the same
        // value.
        if (token == null) {
            token = new PropertiesConfig().loadConfig(BLApp.getInstance()).getProperty("token", "");
        }
        return token;
    }

    private static JSONObject error(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("retcode", code);
            json.put("msg", msg);
        } catch (JSONException e) {
        }
        return json;
    }

    private static CloseableHttpClient createClient() {
        RegistryBuilder<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        // Without this the https scheme is unregistered, so an https request fails and con()
        // returns an IOEXCEPTION error.
        if (BLApp.getInstance().isRequestBySSLClient()) {
            registry.register(HttpsConst.HTTPS, new SslSocketFactory());
        }
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
        return HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(registry.build()))
                .setDefaultRequestConfig(config)
                .build();
    }

    /**
     * https：平台默认的 SSLSocketFactory（系统信任库），并校验主机名。不用 httpclient 的
     * SSLConnectionSocketFactory：Android 自带旧版 org.apache.http.conn.ssl 的类，它在那里无法初始化
     */
    private static class SslSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // The TCP connection is opened first, then TLS is laid over the same socket.
            Socket socket = super.connectSocket(connectTimeout, sock, host, remoteAddress, localAddress, context);
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // The final true makes closing the TLS socket close the TCP socket under it.
            SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
            SSLParameters params = ssl.getSSLParameters();
            // With "HTTPS" identification the handshake also checks that the certificate names the
            // host; without it only the certificate chain is checked.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            return ssl;
        }
    }
}
