/*
 * Tests the main screen and what hangs off it: tab switching and the remembered tab, push links, a
 * lost session, logout, home and service-centre tiles, feature switches sent by the server, the
 * my-project tab, and the clock check on coming to the foreground. main() logs in and follows the
 * launcher start to BLActivity, whose tabs are activities hosted in its LocalActivityManager;
 * tab() taps a tab and returns the hosted one. setUp snapshots the users, devices and prodlines
 * tables and restore refills them in place, resets clockSkew and sets funcConfig back to 2047, as
 * tests change all of these.
 */
package com.cyvonia.blld.android.company.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.*;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.module.chat.activity.*;
import com.cyvonia.blld.android.company.module.chat.bean.Conversation;
import com.cyvonia.blld.android.company.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.company.module.login.activity.*;
import com.cyvonia.blld.android.company.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.company.module.main.activity.*;
import com.cyvonia.blld.android.company.module.main.task.LogoutTask;
import com.cyvonia.blld.android.company.module.main.utils.LifecycleMonitor;
import com.cyvonia.blld.android.company.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.company.module.project.activity.*;
import com.cyvonia.blld.android.company.module.purchase.activity.*;
import com.cyvonia.blld.android.company.module.repair.activity.*;
import com.cyvonia.blld.android.company.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.company.module.set.activity.*;
import com.cyvonia.blld.android.company.module.support.activity.SupportFragmentActivity;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import stubserver.BackendServer;

