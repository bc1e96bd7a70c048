/*
 * Shows the emoji pages as a swipeable pager 160 dp high; each page is a 7-column GridView filled
 * by FaceAdapter for that page index. Item clicks pass the FaceListenner only the position within
 * the page. The page itself is known through currentPage, which the page-change listener keeps in
 * step with the selected page.
 */
package com.cyvonia.blld.android.company.module.chat.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvonia.blld.android.company.module.chat.adapter.FaceAdapter;
import com.cyvonia.blld.android.company.module.chat.listener.FaceListenner;
import com.cyvonia.blld.android.company.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.company.utils.DensityUtil;

/**
 * 表情面板：NUM_PAGE 页，每页 NUM 个表情加一个删除键（7 列 3 行）
 */
public class ChatFaceView extends JazzyViewPager {

    /**
     * Index of the page on screen; it starts at 0 and changes only through onPageSelected.
     */
    public int currentPage = 0;
    private FaceListenner listenner;

    public ChatFaceView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(context, 160)));
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return ChatUtils.NUM_PAGE;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the grid itself as the page key, so an identity
                // comparison matches a view to its page.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                GridView grid = new GridView(getContext());
                grid.setNumColumns(7);
                grid.setAdapter(new FaceAdapter(getContext(), position));
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // Clicks made before a listener is set are ignored.
                        if (listenner != null) {
                            listenner.faceClick(pos);
                        }
                    }
                });
                // The grid stays in the container until destroyItem removes it.
                container.addView(grid);
                return grid;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });
    }

    public void setListenner(FaceListenner listenner) {
        this.listenner = listenner;
    }
}
