/*
 * The main-screen tab host, built on ActivityGroup's LocalActivityManager. onCreate checks the
 * session token first and goes to login if there is none. Otherwise it restores the function
 * switches, builds the bottom bar, registers for the red-dot broadcast and shows the stored tab.
 * onResume reapplies the switches to show or hide the project tab and recounts the service badge,
 * and the receiver recounts the badge on each UPDATE_REDDOT broadcast. The current tab index is
 * stored in BLApp.
 */
package com.cyvonia.blld.android.company.module.main.activity;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.module.login.activity.LoginActivity;
import com.cyvonia.blld.android.company.module.login.task.MobileTask;
import com.cyvonia.blld.android.company.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.company.module.main.bean.MenuBarItem;
import com.cyvonia.blld.android.company.module.main.utils.PushUtil;
import com.cyvonia.blld.android.company.module.main.utils.RedDotUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;

import java.util.ArrayList;

/**
 * Main screen: hosts the four tab pages (home, service centre, my project, my) as child
 * activities above a bottom menu bar. Extras: "from_splash" (the session was checked on the way
 * here) and "notification" (push type handed to PushUtil).
 */
public class BLActivity extends ActivityGroup implements ConstantField {

    /**
     * Indexes into items and tabViews, set by the add order in initMenuBar: home 0, service 1, my
     * project 2, my 3.
     */
    private static final int TAB_SERVICE = 1, TAB_MYPROJECT = 2;