/** The main screen, its four tabs, logout, session expiry, push links and the foreground clock check. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final BLApp app = BLApp.getInstance();
    private BackendServer server;
    private String users, devices, prodlines;

    @Before
    public void setUp() {
        server = AppDriver.server();
        HttpJson.setToekn("");
        // Granted on the application shadow, so the screens reached below pass their runtime
        // permission checks.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        users = table("users").toString();
        devices = table("devices").toString();
        prodlines = table("prodlines").toString();
    }

    @After
    public void restore() throws Exception {
        // Each pair is a table name and the JSON snapshot setUp took of it.
        for (String[] t : new String[][] {{"users", users}, {"devices", devices}, {"prodlines", prodlines}}) {
            List<JSONObject> rows = table(t[0]);
            rows.clear();
            JSONArray a = new JSONArray(t[1]);
            // Rows go back into the same list object the server's db map holds.
            for (int i = 0; i < a.length(); i++) rows.add(a.getJSONObject(i));
        }
        server.clockSkew = 0;
        FunctionConfigUtil.funcConfig(2047);
    }

    private List<JSONObject> table(String name) {
        Map<String, List<JSONObject>> db = ReflectionHelpers.getField(server, "db");
        return db.get(name);
    }

    /**
     * Polls like go, dropping intents for other classes, but returns the intent unlaunched for
     * tests that only check where a tap leads.
     */
    private static Intent next(Class<?> type) {
        Intent[] next = new Intent[1];
        AppDriver.pump(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(type.getName()), 15000);
        return next[0];
    }

    private static <T extends Activity> T go(Class<T> type) {
        return type.cast(AppDriver.launch(next(type)));
    }

    /** Logs in, then starts the app as the launcher does: the splash checks the token and opens the main screen. */
    private BLActivity main(String name) {
        AppDriver.login(name, "123456");
        AppDriver.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        return go(BLActivity.class);
    }

    /**
     * Tab indexes used below: 0 home, 1 service centre, 2 my project, 3 my.
     */
    private static Activity tab(BLActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        AppDriver.pump(() -> true, 0);
        return main.getLocalActivityManager().getCurrentActivity();
    }

    private boolean ended(String token) {
        try {
            // A token the server no longer maps to a user means the session ended; checked
            // exceptions become AssertionError so this can run inside a pump condition.
            return server.userOf(token) == null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Dialog dialog() {
        // Waits for a dialog that is showing, not just created.
        AppDriver.pump(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsKeepTheCurrentOneAndBackTwiceExits() {
        BLActivity main = main("customer");
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HomeActivity);
        // The tab index is kept on BLApp, and a new BLActivity from the splash reopens tab 2.
        assertEquals(0, app.getCurrentViewIndex());
        assertTrue(tab(main, 1) instanceof ServiceCenterActivity);
        assertTrue(tab(main, 3) instanceof MyActivity);
        assertTrue(tab(main, 2) instanceof MyProjectActivity);
        assertEquals(2, app.getCurrentViewIndex());
        BLActivity again = Robolectric.buildActivity(BLActivity.class,
                new Intent(context, BLActivity.class).putExtra("from_splash", true)).setup().get();
        assertTrue(again.getLocalActivityManager().getCurrentActivity() instanceof MyProjectActivity);
        // The first back press only shows a toast; the second finishes.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.pump(() -> "再按一次退出程序".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(again.isFinishing());
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }

    @Test
    public void pushLinksOpenTheirScreensOnCreateAndOnANewIntent() {
        main("customer");
        // Set on BLApp before each intent; the notification extra picks the screen: 3 repair
        // detail, 4 purchase detail, 7 chat, 2 messages.
        app.pushId = "r1";
        ActivityController<BLActivity> main = Robolectric.buildActivity(BLActivity.class,
                new Intent(context, BLActivity.class).putExtra("notification", 3)).setup();
        assertEquals("r1", next(RepairDetailActivity.class).getStringExtra("id"));
        app.pushId = "pu2";
        // newIntent covers a running main screen as well as onCreate.
        main.newIntent(new Intent(context, BLActivity.class).putExtra("notification", 4));
        assertEquals("pu2", next(PurchaseDetailActivity.class).getStringExtra("id"));
        app.pushId = "p1";
        app.chatUserId = "u11";
        app.chatUserType = "2";
        main.newIntent(new Intent(context, BLActivity.class).putExtra("notification", 7));
        Intent chat = next(ChatActivity.class);
        // The chat opens for chatUserId and is flagged ispush.
        assertEquals("u11", ((Conversation) chat.getSerializableExtra("data")).userId);
        assertTrue(chat.getBooleanExtra("ispush", false));
        main.newIntent(new Intent(context, BLActivity.class).putExtra("notification", 2));
        next(MessageFragmentActivity.class);
    }

    @Test
    public void aRefusedSessionShowsTheDialogThenTheLoginScreen() throws Exception {
        BLActivity main = main("customer");
        String token = HttpJson.getToken();
        new LogoutTask(app, null, null).exe();  // the server ends the session; the app still holds the token
        // Waits until the server has dropped the token before using the app.
        AppDriver.pump(() -> ended(token), 15000);
        // The My tab meets the ended session: the dialog shows and the token is already emptied.
        tab(main, 3);
        Dialog dialog = dialog();
        assertEquals("登录已失效，请重新登录", text(dialog.getWindow().getDecorView(), R.id.corner_dialog_content));
        assertEquals("", HttpJson.getToken());
        dialog.findViewById(R.id.corner_dialog_positive).performClick();
        // Confirming restarts main, which goes on to login.
        go(BLActivity.class);
        go(LoginActivity.class);
    }

    @Test
    public void myTabShowsTheUserAndLogsOut() throws Exception {
        BLActivity main = main("customer");
        String token = HttpJson.getToken();
        Activity my = tab(main, 3);
        // The username is followed by a newline in the shown text.
        assertTrue(AppDriver.texts(my).contains(server.user("u1").getString("username") + "\n"));
        my.findViewById(R.id.setting_lay).performClick();
        next(SetActivity.class);
        my.findViewById(R.id.about_lay).performClick();
        next(AboutActivity.class);
        my.findViewById(R.id.logout).performClick();
        dialog().findViewById(R.id.corner_dialog_positive).performClick();
        // After confirming, logout passes through a new main screen to login, and the server
        // session ends too.
        BLActivity after = go(BLActivity.class);
        go(LoginActivity.class);
        assertTrue(after.isFinishing());
        AppDriver.pump(() -> ended(token), 15000);
    }

    @Test
    public void homeTilesAndTheMessageCardOpenTheirScreens() {
        Activity home = main("customer").getLocalActivityManager().getCurrentActivity();
        View card = home.findViewById(R.id.msg_card);
        // The message card is awaited until visible, then must have content.
        AppDriver.pump(() -> card.getVisibility() == View.VISIBLE, 15000);
        assertFalse(text(card, R.id.msg_content).isEmpty());
        home.findViewById(R.id.scan_lay).performClick();
        next(ScanQrCodeActivity.class);
        home.findViewById(R.id.search_lay).performClick();
        next(DeviceListAcitivty.class);
        card.findViewById(R.id.title_lay).performClick();
        next(MessageFragmentActivity.class);
    }

    @Test
    public void serviceCentreTilesOpenTheirScreensAndTheTabBadgeSumsTheirDots() {
        BLActivity main = main("customer");
        Activity centre = tab(main, 1);
        GridView grid = centre.findViewById(R.id.fuc_gridview);
        TextView badge = ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(1).findViewById(R.id.menu_badge);
        int[] sum = new int[1];
        // The sum is reset on every poll, so the badge is compared with the dots as they are now;
        // dots of 2 and 3 need a badge of 5.
        AppDriver.pump(() -> {
            sum[0] = 0;
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView dot = grid.getChildAt(i).findViewById(R.id.red_dot_host);
                sum[0] += dot.getVisibility() == View.VISIBLE ? Integer.parseInt(dot.getText().toString()) : 0;
            }
            return sum[0] > 0 && badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("" + sum[0]);
        }, 15000);
        Class<?>[] opens = {RepairFragmentActivity.class, PurchaseFragmentActivity.class, RecentActivity.class,
                SupportFragmentActivity.class, MessageFragmentActivity.class};
        // Five tiles open screens and a sixth comes last.
        assertEquals(opens.length + 1, grid.getChildCount());
        for (int i = 0; i < opens.length; i++) {
            grid.getChildAt(i).findViewById(R.id.fuc_lay).performClick();
            next(opens[i]);
        }
        grid.getChildAt(5).findViewById(R.id.fuc_lay).performClick();
        // Tapping the sixth tile writes a first log entry under this tag that contains the current
        // token.
        assertTrue(ShadowLog.getLogsForTag("DCUniMPSDK").get(0).msg.contains(HttpJson.getToken()));
    }

    @Test
    public void switchesFromMobileHideWhatTheServerTurnsOff() throws Exception {
        table("users").get(0).put("config", 1 << 2);  // customer: system messages only
        BLActivity main = main("customer");
        Activity home = main.getLocalActivityManager().getCurrentActivity();
        // With only that switch on, the home scan and search tiles, the my-project tab and all but
        // one service-centre tile are hidden.
        assertEquals(View.GONE, home.findViewById(R.id.scan_lay).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.search_lay).getVisibility());
        assertEquals(View.GONE, ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(2).getVisibility());
        GridView grid = tab(main, 1).findViewById(R.id.fuc_gridview);
        assertEquals(1, grid.getChildCount());
        assertEquals("系统消息", text(grid.getChildAt(0), R.id.fuc_name));
    }

    @Test
    public void myProjectShowsLinesAndPagedTypesAndLeadsOn() throws Exception {
        JSONObject type = table("devices").get(0);
        // Nineteen copies of the first device type with new ids and names make the type list run
        // past one page.
        for (int i = 0; i < 19; i++) {
            table("devices").add(new JSONObject(type.toString()).put("id", "dx" + i).put("name", "型号" + i));
        }
        MyProjectActivity project = (MyProjectActivity) tab(main("customer"), 2);
        GridView grid = project.findViewById(R.id.gridView);
        // The first page holds 18 types; selecting the last and reporting an idle scroll loads
        // more, to 21.
        AppDriver.pump(() -> grid.getAdapter().getCount() == 18, 15000);
        assertEquals("1号连铸机改造项目", text(project.getWindow().getDecorView(), R.id.project_tv));
        grid.setSelection(17);
        AppDriver.pump(() -> true, 0);
        // The scroll listener is called directly, since setSelection alone reports no scroll
        // state.
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppDriver.pump(() -> grid.getAdapter().getCount() == 21, 15000);

        ListView lines = project.findViewById(R.id.listView);
        // Tapping the second line narrows the grid to one type; tapping that opens the device list
        // for line l2 and type 扇形段.
        lines.performItemClick(lines.getChildAt(1), 1, 1);
        AppDriver.pump(() -> grid.getAdapter().getCount() == 1, 15000);
        grid.getChildAt(0).findViewById(R.id.grid_body).performClick();
        Intent list = next(DeviceListAcitivty.class);
        assertEquals("l2", list.getStringExtra("prodlineid"));
        assertEquals("扇形段", list.getStringExtra("devicename"));
        ((TextView) project.findViewById(R.id.search_box)).setText("振动");
        project.findViewById(R.id.search_tv).performClick();
        // A typed search is passed on as the search extra.
        assertEquals("振动", next(DeviceListAcitivty.class).getStringExtra("search"));
        project.findViewById(R.id.project_tv).performClick();
        assertEquals("p1", next(ProjectDetailFragmentActivity.class).getStringExtra("id"));

        chooseProject(project, "热轧线除鳞系统");
        AppDriver.pump(() -> grid.getAdapter().getCount() == 2, 15000);
        assertEquals("热轧线除鳞系统", text(project.getWindow().getDecorView(), R.id.project_tv));

        // Removing every line of p3 leaves that project empty: both lists show nothing, and search
        // passes the project id alone.
        table("prodlines").removeIf(l -> l.optString("projectid").equals("p3"));  // a project without lines
        chooseProject(project, "2号高炉炉顶设备");
        AppDriver.pump(() -> true, 100);
        assertEquals(0, lines.getChildCount() + grid.getChildCount());
        project.findViewById(R.id.search_tv).performClick();
        assertEquals("p3", next(DeviceListAcitivty.class).getStringExtra("projectid"));
    }

    /** Picks a project by name in ChooseProjectActivity, started from my project's project bar. */
    private void chooseProject(Activity project, String name) {
        // The picker is launched as its own activity and its result handed back to my project with
        // receiveResult.
        project.findViewById(R.id.enter_lay).performClick();
        Intent pick = next(ChooseProjectActivity.class);
        Activity choose = AppDriver.launch(pick);
        AppDriver.pump(() -> AppDriver.shows(choose, name), 15000);
        AppDriver.click(choose, name);
        shadowOf(project).receiveResult(pick, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
    }

    @Test
    public void comingToTheForegroundMeasuresTheServerClockOffset() {
        // The server's clock runs one hour ahead.
        server.clockSkew = 3600000;
        ReflectionHelpers.setField(LifecycleMonitor.getInstance(), "resumeActivityCount", 0);  // the app is in the background
        // Resuming the splash from a count of zero is taken as coming to the foreground, which
        // starts the clock check.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // deltatime must settle within a minute of the hour's skew.
        AppDriver.pump(() -> Math.abs(app.deltatime - 3600000) < 60000, 15000);
        assertFalse(app.isInBg);
        // Pausing and stopping the only resumed activity marks the app as in the background again.
        splash.pause().stop();
        assertTrue(app.isInBg);
    }
}
