/*
 * Drives the repair screens end to end under Robolectric. Each test starts logged in as the
 * customer account with permissions granted. Screens are started through AppDriver and driven by
 * view id or by shown text, and pump waits for asynchronous results such as loaded rows or toasts.
 * A request made for a result is either answered directly with receiveResult or, through answer,
 * by launching the requested screen from a parcelled copy of its intent and returning whatever
 * that screen set. The static switch BLApp.isRepairEdit is shared state: one test turns it off and
 * puts it back in a finally block.
 */
package com.cyvonia.blld.android.company.module.repair;

import static com.cyvonia.blld.android.company.AppDriver.click;
import static com.cyvonia.blld.android.company.AppDriver.find;
import static com.cyvonia.blld.android.company.AppDriver.pump;
import static com.cyvonia.blld.android.company.AppDriver.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.connect.HttpJson;
import com.cyvonia.blld.android.company.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.company.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.module.repair.activity.AppraiseActivity;
import com.cyvonia.blld.android.company.module.repair.activity.EditRepairActivity;
import com.cyvonia.blld.android.company.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.company.module.repair.activity.RepairFragmentActivity;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.company.module.support.activity.EditSupportActivity;
import com.cyvonia.blld.android.company.module.support.activity.SupportDetailActivity;
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
import com.cyvonia.blld.android.company.picture.PictureJobsTest;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.company.widget.FormEnterView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Repair jobs: list and filter, detail, progress feedback, finish into a service sheet, create/edit, rating, media. */
@RunWith(RobolectricTestRunner.class)
public class RepairJobsTest {

    /**
     * Runs before every test, so each one starts logged in and with permissions granted.
     */
    @Before
    public void setUp() {
        AppDriver.login("customer", "123456");
        AppDriver.grant();
    }

    @Test
    public void listSearchFilterByProjectAndReset() {
        Activity list = start(RepairFragmentActivity.class);
        // The tab 0 badge turns positive only after the list data has arrived, so this wait keeps
        // the tab switches below from running against empty pages.
        pump(() -> badge(list) > 0, 10000);
        pager(list).setCurrentItem(2);
        // Tab 2 must hold one job and lack the other, which shows that the tabs filter rather than
        // repeat the same list.
        pump(() -> titles(list).contains("布料器") && !titles(list).contains("结晶器振动装置"), 10000);
        pager(list).setCurrentItem(3);
        pump(() -> titles(list).containsAll(List.of("布料器", "高压除鳞泵", "扇形段")), 10000);
        // A search for one code must narrow the page to exactly one title; equals, not contains,
        // rules out extra rows.
        search(list, "BX1003");
        pump(() -> titles(list).equals(List.of("高压除鳞泵")), 10000);
        // An empty search must bring the full page back.
        search(list, "");
        pump(() -> titles(list).contains("布料器"), 10000);

        // On tab 0, filter by the company's project, then show 全部, whose page is built only now.
        pager(list).setCurrentItem(0);
        // Opening the filter shows a popup, which popup() fetches as the latest popup window of
        // the application; its content view is kept in pop and used again for the reset below.
        list.findViewById(R.id.msg_filter).performClick();
        View pop = popup().getContentView();
        SimpleData c2 = new SimpleData();
        c2.id = "c2";
        c2.name = "浙江明达冶金集团";
        pop.findViewById(R.id.company_lay).performClick();
        // Answers the company picker that the popup started: the request is read back from the
        // shadow, and the chosen SimpleData goes back under the simple_data extra.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("simple_data", c2));
        Spinner spinner = pop.findViewById(R.id.spinner_project);
        // The project spinner fills asynchronously once the company is known; a count above 1
        // means the company's projects have arrived, the first of them at position 1.
        pump(() -> spinner.getCount() > 1, 10000);
        assertEquals("2号高炉炉顶设备", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        // Idling the main looper delivers the selection callback before submit reads the spinner.
        shadowOf(Looper.getMainLooper()).idle();
        pop.findViewById(R.id.tv_submit).performClick();
        // After submit, tab 3 must list exactly one job, the one in the chosen project.
        pager(list).setCurrentItem(3);
        pump(() -> titles(list).equals(List.of("布料器")), 10000);

        // Reset: one chip (全部) stays selected and the list is whole again.
        list.findViewById(R.id.msg_filter).performClick();
        // Reuses pop from the first opening, so the test expects the filter button to show that
        // same popup again.
        ViewGroup tags = pop.findViewById(R.id.tag_lay);
        // Selecting chip 2 first gives the reset something to undo: afterwards exactly one chip is
        // selected, and it is chip 0.
        tags.getChildAt(2).performClick();
        pop.findViewById(R.id.tv_reset).performClick();
        // Counts the selected chips across all children; with chip 2 chosen and reset pressed, the
        // count must be 1, not 2.
        int selected = 0;
        for (int i = 0; i < tags.getChildCount(); i++) {
            selected += tags.getChildAt(i).isSelected() ? 1 : 0;
        }
        assertEquals(1, selected);
        assertTrue(tags.getChildAt(0).isSelected());
        pump(() -> titles(list).containsAll(List.of("布料器", "结晶器振动装置")), 10000);
    }

    /**
     * Delivers the company chosen from the first list's request to a second list activity whose
     * filter popup has not been opened yet; the choice must still appear once that popup opens.
     */
    @Test
    public void aCompanyChosenWhileTheListIsRecreatedFillsTheFilter() {
        Activity first = start(RepairFragmentActivity.class);
        first.findViewById(R.id.msg_filter).performClick();
        popup().getContentView().findViewById(R.id.company_lay).performClick();
        Intent choose = shadowOf(first).getNextStartedActivityForResult().intent;
        // The list built again (e.g. turned) gets the choice before its filter popup exists.
        Activity list = start(RepairFragmentActivity.class);
        SimpleData c2 = new SimpleData();
        c2.id = "c2";
        c2.name = "浙江明达冶金集团";
        shadowOf(list).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("simple_data", c2));
        list.findViewById(R.id.msg_filter).performClick();
        Spinner spinner = popup().getContentView().findViewById(R.id.spinner_project);
        // The spinner filling shows that the projects of the delivered company were loaded; the
        // company name must then appear somewhere in the popup.
        pump(() -> spinner.getCount() > 1, 10000);
        assertTrue(find(popup().getContentView(), "浙江明达冶金集团") != null);
    }

