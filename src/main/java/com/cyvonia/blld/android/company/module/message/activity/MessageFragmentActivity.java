package com.cyvonia.blld.android.company.module.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherFragmentActivity;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;
import com.cyvonia.blld.android.company.module.message.fragment.MessagePageFragment;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.widget.page.TabPageIndicatorLeft;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息列表：未读、全部，可按客户筛选
 */
public class MessageFragmentActivity extends BaseWatcherFragmentActivity {

    /** 选择客户 */
    public static final int CHOOSE_COMPANY = 9700;
    private static final String[] TITLE = {"未读", "全部"};

    private TabPageIndicatorLeft tab;
    private ViewPager viewPager;
    private RelativeLayout companyLay;
    private TextView tvCompany;
    private List<MessagePageFragment> fragments = new ArrayList<>();
    private int currentIndex;
    private int badgeCount;//未读数
    private String companyid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagefragment);
        initView();
        initEvent();
    }

    private void initView() {
        LayoutProportion lp = BLApp.getInstance().getProportion();
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
        titleLayout.getLayoutParams().height = lp.titleH;
        ImageView backIcon = (ImageView) findViewById(R.id.navigation_back_icon);
        Helper.setHeightAndWidth(backIcon, lp.title_backH, lp.title_backW);
        companyLay = (RelativeLayout) findViewById(R.id.company_lay);
        tvCompany = (TextView) findViewById(R.id.tv_company);
        tab = (TabPageIndicatorLeft) findViewById(R.id.list_tabpageindicator);
        viewPager = (ViewPager) findViewById(R.id.list_viewpager);

        // Tab 0 holds the unread messages and carries the badge.
        fragments.add(newFragment(ConstantField.TYPE_MESSAGE_TODO));
        fragments.add(newFragment(ConstantField.TYPE_MESSAGE_ALL));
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
            public CharSequence getPageTitle(int position) {
                return TITLE[position];
            }
        });
        tab.setHasSubTitle(false);
        tab.setViewPager(viewPager);
        tab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }
        });
    }

    private MessagePageFragment newFragment(int type) {
        MessagePageFragment fragment = new MessagePageFragment();
        Bundle arg = new Bundle();
        arg.putInt("type", type);
        fragment.setArguments(arg);
        return fragment;
    }

    private void initEvent() {
        findViewById(R.id.navigation_back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.msg_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageFragmentActivity.this, ChooseCompanyListActivity.class);
                intent.putExtra("id", companyid);
                startActivityForResult(intent, CHOOSE_COMPANY);
            }
        });
        findViewById(R.id.iv_company_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCompany(null, "");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CHOOSE_COMPANY || resultCode != RESULT_OK || data == null) {
            return;
        }
        SimpleData company = (SimpleData) data.getSerializableExtra("simple_data");
        if (company != null) {
            setCompany(company.id, company.name);
        }
    }

    /**
     * 按客户筛选：当前页立即刷新，其它已创建的页在切换时刷新
     */
    private void setCompany(String id, String name) {
        companyid = id;
        tvCompany.setText(name);
        companyLay.setVisibility(id == null ? View.GONE : View.VISIBLE);
        for (int i = 0; i < fragments.size(); i++) {
            MessagePageFragment fragment = fragments.get(i);
            fragment.setFilter(companyid);
            if (currentIndex == i) {
                fragment.refresh();
            } else if (fragment.getId() != 0) {
                fragment.isNeedRefreshList = true;
            }
        }
    }

    /**
     * 未读数显示在“未读”页签上
     */
    public void setTabBadge(int count) {
        badgeCount = count;
        if (tab != null) {
            tab.setItemTodoCount(0, count);
        }
    }

    /**
     * 读了一条消息，未读数减一；另一页在切换回来时重新加载
     */
    public void minusTabBadge() {
        if (badgeCount > 0) {
            setTabBadge(badgeCount - 1);
        }
        fragments.get(1 - currentIndex).isNeedRefreshList = true;
    }
}
