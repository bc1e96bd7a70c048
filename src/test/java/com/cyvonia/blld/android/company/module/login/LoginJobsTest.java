/*
 * Tests the app's start, privacy consent, login and password flows against the backend that
 * AppDriver.server() returns. Screens are followed rather than opened directly: go polls the
 * activity intents the application has started, drops those for other classes and launches the
 * first one of the wanted class. setUp keeps the server's users table as JSON text, and
 * restoreUsers refills the same list afterwards, so registrations and password changes in one test
 * do not reach the next.
 */
package com.cyvonia.blld.android.company.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.module.login.activity.*;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.module.set.activity.AboutActivity;
import com.cyvonia.blld.android.company.utils.Helper;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Start, privacy consent, login, registration, forgotten and forced password change. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Snapshot of the users table taken before each test.
     */
    private String users;

    @Before
    public void setUp() {
        AppDriver.server();
        HttpJson.setToekn("");
        // Kept as a string, so changes a test makes to the row objects do not alter the snapshot.
        users = table().toString();
    }

    @After
    public void restoreUsers() throws Exception {
        List<JSONObject> t = table();
        // Emptied and refilled in place, not replaced, so the list in the server's db map is the
        // one restored.
        t.clear();
        JSONArray a = new JSONArray(users);
        for (int i = 0; i < a.length(); i++) t.add(a.getJSONObject(i));
    }

    private static List<JSONObject> table() {
        // db is a private server field, keyed by table name, read by reflection.
        Map<String, List<JSONObject>> db = ReflectionHelpers.getField(AppDriver.server(), "db");
        return db.get("users");
    }

    static <T extends Activity> T go(Class<T> type) {
        // A one-slot array lets the lambda store the intent, as a captured local must be
        // effectively final.
        Intent[] next = new Intent[1];
        // Each poll takes one intent off the queue; those for other classes are discarded, so
        // earlier starts cannot block the wait.
        AppDriver.pump(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(type.getName()), 15000);
        return type.cast(AppDriver.launch(next[0]));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Taps the view, then waits until the latest toast equals the expected text.
     */
    private void click(Activity a, int id, String toast) {
        a.findViewById(id).performClick();
        AppDriver.pump(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    private Activity start() {
        // The package manager's launch intent starts the app as a launcher would.
        return AppDriver.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private LoginActivity loginScreen() {
        start();
        LoginActivity login = go(LoginActivity.class);
        // Passes the login screen's privacy step through AppDriver, so tests begin on a usable
        // login screen.
        AppDriver.agreePrivacy(login);
        return login;
    }

    /** The privacy page has loaded; agree. */
    private static void agree(PrivacyActivity privacy) {
        WebView web = privacy.findViewById(R.id.agreement_webview);
        // No page loads under Robolectric, so onPageFinished is called on the client by hand;
        // before it, agree only gives a toast, as privacyPageWaitsForTheLoadAbortCloses shows.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        privacy.findViewById(R.id.agreement_button_agree).performClick();
    }

    @Test
    public void coldStartRoutesByTheSavedTokenAndTheMobileAnswer() {
        AppDriver.login("customer", "123456");
        start();
        // A saved valid login leads from the splash to the main screen with from_splash set.
        assertTrue(go(BLActivity.class).getIntent().getBooleanExtra("from_splash", false));
        AppDriver.login("newcomer", "123456");  // privacy not agreed and a forced change: login first
        start();
        go(LoginActivity.class);
        // With the token set to "refused", the start ends on the login screen and the splash
        // finishes itself.
        HttpJson.setToekn("refused");
        Activity splash = start();
        go(LoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void privacyConsentAgreeAfterLoadAndCountdownIsRememberedRefuseCloses() {
        start();
        LoginActivity login = go(LoginActivity.class);
        // The first login screen shows the consent dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView agree = dialog.findViewById(R.id.dialog_agreemen_button_agree);
        WebView web = dialog.findViewById(R.id.dialog_agreemen_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // Once the page has loaded, the agree button shows a countdown and stays disabled until it
        // runs out.
        AppDriver.pump(() -> agree.getText().toString().startsWith("同意("), 5000);
        assertFalse(agree.isEnabled());
        AppDriver.pump(agree::isEnabled, 10000);
        agree.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Helper.getPrivacyInConfig(app));
        // With the consent stored, a new login screen opens no dialog of its own, so the latest
        // dialog is still the first one.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertFalse(login.isFinishing());

        // With the flag cleared the dialog returns; abort finishes the screen and leaves the flag
        // false.
        Helper.setPrivacyInConfig(app, false);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_abort_button).performClick();
        AppDriver.pump(again::isFinishing, 5000);
        assertFalse(Helper.getPrivacyInConfig(app));
    }

    @Test
    public void loginChecksTheFieldsShowsTheServersMessageThenOpensTheMainScreen() {
        LoginActivity login = loginScreen();
        // Checked in order: empty name, a name with @, empty password, then the server's answer to
        // a wrong password; " customer " with its spaces still logs in below.
        click(login, R.id.btn_submit, "请输入用户名或手机号");
        type(login, R.id.edt_phone, " a@b ");
        click(login, R.id.btn_submit, "用户名中不可包含@");
        type(login, R.id.edt_phone, " customer ");
        click(login, R.id.btn_submit, "请输入密码");
        type(login, R.id.edt_pwd, "654321");
        click(login, R.id.btn_submit, "用户名或密码错误");
        type(login, R.id.edt_pwd, "123456");
        login.findViewById(R.id.btn_submit).performClick();
        go(BLActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerWithPhoneAndCodeThenDetailsThenPrivacyThenMain() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.tv_register).performClick();
        RegPhoneActivity phone = go(RegPhoneActivity.class);
        type(phone, R.id.edt_phone, "13912345678");
        phone.findViewById(R.id.tv_get_code).performClick();
        // Asking for a code starts a countdown on the button, and a six-character code fills its
        // field without typing.
        AppDriver.pump(() -> text(phone, R.id.tv_get_code).endsWith("秒后可获取"), 15000);
        assertEquals(6, text(phone, R.id.edt_code).length());
        phone.findViewById(R.id.btn_next).performClick();
        RegInfoActivity info = go(RegInfoActivity.class);
        assertEquals("13912345678", info.getIntent().getStringExtra("phone"));
        type(info, R.id.edt_name, "钱工");
        type(info, R.id.edt_company, "新钢厂");
        type(info, R.id.edt_post, "点检员");
        type(info, R.id.edt_pwd, "abc123");
        type(info, R.id.edt_confirm_pwd, "abc124");
        click(info, R.id.btn_register, "两次密码输入不一致，请重新输入");
        type(info, R.id.edt_confirm_pwd, "abc123");
        info.findViewById(R.id.btn_register).performClick();
        agree(go(PrivacyActivity.class));
        go(BLActivity.class);
        // Registration passes through the privacy page to main and closes both the login and
        // details screens.
        assertTrue(login.isFinishing() && info.isFinishing());
        assertEquals("钱工", BLApp.getInstance().getSelfUser().name);
        // The new phone and password then log in, with the same 0 result the other tests expect.
        assertEquals(0, AppDriver.login("13912345678", "abc123"));
    }

    @Test
    public void forgotPasswordSetsANewOneThatLogsIn() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.tv_forgetpwd).performClick();
        ForgetPwdActivity forget = go(ForgetPwdActivity.class);
        type(forget, R.id.edt_phone, "13800000003");
        forget.findViewById(R.id.tv_get_code).performClick();
        // The code field fills by itself with six characters.
        AppDriver.pump(() -> text(forget, R.id.edt_code).length() == 6, 15000);
        type(forget, R.id.edt_pwd, "viewer9");
        // An empty confirmation is caught before the passwords are compared.
        click(forget, R.id.btn_confirm, "请输入确认登录密码");
        type(forget, R.id.edt_confirm_pwd, "viewer9");
        forget.findViewById(R.id.btn_confirm).performClick();
        go(LoginActivity.class);
        // Success goes back to login with this toast.
        assertEquals("修改密码成功，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppDriver.login("viewer", "viewer9"));
    }

    @Test
    public void forcedPasswordChangeAfterPrivacyChecksTheConfirmationThenMain() {
        LoginActivity login = loginScreen();
        type(login, R.id.edt_phone, "newcomer");
        type(login, R.id.edt_pwd, "123456");
        login.findViewById(R.id.btn_submit).performClick();
        // For this account the privacy page follows login, then the forced change, then main.
        PrivacyActivity privacy = go(PrivacyActivity.class);
        agree(privacy);
        ForceModifyPwdActivity force = go(ForceModifyPwdActivity.class);
        type(force, R.id.edt_pwd, "zhao888");
        // An empty and then a mismatched confirmation are each refused before the new password is
        // taken.
        click(force, R.id.btn_confirm, "请输入确认登录密码");
        type(force, R.id.edt_confirm_pwd, "zhao889");
        click(force, R.id.btn_confirm, "两次密码输入不一致，请重新输入");
        type(force, R.id.edt_confirm_pwd, "zhao888");
        force.findViewById(R.id.btn_confirm).performClick();
        go(BLActivity.class);
        assertEquals(0, AppDriver.login("newcomer", "zhao888"));
    }

    @Test
    public void privacyPageWaitsForTheLoadAbortCloses() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class,
                new Intent(app, PrivacyActivity.class).putExtra("privacy_url", "http://127.0.0.1/privacy")).setup().get();
        // Before onPageFinished, agree only shows a toast that the page has not loaded.
        click(privacy, R.id.agreement_button_agree, "隐私协议未加载完成，请稍候再试");
        privacy.findViewById(R.id.agreement_button_abort).performClick();
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void aboutOpensTheReadOnlyPolicy() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.privacy_link).performClick();
        PrivacyActivity page = go(PrivacyActivity.class);
        // Opened from About, the page hides its agree and abort bar and loads the policy address.
        assertEquals(View.GONE, page.findViewById(R.id.dialog_agreemen_bottom).getVisibility());
        assertEquals("https://privacy.example/policy.html", ((WebView) page.findViewById(R.id.agreement_webview)).getUrl());
    }
}
