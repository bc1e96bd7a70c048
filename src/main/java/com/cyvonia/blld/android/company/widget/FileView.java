/*
 * A form attachment field that lists FileBean entries through a FileAdapter and, when editable,
 * opens FileActivity to pick more files. Picked files are expected back through addFiles, which
 * gives id-less entries a random hashed id and flags them as added. The updataFile methods then
 * find an entry by id and copy status, progress or a new server id onto it. setFiles replaces the
 * list and adapter and, when the app's auto-download flag is on, automaticDownLoad sends entries
 * with status 5 to FileDownloadService once storage permission is granted. getNewFileBeans and
 * isAllSuccess read the same shared fileList.
 */
package com.cyvonia.blld.android.company.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.config.PropertiesConfig;
import com.cyvonia.blld.android.company.file.activity.FileActivity;
import com.cyvonia.blld.android.company.file.adapter.FileAdapter;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.service.FileDownloadService;
import com.cyvonia.blld.android.company.file.utils.MD5;
import com.cyvonia.blld.android.company.file.view.ForScrollListView;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class FileView extends RelativeLayout implements ConstantField, JsonConst {
    private RelativeLayout body;
    private ForScrollListView listView;
    private TextView titleTv;
    private TextView uploadTv;
    private RelativeLayout titleLay;
    private Context mContext;
    private BLApp app;
    private LayoutProportion lp;
    /**
     * Storage permissions requested before any download service is started.
     */
    private String[] permissions={Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The adapter holds this same list object, so in-place edits show after notifyDataSetChanged;
     * assigning a new list needs a new adapter, as setFiles does.
     */
    public ArrayList<FileBean> fileList;
    private FileAdapter adapter;
    private boolean isEdit;
    private String id;
    /**
     * Request code for the picker; the result is delivered to the host Activity, not to this view.
     */
    public static final int FOR_SELECT_ATTACHMENT = 9999;
    private PropertiesConfig config;
    private Properties property;
    private int uploadCount;

    public FileView(Context context) {
        super(context);
        this.mContext = context;
        app = BLApp.getInstance();
        config = new PropertiesConfig();
        property = config.loadConfig(mContext);
        lp = app.getProportion();
        initView();
        initListView();
    }


    /**
     * width sets the title label width in pixels; the title row is shown when editable or when
     * showTitle is set, but only an editable field opens the picker on click.
     */
    public FileView(Context context, String title,int width,boolean isEdit,boolean showTitle) {
        super(context);
        this.mContext = context;
        // Must be set before initListView, which copies it into the adapter.
        this.isEdit = isEdit;
        app = BLApp.getInstance();
        config = new PropertiesConfig();
        property = config.loadConfig(mContext);
        lp = app.getProportion();
        initView();
        initListView();
        titleTv.setText(title);
        titleTv.getLayoutParams().width=width;
        // When neither flag is set, the title row keeps whatever visibility the layout declares.
        if(isEdit||showTitle){
            titleLay.setVisibility(VISIBLE);
            if(isEdit){
                uploadTv.setVisibility(VISIBLE);
                titleLay.setOnClickListener(new ChooseFileListener());
            }else{
                uploadTv.setVisibility(GONE);
            }
        }

    }



    private void initView() {
        // With this view as root the layout is attached here and inflate returns the root, so body
        // is this FileView itself.
        body = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_attachment, this);
        titleLay = body.findViewById(R.id.file_layout);
        titleTv = body.findViewById(R.id.file_tip);
        uploadTv = body.findViewById(R.id.upload_tv);
        listView = (ForScrollListView) body.findViewById(R.id.file_list);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
    }

    private void initListView() {
        fileList = new ArrayList<>();
        adapter = new FileAdapter(mContext, fileList);
        adapter.setEdit(isEdit);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setDividerHeight(0);
    }

    /**
     * A null list becomes an empty one, and a fresh adapter is built because the old adapter still
     * holds the previous list; any callback set through setReUploadCallback is lost and must be
     * set again.
     */
    public void setFiles(ArrayList<FileBean> fileList) {
        this.fileList = fileList;
        if (fileList == null) {
            this.fileList = new ArrayList<>();
        }

        adapter = new FileAdapter(mContext, this.fileList);
        adapter.setEdit(isEdit);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        BLApp app = BLApp.getInstance();
        // 设置自动下载
        if (app.getAutoDownload()) {
            automaticDownLoad();
        }
    }


    /**
     * Changes the caller's beans in place: entries without an id get the MD5 of a random UUID as
     * both id and ossid, entries with an id keep it, and every entry is flagged as added so
     * getNewFileBeans returns it. Null or empty input changes nothing.
     */
    public void addFiles(ArrayList<FileBean> fileList) {
        ArrayList<FileBean> waitUpFiles;
        if (this.fileList == null) {
            this.fileList = new ArrayList<>();
        }
        if (fileList != null && fileList.size() > 0) {
            waitUpFiles = new ArrayList<>();
            for (int i = 0; i < fileList.size(); i++) {
                FileBean file = fileList.get(i);
                if (StringUtil.isEmpty(file.getId())) {
                    String ssid = MD5.encode(UUID.randomUUID().toString());
                    file.setId(ssid);
                    file.setOssid(ssid);
                }
                file.setAdd(true);
                waitUpFiles.add(file);
            }
            this.fileList.addAll(waitUpFiles);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches on id and updates only the first match; entries with an empty id never match, and an
     * unknown id changes nothing.
     */
    public void updataFile(FileBean file) {
        for (int i = 0; i < this.fileList.size(); i++) {
            FileBean waitFile = this.fileList.get(i);
            if (!StringUtil.isEmpty(waitFile.getId()) && waitFile.getId().equals(file.getId())) {
                waitFile.setStatus(file.getStatus());
                waitFile.setProgress(file.getProgress());
                waitFile.setRunnableId(file.getRunnableId());
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Finds the entry by oldId (for example the id generated in addFiles), swaps in the new id and
     * ossid, and clears the added flag so the entry drops out of getNewFileBeans.
     */
    public void updataFile(FileBean file, String oldId) {
        for (int i = 0; i < this.fileList.size(); i++) {
            FileBean waitFile = this.fileList.get(i);
            if (!StringUtil.isEmpty(waitFile.getId()) && waitFile.getId().equals(oldId)) {
                waitFile.setStatus(file.getStatus());
                waitFile.setProgress(file.getProgress());
                waitFile.setId(file.getId());
                waitFile.setOssid(file.getOssid());
                waitFile.setAdd(false);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * wifi 还是移动网络
     *
     * @return true is wifi
     */
    private boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the result is false, so downloads follow the mobile-network size
        // limit.
        if (info != null) {
            return info.getType() == ConnectivityManager.TYPE_WIFI;
        } else {
            return false;
        }
    }

    /**
     * Only status 5 entries are considered, and each one gets runnableId set to its id even when
     * the size limit then skips it. On Wi-Fi all of them are queued; otherwise only those whose
     * size is at most 10*1024*1024 = 10485760, so a size of 20000000 is skipped.
     */
    public void automaticDownLoad() {
        final ArrayList<FileBean> files = new ArrayList<>();
        if (fileList.size() > 0) {
            for (int i = 0; i < fileList.size(); i++) {
                FileBean file = fileList.get(i);
                if (file.getStatus() == 5) {
                    file.setRunnableId(file.getId());
                    if (isWifi(mContext)) {//wifi下全部下载
                        files.add(file);
                    } else {//移动网络,开始下载10M以下文件
                        if (file.getSize() <= 10 * 1024 * 1024) {
                            files.add(file);
                        }
                    }
                }
            }
        }

        // Permission is requested even when nothing was selected; the service starts only if the
        // list is non-empty.
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {
                if (files != null && files.size() > 0) {
                    Intent i = new Intent(mContext, FileDownloadService.class);
                    // Passed as a Serializable ArrayList extra under the key "waitDownloadFile".
                    i.putExtra("waitDownloadFile", files);
                    mContext.startService(i);
                }
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissionList) {
                super.onPermissionDenied(noPermissionList);
                // Requires mContext to be an Activity.
                Helper.showGoSettingDlg((Activity) mContext, noPermissionList);
            }
        });
    }


    /**
     * Returns entries added through addFiles that have not yet been confirmed by updataFile(file,
     * oldId).
     */
    public ArrayList<FileBean> getNewFileBeans() {
        ArrayList<FileBean> newFileBeans = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            FileBean bean = fileList.get(i);
            if (bean.isAdd()) {
                newFileBeans.add(bean);
            }
        }
        return newFileBeans;
    }

    public ArrayList<FileBean> getFileList() {
        return fileList;
    }

    /**
     * True only if every entry has status 2; an empty list also returns true.
     */
    public boolean isAllSuccess(){
        for (int i = 0; i < fileList.size(); i++) {
            FileBean file = fileList.get(i);
            if(file.getStatus()!= 2)return false;
        }
        return true;
    }

    /**
     * Applies only to the current adapter.
     */
    public void setReUploadCallback(FileAdapter.CallBack callBack){
        adapter.setCallBack(callBack);
    }

    private class ChooseFileListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, FileActivity.class);
            // The picker receives the current count as file_num and 5 as max_num; mContext must be
            // an Activity for the cast below.
            intent.putExtra("file_num", fileList.size());
            intent.putExtra("max_num", 5);
            ((Activity) mContext).startActivityForResult(intent, FOR_SELECT_ATTACHMENT);
        }
    }
}
