/*
 * Drives the file picker against files written into external storage and checks what it refuses
 * and how Back moves through folders. Before each test, setUp starts the replacement server and
 * grants storage permissions. The test then writes its files before building the picker, so they
 * exist when the picker opens. Each pick goes through tap, which finds a list row by its shown
 * name, and each expected refusal is checked through toast, which waits for the latest toast's
 * text.
 */
package com.cyvonia.blld.android.company.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.activity.FileActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The file picker's checks: empty, size and count; Back walks up the folders. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * The test writes its files straight into this folder, and tap finds them here by name.
     */
    private final File root = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        AppDriver.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void thePickerChecksEmptySizeAndCountAndBackWalksUp() throws Exception {
        // This file is 0 bytes, so it gives the empty-file toast.
        write(new File(root, "空.txt"), "");
        // Nine CJK characters at 3 UTF-8 bytes each make 27 bytes, which is over the 10-byte
        // LIMIT_SIZE below.
        write(new File(root, "大.txt"), "超过十个字节的文件");
        // a.txt and b.txt each hold one character, 3 bytes, well under the limit.
        write(new File(root, "a.txt"), "甲");
        write(new File(root, "b.txt"), "乙");
        new File(root, "子目录").mkdirs();
        // FILE_NUM 4 with MAX_NUM 5 leaves room for one more pick. a.txt is taken, b.txt gets the
        // toast naming 5, and a second tap on a.txt unselects it, so the button reads 发送(0). A
        // LIMIT_SIZE of 10L is shown as 10.00B.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileActivity.class)
                .putExtra(FileActivity.FILE_NUM, 4).putExtra(FileActivity.MAX_NUM, 5).putExtra(FileActivity.LIMIT_SIZE, 10L);
        Activity picker = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
        picker.findViewById(R.id.chat_choose_file_multi_send).performClick();
        toast("尚未选择文件");
        tap(picker, "空.txt");
        toast("文件“空.txt”为空文件");
        tap(picker, "大.txt");
        toast("文件“大.txt”大小超过10.00B");
        tap(picker, "a.txt");
        tap(picker, "b.txt");
        toast("最多只能选5个文件");
        tap(picker, "a.txt");
        assertEquals("发送(0)", ((TextView) picker.findViewById(R.id.chat_choose_file_multi_send)).getText().toString());
        // Tapping the folder's row enters it, so the first Back only walks up and the picker stays
        // open.
        tap(picker, "子目录");
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(picker.isFinishing());
        // a.txt is found again, which shows the list is back at the root before the second Back
        // finishes the picker.
        tap(picker, "a.txt");
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(picker.isFinishing());
    }

    private static void toast(String text) {
        // The condition compares against the latest toast only and is given a 5000 ms limit.
        AppDriver.pump(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /** Taps the row of the picker's list that shows the name. */
    private static void tap(Activity picker, String name) {
        ListView list = picker.findViewById(R.id.local_file_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built through the adapter with no view to reuse, so rows that are not
            // laid out on screen are searched too.
            View v = adapter.getView(i, null, list);
            if (name.equals(((TextView) v.findViewById(R.id.meet_item_name)).getText().toString())) {
                v.findViewById(R.id.meet_item_layout).performClick();
                return;
            }
        }
        // Reached only when no row shows the name.
        throw new AssertionError("no row " + name);
    }
}
