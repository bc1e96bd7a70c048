/*
 * Exercises the picture picker, its library tab and the photo viewer under Robolectric. The nested
 * Album provider is registered under the media store's authority, so the picker's media queries
 * get three images in two buckets plus one video, each backed by a real file. The picker tests
 * read the grid adapter, the bucket popup and the started-activity and result intents. They check
 * how the remaining allowance is derived from max_num and pic_num and what PATHS returns. The
 * viewer tests build PhotoFilterActivity from a list of PicInfo and check download,
 * delete-with-confirmation and EXIF rotation.
 */
package com.cyvonia.blld.android.company.picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.company.picture.activity.PhotoFilterActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The album picker, its preview, and the photo viewer with delete. */
@RunWith(RobolectricTestRunner.class)
public class PictureJobsTest {
    /** The phone's media store: two albums of pictures and one video, files in the app's storage. */
    public static class Album extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as it is, so values are placed by position:
            // path, bucket, a number that grows by one per row, file size, and for video a
            // duration. addRow throws if the value count differs from the column count.
            MatrixCursor c = new MatrixCursor(columns);
            // Any URI whose text contains video gets the single video row, and every other URI
            // gets the three images.
            boolean video = uri.toString().contains("video");
            String[][] rows = video ? new String[][] {{"巡检.mp4", "视频", "3000"}}
                    : new String[][] {{"泵房.jpg", "相机", "0"}, {"阀门.jpg", "相机", "0"}, {"铭牌.jpg", "截图", "0"}};
            for (int i = 0; i < rows.length; i++) {
                // Files are written into the dcim wait-upload directory with their own name as
                // content, so each path exists and has a non-zero length when read.
                File f = new File(FileUtils.getWaitUpImagePathDir("dcim"), rows[i][0]);
                try {
                    Files.write(f.toPath(), rows[i][0].getBytes("UTF-8"));
                } catch (Exception e) {
                    // query cannot declare the checked exception, so it is rethrown unchecked and
                    // fails the test.
                    throw new IllegalStateException(e);
                }
                Object[] row = {f.getPath(), rows[i][1], 1700000000L + i, f.length(), Long.parseLong(rows[i][2])};
                // Image rows drop the fifth value, so an image query must ask for exactly four
                // columns.
                c.addRow(video ? row : java.util.Arrays.copyOf(row, 4));
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        AppDriver.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Binding to the authority media makes MediaStore URIs resolve to Album for the whole
        // test.
        Robolectric.setupContentProvider(Album.class, "media");
    }

    @Test
    public void picksUpToTheLimitFromAnAlbumAndPreviews() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("pic_num", 7).putExtra("max_num", 9).putExtra("function", "repair");
        Activity picker = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        GridView grid = picker.findViewById(R.id.multiple_photo_grid);
        AppDriver.pump(() -> grid.getAdapter() != null, 10000);
        // The default view lists all four items, the three images and the video.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("完成(0/2)", text(picker, R.id.preview));

