/*
 * Shows a list of PicInfo items from the launching Intent in a swipeable pager, with an "n/total"
 * title and a row of dots that follow the current page. onCreate reads the list and start offset,
 * finds the views, wires the listeners, then draws the dots. The adapter is built in getData, so
 * getData must run before setUpEvent attaches it to the pager. When deletion is enabled, the
 * operate button removes the shown item, and on leaving the edited list is returned as the result
 * only if at least one item was removed.
 */
package com.cyvonia.blld.android.company.video.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.CustfImageLoader;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.video.adapter.ImageScaleAdapter;
import com.cyvonia.blld.android.company.picture.view.SlideViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 多媒体管理器
 * 查看图片和视频
 *
 */

public class MediaGalleryActivity extends BaseWatcherActivity implements JsonConst {

    public static final int MSG_DOWNLOAD_SUCC = 0x01;
    public static final int MSG_DOWNLOAD_FAIL = 0x02;

    /**
     * Message code that viewHandler answers by closing the gallery, the same as pressing back.
     */
    public static final int MSG_PREVIEW_PHOTO_CLICK = 0x64;
    private LayoutProportion lp;
    private RelativeLayout rl_title;
    private RelativeLayout rl_back;
    private TextView tv_title;
    private LinearLayout ll_root;
    private LinearLayout ll_bottom_all;
    private LinearLayout ll_dots;
    private RelativeLayout rl_operate;
    private ImageView img_delete;


    private BLApp app;
    private List<View> dotList = new ArrayList<View>();
    private CustfImageLoader custfImageLoader;

    /**
     * Index of the item on screen, kept in step by onPageSelected and pulled back inside the list
     * after a removal, so a delete always removes the item the user sees.
     */
    private int mPositon;
    private ImageScaleAdapter imageScaleAdapter;
    /**
     * Passed to the adapter at creation; each removal here is followed by notifyDataSetChanged so
     * the pager reflects it.
     */
    private ArrayList<PicInfo> picDataList;
    /**
     * Same key for the incoming list and for the edited list handed back in goBack.
     */
    public static final String LIST = "list";
    /**
     * Read from the "needdelete" extra; it controls both whether the delete icon is shown and
     * whether the operate button removes anything.
     */
    private boolean needDelete = false;
    /**
     * Becomes true on the first removal and never resets; goBack sets RESULT_OK only when it is
     * true, so an unedited visit returns no result.
     */
    private boolean isModified = false;
    private boolean isShareToTimeline;
    private SlideViewGroup viewPager;

