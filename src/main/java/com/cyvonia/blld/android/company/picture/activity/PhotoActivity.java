/*
 * Runs a multi-picture picker screen that fills a grid with the device's images and can also show
 * a picture library tab. Intent extras are copied into the static Bimp fields on creation, and the
 * selection itself lives in Bimp.tempSelectBitmap, which every selection, button and result method
 * reads. Once storage permission is granted, images load on a background thread. A main-looper
 * handler then builds the adapter, listeners and folder popup, so those exist only after loading
 * finishes. Finishing returns the selected items under PATHS with RESULT_OK, while leaving through
 * the back key or back button sets no result.
 */
package com.cyvonia.blld.android.company.picture.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.chat.bean.LibraryType;
import com.cyvonia.blld.android.company.module.chat.view.LibraryDeviceListView;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.picture.adapter.AlbumGridViewAdapter;
import com.cyvonia.blld.android.company.picture.adapter.ListImageDirPopupWindow;
import com.cyvonia.blld.android.company.picture.bean.ImageBucket;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.utils.selectphoto.AlbumHelper;
import com.cyvonia.blld.android.company.picture.utils.selectphoto.Bimp;
import com.cyvonia.blld.android.company.picture.utils.selectphoto.PicComparator;
import com.cyvonia.blld.android.company.picture.utils.selectphoto.Res;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.company.widget.BaffleView;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 类说明: 相册列表
 */
public class PhotoActivity extends BaseWatcherActivity implements ListImageDirPopupWindow.OnImageDirSelected {