        picker.findViewById(R.id.chose_lay).performClick();
        ListView dirs = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.id_list_dir);
        // Bucket order is not fixed, so the search for the camera bucket starts at index 1 and
        // skips entry 0, which later brings back the full list.
        int camera = 1;
        while (!PhotoActivity.contentList.get(camera).bucketName.equals("相机")) camera++;
        dirs.performItemClick(null, camera, camera);
        assertEquals("相机", text(picker, R.id.chose));
        assertEquals(2, grid.getAdapter().getCount());

        // The cell is built fresh through getView; tapping its image opens the preview rather than
        // selecting.
        View first = grid.getAdapter().getView(0, null, grid);
        first.findViewById(R.id.toggle).performClick();
        Intent preview = shadowOf(picker).getNextStartedActivity();
        assertEquals(MediaGalleryActivity.class.getName(), preview.getComponent().getClassName());
        // The previewed item is kept so the result can later be checked against it.
        PicInfo shown = ((ArrayList<PicInfo>) preview.getSerializableExtra("list")).get(0);

        toggle(grid, 0);
        toggle(grid, 1);
        assertEquals("完成(2/2)", text(picker, R.id.preview));
        picker.findViewById(R.id.chose_lay).performClick();
        // The popup's list from the first opening is reused after reopening the popup, and row 0
        // returns to all items.
        dirs.performItemClick(null, 0, 0);
        toggle(grid, indexOf(grid, "铭牌.jpg"));
        // A third pick past the allowance of 2 is refused with a toast, and the toast names
        // max_num (9), not the remaining count.
        assertEquals("最多只能选9张", ShadowToast.getTextOfLatestToast());

        picker.findViewById(R.id.multiple_photo_finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<PicInfo> paths = (ArrayList<PicInfo>) shadowOf(picker).getResultIntent().getSerializableExtra(PhotoActivity.PATHS);
        assertEquals(2, paths.size());
        // PATHS keeps selection order: first the previewed camera item, then 泵房.jpg.
        assertEquals(shown.getPath(), paths.get(0).getPath());
        assertTrue(paths.get(1).getPath().endsWith("泵房.jpg"));
    }

    @Test
    public void theLibraryTabWhenAskedReturnsAProjectPicture() {
        AppDriver.login("customer", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("max_num", 9).putExtra("function", "chat").putExtra("show_library", true).putExtra("projectid", "p1");
        Activity picker = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        AppDriver.pump(() -> ((GridView) picker.findViewById(R.id.multiple_photo_grid)).getAdapter() != null, 10000);
        // With the library shown, the library tab is open first and the local grid is hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.multiple_photo_grid).getVisibility());
        picker.findViewById(R.id.tab_right_lay).performClick();
        assertEquals(View.GONE, picker.findViewById(R.id.library_lay).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.multiple_photo_grid).getVisibility());
        picker.findViewById(R.id.tab_left_lay).performClick();
        // The device list is the library layout's first child; its rows come from the backend,
        // hence the poll.
        ListView devices = (ListView) ((ViewGroup) picker.findViewById(R.id.library_lay)).getChildAt(0);
        AppDriver.pump(() -> devices.getAdapter().getCount() > 0, 10000);
        devices.performItemClick(null, 0, 0);
        // A device click starts the project's picture screen for a result, which the test launches
        // by hand.
        ShadowActivity.IntentForResult library = shadowOf(picker).getNextStartedActivityForResult();
        Activity pictures = AppDriver.launch(library.intent);
        GridView grid = pictures.findViewById(R.id.photo_grid);
        AppDriver.pump(() -> grid.getAdapter().getCount() > 0, 10000);
        toggle(grid, 0);
        pictures.findViewById(R.id.preview).performClick();
        // Only the result code goes back to the picker, with null data; the picker then sets its
        // own result carrying PATHS.
        shadowOf(picker).receiveResult(library.intent, shadowOf(pictures).getResultCode(), null);
        ArrayList<PicInfo> paths = (ArrayList<PicInfo>) shadowOf(picker).getResultIntent().getSerializableExtra(PhotoActivity.PATHS);
        assertEquals(((PicInfo) grid.getAdapter().getItem(0)).getFileId(), paths.get(0).getFileId());
    }

    @Test
    public void theViewerDownloadsTheOriginalOfAnAvatar() throws Exception {
        AppDriver.login("customer", "123456");
        Activity viewer = viewer(false, ImageUtils.buildPicInfo("f20"));
        // The original is expected under the image path as original_ plus the file id and .cam.
        File original = new File(FileUtils.getImagePath(), "original_f20.cam");
        AppDriver.pump(() -> viewer.findViewById(R.id.image_detail_loading).getVisibility() == View.GONE && original.exists(), 10000);
        try (InputStream in = new URL(AppDriver.server().baseUrl() + "/files/f20").openStream()) {
            // The saved file must equal, byte for byte, what the stub server serves for f20.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(original.toPath()));
        }
        // Built with canDelete false, the viewer hides its delete button, and the single picture
        // is titled 1/1.
        assertEquals(View.GONE, viewer.findViewById(R.id.photo_filter_delete).getVisibility());
        assertEquals("1/1", text(viewer, R.id.photo_filter_title_text));
    }

    @Test
    public void theViewerToastsWhenTheDownloadFails() {
        AppDriver.login("customer", "123456");
        // The id missing has no file on the server, so the viewer ends with the download-failed
        // toast.
        viewer(false, ImageUtils.buildPicInfo("missing"));
        AppDriver.pump(() -> "图片下载失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void theViewerDeletesAfterConfirmation() {
        ArrayList<Integer> deleted = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Only delete broadcasts are recorded; picIndex falls back to −1 if the extra is
                // absent.
                if ("deleteImg".equals(i.getStringExtra("uploadImgFlag"))) deleted.add(i.getIntExtra("picIndex", -1));
            }
        }, new IntentFilter("com.cyvonia.action.broadcast"));
        Activity viewer = viewer(true, ImageUtils.buildPicInfo("f1"), ImageUtils.buildPicInfo("f3"));
        assertEquals("1/2", text(viewer, R.id.photo_filter_title_text));
        viewer.findViewById(R.id.photo_filter_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.pump(() -> !deleted.isEmpty(), 5000);
        assertEquals(Integer.valueOf(0), deleted.get(0));
        // Removing index 0 leaves one picture, so the title drops from 1/2 to 1/1.
        assertEquals("1/1", text(viewer, R.id.photo_filter_title_text));
        viewer.findViewById(R.id.photo_filter_goback).performClick();
        // Going back returns the remaining pictures under piclist, here only f3.
        ArrayList<PicInfo> left = (ArrayList<PicInfo>) shadowOf(viewer).getResultIntent().getSerializableExtra("piclist");
        assertEquals("f3", left.get(0).getFileId());
        assertEquals(1, left.size());
    }

    @Test
    public void theViewerTurnsAPhotoAsItsExifSays() throws Exception {
        File photo = new File(FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir), "turned.jpg");
        // Type 1 is TYPE_INT_RGB; the image is 40 wide and 20 high.
        ImageIO.write(new BufferedImage(40, 20, 1), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF orientation 6 means the picture must be turned 90° clockwise to display upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // Robolectric does not decode real pixels, so the hint gives decoded bitmaps of this path
        // a 40 × 20 size.
        ShadowBitmapFactory.provideWidthAndHeightHints(photo.getPath(), 40, 20);
        PicInfo pic = new PicInfo();
        pic.setPath(photo.getPath());
        pic.setPicName("turned.jpg");
        Activity viewer = viewer(false, pic);
        Drawable shown = ((ImageView) viewer.findViewById(R.id.image_detail_image)).getDrawable();
        // After the quarter turn the sides swap: 40 × 20 becomes 20 wide and 40 high.
        assertEquals(20, shown.getIntrinsicWidth());
        assertEquals(40, shown.getIntrinsicHeight());
    }

    /**
     * Opens the viewer on the first picture; canDelete decides whether the delete button is
     * offered. setup runs the activity through create, start and resume.
     */
    private static Activity viewer(boolean canDelete, PicInfo... pics) {
        ArrayList<PicInfo> list = new ArrayList<>(java.util.Arrays.asList(pics));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoFilterActivity.class)
                .putExtra("image_urls", list).putExtra("image_index", 0).putExtra("is_self_can_del", canDelete);
        return Robolectric.buildActivity(PhotoFilterActivity.class, intent).setup().get();
    }

    private static void toggle(GridView grid, int i) {
        // Each call builds a fresh cell for position i and clicks its selection button, so the
        // effect must come from the adapter's own state, not from a cell on screen.
        grid.getAdapter().getView(i, null, grid).findViewById(R.id.toggle_button).performClick();
    }

    private static int indexOf(GridView grid, String name) {
        // Scans from position 0 and returns the first item whose path ends with name; the caller
        // must know such an item is present.
        for (int i = 0; ; i++) {
            if (((PicInfo) grid.getAdapter().getItem(i)).getPath().endsWith(name)) return i;
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
