/*
 * Hosts the repair-order list screen: a ViewPager of four RepairPageFragment pages, one per status
 * type, under a title bar with a search box and a filter popup. The search text, company, project
 * and start/end time bounds live in this activity's fields, and setFragmentFilter pushes them into
 * every page. It reloads the visible page and flags other attached pages to reload later. The
 * filter popup is built on first use by initPopWindow. Picking a company goes through
 * ChooseCompanyListActivity, whose result starts a project query whose handler refills the project
 * spinner. A broadcast on REFRESH_FRAGMENT_INTENT_FILTER reapplies the current filter.
 */
package com.cyvonia.blld.android.company.module.repair.activity;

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
import com.cyvonia.blld.android.company.module.repair.adapter.TagAdapter;
import com.cyvonia.blld.android.company.module.repair.bean.DateRange;
import com.cyvonia.blld.android.company.module.repair.bean.DateRangeEnum;
import com.cyvonia.blld.android.company.module.repair.fragment.RepairPageFragment;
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
import com.ysbing.ypermission.PermissionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 报修 列表主界面， 待处理、处理中、已处理
 */
public class RepairFragmentActivity extends BaseWatcherFragmentActivity {

    /** 选择单位 */
    public static final int CHOOSE_COMPANY = 9700;
    /** 刷新列表 */
    public static final String REFRESH_FRAGMENT_INTENT_FILTER = "refresh_fragment_intent_filter";

    private BLApp app;
    /**
     * Layout proportions from the app, used in initView to size the title bar and the back icon.
     */
    private LayoutProportion lp;
    private RelativeLayout title_layout;
    private RelativeLayout backLayout;
    private ImageView ivFilter;
    /**
     * Anchor view under which updatePop drops the filter popup down.
     */
    private TextView popAnchor;
    private View popupView;
    private PopupWindow popupWindow;
    private RelativeLayout popupWindowBlank;
    /** 筛选点击筛选出现的内容界面 */
    private RelativeLayout popupBody;
    /**
     * Overlay added to popupBody while a project query runs and removed by getProjHandler when its
     * reply arrives.
     */
    private BaffleView popupBaffle;
    /**
     * Holds a full-size BaffleView that initView adds to it.
     */
    private RelativeLayout baffle_layout;
    private FlowTagLayout tagLayout;
    private TagAdapter tagAdapter;
    private TextView tvCompany;
    private ImageView ivCompanyDel;
    private CustomSpinner projectSpinner;
    private ArrayAdapter<String> projectAdapter;

