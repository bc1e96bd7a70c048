/*
 * Plays the chat between the customer in the app and a staff user, who is u11 by default. The app
 * logs in through AppDriver against an in-process BackendServer. The staff side logs in to the
 * backend over HTTP and to the IM server over a plain socket that carries one JSON object per
 * line. A reader thread acks every qos line and queues all lines in peerIn. peerNext takes lines
 * from that queue by type, and peerSends wraps a body with project, sender and receiver into a
 * data frame that the server must ack. The app side is watched through the broadcasts collected in
 * got and through views found by id or text. setUp points the IM client at the server and resets
 * app-wide state, and tearDown undoes the static interval change and releases the client.
 */
package com.cyvonia.blld.android.company.module.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.*;
import android.content.*;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.file.activity.FileActivity;
import com.cyvonia.blld.android.company.file.activity.TextActivity;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.service.FileDownloadService;
import com.cyvonia.blld.android.company.file.service.FileUploadService;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.company.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.company.module.chat.activity.RecentActivity;
import com.cyvonia.blld.android.company.module.chat.core.ChatSendUtil;
import com.cyvonia.blld.android.company.module.chat.core.IMClientManager;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.module.main.activity.ServiceCenterActivity;
import com.cyvonia.blld.android.company.module.main.utils.LifecycleMonitor;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import net.x52im.mobileimsdk.android.ClientCoreSDK;
import java.util.concurrent.LinkedBlockingQueue;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubserver.BackendServer;