    private ProgressDialog pd;
    private FileBean shareFile;
    private HashMap<String,FileBean> fidMap = new HashMap<String,FileBean>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_gallery);
        CheckHitUtil.initSystemBar(this);
        app = BLApp.getInstance();
        lp = app.getProportion();
        custfImageLoader = app.getImageLoader();
        needDelete = getIntent().getBooleanExtra("needdelete", false);
        // Must precede setUpEvent, which attaches the adapter created here.
        getData();
        intiView();
        setUpEvent();
        // Runs after intiView because it fills ll_dots.
        initDot(mPositon);
    }


    private void setUpEvent() {
        rl_operate.setOnClickListener(new BtnOperateOnClick());
        viewPager.setAdapter(imageScaleAdapter);
        viewPager.setCurrentItem(mPositon);
        setTitleNum(mPositon);
        rl_back.setOnClickListener(new BtnBackOnClick());
        setPagerChangeListener(viewPager);
        if (needDelete) {
            img_delete.setVisibility(View.VISIBLE);
        }
    }

    private void getData() {
        Intent intent = getIntent();
        picDataList = (ArrayList<PicInfo>) intent.getSerializableExtra(LIST);
        // Defaults to the first item when no offset extra is given.
        mPositon = intent.getIntExtra("offset", 0);
        imageScaleAdapter = new ImageScaleAdapter(this, picDataList, custfImageLoader, viewHandler);
    }

    private void intiView() {
        ll_dots = (LinearLayout) findViewById(R.id.ll_dots);
        ll_bottom_all = (LinearLayout) findViewById(R.id.ll_bottom_all);
        rl_title = (RelativeLayout) findViewById(R.id.rl_title);
        ll_root = (LinearLayout) findViewById(R.id.ll_root);
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        rl_operate = (RelativeLayout) findViewById(R.id.rl_operate);
        img_delete = (ImageView)findViewById(R.id.img_delete);
        viewPager = (SlideViewGroup) findViewById(R.id.viewpager);
        // Title bar height comes from the app-wide layout proportions, not from the layout file.
        rl_title.getLayoutParams().height = lp.titleH;
    }

    private void setPagerChangeListener(SlideViewGroup vp) {
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeping mPositon current matters because the delete button removes by this
                // index.
                mPositon = position;
                setTitleNum(position);
                initDot(position);
            }
        });
    }

    private void setTitleNum(int position) {//设置标题
        // Shown as one-based; page index 0 of 5 items reads "1/5".
        tv_title.setText((position + 1) + "/" + picDataList.size());
    }

    /**
     * 图片预览顶部圆点设置
     * position为当前显示图片的位置
     */
    private void initDot(int position) {
        // Rebuilds every dot on each page change instead of toggling two; clearing first keeps
        // dots from piling up.
        dotList.clear();
        ll_dots.removeAllViews();
        for (int i = 0; i < picDataList.size(); i++) {
            ImageView imageView = new ImageView(this);
            // With a single item its dot is highlighted whatever position is passed.
            if (i == position || picDataList.size() == 1) {
                imageView.setImageResource(R.drawable.icon_dot_white_selected);
            } else {
                imageView.setImageResource(R.drawable.icon_dot_white_normal);
            }
            // Each dot is 5dp square with 2dp on either side, turned into pixels for this screen.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 5), DensityUtil.dip2px(this, 5));
            params.setMargins(DensityUtil.dip2px(this, 2), 0, DensityUtil.dip2px(this, 2), 0);
            ll_dots.addView(imageView, params);
            dotList.add(imageView);
        }
    }


    private class BtnOperateOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (needDelete) {
                // Example: 3 items shown at index 2; removing leaves 2 items, so mPositon 2 is no
                // longer valid and the next branch moves it to 1.
                picDataList.remove(mPositon);
                isModified = true;
                // Removing the last item closes the screen; isModified is already set, so an empty
                // list is returned with RESULT_OK.
                if (picDataList.size() == 0) {
                    goBack();
                } else if (picDataList.size() > 0 && mPositon >= picDataList.size()) {
                    mPositon = picDataList.size() - 1;
                    imageScaleAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(mPositon);
                    setTitleNum(mPositon);
                    initDot(mPositon);
                } else {
                    // The index is still valid, so the pager now shows the item that followed the
                    // removed one.
                    imageScaleAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(mPositon);
                    setTitleNum(mPositon);
                    initDot(mPositon);
                }
            }
        }
    }

    private class BtnBackOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            goBack();
        }
    }

    private class BtnRotateOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // bt_left adds 90 degrees and any other view subtracts 90; View rotation is in
            // degrees, with positive turning clockwise.
            if (v.getId() == R.id.bt_left) {
                rotation(90);
            } else {
                rotation(-90);
            }
        }
    }

    private void rotation(float angle) {
        // The adapter may have no primary view yet, in which case nothing rotates.
        View view = imageScaleAdapter.getPrimaryItem();
        if (view != null) {
            view.getRotation();
            view.setRotation(view.getRotation() + angle);
            view.requestLayout();
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through goBack so an edited list is still returned when leaving with the back
        // key.
        goBack();
    }

    private void goBack() {
        if (isModified) {
            Intent intent = new Intent();
            intent.putExtra(LIST, picDataList);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private Handler viewHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_PREVIEW_PHOTO_CLICK) {
                goBack();
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return  false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
