/*
 * Carousel whose ShufflingViewPager is 30% of the screen height. setList puts in a new adapter
 * over a copy of the list, and starts the autoScroll runnable when there are at least two items.
 * autoScroll moves one page forward and wraps to the first. It skips the step while the pager
 * reports a finger down, but always reschedules itself. The chain is cancelled on detach and
 * restarted on attach, and setList cancels it first, so only one chain runs at a time.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.widget.shuffling.ShufflingAdapter;
import com.cyvonia.blld.android.company.widget.shuffling.ShufflingViewPager;

import java.util.ArrayList;

/**
 * 大表单图片/视频轮播控件：每3秒自动翻页，手指按住时暂停；没有内容时隐藏
 */
public class FormShufflingView extends RelativeLayout {
	private static final long INTERVAL = 3000;

	private Context mContext;
	private ShufflingViewPager pager;
	private ShufflingAdapter adapter;
	private boolean touching;

	public FormShufflingView(Context context) {
		super(context);
		mContext = context;
		pager = new ShufflingViewPager(context);
		// Height is 30% of the screen: a screenH of 2000 px gives 600 px.
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (0.3 * BLApp.getInstance().getProportion().screenH)));
		pager.setOnViewPagerTouchListen(new ShufflingViewPager.OnViewPagerTouchListen() {
			@Override
			public void onViewPagerTouch(boolean down) {
				// Set from the pager's touch events and read by autoScroll.
				touching = down;
			}
		});
		// Stays hidden until setList gets content.
		setVisibility(View.GONE);
	}

	/**
	 * 设置轮播内容，null 或空列表时隐藏
	 */
	public void setList(ArrayList<PicInfo> list) {
		removeCallbacks(autoScroll);
		if (list == null || list.size() == 0) {
			setVisibility(View.GONE);
			return;
		}
		setVisibility(View.VISIBLE);
		// A new adapter each time, so pages built for an earlier list are not kept.
		adapter = new ShufflingAdapter(mContext, new ArrayList<PicInfo>(list), BLApp.getInstance().getImageWorkerObj());
		pager.setAdapter(adapter);
		if (list.size() > 1) {
			postDelayed(autoScroll, INTERVAL);
		}
	}

	private Runnable autoScroll = new Runnable() {
		@Override
		public void run() {
			int count = adapter.getCount();
			if (!touching && count > 1) {
				// For example, with 3 pages and page 2 showing, (2 + 1) % 3 = 0 wraps to the first
				// page.
				pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
			}
			// Reposts even when the step was skipped, so scrolling resumes once the finger lifts.
			postDelayed(this, INTERVAL);
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(autoScroll);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Cleared first so a re-attach never runs two chains; adapter is null until the first
		// setList with content.
		removeCallbacks(autoScroll);
		if (adapter != null && adapter.getCount() > 1) {
			postDelayed(autoScroll, INTERVAL);
		}
	}
}
