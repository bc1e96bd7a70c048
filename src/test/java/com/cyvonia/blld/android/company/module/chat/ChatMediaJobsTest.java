/*
 * Robolectric tests that drive the chat screens through media work: album and camera pictures, a
 * video with its cover, hold-to-talk voice, downloading and playing a received voice, pulling in
 * older messages, history filtered by start time, library picks, and read marks sent from
 * elsewhere. Every test works through one ChatJobsTest instance for login, the peer account and
 * the local server, and its setUp and tearDown are forwarded so that state is rebuilt for each
 * test. What the app sent is read back from the peer's next "data" packet, and stored files are
 * fetched from the server to check their bytes or pixel sizes. Services the app starts are not run
 * automatically; the tests take the started intent and run the service by hand.
 */
package com.cyvonia.blld.android.company.module.chat;

import static com.cyvonia.blld.android.company.module.chat.ChatJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import com.cyvonia.blld.android.company.*;
import com.cyvonia.blld.android.company.camera.activity.VideoCameraActivity;
import com.cyvonia.blld.android.company.file.service.VoiceUploadService;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.chat.activity.*;
import com.cyvonia.blld.android.company.module.chat.adapter.VoicePlayClickListener;
import com.cyvonia.blld.android.company.module.chat.utils.VoiceUtil;
import com.cyvonia.blld.android.company.module.chat.view.LibraryDeviceListView;
import com.cyvonia.blld.android.company.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.service.UploadPicService;
import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The chat's media jobs, older messages, history by time, the library; helpers of ChatJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {
    /**
     * The helper behind every login, peer and server call here; it is created with this test
     * object, so each test gets its own.
     */
    private final ChatJobsTest t = new ChatJobsTest();

    @Before
    public void setUp() {
        // Forwarded so the helper's per-test preparation runs under this runner's @Before before
        // any helper method is used.
        t.setUp();
    }

    @After
    public void tearDown() throws Exception {
        t.tearDown();
    }

    /** The chat with u11, opened from the list. */
    private Activity chat() throws Exception {
        t.loginApp();
        t.peerLogin();
        t.peerSays("请发现场照片");
        // Waiting until t.kind(0) holds before openChat keeps the chat from being opened before
        // the peer's message has arrived.
        AppDriver.pump(() -> t.kind(0), 10000);
        return t.openChat();
    }

    /** Taps the tool at this index in the chat's tool panel; the started screen. */
    private static ShadowActivity.IntentForResult tool(Activity chat, int i) {
        chat.findViewById(R.id.other_add_btn).performClick();
        // The tool grid fills after the panel opens, so the wait below needs more than i children
        // before child i can be tapped; the tests use index 0 for the album or library picture, 1
        // for the camera and 2 for the library file.
        GridView tools = find(chat.findViewById(R.id.chat_tool_ll), GridView.class);
        AppDriver.pump(() -> tools.getChildCount() > i, 5000);
        tools.getChildAt(i).findViewById(R.id.chat_tool_iv).performClick();
        // Callers answer this with receiveResult on its intent, so the result reaches the chat
        // under the request it made.
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    private static File png(Activity a, String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File f = new File(a.getFilesDir(), name);
        try (OutputStream o = new FileOutputStream(f)) {
            // PNG is lossless and ignores the quality value, so a decoded upload shows exactly w
            // by h when the app keeps the size.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    /** Runs the started upload; the message u11 then gets. */
    private JSONObject uploadedAndSent() throws Exception {
        ShadowApplication a = shadowOf(BLApp.getInstance());
        AppDriver.pump(() -> a.peekNextStartedService() != null, 10000);
        // Robolectric does not run a started service by itself: the intent is taken and the
        // service is created and given one onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(UploadPicService.class, a.getNextStartedService()).create().startCommand(0, 1);
        return sent();
    }

    private JSONObject sent() throws Exception {
        // The packet's "content" is itself a JSON string, so it is parsed a second time to reach
        // "body".
        return new JSONObject(t.peerNext("data").getString("content")).getJSONObject("body");
    }

    private byte[] download(String id) throws Exception {
        // Reads a stored file back from the test server by its id, so tests can compare the
        // uploaded bytes.
        return new URL(t.server.baseUrl() + "/files/" + id).openStream().readAllBytes();
    }

    private Bitmap picture(String id) throws Exception {
        return BitmapFactory.decodeStream(new ByteArrayInputStream(download(id)));
    }

    /** u11 sends a voice (a stored file) of this length. */
    private String voice(int length) throws Exception {
        t.loginApp();
        t.peerLogin();
        // Message type 3 carries a voice with file id f12 and this length; the returned value is
        // what later tests match against a "msgid".
        String fp = t.peerSends("p1", "u1", new JSONObject().put("type", 3).put("voice", new JSONObject().put("fileid", "f12").put("length", length)));
        AppDriver.pump(() -> t.kind(0), 10000);
        return fp;
    }

    @Test
    public void picturesPickedTogetherFromTheAlbumAreCompressedUploadedAndEachSent() throws Exception {
        Activity chat = chat();
        ShadowActivity.IntentForResult pick = tool(chat, 0);
        ArrayList<PicInfo> picked = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            PicInfo p = new PicInfo();
            // Each picture is 1600 wide and 400 times i tall: 400, 800 and 1200.
            p.setPath(png(chat, "现场" + i + ".png", 1600, 400 * i).getPath());
            p.setFileId("local" + i);
            picked.add(p);
        }
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(PhotoActivity.PATHS, picked));
        Set<Integer> heights = new HashSet<>();
        // Only the first call runs the upload service; the other two messages are read with sent()
        // alone, so one service run uploads and sends all three pictures.
        for (JSONObject body : List.of(uploadedAndSent(), sent(), sent())) {
            assertEquals(1, body.getInt("type"));
            heights.add(picture(body.getString("fileid")).getHeight());
        }
        // Compared as a set because the sending order is not asserted; the heights coming back
        // unchanged means the app's compression keeps these sizes.
        assertEquals(Set.of(400, 800, 1200), heights);
    }

    @Test
    public void aPhotoAndAVideoFromTheCameraAreSent() throws Exception {
        Activity chat = chat();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowActivity.IntentForResult cam = tool(chat, 1);
        assertEquals(VideoCameraActivity.class.getName(), cam.intent.getComponent().getClassName());
        // Type 0 with "picpath" is the photo answer; the test checks the upload keeps its 800
        // width.
        shadowOf(chat).receiveResult(cam.intent, Activity.RESULT_OK, new Intent().putExtra("type", 0).putExtra("picpath", png(chat, "1.cam", 800, 600).getPath()));
        JSONObject body = uploadedAndSent();
        assertEquals(800, picture(body.getString("fileid")).getWidth());
        // a video and its cover: both uploaded, then sent
        File v = new File(chat.getFilesDir(), "v.mp4");
        Files.write(v.toPath(), "mp4 bytes of 7 s".getBytes());
        PicInfo p = new PicInfo();
        p.mediaType = 1;
        p.setFileId("v1");
        p.setPath(v.getPath());
        p.duration = 7000;
        p.thumbId = "t1";
        p.thumbPath = png(chat, "t1.cam", 320, 240).getPath();
        // Type 1 with "picinfo" is the video answer, sent on the same camera request; duration is
        // in milliseconds and thumbPath is its 320 by 240 cover.
        shadowOf(chat).receiveResult(cam.intent, Activity.RESULT_OK, new Intent().putExtra("type", 1).putExtra("picinfo", p));
        // The body's "video" holds the length, "videoid" for the clip file and "fileid" for the
        // cover, which the next lines check by bytes and by the cover's 240 height.
        JSONObject video = uploadedAndSent().getJSONObject("video");
        assertEquals(7000, video.getLong("length"));
        assertEquals("mp4 bytes of 7 s", new String(download(video.getString("videoid"))));
        assertEquals(240, picture(video.getString("fileid")).getHeight());
    }

    private static void touch(View v, int action, int y) {
        // Down time and event time are both 0, x is fixed at 10 and y is relative to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** Holds the speak button s seconds while the microphone hears these bytes; lets go at y. */
    private static void speak(Activity chat, String heard, int s, int y) throws Exception {
        View b = chat.findViewById(R.id.chat_press_speak_btn);
        touch(b, MotionEvent.ACTION_DOWN, 0);
        // Read through reflection on the private voiceUtil field after the press, since the
        // recorder's file path is only known once recording starts.
        String path = ((VoiceUtil) ReflectionHelpers.getField(chat, "voiceUtil")).voiceRecorder.getVoiceFilePath();
        Files.write(new File(path).toPath(), heard.getBytes());
        // Advancing the main looper clock by s seconds is what makes the recording that long to
        // the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
        // The move comes before the release so the app sees where the finger is; a y of -300 is
        // above the button.
        touch(b, MotionEvent.ACTION_MOVE, y);
        touch(b, MotionEvent.ACTION_UP, y);
    }

    @Test
    public void holdToTalkSendsAVoiceAndSlidingUpCancelsIt() throws Exception {
        Activity chat = chat();
        chat.findViewById(R.id.speak_btn).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_press_speak_btn).getVisibility());
        speak(chat, "cancelled", 2, -300);
        // A press of zero seconds is too short and must give the too-short toast instead of a
        // voice.
        speak(chat, "", 0, 0);
        AppDriver.pump(() -> "录音时间太短".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Neither the cancelled nor the too-short recording started an upload.
        assertNull(shadowOf(BLApp.getInstance()).peekNextStartedService());
        speak(chat, "#!AMR 3 s", 3, 0);
        Intent up = shadowOf(BLApp.getInstance()).getNextStartedService();
        Robolectric.buildService(VoiceUploadService.class, up).create().startCommand(0, 1);
        JSONObject body = sent();
        // The length is in seconds, matching the three seconds the button was held.
        assertEquals(3, body.getJSONObject("voice").getInt("length"));
        assertEquals("#!AMR 3 s", new String(download(body.getJSONObject("voice").getString("fileid"))));
    }

    @Test
    public void aVoiceIsDownloadedWhenMissingPlayedAndTheListenedMarkGoesToThePeer() throws Exception {
        // The voice is cached locally as f12.amr; it is deleted first so the receipt itself must
        // fetch it.
        File f = new File(FileUtils.getWaitUpImagePathDir(FileUtils.imgPathDir), "f12.amr");
        f.delete();
        String fp = voice(4);
        Activity chat = t.openChat();
        AppDriver.pump(f::exists, 10000);  // fetched on receipt
        // Deleted again so the tap below has to download it once more.
        f.delete();
        ListView list = chat.findViewById(R.id.listview);
        View row = at(list, rows(list));  // the last, after the header
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_left_unread_status).getVisibility());
        row.findViewById(R.id.chat_left_msg_layout).performClick();
        AppDriver.pump(() -> "正在下载，请稍候...".equals(ShadowToast.getTextOfLatestToast()), 5000);  // T shows it from its timer thread
        AppDriver.pump(f::exists, 10000);
        // ShadowMediaPlayer needs media info for a data source before it can play it; 4000 ms
        // matches the four-second voice.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        row.findViewById(R.id.chat_left_msg_layout).performClick();
        assertTrue(VoicePlayClickListener.isPlaying);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.chat_left_unread_status).getVisibility());
        // Playing an unheard voice sends the peer a kind 4 packet naming the message.
        JSONObject c = new JSONObject(t.peerNext("data").getString("content"));
        assertEquals(4, c.getInt("kind"));
        assertEquals(fp, c.getJSONObject("body").getString("msgid"));
        row.findViewById(R.id.chat_left_msg_layout).performClick();  // stops
        assertFalse(VoicePlayClickListener.isPlaying);
        int n = rows(list);
        t.peerSends("p1", "u1", new JSONObject().put("type", 3).put("voice", new JSONObject().put("fileid", "f12").put("length", 4)));
        AppDriver.pump(() -> rows(list) > n, 10000);
        // Replays the earlier voice, whose file is now present, so no download is waited for.
        row.findViewById(R.id.chat_left_msg_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));  // played to its end
        at(list, rows(list)).findViewById(R.id.chat_left_msg_layout).performClick();  // the next one at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(VoicePlayClickListener.isPlaying);  // the first one's end does not stop it
    }

    @Test
    public void pullingDownLoadsTheOlderMessages() throws Exception {
        t.loginApp();
        t.peerLogin();
        // Produces 第01条 to 第22条, oldest first.
        for (int i = 1; i <= 22; i++) t.peerSays(String.format("第%02d条", i));
        AppDriver.pump(() -> t.kind(0), 10000);
        Activity chat = t.openChat();
        ListView list = chat.findViewById(R.id.listview);
        // With 22 messages and the newest 20 shown, the first row is 第03条 (22 - 20 + 1 = 3).
        AppDriver.pump(() -> text(list, 0).equals("第03条"), 10000);  // the newest 20
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // a long drag down: to the top, then the header is pulled
        touch(list, MotionEvent.ACTION_DOWN, 0);
        // Moves from 50 to 3950 in steps of 50, far enough to reach the top and then pull the
        // header.
        for (int y = 50; y < 4000; y += 50) touch(list, MotionEvent.ACTION_MOVE, y);
        touch(list, MotionEvent.ACTION_UP, 4000);
        AppDriver.pump(() -> rows(list) > 22, 5000);  // and older ones
        // The 22 messages end at the last row, so the oldest one sits 22 rows from the end.
        assertEquals("第01条", text(list, rows(list) - 22));
    }

    private static String text(ListView l, int i) {
        // Header views come first in the list, so the index is offset past them; rows without the
        // left text view give "".
        TextView v = at(l, l.getHeaderViewsCount() + i).findViewById(R.id.chat_left_msg_tv);
        return v == null ? "" : v.getText().toString();
    }

    @Test
    public void theHistoryFromAStartTimeNextYearIsEmptyUntilReset() throws Exception {
        t.loginApp();
        t.peerLogin();
        t.peerSays("压力已恢复正常");
        Activity h = AppDriver.launch(new Intent(BLApp.getInstance(), ChatHistoryActivity.class).putExtra("projectid", "p1").putExtra("userid", "u11"));
        ListView list = find(h.getWindow().getDecorView(), ListView.class);
        AppDriver.pump(() -> rows(list) > 0, 10000);
        // The row count before filtering, which a reset must bring back.
        int n = rows(list);
        ((View) ReflectionHelpers.getField(h, "rightIcon")).performClick();
        View pop = ReflectionHelpers.getField(h, "popupWindowLay");
        pop.findViewById(R.id.start_time_lay).performClick();
        Dialog d = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker year = find(d.getWindow().getDecorView(), NumberPicker.class);
        // Moving the year up by one puts the start time about a year ahead, after every stored
        // message.
        year.setValue(year.getValue() + 1);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 1);
        // %tF prints yyyy-MM-dd, so the label must show today's date one year on.
        assertEquals(String.format("%tF", c), ((TextView) pop.findViewById(R.id.start_time_tv)).getText().toString());
        pop.findViewById(R.id.tv_submit).performClick();
        AppDriver.pump(() -> rows(list) == 0, 10000);
        pop.findViewById(R.id.tv_reset).performClick();
        AppDriver.pump(() -> rows(list) == n, 10000);
    }

    /** The picker of this tool: library, first device, its first item (tap this view), done; what u11 gets. */
    private JSONObject library(int tool, int select) throws Exception {
        Activity chat = chat();
        ShadowActivity.IntentForResult pick = tool(chat, tool);
        // The picker is launched by hand because Robolectric only records the started intent.
        Activity picker = AppDriver.launch(pick.intent);
        ListView devices = find(picker.getWindow().getDecorView(), LibraryDeviceListView.class);
        AppDriver.pump(() -> devices.getChildCount() > 0, 10000);
        shadowOf(devices).performItemClick(0);
        ShadowActivity.IntentForResult lib = shadowOf(picker).getNextStartedActivityForResult();
        Activity items = AppDriver.launch(lib.intent);
        AbsListView grid = find(items.getWindow().getDecorView(), AbsListView.class);
        AppDriver.pump(() -> grid.getChildCount() > 0, 10000);
        grid.getChildAt(0).findViewById(select).performClick();
        items.findViewById(R.id.preview).performClick();
        // The items screen's result code goes to the picker with no data, then the picker's code
        // and intent go on to the chat.
        shadowOf(picker).receiveResult(lib.intent, shadowOf(items).getResultCode(), null);
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Library items are already on the server, so no upload service is started and the message
        // is sent at once.
        assertNull(shadowOf(BLApp.getInstance()).peekNextStartedService());  // stored already
        return sent();
    }

    @Test
    public void aPictureAndAFileOfADeviceInTheLibraryAreSentAtOnce() throws Exception {
        assertEquals("f1", library(0, R.id.toggle_button).getString("fileid"));
        // Tool 2 picks a file by its select layout; the body's "file" carries its id and name.
        JSONObject file = library(2, R.id.select_layout).getJSONObject("file");
        assertEquals("f10", file.getString("fileid"));
        assertEquals("结晶器振动装置使用说明书.txt", file.getString("name"));
    }

    @Test
    public void aChatReadAndAVoiceHeardElsewhereLoseTheirMarks() throws Exception {
        // A zero-length voice is enough here; only its message id and unread mark matter.
        String fp = voice(0);
        Activity recent = AppDriver.launch(new Intent(BLApp.getInstance(), RecentActivity.class));
        assertEquals(View.VISIBLE, recent.findViewById(R.id.count_tv).getVisibility());
        JSONObject b = new JSONObject().put("projectid", "p1").put("userid", "u11");
        // A kind 1 packet naming the project and peer marks the chat read, which must hide the
        // unread count.
        t.server.im.send("u1", new JSONObject().put("kind", 1).put("body", b));
        AppDriver.pump(() -> recent.findViewById(R.id.count_tv).getVisibility() != View.VISIBLE, 10000);
        // Adds "msgid" to the same body, making it the kind 4 listened mark the app itself sends
        // after playing.
        t.server.im.send("u1", new JSONObject().put("kind", 4).put("body", b.put("msgid", fp)));
        AppDriver.pump(() -> t.kind(4), 10000);
        recent.findViewById(R.id.item_left_lay).performClick();
        ListView list = AppDriver.follow(recent, 5000).findViewById(R.id.listview);
        View row = at(list, rows(list));
        // Heard elsewhere the mark is GONE, while playing it locally left it INVISIBLE.
        assertEquals(View.GONE, row.findViewById(R.id.chat_left_unread_status).getVisibility());
    }
}
