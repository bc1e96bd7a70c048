package com.cyvonia.blld.android.company;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.cyvonia.blld.android.company.module.chat.core.IMClientManager;
import com.cyvonia.blld.android.company.module.login.activity.LoginActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (surefire's default includes skip it): README's start. Runs the replacement server in-process,
 * starts the manifest's launcher activity, follows the screens it opens, prints the views that show and saves a
 * PNG. With -Dstart.user and -Dstart.pwd it logs in on the login screen and goes on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        AppDriver.server();
        Context context = RuntimeEnvironment.getApplication();
        // BLApp set up the IM client before the server's address was known: point it at the IM server.
        IMClientManager im = IMClientManager.getInstance(context);
        im.release();
        im.initMobileIMSDK();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = AppDriver.follow(AppDriver.launch(launch), 10000);
        String user = System.getProperty("start.user");
        if (user != null && activity instanceof LoginActivity) {
            AppDriver.agreePrivacy(activity);
            ((EditText) activity.findViewById(R.id.edt_phone)).setText(user);
            ((EditText) activity.findViewById(R.id.edt_pwd)).setText(System.getProperty("start.pwd"));
            activity.findViewById(R.id.btn_submit).performClick();
            activity = AppDriver.follow(activity, 10000);
        }
        show(activity, System.getProperty("screenshot", "target/screenshots/start.png"));
    }

    /** Prints the activity's visible views with their texts and saves a PNG of its window. */
    static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("Showing " + activity.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        dump(root, "  ");
        File out = new File(png);
        out.getAbsoluteFile().getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id without a name
            }
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
