/*
 * Shows a list of pictures full screen, one per page, with an optional delete button and a
 * "current of total" title. The list comes from the saved state if there is one, otherwise from
 * the launching intent, and the activity and its adapter share that same list object. The page
 * listener keeps pagerPosition and the title in step. A delete removes the picture at
 * pagerPosition after confirmation, refreshes the pager and sends a broadcast with the removed
 * index. Back, from the title button or the key, returns the possibly shortened list under PICLIST
 * with RESULT_OK.
 */
package com.cyvonia.blld.android.company.picture.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.FunctionConstant;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherFragmentActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.view.ImageDetailFragment;
import com.cyvonia.blld.android.company.picture.view.SlideViewGroup;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoFilterActivity extends BaseWatcherFragmentActivity implements
        JsonConst, FunctionConstant {
    /**
     * Bundle key for the page index, so the same picture is shown again after the activity is
     * recreated.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    public static final String EXTRA_IMAGE_MAXNUM = "image_max_num";
    public static final String EXTRA_IMAGE_INDEX = "image_index";
    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String EXTRA_IMAGE_MAX = "image_max";
    public static final String EXTRA_IS_SELF_CAN_DEL = "is_self_can_del";
    public static final String PICLIST = "piclist";
    private ImagePagerAdapter mAdapter;
    private SlideViewGroup mPager;
    /**
     * Zero-based index of the page on screen. onPageSelected updates it, the delete handler
     * removes at it and onSaveInstanceState stores it.
     */
    private int pagerPosition;
    private TextView indicator;
    private RelativeLayout title;
    private LayoutProportion lp;
    private BLApp app;
    private boolean isMax;
    private boolean isSelfCanDel;
    /**
     * The same object is handed to the adapter, so a removal here is what the pager shows after
     * notifyDataSetChanged. It is also the list returned to the caller.
     */
    private ArrayList<PicInfo> picInfoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(PhotoFilterActivity.this);
        super.onCreate(savedInstanceState);
        app = (BLApp) getApplication();
        lp = app.getProportion();
        setContentView(R.layout.activity_photo_filter);

        LayoutProportion lp = ((BLApp) getApplication()).getProportion();
        isMax = getIntent().getBooleanExtra(EXTRA_IMAGE_MAX, false);
        isSelfCanDel = getIntent().getBooleanExtra(EXTRA_IS_SELF_CAN_DEL , false);
        pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        getIntent().getIntExtra(EXTRA_IMAGE_MAXNUM, 0);
        mPager = (SlideViewGroup) findViewById(R.id.pager);
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), isSelfCanDel);
        Button delButton = (Button)findViewById(R.id.photo_filter_delete);

        // Saved state is read first so that a list already shortened by deletes survives
        // recreation. Only a fresh launch reads the intent extra.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_IMAGE_URLS)) {
            picInfoList = (ArrayList<PicInfo>) savedInstanceState.getSerializable(EXTRA_IMAGE_URLS);
        } else {
            picInfoList = (ArrayList<PicInfo>) getIntent().getSerializableExtra(EXTRA_IMAGE_URLS);
        }
        genMap(picInfoList);
        mAdapter.setPicList(picInfoList);

        // The delete button and its handler exist only when the intent allows deletion; otherwise
        // the button takes no space.
        if (isSelfCanDel) {
            delButton.setVisibility(View.VISIBLE);
            delButton.setOnClickListener(new DeleteListsener());
        } else {
            delButton.setVisibility(View.GONE);
        }
        android.view.ViewGroup.LayoutParams vl = delButton.getLayoutParams();
        // Button size follows the title height: with titleH 100 the height becomes 70 and the
        // width 65.
        vl.height = (int) (lp.titleH*0.7);
        vl = delButton.getLayoutParams();
        vl.width = (int) (lp.titleH*0.65);

        mPager.setAdapter(mAdapter);
        title = (RelativeLayout) findViewById(R.id.upcam_photo_filter_title);
        title.getLayoutParams().height = lp.titleH;
        indicator = (TextView) findViewById(R.id.photo_filter_title_text);

        RelativeLayout button = (RelativeLayout) findViewById(R.id.photo_filter_goback);

        ImageView goBack = (ImageView)(findViewById(R.id.goback_photo_img));
        Helper.setHeightAndWidth(goBack, lp.title_backH, lp.title_backW);

        button.setOnClickListener(new BackListener());
        // The first text always shows page 1 of the adapter count. The listener registered below
        // rewrites it when a page is selected.
        CharSequence text = getString(R.string.viewpager_indicator, 1, mPager
                .getAdapter().getCount());

        indicator.setText(text);
        // 更新下标
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // arg0 is zero-based, so selecting index 2 of 5 pictures shows 3 of 5.
                CharSequence text = getString(R.string.viewpager_indicator,
                        arg0 + 1, mPager.getAdapter().getCount());
                pagerPosition = arg0;
                indicator.setText(text);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // A restored index overrides the intent index, so setCurrentItem below returns to the page
        // shown before recreation.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        mPager.setCurrentItem(pagerPosition);
    }

    private HashMap<String, Integer> oldNameMap = null;

    /**
     * Maps each non-empty picture name to its list index. A duplicate name keeps the later index,
     * and a null or empty list leaves the map empty. The map is built only from onCreate, so later
     * deletes do not change it.
     */
    private void genMap(ArrayList<PicInfo> picInfoList) {
        oldNameMap = new HashMap<String, Integer>();
        if (picInfoList != null && picInfoList.size() > 0) {
            for (int i = 0; i < picInfoList.size(); i++) {
                PicInfo pic = picInfoList.get(i);
                String picName = pic.getPicName();
                if (!StringUtil.isEmpty(picName)) {
                    oldNameMap.put(picName, i);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current list, including any deletions, and the current page for restoration
        // in onCreate.
        outState.putSerializable(EXTRA_IMAGE_URLS, picInfoList);
        outState.putInt(STATE_POSITION, pagerPosition);
    }

    /**
     * Builds pages from the shared list, one new ImageDetailFragment per requested position,
     * passing on the delete permission.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<PicInfo> picInfos;
        private ArrayList<ImageDetailFragment> imageDetailList = new ArrayList<ImageDetailFragment>();
        private boolean isSelfCanDel;

        public ImagePagerAdapter(FragmentManager fm, boolean isSelfCanDel) {
            super(fm);
            this.isSelfCanDel = isSelfCanDel;
        }

        public void setPicList(ArrayList<PicInfo> picInfos){
            this.picInfos = picInfos;
        }

        public ArrayList<PicInfo> getPicList(){
            return this.picInfos;
        }

        public ArrayList<ImageDetailFragment> getImageDetailFragmentList() {
            return this.imageDetailList;
        }

        @Override
        public int getCount() {
            // A null list gives a pager with no pages.
            return picInfos == null ? 0 : picInfos.size();
        }

        @Override
        public Fragment getItem(int position) {
            PicInfo imageInfo = picInfos.get(position);
            ImageDetailFragment fragment = ImageDetailFragment
                    .newInstance(imageInfo, isSelfCanDel);
            // Each created fragment is appended here and exposed through
            // getImageDetailFragmentList.
            imageDetailList.add(fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page.
            // After a removal the pages then match the shortened list rather than keeping the
            // deleted picture's fragment.
            return POSITION_NONE;
        }

    }

    protected void onDestroy() {
        super.onDestroy();
    }

    private class BackListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            // 退出
            PhotoFilterActivity.this.doBackAction();
        }

    }

    public void move() {

    }

    /**
     * Hands the current list back as the result, so the caller sees every delete made here, then
     * closes.
     */
    public void doBackAction() {
        Intent intent = new Intent();
        intent.putExtra(PICLIST, picInfoList);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of the back key is handled, so holding the key does not
        // repeat. Returning true stops the default back handling, which would finish without
        // setting this result.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount()== 0){
            doBackAction();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private class DeleteListsener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            new AlertDialog.Builder(PhotoFilterActivity.this)
            .setTitle("是否删除这张照片")
            .setPositiveButton("确认",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int whichButton) {
                            // Does nothing when there is no list or the page index is outside it.
                            if (picInfoList == null || pagerPosition < 0
                                    || pagerPosition >= picInfoList.size()) {
                                return;
                            }
                            PhotoFilterActivity.this.picInfoList.remove(pagerPosition);
                            // Removing the last picture returns the empty list and closes the
                            // viewer.
                            if (picInfoList.size() <= 0) {
                                // 如果一张照片都没有了，退出大图显示界面
                                Intent intent = new Intent();
                                intent.putExtra(PICLIST, picInfoList);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                // Keeps the index of the removed picture for the broadcast.
                                // Example: deleting index 1 of 3 leaves 2 pictures, the title
                                // shows 2 of 2 and the broadcast carries picIndex 1.
                                int curIndex = pagerPosition;
                                mAdapter.setPicList(picInfoList);
                                mAdapter.notifyDataSetChanged();
                                CharSequence text = getString(
                                        R.string.viewpager_indicator,
                                        pagerPosition + 1,
                                        mPager.getAdapter().getCount());
                                indicator.setText(text);
                                Intent intent = new Intent();
                                // Tells receivers of this action that the picture at curIndex was
                                // deleted, marked by the uploadImgFlag value deleteImg.
                                intent.setAction("com.cyvonia.action.broadcast");
                                intent.putExtra("uploadImgFlag", "deleteImg");
                                intent.putExtra("picIndex", curIndex);
                                sendBroadcast(intent);
                            }
                        }
                    }).setNegativeButton("取消", null)
            .show();
        }

    }
}