    private BLApp app;
    private FrameLayout content;
    /**
     * Both lists are filled in the same order, so one index addresses an item and its tab view.
     */
    private ArrayList<MenuBarItem> items = new ArrayList<MenuBarItem>();
    private ArrayList<View> tabViews = new ArrayList<View>();
    private TextView serviceBadge;
    private UpdateRedDotReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = BLApp.getInstance();
        // On this early return, content, tabViews and serviceBadge are never set; onResume and
        // onDestroy rely on isFinishing and a null receiver to skip them.
        if (!checkSession()) {
            return;
        }
        setContentView(R.layout.activity_bl);
        content = (FrameLayout) findViewById(R.id.tab_content);
        // Must come before showTab, which reads BLApp.isMyProject.
        FunctionConfigUtil.restoreConfig(this);
        initMenuBar();
        receiver = new UpdateRedDotReceiver();
        Helper.registerAppReceiver(this, receiver, new IntentFilter(ServiceCenterActivity.UPDATE_REDDOT));
        int index = app.getCurrentViewIndex();
        // A stored -1, or the project tab while it is switched off, falls back to MAIN. For
        // example, index 2 with isMyProject false shows MAIN.
        showTab(index < 0 || (index == TAB_MYPROJECT && !BLApp.isMyProject) ? MAIN : index);
        if (!getIntent().getBooleanExtra("from_splash", false)) {
            // Opened from a notification: refresh the user and switches and log in to IM as the
            // splash screen does; a refused token leads to the re-login dialog.
            new MobileTask(this, null, null).query();
        }
        setPush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see this notification.
        setIntent(intent);
        if (checkSession()) {
            setPush(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // checkSession has already called finish and the tab views were never built, so going on
        // would fail on tabViews.
        if (isFinishing()) {
            return;
        }
        FunctionConfigUtil.restoreConfig(this);
        // Reloaded on each resume, so a switch value saved meanwhile shows or hides the project
        // tab.
        tabViews.get(TAB_MYPROJECT).setVisibility(BLApp.isMyProject ? View.VISIBLE : View.GONE);
        // Moves away from a tab that the bar no longer offers.
        if (!BLApp.isMyProject && app.getCurrentViewIndex() == TAB_MYPROJECT) {
            showTab(MAIN);
        }
        updateBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned at the session check, because registration comes after it.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Without a token the session has ended (logout or retcode 300): its state is dropped and
     * the login screen shows instead.
     */
    private boolean checkSession() {
        if (StringUtil.isNotEmpty(HttpJson.getToken())) {
            return true;
        }
        // Also resets the tab index to -1, so after the next login onCreate opens MAIN.
        app.clearDBMap();
        app.clearUserMap();
        app.clearProjectMap();
        app.setCurrentViewIndex(-1);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        return false;
    }

    private void setPush(Intent intent) {
        // 0 means the intent has no push type.
        int notification = intent.getIntExtra("notification", 0);
        if (notification != 0) {
            PushUtil.setPush(this, notification);
        }
    }

    private void initMenuBar() {
        addMenuItem(R.drawable.tab_home_n, R.drawable.tab_home_p, "首页", HomeActivity.class);
        addMenuItem(R.drawable.tab_service_n, R.drawable.tab_service_p, "服务中心", ServiceCenterActivity.class);
        addMenuItem(R.drawable.tab_project_n, R.drawable.tab_project_p, "我的项目", MyProjectActivity.class);
        addMenuItem(R.drawable.tab_my_n, R.drawable.tab_my_p, "我的", MyActivity.class);
        LinearLayout bar = (LinearLayout) findViewById(R.id.tab_bar);
        for (int i = 0; i < items.size(); i++) {
            View tab = View.inflate(this, R.layout.item_menu_bar, null);
            ((TextView) tab.findViewById(R.id.menu_title)).setText(items.get(i).title);
            // Copied to a final local so each click listener keeps its own tab index.
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(index);
                }
            });
            // Zero width with weight 1 gives each tab an equal share of the bar.
            bar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tabViews.add(tab);
        }
        serviceBadge = (TextView) tabViews.get(TAB_SERVICE).findViewById(R.id.menu_badge);
        RedDotUtil.initBadgeParam(serviceBadge, 10);
    }

    private void addMenuItem(int normalImgId, int pressImgId, String title, Class<?> cls) {
        MenuBarItem item = new MenuBarItem();
        item.normalImgId = normalImgId;
        item.pressImgId = pressImgId;
        item.title = title;
        item.activityName = cls.getName();
        items.add(item);
    }

    /**
     * Shows a tab page; each page activity is created once and resumed again on each return.
     */
    private void showTab(int index) {
        MenuBarItem item = items.get(index);
        Intent intent = new Intent().setClassName(this, item.activityName);
        // The class name also serves as the id under which LocalActivityManager keeps the page.
        View page = getLocalActivityManager().startActivity(item.activityName, intent).getDecorView();
        // Only one page view is attached at a time.
        content.removeAllViews();
        content.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < tabViews.size(); i++) {
            boolean on = i == index;
            ((ImageView) tabViews.get(i).findViewById(R.id.menu_icon))
                    .setImageResource(on ? items.get(i).pressImgId : items.get(i).normalImgId);
            ((TextView) tabViews.get(i).findViewById(R.id.menu_title))
                    .setTextColor(on ? Color.parseColor("#ED9F01") : Color.parseColor("#666666"));
        }
        // Saved in BLApp so that onCreate can come back to this tab.
        app.setCurrentViewIndex(index);
    }

    /**
     * The service-centre tab shows the sum of all red dots.
     */
    private void updateBadge() {
        int count = RedDotUtil.prodLineTabBadgeViewCount();
        // Counts of 100 or more show RedDotUtil.DOT_MORE: 7 shows "7", 120 shows DOT_MORE.
        serviceBadge.setText(count < 100 ? String.valueOf(count) : RedDotUtil.DOT_MORE);
        // A count of zero hides the badge.
        serviceBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is taken here, before the tab page sees it (its finish would close this screen).
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the first down event acts; repeats and the up event are consumed without
            // effect.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A second back within 2 s leaves the app.
     */
    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // A press at 10000 ms after one at 8500 (2 s not yet passed) finishes; after one at 7500,
        // it shows the hint and records 10000.
        if (now - app.getmExitTime() > 2000) {
            T.showShort(this, "再按一次退出程序");
            app.setmExitTime(now);
        } else {
            finish();
        }
    }

    private class UpdateRedDotReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBadge();
        }
    }
}
