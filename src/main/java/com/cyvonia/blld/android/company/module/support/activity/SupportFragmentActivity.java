/*
 * Shows after-sales records as three swipeable list pages (repair, purchase intent, all) and a
 * drop-down filter popup. The popup collects a time range, start and end dates, a company, a
 * project and a bill code, and applies them to the pages. onCreate builds the views and the three
 * pages, then registers a refresh receiver; the popup itself is built lazily by initPopWindow.
 * Picking a company goes through ChooseCompanyListActivity and onActivityResult, then
 * GetProjectListTask, whose reply reaches getProjHandler and refills the project spinner. Submit,
 * reset and the refresh broadcast all end in setFragmentFilter, which pushes the shared filter
 * fields (companyid, projid, starttime, endtime, bill code) to every page. The popup must exist
 * before popupBody, tvCompany or projectSpinner is touched.
 */
package com.cyvonia.blld.android.company.module.support.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import com.cyvonia.blld.android.company.module.support.fragment.SupportPageFragment;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;
import com.cyvonia.blld.android.company.widget.CustomSpinner;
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

/**
 * 售后服务列表界面
 */
public class SupportFragmentActivity extends BaseWatcherFragmentActivity {

    /**
     * Request code passed to startActivityForResult when the company chooser is opened from the
     * popup.
     */
    public static final int CHOOSE_COMPANY = 9700;
    /**
     * Action of the broadcast that HandleAppraiseReceiver listens for; receiving it reloads the
     * pages with whatever filter is currently stored in the fields.
     */
    public static final String REFRESH_FRAGMENT_INTENT_FILTER = "refresh_fragment_intent_filter";
	/**
	 * Tab titles by page position, in the same order as the fragments list: 0 repair, 1 purchase
	 * intent, 2 all.
	 */
	private static final String[] TITLE = {"报修", "申购意向", "全部"};

	/**
	 * Pages in tab order; setFragmentFilter compares each index here with currentIndex to decide
	 * which page reloads at once.
	 */
	private List<SupportPageFragment> fragments = new ArrayList<SupportPageFragment>();

    private LayoutProportion lp;

    private EditText billCodeEt;
    private TextView tvCompany; //公司筛选框
    private ImageView ivCompanyDel; //取消筛选
    private CustomSpinner projectSpinner;
    private BLApp app;
    private RelativeLayout title_layout;
    private RelativeLayout baffle_layout;
    private RelativeLayout backLayout;  //返回按钮
    private RelativeLayout popupWindowBlank;
    private RelativeLayout popupBody;  //二级弹出界面
    private TextView popAnchor; //主Window上View Widget
    private BaffleView popupBaffle;

    private ImageView ivFilter; //筛选按钮

    private ViewPager viewPager;
    private TabPageIndicatorLeft tab;

    private PopupWindow popupWindow; //二级筛选界面
    private View popupView; //筛选pop

    private SupportPageFragment repairSupportFragment;
    private SupportPageFragment purchaseSupportFragment;
    private SupportPageFragment allSupportFragment;

    /**
     * Position of the page last selected in the pager, starting at 0 (repair) and updated only by
     * ListPagerListener.
     */
    private int currentIndex;


    private HandleAppraiseReceiver handleAppraiseReceiver;

    //时间段筛选
    private ArrayList<DateRange> allDateRanges = buildDateRanges();
    private FlowTagLayout tagLayout; //标签布局
    private TagAdapter tagAdapter; //标签适配器
    /**
     * Field initializers run top to bottom, so allDateRanges is already built when this reads
     * entry 0, the "All" range that buildDateRanges marks as selected.
     */
    private DateRange selctDateRange = allDateRanges.get(0);

    /**
     * Company filter; null means no company, set from the chooser result and cleared by the delete
     * icon or reset.
     */
    private String companyid;
    private String companyname;
    /**
     * Project filter; null means all projects, as spinner position 0 maps to null and a position p
     * above 0 maps to projects.get(p - 1).
     */
    private String projid;
    private ArrayList<SimpleData> projects;  //项目列表
    private ArrayAdapter<String> projectAdapter;

