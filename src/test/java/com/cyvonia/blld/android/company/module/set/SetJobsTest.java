/*
 * Drives the settings, password, about/update and avatar screens, each reached by logging in and
 * opening the My tab through my(). Tasks of the app report to the test's handler h, whose callback
 * keeps copies of the messages in got, so call can return the first answer that arrives after a
 * task starts. The update tests run UpdateService themselves from the intent About queued and wait
 * for the installer it starts. Changes to the server's APK bytes, its configuration or a password
 * are put back by the test that makes them.
 */
package com.cyvonia.blld.android.company.module.set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.login.bean.MobileRoot;
import com.cyvonia.blld.android.company.module.login.task.MobileTask;
import com.cyvonia.blld.android.company.module.login.task.ModifyPwdTask;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.module.main.service.UpdateService;
import com.cyvonia.blld.android.company.module.set.activity.ImageProcessingActivity;
import com.cyvonia.blld.android.company.module.set.activity.ModifyPwdActivity;
import com.cyvonia.blld.android.company.picture.activity.PhotoFilterActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.service.UploadPicService;
import com.cyvonia.blld.android.company.widget.SlipButton;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings, password, about and update, avatar: reached from the "My" tab against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SetJobsTest {
    /**
     * Messages the handler has received, oldest first; call reads them by index.
     */
    private final List<Message> got = new ArrayList<>();
    /**
     * Copies each message with Message.obtain because the looper recycles the original after
     * dispatch; the true returned by add marks it handled.
     */
    private final Handler h = new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m)));
    private final BLApp app = BLApp.getInstance();

    @Before
    public void setUp() {
        // The property records the port, so the HTTPS listener starts only once per JVM even
        // though this setup runs before every test.
        if (System.getProperty("update.https") == null) {  // once a JVM: https://update.example is port 443 here
            System.setProperty("update.https", "" + AppDriver.server().startHttps(443));
        }
        AppDriver.server();
        // Grants external storage read and write for every test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // a new process: FileProvider keeps the roots of its first call, and each test has its own directories
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void autoDownloadSwitchIsKeptAcrossRestarts() {
        Activity set = open(my("customer"), R.id.setting_lay);
        SlipButton sw = set.findViewById(R.id.switch_autodownload);
        boolean was = sw.getStatus();
        sw.performClick();
        // One click must flip both the switch and the app's setting.
        assertEquals(!was, app.getAutoDownload());
        // A new instance of the same settings screen must read the flipped value back.
        Activity again = Robolectric.buildActivity(set.getClass()).setup().get();
        assertEquals(!was, ((SlipButton) again.findViewById(R.id.switch_autodownload)).getStatus());
    }

    @Test
    public void changesThePasswordAndTheNewOneLogsIn() {
        Activity pwd = open(open(my("viewer"), R.id.setting_lay), R.id.modify_pwd_lay);
        assertTrue(pwd instanceof ModifyPwdActivity);
        submit(pwd, "123456", "abc789", "abc789");
        AppDriver.pump(pwd::isFinishing, 10000);
        toast("修改密码成功");
        // After the change the old password fails with 101 and the new one logs in with 0.
        assertEquals(101, AppDriver.login("viewer", "123456"));
        assertEquals(0, AppDriver.login("viewer", "abc789"));
        // Sets the password back through ModifyPwdTask so the viewer account ends with its first
        // password; call waits for the task's message, which must have what 0.
        assertEquals(0, call(() -> new ModifyPwdTask(app, h, null).exe("abc789", "123456")).what);
    }

    @Test
    public void passwordChecksAndAWrongOldPassword() {
        Activity pwd = open(open(my("viewer"), R.id.setting_lay), R.id.modify_pwd_lay);
        // An old password of one space counts as empty.
        submit(pwd, " ", "abc789", "abc789");
        toast("原密码不能为空");
        submit(pwd, "123456", "abc789", "abc788");
        toast("两次密码输入不一致，请重新输入");
        // A wrong old password is refused after the local checks pass, and the screen stays open.
        submit(pwd, "654321", "abc789", "abc789");
        toast("原密码错误");
        assertFalse(pwd.isFinishing());
        // The failed tries leave the password unchanged.
        assertEquals(0, AppDriver.login("viewer", "123456"));
    }

    @Test
    public void aboutShowsTheVersionAndUpdateNowDownloadsAndOffersTheInstaller() throws Exception {
        Activity about = open(my("customer"), R.id.about_lay);
        assertTrue(AppDriver.texts(about).contains("1.0.5\n"));
        Dialog dialog = checkUpdate(about);
        ViewGroup lines = dialog.findViewById(R.id.corner_dialog_des_lay);
        // Child 1 of the description layout must show this change line.
        assertEquals("优化设备列表加载速度", ((TextView) lines.getChildAt(1)).getText().toString());
        // Update now closes the dialog and queues UpdateService with the APK address in apkurl.
        dialog.findViewById(R.id.corner_dialog_positive).performClick();
        assertFalse(dialog.isShowing());
        Intent start = shadowOf(about).getNextStartedService();
        assertEquals("https://update.example/files/apk", start.getStringExtra("apkurl"));

        List<Integer> progress = new ArrayList<>();
        // Registered before the service runs so no progress broadcast is missed; each broadcast
        // adds its PROGRESS extra, or -1 when the extra is absent.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                progress.add(i.getIntExtra(UpdateService.PROGRESS, -1));
            }
        }, new IntentFilter(UpdateService.UPDATE_FILTER));
        assertInstallerOffered(start);
        assertTrue(progress.contains(100));
        // The downloading flag is cleared once the download is done.
        assertFalse(app.isDownloadingApk);
    }

    @Test
    public void anEmptyDownloadFailsAndTheNextUpdateNowRuns() throws Exception {
        Activity about = open(my("customer"), R.id.about_lay);
        URL apk = new URL(AppDriver.server().baseUrl() + "/files/apk");
        // Keeps the real APK bytes so the finally block can serve them again.
        byte[] good = apk.openStream().readAllBytes();
        // An empty body makes the download fail.
        serve(apk, new byte[0]);
        try {
            checkUpdate(about).findViewById(R.id.corner_dialog_positive).performClick();
            // Runs the service by hand from the queued intent, then waits until it stops itself.
            UpdateService service = Robolectric.buildService(UpdateService.class, shadowOf(about).getNextStartedService())
                    .create().startCommand(0, 1).get();
            AppDriver.pump(() -> shadowOf(service).isStoppedBySelf(), 20000);
            // The failed download also clears the flag, and the next update now must then run.
            assertFalse(app.isDownloadingApk);
        } finally {
            serve(apk, good);
        }
        checkUpdate(about).findViewById(R.id.corner_dialog_positive).performClick();
        assertInstallerOffered(shadowOf(about).getNextStartedService());
    }

    /** Runs the update service as About starts it and waits for the installer of the downloaded APK. */
    private void assertInstallerOffered(Intent start) throws Exception {
        // Creates the service and starts it with flags 0 and start id 1, as for a first start.
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        // A one-element array holds the found intent because the lambda can capture only
        // effectively final locals.
        Intent[] next = new Intent[1];
        // Each poll takes the next started activity, so any that are not ACTION_VIEW are consumed
        // and skipped.
        AppDriver.pump(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(next[0].getAction()), 20000);
        assertEquals("application/vnd.android.package-archive", next[0].getType());
        // The APK is shared through the app's FileProvider authority, and the content read through
        // the resolver must be the served APK.
        assertEquals("com.cyvonia.blld.android.company.fileprovider", next[0].getData().getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(next[0].getData())) {
            assertEquals("APK placeholder of version 1.0.6", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Has the replacement server serve these bytes at the URL. */
    private static void serve(URL url, byte[] bytes) throws Exception {
        // Uploads with PUT, and the server must answer 200.
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(bytes);
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void laterWithTheBoxTickedSkipsThatVersionAndTheLatestSaysSo() {
        Activity about = open(my("customer"), R.id.about_lay);
        Dialog dialog = checkUpdate(about);
        // Ticks the skip box before pressing Later.
        dialog.findViewById(R.id.corner_dialog_select).performClick();
        dialog.findViewById(R.id.corner_dialog_negative).performClick();
        assertFalse(dialog.isShowing());
        // Later starts no download.
        assertNull(shadowOf(about).getNextStartedService());
        // A second check shows no new dialog for the skipped version: the latest dialog is still
        // the old one, now closed.
        assertSame(dialog, checkUpdate(about));
        assertFalse(dialog.isShowing());

        // Raising the installed versionCode to 7 means the server's version is no longer newer, so
        // the check reports the latest version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        checkUpdate(about);
        toast("您已是最新版本");
    }

    @Test
    public void aForcedUpdateOffersOnlyUpdateNow() throws Exception {
        // Reaches the server's conf JSON by reflection; immediate 0 makes the offer forced, and
        // the finally block sets it back to 1.
        JSONObject v = ReflectionHelpers.<JSONObject>getField(AppDriver.server(), "conf").getJSONObject("app");
        v.put("immediate", 0);
        try {
            Activity about = open(my("customer"), R.id.about_lay);
            Dialog dialog = checkUpdate(about);
            // A forced dialog hides Later and the skip box, and Back does not close it.
            assertEquals(View.GONE, dialog.findViewById(R.id.corner_dialog_negative).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.corner_dialog_select_lay).getVisibility());
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.corner_dialog_positive).performClick();
            assertEquals("https://update.example/files/apk", shadowOf(about).getNextStartedService().getStringExtra("apkurl"));
        } finally {
            v.put("immediate", 1);
        }
    }

    @Test
    public void changesTheAvatarFromTheAlbumAndMyAndSettingsShowIt() throws Exception {
        Activity my = my("viewer");
        Activity set = open(my, R.id.setting_lay);
        set.findViewById(R.id.user_face).performClick();  // no avatar yet: the change dialog, here cancelled
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.choose_cancel).performClick();
        assertFalse(chooser.isShowing());

        // The album path must queue an upload with function avatar; the first PicInfo path in it
        // is the saved file.
        Intent upload = newAvatar(my, set, R.id.choose_album);
        assertEquals("avatar", upload.getStringExtra("function"));
        byte[] saved = Files.readAllBytes(Paths.get(((PicInfo) ((List<?>) upload.getSerializableExtra("files")).get(0)).getPath()));
        // Runs the upload service; the user's headerfileid is set once the upload finishes.
        Robolectric.buildService(UploadPicService.class, upload).create().startCommand(0, 1);
        AppDriver.pump(() -> app.getSelfUser().headerfileid != null && !app.getSelfUser().headerfileid.isEmpty(), 15000);
        String head = app.getSelfUser().headerfileid;
        // The profile query must return the same file id, and the server must hold the same bytes.
        assertEquals(head, ((MobileRoot) call(() -> new MobileTask(app, h, null).query()).obj).selfUser.headerfileid);
        try (InputStream in = new URL(AppDriver.server().baseUrl() + "/files/" + head).openStream()) {
            assertArrayEquals(saved, in.readAllBytes());
        }
        // The settings face must show a bitmap read from a file named after the new id.
        AppDriver.pump(() -> shown(set.findViewById(R.id.user_face)).endsWith(head + ".cam"), 10000);
    }

    @Test
    public void changesTheAvatarFromTheCamera() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);  // the device's card
        // The camera path also needs the CAMERA permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity my = my("viewer");
        Intent upload = newAvatar(my, open(my, R.id.setting_lay), R.id.choose_cam);
        // The camera photo must have been saved as a real file.
        assertTrue(new File(((PicInfo) ((List<?>) upload.getSerializableExtra("files")).get(0)).getPath()).isFile());
    }

    @Test
    public void viewsTheAvatarFullScreen() {
        Activity set = open(my("customer"), R.id.setting_lay);
        set.findViewById(R.id.user_face).performClick();
        Intent view = shadowOf(set).getNextStartedActivity();
        // Viewing one's own avatar from settings opens the viewer with deletion off.
        assertFalse(view.getBooleanExtra("is_self_can_del", true));
        Activity photo = AppDriver.launch(view);
        assertTrue(photo instanceof PhotoFilterActivity);
        // Waits until the viewer image shows the bitmap read from the avatar's original file.
        AppDriver.pump(() -> photo.findViewById(R.id.image_detail_image) != null
                && shown(photo.findViewById(R.id.image_detail_image)).endsWith("original_f20.cam"), 10000);
    }

    // ---- support ----

    /**
     * Changes the avatar from settings with a chooser button; the album or the camera (played here) gives a
     * 300 x 200 photo, the user saves the square in the frame. My shows it at once (square); returns the upload.
     */
    private static Intent newAvatar(Activity my, Activity set, int button) throws Exception {
        // The chooser dialog's button makes settings start ImageProcessingActivity for a result;
        // pumping once lets that request be queued before it is read.
        set.findViewById(R.id.modify_avatar_lay).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppDriver.pump(() -> true, 0);
        IntentForResult crop = shadowOf(set).getNextStartedActivityForResult();
        // The adjust screen is built from the request and, on start, asks the camera or the album
        // for a photo.
        Activity adjust = Robolectric.buildActivity(ImageProcessingActivity.class, crop.intent).setup().get();
        IntentForResult host = shadowOf(adjust).getNextStartedActivityForResult();
        Uri photo = host.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);  // the camera's file
        // For the album the test picks its own file in the cache directory; for the camera it
        // writes to the EXTRA_OUTPUT uri.
        if (Intent.ACTION_PICK.equals(host.intent.getAction())) {
            photo = Uri.fromFile(new File(adjust.getCacheDir(), "photo.png"));
        }
        try (OutputStream out = adjust.getContentResolver().openOutputStream(photo)) {
            // Writes a 300 x 200 PNG to that uri; the crop keeps a square of it.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(adjust).receiveResult(host.intent, Activity.RESULT_OK, new Intent().setData(photo));
        AppDriver.pump(() -> true, 0);  // laid out: the crop frame
        adjust.findViewById(R.id.tv_submit).performClick();
        assertTrue(adjust.isFinishing());
        // Hands the adjust screen's result to settings, which then queues the upload service.
        shadowOf(set).receiveResult(crop.intent, shadowOf(adjust).getResultCode(), shadowOf(adjust).getResultIntent());
        Intent[] upload = new Intent[1];
        AppDriver.pump(() -> (upload[0] = shadowOf(set).getNextStartedService()) != null, 10000);
        Bitmap face = ((BitmapDrawable) ((ImageView) my.findViewById(R.id.user_face)).getDrawable()).getBitmap();
        // My must show a square face over 100 pixels wide, so the 300 x 200 photo is cut to a
        // square of up to 200 before display.
        assertEquals(face.getWidth(), face.getHeight());
        assertTrue(face.getWidth() > 100);
        return upload[0];
    }

    /** Logs in through the app's tasks and opens the "My" tab of the main screen. */
    private Activity my(String user) {
        assertEquals(0, AppDriver.login(user, "123456"));
        Activity main = AppDriver.launch(new Intent(app, BLActivity.class).putExtra("from_splash", true));
        ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(3).performClick();
        // Child 3 of the tab bar is My; the main screen is an ActivityGroup whose current local
        // activity is that tab's screen.
        return ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
    }

    /** Runs a task of the app and waits for its answer. */
    private Message call(Runnable task) {
        // n is the count before the task runs, so got.get(n) is the first message after it; the
        // task must answer through h.
        int n = got.size();
        task.run();
        AppDriver.pump(() -> got.size() > n, 10000);
        return got.get(n);
    }

    private static void toast(String text) {
        AppDriver.pump(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Clicks a row and creates the screen it starts. */
    private static Activity open(Activity from, int row) {
        from.findViewById(row).performClick();
        // Waits up to 5000 for the started screen.
        return AppDriver.follow(from, 5000);
    }

    private static void submit(Activity pwd, String old, String neu, String confirm) {
        ((EditText) pwd.findViewById(R.id.ori_pwd_et)).setText(old);
        ((EditText) pwd.findViewById(R.id.new_pwd_et)).setText(neu);
        ((EditText) pwd.findViewById(R.id.confirm_pwd_et)).setText(confirm);
        pwd.findViewById(R.id.submit).performClick();
    }

    /** Taps "check for update" and waits for the answer; returns the latest dialog. */
    private static Dialog checkUpdate(Activity about) {
        about.findViewById(R.id.check_update).performClick();
        // 0 is View.VISIBLE, so this waits until the baffle is hidden; the dialog returned may be
        // an earlier one when no new dialog appears.
        AppDriver.pump(() -> about.findViewById(R.id.baffle_lay).getVisibility() != 0, 10000);
        return ShadowDialog.getLatestDialog();
    }

    /** The file the picture that an image view shows was read from. */
    private static String shown(ImageView v) {
        Drawable d = v.getDrawable();
        // getCreatedFromPath gives the file a shadow bitmap was decoded from; a drawable that is
        // not a bitmap gives "", and a bitmap without a path gives "null".
        return d instanceof BitmapDrawable ? String.valueOf(shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath()) : "";
    }
}
