/*
 * Drives MediaGalleryActivity, VideoPlayerActivity and VideoCameraActivity through Robolectric
 * against AppDriver's server. setUp runs before each test. It starts the server and grants camera,
 * audio and storage permissions before any activity is built. The gallery helper starts at offset
 * 1 with a list of PicInfo and a delete flag, and the tests check the title, the dots, the play
 * mark and the result. The camera test clicks record twice around two seconds of main-looper time
 * and reads the returned PicInfo.
 */
package com.cyvonia.blld.android.company.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.camera.activity.VideoCameraActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.company.video.activity.VideoPlayerActivity;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The media gallery, the video player and the video camera. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    @Before
    public void setUp() {
        // Called here so the server exists before any test logs in or builds a file URL from it.
        AppDriver.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void theGallerySwipesToAVideoAndPlaysItFromTheServer() {
        AppDriver.login("customer", "123456");
        // The page shows thumbnail f4, while the player later fetches file f11, the URL built
        // below.
        PicInfo video = ImageUtils.buildPicInfo("f4");
        video.mediaType = 1;
        video.thumbId = "f4";
        video.setFileId("f11");
        Activity gallery = gallery(true, ImageUtils.buildPicInfo("f1"), ImageUtils.buildPicInfo("f3"), video);
        // Offset 1 opens the second of three items, so the title reads "2/3". ll_dots holds one
        // dot per item.
        assertEquals("2/3", title(gallery));
        assertEquals(3, ((ViewGroup) gallery.findViewById(R.id.ll_dots)).getChildCount());
        ((androidx.viewpager.widget.ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(2);
        // After the jump to index 2 the title follows to "3/3".
        assertEquals("3/3", title(gallery));
        // page() returns null until the video's page exists with its play mark visible, so this
        // waits up to 5000 ms.
        AppDriver.pump(() -> page(gallery) != null, 5000);
        page(gallery).performClick();
        // The click only records the start request. The player is launched from that intent below.
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());

        String url = AppDriver.server().baseUrl() + "/files/f11";
        // ShadowMediaPlayer plays only data sources registered with media info. This registers the
        // exact server URL with a duration of 3000 ms and no preparation delay, so the player can
        // prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity player = AppDriver.launch(play);
        GSYVideoPlayer view = player.findViewById(R.id.video_player);
        // Waits up to 10000 ms for the player to reach its playing state.
        AppDriver.pump(view::isInPlayingState, 10000);
    }

    @Test
    public void withoutDeleteTheGalleryReturnsNothing() {
        // With needdelete false the delete icon is GONE.
        Activity gallery = gallery(false, ImageUtils.buildPicInfo("f1"), ImageUtils.buildPicInfo("f3"));
        assertEquals(View.GONE, gallery.findViewById(R.id.img_delete).getVisibility());
        // With delete off, clicking the operate area leaves the list whole and the title stays
        // "2/2".
        gallery.findViewById(R.id.rl_operate).performClick();
        assertEquals("2/2", title(gallery));
        gallery.onBackPressed();
        // Going back sets RESULT_CANCELED and no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
        assertNull(shadowOf(gallery).getResultIntent());
    }

    @Test
    public void theCameraRecordsAVideo() {
        Activity camera = camera("1712345678902.cam");
        camera.findViewById(R.id.camera_record).performClick();
        // The first click starts recording, and the button's label turns to 停止 (stop).
        assertEquals("停止", ((TextView) camera.findViewById(R.id.camera_record)).getText().toString());
        // Advancing the main looper two seconds gives the recording its length, hence the duration
        // of at least 2000 ms checked below.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        camera.findViewById(R.id.camera_record).performClick();
        Intent result = shadowOf(camera).getResultIntent();
        // Both the result type 1 and the mediaType 1 mark a video.
        assertEquals(1, result.getIntExtra("type", -1));
        PicInfo video = (PicInfo) result.getSerializableExtra("picinfo");
        assertEquals(1, video.mediaType);
        assertEquals("repair", video.function);
        // The picname extra ends in ".cam", yet the returned name is the file id plus ".mp4".
        assertEquals(video.getFileId() + ".mp4", video.getPicName());
        assertTrue(video.duration >= 2000);
    }

    private static Activity camera(String name) {
        // function travels through unchanged and comes back on the PicInfo as "repair".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCameraActivity.class).putExtra("picname", name).putExtra("function", "repair");
        // setup() takes the activity through create, start and resume before the test touches its
        // views.
        return Robolectric.buildActivity(VideoCameraActivity.class, intent).setup().get();
    }

    private static Activity gallery(boolean delete, PicInfo... pics) {
        // The list goes as an ArrayList so it fits the Serializable extra. offset is the index
        // shown first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaGalleryActivity.class)
                .putExtra("list", new ArrayList<>(java.util.Arrays.asList(pics))).putExtra("offset", 1).putExtra("needdelete", delete);
        return Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup().get();
    }

    /** The gallery page that shows the video's play mark. */
    private static View page(Activity gallery) {
        ViewGroup pager = gallery.findViewById(R.id.viewpager);
        // Only the pager's current child views are searched, so the result stays null until the
        // video page has been created.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.gallery_play).getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        }
        return null;
    }

    private static String title(Activity a) {
        // Reads the title as shown, for example "2/3" as position and count.
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }
}
