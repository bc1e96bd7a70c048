/*
 * Drives the after-sales screens through Robolectric as a logged-in customer. The first test opens
 * the tabbed list and uses AppDriver.pump to wait until each pager page shows the expected sheets.
 * It then narrows the list through the filter popup and follows one sheet into its detail, where
 * the bill number opens the repair record and a document tap queues FileDownloadService, which the
 * test runs itself. The second test opens the detail straight from a SupportBean carrying only a
 * record id and a type, then from an empty bean.
 */
package com.cyvonia.blld.android.company.module.support;

import static com.cyvonia.blld.android.company.AppDriver.click;
import static com.cyvonia.blld.android.company.AppDriver.pump;
import static com.cyvonia.blld.android.company.AppDriver.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.viewpager.widget.ViewPager;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.service.FileDownloadService;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.company.module.support.activity.SupportDetailActivity;
import com.cyvonia.blld.android.company.module.support.activity.SupportFragmentActivity;
import com.cyvonia.blld.android.company.module.support.bean.SupportBean;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After-sales service sheets: list by type and bill number, detail with its record and documents. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    @Before
    public void setUp() {
        // Each test starts logged in, before any screen that loads sheets is launched.
        AppDriver.login("customer", "123456");
        AppDriver.grant();
    }

    @Test
    public void listByTypeAndBillCodeThenSheetWithRecordAndDocument() throws Exception {
        Activity list = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), SupportFragmentActivity.class));
        assertTrue(shows(list, "售后服务记录") && shows(list, "申购意向"));
        // Sheets load asynchronously, so the condition is polled: the first page holds BX1003 and
        // not GX1003.
        pump(() -> titles(list).contains("报修单 BX1003") && !titles(list).contains("购需单 GX1003"), 10000);
        // A refresh sent by another screen before the filter was ever opened reloads the visible tab.
        list.sendBroadcast(new Intent("refresh_fragment_intent_filter"));
        // Running the main looper delivers the broadcast before the pager is moved.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = list.findViewById(R.id.list_viewpager);
        // Page 1 holds GX1003 without BX1003, while page 2 holds sheets of both kinds.
        pager.setCurrentItem(1);
        pump(() -> titles(list).contains("购需单 GX1003") && !titles(list).contains("报修单 BX1003"), 10000);
        pager.setCurrentItem(2);
        pump(() -> titles(list).containsAll(List.of("购需单 GX1003", "报修单 BX1004")), 10000);

        list.findViewById(R.id.msg_filter).performClick();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) pop.findViewById(R.id.et_billcode)).setText(" BX1003 ");
        pop.findViewById(R.id.tv_submit).performClick();
        pump(() -> titles(list).equals(List.of("报修单 BX1003")), 10000);

        click(list, "报修单 BX1003");
        // follow returns the activity that the list started when the item was clicked.
        Activity sheet = AppDriver.follow(list, 10000);
        pump(() -> shows(sheet, "更换除鳞泵密封件，压力恢复正常"), 10000);
        assertTrue(shows(sheet, "报修单号") && shows(sheet, "BX1003") && shows(sheet, "张工") && shows(sheet, "热轧线除鳞系统"));
        // Tapping the bill number opens the repair record by its record id r3, not by the sheet's
        // own id.
        click(sheet, "BX1003");
        Intent record = shadowOf(sheet).getNextStartedActivity();
        assertEquals(RepairDetailActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("r3", record.getStringExtra("id"));

        click(sheet, "验收单.txt");
        // The tap only records a service start and Robolectric runs no services, so the test
        // builds FileDownloadService with that intent and sends it one start command.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(FileDownloadService.class, download).create().startCommand(0, 1);
        File got = new File(FileUtils.getImagePath(), FileUtils.getFileNameByOssid("f13", "验收单.txt"));
        pump(() -> got.exists() && got.length() > 0, 10000);
        // The saved bytes are decoded as GBK and must match the text exactly, trailing newline
        // included.
        assertEquals("验收单：设备运行正常，验收合格。\n", new String(Files.readAllBytes(got.toPath()), "GBK"));
    }

    @Test
    public void sheetOfAPurchaseOpensByItsRecord() {
        SupportBean bean = new SupportBean();
        bean.recordId = "pu3";
        bean.type = 1;
        // Only recordId and type 1 are set, so the sheet must be loaded through its record. The
        // extra key must match the one SupportDetailActivity reads.
        Activity sheet = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), SupportDetailActivity.class).putExtra("SUPPROT_BEAN", bean));
        pump(() -> shows(sheet, "扇形段备辊已发货并验收"), 10000);
        assertTrue(shows(sheet, "申购意向单号") && shows(sheet, "GX1003"));
        // Neither a sheet id nor a record: nothing to load, and the screen is not left covered.
        Activity empty = AppDriver.launch(new Intent(sheet, SupportDetailActivity.class)
                .putExtra("SUPPROT_BEAN", new SupportBean()));
        assertTrue(shows(empty, "售后总结") && !shows(empty, "请稍候..."));
    }

    /**
     * Called again on every poll; it maps the beans AppDriver.pageItems finds to their titles in
     * order, which is why an equals check can be exact.
     */
    private static List<String> titles(Activity list) {
        return AppDriver.pageItems(list, SupportBean.class).stream().map(b -> b.title).collect(Collectors.toList());
    }
}