    /**
     * Date bounds in epoch milliseconds; -1 means unbounded, and any value of 0 or below makes the
     * date box show its placeholder text.
     */
    private long starttime = -1;
    private long endtime=-1;

    /**
     * While true, the next spinner selection callback is swallowed instead of overwriting
     * projIndex and projid; reset sets it again before it swaps the spinner adapter.
     */
    private boolean isProjInitial = true;

    /**
     * Spinner position restored each time the popup opens; reset puts it back to 0.
     */
    private int projIndex;

    /**
     * ============项目选择相关变量==================
     */
    //接收最新项目列表
    private Handler getProjHandler = new Handler(){

        // Receives GetProjectListTask's reply on the thread that created the activity: what 0
        // carries the project list under "list", what 101 carries an error string shown as a
        // toast.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The loading baffle added by doQueryProjs is removed first for every message code, so
            // the popup unblocks on success, on error and on an unknown code alike.
            popupBody.removeView(popupBaffle);

            switch(msg.what)
            {
                case 0:
                    Bundle bundle = msg.getData();
                    // projects is replaced wholesale; from here on spinner positions above 0 index
                    // into this list shifted by one.
                    projects = (ArrayList<SimpleData>)bundle.getSerializable("list");
                    projectAdapter = new ArrayAdapter<String>(SupportFragmentActivity.this,
                            android.R.layout.simple_spinner_item, ConvertStringArrayUtil.convertStringArray(projects));
                    projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    projectSpinner.setAdapter(projectAdapter);  //设置选项
                    break;
                case 101:
                    String error = (String)msg.obj;
                    T.show(SupportFragmentActivity.this, error);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repairfragment);
        app = BLApp.getInstance();
        lp = app.getProportion();
        // initView must come first, because initEvent attaches listeners to backLayout and
        // ivFilter, which initView looks up.
        initView();
        initEvent();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result carrying a SimpleData under "simple_data" with a non-empty name
        // changes the company; a cancelled or empty result leaves the filter as it was.
        if (resultCode == RESULT_OK) {
            SimpleData sd = (SimpleData) data.getSerializableExtra("simple_data");
            if (sd != null && StringUtil.isNotEmpty(sd.name)) {
                companyid = sd.id;
                companyname = sd.name;
                // tvCompany, ivCompanyDel and popupBody, used below and in doQueryProjs, exist
                // only after initPopWindow, so the popup is built here if it is still null.
                if (popupWindow == null) {
                    initPopWindow();
                }
                tvCompany.setText(companyname);
                ivCompanyDel.setVisibility(View.VISIBLE);
                // The chosen company's projects are fetched; projid keeps its previous value until
                // the user picks from the refreshed spinner.
                doQueryProjs();
            }
        }
    }

    /**
     * 查询项目列表
     */
    private void doQueryProjs()
    {
        // The baffle covers the popup body while the query runs; getProjHandler removes it when
        // any reply arrives.
        popupBody.addView(popupBaffle);
        GetProjectListTask task = new GetProjectListTask(SupportFragmentActivity.this, getProjHandler, null);
        // Starts the project query for companyid, with getProjHandler receiving the result.
        task.exe(companyid, 0, 0, true);
    }

