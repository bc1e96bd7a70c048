package com.cyvonia.blld.android.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.module.login.activity.LoginActivity;
import com.cyvonia.blld.android.company.module.login.bean.MobileRoot;
import com.cyvonia.blld.android.company.module.login.task.LoginTask;
import com.cyvonia.blld.android.company.module.login.task.MobileTask;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, and the app's own login and /mobile tasks against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));

    @Before
    public void setUp() {
        AppDriver.server();
    }

    @Test
    public void startsToTheLoginScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Activity splash = AppDriver.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Activity next = AppDriver.follow(splash, 10000);
        assertTrue(next instanceof LoginActivity);
        assertNotNull(next.findViewById(R.id.edt_phone));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginTaskThenMobileTask() {
        new LoginTask(BLApp.getInstance(), handler, null).login("customer", "123456");
        AppDriver.pump(() -> !messages.isEmpty(), 10000);
        assertEquals(0, messages.get(0).what);
        assertFalse(HttpJson.getToken().isEmpty());

        new MobileTask(BLApp.getInstance(), handler, null).query();
        AppDriver.pump(() -> messages.size() > 1, 10000);
        assertEquals(0, messages.get(1).what);
        MobileRoot root = (MobileRoot) messages.get(1).obj;
        assertEquals("王建国", root.selfUser.name);
        assertEquals(root.selfUser.id, BLApp.getInstance().getSelfUser().id);
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() {
        new LoginTask(BLApp.getInstance(), handler, null).login("customer", "wrong");
        AppDriver.pump(() -> !messages.isEmpty(), 10000);
        assertEquals(101, messages.get(0).what);
        assertFalse(((String) messages.get(0).obj).isEmpty());
    }
}
