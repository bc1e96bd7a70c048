package com.cyvonia.blld.android.company.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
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
import com.cyvonia.blld.android.company.file.activity.TextActivity;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.widget.FileView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvonia.blld.android.company.file.service.FileDownloadService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The file picker, the form's attachment list, download then open, and the text viewer. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    private final File root = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        AppDriver.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void picksALocalFileIntoTheFormList() throws Exception {
        write(new File(root, "资料/巡检记录.txt"), "一号泵正常");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileView form = new FileView(host, "附件", 200, true, false);
        host.setContentView(form);
        form.findViewById(R.id.file_layout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(FileView.FOR_SELECT_ATTACHMENT, pick.requestCode);
        Activity picker = Robolectric.buildActivity(FileActivity.class, pick.intent).setup().get();
        tap(picker, "资料");
        tap(picker, "巡检记录.txt");
        TextView send = picker.findViewById(R.id.chat_choose_file_multi_send);
        assertEquals("发送(1)", send.getText().toString());
        assertEquals("已选15.0B", ((TextView) picker.findViewById(R.id.chat_choose_file_size)).getText().toString());
        send.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<FileBean> files = (ArrayList<FileBean>) shadowOf(picker).getResultIntent().getSerializableExtra(FileActivity.EXTRA_FILE_LIST);
        assertEquals(new File(root, "资料/巡检记录.txt").getPath(), files.get(0).getPath());
        form.addFiles(files);
        AppDriver.pump(() -> AppDriver.texts(host).contains("巡检记录.txt\n15.00B"), 5000);
    }

    @Test
    public void thePickerChecksEmptySizeAndCountAndBackWalksUp() throws Exception {
        write(new File(root, "空.txt"), "");
        write(new File(root, "大.txt"), "超过十个字节的文件");
        write(new File(root, "a.txt"), "甲");
        write(new File(root, "b.txt"), "乙");
        new File(root, "子目录").mkdirs();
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
        tap(picker, "子目录");
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(picker.isFinishing());
        tap(picker, "a.txt");
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void downloadsADocumentThenOpensItInTheTextViewer() {
        TransferJobsTest.login();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileView form = new FileView(host, "技术协议", 200, false, true);
        host.setContentView(form);
        FileBean doc = new FileBean("结晶器振动装置使用说明书.txt", 80);
        doc.setId("f10");
        doc.setOssid("f10");
        doc.setStatus(5);
        doc.setPath(FileUtils.getImagePath() + File.separator + FileUtils.getFileNameByOssid("f10", doc.getName()));
        ArrayList<FileBean> docs = new ArrayList<>();
        docs.add(doc);
        form.setFiles(docs);
        View row = row(form.findViewById(R.id.file_list), doc.getName());
        row.findViewById(R.id.meet_item_layout).performClick();
        ServiceController<? extends Service> download = Robolectric.buildService(FileDownloadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        AppDriver.pump(() -> shadowOf(download.get()).isStoppedBySelf(), 10000);
        assertEquals(4, doc.getStatus());
        row.findViewById(R.id.meet_item_layout).performClick();
        Activity viewer = AppDriver.follow(host, 5000);
        assertTrue(viewer instanceof TextActivity);
        assertEquals("结晶器振动装置使用说明书\n1. 开机前检查润滑。\n2. 运行中注意振幅。\n",
                ((TextView) viewer.findViewById(R.id.txt_content)).getText().toString());
    }

    private static void toast(String text) {
        AppDriver.pump(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /** Taps the row of the picker's list (or a form list) that shows the name. */
    private static void tap(Activity picker, String name) {
        row(picker.findViewById(R.id.local_file_list), name).findViewById(R.id.meet_item_layout).performClick();
    }

    private static View row(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            if (name.equals(((TextView) v.findViewById(R.id.meet_item_name)).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
