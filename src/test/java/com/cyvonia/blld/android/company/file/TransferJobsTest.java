/*
 * Starts the picture, file and voice upload services and the download service directly, the way
 * their callers do: a list extra, a function, then onStartCommand. The test then watches the
 * progress broadcasts these services send. setUp logs the customer in and registers one receiver
 * for the four progress actions. That receiver copies every intent into got, and await searches
 * got for the first intent that matches a predicate. The payloads come from content, and pic, file
 * and write save them into the wait-upload folder for the services to read. Downloads are checked
 * by reading the saved file back from the image folder and comparing its bytes.
 */
package com.cyvonia.blld.android.company.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.service.FileDownloadService;
import com.cyvonia.blld.android.company.file.service.FileUploadService;
import com.cyvonia.blld.android.company.file.service.VoiceUploadService;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.service.UploadPicService;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Upload services (pictures, files, voice) and the download service against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    /**
     * Copies of every progress broadcast, in arrival order. It is never cleared, so await also
     * sees broadcasts from earlier steps of the same test.
     */
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        // Uploads run with this login's token. withoutLoginAPictureFails empties the token
        // afterwards.
        AppDriver.login("customer", "123456");
        // One filter covers the picture action constant and the three literal actions for file
        // upload, file download and voice upload.
        IntentFilter filter = new IntentFilter(UploadPicService.PIC_UPDATE_PROGRESS_FILTER);
        filter.addAction("file_upload_progress_intent_filter");
        filter.addAction("file_download_progress_intent_filter");
        filter.addAction("voice_upload_progress_intent_filter");
        BLApp.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A copy is stored rather than the received object itself.
                got.add(new Intent(intent));
            }
        }, filter);
    }

    @Test
    public void aPictureUploadsAndDownloadsBackTheSame() throws Exception {
        byte[] bytes = content("泵房进水口");
        PicInfo pic = pic(bytes);
        Service service = start(UploadPicService.class, "files", list(pic), "repair");
        // A second start with its own start id plays a chat send that arrives while the repair
        // upload is still running.
        service.onStartCommand(new Intent().putExtra("files", list(pic(content("聊天")))).putExtra("function", "chat"), 0, 2);  // chat sends one meanwhile
        // The repair picture is told apart from the chat one by its file id in the id extra.
        Intent done = await(i -> i.getIntExtra("progress", 0) == 100 && pic.getFileId().equals(i.getStringExtra("id")));
        // The first broadcast collected is the one at progress 1.
        assertEquals(1, got.get(0).getIntExtra("progress", 0));
        assertNull(done.getComponent());  // for the repair screen, not for the chat
        String newId = done.getStringExtra("newid");
        // The server's new id names a local copy under the image path, here newId plus .cam, and
        // its bytes must equal what was uploaded.
        assertArrayEquals(bytes, Files.readAllBytes(new File(FileUtils.getImagePath(), newId + ".cam").toPath()));
        AppDriver.pump(() -> shadowOf(service).isStoppedBySelf(), 10000);  // once the chat picture is done too

        // The download bean uses the upload's new id as its id, ossid and runnable id, so it
        // fetches the file that was just stored.
        FileBean file = new FileBean("泵房.cam", bytes.length);
        file.setId(newId);
        file.setOssid(newId);
        file.setRunnableId(newId);
        // A null function is passed to the download service.
        Service download = start(FileDownloadService.class, "waitDownloadFile", list(file), null);
        // The broadcast whose bean has status 4 must report progress 100.
        assertEquals(100, bean(await(i -> bean(i).getStatus() == 4)).getProgress());
        // The downloaded file is saved as ossid, an underscore, then the name. For an id x that is
        // x_泵房.cam in the image path.
        assertArrayEquals(bytes, Files.readAllBytes(new File(FileUtils.getImagePath(), newId + "_泵房.cam").toPath()));
        assertTrue(shadowOf(download).isStoppedBySelf());
    }

    @Test
    public void withoutLoginAPictureFails() throws Exception {
        // With the token emptied, the upload's broadcast reaches progress 101 rather than 100.
        HttpJson.setToekn("");
        start(UploadPicService.class, "files", list(pic(content("无登录"))), "repair");
        await(i -> i.getIntExtra("progress", 0) == 101);
    }

    @Test
    public void filesUploadAndOneThatCannotBeReadFails() throws Exception {
        // a is backed by a real file. b gets a path under the image folder that is never written
        // and a claimed size of 10.
        FileBean a = file("手册.pdf", content("说明书")), b = new FileBean("图纸.dwg", 10);
        String aId = a.getId();
        b.setPath(new File(FileUtils.getImagePath(), "没有.dwg").getPath());
        b.setId("f" + System.nanoTime());
        Service service = start(FileUploadService.class, "files", list(a, b), "service");
        service.onStartCommand(new Intent().putExtra("files", list(file("聊天.txt", content("聊天")))).putExtra("function", "chat"), 0, 2);  // chat sends one meanwhile
        // The file service identifies a bean in the fileid extra, and a's success is status 2.
        Intent done = await(i -> bean(i).getStatus() == 2 && aId.equals(i.getStringExtra("fileid")));
        assertNull(done.getComponent());  // for the support screen, not for the chat
        // The ossid the server assigns starts with f.
        assertTrue(bean(done).getOssid().startsWith("f"));
        // The status 3 broadcast carries the unreadable bean, b.
        assertEquals(b.getId(), bean(await(i -> bean(i).getStatus() == 3)).getId());
        // The service stops only after the failure toast for b and after the chat file started
        // meanwhile has finished.
        AppDriver.pump(() -> "文件“图纸.dwg”上传失败".equals(ShadowToast.getTextOfLatestToast()) && shadowOf(service).isStoppedBySelf(), 10000);

        FileBean c = new FileBean("空.txt", 1);  // no path: fails at once
        c.setId("f" + System.nanoTime());
        // Without a path the service stops itself inside the start call, before any polling.
        assertTrue(shadowOf(start(FileUploadService.class, "files", list(c), "service")).isStoppedBySelf());
        await(i -> bean(i).getStatus() == 3 && c.getId().equals(bean(i).getId()));
    }

    @Test
    public void aVoiceUploadsAndTheServiceStops() throws Exception {
        VoiceBean voice = new VoiceBean();
        // The voice file is written into the wait-upload folder like the other payloads.
        voice.path = write(content("语音"), "v.amr").getPath();
        voice.name = "v.amr";
        voice.length = 3;
        // recordId and fileId share one nanoTime-based value.
        voice.recordId = voice.fileId = "r" + System.nanoTime();
        Service service = start(VoiceUploadService.class, "files", list(voice), "chat");
        Intent done = await(i -> ((VoiceBean) i.getSerializableExtra("extra_file_bean")).status == 2);
        // After upload the bean's fileId is replaced by a server id starting with f.
        assertTrue(((VoiceBean) done.getSerializableExtra("extra_file_bean")).fileId.startsWith("f"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void downloadingAMissingFileFailsAndStops() {
        FileBean file = new FileBean("没有.pdf", 10);
        // The server holds no file for the ossid nofile, so the download ends in status 9 and
        // shows a failure toast naming the file.
        file.setId("nofile");
        file.setOssid("nofile");
        Service service = start(FileDownloadService.class, "waitDownloadFile", list(file), null);
        await(i -> bean(i).getStatus() == 9);
        AppDriver.pump(() -> "文件“没有.pdf”下载失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Starts the service as its callers do, with the list and the function. */
    private static Service start(Class<? extends Service> type, String key, ArrayList<?> items, String function) {
        // The same intent is given to the controller and to onStartCommand with start id 1.
        // create() alone does not deliver the start, so it is called by hand.
        Intent intent = new Intent().putExtra(key, items).putExtra("function", function);
        Service service = Robolectric.buildService(type, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private Intent await(Predicate<Intent> what) {
        // The one-element array carries the match out of the lambda that pump checks.
        Intent[] hit = new Intent[1];
        // Broadcasts are searched in arrival order, with a 20000 ms limit.
        AppDriver.pump(() -> (hit[0] = got.stream().filter(what).findFirst().orElse(null)) != null, 20000);
        return hit[0];
    }

    private static FileBean bean(Intent i) {
        Object o = i.getSerializableExtra("extra_file_bean");
        // Picture and voice broadcasts carry no FileBean, so an empty bean stands in. That lets
        // predicates call getStatus on any collected intent.
        return o instanceof FileBean ? (FileBean) o : new FileBean();
    }

    private static byte[] content(String text) {
        // nanoTime makes each payload differ from the others, and 2000 repeats make it far larger
        // than the text. For example, a 30-byte text plus suffix becomes about 60000 bytes.
        return (text + System.nanoTime()).repeat(2000).getBytes();
    }

    private static File write(byte[] bytes, String name) throws Exception {
        // The wait-upload folder is where the upload services read their files from.
        File f = new File(FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static PicInfo pic(byte[] bytes) throws Exception {
        PicInfo pic = new PicInfo();
        pic.setFileId("p" + System.nanoTime());
        // The picture's file name is its file id plus .cam, and the file is written under that
        // name.
        pic.setPicName(pic.getFileId() + ".cam");
        pic.setPath(write(bytes, pic.getPicName()).getPath());
        return pic;
    }

    private static FileBean file(String name, byte[] bytes) throws Exception {
        FileBean f = new FileBean(name, bytes.length);
        f.setPath(write(bytes, name).getPath());
        f.setId("f" + System.nanoTime());
        return f;
    }

    @SafeVarargs
    private static <T extends Serializable> ArrayList<T> list(T... items) {
        // The list is copied into a new ArrayList, which is Serializable, so putExtra can take it
        // as a list extra.
        return new ArrayList<>(Arrays.asList(items));
    }
}
