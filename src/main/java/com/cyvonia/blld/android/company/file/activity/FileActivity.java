/*
 * Lets the user pick local files and returns them to the calling activity as a list of FileBean.
 * onCreate copies limits from the launching Intent into the static FileMap, builds the views and
 * may show a library tab. Only after storage permissions are granted does it attach a
 * LocalFileAdapter to the list. Each tap reaches the adapter callback, which adds or removes the
 * file in FileMap.tempMap (keyed by path) and in FileMap.chooseLocalSize. setBtnText then redraws
 * the send button and size label from that same static state, and sending packs tempMap's values
 * into EXTRA_FILE_LIST with RESULT_OK.
 */
package com.cyvonia.blld.android.company.file.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.adapter.LocalFileAdapter;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.bean.FileMap;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.chat.bean.LibraryType;
import com.cyvonia.blld.android.company.module.chat.view.LibraryDeviceListView;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.T;
import com.ysbing.ypermission.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileActivity extends BaseWatcherActivity {
    private LocalFileAdapter mLocalFileAdapter;

    private RelativeLayout titleLayout;
    private RelativeLayout backLay;
    private TextView chooseFileSizeText;
    private Button sendFileButton;

    private ListView localListView;
    private RelativeLayout fileBottomLayout;
    private String projectId;
    public static final String TAG = "respone fileactivity";
    /**
     * Intent extra keys read in onCreate, except EXTRA_FILE_LIST, which is the key of the list
     * sent back in the result.
     */
    public static final String LIMIT_SIZE = "limit_size";
    public static final String MAX_NUM = "max_num";
    public static final String FILE_NUM = "file_num";
    public static final String EXTRA_FILE_LIST = "extra_file_list";
    public static final String BTN_STR = "btn_str";
    public static final String PROJECTID = "projectid";
    public static String SHOW_LIBRARY = "show_library";
    private TextView tabLeftTv;
    private TextView tabRightTv;
    private View tabLeftLine;
    private View tabRightLine;
    private RelativeLayout libraryLay;
    private RelativeLayout tabLeftlay;
    private RelativeLayout tabRightLay;

    @Override
    protected void onCreate(Bundle arg0) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(arg0);
        setContentView(R.layout.activity_chat_choose_file);

        // FileMap is static, so the size total and selection map left by an earlier launch are
        // cleared before limits are read; without this, old picks would be counted and sent again.
        FileMap.chooseLocalSize = 0;
        FileMap.tempMap.clear();

        // Missing extras fall back to 1073741824 bytes, 100 files and 0 already chosen; num is
        // later subtracted from limitNum in getSize.
        FileMap.limitSize = getIntent().getLongExtra(LIMIT_SIZE, 1073741824L);// 默认1G
        FileMap.limitNum = getIntent().getIntExtra(MAX_NUM, 100);
        FileMap.num = getIntent().getIntExtra(FILE_NUM, 0);
        FileMap.setFinishStr(getIntent().getStringExtra(BTN_STR));
        // showLibrary must be set before showLibrary() runs below, and initView must come before
        // initEvent and initLayoutSize because both use the views it looks up.
        showLibrary = getIntent().getBooleanExtra(SHOW_LIBRARY, false);
        projectId = getIntent().getStringExtra(PROJECTID);
        initView();
        initEvent();
        initLayoutSize();
        showLibrary();


        // The local list is built in initBody only once both storage permissions are granted; on
        // denial the list stays without an adapter and a dialog pointing to the settings is shown.
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {

            @Override
            public void onPermissionGranted() {
                initBody();
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> results) {
                super.onPermissionDenied(results);
                Helper.showGoSettingDlg(FileActivity.this, results);
            }
        });
    }

    /**
     * Runs only when the SHOW_LIBRARY extra was true: it switches to the left tab, adds a
     * LibraryDeviceListView for LibraryType.FILE scoped to projectId, and starts its query.
     */
    private void showLibrary() {
        if (showLibrary) {
            showTabLeft();
            libraryDeviceListView = new LibraryDeviceListView(this, LibraryType.FILE.type, projectId);
            libraryLay.addView(libraryDeviceListView, Helper.fillparent);
            libraryDeviceListView.query();
        }
    }

    private void initView() {
        titleLayout = (RelativeLayout) findViewById(R.id.chat_choose_file_title_layout);
        tabLeftlay = (RelativeLayout) findViewById(R.id.tab_left_lay);
        tabRightLay = (RelativeLayout) findViewById(R.id.tab_right_lay);
        backLay = (RelativeLayout) findViewById(R.id.chat_choose_file_back_layout);
        fileBottomLayout = (RelativeLayout) findViewById(R.id.chat_choose_file_bottom);
        libraryLay = (RelativeLayout) findViewById(R.id.library_lay);
        chooseFileSizeText = (TextView) findViewById(R.id.chat_choose_file_size);
        sendFileButton = (Button) findViewById(R.id.chat_choose_file_multi_send);
        localListView = (ListView) findViewById(R.id.local_file_list);
        tabLeftTv = findViewById(R.id.tab_left_tv);
        tabRightTv = findViewById(R.id.tab_right_tv);
        tabLeftLine = findViewById(R.id.tab_left_line);
        tabRightLine = findViewById(R.id.tab_right_line);
        ImageView gobackImage = (ImageView) findViewById(R.id.chat_choose_file_back);
        LayoutProportion bean = BLApp.getInstance().getProportion();
        Helper.setHeightAndWidth(gobackImage, bean.title_backH, bean.title_backW);
        sendFileButton.setText("发送(0)");

        // Uses the label stored by FileMap.setFinishStr in onCreate, so that call has to happen
        // before initView.
        sendFileButton.setText(FileMap.finishStr + "(0)");


    }

    /**
     * The two tab methods toggle the same views in opposite ways: the left tab shows the library
     * container and hides the local list and bottom send bar, and the right tab does the reverse.
     */
    private void showTabLeft() {
        tabLeftlay.setVisibility(View.VISIBLE);
        tabLeftLine.setVisibility(View.VISIBLE);
        tabRightLine.setVisibility(View.GONE);
        tabLeftTv.setTextColor(Color.parseColor("#FFA600"));
        tabRightTv.setTextColor(Color.parseColor("#4E4E4E"));
        localListView.setVisibility(View.GONE);
        fileBottomLayout.setVisibility(View.GONE);
        libraryLay.setVisibility(View.VISIBLE);
    }

    private void showTabRight() {
        tabLeftLine.setVisibility(View.GONE);
        tabRightLine.setVisibility(View.VISIBLE);
        tabLeftTv.setTextColor(Color.parseColor("#4E4E4E"));
        tabRightTv.setTextColor(Color.parseColor("#FFA600"));
        localListView.setVisibility(View.VISIBLE);
        fileBottomLayout.setVisibility(View.VISIBLE);
        libraryLay.setVisibility(View.GONE);
    }

    private void initEvent() {
        backLay.setOnClickListener(new CancelClickListener());
        sendFileButton.setOnClickListener(new SendClickListener());
        tabLeftlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabLeft();
            }
        });
        tabRightLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabRight();
            }
        });
    }

    /**
     * The title bar and the bottom bar share the same height, taken from the app's
     * LayoutProportion.
     */
    private void initLayoutSize() {
        LayoutProportion bean = BLApp.getInstance().getProportion();
        titleLayout.getLayoutParams().height = bean.titleH;
        fileBottomLayout.getLayoutParams().height = bean.titleH;

    }

    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private void initBody() {

        mLocalFileAdapter = new LocalFileAdapter(this, localListView);
        mLocalFileAdapter.setLocalCallBack(new LocalFileAdapter.LocalCallBack() {

            @Override
            public void onListenseleFile(ImageView checkbox, File file) {

                // A path already in tempMap means the tap deselects: the entry is removed and its
                // length is subtracted from chooseLocalSize.
                if (FileMap.tempMap.get(file.getPath()) != null) {
                    checkbox.setBackgroundResource(R.drawable.list_checkbox_n_small);
                    FileMap.tempMap.remove(file.getPath());
                    FileMap.chooseLocalSize = FileMap.chooseLocalSize - file.length();
                    mLocalFileAdapter.notifyDataSetChanged();
                } else {
                    // 当选择的文件大于最大限制的大小时弹出提示。
                    if (file.length() > FileMap.limitSize) {
                        // Checks run in order: size, then emptiness, then count. With the default
                        // limit of 1073741824 bytes, a 2147483648-byte file stops here with a
                        // toast.
                        T.showLong(FileActivity.this, "文件“" + file.getName()
                                + "”大小超过" + FileUtils.FormetFileSize(FileMap.limitSize));
                    } else if (file.length() < 0.1) {
                        // length() returns whole bytes, so this branch is taken only for a 0-byte
                        // file.
                        T.showLong(FileActivity.this, "文件“" + file.getName() + "”为空文件");
                    } else {
                        // The count cap comes from getSize; for example, limitNum 9 and num 3
                        // allow 6 entries in tempMap, and a seventh tap only shows the toast.
                        if (FileMap.tempMap.size() >= getSize()) {
                            T.showShort(FileActivity.this, "最多只能选" + FileMap.limitNum + "个文件");
                        } else {
                            checkbox.setBackgroundResource(R.drawable.item_selected);
                            // Records the name, length and path; the path is the same key used for
                            // the deselect lookup above.
                            FileBean fb = new FileBean(file.getName(), file.length());
                            fb.setOriName(file.getName());
                            fb.setName(file.getName());
                            fb.setPath(file.getPath());
                            FileMap.chooseLocalSize = FileMap.chooseLocalSize + file.length();
                            FileMap.tempMap.put(file.getPath(), fb);
                            mLocalFileAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // Runs after every tap, including rejected ones, so the button and label always
                // match tempMap.
                setBtnText();
            }

            @Override
            public void onListefilePath(ArrayList<File> fileList) {
                // Kept for onKeyDown, which checks whether the adapter has reported a list, and
                // whether it is empty, to decide how back behaves.
                localFilePath = fileList;
            }

        });
        localListView.setAdapter(mLocalFileAdapter);
    }

    /**
     * Returns how many more files may be picked. A limitNum of 0 is treated as 100. If num exceeds
     * limitNum the result is negative, so the check in the tap callback then blocks every new
     * selection.
     */
    public int getSize() {
        if (FileMap.limitNum == 0) {
            return 100;
        }
        return FileMap.limitNum - FileMap.num;
    }

    /**
     * 设置发送Button文本显示
     */
    private void setBtnText() {
        // A non-empty selection shows the count next to finishStr, highlights the button, shows
        // the total via FileUtils.getDataSize and enables clicks; an empty one restores the grey,
        // unclickable state with a zero count.
        if (FileMap.tempMap.size() > 0) {
            if (FileMap.finishStr != null && FileMap.finishStr.length() > 0) {
                sendFileButton.setText(FileMap.finishStr
                        + "(" + FileMap.tempMap.size() + ")");
            } else {
                sendFileButton.setText(FileMap.finishStr
                        + "(" + FileMap.tempMap.size() + ")");
            }
            sendFileButton.setBackgroundResource(R.drawable.btn_send_bg_p);
            sendFileButton.setTextColor(Color.WHITE);
            chooseFileSizeText.setText(
                    "已选" + FileUtils.getDataSize(FileMap.chooseLocalSize));
            sendFileButton.setClickable(true);

        } else {
            sendFileButton.setBackgroundResource(R.drawable.btn_send_bg_n);
            sendFileButton.setTextColor(0xff7a7a7a);
            sendFileButton.setText(FileMap.finishStr + "(0)");
            chooseFileSizeText.setText("已选0.0B");
            sendFileButton.setClickable(false);
        }
    }

    // 完成是转场
    private void finishBack() {
        // Copies tempMap's values into an ArrayList so the whole selection travels as one Intent
        // extra; the map itself is left unchanged.
        ArrayList<FileBean> list = new ArrayList<FileBean>();
        for (Map.Entry<String, FileBean> entry : FileMap.tempMap.entrySet()) {
            list.add(entry.getValue());
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra(FileActivity.EXTRA_FILE_LIST, list);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the button and size label with the static FileMap whenever the screen returns
        // to the foreground.
        setBtnText();
    }

    private ArrayList<File> localFilePath = null;
    private boolean showLibrary;
    private LibraryDeviceListView libraryDeviceListView;
    /**
     * Request code matched in onActivityResult to run the permission request again.
     */
    private final int FORRESULT_PERMISSION = 1024;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. Before the adapter reports a list, it closes with the
        // slide animation. With an empty list it finishes at once. Otherwise it finishes only when
        // mLocalFileAdapter.getLastFolder() returns true, and if not, the key does nothing further
        // here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (localFilePath != null) {
                if (localFilePath.size() == 0) {
                    finish();
                } else {
                    if (mLocalFileAdapter.getLastFolder()) {
                        finish();
                    }
                }
            } else {
                gobackAction();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            gobackAction();
        }

    }

    /**
     * overridePendingTransition is called right after finish so that closing uses the right-slide
     * animations.
     */
    private void gobackAction() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    private class SendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Finishes with the selection only when at least one file is chosen; otherwise it just
            // shows a toast.
            if (FileMap.tempMap.size() > 0) {
                finishBack();
            } else {
                T.showShort(FileActivity.this, "尚未选择文件");
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK returns here, before super.onActivityResult is reached.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Request code 0 returns the current selection to the caller, the same as pressing
            // send.
            case 0:
                finishBack();
                break;
            // On return from the permission screen it asks again, builds the list on success, and
            // on denial shows a toast instead of the settings dialog.
            case FORRESULT_PERMISSION:
                Helper.getPermission(FileActivity.this, permissions, new PermissionManager.PermissionsListener() {

                    @Override
                    public void onPermissionGranted() {
                        initBody();
                    }

                    @Override
                    public void onPermissionDenied(List<PermissionManager.NoPermission> results) {
                        super.onPermissionDenied(results);
                        T.show(FileActivity.this, "无文件读写权限");
                    }
                });
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
