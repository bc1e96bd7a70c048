/*
 * Robolectric tests of purchase intents against the stub server. They cover the paged list with
 * search, the detail page and its hand-off to a support sheet, creating a new intent with count
 * and remark checks, and editing an existing one. Each test logs in as the customer and calls
 * grant before launching screens. Results from picker screens are faked by answering the recorded
 * intent. Toasts are checked by waiting for the latest toast's text.
 */
package com.cyvonia.blld.android.company.module.purchase;

import static com.cyvonia.blld.android.company.AppDriver.click;
import static com.cyvonia.blld.android.company.AppDriver.find;
import static com.cyvonia.blld.android.company.AppDriver.pump;
import static com.cyvonia.blld.android.company.AppDriver.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.viewpager.widget.ViewPager;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.purchase.activity.EditPurchaseActivity;
import com.cyvonia.blld.android.company.module.purchase.activity.PurchaseDetailActivity;
import com.cyvonia.blld.android.company.module.purchase.activity.PurchaseFragmentActivity;
import com.cyvonia.blld.android.company.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.company.module.support.activity.EditSupportActivity;
import com.cyvonia.blld.android.company.widget.FormTextView;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Purchase intents: list, detail, create with counts, edit of an existing one. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    @Before
    public void setUp() {
        AppDriver.login("customer", "123456");
        AppDriver.grant();
    }

    @Test
    public void listSearchDetailAndFinish() {
        Activity list = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), PurchaseFragmentActivity.class));
        assertTrue(shows(list, "申购意向记录"));
        ((ViewPager) list.findViewById(R.id.list_viewpager)).setCurrentItem(3);
        pump(() -> titles(list).containsAll(List.of("布料器", "扇形段")), 10000);
        ((EditText) list.findViewById(R.id.search_box)).setText("GX1002");
        list.findViewById(R.id.search_tv).performClick();
        // Searching the number GX1002 leaves exactly one record, titled by its items.
        pump(() -> titles(list).equals(List.of("高压除鳞泵、除鳞喷嘴")), 10000);
        // Each item line shows name * count.
        pump(() -> shows(list, "除鳞喷嘴 * 10"), 10000);

        click(list, "高压除鳞泵、除鳞喷嘴");
        Activity detail = AppDriver.follow(list, 10000);
        pump(() -> shows(detail, "GX1002"), 10000);
        String t = AppDriver.texts(detail);
        // The detail text puts labels and values on separate lines, so a label and its value are
        // matched together.
        assertTrue(t.contains("赵敏\n联系电话\n13800000002") && t.contains("热轧线除鳞系统") && t.contains("已报价"));
        assertTrue(t.contains("除鳞喷嘴\n") && t.contains("数量\n10\n"));
        // "处理完成" opens a support sheet that carries the purchase number.
        click(detail, "处理完成");
        Activity sheet = AppDriver.follow(detail, 10000);
        assertTrue(sheet instanceof EditSupportActivity);
        assertTrue(shows(sheet, "申购意向单号") && shows(sheet, "GX1002"));
    }

    @Test
    public void createPurchaseChecksCountAndRemark() {
        Activity edit = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), EditPurchaseActivity.class));
        assertTrue(shows(edit, "申购"));
        click(edit, "增加设备");
        DeviceListBean d = new DeviceListBean();
        d.id = "d5";
        d.name = "除鳞喷嘴";
        d.projectid = "p2";
        d.project = "热轧线除鳞系统";
        // Fakes the device picker by answering the intent the edit screen started with RESULT_OK
        // and a DeviceListBean under "device"; the device's project then shows on the form.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("device", d));
        assertTrue(shows(edit, "热轧线除鳞系统"));
        // Blank, zero, non-numeric, and a value beyond int range (over 2147483647) must each give
        // the same toast. reset() clears it so the next wait can't see the old toast.
        for (String bad : new String[]{" ", "0", "x", "99999999999"}) {
            type(edit, "数量", bad);
            click(edit, "提交");
            toast("请输入大于0的数量");
            ShadowToast.reset();
        }
        // A leading space still passes the count check, since the next toast is about the remark.
        type(edit, "数量", " 6");
        click(edit, "提交");
        toast("请填写备注");
        type(edit, "备注", "喷嘴磨损更换");
        click(edit, "提交");
        toast("提交申购意向成功");

        Activity list = AppDriver.launch(new Intent(edit, PurchaseFragmentActivity.class));
        ((EditText) list.findViewById(R.id.search_box)).setText("除鳞喷嘴");
        list.findViewById(R.id.search_tv).performClick();
        // The saved intent is found by searching its item name, with count 6.
        pump(() -> titles(list).contains("除鳞喷嘴") && shows(list, "除鳞喷嘴 * 6"), 10000);
    }

    @Test
    public void editingAPurchaseKeepsItsRecord() {
        Activity edit = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), EditPurchaseActivity.class).putExtra("id", "pu1"));
        // The existing record pu1 loads with remark 备件采购, item 结晶器振动装置 and count 2.
        pump(() -> shows(edit, "备件采购"), 10000);
        assertTrue(shows(edit, "结晶器振动装置") && shows(edit, "2"));
        type(edit, "数量", "5");
        type(edit, "备注", "备件采购（改为5套）");
        click(edit, "提交");
        toast("提交申购意向成功");

        Activity detail = AppDriver.launch(new Intent(edit, PurchaseDetailActivity.class).putExtra("id", "pu1"));
        pump(() -> shows(detail, "备件采购（改为5套）"), 10000);
        // After the edit, the detail keeps number GX1001 and shows the new count and remark. It
        // offers "修改购需" but not "处理完成".
        assertTrue(shows(detail, "GX1001") && shows(detail, "5") && shows(detail, "修改购需"));
        assertFalse(shows(detail, "处理完成"));
    }

    private static void toast(String text) {
        // Comparing with text.equals keeps the check from failing on a null result while no toast
        // exists yet.
        pump(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private static List<String> titles(Activity list) {
        // Takes each PurchaseBean on the list's current page and keeps its title.
        return AppDriver.pageItems(list, PurchaseBean.class).stream().map(b -> b.title).collect(Collectors.toList());
    }

    /** Types into the input of the form row with the label. */
    private static void type(Activity a, String label, String text) {
        // Finds the label's TextView, climbs its parents to the enclosing FormTextView row, then
        // fills the EditText that AppDriver.find returns for that row with a null text.
        View v = find(a.getWindow().getDecorView(), label);
        while (!(v instanceof FormTextView)) {
            v = (View) v.getParent();
        }
        ((EditText) find(v, null)).setText(text);
    }
}
