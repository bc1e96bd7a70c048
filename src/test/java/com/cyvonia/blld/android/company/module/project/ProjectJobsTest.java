/*
 * Robolectric tests against the stub server's built-in accounts and projects. A customer searches
 * the project picker and gets the chosen project back as a result, then opens a project's detail
 * and moves through its three pager tabs. A viewer gets the error page for that same project. Each
 * check waits with pump for the expected text instead of asserting at once.
 */
package com.cyvonia.blld.android.company.module.project;

import static com.cyvonia.blld.android.company.AppDriver.pump;
import static com.cyvonia.blld.android.company.AppDriver.texts;
import static com.cyvonia.blld.android.company.module.device.DeviceJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import androidx.viewpager.widget.ViewPager;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.module.project.activity.ChooseProjectActivity;
import com.cyvonia.blld.android.company.module.project.activity.ProjectDetailFragmentActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choosing a project, and the project detail with its three tabs. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {
    @Test
    public void chooseProjectBySearch() {
        AppDriver.login("customer", "123456");
        Activity a = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ChooseProjectActivity.class).putExtra("id", "p1"));
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        // With no search, all three of the customer's projects are listed, in this order.
        pump(() -> names(list).equals("[1号连铸机改造项目,热轧线除鳞系统,2号高炉炉顶设备]"), 10000);
        search(a, "高炉");
        pump(() -> names(list).equals("[2号高炉炉顶设备]"), 10000);
        click(a, "2号高炉炉顶设备");
        // The picker returns the chosen project in its result intent as a serializable SimpleData
        // under "simple_data". It carries the id, the company and the project's items.
        SimpleData p = (SimpleData) shadowOf(a).getResultIntent().getSerializableExtra("simple_data");
        assertEquals("p3", p.id);
        assertEquals("浙江明达冶金集团", p.companyname);
        assertEquals("炉顶上料线", p.datas.get(0).name);
    }

    @Test
    public void detailTabs() {
        AppDriver.login("customer", "123456");
        Activity a = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ProjectDetailFragmentActivity.class).putExtra("id", "p1"));
        // The project number shows only once the detail has loaded.
        pump(() -> texts(a).contains("LH-2025-001"), 10000);
        String t = texts(a);
        for (String s : new String[]{"江苏恒远钢铁有限公司", "1号连铸机改造项目", "张工", "13900000011", "验收单.txt", "A线", "120万吨/年"})
            assertTrue(s, t.contains(s));
        ViewPager pager = a.findViewById(R.id.list_viewpager);
        // Moving the pager to index 1 loads that tab's records; the assertFalse checks that a
        // different record's text isn't mixed in.
        pager.setCurrentItem(1);
        pump(() -> texts(a).contains("故障描述：结晶器振动异常，噪音大"), 10000);
        assertFalse(texts(a).contains("除鳞泵压力不足"));
        pager.setCurrentItem(2);
        // The third tab lists items as name * count.
        pump(() -> texts(a).contains("扇形段 * 4"), 10000);
    }

    @Test
    public void detailOfAnotherCompanysProjectShowsTheErrorPage() {
        AppDriver.login("viewer", "123456");
        Activity a = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ProjectDetailFragmentActivity.class).putExtra("id", "p1"));
        // For this account the detail load ends on layout_error, with a retry prompt and no
        // project data.
        pump(() -> a.findViewById(R.id.layout_error).isShown(), 10000);
        assertTrue(texts(a).contains("加载失败，点击重试"));
        assertFalse(texts(a).contains("LH-2025-001"));
    }
}
