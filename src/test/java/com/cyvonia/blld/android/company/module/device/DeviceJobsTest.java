/*
 * Drives the device screens end to end under Robolectric: each test launches an activity through
 * AppDriver, waits with pump until a condition read from the live views holds, and acts by tapping
 * views found by their shown text. Robolectric does not run a screen started for a result. So pick
 * launches that intent as its own activity, taps a row there and hands the answer back to the
 * starter with receiveResult; started services are likewise built and run by hand. All the view
 * helpers at the end rest on first, a depth-first walk of the view tree, while names renders a
 * list adapter's items for comparison.
 */
package com.cyvonia.blld.android.company.module.device;

import static com.cyvonia.blld.android.company.AppDriver.pump;
import static com.cyvonia.blld.android.company.AppDriver.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.activity.TextActivity;
import com.cyvonia.blld.android.company.file.service.FileDownloadService;
import com.cyvonia.blld.android.company.module.device.activity.*;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.message.activity.ChooseCompanyListActivity;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.service.UploadPicService;
import com.cyvonia.blld.android.company.utils.RequestURL;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.*;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Device jobs: list with search and filter, pick and bind modes, detail, bind and unbind, pickers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    @Before
    public void setUp() {
        // Runs before every test, so each screen below is launched after this login and grant.
        AppDriver.login("customer", "123456");
        AppDriver.grant();
    }

    @Test
    public void listSearchFilterPicturesAndDetail() {
        Activity a = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), DeviceListAcitivty.class));
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        // names gives "[a,b,c,d,e,f]" for six items, which splits on commas into six parts; an
        // empty list gives "[]", one part, so the wait cannot pass early.
        pump(() -> names(list).split(",").length == 6, 10000);
        search(a, "泵");
        pump(() -> names(list).equals("[高压除鳞泵]"), 10000);
        ((EditText) a.findViewById(R.id.search_box)).setText("");
        // The box was emptied first, so 泵 is no longer in it when the filter opened here is
        // submitted.
        a.findViewById(R.id.navigation_right_icon).performClick();
        // The filter popup's view is read from the activity's private field by reflection; the
        // bind-mode test reads popupWindowLay instead.
        View pop = ReflectionHelpers.getField(a, "popupView");
        pop.findViewById(R.id.company_lay).performClick();
        // pick also checks that the company picker was started with funccode "projectdevice".
        pick(a, "江苏恒远钢铁有限公司", "projectdevice");
        Spinner project = pop.findViewById(R.id.spinner_project), line = pop.findViewById(R.id.spinner_prodline);
        // The project spinner is awaited after the company choice and the line spinner after the
        // project choice, so each is filled before it is selected in.
        pump(() -> project.getAdapter().getCount() == 3, 10000);
        project.setSelection(1);
        pump(() -> line.getAdapter().getCount() == 3, 10000);
        line.setSelection(2);
        pump(() -> true, 100);
        pop.findViewById(R.id.tv_submit).performClick();
        pump(() -> names(list).equals("[扇形段]"), 10000);
        // names printed only one device, yet it sits at adapter position 1, so position 0 holds an
        // item that is neither a DeviceListBean nor a SimpleData.
        assertEquals("d3", ((DeviceListBean) list.getAdapter().getItem(1)).id);
        a.findViewById(R.id.navigation_right_icon).performClick();
        // Reopening the filter and tapping bind_btn and then reset brings back all six devices.
        pop.findViewById(R.id.bind_btn).performClick();
        pop.findViewById(R.id.tv_reset).performClick();
        pump(() -> names(list).split(",").length == 6, 10000);
        // List child 1 is the first device row, in step with the extra item at position 0; its
        // picture grid is the first AbsListView inside it.
        AbsListView grid = find(list.getChildAt(1), AbsListView.class);
        // Tapping the first picture opens MediaGalleryActivity with a one-entry list extra.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, ((List<?>) gallery.getSerializableExtra("list")).size());
        // click scrolls the list if the row is not on screen; the detail screen is started with
        // deviceid "d1".
        click(a, "结晶器振动装置");
        assertEquals("d1", shadowOf(a).getNextStartedActivity().getStringExtra("deviceid"));
    }

    @Test
    public void aPullToRefreshThatFailsEndsAndTheNextOneRefreshes() {
        Activity a = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), DeviceListAcitivty.class));
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        pump(() -> names(list).split(",").length == 6, 10000);
        String url = RequestURL.url;
        RequestURL.url = "http://127.0.0.1:1";  // the network is down
        pull(list);
        // Restored right after the pull: the refresh must already have taken the unreachable
        // address, and the later search and second pull use the working one.
        RequestURL.url = url;
        // Only the start of the toast is compared here, unlike toast(), which needs the whole
        // text.
        pump(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络请求失败"), 10000);
        // The failure must also end the refresh, so the refreshing label is gone.
        assertFalse(texts(a).contains("正在刷新..."));
        search(a, "泵");
        pump(() -> names(list).equals("[高压除鳞泵]"), 10000);
        ((EditText) a.findViewById(R.id.search_box)).setText("");
        pull(list);
        // The second pull has to reload all six devices, not the earlier 泵 result, and end its own
        // refresh.
        pump(() -> names(list).split(",").length == 6 && !texts(a).contains("正在刷新..."), 10000);
    }

    @Test
    public void typedSearchReplacesTheDeviceTypeFromMyProject() {
        // Starts the list already narrowed to type 扇形段 within project p1, line l1 and company c1.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceListAcitivty.class).putExtra("devicename", "扇形段")
                .putExtra("projectid", "p1").putExtra("prodlineid", "l1").putExtra("companyid", "c1").putExtra("companyname", "江苏恒远钢铁有限公司");
        Activity a = AppDriver.launch(i);
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        pump(() -> names(list).equals("[扇形段]"), 10000);
        // A typed search does not combine with the starting type: 结晶 finds 结晶器振动装置 though the list
        // was opened for 扇形段.
        search(a, "结晶");
        pump(() -> names(list).equals("[结晶器振动装置]"), 10000);
    }

    @Test
    public void bindModeListsUnboundDevicesAndReturnsThePick() {
        // With select and isdevicebind the list is opened for choosing a device to bind on line
        // l3; at first only 除鳞喷嘴 is listed.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceListAcitivty.class).putExtra("prodlineid", "l3")
                .putExtra("select", true).putExtra("isdevicebind", true);
        Activity a = AppDriver.launch(i);
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        pump(() -> names(list).equals("[除鳞喷嘴]"), 10000);
        assertTrue(texts(a).contains("规格型号：PZ-8"));
        a.findViewById(R.id.navigation_right_icon).performClick();
        View pop = ReflectionHelpers.getField(a, "popupWindowLay");
        // Tapping bind_btn and submitting widens the list from one device to two.
        pop.findViewById(R.id.bind_btn).performClick();
        pop.findViewById(R.id.tv_submit).performClick();
        pump(() -> names(list).equals("[高压除鳞泵,除鳞喷嘴]"), 10000);
        click(a, "除鳞喷嘴");
        // In this mode a tap returns the device instead of opening its detail: RESULT_OK with the
        // chosen DeviceListBean, here d5, under "device".
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("d5", ((DeviceListBean) shadowOf(a).getResultIntent().getSerializableExtra("device")).id);
    }

    @Test
    public void detailShowsEverySectionDownloadsADocumentAndOpensIt() throws Exception {
        Activity a = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class).putExtra("deviceid", "d1"));
        pump(() -> texts(a).contains("LH-2025-001"), 10000);
        String t = texts(a);
        for (String s : new String[]{"结晶器振动装置", "1号连铸机改造项目", "A线", "BLLD-0001", "现场信息", "ZD-01", "炼钢车间", "维护信息", "396",
                "技术资料", "结晶器振动装置使用说明书.txt", "基本信息", "ZD-300", "20mm", "90"})
            assertTrue(s, t.contains(s));
        // A section this device must not show.
        assertFalse(t.contains("项目申购技术资料"));
        click(a, "结晶器振动装置使用说明书.txt");
        // Robolectric only records a started service, so the download service is built from that
        // intent and given one start command here.
        Service service = Robolectric.buildService(FileDownloadService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1).get();
        // The service stops itself when it is done; the wait ends there.
        pump(() -> shadowOf(service).isStoppedBySelf(), 10000);
        // The same row tapped again, after the service has run, opens the viewer instead of
        // starting a download.
        click(a, "结晶器振动装置使用说明书.txt");
        Activity viewer = AppDriver.follow(a, 5000);
        assertTrue(viewer instanceof TextActivity);
        // The viewer shows the file's whole text, line breaks included.
        assertEquals("结晶器振动装置使用说明书\n1. 开机前检查润滑。\n2. 运行中注意振幅。\n",
                ((TextView) viewer.findViewById(R.id.txt_content)).getText().toString());
    }

    @Test
    public void detailOfAnUnboundLabelAndOfAnUnknownDevice() {
        // A label code with no device shows the unbind_tv message instead of a detail.
        Activity a = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class).putExtra("qrcode", "BLLD-0007"));
        pump(() -> a.findViewById(R.id.unbind_tv) != null, 10000);
        assertEquals("该二维码尚未绑定设备", ((TextView) a.findViewById(R.id.unbind_tv)).getText().toString());
        // An unknown id shows the no-data view and a toast naming the id.
        Activity b = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class).putExtra("deviceid", "d99"));
        pump(() -> b.findViewById(R.id.navigation_nodata).isShown(), 10000);
        toast("记录不存在: d99");
    }

    @Test
    public void bindALabelWithPictureThenPrefillAndUnbind() throws Exception {
        Activity a = bindScreen("BLLD-0005");
        pump(() -> texts(a).contains("1号连铸机改造项目"), 10000);
        // Submitting before a device is chosen only gives the 请选择设备 toast.
        click(a, "提交并退出");
        toast("请选择设备");
        click(a, "生产线");
        // peek leaves the intent queued for pick on the next line; the line picker gets projectid
        // p1, the project shown for this label.
        assertEquals("p1", shadowOf(a).peekNextStartedActivityForResult().intent.getStringExtra("projectid"));
        pick(a, "B线", null);
        click(a, "设备名称");
        pick(a, "扇形段", null);
        click(a, "设备工段");
        pick(a, "轧钢车间", null);
        type(a, "请输入位号", "KX-9");
        type(a, "请输入位置", "北侧平台");
        // A real 8 by 8 PNG in the cache dir gives the picture a readable file.
        File png = new File(a.getCacheDir(), "spot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PicInfo pic = new PicInfo();
        pic.setPath(png.getPath());
        pic.setFileId("spot");
        GridView grid = a.findViewById(R.id.gv_media);
        // Tapping the grid's last cell shows a dialog whose album option starts the photo picker
        // for a result.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_dialog_album).performClick();
        pump(() -> true, 100);
        ShadowActivity.IntentForResult photo = shadowOf(a).getNextStartedActivityForResult();
        // The picker's answer is delivered by hand as a list holding this one PicInfo under
        // PhotoActivity.PATHS.
        shadowOf(a).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().putExtra(PhotoActivity.PATHS, new ArrayList<>(List.of(pic))));
        // Waits until navigation_baffle is hidden before submitting.
        pump(() -> !a.findViewById(R.id.navigation_baffle).isShown(), 10000);
        click(a, "提交并退出");
        // Submitting starts UploadPicService, which is built and run here by hand; the screen then
        // finishes with a success toast.
        Intent upload = shadowOf(a).getNextStartedService();
        Robolectric.buildService(UploadPicService.class, upload).create().startCommand(0, 1);
        pump(a::isFinishing, 10000);
        toast("绑定成功");
        // The detail of d3, the device chosen as 扇形段, now shows the label code and the typed
        // fields.
        Activity d = AppDriver.launch(new Intent(a, DeviceDetailActivity.class).putExtra("deviceid", "d3"));
        pump(() -> texts(d).contains("BLLD-0005"), 10000);
        for (String t : new String[]{"KX-9", "北侧平台", "轧钢车间", "现场信息"}) assertTrue(t, texts(d).contains(t));

        // A label of another project opens with the workshop and position from the last bind
        // already filled in.
        Activity next = bindScreen("BLLD-0006");
        pump(() -> texts(next).contains("热轧线除鳞系统"), 10000);
        assertTrue(texts(next).contains("轧钢车间"));
        // view matches an EditText too, as it is a TextView, so the position field is found by its
        // text.
        assertEquals("北侧平台", ((EditText) view(next.getWindow().getDecorView(), "北侧平台")).getText().toString());

        Activity again = bindScreen("BLLD-0005");
        // The label bound above now offers 解绑; tapping it finishes the screen with a success
        // toast.
        pump(() -> texts(again).contains("解绑"), 10000);
        click(again, "解绑");
        pump(again::isFinishing, 10000);
        toast("解绑成功");
    }

    @Test
    public void pickersSearchMarkTheCurrentChoiceAndReturnIt() {
        // The workshop picker gets the current choice w2 as id and marks that row with
        // select_icon.
        Activity a = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ChooseBaseDataActivity.class).putExtra("id", "w2").putExtra("type", "workshop"));
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        pump(() -> names(list).equals("[炼钢车间,轧钢车间,炼铁车间]"), 10000);
        // The row is the parent of the text view showing the name.
        View row = (View) view(a.getWindow().getDecorView(), "轧钢车间").getParent();
        assertTrue(row.findViewById(R.id.select_icon).isShown());
        search(a, "炼");
        pump(() -> names(list).equals("[炼钢车间,炼铁车间]"), 10000);
        click(a, "炼铁车间");
        // The chosen row comes back as a SimpleData under simple_data.
        assertEquals("w3", ((SimpleData) shadowOf(a).getResultIntent().getSerializableExtra("simple_data")).id);

        Activity c = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ChooseCompanyListActivity.class).putExtra("funccode", "repair"));
        ListView companies = find(c.getWindow().getDecorView(), ListView.class);
        pump(() -> names(companies).equals("[江苏恒远钢铁有限公司,浙江明达冶金集团]"), 10000);
        search(c, "重工");
        pump(() -> c.findViewById(R.id.navigation_nodata).isShown(), 10000);
        // With no match the list is empty, so names gives "[]".
        assertEquals("[]", names(companies));
    }

    /** Waits for the toast (T shows it from a timer thread). */
    public static void toast(String text) {
        // Matches the whole toast text; a later toast with other text keeps the wait going.
        pump(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    public static Activity bindScreen(String qrcode) {
        return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), DeviceBindActivity.class).putExtra("qrcode", qrcode));
    }

    /**
     * Sets the first EditText whose hint equals the given text; a missing hint compares as "null"
     * through String.valueOf.
     */
    static void type(Activity a, String hint, String text) {
        ((EditText) first(a.getWindow().getDecorView(), x -> x instanceof EditText && hint.equals(String.valueOf(((EditText) x).getHint())))).setText(text);
    }

    /**
     * Types the query, then taps the search button.
     */
    public static void search(Activity a, String text) {
        ((EditText) a.findViewById(R.id.search_box)).setText(text);
        a.findViewById(R.id.search_tv).performClick();
    }

    /** Pulls the list down far enough to start a refresh. */
    static void pull(ListView list) {
        // Down at y 10, move to 400 and up at 400 make a 390 pixel drag at x 10, fed straight to
        // onTouchEvent with all times 0.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}})
            list.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
    }

    /**
     * Prints DeviceListBean and SimpleData names in adapter order and skips items of other types;
     * s.length() > 1 only after a name follows the bracket, so a comma goes before every name but
     * the first.
     */
    public static String names(ListView list) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof DeviceListBean) s.append(s.length() > 1 ? "," : "").append(((DeviceListBean) o).name);
            if (o instanceof SimpleData) s.append(s.length() > 1 ? "," : "").append(((SimpleData) o).name);
        }
        return s.append("]").toString();
    }

    /** Opens the picker that {@code from} started, taps the row showing {@code row} and hands the result back. */
    public static Intent pick(Activity from, String row, String funccode) {
        // getNext consumes the queued intent, so each pick handles the next screen started for a
        // result.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        if (funccode != null) assertEquals(funccode, started.intent.getStringExtra("funccode"));
        Activity picker = AppDriver.launch(started.intent);
        pump(() -> view(picker.getWindow().getDecorView(), row) != null, 10000);
        click(picker, row);
        // The picker must finish itself on the tap.
        assertTrue(picker.isFinishing());
        Intent data = shadowOf(picker).getResultIntent();
        // Its result code and data reach the starter as the answer to the started intent.
        shadowOf(from).receiveResult(started.intent, shadowOf(picker).getResultCode(), data);
        return data;
    }

    /** Taps the nearest clickable view around the text. */
    public static void click(Activity a, String text) {
        View v = view(a.getWindow().getDecorView(), text);
        if (v == null) {
            // When no shown view has the text, the row is scrolled to by its place in names plus
            // one for the extra first item; a name not in the list gives index -1 and selection 0.
            ListView list = find(a.getWindow().getDecorView(), ListView.class);
            list.setSelection(Arrays.asList(names(list).replaceAll("[\\[\\]]", "").split(",")).indexOf(text) + 1);
            pump(() -> view(a.getWindow().getDecorView(), text) != null, 5000);
            v = view(a.getWindow().getDecorView(), text);
        }
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // v is by now the nearest ancestor of the text view, or the view itself, with a click
        // listener, so the tap lands on the row or button owning the text.
        v.performClick();
    }

    /**
     * The whole text must match, and the view must be shown, so hidden copies are skipped.
     */
    public static View view(View v, String text) {
        return first(v, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text) && x.isShown());
    }

    /**
     * First view of the type in depth-first order; null when none, since type.cast(null) is null.
     */
    public static <T extends View> T find(View v, Class<T> type) {
        return type.cast(first(v, type::isInstance));
    }

    /**
     * The root is tested before its children and children in index order, so the result is the
     * first pre-order match, or null.
     */
    static View first(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = first(((ViewGroup) v).getChildAt(i), p);
            if (t != null) return t;
        }
        return null;
    }
}
