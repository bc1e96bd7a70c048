package com.cyvonia.blld.android.company;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.cyvonia.blld.android.company.module.chat.core.IMClientManager;
import com.cyvonia.blld.android.company.module.login.task.LoginTask;
import com.cyvonia.blld.android.company.module.login.task.MobileTask;
import com.cyvonia.blld.android.company.utils.RequestURL;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import stubserver.BackendServer;

/** Test support: the in-process replacement server, and driving the app as a user would under Robolectric. */
public final class AppDriver {
    private static BackendServer server;

    private AppDriver() {}

    /** Starts the replacement server once and points the app's settings at it. */
    public static synchronized BackendServer server() {
        if (server == null) {
            server = BackendServer.start(0);
        }
        RequestURL.url = server.baseUrl();
        IMClientManager.IM_PORT = server.imPort();
        // Robolectric's ActivityThread has no system context, which LocalActivityManager (the main screen's tab
        // pages) needs on SDK 35: the host gives it one, as a device's does, and the package manager service answers
        // its question about the SDK sandbox.
        Object thread = ReflectionHelpers.callStaticMethod(ActivityThread.class, "currentActivityThread");
        if (ReflectionHelpers.getField(thread, "mSystemContext") == null) {
            Context system = RuntimeEnvironment.getApplication().getBaseContext();
            Object pm = system.getPackageManager();
            Object service = ReflectionHelpers.getField(pm, "mPM");
            ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(service.getClass().getClassLoader(),
                    service.getClass().getInterfaces(), (proxy, method, args) ->
                            method.getName().equals("getSdkSandboxPackageName") ? "com.android.sdksandbox"
                                    : method.invoke(service, args)));
            ReflectionHelpers.setField(thread, "mSystemContext", system);
        }
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds, while background tasks run. */
    public static void pump(BooleanSupplier until, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity that {@code from} (or anything in the app) starts next, and creates it. */
    public static Activity follow(Activity from, long timeoutMs) {
        Intent[] next = new Intent[1];
        pump(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
        return launch(next[0]);
    }

    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Plays the web host for the first-run privacy dialog: the page has loaded; waits for the countdown, agrees. */
    public static void agreePrivacy(Activity login) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        WebView web = dialog.findViewById(R.id.dialog_agreemen_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        View agree = dialog.findViewById(R.id.dialog_agreemen_button_agree);
        pump(agree::isEnabled, 10000);
        agree.performClick();
    }

    /** Logs in as the login screen does: LoginTask, then on success MobileTask for the user. Returns the login's answer. */
    public static int login(String user, String pwd) {
        server();
        int[] what = {-1, -1};
        new LoginTask(BLApp.getInstance(), new Handler(Looper.getMainLooper(), m -> (what[0] = m.what) >= 0), null).login(user, pwd);
        pump(() -> what[0] >= 0, 10000);
        if (what[0] == 0) {
            new MobileTask(BLApp.getInstance(), new Handler(Looper.getMainLooper(), m -> (what[1] = m.what) >= 0), null).query();
            pump(() -> what[1] >= 0, 10000);
        }
        return what[0];
    }

    /** Grants the permissions the screens ask for: camera, location and storage. */
    public static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** The items of this type in the list (page_listview) of the visible page of a screen with fragment pages. */
    public static <T> List<T> pageItems(Activity list, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Fragment f : ((FragmentActivity) list).getSupportFragmentManager().getFragments()) {
            ListView lv = f.getUserVisibleHint() && f.getView() != null ? f.getView().findViewById(R.id.page_listview) : null;
            for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
                if (type.isInstance(lv.getAdapter().getItem(i))) {
                    out.add(type.cast(lv.getAdapter().getItem(i)));
                }
            }
        }
        return out;
    }

    public static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text) != null;
    }

    public static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    /** Clicks the nearest clickable view around the visible text. */
    public static void click(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible TextView with the text (null: the first EditText). */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text == null ? v instanceof EditText : v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The text of every visible TextView under the activity's window, one per line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