    private FormSearchView searchView;
    private TabPageIndicatorLeft tab;
    private ViewPager viewPager;
    /**
     * Storage permissions requested in onCreate; a denial leads to a dialog that sends the user to
     * the settings screen.
     */
    private String permissions[] = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };

    /**
     * Index of the visible page, kept by ListPagerListener; it starts at 0, which matches the
     * pager's first page.
     */
    private int currentIndex;
    /**
     * Tab titles in pager order; getPageTitle wraps the position with modulo, so an index past the
     * end reuses a title.
     */
    private static final String[] TITLE = {"待处理", "处理中", "已处理", "全部"};
    /**
     * The order of this list fixes which fragment each tab index and currentIndex refer to.
     */
    private List<RepairPageFragment> fragments = new ArrayList<>();
    private RepairPageFragment todoRepairFragment;//待处理
    private RepairPageFragment handlingRepairFragment;//处理中
    private RepairPageFragment handledRepairFragment;//已处理
    private RepairPageFragment allRepairFragment;//全部

    /**
     * Built during construction; entry 0 is the All range and is the only one created selected, so
     * it is also the default selctDateRange.
     */
    private ArrayList<DateRange> allDateRanges = buildDateRanges();
    private DateRange selctDateRange = allDateRanges.get(0);
    /**
     * Epoch milliseconds, where -1 means no bound; set by the date pickers or by a preset range,
     * and read by setFragmentFilter.
     */
    private long starttime = -1;//时间筛选
    private long endtime = -1;
    /**
     * Filled by getProjHandler; spinner position p above 0 maps to projects.get(p - 1), and
     * position 0 means no project.
     */
    private ArrayList<SimpleData> projects;//所属项目
    /**
     * Null when no company is chosen; set from the chooser's result and cleared by the delete icon
     * and by reset.
     */
    private String companyid;
    private String companyname;
    private String projid;
    /**
     * Spinner position of the chosen project, written back into the spinner each time the popup
     * opens.
     */
    private int projIndex;

    private HandleAppraiseReceiver handleAppraiseReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repairfragment);
        app = BLApp.getInstance();
        lp = app.getProportion();
        // initView must run first, because initEvent attaches listeners to the views it finds.
        initView();
        initEvent();

        //获取权限
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> permissionList) {
                super.onPermissionDenied(permissionList);
                Helper.showGoSettingDlg(RepairFragmentActivity.this, permissionList);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is handled, so backing out of the company chooser leaves the filter
        // unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The chooser returns its pick as a serialized SimpleData under "simple_data"; a missing
        // pick or an empty name changes nothing.
        SimpleData company = (SimpleData) data.getSerializableExtra("simple_data");
        if (company != null && StringUtil.isNotEmpty(company.name)) {
            companyid = company.id;
            companyname = company.name;
            if (popupWindow == null) {
                initPopWindow();
            }
            tvCompany.setText(companyname);
            ivCompanyDel.setVisibility(View.VISIBLE);
            // popupBody exists only after initPopWindow, which has been called above if the popup
            // was not yet built, for example after the activity was recreated.
            doQueryProjs();
        }
    }

    /**
     * 根据单位查询项目
     */
    private void doQueryProjs() {
        // The overlay is added before the task starts and stays up until getProjHandler removes it
        // on any reply.
        popupBody.addView(popupBaffle);
        GetProjectListTask projTask = new GetProjectListTask(this, getProjHandler, null);
        // The reply comes back as a Message to getProjHandler, which rebuilds the project spinner.
        projTask.exe(companyid, 0, 0, true);
    }

    /**
     * While true, the next spinner selection callback is ignored; it starts true and reset sets it
     * again, so the callback the spinner fires after a new adapter does not overwrite projid.
     */
    private boolean isProjInitial = true;
    /**
     * Created with no Looper argument on the main thread during construction, so its messages run
     * there. What 0 carries the project list under "list" in the message data; what 101 carries a
     * text in obj that is shown as a toast.
     */
    private Handler getProjHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Removed before the switch, so the overlay clears on success, on error and on any
            // other code.
            popupBody.removeView(popupBaffle);
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    projects = (ArrayList<SimpleData>) data.getSerializable("list");
                    // A fresh adapter is built from the new list each time rather than updating
                    // the previous one.
                    projectAdapter = new ArrayAdapter<String>(RepairFragmentActivity.this, android.R.layout.simple_spinner_item, ConvertStringArrayUtil.convertStringArray(projects));
                    // 设置下拉列表的风格
                    projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // 将adapter 添加到spinner中
                    projectSpinner.setAdapter(projectAdapter);
                    break;
                case 101:
                    T.show(RepairFragmentActivity.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * 控件初始化
     */
    private void initView() {
        title_layout = findViewById(R.id.navigation_title_layout);
        backLayout = findViewById(R.id.navigation_back_layout);
        ImageView backIconImageView = findViewById(R.id.navigation_back_icon);
        // The back icon size and the title bar height come from the layout proportions in lp.
        Helper.setHeightAndWidth(backIconImageView, lp.title_backH, lp.title_backW);
        title_layout.getLayoutParams().height = lp.titleH;
        popAnchor = findViewById(R.id.pop_anchor);
        ivFilter = findViewById(R.id.msg_filter);
        RelativeLayout container = findViewById(R.id.search_container);
        // The search view is built in code with its hint text and placed in search_container.
        searchView = new FormSearchView(this, "请输入设备名称或报修单号搜索");
        container.addView(searchView);
        tab = findViewById(R.id.list_tabpageindicator);
        viewPager = findViewById(R.id.list_viewpager);
        baffle_layout = findViewById(R.id.baffle_layout);
        BaffleView dim = new BaffleView(this);
        baffle_layout.addView(dim, Helper.fillparent);

        // Created once here and reused by doQueryProjs for every project query.
        popupBaffle = new BaffleView(this);
        todoRepairFragment = new RepairPageFragment();
        Bundle arg1 = new Bundle();
        // Types 1, 2 and 3 go to the first three tabs and type 0 to the last, matching the order
        // of TITLE.
        arg1.putInt("type", 1);
        todoRepairFragment.setArguments(arg1);
        handlingRepairFragment = new RepairPageFragment();
        Bundle arg2 = new Bundle();
        arg2.putInt("type", 2);
        handlingRepairFragment.setArguments(arg2);
        handledRepairFragment = new RepairPageFragment();
        Bundle arg3 = new Bundle();
        arg3.putInt("type", 3);
        handledRepairFragment.setArguments(arg3);

        allRepairFragment = new RepairPageFragment();
        Bundle arg4 = new Bundle();
        arg4.putInt("type", 0);
        allRepairFragment.setArguments(arg4);

        fragments.add(todoRepairFragment);
        fragments.add(handlingRepairFragment);
        fragments.add(handledRepairFragment);
        fragments.add(allRepairFragment);

        // Pages come straight from the fragments list, so the list must be filled before the
        // adapter is set.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int arg0) {
                return fragments.get(arg0);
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
            public void setPrimaryItem(ViewGroup container, int position,
                                       Object object) {
                super.setPrimaryItem(container, position, object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLE[position % TITLE.length];
            }
        });
        tab.setHasSubTitle(false);
        // Binds the indicator to the pager; its page-change listener records currentIndex.
        tab.setViewPager(viewPager);
        tab.setOnPageChangeListener(new ListPagerListener());
    }

    /**
     * 初始化点击事件
     */
    private void initEvent() {
        // The receiver reapplies the current filter on every REFRESH_FRAGMENT_INTENT_FILTER
        // broadcast; onDestroy unregisters it.
        handleAppraiseReceiver = new HandleAppraiseReceiver();
        Helper.registerAppReceiver(this, handleAppraiseReceiver, new IntentFilter(REFRESH_FRAGMENT_INTENT_FILTER));
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        ivFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on the first tap; later taps toggle it through updatePop.
                if (popupWindow == null) {
                    initPopWindow();
                }
                updatePop();
            }
        });
        searchView.setClick(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action applies the filter; returning false leaves
                // other actions to default handling.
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
                // Clearing the text also reapplies the filter, so the pages reload without a
                // search term.
                searchView.setText("");
                searchView.hideInputMethod();
                setFragmentFilter();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any error from unregistering is swallowed so that destruction finishes.
        try {
            unregisterReceiver(handleAppraiseReceiver);
        } catch (Throwable throwable) {
        }
    }

    /**
     * 点击评价后刷新
     */
    private class HandleAppraiseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reapplies the current filter, which reloads the visible page.
            setFragmentFilter();
        }
    }

    /**
     * 标题栏筛选
     */
    private void setFragmentFilter() {
        // Every page gets the same trimmed search text, company, project and time bounds, whether
        // or not it is visible.
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).setFilter(searchView.getText().trim(), companyid, projid, starttime, endtime);
            if (currentIndex == i) {//显示在页面上的在筛选后重新请求数据
                fragments.get(i).refresh();
            } else if (fragments.get(i).getId() != 0) {//其它的在切换页面时再请求数据,根据刷新标志位重新请求显示
                fragments.get(i).isNeedRefreshList = true;
            }
        }
    }

    /**
     * 初始化筛选框
     */
    private void initPopWindow() {
        // Inflated with no parent; the popup spans the full width and wraps its content height.
        popupView = LayoutInflater.from(this).inflate(R.layout.repair_list_popupwindow, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindowBlank = (RelativeLayout) popupView.findViewById(R.id.popupwindow_blank);
        // A tap on the popup's blank area closes the popup without applying anything.
        popupWindowBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        popupBody = popupView.findViewById(R.id.pop_body_lay);

        final TextView startDate = (TextView) popupView.findViewById(R.id.tv_start_date);
        final TextView endDate = (TextView) popupView.findViewById(R.id.tv_end_date);
        // Each date label gets its own picker handler; true marks the start label.
        startDate.setOnClickListener(new DateTimeOnClick(startDate, true));
        endDate.setOnClickListener(new DateTimeOnClick(endDate, false));

        tagLayout = (FlowTagLayout) popupView.findViewById(R.id.tag_lay);
        tagAdapter = new TagAdapter(this, allDateRanges);
        tagLayout.setTagCheckedMode(1);
        tagLayout.setAdapter(tagAdapter);
        tagAdapter.setList(allDateRanges);
        tagLayout.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
                // Only the first selected index is read. Every range is deselected, the chosen one
                // is marked, and its preset start and end are written to the fields and labels.
                selctDateRange = allDateRanges.get(selectedList.get(0));
                for (DateRange dr : allDateRanges) {
                    dr.isSelected = false;
                }
                allDateRanges.get(selectedList.get(0)).isSelected = true;
                setStartEndTvContent(startDate, endDate, selctDateRange.type);
            }
        });

        RelativeLayout companyLay = (RelativeLayout) popupView.findViewById(R.id.company_lay);
        tvCompany = (TextView) popupView.findViewById(R.id.tv_company);
        ivCompanyDel = (ImageView) popupView.findViewById(R.id.iv_company_del);
        // Clearing the company changes the pages only once submit or reset calls
        // setFragmentFilter.
        ivCompanyDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                companyid = null;
                companyname = "";
                tvCompany.setText(companyname);
                ivCompanyDel.setVisibility(View.GONE);
            }
        });
        companyLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current companyid and a function code are passed along; the pick comes back
                // in onActivityResult.
                Intent intent = new Intent(RepairFragmentActivity.this, ChooseCompanyListActivity.class);
                intent.putExtra("id", companyid);
                intent.putExtra("funccode", "repair");
                startActivityForResult(intent, CHOOSE_COMPANY);
            }
        });

        projectSpinner = (CustomSpinner) popupView.findViewById(R.id.spinner_project);
        // projects is still null here unless a company query has already returned.
        projectAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ConvertStringArrayUtil.convertStringArray(projects));
        // 设置下拉列表的风格
        projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 将adapter 添加到spinner中
        projectSpinner.setAdapter(projectAdapter);
        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback after isProjInitial is set is swallowed, which leaves projid
                // and projIndex untouched.
                if (isProjInitial) {
                    isProjInitial = false;
                    return;
                }
                projIndex = position;
                // Example: position 3 selects projects.get(2), and position 0 clears projid.
                if (position > 0) {
                    projid = projects.get(position - 1).id;
                } else {
                    projid = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        TextView tvSubmit = (TextView) popupView.findViewById(R.id.tv_submit);
        TextView tvReset = (TextView) popupView.findViewById(R.id.tv_reset);
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset restores the All preset and clears both time bounds, the company, the
                // project and the spinner's list. It then reapplies the filter at once while the
                // popup stays open.
                for (DateRange dr : allDateRanges) dr.isSelected = false;
                selctDateRange = allDateRanges.get(0);
                selctDateRange.isSelected = true;
                tagAdapter.notifyDataSetChanged();
                starttime = -1;
                endtime = -1;
                startDate.setText("开始日期");
                endDate.setText("结束日期");

                companyid = null;
                companyname = "";
                tvCompany.setText(companyname);
                ivCompanyDel.setVisibility(View.GONE);

                projid = null;
                // Set before the new adapter is installed so that the selection callback which
                // follows is ignored.
                isProjInitial = true;
                projIndex = 0;
                projectAdapter = new ArrayAdapter<String>(RepairFragmentActivity.this, android.R.layout.simple_spinner_item, ConvertStringArrayUtil.convertStringArray(null));
                // 设置下拉列表的风格
                projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // 将adapter 添加到spinner中
                projectSpinner.setAdapter(projectAdapter);
                projectSpinner.setSelection(0, true);

                setFragmentFilter();
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit closes the popup, then applies the filter to the pages.
                popupWindow.dismiss();
                setFragmentFilter();
            }
        });
        // The view is measured against the screen size in pixels before it is first shown.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        popupView.measure(width, height);
        //设置window背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    /**
     * 更新筛选框
     */
    private void updatePop() {
        // Acts as a toggle: an open popup is closed, and a closed one is shown under popAnchor.
        if (popupWindow != null) {
            // 是否正在显示
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                // Puts the stored project position back into the spinner each time the popup
                // opens.
                projectSpinner.setSelection(projIndex, true);
                popupWindow.showAsDropDown(popAnchor);
                popupWindow.update();
            }
        }
    }

    /**
     * Opens a date-time picker for one date label and writes the picked time into starttime or
     * endtime.
     */
    private class DateTimeOnClick implements View.OnClickListener {
        private TextView tv;
        private boolean isStart;
        /**
         * Picker bounds, in the same pattern as fullDateFormat.
         */
        private String startTime = "2000-01-01 00:00";
        private String endTime = "2100-01-01 00:00";
        private String title = "到";

        /**
         * Default-locale year-month-day hour:minute pattern, used to parse the picker's result and
         * to format its starting value.
         */
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        public DateTimeOnClick(TextView tv, boolean isStart) {
            this.tv = tv;
            this.isStart = isStart;
        }

        @Override
        public void onClick(View view) {
            CustomDatePicker customDatePicker = new CustomDatePicker(RepairFragmentActivity.this, new CustomDatePicker.ResultHandler() {
                @Override
                public void handle(String time) {
                    try {
                        if (isStart) {
                            // The parsed milliseconds replace the bound, and the label then shows
                            // it in StringUtil.SIMPLE_DATE form.
                            starttime = fullDateFormat.parse(time).getTime();
                        } else {
                            endtime = fullDateFormat.parse(time).getTime();
                        }
                        tv.setText(StringUtil.SIMPLE_DATE.format(new Date(isStart ? starttime : endtime)));
                        // A hand-picked date no longer matches any preset, so every range tag is
                        // deselected and redrawn.
                        clearSelectDateRange();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }, startTime, endTime, title);
            customDatePicker.showSpecificTime(true, false); // 显示时和分
            customDatePicker.setIsLoop(true); // 允许循环滚动
            // Opens at the stored bound, or at the current time when that bound is unset, that is
            // 0 or below.
            customDatePicker.show(fullDateFormat.format(new Date(isStart ? starttime <= 0 ? System.currentTimeMillis() : starttime : endtime <= 0 ? System.currentTimeMillis() : endtime)));
        }
    }

    /**
     * 分页监听器。
     */
    private class ListPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Tracks the visible page, so setFragmentFilter refreshes the right fragment.
            currentIndex = arg0;
        }
    }

    /**
     * Sets the badge count on tab 0, the pending page; it does nothing before initView has found
     * the indicator.
     */
    public void setTabBadge(final int count) {
        if (tab != null) {
            tab.setItemTodoCount(0, count);
        }
    }

    /**
     * Six presets in display order; only All starts selected, and the rest of the class takes it
     * from index 0.
     */
    private ArrayList<DateRange> buildDateRanges() {
        ArrayList<DateRange> dates = new ArrayList<>();
        dates.add(new DateRange(DateRangeEnum.All.name, DateRangeEnum.All.type, true));
        dates.add(new DateRange(DateRangeEnum.OneMonth.name, DateRangeEnum.OneMonth.type, false));
        dates.add(new DateRange(DateRangeEnum.OneToThreeMonth.name, DateRangeEnum.OneToThreeMonth.type, false));
        dates.add(new DateRange(DateRangeEnum.ThreeToSixMonth.name, DateRangeEnum.ThreeToSixMonth.type, false));
        dates.add(new DateRange(DateRangeEnum.SixToTwelveMonth.name, DateRangeEnum.SixToTwelveMonth.type, false));
        dates.add(new DateRange(DateRangeEnum.OneYearAbove.name, DateRangeEnum.OneYearAbove.type, false));
        return dates;
    }

    /**
     * Deselects every preset and redraws the tags.
     */
    private void clearSelectDateRange() {
        for (DateRange dr : allDateRanges) {
            dr.isSelected = false;
        }
        tagAdapter.notifyDataSetChanged();
    }

    /**
     * 时间范围设置
     */
    private void setStartEndTvContent(TextView startTv, TextView endTv, int type) {
        // getTimeRangeByType returns the start at index 0 and the end at index 1; a value of 0 or
        // below counts as no bound and shows the placeholder text.
        long[] res = Helper.getTimeRangeByType(type);
        starttime = res[0];
        endtime = res[1];
        if (starttime <= 0) {
            startTv.setText("开始日期");
        } else {
            startTv.setText(StringUtil.SIMPLE_DATE.format(new Date(starttime)));
        }
        if (endtime <= 0) {
            endTv.setText("结束日期");
        } else {
            endTv.setText(StringUtil.SIMPLE_DATE.format(new Date(endtime)));
        }
    }

}
