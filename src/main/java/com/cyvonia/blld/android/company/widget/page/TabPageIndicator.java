/*
 * Draws a scrolling row of tabs for a ViewPager and keeps it in step with the pager both ways.
 * setViewPager registers this view as the pager's page listener and builds one FrameLayout tab per
 * adapter page, holding the title text at index 0 and a hidden badge at index 1; setCurrentItem
 * and setItemTodoCount rely on that order. Tapping a tab moves the pager, onPageSelected restyles
 * the tabs, and each page event is passed on to the listener from setOnPageChangeListener.
 * notifyDataSetChanged needs a pager with an adapter set first.
 */
package com.cyvonia.blld.android.company.widget.page;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.chat.view.PageIndicator;

/**
 * Tab row for a ViewPager: one tab per page (its page title), tabs share the width. A tab can
 * carry a red count badge.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

    private final LinearLayout tabLayout;
    private ViewPager mViewPager;
    /**
     * Outside listener that receives each page event this view gets from the pager.
     */
    private ViewPager.OnPageChangeListener mListener;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the tab row to the full width when the tabs are narrower than the
        // view, which the weighted tabs need.
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** true: tabs share the width; false: tabs keep their own width, from the left. */
    protected boolean stretchTabs() {
        return true;
    }

    // 不显示副标题
    public void setHasSubTitle(boolean hasSubTitle) {
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Detaching from an earlier pager stops it from driving these tabs.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // Tabs are built at once, so the pager must already have its adapter.
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager viewPager, int initialPosition) {
        setViewPager(viewPager);
        // Pager and tabs move to initialPosition after the tabs are built.
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds all tabs, so badge counts set before are lost.
        tabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int pad = dp(16);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            FrameLayout tab = new FrameLayout(getContext());
            TextView text = new TextView(getContext());
            text.setText(adapter.getPageTitle(i));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            text.setGravity(Gravity.CENTER);
            text.setPadding(pad, 0, pad, 0);
            tab.addView(text, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            TextView badge = new TextView(getContext());
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            badge.setBackgroundResource(R.drawable.tab_badge_bg);
            badge.setVisibility(GONE);
            // The badge is 16 dp high at the tab's top-right corner, 4 dp below the top.
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(16),
                    Gravity.TOP | Gravity.RIGHT);
            blp.topMargin = dp(4);
            tab.addView(badge, blp);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab only moves the pager; restyling happens when the pager calls
                    // onPageSelected back.
                    mViewPager.setCurrentItem(index);
                }
            });
            // Zero width with weight 1 splits the row equally; otherwise each tab wraps its text
            // plus 16 dp padding per side.
            tabLayout.addView(tab, stretchTabs()
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Styles the tabs for the pager's current page.
        setCurrentItem(mViewPager.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        // Moves the pager only when needed, so a call coming from onPageSelected does not set the
        // same page again.
        if (mViewPager.getCurrentItem() != item) {
            mViewPager.setCurrentItem(item);
        }
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            FrameLayout tab = (FrameLayout) tabLayout.getChildAt(i);
            boolean selected = i == item;
            TextView text = (TextView) tab.getChildAt(0);
            text.setTextColor(getResources().getColor(selected ? R.color.tab_text_selected : R.color.tab_text_normal));
            tab.setBackgroundResource(selected ? R.drawable.tab_selected_bg : R.drawable.tab_normal_bg);
            if (selected) {
                // Centres the selected tab: a 200 px tab at left 600 in a 1000 px view scrolls to
                // 600 - (1000 - 200) / 2 = 200.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
    }

    /** Red badge with count on tab index; a count of 0 or less hides it. */
    public void setItemTodoCount(int index, int count) {
        // Index 1 is the badge added in notifyDataSetChanged; index must name an existing tab.
        TextView badge = (TextView) ((FrameLayout) tabLayout.getChildAt(index)).getChildAt(1);
        // Counts above 99, such as 150, read "99+".
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        // A minimum width equal to the 16 dp height keeps a one-digit badge at least square.
        badge.setMinWidth(dp(16));
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Page events are forwarded unchanged to the outside listener.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Tabs are restyled before the outside listener hears of the new page.
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private int dp(int v) {
        // Converts dp to pixels by screen density, truncating; 16 dp at density 2.75 gives 44.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
