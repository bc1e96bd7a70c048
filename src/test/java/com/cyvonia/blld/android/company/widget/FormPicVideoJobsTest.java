package com.cyvonia.blld.android.company.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.TransferJobsTest;
import com.cyvonia.blld.android.company.picture.PictureJobsTest;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.service.UploadPicService;
import com.cyvonia.blld.android.company.transfer.utils.SimpleFileRunnableControl;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The picture and video form field: add from the album and the camera, upload with progress, retry, delete. */
@RunWith(RobolectricTestRunner.class)
public class FormPicVideoJobsTest {
    private Activity host;
    private FormPicVideoView form;
    private GridView grid;

    @Test
    public void addsUploadsWithProgressRetriesAndDeletes() {
        AppDriver.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(PictureJobsTest.Album.class, "media");
        TransferJobsTest.login();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        form = new FormPicVideoView(host, 1, "repair");
        host.setContentView(form);
        grid = form.findViewById(R.id.gv_media);

        Activity picker = AppDriver.launch(add(R.id.photo_dialog_album, FormPicVideoView.PHOTO_PICKED_WITH_DATA));
        assertEquals(0, picker.getIntent().getIntExtra("pic_num", -1));
        GridView album = picker.findViewById(R.id.multiple_photo_grid);
        AppDriver.pump(() -> album.getAdapter() != null, 10000);
        album.getAdapter().getView(0, null, album).findViewById(R.id.toggle_button).performClick();
        picker.findViewById(R.id.multiple_photo_finish).performClick();
        forward(FormPicVideoView.PHOTO_PICKED_WITH_DATA, shadowOf(picker).getResultIntent().getSerializableExtra("paths"));
        AppDriver.pump(() -> grid.getAdapter().getCount() == 2, 10000);

        Activity camera = AppDriver.launch(add(R.id.photo_dialog_camera, FormPicVideoView.CAMERA_WITH_DATA));
        camera.findViewById(R.id.camera_take).performClick();
        form.getNotifyChangePhoto().sendEmptyMessage(FormPicVideoView.CAMERA_WITH_DATA);
        AppDriver.pump(() -> grid.getAdapter().getCount() == 3, 10000);

        // the host's receiver and submit
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                form.updateStatus(i.getBooleanExtra("isvideothumb", false), i.getStringExtra("id"), i.getIntExtra("progress", 101), i.getStringExtra("newid"));
            }
        }, new IntentFilter(UploadPicService.PIC_UPDATE_PROGRESS_FILTER));
        SimpleFileRunnableControl control = TransferJobsTest.paused(BLApp.getInstance().getSingleEsRunnableControlInst());
        ArrayList<PicInfo> added = form.getNewPicInfoList();
        TransferJobsTest.start(UploadPicService.class, "files", added, "repair");
        String a = added.get(0).getFileId(), b = added.get(1).getFileId();
        AppDriver.pump(() -> control.getFileUpload(a) != null && control.getFileUpload(b) != null, 10000);
        assertEquals("1%", status(1));
        control.getFileUpload(a).run();
        TransferJobsTest.cancel(control, b);
        AppDriver.pump(() -> "上传失败".equals(status(1)) && status(0) == null, 10000);
        assertFalse(form.isAllSuccess());

        ArrayList<PicInfo> retry = form.getNewPicInfoList();
        assertEquals(b, retry.get(0).getFileId());
        TransferJobsTest.start(UploadPicService.class, "files", retry, "repair");
        // bytes the server holds already need no upload
        AppDriver.pump(() -> form.isAllSuccess() || control.getFileUpload(b) != null, 10000);
        if (!form.isAllSuccess()) control.getFileUpload(b).run();
        AppDriver.pump(form::isAllSuccess, 10000);
        assertNull(status(1));

        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult show = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(FormPicVideoView.SHOW_BIG_PHOTO, show.requestCode);
        // a device parcels the extra: the gallery gets its own copy of the list
        show.intent.putExtra("list", new ArrayList<>((ArrayList<PicInfo>) show.intent.getSerializableExtra("list")));
        Activity gallery = AppDriver.launch(show.intent);
        gallery.findViewById(R.id.rl_operate).performClick();
        gallery.findViewById(R.id.rl_back).performClick();
        forward(FormPicVideoView.SHOW_BIG_PHOTO, shadowOf(gallery).getResultIntent().getSerializableExtra("list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(retry.get(0).getFileId(), form.getAllPicVideos().get(0).getFileId());
        assertEquals(2, grid.getAdapter().getCount());
    }

    /** Taps the add tile, then the dialog's button; returns what the field started for the request. */
    private Intent add(int button, int request) {
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(request, next.requestCode);
        return next.intent;
    }

    /** What the host activity does with a result: hands it to the field. */
    private void forward(int what, Object obj) {
        form.getNotifyChangePhoto().sendMessage(Message.obtain(null, what, obj));
    }

    /** The progress text over a grid cell, or null when none shows. */
    private String status(int i) {
        TextView t = grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_item_status);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }
}
