/*
 * Tests the app's receivers and bridge activities for the JPush, Xiaomi, Meizu and Huawei push
 * SDKs and the OPPO bridge. For registration, each receiver uploads its device id with a brand to
 * the stub BackendServer, and the test reads the server's private db map by reflection. For
 * clicks, a receiver or bridge sets BLApp's click flag and starts BLActivity in a new task with
 * the notification type. The test checks that start in clicked and then hands the intent to a
 * running BLActivity, whose next started activity shows the routing. One test resolves each push
 * action through the manifest.
 */
package com.cyvonia.blld.android.company.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import cn.jpush.android.api.NotificationMessage;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.company.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.company.module.repair.activity.RepairDetailActivity;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import stubserver.BackendServer;

/** Push: each service's receiver uploads its push id; a notification click opens the main screen, which routes by type. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * The same stub server that receives uploads; stored() locks on it and reads its fields.
     */
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void eachReceiverUploadsItsPushIdWithItsBrand() throws Exception {
        // A suffix unique to this run, so stored() counts only ids sent here and ignores rows left
        // by other tests.
        String n = "-" + System.nanoTime();
        HWPushMessageReceiver hw = Robolectric.buildService(HWPushMessageReceiver.class).create().get();
        // An empty Huawei token and an empty JPush id come first; they must not displace the real
        // ids sent later.
        hw.onNewToken("");
        new JGPushMessageReceiver().onRegister(app, "");
        // A failed register (nonzero result code) and a set-alias command both carry ids with the
        // suffix; the exact set below proves neither is uploaded.
        new MiPushMessageReceiver().onReceiveRegisterResult(app, new MiPushCommandMessage("register", Arrays.asList("mifail" + n), 70000001L, "fail"));
        new MiPushMessageReceiver().onReceiveRegisterResult(app, new MiPushCommandMessage("set-alias", Arrays.asList("mialias" + n), 0L, null));
        hw.onNewToken("hwtoken" + n);
        new JGPushMessageReceiver().onRegister(app, "jgid" + n);
        new MZPushMessageReceiver().onRegisterStatus(app, new RegisterStatus("mzid" + n));
        new MiPushMessageReceiver().onReceiveRegisterResult(app, new MiPushCommandMessage("register", Arrays.asList("miid" + n), 0L, null));
        TreeSet<String> stored = new TreeSet<>();
        // Uploads are asynchronous, so the poll waits until four suffixed rows exist before the
        // exact check.
        AppDriver.pump(() -> stored(n, stored).size() >= 4, 10000);
        // TreeSet orders entries by text, so the brands appear as hw, jg, mi, mz whatever order
        // the uploads arrived in.
        assertEquals("[hw:hwtoken" + n + ", jg:jgid" + n + ", mi:miid" + n + ", mz:mzid" + n + "]", stored.toString());
    }

    @Test
    public void aJPushClickOfType2OpensTheSystemMessages() throws Exception {
        AppDriver.login("customer", "123456");
        NotificationMessage m = new NotificationMessage();
        // JPush delivers the type inside a JSON string of notification extras.
        m.notificationExtras = "{\"type\":2}";
        new JGPushMessageReceiver().onNotifyMessageOpened(app, m);
        Intent main = clicked(2);
        // Launching the main screen with type 2 makes it start the message screen, which follow
        // returns.
        Activity next = AppDriver.follow(AppDriver.launch(main), 10000);
        assertTrue(next instanceof MessageFragmentActivity);
    }

    @Test
    public void eachServicesClickRoutesByType() throws Exception {
        AppDriver.login("customer", "123456");
        // from_splash marks the main screen as started normally; the activities it starts are
        // cleared so that only click-driven starts remain.
        ActivityController<BLActivity> bl = Robolectric.buildActivity(BLActivity.class, new Intent().putExtra("from_splash", true)).setup();
        shadowOf(app).clearNextStartedActivities();

        new MiPushMessageReceiver().onNotificationMessageClicked(app, new MiPushMessage("{\"type\":3,\"id\":\"r1\"}"));
        // newIntent gives the click's intent to the running main screen, as a second start of the
        // same activity would.
        bl.newIntent(clicked(3));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(RepairDetailActivity.class.getName(), open.getComponent().getClassName());
        // Type 3 opens the repair record, and type 4 below opens the purchase record, each with
        // the JSON id and a function name.
        assertEquals("r1|repair", open.getStringExtra("id") + "|" + open.getStringExtra("function"));

        new MZPushMessageReceiver().onNotificationClicked(app, new MzPushMessage("{\"type\":4,\"id\":\"p1\"}"));
        bl.newIntent(clicked(4));
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("p1|purchase", open.getStringExtra("id") + "|" + open.getStringExtra("function"));

        String json = "{\"type\":7,\"id\":\"p2\",\"userid\":\"u11\",\"usertype\":\"staff\"}";
        // The Huawei bridge reads the same JSON from the url query parameter of a blldpush VIEW
        // link.
        Robolectric.buildActivity(HWPushBridgeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("blldpush://com.cyvonia.blld.android.company/notify?url=" + json))).setup();
        bl.newIntent(clicked(7));
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        Conversation c = (Conversation) open.getSerializableExtra("data");
        // Type 7 opens chat with a Conversation built from id, userid and usertype, and marks the
        // start as coming from a push.
        assertEquals("p2 u11 staff true", c.projectId + " " + c.userId + " " + c.userType + " " + open.getBooleanExtra("ispush", false));

        // OPPO hands the fields over as extras; a repair push without its record id opens nothing
        Robolectric.buildActivity(OPPOPushBridgeActivity.class, new Intent().putExtra("type", "3").putExtra("id", "")).setup();
        bl.newIntent(clicked(3));
        // The OPPO fields arrive as string extras; with an empty id the main screen starts
        // nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aClickWithoutJsonOpensNothing() {
        // A known value, checked at the end to show these calls leave pushId untouched.
        BLApp.getInstance().pushId = "before";
        NotificationMessage m = new NotificationMessage();
        // Extras that are not JSON start nothing, and a Xiaomi message that merely arrives is not
        // a click.
        m.notificationExtras = "type=2";
        new JGPushMessageReceiver().onNotifyMessageOpened(app, m);
        new MiPushMessageReceiver().onNotificationMessageArrived(app, new MiPushMessage("{\"type\":2}"));
        // Posted work runs first, so a late start would still be caught by the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("before", BLApp.getInstance().pushId);
        // Neither call sets the click flag.
        assertFalse(BLApp.getInstance().getIsClickNotice());
    }

    @Test
    public void theManifestTakesWhatTheServicesSend() {
        PackageManager pm = app.getPackageManager();
        String pkg = app.getPackageName();
        // JPush's broadcast must carry the app package as its category to reach the receiver, as
        // must the Meizu actions below.
        assertEquals(JGPushMessageReceiver.class.getName(), receiver(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(pkg)));
        for (String a : new String[] {"RECEIVE_MESSAGE", "MESSAGE_ARRIVED", "ERROR"}) {
            assertEquals(MiPushMessageReceiver.class.getName(), receiver(new Intent("com.xiaomi.mipush." + a)));
        }
        for (String a : new String[] {"com.meizu.flyme.push.intent.MESSAGE", "com.meizu.flyme.push.intent.REGISTER.FEEDBACK",
                "com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK", "com.meizu.c2dm.intent.REGISTRATION", "com.meizu.c2dm.intent.RECEIVE"}) {
            assertEquals(MZPushMessageReceiver.class.getName(), receiver(new Intent(a).addCategory(pkg)));
        }
        // The Huawei class is matched as a service for the messaging event action, not as a
        // broadcast receiver.
        assertEquals(HWPushMessageReceiver.class.getName(),
                pm.queryIntentServices(new Intent("com.huawei.push.action.MESSAGING_EVENT").setPackage(pkg), 0).get(0).serviceInfo.name);
        assertEquals(JPushService.class.getName(),
                pm.queryIntentServices(new Intent("cn.jiguang.user.service.action").setPackage(pkg), 0).get(0).serviceInfo.name);
        for (Class<?> bridge : new Class<?>[] {HWPushBridgeActivity.class, OPPOPushBridgeActivity.class}) {
            // Both bridges must be exported, or other apps could not start them.
            assertTrue(pm.resolveActivity(new Intent(app, bridge), 0).activityInfo.exported);
        }
    }

    private String receiver(Intent intent) {
        // Limits the query to this package and returns the first receiver that matches.
        return app.getPackageManager().queryBroadcastReceivers(intent.setPackage(app.getPackageName()), 0).get(0).activityInfo.name;
    }

    /** The main screen as the click started it: a new task, the notification type; BLApp told of the click. */
    private Intent clicked(int type) {
        // Idling runs posted work so the start and the flag are in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BLApp.getInstance().getIsClickNotice());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(BLActivity.class.getName(), main.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Returns 0 if the extra is missing, which matches none of the tested types.
        assertEquals(type, main.getIntExtra("notification", 0));
        return main;
    }

    private TreeSet<String> stored(String n, TreeSet<String> out) {
        // Reads the rows under the server object's own lock.
        synchronized (server) {
            // db maps collection names to JSON rows; pushids stays null until the first upload,
            // which the loop guard allows.
            List<JSONObject> ids = ReflectionHelpers.<Map<String, List<JSONObject>>>getField(server, "db").get("pushids");
            for (int i = 0; ids != null && i < ids.size(); i++) {
                // Only rows whose deviceid ends with this run's suffix are added, and the set
                // keeps its contents across polls.
                if (ids.get(i).optString("deviceid").endsWith(n)) out.add(ids.get(i).optString("brand") + ":" + ids.get(i).optString("deviceid"));
            }
        }
        return out;
    }
}