/** The chat jobs between the customer in the app and the staff user u11, played by a plain IM client here. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Started by AppDriver.server in setUp. Its IM port and base URL are used by imAt, peerLogin
     * and the download checks.
     */
    BackendServer server;
    /**
     * Chat-receive and offline-message broadcasts, in arrival order. Tests clear it before a new
     * login so that waiting for is_offlinemsg_success sees only the new sync.
     */
    final List<Intent> got = new ArrayList<>();
    /**
     * Replaced by each peerLogin and closed in tearDown.
     */
    private Socket peer;
    /**
     * Filled by the reader thread and drained on the test thread by peerNext, so it must be a
     * thread-safe queue.
     */
    private final LinkedBlockingQueue<JSONObject> peerIn = new LinkedBlockingQueue<>();
    /**
     * Set by peerLogin. peerId is the from of every frame peerSends builds.
     */
    String peerToken, peerId;

    @Before
    public void setUp() {
        server = AppDriver.server();
        // The IM client is rebuilt with the server's port, since the port is only known once the
        // server has started.
        imAt(server.imPort());
        // a new process: no activity started yet, no notification manager cached from an earlier one
        ReflectionHelpers.setField(LifecycleMonitor.getInstance(), "resumeActivityCount", 0);
        ReflectionHelpers.setStaticField(ChatUtils.class, "nm", null);
        BLApp app = BLApp.getInstance();
        // Audio and camera are granted along with storage, so the chat's tools need no permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        IntentFilter f = new IntentFilter("intent_filter_chat_receive");
        f.addAction("intent_filter_offlinemsg_receive");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
    }

    @After
    public void tearDown() throws Exception {
        // QOS_INTERVAL is static and one test lowers it to 100. Restoring it keeps later tests in
        // the same JVM from retrying that fast.
        ClientCoreSDK.QOS_INTERVAL = 5000;
        // The IM client is released so the next test's setUp starts from a fresh connection.
        IMClientManager.getInstance(BLApp.getInstance()).release();
        if (peer != null) peer.close();
    }

    /** Logs the customer in through the app's tasks; the IM login and the first sync follow. */
    void loginApp() {
        loginApp("customer");
    }

    private void loginApp(String name) {
        AppDriver.login(name, "123456");
        // The app's login counts as finished once an is_offlinemsg_success broadcast arrives,
        // within 15000 ms.
        AppDriver.pump(() -> got.stream().anyMatch(i -> i.getBooleanExtra("is_offlinemsg_success", false)), 15000);
    }

    /**
     * Any failure, whether connecting, an HTTP error or a body that is not JSON, is rethrown as an
     * AssertionError so the calling test fails at the call. A null token sends no token header,
     * which is how the staff login is made.
     */
    static JSONObject post(String path, String body, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppDriver.server().baseUrl() + path).openConnection();
            c.setDoOutput(true);
            if (token != null) c.setRequestProperty("token", token);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void peerLogin() throws Exception {
        peerLogin("zhanggong", "u11");
    }

    /** Logs a staff user in to the backend and to the IM server over a plain socket; acks what comes. */
    private void peerLogin(String name, String id) throws Exception {
        // Closing the old socket ends its reader thread's loop, so only one thread feeds peerIn at
        // a time.
        if (peer != null) peer.close();
        peerId = id;
        peerToken = post("/web/login", "{\"auth\":{\"name\":\"" + name + "\",\"pwd\":\"123456\"}}", null).getString("token");
        peer = new Socket("127.0.0.1", server.imPort());
        // The thread keeps its own socket, so a later peerLogin that replaces peer does not
        // redirect it.
        Socket s = peer;
        new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String l; (l = in.readLine()) != null; ) {
                    JSONObject m = new JSONObject(l);
                    // The ack echoes the line's fp before the line is queued, so the server sees
                    // the receipt even if no test reads the line.
                    if (m.optBoolean("qos")) peerWrite(new JSONObject().put("type", "ack").put("fp", m.getString("fp")));
                    peerIn.add(m);
                }
            } catch (Exception ignored) {
            }
        }).start();
        // The IM login uses the token from the HTTP login, and the server's login reply must carry
        // code 0.
        peerWrite(new JSONObject().put("type", "login").put("userId", id).put("token", peerToken));
        assertEquals(0, peerNext("login").getInt("code"));
    }

    /**
     * Both the reader thread, for acks, and the test thread write on the socket. Synchronizing
     * keeps each line whole. The writer is flushed but not closed, because closing it would close
     * the socket's stream.
     */
    private synchronized void peerWrite(JSONObject m) throws Exception {
        Writer w = new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8);
        w.write(m + "\n");
        w.flush();
    }

    /** The next line of this type that reaches u11, while the app runs. */
    JSONObject peerNext(String type) {
        // The one-element array carries the found line out of the lambda.
        JSONObject[] m = {null};
        AppDriver.pump(() -> {
            while ((m[0] = peerIn.poll()) != null) if (m[0].optString("type").equals(type)) return true;
            return false;
        }, 15000);
        return m[0];
    }

    String peerSays(String text) throws Exception {
        // By default the message goes to project p1 and customer u1.
        return peerSays("p1", "u1", text);
    }

    /** The peer sends a text in a project to a customer. */
    private String peerSays(String project, String to, String text) throws Exception {
        // Type 0 in the body carries a plain text.
        return peerSends(project, to, new JSONObject().put("type", 0).put("text", text));
    }

    /** The peer sends a message (type and its fields in m) in a project to a customer. */
    String peerSends(String project, String to, JSONObject m) throws Exception {
        // One random UUID serves as the message id in the body and as the frame's fp, which the
        // ack must echo.
        String fp = UUID.randomUUID().toString();
        JSONObject body = m.put("projectid", project).put("id", fp).put("createtime", System.currentTimeMillis())
                .put("to", new JSONObject().put("id", to).put("type", "customer")).put("from", new JSONObject().put("id", peerId).put("type", "staff"));
        // content is the JSON text of an object with kind 0 and the body. qos true makes the
        // server ack it.
        peerWrite(new JSONObject().put("type", "data").put("fp", fp).put("from", peerId).put("to", to)
                .put("content", new JSONObject().put("kind", 0).put("body", body).toString()).put("typeu", -1).put("qos", true));
        // Waiting for the ack makes sure the server has taken the message before the test goes on.
        assertEquals(fp, peerNext("ack").getString("fp"));
        return fp;
    }

    boolean kind(int k) {
        // Missing extras read as -1, so only broadcasts that carry this exact kind count.
        return got.stream().anyMatch(i -> i.getIntExtra("chat_receive_kind", -1) == k);
    }

    /** The conversation list, as the home page's function 6 opens it; its first row opens the chat. */
    Activity openChat() {
        Activity recent = AppDriver.launch(new Intent(BLApp.getInstance(), RecentActivity.class));
        // findViewById returns the first item_left_lay in the tree, which is the top row.
        recent.findViewById(R.id.item_left_lay).performClick();
        return AppDriver.follow(recent, 5000);
    }

    @Test
    public void recentListShowsTheConversationAndOpensTheChat() throws Exception {
        loginApp();
        peerLogin();
        peerSays("明天上午九点到现场");
        AppDriver.pump(() -> kind(0), 10000);
        // A controller is kept for this list so the list can be paused, stopped and resumed later
        // in the test.
        ActivityController<RecentActivity> rc = Robolectric.buildActivity(RecentActivity.class).setup();
        Activity recent = rc.get();
        String t = AppDriver.texts(recent);
        // newest first: unread badge, time, name, project, last message
        assertTrue(t, t.matches("(?s)客户消息\n\n[1-9]\\d*\n\\d\\d:\\d\\d\n张工\nLH-2025-001 1号连铸机改造项目\n明天上午九点到现场\n"
                + ".*李经理\nLH-2026-007 2号高炉炉顶设备\n布料器备件报价已发您邮箱，请查收。\n.*"));
        // Tapping the top row, the newest conversation, opens its chat.
        recent.findViewById(R.id.item_left_lay).performClick();
        Activity chat = AppDriver.follow(recent, 5000);
        AppDriver.pump(() -> AppDriver.texts(chat).contains("明天上午九点到现场"), 5000);
        String c = AppDriver.texts(chat);
        // The chat's first text is the project name from the row.
        assertTrue(c, c.startsWith("1号连铸机改造项目\n"));
        // marked read here and on the server
        AppDriver.pump(() -> kind(1), 5000);
        String all = post("/chat/msgs/list", "{}", HttpJson.getToken()).toString();  // the newest of its conversation
        // [^\[\]]*? keeps the match inside one object, and the following }] requires that object
        // to be the last one in its array, the newest message.
        assertTrue(all, all.matches("(?s).*\"text\":\"明天上午九点到现场\"[^\\[\\]]*?\"read\":true}].*"));
        chat.finish();  // back to the list
        // Cycling the controller through stop and restart makes the list reload on resume. The
        // pattern below then has no badge line between the header and the time.
        rc.pause().stop().restart().start().resume();
        AppDriver.pump(() -> AppDriver.texts(recent).matches("(?s)客户消息\n\n\\d\\d:\\d\\d\n张工\n.*"), 5000);
    }

    @Test
    public void sendsTextWithAFaceAndReceivesTheAnswer() throws Exception {
        loginApp();
        peerLogin();
        peerSays("请问备件何时需要");
        AppDriver.pump(() -> kind(0), 10000);
        Activity chat = openChat();
        EditText et = chat.findViewById(R.id.msg_et);
        // Text of blanks only is refused with a toast.
        et.setText("  ");
        chat.findViewById(R.id.send_btn).performClick();
        AppDriver.pump(() -> "消息不能为空".equals(ShadowToast.getTextOfLatestToast()), 5000);
        et.setText("备件何时到货]");
        chat.findViewById(R.id.face_btn).performClick();
        // face_ll's first child is the pager, and the pager's first child is a grid of faces once
        // it has been filled.
        ViewGroup pager = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.face_ll)).getChildAt(0);
        AppDriver.pump(() -> pager.getChildCount() > 0, 5000);
        GridView faces = (GridView) pager.getChildAt(0);
        // The caret is moved to the end, so the delete key and the face act on the end of the
        // text.
        et.setSelection(et.length());
        shadowOf(faces).performItemClick(ChatUtils.NUM);  // the delete key: a ']' without '[' goes alone
        assertEquals("备件何时到货", et.getText().toString());
        // Face 0 is inserted as [流汗] at the caret.
        shadowOf(faces).performItemClick(0);
        assertEquals("备件何时到货[流汗]", et.getText().toString());
        // dragging the list closes the face panel
        View list = chat.findViewById(R.id.listview);
        // A 200-pixel downward drag at x=150 on the message list, sent as down, two moves and up.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}})
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, e[0], 150, e[1], 0));
        assertEquals(View.GONE, chat.findViewById(R.id.face_ll).getVisibility());
        chat.findViewById(R.id.send_btn).performClick();
        // The frame that reaches u11 carries the text as typed, with the face's brackets, and the
        // peer as receiver.
        JSONObject body = new JSONObject(peerNext("data").getString("content")).getJSONObject("body");
        assertEquals("备件何时到货[流汗]", body.getString("text"));
        assertEquals("u11", body.getJSONObject("to").getString("id"));
        // The test waits for a kind 1000 broadcast before checking the sent row.
        AppDriver.pump(() -> kind(1000), 10000);
        View row = row(chat, "备件何时到货");
        // With the send acked, the row shows neither the spinner nor the warning.
        assertEquals(View.GONE, row.findViewById(R.id.chat_right_msg_progressbar).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chat_right_net_warning).getVisibility());
        peerSays("下周一到货");
        AppDriver.pump(() -> AppDriver.texts(chat).contains("下周一到货"), 10000);
    }

    @Test
    public void aMessageWithoutReceiptFailsAndATapSendsItAgain() throws Exception {
        loginApp();
        peerLogin();
        peerSays("图纸收到了吗");
        AppDriver.pump(() -> kind(0), 10000);
        Activity chat = openChat();
        // the IM server can't be reached: nothing is acked, the client gives up after its retries
        ServerSocket dead = new ServerSocket(0);
        // Binding port 0 and closing the socket leaves a port the system has just handed out, with
        // nothing listening on it.
        dead.close();
        imAt(dead.getLocalPort());
        // Retries of 100 ms make the client give up within the pump's limit. tearDown restores the
        // interval.
        ClientCoreSDK.QOS_INTERVAL = 100;
        ((EditText) chat.findViewById(R.id.msg_et)).setText("收到了");
        chat.findViewById(R.id.send_btn).performClick();
        View warning = row(chat, "收到了").findViewById(R.id.chat_right_net_warning);
        AppDriver.pump(() -> warning.getVisibility() == View.VISIBLE, 10000);
        // The client goes back to the real server and logs in again. got is cleared so the wait
        // sees only this login's sync.
        imAt(server.imPort());
        got.clear();
        ChatSendUtil.login(null);
        AppDriver.pump(() -> got.stream().anyMatch(i -> i.getBooleanExtra("is_offlinemsg_success", false)), 10000);
        // Tapping the warning sends the message again over the restored link.
        row(chat, "收到了").findViewById(R.id.chat_right_net_warning).performClick();
        assertEquals("收到了", new JSONObject(peerNext("data").getString("content")).getJSONObject("body").getString("text"));
        // The row is looked up again each time, because the list may have rebuilt its views after
        // the resend.
        AppDriver.pump(() -> row(chat, "收到了").findViewById(R.id.chat_right_net_warning).getVisibility() == View.GONE
                && row(chat, "收到了").findViewById(R.id.chat_right_msg_progressbar).getVisibility() == View.GONE, 10000);
    }

    @Test
    public void offlineMessagesComeOnTheNextLoginAndAreAcked() throws Exception {
        loginApp("newcomer");
        imAt(server.imPort());  // the app is offline
        // u12 writes to customer u2 in project p2 while the app has no live link.
        peerLogin("lijingli", "u12");
        peerSays("p2", "u2", "除鳞泵巡检报告已上传");
        got.clear();
        // The next IM login brings the stored message in with the sync.
        ChatSendUtil.login(null);
        AppDriver.pump(() -> got.stream().anyMatch(i -> i.getBooleanExtra("is_offlinemsg_success", false)), 10000);
        // The server's offline list for this user empties once the app has acked what it fetched.
        AppDriver.pump(() -> post("/chat/offline/list", "{}", HttpJson.getToken()).optJSONArray("list").length() == 0, 10000);
        // a live message from another unknown sender: its user is looked up and it is reported too
        peerLogin();
        peerSays("p2", "u2", "下周安排复检");
        AppDriver.pump(() -> kind(0), 10000);
        Activity recent = AppDriver.launch(new Intent(BLApp.getInstance(), RecentActivity.class));
        // 张工's live message sorts above 李经理's offline one in the list.
        AppDriver.pump(() -> AppDriver.texts(recent).matches("(?s).*张工\nLH-2025-002 热轧线除鳞系统\n下周安排复检\n.*李经理\n.*除鳞泵巡检报告已上传\n.*"), 10000);
    }

    @Test
    public void theServerClosesAProjectsChatAndLogsTheLinkOut() throws Exception {
        loginApp();
        peerLogin();
        peerSays("本项目改由李经理负责");
        AppDriver.pump(() -> kind(0), 10000);
        Activity chat = openChat();
        // The server pushes kind 3 for project p1 straight to u1, without the peer.
        server.im.send("u1", new JSONObject().put("kind", 3).put("body", new JSONObject().put("projectid", "p1")));
        AppDriver.pump(() -> dialogSays("您已不是当前项目的客服，无法继续会话"), 10000);
        // Confirming the dialog closes the chat.
        ShadowDialog.getLatestDialog().findViewById(R.id.corner_dialog_positive).performClick();
        assertTrue(chat.isFinishing());
        Activity recent = AppDriver.launch(new Intent(BLApp.getInstance(), RecentActivity.class));
        // The project's conversation with 张工 leaves the list.
        AppDriver.pump(() -> !AppDriver.texts(recent).contains("张工"), 10000);
        // the customer logs in on another device: this link is logged out and the app asks for a login
        Activity chat2 = openChat();
        // The peer logs in as the app's own account, u1, which triggers the other-device dialog.
        peerLogin("customer", "u1");
        AppDriver.pump(() -> dialogSays("您的账号已在其他设备登录"), 10000);
        // The app's HTTP token is emptied.
        assertEquals("", HttpJson.getToken());
    }

    @Test
    public void aMessageInTheBackgroundIsNotifiedAndTheTapOpensTheChat() throws Exception {
        loginApp();
        peerLogin();
        // Paused and stopped, no activity of the app is resumed. setUp resets the count this
        // depends on.
        Robolectric.buildActivity(RecentActivity.class).setup().pause().stop();  // the user leaves the app
        peerSays("设备已到厂，请安排卸货");
        NotificationManager nm = (NotificationManager) BLApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        AppDriver.pump(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        peerLogin("lijingli", "u12");  // then another sender: the first notification still opens its own chat
        peerSays("p1", "u1", "报价单已更新");
        AppDriver.pump(() -> shadowOf(nm).getAllNotifications().size() == 2, 10000);
        assertEquals("张工", shadowOf(n).getContentTitle().toString());
        assertEquals("设备已到厂，请安排卸货", shadowOf(n).getContentText().toString());
        // The notification's channel must be at default importance or higher.
        assertTrue(nm.getNotificationChannel(n.getChannelId()).getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);  // it sounds
        // The intent saved in the first notification's PendingIntent is launched as a tap would
        // launch it.
        Activity chat = AppDriver.launch(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(chat instanceof ChatActivity);
        AppDriver.pump(() -> AppDriver.texts(chat).contains("设备已到厂，请安排卸货"), 10000);
    }

    @Test
    public void theServiceCentreTileShowsTheUnreadSumOfTheList() throws Exception {
        loginApp();
        peerLogin();
        peerSays("新报价单已发出");
        AppDriver.pump(() -> kind(0), 10000);
        Activity sc = AppDriver.launch(new Intent(BLApp.getInstance(), ServiceCenterActivity.class));
        // The tile is found by its label. The search then climbs parents until a view holds the
        // red dot.
        TextView tile = find(sc.getWindow().getDecorView(), TextView.class, "客户消息");
        View item = (View) tile.getParent();
        while (item.findViewById(R.id.red_dot_host) == null) item = (View) item.getParent();
        TextView badge = item.findViewById(R.id.red_dot_host);
        AppDriver.pump(() -> badge.getVisibility() == View.VISIBLE, 10000);
        clickText(sc, "客户消息");
        Activity recent = AppDriver.follow(sc, 5000);
        ListView list = find(recent.getWindow().getDecorView(), ListView.class);
        int[] sum = {0};
        // Only rows the list has laid out are summed, and hidden counts are skipped. The pump
        // repeats until the sum is above zero.
        AppDriver.pump(() -> {
            sum[0] = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView c = list.getChildAt(i).findViewById(R.id.count_tv);
                if (c.getVisibility() == View.VISIBLE) sum[0] += Integer.parseInt(c.getText().toString());
            }
            return sum[0] > 0;
        }, 5000);
        // The tile's badge must show the same sum as the list's rows.
        assertEquals(String.valueOf(sum[0]), badge.getText().toString());
    }

    /** The chat's more menu, from the title bar's right icon. */
    private Activity more(String says) throws Exception {
        // Full setup for the menu tests: log in, receive one message, open its chat, tap the title
        // bar's right icon and follow to the screen it opens.
        loginApp();
        peerLogin();
        peerSays(says);
        AppDriver.pump(() -> kind(0), 10000);
        Activity chat = openChat();
        chat.findViewById(R.id.title_right_icon).performClick();
        return AppDriver.follow(chat, 5000);
    }

    @Test
    public void contactDetailsFromTheMoreMenu() throws Exception {
        Activity more = more("您好");
        clickText(more, "用户信息");
        Activity user = AppDriver.follow(more, 5000);
        AppDriver.pump(() -> AppDriver.texts(user).contains("售后工程师"), 10000);
        String t = AppDriver.texts(user);
        // The details screen shows project, name, role and phone in that order.
        assertTrue(t, t.matches("(?s).*1号连铸机改造项目.*张工.*售后工程师.*13900000011.*"));
    }

    @Test
    public void theAvatarInTheListOpensTheContactDetails() throws Exception {
        loginApp();
        Activity recent = AppDriver.launch(new Intent(BLApp.getInstance(), RecentActivity.class));
        // The top row's name, which the details screen must repeat.
        String name = ((TextView) recent.findViewById(R.id.name_tv)).getText().toString();
        recent.findViewById(R.id.header_icon).performClick();
        Activity user = AppDriver.follow(recent, 5000);
        // Either seeded staff phone is accepted, ending in 11 or 12, since the top row's sender
        // depends on the data.
        AppDriver.pump(() -> AppDriver.texts(user).matches("(?s).*姓名\n" + name + "\n.*1390000001[12].*"), 10000);
    }

    @Test
    public void historySearchFindsTheKeyword() throws Exception {
        Activity more = more("液压站说明书第3页");
        clickText(more, "消息记录");
        Activity history = AppDriver.follow(more, 5000);
        ListView list = find(history.getWindow().getDecorView(), ListView.class);
        // At least five records must show before the search, and n keeps that count for
        // comparison.
        AppDriver.pump(() -> rows(list) >= 5, 10000);
        int n = rows(list);
        EditText box = find(history.getWindow().getDecorView(), EditText.class);
        box.setText("说明书");
        // The search runs from the keyboard's search action, not from a button.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.pump(() -> rows(list) < n, 10000);
        String t = AppDriver.texts(history);
        // A file message whose name contains the keyword is found as well, and a record without it
        // is gone.
        assertTrue(t, t.contains("液压站说明书第3页") && t.contains("结晶器振动装置使用说明书.txt") && !t.contains("谢谢"));
    }

    static int rows(ListView l) {
        // Header and footer rows are not records. With 7 adapter items, one header and one footer,
        // this gives 5.
        return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    /** Clicks the nearest clickable view around the text. */
    private static void clickText(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), TextView.class, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static <T extends View> T find(View v, Class<T> type, String... text) {
        // A depth-first search in child order that returns the first match. A given text is
        // compared exactly against the first string passed, which needs type to be a TextView
        // kind.
        if (type.isInstance(v) && (text.length == 0 || ((TextView) v).getText().toString().equals(text[0]))) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    private static boolean dialogSays(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and it must be showing with exactly this content
        // text.
        return d != null && d.isShowing() && ((TextView) d.findViewById(R.id.corner_dialog_content)).getText().toString().equals(text);
    }

    @Test
    public void aFilePickedFromThePhoneIsUploadedThenSent() throws Exception {
        loginApp();
        peerLogin();
        peerSays("请把巡检记录发我");
        AppDriver.pump(() -> kind(0), 10000);
        Activity chat = openChat();
        chat.findViewById(R.id.other_add_btn).performClick();
        GridView tools = find(chat.findViewById(R.id.chat_tool_ll), GridView.class);
        AppDriver.pump(() -> tools.getChildCount() > 2, 5000);
        // The third tool of the grid, index 2, starts FileActivity for a result.
        tools.getChildAt(2).findViewById(R.id.chat_tool_iv).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(FileActivity.class.getName(), pick.intent.getComponent().getClassName());
        // the picker hands back a file of the phone
        File f = new File(chat.getFilesDir(), "巡检记录.txt");
        Files.write(f.toPath(), "1号机振动正常".getBytes(StandardCharsets.UTF_8));
        FileBean fb = new FileBean(f.getName(), f.length());
        fb.setPath(f.getPath());
        ArrayList<FileBean> files = new ArrayList<>(List.of(fb));
        // The result is handed back in extra_file_list as the picker would return it.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("extra_file_list", files));
        Intent upload = shadowOf(BLApp.getInstance()).getNextStartedService();
        // Robolectric records started services without running them, so the recorded upload intent
        // is run here by hand.
        Robolectric.buildService(FileUploadService.class, upload).create().startCommand(0, 1);
        JSONObject body = new JSONObject(peerNext("data").getString("content")).getJSONObject("body");
        // A file message arrives with type 4, the file's name and the fileid the server assigned.
        assertEquals(4, body.getInt("type"));
        assertEquals("巡检记录.txt", body.getJSONObject("file").getString("name"));
        String id = body.getJSONObject("file").getString("fileid");
        // The server's copy under that fileid holds the bytes of the phone's file.
        assertEquals("1号机振动正常", new String(new URL(server.baseUrl() + "/files/" + id).openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aPictureAFileAndARepairCardOpenFromTheChat() throws Exception {
        loginApp();
        peerLogin();
        got.clear();
        // Three messages in order: type 1, a picture by fileid; type 4, a file; and type 5, a
        // repair bill card. got was cleared so each counts once.
        peerSends("p1", "u1", new JSONObject().put("type", 1).put("fileid", "f2"));
        peerSends("p1", "u1", new JSONObject().put("type", 4).put("file", new JSONObject().put("fileid", "f12").put("name", "高压除鳞泵维保手册.txt").put("size", 60)));
        peerSends("p1", "u1", new JSONObject().put("type", 5).put("bill", new JSONObject().put("type", 0).put("recordid", "r2")
                .put("code", "BX1002").put("name", "除鳞泵报修").put("time", System.currentTimeMillis())));
        AppDriver.pump(() -> got.stream().filter(i -> i.getIntExtra("chat_receive_kind", -1) == 0).count() >= 3, 10000);
        Activity chat = openChat();
        ListView list = chat.findViewById(R.id.listview);
        // Footers are left out. The card is the last row, the file is one above it and the picture
        // is two above.
        int last = list.getAdapter().getCount() - 1 - list.getFooterViewsCount();
        at(list, last - 2).findViewById(R.id.chat_left_msg_pic).performClick();
        Intent gallery = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        at(list, last).findViewById(R.id.chat_left_msg_layout).performClick();
        Intent detail = shadowOf(chat).getNextStartedActivity();
        assertEquals(RepairDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The card opens the repair detail with the bill's recordid.
        assertEquals("r2", detail.getStringExtra("id"));
        // a file is downloaded first, then opened
        View file = at(list, last - 1).findViewById(R.id.chat_left_msg_layout);
        file.performClick();
        Intent down = shadowOf(BLApp.getInstance()).getNextStartedService();
        // The first tap on a file only starts the download service, which is run by hand as for
        // uploads.
        Robolectric.buildService(FileDownloadService.class, down).create().startCommand(0, 1);
        byte[] want = new URL(server.baseUrl() + "/files/f12").openStream().readAllBytes();
        // The local name is built by FileUtils from the ossid and the file name.
        File got = new File(FileUtils.getImagePath(), FileUtils.getFileNameByOssid("f12", "高压除鳞泵维保手册.txt"));
        AppDriver.pump(() -> got.length() == want.length, 10000);  // downloaded
        // A second tap, once the file is on disk, opens it instead of downloading it again.
        file.performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(TextActivity.class.getName(), open.getComponent().getClassName());
        // The viewer gets the folder and name separately, and together they must point at the
        // downloaded file.
        assertEquals(got, new File(open.getStringExtra("filepath"), open.getStringExtra("filename")));
        assertArrayEquals(want, Files.readAllBytes(got.toPath()));
    }

    /** The row of the list at this position, as the list shows it. */
    static View at(ListView list, int pos) {
        // Built fresh through the adapter, so rows outside the laid-out ones can be reached too.
        return list.getAdapter().getView(pos, null, list);
    }

    static void imAt(int port) {
        // IM_PORT is static, so the new port is read when the client is initialized again after
        // the release.
        IMClientManager.IM_PORT = port;
        IMClientManager.getInstance(BLApp.getInstance()).release();
        IMClientManager.getInstance(BLApp.getInstance()).initMobileIMSDK();
    }

    /** The row of my message that shows this text. */
    private static View row(Activity chat, String text) {
        ListView list = chat.findViewById(R.id.listview);
        View[] r = {null};
        AppDriver.pump(() -> {
            // Only rows the list has laid out are searched, and only the right-hand, sent-message
            // views of those rows.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView tv = list.getChildAt(i).findViewById(R.id.chat_right_msg_tv);
                if (tv != null && tv.getText().toString().contains(text)) return (r[0] = list.getChildAt(i)) != null;
            }
            return false;
        }, 5000);
        return r[0];
    }
}