    /**
     * Follows one pending job from the list to its detail, checks the detail text, the device link
     * and the progress feedback, then reopens the record with and without the edit switch.
     */
    @Test
    public void detailOfPendingRepairThenProgressFeedback() {
        Activity list = start(RepairFragmentActivity.class);
        pager(list).setCurrentItem(3);
        waitFor(list, "结晶器振动装置");
        click(list, "结晶器振动装置");
        Activity detail = AppDriver.follow(list, 10000);
        waitFor(detail, "BX1001");
        String t = AppDriver.texts(detail);
        assertTrue(t.contains("江苏恒远钢铁有限公司") && t.contains("LH-2025-001") && t.contains("结晶器振动异常，噪音大"));
        assertTrue(t.contains("处理过程") && t.contains("提交报修"));
        // The text 处理完成 must be absent before the feedback and present after it.
        assertFalse(t.contains("处理完成"));
        // Tapping the device name starts the device detail with d1 in the deviceid extra.
        click(detail, "结晶器振动装置");
        Intent device = shadowOf(detail).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("d1", device.getStringExtra("deviceid"));

        click(detail, "进度反馈");
        Activity feedback = AppDriver.follow(detail, 10000);
        // A text of spaces only must be refused with the prompt toast.
        type(feedback, "   ");
        click(feedback, "提交");
        toast("请输入反馈内容");
        type(feedback, "工程师明日到场");
        click(feedback, "提交");
        toast("进度反馈成功");
        // A successful feedback closes both the feedback screen and the detail under it.
        assertTrue(feedback.isFinishing() && detail.isFinishing());

        // A fresh detail for r1 must show the new feedback text and now also the 处理完成 step.
        Activity again = AppDriver.launch(new Intent(list, RepairDetailActivity.class).putExtra("id", "r1"));
        waitFor(again, "工程师明日到场");
        assertTrue(shows(again, "处理完成"));
        // Without the edit switch the record is only shown.
        BLApp.isRepairEdit = false;
        try {
            Activity view = AppDriver.launch(new Intent(list, RepairDetailActivity.class).putExtra("id", "r1"));
            waitFor(view, "工程师明日到场");
            // With the switch off, the layout has neither a btn view nor a right_btn view.
            assertTrue(view.findViewById(R.id.btn) == null && view.findViewById(R.id.right_btn) == null);
        } finally {
            // Restored in finally, so the shared static flag is true again even when an assertion
            // above fails.
            BLApp.isRepairEdit = true;
        }
    }

