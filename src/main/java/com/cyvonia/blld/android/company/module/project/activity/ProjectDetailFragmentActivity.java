/*
 * Hosts a three-page ViewPager for one project, whose id arrives as the "id" intent extra and is
 * handed to a basic-info fragment, a repair-record page and a purchase-intent page. Two broadcast
 * receivers are registered in onCreate and unregistered in onDestroy. One forwards file download
 * progress to the basic-info fragment, and the other calls updateList. updateList reloads the
 * selected page at once and flags the other list pages to reload later, using currentIndex, which
 * the page-change listener keeps in step with the selected tab. initView must run before
 * initEvent, because initEvent attaches listeners to views that initView looks up.
 */
package com.cyvonia.blld.android.company.module.project.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherFragmentActivity;
import com.cyvonia.blld.android.company.module.project.fragment.ProjectDetailFragment;
import com.cyvonia.blld.android.company.module.purchase.fragment.PurchasePageFragment;
import com.cyvonia.blld.android.company.module.repair.fragment.RepairPageFragment;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.widget.BaffleView;
import com.cyvonia.blld.android.company.widget.page.TabPageIndicator;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class ProjectDetailFragmentActivity extends BaseWatcherFragmentActivity {
	
	private BLApp app;
	private LayoutProportion lp;
	
	/**
	 * Storage permissions requested once the screen is built; a denial opens a dialog leading to
	 * settings, and a grant needs no action.
	 */
	private String[] permissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
			};

	/**
	 * Index of the selected page; it starts at 0, which matches the ViewPager's first page before
	 * any selection change.
	 */
	private int currentIndex;
	private RelativeLayout title_layout;
	private RelativeLayout backLayout;
	private ImageView ivSetting;
	private String projectid;
	private ProjectDetailFragment projectDetailFragment;
	private RepairPageFragment allRepairFragment;
	private PurchasePageFragment allPurchaseFragment;
	private RelativeLayout baffle_layout;
	private TabPageIndicator tab;
	private ViewPager viewPager;
	/**
	 * Pages in display order; getItem, getCount and updateList all index into this one list, so it
	 * must stay aligned with TITLE.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Tab titles, one per entry of fragments, in the same order.
	 */
	private static final String[] TITLE =
	{
			"基本信息", "报修记录", "申购意向记录"
	}; //设置标题
	
	private HandleAppraiseReceiver handleAppraiseReceiver;
	private UpdataFileReceiver fileReceiver;
	
	/**
	 * Action that other code broadcasts to make this screen's list pages reload;
	 * HandleAppraiseReceiver listens for it.
	 */
	public static final String REFRESH_FRAGMENT_INTENT_FILTER = "refresh_fragment_intent_filter";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_projectdetailfragment);
		app = BLApp.getInstance();
		lp=app.getProportion();
		// Null if the launching intent has no "id" extra; the value is passed on unchanged to all
		// three fragments.
		projectid = getIntent().getStringExtra("id");
		// Registered before initView creates projectDetailFragment, which is why
		// UpdataFileReceiver checks it for null before forwarding.
		IntentFilter fileFilter = new IntentFilter("file_download_progress_intent_filter");
		fileReceiver = new UpdataFileReceiver();
		Helper.registerAppReceiver(this, fileReceiver, fileFilter);
		initView();
		initEvent();
		Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> list) {
				super.onPermissionDenied(list);
				Helper.showGoSettingDlg(ProjectDetailFragmentActivity.this, list);
			}

			@Override
			public void onPermissionGranted() {
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	

	private void initView() {
		title_layout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
		backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
		ImageView back_icon = (ImageView) findViewById(R.id.navigation_back_icon);
		// The back icon and the title bar are sized from the app-wide LayoutProportion rather than
		// from fixed layout dimensions.
		Helper.setHeightAndWidth(back_icon, lp.title_backH, lp.title_backW);
		title_layout.getLayoutParams().height = lp.titleH;
		ivSetting = (ImageView) findViewById(R.id.iv_setting);
		tab = (TabPageIndicator) findViewById(R.id.list_tabpageindicator);
		viewPager = (ViewPager) findViewById(R.id.list_viewpager);
		baffle_layout = (RelativeLayout) findViewById(R.id.baffle_layout);
		BaffleView baffle = new BaffleView(this);
		baffle_layout.addView(baffle, Helper.fillparent);
		
		// Each fragment gets its own Bundle; the repair and purchase pages also receive type 0
		// alongside the project id.
		projectDetailFragment = new ProjectDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("id", projectid);
		projectDetailFragment.setArguments(bundle);
		allRepairFragment = new RepairPageFragment();
		bundle = new Bundle();
		bundle.putInt("type", 0);
		bundle.putString("id", projectid);
		allRepairFragment.setArguments(bundle);
		allPurchaseFragment=new PurchasePageFragment();
		bundle = new Bundle();
		bundle.putInt("type", 0);
		bundle.putString("id", projectid);
		allPurchaseFragment.setArguments(bundle);
		
		fragments.add(projectDetailFragment);
		fragments.add(allRepairFragment);
		fragments.add(allPurchaseFragment);

		// The adapter serves the prebuilt instances in fragments instead of creating a new
		// fragment for each position.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public Fragment getItem(int position)
			{
				return fragments.get(position);
			}

			@Override
			public int getCount()
			{
				return fragments.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				super.destroyItem(container, position, object);
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				// The modulo keeps the index inside TITLE if pages ever outnumber titles; with
				// three of each it is just position.
				return TITLE[position % TITLE.length];
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object)
			{
				super.setPrimaryItem(container, position, object);
			}
		});
		tab.setHasSubTitle(false);
		// The indicator is bound after the adapter is set, and the listener given to the indicator
		// is the one that keeps currentIndex updated.
		tab.setViewPager(viewPager);
		tab.setOnPageChangeListener(new ListPagerListener());
	}

	private void initEvent() {
		handleAppraiseReceiver = new HandleAppraiseReceiver(); 
		// Registered here and unregistered in onDestroy.
		Helper.registerAppReceiver(this, handleAppraiseReceiver, new IntentFilter(REFRESH_FRAGMENT_INTENT_FILTER));
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ivSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any Throwable is swallowed, so a receiver that is not registered, which makes
		// unregisterReceiver throw, cannot break onDestroy.
		try {
			unregisterReceiver(handleAppraiseReceiver);
			if(fileReceiver != null){
				unregisterReceiver(fileReceiver);			
			}
		} catch (Throwable th) {
		}
	}
	
	private class HandleAppraiseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateList();
		}
	} 
	
	/**
	 * Example: with the repair tab selected (currentIndex 1), the repair page refreshes now, the
	 * purchase page gets isNeedRefreshList if it has been added, and the basic-info page is
	 * skipped because it is neither list type.
	 */
	public void updateList() {
			for(int i=0;i<fragments.size();i++){
				Fragment fg = fragments.get(i);
				// The selected page reloads immediately. Other pages are only flagged, and only
				// when getId() is non-zero, which for a Fragment means it has been added to a
				// container.
				if(currentIndex == i){
					if(fg instanceof RepairPageFragment){
						((RepairPageFragment)fg).refresh();
					}else if(fg instanceof PurchasePageFragment){
						((PurchasePageFragment)fg).refresh();
					}
				}else if(fg.getId()!=0){
					if(fg instanceof RepairPageFragment){
						((RepairPageFragment)fg).isNeedRefreshList = true;
					}else if(fg instanceof PurchasePageFragment){
						((PurchasePageFragment)fg).isNeedRefreshList = true;
					}
				}
			}
	}

	private class ListPagerListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int position)
		{
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			
		}

		@Override
		public void onPageSelected(int position)
		{
			// Kept so that updateList knows which page the user is viewing.
			currentIndex = position;
		}

	}
	
	private class UpdataFileReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The bean is read as a Serializable extra under "extra_file_bean" and passed on,
			// possibly null, to the basic-info fragment.
			FileBean bean = (FileBean) intent.getSerializableExtra("extra_file_bean");
			if(projectDetailFragment != null){
				projectDetailFragment.updateFileProgress(bean);
			}
		}
	}
	
	/**
	 * Shows num as a to-do count on tab 0, the basic-info tab; it is ignored if called before
	 * initView has created the indicator.
	 */
	public void setTabBadge(int num){
		if(tab != null){
			tab.setItemTodoCount(0, num);
		}
	}
}