    /**
     * Request code whose RESULT_OK reply in onActivityResult ends this screen with the current
     * selection.
     */
    public static final int SELECT_LIBRARY_BACK = 0;
    public static String PATHS = "paths";
    public static String SHOW_LIBRARY = "show_library";
    private Context mContext;
    private ArrayList<PicInfo> dataList;
    private GridView gridView;
    private AlbumGridViewAdapter gridImageAdapter;
    private AlbumHelper helper;
    private TextView preview, finish, chose;
    private ImageView backImg;
    private ImageView zhankaiImg;
    private RelativeLayout backLay;
    private RelativeLayout choseLay;
    private RelativeLayout bottomLay;
    private RelativeLayout titleLay;
    private RelativeLayout libraryLay;
    private RelativeLayout baffleLay;
    private RelativeLayout tabLeftlay;
    private RelativeLayout tabRightLay;
    private TextView tabLeftTv;
    private TextView tabRightTv;
    private View tabLeftLine;
    private View tabRightLine;
    private TextView tv;
    private Intent intent;
    private LayoutProportion lp;
    private BLApp app;
    private ListImageDirPopupWindow mListImageDirPopupWindow;
    public static final String FINISHSTR = "finishstr";
    public static final String MAX_NUM = "max_num";
    public static final String PIC_NUM = "pic_num";
    public static final String PROJECTID = "projectid";
    public static final String RANGE = "range";
    public static final String FUNCTION = "function";
    /**
     * Static copy of the FUNCTION extra, set on every onCreate and shared with any code reading
     * PhotoActivity.function.
     */
    public static String function;
    /**
     * Static list of image buckets filled by initPic, with the combined bucket at index 0, and
     * handed to the folder popup.
     */
    public static List<ImageBucket> contentList;
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private String finishStr;
    private String projectId;
    /**
     * Set from SHOW_LIBRARY. When true, the library tab opens first and the picture tab can be
     * reached.
     */
    private boolean showLibrary;// 是否显示资源库
    private LibraryDeviceListView libraryDeviceListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_photo);

        // Limits go into static Bimp fields so the adapter and other screens can see them.
        // Defaults are at most 9 pictures, none already picked and range 0. Clearing the maps
        // below drops any selection left from an earlier visit.
        Bimp.maxNum = getIntent().getIntExtra(MAX_NUM, 9);
        Bimp.num = getIntent().getIntExtra(PIC_NUM, 0);
        Bimp.range = getIntent().getIntExtra(RANGE, 0);
        Bimp.function = getIntent().getStringExtra(FUNCTION);
        function = getIntent().getStringExtra(FUNCTION);
        finishStr = getIntent().getStringExtra(FINISHSTR);
        projectId = getIntent().getStringExtra(PROJECTID);
        Bimp.setFinishStr(finishStr);
        showLibrary = getIntent().getBooleanExtra(SHOW_LIBRARY, false);
        Bimp.tempSelectBitmap.clear();
        Bimp.tempIdMap.clear();
        mContext = this;
        app = BLApp.getInstance();
        lp = app.getProportion();
        // The receiver only refreshes the grid, so any broadcast with this action redraws the
        // current items.
        IntentFilter iFilter = new IntentFilter("data.broadcast.action");
        registerReceiver(broadcastReceiver, iFilter);
        Res.init(this);
        // initView must run before initPropo and showLibrary, because both use views it looks up.
        initView();
        initPropo();
        showLibrary();
        // Images are read only after permission is granted. If it is denied, a dialog is shown and
        // the grid stays empty.
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {
                initPic();
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> permissions) {
                super.onPermissionDenied(permissions);
                Helper.showGoSettingDlg(PhotoActivity.this, permissions);
            }
        });
    }

    /**
     * Builds the library list for pictures of projectId inside libraryLay and starts its query.
     * This runs only when the library tab is enabled.
     */
    private void showLibrary() {
        if (showLibrary) {
            showTabLeft();
            libraryDeviceListView = new LibraryDeviceListView(this, LibraryType.PICTURE.type, projectId);
            libraryLay.addView(libraryDeviceListView, Helper.fillparent);
            libraryDeviceListView.query();
        }
    }

    /**
     * Loads every image bucket off the main thread and prepends a synthetic bucket named "全部" that
     * holds all images. The results go to readLocalPicHandler for the UI work.
     */
    private void initPic() {
        helper = AlbumHelper.getHelper();
        helper.init(getApplicationContext());
        final ImageBucket all = new ImageBucket();
        all.bucketName = "全部";
        all.imageList = new ArrayList<>();
        baffleLay.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A SecurityException leaves an empty bucket list, so the result is just the
                    // combined bucket with count 0 and the grid shows its empty view.
                    contentList = helper.getImagesBucketList(false);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    contentList = new ArrayList<>();
                }
                dataList = new ArrayList<>();
                for (int i = 0; i < contentList.size(); i++) {
                    // Each bucket is sorted with PicComparator, and then the merged list is sorted
                    // again, because concatenating sorted buckets does not keep a single overall
                    // order.
                    Collections.sort(contentList.get(i).imageList, new PicComparator());
                    dataList.addAll(contentList.get(i).imageList);
                }
                Collections.sort(dataList, new PicComparator());
                all.imageList.addAll(dataList);
                all.count = dataList.size();
                contentList.add(0, all);
                // Hands off to the main looper, since views may only be touched there.
                readLocalPicHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    private void initPropo() {
        titleLay.getLayoutParams().height = lp.titleH;
        Helper.setHeightAndWidth(backImg, lp.title_backH, lp.title_backW);
    }

    @SuppressWarnings("deprecation")
    private void initListPopupWindw() {
        // The folder popup fills the width and takes 70% of the layout height, for example 700 px
        // when lp.layoutH is 1000.
        int height = (int) (lp.layoutH * 0.7);
        View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_dir, null);
        mListImageDirPopupWindow = new ListImageDirPopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, height, contentList, contentView);
        mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full window opacity after ChoseListener dimmed it to 0.3 while the
                // popup was open.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        mListImageDirPopupWindow.setOnImageDirSelected(this);
    }

    /**
     * Runs on the main thread after initPic finishes. It hides the loading baffle, binds dataList
     * to the grid, and only then wires the listeners and popup that need the adapter and
     * contentList.
     */
    private Handler readLocalPicHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            baffleLay.setVisibility(View.GONE);
            gridImageAdapter = new AlbumGridViewAdapter(PhotoActivity.this, dataList);
            gridView.setAdapter(gridImageAdapter);
            tv = findViewById(R.id.no_photo_tv);
            // The "no photo" text is made visible outright when nothing loaded, and it is also
            // registered as the grid's empty view.
            if (dataList == null || dataList.size() <= 0) {
                tv.setVisibility(View.VISIBLE);
            }
            gridView.setEmptyView(tv);
            initListener();
            initListPopupWindw();
            isShowOkBt();
            // Showing the library tab again keeps it in front after the grid is bound.
            if (showLibrary) {
                showTabLeft();
            }
        }
    };

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            gridImageAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns the shared selection list under PATHS with RESULT_OK. helper is null when permission
     * was never granted, hence the check.
     */
    private void finishBack() {
        if (helper != null) {
            helper.clear();
        }
        Intent intent = new Intent();
        intent.putExtra(PATHS, Bimp.tempSelectBitmap);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * The left tab shows the library and hides the picture grid and its bottom bar. showTabRight
     * reverses this.
     */
    private void showTabLeft() {
        tabLeftlay.setVisibility(View.VISIBLE);
        tabLeftLine.setVisibility(View.VISIBLE);
        tabRightLine.setVisibility(View.GONE);
        tabLeftTv.setTextColor(Color.parseColor("#FFA600"));
        tabRightTv.setTextColor(Color.parseColor("#4E4E4E"));
        gridView.setVisibility(View.GONE);
        bottomLay.setVisibility(View.GONE);
        libraryLay.setVisibility(View.VISIBLE);
    }

    private void showTabRight() {
        tabLeftLine.setVisibility(View.GONE);
        tabRightLine.setVisibility(View.VISIBLE);
        tabLeftTv.setTextColor(Color.parseColor("#4E4E4E"));
        tabRightTv.setTextColor(Color.parseColor("#FFA600"));
        gridView.setVisibility(View.VISIBLE);
        bottomLay.setVisibility(View.VISIBLE);
        libraryLay.setVisibility(View.GONE);
    }

    private void initView() {
        titleLay = findViewById(R.id.multiple_photo_top);
        backLay = findViewById(R.id.multiple_photo_goback);
        choseLay = findViewById(R.id.chose_lay);
        bottomLay = findViewById(R.id.bottom_layout);
        libraryLay = findViewById(R.id.library_lay);
        tabLeftlay = findViewById(R.id.tab_left_lay);
        tabRightLay = findViewById(R.id.tab_right_lay);
        backImg = findViewById(R.id.multiple_photo_goback_icon);
        zhankaiImg = findViewById(R.id.zhankai_img);
        finish = findViewById(R.id.multiple_photo_finish);
        chose = findViewById(R.id.chose);
        tabLeftTv = findViewById(R.id.tab_left_tv);
        tabRightTv = findViewById(R.id.tab_right_tv);
        tabLeftLine = findViewById(R.id.tab_left_line);
        tabRightLine = findViewById(R.id.tab_right_line);
        gridView = findViewById(R.id.multiple_photo_grid);
        preview = findViewById(R.id.preview);
        setBtnTv();
        baffleLay = findViewById(R.id.multiple_photo_baffle);
        baffleLay.addView(new BaffleView(this));

        if (showLibrary) {
            showTabLeft();
        }
    }

    /**
     * Gathers the path of each selected item in selection order, and returns an empty list when
     * nothing is selected.
     */
    public ArrayList<String> getpath() {
        ArrayList<String> list = new ArrayList<>();
        if (Bimp.tempSelectBitmap.size() > 0) {
            for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
                list.add(Bimp.tempSelectBitmap.get(i).getPath());
            }
        }
        return list;
    }

    private void initListener() {

        gridImageAdapter.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(ToggleButton toggleButton, int position, boolean isChecked, RelativeLayout btn_tv) {
                // The selection is at the limit. The tapped toggle is unchecked, and if the
                // picture was already selected it is removed. If it was not, a toast with
                // Bimp.maxNum is shown and nothing is added.
                if (Bimp.tempSelectBitmap.size() >= getSize()) {
                    toggleButton.setChecked(false);
                    boolean is = removeOneData(dataList.get(position));
                    if (!is) {
                        Toast.makeText(PhotoActivity.this, "最多只能选" + Bimp.maxNum + "张",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        btn_tv.setBackgroundColor(Color.parseColor("#00000000"));
                        setBtnBg();
                        isShowOkBt();
                    }
                    return;
                }
                // Below the limit, the toggle state decides the change: a checked picture is
                // appended to the shared selection and an unchecked one is removed. The label and
                // backgrounds are then refreshed.
                btn_tv.setBackgroundResource(R.drawable.plugin_camera_choose_back);
                if (isChecked) {
                    btn_tv.setBackgroundResource(R.drawable.plugin_camera_choose_back);
                    Bimp.tempSelectBitmap.add(dataList.get(position));
                    setBtnTv();
                    setBtnBg();
                } else {
                    btn_tv.setBackgroundColor(Color.parseColor("#00000000"));
                    Bimp.tempSelectBitmap.remove(dataList.get(position));
                    setBtnTv();
                    setBtnBg();
                }
                isShowOkBt();
            }
        });

        preview.setOnClickListener(new FinishListener());

        finish.setOnClickListener(new FinishListener());

        backLay.setOnClickListener(new BackListener());

        choseLay.setOnClickListener(new ChoseListener());

        tabLeftlay.setOnClickListener(new TabLeftListener());

        tabRightLay.setOnClickListener(new TabRightListener());
    }

    /**
     * Number of pictures still allowed, which is the maximum minus those already picked. For
     * example, maxNum 9 and num 3 give 6. A maxNum of 0 means no limit and returns 10000.
     */
    public int getSize() {
        if (Bimp.maxNum == 0) {
            return 10000;
        }
        return Bimp.maxNum - Bimp.num;
    }

    /**
     * Returns true only if the picture was in the selection and has now been removed. The caller
     * uses false to mean a new pick was refused.
     */
    private boolean removeOneData(PicInfo imageItem) {
        if (Bimp.tempSelectBitmap.contains(imageItem)) {
            Bimp.tempSelectBitmap.remove(imageItem);
            setBtnTv();
            return true;
        }
        return false;
    }

    /**
     * Makes the finish and preview buttons clickable only while at least one picture is selected,
     * and refreshes the count label in both cases.
     */
    public void isShowOkBt() {
        if (Bimp.tempSelectBitmap.size() > 0) {
            setBtnTv();
            finish.setPressed(true);
            finish.setClickable(true);
            preview.setPressed(true);
            preview.setClickable(true);
        } else {
            setBtnTv();
            preview.setPressed(false);
            preview.setClickable(false);
            finish.setPressed(false);
            finish.setClickable(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves without setting a result, so the caller gets no selection. Returning
        // false means the event is not marked as handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (helper != null) {
                helper.clear();
            }
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        return false;
    }

    private class FinishListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finishBack();
        }

    }

    private class ChoseListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Drops the folder popup below the bottom bar and dims the window to 30% opacity until
            // the popup is dismissed.
            mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
            mListImageDirPopupWindow.showAsDropDown(bottomLay, 0, 0);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = .3f;
            getWindow().setAttributes(lp);
        }

    }

    private class BackListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Leaves without a result, like the back key, but calls helper.clear without a null
            // check.
            helper.clear();
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }

    }

    private class TabLeftListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showTabLeft();
        }

    }

    private class TabRightListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The picture tab can be selected only when the library is enabled, because without
            // the library the grid is already visible.
            if (showLibrary) {
                showTabRight();
            }
        }

    }

    private class PreviewListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(PhotoActivity.this, MediaGalleryActivity.class);
            intent.putExtra("list", Bimp.tempSelectBitmap);
            startActivity(intent);
        }
    }

    /**
     * The preview button background switches between two drawables depending on whether anything
     * is selected.
     */
    private void setBtnBg() {
        if (Bimp.tempSelectBitmap.size() > 0) {
            preview.setBackgroundResource(R.drawable.btn_send_bg_p);
        } else {
            preview.setBackgroundResource(R.drawable.btn_send_bg_n);
        }
    }

    /**
     * Label is finishStr followed by the count. With a maximum it reads like "(2/6)" for 2
     * selected out of 6 allowed. With maxNum 0 it shows only "(2)".
     */
    private void setBtnTv() {
        if (Bimp.maxNum > 0) {
            preview.setText(Bimp.finishStr + "(" + Bimp.tempSelectBitmap.size() + "/" + getSize() + ")");
        } else {
            preview.setText(Bimp.finishStr + "(" + Bimp.tempSelectBitmap.size() + ")");
        }
    }

    @Override
    protected void onRestart() {
        // Re-reads the shared selection on returning to this screen so the button states and label
        // match it.
        isShowOkBt();
        setBtnBg();
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Balances the registerReceiver call in onCreate.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void selected(ImageBucket imageBucket) {
        dataList.clear();
        dataList.addAll(imageBucket.imageList);
        gridImageAdapter.notifyDataSetChanged();
        mListImageDirPopupWindow.dismiss();
        chose.setText(imageBucket.bucketName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK return early, without calling super.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case SELECT_LIBRARY_BACK:
                finishBack();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