    /**
     * Marks job BX1002 done, which opens the service-sheet editor. The test checks each required
     * field in turn, adds and removes pictures, attaches a file, gets through a failed upload and
     * reads the saved sheet back.
     */
    @Test
    public void finishRepairIntoServiceSheetWithPicturesAndAFile() throws Exception {
        Activity list = start(RepairFragmentActivity.class);
        pager(list).setCurrentItem(1);
        search(list, "BX1002");
        pump(() -> titles(list).equals(List.of("扇形段")), 10000);
        // row finds the list row that shows the title, so the click hits that row's own button.
        click(row(list, "扇形段"), "处理完成");
        Activity edit = AppDriver.follow(list, 10000);
        assertTrue(edit instanceof EditSupportActivity);
        assertTrue(shows(edit, "BX1002"));
        // Submit checks the summary first and the attachment second: each toast appears only once
        // the earlier field is filled.
        click(edit, "提交");
        toast("请填写售后总结");
        type(edit, "更换扇形段辊子");
        click(edit, "提交");
        toast("请上传售后服务单附件或图片");

        // Pictures: one from the album, one from the camera; the first is deleted in the gallery.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers PictureJobsTest.Album as the media provider so the album screen has a picture
        // to pick.
        Robolectric.setupContentProvider(PictureJobsTest.Album.class, "media");
        // The grid adapter's count includes the add tile: 1 with no pictures, 2 after the album
        // photo, 3 after the camera photo.
        GridView grid = edit.findViewById(R.id.gv_media);
        addTile(grid, R.id.photo_dialog_album);
        answer(edit, album -> {
            GridView photos = album.findViewById(R.id.multiple_photo_grid);
            pump(() -> photos.getAdapter() != null, 10000);
            // Builds the first album cell and toggles it, so one photo is selected before
            // finishing.
            photos.getAdapter().getView(0, null, photos).findViewById(R.id.toggle_button).performClick();
            album.findViewById(R.id.multiple_photo_finish).performClick();
        });
        pump(() -> grid.getAdapter().getCount() == 2, 10000);
        addTile(grid, R.id.photo_dialog_camera);
        answer(edit, camera -> camera.findViewById(R.id.camera_take).performClick());
        pump(() -> grid.getAdapter().getCount() == 3, 10000);
        // Opens the first picture in the gallery, where rl_operate deletes it and rl_back returns,
        // so the count drops from 3 to 2.
        grid.performItemClick(null, 0, 0);
        answer(edit, gallery -> {
            gallery.findViewById(R.id.rl_operate).performClick();
            gallery.findViewById(R.id.rl_back).performClick();
        });
        assertEquals(2, grid.getAdapter().getCount());

        File doc = new File(Environment.getExternalStorageDirectory(), "资料/巡检记录.txt");
        doc.getParentFile().mkdirs();
        // The text has 9 characters of 3 bytes each in UTF-8, so the file is 27 bytes, which the
        // editor shows as 27.00B under the file name.
        Files.write(doc.toPath(), "服务单：辊子已更换".getBytes("UTF-8"));
        edit.findViewById(R.id.file_layout).performClick();
        answer(edit, picker -> {
            click(picker, "资料");
            click(picker, "巡检记录.txt");
            click(picker, "发送(1)");
        });
        pump(() -> AppDriver.texts(edit).contains("巡检记录.txt\n27.00B"), 10000);

        // The session has ended: the uploads fail; after a new login the same submit sends them again.
        HttpJson.setToekn("");
        click(edit, "提交");
        // runServices runs the upload services the submit started; without it nothing uploads, and
        // neither the failure nor the success would appear.
        runServices();
        pump(() -> AppDriver.texts(edit).contains("上传失败\n"), 10000);
        // A fresh login restores the session, and the same submit must send the pictures and the
        // file that are still attached.
        AppDriver.login("customer", "123456");
        click(edit, "提交");
        runServices();
        toast("提交成功");

        // The sheet is looked up by recordId r2, through a SupportBean passed in the SUPPROT_BEAN
        // extra.
        SupportBean sb = new SupportBean();
        sb.recordId = "r2";
        Activity sheet = AppDriver.launch(new Intent(list, SupportDetailActivity.class).putExtra("SUPPROT_BEAN", sb));
        waitFor(sheet, "更换扇形段辊子");
        assertTrue(shows(sheet, "巡检记录.txt"));
        // The detail grid has no add tile, so a count of 1 is the one picture kept after the
        // deletion.
        assertEquals(1, ((GridView) sheet.findViewById(R.id.gv_media)).getAdapter().getCount());
    }

