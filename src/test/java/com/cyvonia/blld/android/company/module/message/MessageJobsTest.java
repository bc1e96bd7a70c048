/*
 * Robolectric tests that seed the shared stub backend with a fresh user, two companies and a set
 * of system messages, log in, and then drive the message list, the home card and the company
 * picker through their views. Each test calls login first, which stamps one nanoTime tag into
 * every seeded id. tearDown then deletes every row whose id contains that tag from every table, so
 * tests sharing the server don't see each other's data. The helpers read what a page shows by
 * pumping until its refresh and baffle views are gone, then rendering each adapter row as its text
 * plus "(已读)" when the unread dot is hidden. As the assertions use them, page type 1 is the unread
 * tab and type 0 is the all tab.
 */
package com.cyvonia.blld.android.company.module.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.module.main.activity.HomeActivity;
import com.cyvonia.blld.android.company.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.company.utils.xlistview.XListView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubserver.BackendServer;

/** System messages: the list with its unread and all tabs, reading a message, the home card. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    /**
     * The backend shared through AppDriver.server(); tag, uid and nameB are filled in by login for
     * the current test.
     */
    private BackendServer server;
    /**
     * tag stays null until login runs, and a null tag makes tearDown remove nothing.
     */
    private String tag, uid, nameB;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    /** The shared server as it was: this test's user, companies and messages go. */
    @After
    public void tearDown() {
        // Locks on the server object, as login and the failed-read test do, so edits to its table
        // lists don't interleave with others holding that lock.
        synchronized (server) {
            // The db field is read by reflection as a map from table name to rows; every table is
            // swept because the user, the companies and the messages land in three of them.
            for (List<JSONObject> t : ReflectionHelpers.<Map<String, List<JSONObject>>>getField(server, "db").values()) {
                // Every seeded id contains the tag: "ca"+n, "cb"+n, "mu"+n, and "mu"+n+"m"+i for
                // messages.
                t.removeIf(o -> tag != null && o.optString("id").contains(tag));
            }
        }
    }

    @Test
    public void listFromTheServiceCentreTile() throws Exception {
        // "B 二号*" is a company-B message this user has already read; 一号 and 三号 are unread.
        login("A 一号", "B 二号*", "A 三号");
        ActivityGroup bl = mainScreen();
        click(find(bl.getWindow().getDecorView(), "服务中心"));
        AppDriver.pump(() -> find(bl.getWindow().getDecorView(), "系统消息") != null, 10000);
        click(find(bl.getWindow().getDecorView(), "系统消息"));
        Activity list = AppDriver.follow(bl, 10000);
        assertTrue(list instanceof MessageFragmentActivity);
        // The unread tab lists newest first and leaves out the read 二号.
        assertEquals("三号 一号", shown(list, 1));
        assertEquals("未读 2 全部", texts(list.findViewById(R.id.list_tabpageindicator)));
        tab(list, "全部");
        assertEquals("三号 二号(已读) 一号", shown(list, 0));
        // A read row's text is drawn in #73000000, a translucent black.
        assertEquals(Color.parseColor("#73000000"), (find(page(list, 0), "二号")).getCurrentTextColor());
    }

    @Test
    public void tappingAMessageReadsItOnce() throws Exception {
        login("A 一号", "B 二号*", "A 三号", "B 四号");
        Activity list = openList();
        assertEquals("四号 三号 一号", shown(list, 1));
        // Reading 一号 drops it from the unread tab; the badge goes from 3 to 2.
        tap(list, 1, "一号");
        assertEquals("四号 三号", shown(list, 1));
        assertEquals("未读 2 全部", texts(list.findViewById(R.id.list_tabpageindicator)));
        tab(list, "全部");
        assertEquals("四号 三号 二号(已读) 一号(已读)", shown(list, 0));
        tap(list, 0, "二号"); // already read: the badge stays
        tap(list, 0, "三号");
        assertEquals("四号 三号(已读) 二号(已读) 一号(已读)", shown(list, 0));
        assertEquals("未读 1 全部", texts(list.findViewById(R.id.list_tabpageindicator)));
        tab(list, "未读"); // reloaded, as read in the other tab
        assertEquals("四号", shown(list, 1));
        tap(list, 1, "四号");
        // Once the last unread message is read, the unread page shows its empty view and the badge
        // number disappears.
        assertEquals(View.VISIBLE, page(list, 1).findViewById(R.id.page_empty).getVisibility());
        assertEquals("未读 全部", texts(list.findViewById(R.id.list_tabpageindicator)));
    }

    @Test
    public void homeCardShowsTheNewestUnreadAndTheCount() throws Exception {
        login("A 一号", "B 二号", "A 三号*");
        // The controller is kept rather than using mainScreen, so that pause and resume can make
        // the home card fetch again later.
        ActivityController<BLActivity> c = Robolectric.buildActivity(BLActivity.class, new Intent().putExtra("from_splash", true)).setup();
        Activity home = c.get().getLocalActivityManager().getActivity(HomeActivity.class.getName());
        View card = home.findViewById(R.id.msg_card);
        AppDriver.pump(() -> card.getVisibility() == View.VISIBLE, 10000);
        // Two messages are unread (一号 and 二号); the card shows the count and the newest unread one
        // with its time.
        assertEquals("系统消息 2 2026-09-21 二号", texts(card));
        home.findViewById(R.id.msg_content_lay).performClick();
        Activity list = AppDriver.follow(home, 10000);
        shown(list, 1);
        tap(list, 1, "二号");
        tap(list, 1, "一号");
        list.finish();
        // After both are read, pause and resume reload the card, which then hides.
        c.pause().resume();
        AppDriver.pump(() -> card.getVisibility() == View.GONE, 10000);
    }

    @Test
    public void homeCardCountsPast99AsDots() throws Exception {
        String[] msgs = new String[100];
        // There are 100 unread company-B messages, each one minute newer than the last, so 第100条
        // is the newest.
        for (int i = 0; i < 100; i++) msgs[i] = "B 第" + (i + 1) + "条";
        login(msgs);
        View card = mainScreen().getLocalActivityManager().getActivity(HomeActivity.class.getName()).findViewById(R.id.msg_card);
        AppDriver.pump(() -> card.getVisibility() == View.VISIBLE, 10000);
        // A count past 99 shows as "···" instead of a number.
        assertEquals("系统消息 ··· 2026-09-21 第100条", texts(card));
    }

    @Test
    public void pagesTwentyAtATime() throws Exception {
        String[] msgs = new String[25];
        for (int i = 0; i < 25; i++) msgs[i] = "A 第" + (i + 1) + "条";
        login(msgs);
        Activity list = openList();
        shown(list, 1);
        XListView lv = page(list, 1).findViewById(R.id.page_listview);
        // The first load brings 20 of the 25 rows; rows() leaves out the list's header and footer
        // views.
        assertEquals(20, rows(lv));
        // The footer is the adapter's last item, and clicking its "加载更多" text fetches the next
        // page.
        find(footer(lv), "加载更多").performClick();
        AppDriver.pump(() -> rows(lv) == 25, 10000);
        // The second page brings the five oldest messages, so the list ends with 第2条 第1条.
        assertTrue(shown(list, 1).endsWith("第2条 第1条"));
        // With nothing left to load, the footer shows no visible "加载更多" text.
        assertNull(find(footer(lv), "加载更多"));
    }

    @Test
    public void companyFilter() throws Exception {
        // Company B has 二号 (unread) and 三号 (read); company A has 一号 and 四号.
        login("A 一号", "B 二号", "B 三号*", "A 四号");
        Activity list = openList();
        assertEquals("四号 二号 一号", shown(list, 1));
        list.findViewById(R.id.msg_filter).performClick();
        // Robolectric only records the started picker, so the test launches the recorded intent
        // itself and later feeds the picker's result back to the list.
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity picker = AppDriver.launch(pick);
        AppDriver.pump(() -> find(picker.getWindow().getDecorView(), nameB) != null, 10000);
        click(find(picker.getWindow().getDecorView(), nameB));
        shadowOf(list).receiveResult(pick, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        AppDriver.pump(() -> shown(list, 1).equals("二号"), 10000);
        assertEquals(nameB, ((TextView) list.findViewById(R.id.tv_company)).getText().toString());
        assertEquals("未读 1 全部", texts(list.findViewById(R.id.list_tabpageindicator)));
        tab(list, "全部");
        assertEquals("三号(已读) 二号", shown(list, 0));
        // Clearing the company removes the filter: the all tab shows both companies again and the
        // company bar hides.
        list.findViewById(R.id.iv_company_del).performClick();
        AppDriver.pump(() -> shown(list, 0).equals("四号 三号(已读) 二号 一号"), 10000);
        assertEquals(View.GONE, list.findViewById(R.id.company_lay).getVisibility());
    }

    @Test
    public void aFailedReadKeepsTheRowAndTells() throws Exception {
        login("A 一号", "A 二号");
        Activity list = openList();
        shown(list, 1);
        synchronized (server) {
            // Removes 一号 from the server's message table while the list still shows it, so the
            // read request for that row can't find it.
            ReflectionHelpers.<Map<String, List<JSONObject>>>getField(server, "db").get("sysmsgs").removeIf(m -> m.optString("content").equals("一号"));
        }
        tap(list, 1, "一号");
        AppDriver.pump(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("二号 一号", shown(list, 1));
        assertEquals("未读 2 全部", texts(list.findViewById(R.id.list_tabpageindicator)));
    }

    /** A new user of two new companies A and B with these messages, oldest first ("A text", "B text*": read); logs in. */
    private void login(String... msgs) throws Exception {
        // n goes into every id and into company B's name, so runs on the shared server don't clash
        // and tearDown can find the rows.
        String n = tag = String.valueOf(System.nanoTime());
        uid = "mu" + n;
        nameB = "乙公司" + n;
        synchronized (server) {
            Map<String, List<JSONObject>> db = ReflectionHelpers.getField(server, "db");
            db.get("companies").add(new JSONObject().put("id", "ca" + n).put("companyname", "甲公司" + n));
            db.get("companies").add(new JSONObject().put("id", "cb" + n).put("companyname", nameB));
            db.get("users").add(new JSONObject().put("id", uid).put("name", uid).put("pwd", "123456").put("username", "测试")
                    .put("usertype", "customer").put("companyids", new JSONArray().put("ca" + n).put("cb" + n)).put("config", 2047)
                    .put("agreed", true));
            for (int i = 0; i < msgs.length; i++) {
                // The letter before the space picks the company, and the text from index 2 with
                // "*" removed is the content. Each message is one minute newer than the one before
                // it, and a trailing "*" puts uid in readby. Example: "B 二号*" at i=1 becomes id
                // uid+"m1", companyid "cb"+n, content "二号", readby [uid].
                db.get("sysmsgs").add(new JSONObject().put("id", uid + "m" + i).put("companyid", (msgs[i].startsWith("A") ? "ca" : "cb") + n)
                        .put("content", msgs[i].substring(2).replace("*", "")).put("time", 1790000000000L + i * 60000L)
                        .put("readby", new JSONArray(msgs[i].endsWith("*") ? "[\"" + uid + "\"]" : "[]")));
            }
        }
        // Logs in only after seeding, so the app's first fetches see the data.
        AppDriver.login(uid, "123456");
    }

    private static ActivityGroup mainScreen() {
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(BLActivity.class, new Intent().putExtra("from_splash", true)).setup().get();
    }

    private static Activity openList() {
        return AppDriver.launch(new Intent(BLApp.getInstance(), MessageFragmentActivity.class));
    }

    /**
     * Matches fragments by their "type" argument and returns the fragment's view, which is null
     * until that view exists; it throws if no fragment has that type.
     */
    private static View page(Activity list, int type) {
        for (Fragment f : ((FragmentActivity) list).getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("type") == type) return f.getView();
        }
        throw new AssertionError("no page " + type);
    }

    private static View footer(XListView lv) {
        // Renders the adapter's last item fresh, with no view to reuse.
        return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
    }

    private static int rows(XListView lv) {
        // The adapter's count includes the header and footer views, which are subtracted here.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The rows of a page once it has loaded, "(已读)" after a read one. */
    private static String shown(Activity list, int type) {
        // A page counts as loaded when it exists and both its refresh and baffle views are gone;
        // the wait is up to 10 seconds.
        AppDriver.pump(() -> page(list, type) != null && page(list, type).findViewById(R.id.page_refresh).getVisibility() == View.GONE
                && page(list, type).findViewById(R.id.page_baffle).getVisibility() == View.GONE, 10000);
        XListView lv = page(list, type).findViewById(R.id.page_listview);
        ListAdapter ad = lv.getAdapter();
        StringBuilder s = new StringBuilder();
        // Visits only the data rows between headers and footers; a null adapter gives an empty
        // string.
        for (int i = lv.getHeaderViewsCount(); ad != null && i < lv.getHeaderViewsCount() + rows(lv); i++) {
            View row = ad.getView(i, null, lv);
            // A row counts as read when its iv_noread dot isn't visible.
            s.append(s.length() > 0 ? " " : "").append(((TextView) row.findViewById(R.id.msg_content)).getText())
                    .append(row.findViewById(R.id.iv_noread).getVisibility() == View.VISIBLE ? "" : "(已读)");
        }
        return s.toString();
    }

    private static void tab(Activity list, String title) {
        click(find(list.findViewById(R.id.list_tabpageindicator), title));
    }

    private static void tap(Activity list, int type, String content) {
        XListView lv = page(list, type).findViewById(R.id.page_listview);
        // Scans every adapter position, including headers and footers, which have no msg_content
        // and are skipped.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView tv = row.findViewById(R.id.msg_content);
            if (tv != null && tv.getText().toString().equals(content)) {
                row.findViewById(R.id.msg_content_lay).performClick();
                // Runs the work the click posted on the main looper, then waits through shown
                // until the page has reloaded.
                shadowOf(Looper.getMainLooper()).idle();
                shown(list, type);
                return;
            }
        }
        throw new AssertionError("no row " + content);
    }

    /** Clicks the view, or the nearest clickable view around it, as a tap on it would. */
    private static void click(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** The visible texts under the view, space-separated. */
    private static String texts(View v) {
        StringBuilder s = new StringBuilder();
        // Empty TextViews are skipped so they add no extra spaces; texts come in depth-first view
        // order.
        for (TextView t : collect(v, new ArrayList<>())) if (t.getText().length() > 0) s.append(s.length() > 0 ? " " : "").append(t.getText());
        return s.toString();
    }

    /** The visible TextView under the view that shows this text, or null. */
    private static TextView find(View v, String text) {
        // Returns the first match in depth-first order.
        for (TextView t : collect(v, new ArrayList<>())) if (t.getText().toString().equals(text)) return t;
        return null;
    }

    private static List<TextView> collect(View v, List<TextView> out) {
        // Invisible and gone subtrees are skipped whole, so hidden text never counts for find or
        // texts.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