    private void initView() {
        title_layout = (RelativeLayout)findViewById(R.id.navigation_title_layout);
        backLayout = (RelativeLayout)findViewById(R.id.navigation_back_layout);
        ImageView backIcon = (ImageView)findViewById(R.id.navigation_back_icon);
        Helper.setHeightAndWidth(backIcon, lp.title_backH, lp.title_backW);
        ViewGroup.LayoutParams titleParams = title_layout.getLayoutParams();
        titleParams.height = lp.titleH;
        TextView titleView = (TextView) findViewById(R.id.navigation_title);
        titleView.setText("售后服务记录");
        popAnchor = (TextView)findViewById(R.id.pop_anchor);
        ivFilter = (ImageView)findViewById(R.id.msg_filter);
        tab = (TabPageIndicatorLeft) findViewById(R.id.list_tabpageindicator);
        viewPager = (ViewPager) findViewById(R.id.list_viewpager);
        baffle_layout = (RelativeLayout)findViewById(R.id.baffle_layout);
        // One baffle fills baffle_layout permanently; the second one, popupBaffle, is only
        // attached to the popup body while projects load.
        BaffleView baffle = new BaffleView(this);
        baffle_layout.addView(baffle, Helper.fillparent);
        popupBaffle = new BaffleView(this);

        //fragment page
        repairSupportFragment = new SupportPageFragment();
        // Each page gets its own Bundle whose "type" is 1 for repair, 2 for purchase intent and 0
        // for all, matching the TITLE order by position.
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        repairSupportFragment.setArguments(bundle);
        purchaseSupportFragment = new SupportPageFragment();
        bundle = new Bundle();
        bundle.putInt("type", 2);
        purchaseSupportFragment.setArguments(bundle);
        allSupportFragment = new SupportPageFragment();
        bundle = new Bundle();
        bundle.putInt("type", 0);
        allSupportFragment.setArguments(bundle);
        fragments.add(repairSupportFragment);
        fragments.add(purchaseSupportFragment);
        fragments.add(allSupportFragment);

        // getItem hands out the instances built above, so the objects in fragments are the ones
        // the pager shows and setFragmentFilter updates.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                super.destroyItem(container, position, object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The modulo keeps any position inside the three titles; for example, position 4
                // would yield TITLE[1].
                return TITLE[position
                        % TITLE.length];
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
            }
        });


        tab.setHasSubTitle(false);
        tab.setViewPager(viewPager);
        // Page changes are listened for through the indicator attached to the pager, which keeps
        // currentIndex current.
        tab.setOnPageChangeListener(new ListPagerListener());
		
	}

    private void initEvent() {
        /*广播接收*/
        handleAppraiseReceiver = new HandleAppraiseReceiver();

        // Registered once here and unregistered in onDestroy.
        Helper.registerAppReceiver(this, handleAppraiseReceiver, new IntentFilter(REFRESH_FRAGMENT_INTENT_FILTER));
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on the first tap only; later taps reuse it, and updatePop
                // toggles it between shown and dismissed.
                if (popupWindow == null) {
                    initPopWindow();
                }
                updatePop();
            }
        });
    }


    /*注销广播接收器*/
    @Override  
    protected void onDestroy() {
    	 super.onDestroy();
    	 // Any Throwable from unregistering is caught so that destruction always completes.
    	 try {
    		 unregisterReceiver(handleAppraiseReceiver);
    	 }catch(Throwable t) {
    		 
    	 }
    }

    /**
     * Gives every page the same filter. The bill code is null before the popup has been built, and
     * trimmed text after that. The visible page reloads at once. Any other page that already has a
     * non-zero id (that is, it has been attached to a container) is only flagged through
     * isNeedRefreshList. With currentIndex 1, page 1 refreshes while pages 0 and 2 are flagged if
     * attached.
     */
    private void setFragmentFilter(){

        for (int i = 0; i < fragments.size(); i++) {

            fragments.get(i).setFilter(billCodeEt == null ? null : billCodeEt.getText().toString().trim(), companyid,
                    projid, starttime, endtime);
            if (currentIndex == i)
                fragments.get(i).refresh();
            else {
                // Fragment.getId() returns 0 for a page that has not been added to a container
                // yet, so such a page is skipped here.
                if (fragments.get(i).getId() != 0)
                    fragments.get(i).isNeedRefreshList = true;
            }
        }
    }


    private void initPopWindow() {
        // Inflated with no parent, so the root's own layout params are ignored; the PopupWindow
        // sizes it to full width and content height.
        popupView = LayoutInflater.from(this).inflate(R.layout.repair_list_popupwindow, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindowBlank = (RelativeLayout)popupView.findViewById(R.id.popupwindow_blank);
        // Tapping the blank area only dismisses the popup. Values already picked are stored in the
        // fields immediately, and they take effect at the next setFragmentFilter.
        popupWindowBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });

        /**
         * 标签选择布局--时间段
         */
        popupBody = (RelativeLayout)popupView.findViewById(R.id.pop_body_lay);
        final TextView tvStartTime = (TextView)popupView.findViewById(R.id.tv_start_date);
        final TextView tvEndTime = (TextView)popupView.findViewById(R.id.tv_end_date);
        // One listener per box; the boolean decides whether a picked time is written to starttime
        // or to endtime.
        tvStartTime.setOnClickListener(new DateTimeOnClick(tvStartTime, true));
        tvEndTime.setOnClickListener(new DateTimeOnClick(tvEndTime, false));


        tagLayout = (FlowTagLayout) popupView.findViewById(R.id.tag_lay);
        tagAdapter = new TagAdapter(this, allDateRanges);

        tagLayout.setTagCheckedMode(1);
        tagLayout.setAdapter(tagAdapter);
        tagAdapter.setList(allDateRanges);
        tagLayout.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
                // Only the first selected index is used. All flags are cleared and that one is
                // set, so exactly one range is marked. Its type is then turned into starttime and
                // endtime, and the date boxes are updated.
                selctDateRange = allDateRanges.get(selectedList.get(0));
                for (DateRange d: allDateRanges) {//先还原
                    d.isSelected = false;
                }
                allDateRanges.get(selectedList.get(0)).isSelected = true;
                setStartEndTvContent(tvStartTime, tvEndTime, selctDateRange.type);
            }
        });

        /**
         * 公司和项目选择
         */
        RelativeLayout companyLay = (RelativeLayout) popupView.findViewById(R.id.company_lay);
        tvCompany = (TextView)popupView.findViewById(R.id.tv_company);
        ivCompanyDel = (ImageView)popupView.findViewById(R.id.iv_company_del);
        // The delete icon clears only the company; projid, projIndex and the spinner contents stay
        // as they were.
        ivCompanyDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                companyid = null;
                companyname = "";
                tvCompany.setText(companyname);
                ivCompanyDel.setVisibility(View.GONE);
            }
        });
        companyLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SupportFragmentActivity.this, ChooseCompanyListActivity.class);
                // The chooser receives the current companyid, which may be null, and the function
                // code "service".
                intent.putExtra("id", companyid);
                intent.putExtra("funccode", "service");
                startActivityForResult(intent, CHOOSE_COMPANY);
            }
        });
        //项目
        projectSpinner = (CustomSpinner)popupView.findViewById(R.id.spinner_project);
        projectAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, ConvertStringArrayUtil.convertStringArray(projects));
        projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        projectSpinner.setAdapter(projectAdapter);  //设置选项
        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selview, int position, long id) {
                //避免启动时spinner触发onItemSelected事件
                if (isProjInitial) {
                    isProjInitial = false;
                    return;
                }
                // projIndex is stored for every accepted selection so that updatePop can restore
                // it; position 0 clears the project filter.
                projIndex = position;
                if (position > 0) {
                    SimpleData proj = projects.get(position-1);
                    projid = proj.id;
                } else {
                    projid = null;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /**
         * 单号筛选
         */
        TextView billcodeTitle = (TextView)popupView.findViewById(R.id.tv_billcode_title);
        RelativeLayout billcodeLay = (RelativeLayout)popupView.findViewById(R.id.billcode_lay);
        billcodeTitle.setVisibility(View.VISIBLE);
        billcodeLay.setVisibility(View.VISIBLE);
        // billCodeEt is assigned only here, which is why setFragmentFilter checks it for null
        // before the popup exists.
        billCodeEt = (EditText)popupView.findViewById(R.id.et_billcode);


        /**
         * 底部按钮
         */
        final TextView tvReset = (TextView)popupView.findViewById(R.id.tv_reset);
        final TextView tvSubmit = (TextView)popupView.findViewById(R.id.tv_submit);
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清空标签
                for (DateRange dr : allDateRanges) dr.isSelected = false;
                // Reset restores the "All" range at index 0 as the only marked tag and redraws the
                // tags.
                selctDateRange = allDateRanges.get(0);
                selctDateRange.isSelected = true;
                tagAdapter.notifyDataSetChanged();
                starttime = -1;
                endtime = -1;
                tvStartTime.setText("开始日期");
                tvEndTime.setText("结束日期");

                //清空公司和项目
                companyid = null;
                companyname = "";
                tvCompany.setText(companyname);
                ivCompanyDel.setVisibility(View.GONE);
                projid = null;

                //设置项目spinner初始值
                isProjInitial = true;
                // isProjInitial is set back to true before the adapter swap and setSelection
                // below, so the selection callback they trigger is ignored. projIndex 0 makes the
                // next opening select the first entry.
                projIndex = 0;
                projectAdapter = new ArrayAdapter<String>(SupportFragmentActivity.this,
                        android.R.layout.simple_spinner_item, ConvertStringArrayUtil.convertStringArray(null));
                projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                projectSpinner.setAdapter(projectAdapter);  //设置选项
                projectSpinner.setSelection(0,true);

                //清空搜索编号
                billCodeEt.setText("");
                // Reset applies the cleared filter to the pages at once but leaves the popup open,
                // unlike submit.
                setFragmentFilter();
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit closes the popup first, then pushes the stored filter to all pages.
                popupWindow.dismiss();
                setFragmentFilter();
            }
        });

        //按屏幕大小测量pop
        final WindowManager wm = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        final int screenWidth = outMetrics.widthPixels;
        final int screenHeight = outMetrics.heightPixels;


        // The content is measured against the screen's pixel width and height before it is first
        // shown.
        popupView.measure(screenWidth, screenHeight);
        // A background drawable plus focusable and outside-touchable lets a touch outside the
        // popup, or the back key, dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }


    /**
     * Sets the to-do count on tab 0, the repair page, only; the call is ignored before initView
     * has assigned tab.
     */
    public void setTabBadge(int TodoBadge) {
        if (tab != null) {
            tab.setItemTodoCount(0, TodoBadge);
        }
    }

    /**
     * Toggles the popup. Before showing it, the spinner is moved back to projIndex, which matters
     * after reset has swapped the adapter. The popup opens below popAnchor.
     */
    private void updatePop(){
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                //恢复项目spinner的选中项
                projectSpinner.setSelection(projIndex, true);
                popupWindow.showAsDropDown(popAnchor);
                popupWindow.update();
            }
        }
    }


    /**
     * Only onPageSelected does anything: it records the position; switching pages triggers no
     * reload here.
     */
    private class ListPagerListener implements ViewPager.OnPageChangeListener {

        // 选中某个tab时，记录当前的page下标
        @Override
        public void onPageSelected(int position) {
            currentIndex = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

    /**
     * 收到刷新广播后按当前筛选条件刷新列表
     */
    private class HandleAppraiseReceiver extends BroadcastReceiver {

        /**
         * Any broadcast with the refresh action reapplies the stored filter; the intent's extras
         * are not read.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            //更新列表
            setFragmentFilter();
        }

    }

    /**
     * ==============筛选相关=================
     */
    //生成起始项数据
    private ArrayList<DateRange> buildDateRanges() {
        // Entry order defines the tag positions. Index 0 must stay "All" and marked as selected,
        // because the selctDateRange initializer and reset both take entry 0 as the default.
        ArrayList<DateRange> ranges = new ArrayList<>();
        ranges.add(new DateRange(DateRangeEnum.All.name, DateRangeEnum.All.type, true));
        ranges.add(new DateRange(DateRangeEnum.OneMonth.name, DateRangeEnum.OneMonth.type, false));
        ranges.add(new DateRange(DateRangeEnum.OneToThreeMonth.name, DateRangeEnum.OneToThreeMonth.type, false));
        ranges.add(new DateRange(DateRangeEnum.ThreeToSixMonth.name, DateRangeEnum.ThreeToSixMonth.type, false));
        ranges.add(new DateRange(DateRangeEnum.SixToTwelveMonth.name, DateRangeEnum.SixToTwelveMonth.type, false));
        ranges.add(new DateRange(DateRangeEnum.OneYearAbove.name, DateRangeEnum.OneYearAbove.type, false));

        return ranges;
    }

    /**
     * 输入时间筛选时，清除时间段选择
     */
    private void clearSelectDateRange() {
        // Only the flags are cleared, so no tag looks selected after a manual date. selctDateRange
        // still points at the last tag picked.
        for (DateRange d: allDateRanges) {
            d.isSelected = false;
        }
        tagAdapter.notifyDataSetChanged();
    }

    /**
     * 设置时间控件文字内容
     * @param tvStart
     * @param tvEnd
     * @param type
     */
    private void setStartEndTvContent(TextView tvStart, TextView tvEnd, int type) {
        //设置时间选择框
        long[] trange = Helper.getTimeRangeByType(type);
        // Helper.getTimeRangeByType returns a two-element {start, end} array in milliseconds. If
        // it gave {0, t}, the start box would show "开始日期" and the end box would show t formatted
        // by StringUtil.SIMPLE_DATE.
        starttime = trange[0];
        endtime = trange[1];
        if (starttime <= 0) tvStart.setText("开始日期");
        else tvStart.setText(StringUtil.SIMPLE_DATE.format(new Date(starttime)));
        if (endtime <= 0) tvEnd.setText("结束日期");
        else tvEnd.setText(StringUtil.SIMPLE_DATE.format(new Date(endtime)));
    }

    /**
     * 时间选择弹窗显示
     */
    private class DateTimeOnClick implements View.OnClickListener {

        /**
         * Earliest and latest times the picker offers, written in the same "yyyy-MM-dd HH:mm"
         * pattern as fullDateFormat.
         */
        private String startTime = "2000-01-01 00:00";
        private String endTime = "2100-01-01 00:00";
        private String title = "到";
        /**
         * Parses the picker's result string and formats the default time, so its pattern must
         * match the strings the picker returns.
         */
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        private TextView tv;
        private boolean isStart; //是否开始时间

        /**
         * Each instance is tied to one date box; isStart selects which bound field it reads and
         * writes.
         */
        public DateTimeOnClick(TextView tv, boolean isStart) {
            this.tv = tv;
            this.isStart = isStart;
        }


        @Override
        public void onClick(View v) {
            CustomDatePicker.ResultHandler handler = new CustomDatePicker.ResultHandler() {
                @Override
                public void handle(String time) {
                	try {
                    if (isStart) {

                        // The result is parsed in the default time zone to epoch milliseconds,
                        // keeping minute precision even though the box shows only the date.
                        starttime = fullDateFormat.parse(time).getTime();

                    } else {

                    	endtime = fullDateFormat.parse(time).getTime();
                    }
                    // The box shows the value just parsed; the opposite bound keeps its earlier
                    // value, which may have come from a range tag.
                    tv.setText(StringUtil.SIMPLE_DATE.format(new Date(isStart?starttime:endtime)));
                    // A manually picked date unmarks every range tag, so the boxes no longer
                    // reflect a tag.
                    clearSelectDateRange();
                } catch(ParseException e) {

                    // On a parse failure the stack trace is printed, and both the field and the
                    // box keep their previous values.
                    e.printStackTrace();
                }
                }
            };
            // The picker is created anew on every tap, with the fixed bounds and title above and
            // the handler that writes the result back.
            CustomDatePicker timeSelector = new CustomDatePicker(SupportFragmentActivity.this, handler, startTime, endTime, title);

            timeSelector.showSpecificTime(true, false); //显示时间数字

            timeSelector.setIsLoop(true);//允许循环

            //针对不同tv指定默认时间
            String nowTime = fullDateFormat.format(new Date(isStart ? starttime <= 0 ? System.currentTimeMillis() : starttime : endtime <= 0 ? System.currentTimeMillis() : endtime));

            // The picker opens on the stored bound if it is above 0, otherwise on the current
            // time; with starttime at -1, the start picker opens at now.
            timeSelector.show(nowTime);
        }

    }
}
