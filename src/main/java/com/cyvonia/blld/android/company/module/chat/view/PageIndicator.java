/*
 * Contract for a ViewPager page indicator that hears page changes itself, binds to a pager,
 * refreshes, moves to an item and forwards page events.
 */
package com.cyvonia.blld.android.company.module.chat.view;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager paramViewPager);

    void setViewPager(ViewPager paramViewPager, int paramInt);

    void notifyDataSetChanged();

    void setCurrentItem(int paramInt);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener paramOnPageChangeListener);
}
