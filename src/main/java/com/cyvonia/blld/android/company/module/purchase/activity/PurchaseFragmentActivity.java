/*
 * Lists purchase-intent records on four tabbed pages and lets the user narrow them by search text,
 * date range, company and project. onCreate builds a pager of PurchasePageFragment instances, each
 * given its status through a "type" argument, then wires up the search box, the filter button and
 * a broadcast receiver. Every filter source ends in setFragmentFilter, which pushes the same
 * criteria to all four pages. The popup's choices live in activity fields (starttime, endtime,
 * companyid, projid, projIndex) and persist between openings until reset. Picking a company starts
 * another activity for a result, and its reply triggers a project query whose answer arrives in
 * getProjHandler.
 */
package com.cyvonia.blld.android.company.module.purchase.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherFragmentActivity;
import com.cyvonia.blld.android.company.module.message.activity.ChooseCompanyListActivity;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.module.message.utils.ConvertStringArrayUtil;
import com.cyvonia.blld.android.company.module.project.task.GetProjectListTask;
import com.cyvonia.blld.android.company.module.purchase.fragment.PurchasePageFragment;
import com.cyvonia.blld.android.company.module.repair.adapter.TagAdapter;
import com.cyvonia.blld.android.company.module.repair.bean.DateRange;
import com.cyvonia.blld.android.company.module.repair.bean.DateRangeEnum;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;
import com.cyvonia.blld.android.company.widget.CustomSpinner;
import com.cyvonia.blld.android.company.widget.FormSearchView;
import com.cyvonia.blld.android.company.widget.datepicker.CustomDatePicker;
import com.cyvonia.blld.android.company.widget.flowtag.FlowTagLayout;
import com.cyvonia.blld.android.company.widget.flowtag.OnTagSelectListener;
import com.cyvonia.blld.android.company.widget.page.TabPageIndicatorLeft;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PurchaseFragmentActivity extends BaseWatcherFragmentActivity {
    /**
     * Tab titles indexed by pager position; the order matches the fragments list built in
     * initView, which holds types 1, 2 and 3, then 0.
     */
    private static final String[] TITLE = { "待处理", "处理中", "已处理", "全部" };
    private RelativeLayout title_layout, baffle_layout, backLayout;
    private LayoutProportion lp;
    private TextView popAnchor;
    private ImageView ivFilter;
    private FormSearchView searchView;

    private TabPageIndicatorLeft tab;
    private ViewPager viewPager;

    private List<PurchasePageFragment> fragments = new ArrayList<PurchasePageFragment>();

    private PurchasePageFragment todoPurchaseFragment;
    private PurchasePageFragment handlingPurchaseFragment;
    private PurchasePageFragment handledPurchaseFragment;
    private PurchasePageFragment allPurchaseFragment;

    private PopupWindow popupWindow;
    private RelativeLayout popupWindowBlank;
    private RelativeLayout popupBody;
    private FlowTagLayout tagLayout;
    private CustomSpinner projectSpinner;
    private TagAdapter tagAdapter;
    private BaffleView popupBaffle;
    private View popupView;

    /**
     * Six date-range presets. Index 0 is the "All" entry, which is built selected, and reset
     * returns to it.
     */
    private ArrayList<DateRange> allDateRanges = buildDateRanges();
    private DateRange selctDateRange = allDateRanges.get(0);
    /**
     * -1 means no bound. setStartEndTvContent and the date pickers treat any value <= 0 as unset.
     */
    private long starttime = -1, endtime = -1;
    /**
     * currentIndex is the visible pager page, kept by ListPagerListener. projIndex is the spinner
     * position restored each time the popup opens.
     */
    private int currentIndex, projIndex;
    private BLApp app;

    private ArrayList<SimpleData> projects;
    private ArrayAdapter<String> projectAdapter;
    private String companyid, projid, companyname;
    public static final int CHOOSE_COMPANY = 9700;
    private TextView tvCompany;
    private ImageView ivCompanyDel;
    /**
     * While true, the next spinner selection callback is swallowed, so it cannot overwrite
     * projIndex and projid. The first callback clears it, and reset sets it again.
     */
    private boolean isProjInitial = true;

    /**
     * Broadcast action that makes this activity reapply its current filter to every page.
     */
    public static final String REFRESH_FRAGMENT_INTENT_FILTER = "refresh_fragment_intent_filter"; // 刷新列表
    // 广播参数
    private HandleAppraiseReceiver handleAppraiseReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView.
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repairfragment);
        app = BLApp.getInstance();
        // lp must be set before initView, which reads the title bar sizes from it.
        lp = app.getProportion();
        initView();
        initEvent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result is handled, so cancelling the company picker keeps the current
        // company.
        if (resultCode != RESULT_OK)
            return;

        // CHOOSE_COMPANY is the only request started here, so requestCode is not checked. A
        // returned entry with an empty name is ignored.
        SimpleData sd = (SimpleData) data.getSerializableExtra("simple_data");
        if (sd != null && StringUtil.isNotEmpty(sd.name)) {
            companyid = sd.id;
            companyname = sd.name;
            if (popupWindow == null)
                initPopWindow();
            tvCompany.setText(companyname);
            ivCompanyDel.setVisibility(View.VISIBLE);
            // A new company reloads the project list. projid keeps its old value until the user
            // picks again in the spinner.
            doQueryProjs();
        }
    }

    private void doQueryProjs() {
        // popupBaffle covers the popup body while the task runs, and getProjHandler removes it on
        // any reply. popupBody exists only after initPopWindow has run.
        popupBody.addView(popupBaffle);
        GetProjectListTask task = new GetProjectListTask(this, getProjHandler, null);
        task.exe(companyid, 0, 0, true);
    }

    private void initView() {
        title_layout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
        backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);

        ImageView back_img = (ImageView) findViewById(R.id.navigation_back_icon);
        Helper.setHeightAndWidth(back_img, lp.title_backH, lp.title_backW);
        title_layout.getLayoutParams().height = lp.titleH;

        TextView title_tv = (TextView) findViewById(R.id.navigation_title);
        title_tv.setText("申购意向记录");

        popAnchor = (TextView) findViewById(R.id.pop_anchor);
        ivFilter = (ImageView) findViewById(R.id.msg_filter);

        RelativeLayout search_container = (RelativeLayout) findViewById(R.id.search_container);
        searchView = new FormSearchView(this, "请输入设备名称或申购意向单号搜索");
        search_container.addView(searchView);

        tab = (TabPageIndicatorLeft) findViewById(R.id.list_tabpageindicator);
        viewPager = (ViewPager) findViewById(R.id.list_viewpager);

        baffle_layout = (RelativeLayout) findViewById(R.id.baffle_layout);
        BaffleView baffle_view = new BaffleView(this);
        // This baffle fills baffle_layout. popupBaffle is a separate instance, added and removed
        // only inside the popup.
        baffle_layout.addView(baffle_view, Helper.fillparent);
        popupBaffle = new BaffleView(this);

        // Tab Fragment
        // 待处理
        todoPurchaseFragment = new PurchasePageFragment();
        // The "type" argument selects each page's status: 1, 2 and 3 for the first three tabs, and
        // 0 for the "all" tab.
        Bundle data1 = new Bundle();
        data1.putInt("type", 1);
        todoPurchaseFragment.setArguments(data1);
        // 处理中
        handlingPurchaseFragment = new PurchasePageFragment();
        Bundle data2 = new Bundle();
        data2.putInt("type", 2);
        handlingPurchaseFragment.setArguments(data2);
        // 已处理
        handledPurchaseFragment = new PurchasePageFragment();
        Bundle data3 = new Bundle();
        data3.putInt("type", 3);
        handledPurchaseFragment.setArguments(data3);
        // 全部查看
        allPurchaseFragment = new PurchasePageFragment();
        Bundle data4 = new Bundle();
        data4.putInt("type", 0);
        allPurchaseFragment.setArguments(data4);

        // Insertion order sets the pager positions. It must match TITLE and the index 0 that
        // setTabBadge updates.
        fragments.add(todoPurchaseFragment);
        fragments.add(handlingPurchaseFragment);
        fragments.add(handledPurchaseFragment);
        fragments.add(allPurchaseFragment);

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the pre-built instances rather than creating new ones, so
                // setFragmentFilter reaches the same fragments the pager shows.
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The modulo keeps the index inside TITLE.
                return TITLE[position % TITLE.length];
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
            }
        });

        tab.setHasSubTitle(false); // 不显示副标题
        tab.setViewPager(viewPager);
        // The listener is set on the indicator, which is bound to the pager. Only onPageSelected
        // does work, feeding currentIndex.
        tab.setOnPageChangeListener(new ListPagerListener());
    }

    private void initEvent() {
        // 注册广播
        handleAppraiseReceiver = new HandleAppraiseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(REFRESH_FRAGMENT_INTENT_FILTER);
        // Registered through Helper. onDestroy unregisters it.
        Helper.registerAppReceiver(this, handleAppraiseReceiver, filter);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 筛选弹出框
        ivFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built lazily on the first filter tap. tvCompany, popupBody and
                // projectSpinner stay null until then; onActivityResult builds it too, for a
                // company chosen after the activity was recreated.
                if (popupWindow == null)
                    initPopWindow();

                updatePop();
            }
        });

        searchView.setClick(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. Returning false for other actions
                // leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchView.hideInputMethod();
                    setFragmentFilter();
                    return true;
                }

                return false;
            }
        });
        searchView.setSearchClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.hideInputMethod();
                setFragmentFilter();
            }
        });
        searchView.setDelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text and refiltering drops the search term from every page.
                searchView.setText("");
                searchView.hideInputMethod();
                setFragmentFilter();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any error from unregistering is caught and ignored, so teardown continues.
            unregisterReceiver(handleAppraiseReceiver);
        } catch (Throwable t) {
        }
    }

    /**
     * Applies the current search text, company, project and time bounds to every page.
     */
    private void setFragmentFilter() {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).setFilter(searchView.getText().trim(), companyid, projid, starttime, endtime);
            // The visible page reloads at once. Other pages get isNeedRefreshList only if getId()
            // is nonzero; a fragment not yet added to a container reports 0 and only receives the
            // new criteria.
            if (currentIndex == i)
                fragments.get(i).refresh();
            else if (fragments.get(i).getId() != 0)
                fragments.get(i).isNeedRefreshList = true;
        }
    }

    private void initPopWindow() {
        // Inflated without a parent. The popup spans the full width and is as tall as its content.
        popupView = LayoutInflater.from(this).inflate(R.layout.repair_list_popupwindow, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Tapping the blank area outside the body closes the popup.
        popupWindowBlank = (RelativeLayout) popupView.findViewById(R.id.popupwindow_blank);
        popupWindowBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing())
                    popupWindow.dismiss();
            }
        });

        popupBody = (RelativeLayout) popupView.findViewById(R.id.pop_body_lay);

        final TextView startTv = (TextView) popupView.findViewById(R.id.tv_start_date);
        final TextView endTv = (TextView) popupView.findViewById(R.id.tv_end_date);
        // The boolean tells each listener whether it writes starttime (true) or endtime (false).
        startTv.setOnClickListener(new DateTimeOnClick(startTv, true));
        endTv.setOnClickListener(new DateTimeOnClick(endTv, false));

        tagLayout = (FlowTagLayout) popupView.findViewById(R.id.tag_lay);
        tagAdapter = new TagAdapter(this, allDateRanges);
        tagLayout.setTagCheckedMode(1);
        tagLayout.setAdapter(tagAdapter);
        tagAdapter.setList(allDateRanges);
        tagLayout.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
                // Only the first selected index is used. For example, tapping the third tag gives
                // index 2, which selects OneToThreeMonth, marks only that entry selected, and
                // fills starttime and endtime from Helper.getTimeRangeByType.
                selctDateRange = allDateRanges.get(selectedList.get(0));
                for (DateRange dr : allDateRanges)
                    dr.isSelected = false;
                allDateRanges.get(selectedList.get(0)).isSelected = true;

                setStartEndTvContent(startTv, endTv, selctDateRange.type);
            }
        });

        RelativeLayout company_lay = (RelativeLayout) popupView.findViewById(R.id.company_lay);
        tvCompany = (TextView) popupView.findViewById(R.id.tv_company);
        ivCompanyDel = (ImageView) popupView.findViewById(R.id.iv_company_del);
        ivCompanyDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the company is cleared here; projid and the loaded project list stay until
                // reset or a new query.
                companyid = null;
                companyname = "";
                tvCompany.setText(companyname);
                ivCompanyDel.setVisibility(View.GONE);
            }
        });

        company_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PurchaseFragmentActivity.this, ChooseCompanyListActivity.class);
                // Sends the current company id and the code "purchase". The choice comes back
                // through onActivityResult.
                intent.putExtra("id", companyid);
                intent.putExtra("funccode", "purchase");
                startActivityForResult(intent, CHOOSE_COMPANY);
            }
        });

        projectSpinner = (CustomSpinner) popupView.findViewById(R.id.spinner_project);
        // projects is null until a project query succeeds. As onItemSelected reads it, spinner
        // position 0 means no project and position n means projects.get(n - 1).
        projectAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ConvertStringArrayUtil.convertStringArray(projects));
        projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        projectSpinner.setAdapter(projectAdapter);
        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isProjInitial) {
                    isProjInitial = false;
                    return;
                }
                // For example, position 3 stores projects.get(2).id, and position 0 stores null,
                // meaning no project filter.
                projIndex = position;
                if (position > 0)
                    projid = projects.get(position - 1).id;
                else
                    projid = null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        TextView submitTv = (TextView) popupView.findViewById(R.id.tv_submit);
        TextView resetTv = (TextView) popupView.findViewById(R.id.tv_reset);

        // 重置
        resetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets every popup choice and applies the result immediately, without closing
                // the popup.
                for (DateRange dr : allDateRanges) dr.isSelected = false;
                selctDateRange = allDateRanges.get(0);
                selctDateRange.isSelected = true; // 选择第一项（全部）
                tagAdapter.notifyDataSetChanged();

                starttime = -1;
                endtime = -1;
                startTv.setText("开始日期");
                endTv.setText("结束日期");

                companyid = null;
                companyname = "";
                tvCompany.setText(companyname);
                ivCompanyDel.setVisibility(View.GONE);

                projid = null;
                // projIndex and projid are set directly here. The flag makes the selection
                // callback caused by the new adapter and setSelection do nothing.
                isProjInitial = true;
                projIndex = 0;
                // The new adapter is built from a null list. The projects field itself keeps its
                // last contents.
                projectAdapter = new ArrayAdapter<String>(PurchaseFragmentActivity.this, android.R.layout.simple_spinner_item, ConvertStringArrayUtil.convertStringArray(null));
                projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                projectSpinner.setAdapter(projectAdapter);
                projectSpinner.setSelection(0, true);

                setFragmentFilter();
            }
        });

        // 提交筛选条件
        submitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit closes the popup first, then applies the criteria already stored in the
                // fields.
                popupWindow.dismiss();
                setFragmentFilter();
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        // Measures the popup view against the screen's pixel size.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        popupView.measure(screenWidth, screenHeight);
        // 使其聚集并点击外面会消失
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    // 更新弹出框
    private void updatePop() {
        // Only the filter button calls this, after initPopWindow, so the guard only returns early
        // when no popup exists.
        if (popupWindow == null)
            return;

        // Acts as a toggle: a second tap on the filter icon closes an open popup.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            // Restores the saved project position before showing, so the spinner shows it even
            // after its adapter was replaced.
            projectSpinner.setSelection(projIndex, true);
            popupWindow.showAsDropDown(popAnchor);
            popupWindow.update();
        }
    }

    // 设置tab未处理标记个数
    public void setTabBadge(int num) {
        // Badge goes on tab 0, the first (to-do) page. It is ignored if called before initView has
        // set tab.
        if (tab != null)
            tab.setItemTodoCount(0, num);
    }

    /**
     * Called from a field initializer, before onCreate. It uses only DateRangeEnum values, and
     * only the first entry starts selected.
     */
    private ArrayList<DateRange> buildDateRanges() {
        ArrayList<DateRange> list = new ArrayList<DateRange>();
        list.add(new DateRange(DateRangeEnum.All.name, DateRangeEnum.All.type, true));
        list.add(new DateRange(DateRangeEnum.OneMonth.name, DateRangeEnum.OneMonth.type, false));
        list.add(new DateRange(DateRangeEnum.OneToThreeMonth.name, DateRangeEnum.OneToThreeMonth.type, false));
        list.add(new DateRange(DateRangeEnum.ThreeToSixMonth.name, DateRangeEnum.ThreeToSixMonth.type, false));
        list.add(new DateRange(DateRangeEnum.SixToTwelveMonth.name, DateRangeEnum.SixToTwelveMonth.type, false));
        list.add(new DateRange(DateRangeEnum.OneYearAbove.name, DateRangeEnum.OneYearAbove.type, false));
        return list;
    }

    /**
     * Drops every preset highlight after a manual date pick. selctDateRange itself keeps its old
     * value.
     */
    private void clearSelectDateRange() {
        for (DateRange dr : allDateRanges)
            dr.isSelected = false;
        tagAdapter.notifyDataSetChanged();
    }

    private void setStartEndTvContent(TextView startTv, TextView endTv, int type) {
        // Helper returns {start, end} in milliseconds for the preset type. A value <= 0 shows the
        // placeholder text; a positive value is formatted with SIMPLE_DATE.
        long[] timeSpinner = Helper.getTimeRangeByType(type);
        starttime = timeSpinner[0];
        endtime = timeSpinner[1];
        if (starttime <= 0)
            startTv.setText("开始日期");
        else
            startTv.setText(StringUtil.SIMPLE_DATE.format(new Date(starttime)));

        if (endtime <= 0)
            endTv.setText("结束日期");
        else
            endTv.setText(StringUtil.SIMPLE_DATE.format(new Date(endtime)));
    }

    // Async Tasks
    private Handler getProjHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            popupBody.removeView(popupBaffle);
            switch (msg.what) {
            case 0:
                Bundle data = msg.getData();
                // Replaces the whole project list. The spinner's positions are one higher than the
                // list indexes, as onItemSelected expects.
                projects = (ArrayList<SimpleData>) data.getSerializable("list");
                projectAdapter = new ArrayAdapter<String>(PurchaseFragmentActivity.this, android.R.layout.simple_spinner_item, ConvertStringArrayUtil
                        .convertStringArray(projects));
                projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                projectSpinner.setAdapter(projectAdapter);
                break;
            case 101:
                T.show(PurchaseFragmentActivity.this, (String) msg.obj);
                break;
            }
        }
    };

    /**
     * Any REFRESH_FRAGMENT_INTENT_FILTER broadcast reapplies the current filter, which refreshes
     * the visible page.
     */
    private class HandleAppraiseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setFragmentFilter();
        }
    }

    private class ListPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // setFragmentFilter reads this to decide which page refreshes immediately.
            currentIndex = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class DateTimeOnClick implements View.OnClickListener {
        /**
         * Picker bounds written as "yyyy-MM-dd HH:mm", the same pattern fullDateFormat parses.
         */
        private String startTime = "2000-01-01 00:00";
        private String endTime = "2100-01-01 00:00";
        private String title = "到";
        /**
         * Each listener has its own formatter for parsing picker results and formatting the
         * opening value.
         */
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        private TextView tv;
        private boolean isStart;

        public DateTimeOnClick(TextView tv, boolean isStart) {
            this.tv = tv;
            this.isStart = isStart;
        }

        @Override
        public void onClick(View v) {

            // The result handler parses the picked time into milliseconds and stores it in
            // starttime or endtime. On a ParseException the trace is printed, and both the field
            // and the label stay unchanged.
            CustomDatePicker cd = new CustomDatePicker(PurchaseFragmentActivity.this, new CustomDatePicker.ResultHandler() {
                @Override
                public void handle(String time) {
                    try {
                        // 得到时间戳
                        if (isStart)
                            starttime = fullDateFormat.parse(time).getTime();
                        else
                            endtime = fullDateFormat.parse(time).getTime();

                        // 显示所选日期并清除选中的时间范围
                        tv.setText(StringUtil.SIMPLE_DATE.format(new Date(isStart ? starttime : endtime)));
                        // A manual date means no preset matches any more, so all preset highlights
                        // are cleared.
                        clearSelectDateRange();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }, startTime, endTime, title);

            cd.showSpecificTime(true, false);
            cd.setIsLoop(true);

            // The picker opens at the stored bound, or at the current time when it is unset. For
            // example, with endtime at -1 the end picker opens at now.
            cd.show(fullDateFormat.format(new Date(isStart ? (starttime <= 0 ? System.currentTimeMillis() : starttime) : (endtime <= 0 ? System
                    .currentTimeMillis() : endtime))));
        }
    }
}