    /**
     * Builds a repair from one picked device and one scanned device, submits it, finds it in the
     * list by its description and edits it.
     */
    @Test
    public void createRepairFromPickedAndScannedDevicesThenEditIt() {
        Activity edit = start(EditRepairActivity.class);
        assertTrue(shows(edit, "报修"));
        click(edit, "增加设备");
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListAcitivty.class.getName(), pick.getComponent().getClassName());
        // The device list must be opened in select mode, flagged by the select extra.
        assertTrue(pick.getBooleanExtra("select", false));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("device", device("d1", "结晶器振动装置", "p1", "1号连铸机改造项目")));
        // Device d4 is in project p2 while d1 is in p1, so the toast refuses it; the later list
        // title, which joins the names with 、, lists only d1 and the scanned device.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("device", device("d4", "高压除鳞泵", "p2", "热轧线除鳞系统")));
        toast("设备不属于同一个项目，请重新选择");

        // The scan button asks the scanner for a code, which comes back as its result.
        View add = find(edit.getWindow().getDecorView(), "增加设备");
        // Climbs from the label to its FormEnterView, whose enter_btn_0 is the scan button.
        while (!(add instanceof FormEnterView)) {
            add = (View) add.getParent();
        }
        add.findViewById(R.id.enter_btn_0).performClick();
        Intent scan = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ScanQrCodeActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("isscanadd", false));
        // The scanner's answer carries the code under qrcode; the screen must resolve it to a
        // device and show that device's name.
        shadowOf(edit).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qrcode", "BLLD-0002"));
        waitFor(edit, "扇形段");

        click(edit, "提交");
        toast("请填写故障描述");
        type(edit, "结晶器与扇形段同时异响");
        click(edit, "提交");
        toast("提交报修成功");

        // The list is opened afresh so it loads the new job, and a search on part of the
        // description finds it.
        Activity list = start(RepairFragmentActivity.class);
        search(list, "同时异响");
        waitFor(list, "结晶器振动装置、扇形段");
        click(list, "结晶器振动装置、扇形段");
        // The row click starts the detail with the job id, which is reused below to edit and to
        // view the same job.
        String id = shadowOf(list).getNextStartedActivity().getStringExtra("id");

        Activity again = AppDriver.launch(new Intent(list, EditRepairActivity.class).putExtra("id", id));
        waitFor(again, "扇形段");
        type(again, "仅扇形段异响");
        click(again, "提交");
        // Waits for both the success toast and the finishing screen, because an edit reports
        // success with the same text as a new job.
        pump(() -> "提交报修成功".equals(ShadowToast.getTextOfLatestToast()) && again.isFinishing(), 10000);
        Activity detail = AppDriver.launch(new Intent(list, RepairDetailActivity.class).putExtra("id", id));
        waitFor(detail, "仅扇形段异响");
        // The history of an edited job must show the edit step.
        assertTrue(shows(detail, "修改报修"));
    }

    /**
     * Rates job r3 with a progress of 4 and a comment, then opens ratings in view mode built from
     * extras only.
     */
    @Test
    public void rateAServiceThenViewTheRating() {
        Activity rate = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), AppraiseActivity.class).putExtra("id", "r3").putExtra("type", 0));
        assertTrue(shows(rate, "服务评价"));
        RatingBar bar = rate.findViewById(R.id.appraise_rating);
        bar.setProgress(4);
        type(rate, "响应很快");
        click(rate, "提交");
        toast("提交评价成功");
        assertTrue(rate.isFinishing());

        // With appraise true and the satisfaction and opinion extras, the screen is read-only:
        // there is no submit, and the bar is an indicator set at 4.
        Activity view = AppDriver.launch(new Intent(rate, AppraiseActivity.class).putExtra("id", "r3").putExtra("appraise", true)
                .putExtra("satisfaction", 4).putExtra("opinion", "响应很快"));
        assertTrue(shows(view, "评价详情") && shows(view, "响应很快"));
        assertFalse(shows(view, "提交"));
        assertEquals(4, ((RatingBar) view.findViewById(R.id.appraise_rating)).getProgress());
        assertTrue(((RatingBar) view.findViewById(R.id.appraise_rating)).isIndicator());
        // A given rating without its score shows read-only too.
        assertFalse(shows(AppDriver.launch(new Intent(rate, AppraiseActivity.class).putExtra("appraise", true)), "提交"));
    }

    /**
     * Tapping the first media cell of a list row starts the gallery with that row's one item,
     * offset 0 and deletion off.
     */
    @Test
    public void rowMediaOpensTheGallery() {
        Activity list = start(RepairFragmentActivity.class);
        pager(list).setCurrentItem(3);
        search(list, "BX1001");
        waitFor(list, "故障描述：结晶器振动异常，噪音大");
        // Uses the row's own grid, found by walking up from the title to the row.
        android.widget.GridView grid = row(list, "结晶器振动装置").findViewById(R.id.list_item_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent gallery = shadowOf(list).getNextStartedActivity();
        assertEquals(MediaGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, ((ArrayList<?>) gallery.getSerializableExtra("list")).size());
        assertEquals(0, gallery.getIntExtra("offset", -1));
        assertFalse(gallery.getBooleanExtra("needdelete", true));
    }

    /** Taps the picture field's add tile, then the chooser's button. */
    private static void addTile(GridView grid, int button) {
        // The add tile is the adapter's last position, count - 1, so this works however many
        // pictures are already there.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        // The chooser is the latest dialog; idling the looper lets the chosen button start its
        // request.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent as another component gets it on a device: parcelled, so its extras are copies. */
    private static Intent parcelled(Intent i) {
        // Writes the intent into a fresh parcel; rewinding with setDataPosition(0) is needed, or
        // createFromParcel would start reading at the end.
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(p);
    }

    /** Opens what {@code host} started for a result; the user acts there; its answer goes back. */
    private static void answer(Activity host, Consumer<Activity> user) {
        // Takes the next request the host started for a result; the result is delivered against
        // this same intent so the shadow can match it to its request code.
        Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
        // Launching from a parcelled copy gives the screen its own extras, so it cannot change
        // objects the test still holds.
        Activity screen = AppDriver.launch(parcelled(asked));
        user.accept(screen);
        // Sends back whatever code and data the screen set, so the user step must leave a result
        // intent on the screen.
        shadowOf(host).receiveResult(asked, shadowOf(screen).getResultCode(), parcelled(shadowOf(screen).getResultIntent()));
        // Idling lets the host finish handling the result before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the screen started, as the system does, until they stop. */
    private static void runServices() throws Exception {
        // Drains the queue of started services, building each from a parcelled copy and calling
        // create and then startCommand with flags 0 and start id 1.
        List<Service> running = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Loads the component's class and checks that it is a Service subclass.
            Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            running.add(Robolectric.buildService(type, parcelled(i)).create().startCommand(0, 1).get());
        }
        // Waits up to 20000 for every service to stop itself; services queued after the drain are
        // not run.
        pump(() -> running.stream().allMatch(s -> shadowOf(s).isStoppedBySelf()), 20000);
    }

    private static Activity start(Class<? extends Activity> type) {
        return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static void toast(String text) {
        // Compares only the latest toast, so a toast with this text left over from an earlier step
        // passes at once.
        pump(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private static ViewPager pager(Activity a) {
        return a.findViewById(R.id.list_viewpager);
    }

    private static List<String> titles(Activity list) {
        // Titles come from the RepairBean items of the list's current page, as AppDriver.pageItems
        // returns them.
        return AppDriver.pageItems(list, RepairBean.class).stream().map(b -> b.title).collect(Collectors.toList());
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static int badge(Activity list) {
        // Walks the tab indicator: its first child, that child's first child (tab 0), then the
        // second child of tab 0, which is the badge text.
        ViewGroup tab0 = (ViewGroup) ((ViewGroup) ((ViewGroup) list.findViewById(R.id.list_tabpageindicator)).getChildAt(0)).getChildAt(0);
        TextView b = (TextView) tab0.getChildAt(1);
        // A hidden badge counts as 0; a visible badge must hold a whole number, or parseInt
        // throws.
        return b.getVisibility() == View.VISIBLE ? Integer.parseInt(b.getText().toString()) : 0;
    }

    /**
     * Builds the bean the device picker returns, with only the id, name and project fields set.
     */
    private static DeviceListBean device(String id, String name, String projectid, String project) {
        DeviceListBean d = new DeviceListBean();
        d.id = id;
        d.name = name;
        d.projectid = projectid;
        d.project = project;
        return d;
    }

    private static void search(Activity list, String text) {
        ((EditText) list.findViewById(R.id.search_box)).setText(text);
        // Sets the box first and then taps search; an empty text is used to clear the search.
        list.findViewById(R.id.search_tv).performClick();
    }

    private static void waitFor(Activity a, String text) {
        // Waits until the text shows anywhere on the screen.
        pump(() -> shows(a, text), 10000);
    }

    /** The list row (a direct child of the list) that shows the text. */
    private static View row(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        // The text must sit inside a ListView row; otherwise the walk leaves the view tree and the
        // cast fails.
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Types into the screen's input. */
    private static void type(Activity a, String text) {
        ((EditText) find(a.getWindow().getDecorView(), null)).setText(text);
    }
}
