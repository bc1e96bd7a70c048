/*
 * Base activity that inflates a shared layout with a title bar, a scroll view holding body, and a
 * nodataLay view. It sizes the title bar and back icon from the app's LayoutProportion, wires back
 * to finish() and layers a BaffleView over the content. All views are looked up in onCreate, so
 * subclasses can use them only after calling super.onCreate.
 */
package com.cyvonia.blld.android.company.module.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.widget.BaffleView;

/**
 * Screen with a title bar (back, title, right icon) over a scrolling vertical body. Subclasses
 * add their rows to body after super.onCreate.
 */
public class NavigationBaseActivity extends BaseWatcherActivity {

    public View baffleLayer;
    protected View titleLayout;
    protected View backLayout;
    protected TextView title;
    protected ImageView rightIcon;
    protected View popAnchor;
    protected FrameLayout container;
    protected ScrollView scrollView;
    protected LinearLayout body;
    protected View nodataLay;
    protected LayoutProportion lp;
    protected BLApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView has to come first, because every findViewById below reads from this
        // layout and would return null without it.
        setContentView(R.layout.activity_navigation_base);
        app = BLApp.getInstance();
        lp = app.getProportion();
        titleLayout = findViewById(R.id.navigation_title_layout);
        // Heights and widths are written into the existing layout params before the first layout
        // pass, so they take effect without a requestLayout call.
        titleLayout.getLayoutParams().height = lp.titleH;
        ImageView backIcon = findViewById(R.id.navigation_back_icon);
        backIcon.getLayoutParams().height = lp.title_backH;
        backIcon.getLayoutParams().width = lp.title_backW;
        backLayout = findViewById(R.id.navigation_back_layout);
        // 默认返回即关闭
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = findViewById(R.id.navigation_title);
        rightIcon = findViewById(R.id.navigation_right_icon);
        popAnchor = findViewById(R.id.pop_anchor);
        container = findViewById(R.id.navigation_container);
        scrollView = findViewById(R.id.navigation_scroll);
        body = findViewById(R.id.navigation_body);
        nodataLay = findViewById(R.id.navigation_nodata);
        RelativeLayout baffle = findViewById(R.id.navigation_baffle);
        baffle.addView(new BaffleView(this), new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // baffleLayer refers to the RelativeLayout that holds the BaffleView, not to the
        // BaffleView itself, so hiding it hides the whole layer.
        baffleLayer = baffle;
    }
}
