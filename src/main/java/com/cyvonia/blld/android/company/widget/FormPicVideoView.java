/*
 * Shows a form's grid of picture and video thumbnails. When the view is editable, the grid ends
 * with an add tile. Tapping the add tile opens a bottom PhotoDialog, and the choice returns
 * through actionHandler to start either PhotoActivity or VideoCameraActivity; tapping a thumbnail
 * opens MediaGalleryActivity. These activities are started for a result on the hosting Activity
 * with request codes multiplied by viewIndex, while notifyChangePhoto switches on the unmultiplied
 * codes. Picked or captured files go through NewCompressTask, which reports to
 * compressFinishHandler, and that handler inserts the results before the add tile, keeping the
 * grid within maxPhotoNum.
 */
package com.cyvonia.blld.android.company.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.camera.activity.VideoCameraActivity;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.dialog.PhotoDialog;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.file.utils.MD5;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.company.picture.adapter.ImageGridAdapter;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.task.NewCompressTask;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.picture.utils.ImageWorker;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.DensityUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.NewPhotoUitl;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.video.activity.MediaGalleryActivity;
import com.ysbing.ypermission.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FormPicVideoView extends RelativeLayout implements JsonConst{

    private Context mContext;
    private RelativeLayout body;
    private RelativeLayout item;
    private String title;
    private int titleWidth;
    private TextView tv_title;
    private BLApp app;
    private LayoutProportion lp;
    
    //gridview 显示附件图片
    public static final int CAMERA_WITH_DATA = 3023;
    /**
     * Base request codes are multiplied by viewIndex when an activity is started, so several views
     * in one Activity can be told apart: with viewIndex 2 the camera, gallery and picker use 6046,
     * 6048 and 6050.
     */
    public static final int SHOW_BIG_PHOTO = 3024;
    public static final int PHOTO_PICKED_WITH_DATA = 3025;
    public static final int REPEAL_LEAVE_BILL = 3026;//撤回请假单
    public static final String CAMERA_POSITION = "camera_position";
    public static final String PIC_NAME = "picname";
    public static final String FILE_TYPE = ".cam";
    /**
     * Set to the size of the list last received with SHOW_BIG_PHOTO, read before any add tile is
     * appended to it.
     */
    private int camIndex = 0;
    /**
     * Set once an insert pushes picList past maxPhotoNum and the add tile is removed;
     * SHOW_BIG_PHOTO clears it when the count drops back to maxPhotoNum-1.
     */
    private boolean isMax = false;//标记图片数量是否达到限制
    private static final int photoGridColumns = 3;
    /**
     * Limit on real items: once picList would exceed it, the last entry (the add tile) is removed.
     */
    private int maxPhotoNum=9;
    private com.cyvonia.blld.android.company.picture.view.NoScrollGrid photoGridView;
    /**
     * Stays null when the storage path is empty; new File(null, name) then yields a plain relative
     * name in doTakePhoto.
     */
    private File PHOTO_DIR = null;
    private ImageGridAdapter imageShowAdapter;
    private ImageWorker mImageWorker;
    /**
     * A single slot written by doTakePhoto and read by the CAMERA_WITH_DATA message, so only the
     * latest capture is kept.
     */
    private File mCurrentPhotoFile;
    private String mFileName;
    private ArrayList<PicInfo> picList = new ArrayList<PicInfo>();
    private Dialog chooseAvatar = null;
    /**
     * Defaults to 1; only the viewIndex constructor changes it, and only for values above 1.
     */
    private int viewIndex = 1;
    /**
     * True only through the (Context, String, int) constructor, which the one-argument constructor
     * also uses; it suppresses the add tile and the gallery's delete option.
     */
    private boolean onlyShow;
    
    private String function;

    /**
     * Receives the choice from PhotoDialog: what 0 opens the album picker, what 1 the camera; any
     * other value is ignored.
     */
    private Handler actionHandler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    doPickPhoto();
                    break;
                case 1:
                    doPickPhotoAction();
                    break;
            }
        }
    };
    
    /**
     * Result of NewCompressTask: what 0 carries the compressed list, what 1 reports a storage
     * failure.
     */
    private Handler compressFinishHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                    ArrayList<PicInfo> resList = (ArrayList<PicInfo>) msg.obj;
                    if(null != resList){
                        for(PicInfo picInfo : resList){
                            picInfo.setAdd(true);
                            picInfo.setAddImg(false);
                            // Each result goes at picList.size()-1, just before the trailing add
                            // tile, so the tile stays last.
                            imageShowAdapter.addItem(picList.size()-1,picInfo);
                            
                            // Example: 8 photos plus the add tile give size 9, and one more insert
                            // gives 10 > 9, so the last entry, the add tile, is removed and isMax
                            // is set.
                            if(picList.size() > maxPhotoNum){
                                isMax = true;//图片数量达到上限
                                imageShowAdapter.removeItem(picList.size()-1);
                            }
                        }
                        imageShowAdapter.notifyDataSetChanged();
                    }
                    
                    break;
                case 1:
                    T.showShort(mContext, "图片存储失败，请检查存储空间是否正常");
                    break;
            }
            
            // The blocking overlay is hidden for every message, success or failure, once
            // compression ends.
            if(mContext instanceof NavigationBaseActivity){
                ((NavigationBaseActivity) mContext).baffleLayer.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        }
        
    };
    
    
    private Handler notifyChangePhoto = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CAMERA_WITH_DATA:
                    CAMLog.v("respone camera",(mCurrentPhotoFile==null)+"");
                    // If no capture was started since this view was built, nothing is added.
                    if(mCurrentPhotoFile != null){
                        String mPicName = mCurrentPhotoFile.getPath();
                        PicInfo picInfo = new PicInfo();
                        picInfo.function = function;
                        // The id is an MD5 of a random UUID, so every capture gets a new id
                        // regardless of its file name.
                        picInfo.setFileId(MD5.encode(UUID.randomUUID().toString()));
                        picInfo.setPicName(ImageUtils.getPicName(mPicName));
                        picInfo.setPath(mPicName);
                        ArrayList<PicInfo> picInfoList = new ArrayList<>();
                        
                        picInfoList.add(picInfo);
                        
                        // Captures pass true here; the picker path passes false for the same task.
                        NewCompressTask compressTask = new NewCompressTask(compressFinishHandler, true, picInfoList);
                        compressTask.execute();
                    }
                    break;
                case SHOW_BIG_PHOTO:
                    
                    // The gallery sends back the whole remaining list, which replaces picList; the
                    // adapter is rebuilt because the list reference changed.
                    picList = (ArrayList<PicInfo>) msg.obj;
                    if(picList!=null&&picList.size()>0){
                        camIndex = picList.size();
                        // Example: with maxPhotoNum 9 and isMax set, returning 8 items clears
                        // isMax and appends the add tile, making size 9, so the next check adds no
                        // second tile.
                        if(camIndex == maxPhotoNum-1 && camIndex >= 0 && isMax){
                            isMax = false;
                            if(!onlyShow)
                                picList.add(getAddImg());
                        }else if(camIndex <= 0){
                            camIndex = 0;
                            isMax = false;
                        }
                        // Covers lists below the limit when isMax was not set, so an editable grid
                        // always regains exactly one add tile.
                        if(picList.size() < maxPhotoNum && !onlyShow){
                            picList.add(getAddImg());
                        }
                        imageShowAdapter = new ImageGridAdapter(0,picList,mContext,mImageWorker);
                        imageShowAdapter.listItemGridColumns = 5;
                        photoGridView.setAdapter(imageShowAdapter);
                        imageShowAdapter.notifyDataSetChanged();
                    }else{
                        // A null or empty result leaves only the add tile, or nothing in read-only
                        // mode.
                        picList = new ArrayList<PicInfo>();
                        if(!onlyShow)
                            picList.add(getAddImg());
                        imageShowAdapter = new ImageGridAdapter(0,picList,mContext,mImageWorker);
                        imageShowAdapter.listItemGridColumns = 5;
                        photoGridView.setAdapter(imageShowAdapter);
                        imageShowAdapter.notifyDataSetChanged();
                    }
                    break;
                case PHOTO_PICKED_WITH_DATA:
                    // Picker results are compressed first and reach the grid through
                    // compressFinishHandler.
                    ArrayList<PicInfo> picInfoList = (ArrayList<PicInfo>) msg.obj;
                    
                    NewCompressTask compressTask = new NewCompressTask(compressFinishHandler, false, picInfoList);
                    compressTask.execute();
                    break;
            }
            
        }
        
    };
    
    /**
     * Read-only view with no title: it delegates to the title constructor with "" and width 0.
     */
    public FormPicVideoView(Context context) {
        this(context,"",0);
    }
    
    /**
     * Editable view without a title; titleWidth 0 makes initView hide the title and use five
     * columns.
     */
    public FormPicVideoView(Context context,int viewIndex,String function) {
        super(context);
        mContext = context;
        this.title = "";
        this.titleWidth = 0;
        this.function=function;
        if(viewIndex > 1)
            this.viewIndex = viewIndex;
        app = BLApp.getInstance();
        mImageWorker = ((BLApp)mContext.getApplicationContext())
                .getImageWorkerObj();
        lp = app.getProportion();
        initView();
        initEvent();
        setPhoto();
    }
    
    
    public FormPicVideoView(Context context, String title, int titleWidth) {
        super(context);
        mContext = context;
        this.title = title;
        this.titleWidth = titleWidth;
        this.onlyShow =true;
        app = BLApp.getInstance();
        mImageWorker = ((BLApp)mContext.getApplicationContext())
                .getImageWorkerObj();
        lp = app.getProportion();
        initView();
        initEvent();
        setPhoto();
    }
    
    /**
     * Editable view with a title; onlyShow keeps its default false.
     */
    public FormPicVideoView(Context context, String function,String title,int titleWidth) {
        super(context);
        this.mContext = context;
        this.title = title;
        this.titleWidth = titleWidth;
        this.function =function;
        app = BLApp.getInstance();
        mImageWorker = ((BLApp)mContext.getApplicationContext())
                .getImageWorkerObj();
        lp = app.getProportion();
        initView();
        initEvent();
        setPhoto();
    }
    
    private void initView(){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        body = (RelativeLayout) inflater.inflate(
                R.layout.customform_plugin_picvideo, this);
        item = (RelativeLayout)body.findViewById(R.id.rl_bg);
        tv_title = (TextView)body.findViewById(R.id.tv_title);
        tv_title.setText(title);
        // The title takes exactly titleWidth pixels, so the grid width depends on it.
        tv_title.getLayoutParams().width = titleWidth;
        photoGridView = (com.cyvonia.blld.android.company.picture.view.NoScrollGrid) body.findViewById(R.id.gv_media);
        // With no title width, the title is hidden and the grid is shifted by 20dp left and 14dp
        // top and widened to five columns.
        if(titleWidth == 0){
            tv_title.setVisibility(GONE);
            LayoutParams lp = (LayoutParams) photoGridView.getLayoutParams();
            lp.setMargins(DensityUtil.dip2px(mContext, 20), DensityUtil.dip2px(mContext, 14), 0, 0);
            photoGridView.setLayoutParams(lp);
            photoGridView.setNumColumns(5);
        }
        
    }
    
    
    private void initEvent(){
        
    }
    
    private void setPhoto(){
        
        // When no storage directory can be resolved, a toast is shown and PHOTO_DIR stays null.
        String fileDirPath = FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
        if (StringUtil.isEmpty(fileDirPath)) {
            T.showShort(mContext, "存储卡不存在");
        } else {
            PHOTO_DIR = new File(fileDirPath);
        }
        
        PicInfo.getPhotoItemWitdh(mContext, photoGridColumns);
        // The add tile is the first and, at start, the only item in an editable grid.
        if(!onlyShow)
            picList.add(getAddImg());
        imageShowAdapter = new ImageGridAdapter(0, picList, mContext,
                mImageWorker);
        imageShowAdapter.listItemGridColumns = 5;
        photoGridView.setAdapter(imageShowAdapter);
        photoGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        
        photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int index, long id) {
                
                // The add tile is detected by its flag, not by its position.
                if(picList.get(index).isAddImg()){
                    showAvatarDialog();
                }else{
                    Intent intent = new Intent();
                    intent.setClass(mContext, MediaGalleryActivity.class);
                    // The gallery may delete items only in editable mode; the list it returns
                    // arrives as SHOW_BIG_PHOTO.
                    if(!onlyShow)
                        intent.putExtra("needdelete", true);
                    // The offset is the tapped grid position, so the gallery opens on that item.
                    intent.putExtra("list",imageShowAdapter.getPicList());
                    intent.putExtra("offset",index);
                    ((Activity) mContext).startActivityForResult(intent, SHOW_BIG_PHOTO*viewIndex);
                }
            }
        });
        
    }

    /**
     * Builds a new PhotoDialog on each tap, giving it actionHandler so the chosen action is posted
     * back here.
     */
    public void showAvatarDialog() {
        chooseAvatar = new PhotoDialog(mContext, R.style.Dialog, actionHandler);
        Window window = chooseAvatar.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.selectdatestyle); //添加动画  
        chooseAvatar.show();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Attributes are applied after show(), anchoring the dialog at the bottom and stretching
        // it to the full display width.
        WindowManager.LayoutParams lp = chooseAvatar.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = display.getWidth(); //设置宽度
        window.setAttributes(lp);
    }
    
    private void doPickPhoto() {
        try {
            Intent intent = new Intent();
            intent.setClass(mContext, PhotoActivity.class);
            // Passes the count of real items, excluding the trailing add tile, with the limit, so
            // the picker can cap how many more may be chosen.
            intent.putExtra("pic_num", picList.size()-1);
            intent.putExtra("max_num", maxPhotoNum);
            intent.putExtra("function", function);
            // Only the "chat" function asks the picker to show its library.
            if("chat".equals(function)){
                intent.putExtra(PhotoActivity.SHOW_LIBRARY,true);
            }
            ((Activity) mContext).startActivityForResult(intent, viewIndex*PHOTO_PICKED_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            T.showShort(mContext, "没有找到相册程序");
        }
    }
    
    private void doPickPhotoAction() {
    	
    	// The camera opens only after permission is granted; on denial the user is offered the
    	// settings screen.
    	NewPhotoUitl.cameraIsCanUse(mContext, new PermissionManager.PermissionsListener() {
			
			@Override
			public void onPermissionGranted() {
			 // Captures need mounted external storage; otherwise only a toast is shown.
			 if (Environment.getExternalStorageState().equals(
                          Environment.MEDIA_MOUNTED)) {
              //存在正常分区
              doTakePhoto();
             } else {
              //不存在正常分区，提示插入SD卡
              T.showShort(mContext, "没有可用的存储卡");
             }
			}
			
			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
			super.onPermissionDenied(noPermissions);
			Helper.showGoSettingDlg((Activity)mContext, noPermissions);
			}
			});

       
    }
    
    protected void doTakePhoto() {
        try {
            // The file name is the current time in milliseconds plus ".cam", for example
            // 1700000000000.cam.
            mFileName = String.valueOf(System
                    .currentTimeMillis())
                    + FILE_TYPE;
            // Remembered so the CAMERA_WITH_DATA message can build a PicInfo from this path.
            mCurrentPhotoFile = new File(PHOTO_DIR, mFileName);
            try{
            	String name =Build.MODEL;
            }catch (Throwable e) {
            	} 
            // The camera activity receives only the file name, not the directory, and returns
            // under viewIndex*CAMERA_WITH_DATA.
            Intent intent = new Intent();
            intent.setClass(mContext, VideoCameraActivity.class);
            intent.putExtra(PIC_NAME, mFileName);
            intent.putExtra("function", function);
            ((Activity) mContext).startActivityForResult(intent, viewIndex*CAMERA_WITH_DATA);
            
            
        } catch (Exception e) {
            // Any exception while building or starting the intent ends in this toast.
            T.showShort(mContext, "未找到系统相机程序");
        }
    }
    
    /**
     * Exposes the handler that processes messages keyed by CAMERA_WITH_DATA, SHOW_BIG_PHOTO and
     * PHOTO_PICKED_WITH_DATA.
     */
    public Handler getNotifyChangePhoto() {
        return notifyChangePhoto;
    }

    /**
     * Replacing it means messages sent through the getter no longer reach the built-in cases.
     */
    public void setNotifyChangePhoto(Handler notifyChangePhoto) {
        this.notifyChangePhoto = notifyChangePhoto;
    }
    
    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column; a Uri without an
     * authority returns null.
     */
    public String getPath(Uri uri) {
        if (TextUtils.isEmpty(uri.getAuthority())) {

            return null;

        }

        String[] projection = { Images.Media.DATA };
        // managedQuery hands the cursor's lifecycle to the hosting Activity, which requires
        // mContext to be an Activity.
        Cursor cursor =  ((Activity)mContext).managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(Images.Media.DATA);
        // Only the first row is read.
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    /**
     * 获取新添加的照片或者视频
     */
    public ArrayList<PicInfo> getNewPicInfoList(){
        return imageShowAdapter.getNewPhotoVideos();
    }
    
    public boolean isAllSuccess(){
       return imageShowAdapter.isAllSuccess();
    }
    
    public ArrayList<PicInfo> getAllPicVideos(){
        // Returns the adapter's items with the add tile left out.
        return imageShowAdapter.getPicInfoListRemoveAdd();
    }
    
    public void setGridView(ArrayList<PicInfo> datas,boolean canAdd){
        // Clears and refills picList in place, so an adapter holding this list sees the new items.
        picList.clear();
        
        if(datas == null || datas.size()==0){
            
        }else{
            picList.addAll(datas);
        }
        // Example: 9 items with canAdd true get no add tile; 5 items get one.
        if(canAdd){
            if(picList.size()<9){
                picList.add(getAddImg());
            }
        }
        imageShowAdapter.notifyDataSetChanged();
    }
    
    /**
     * The add tile is a PicInfo flagged by setAddImg(true), which the click listener and the
     * insert logic rely on.
     */
    public PicInfo getAddImg(){
        PicInfo picInfo=new PicInfo();
        // The picture name holds the drawable resource id as text, which the adapter can use to
        // draw the tile.
        picInfo.setPicName(R.drawable.form_picvideo_add_bg+"");
        // The tile's upload progress is 100.
        picInfo.setUpload_progress(100);
       
        picInfo.setAddImg(true);
        return picInfo;
    }
    
    public void updateStatus(boolean isSueccss,String updateFileId,int progress,String fileid){
        // Forwards upload progress or the final result for one item, matched by its file id.
        imageShowAdapter.updateStatus(isSueccss, updateFileId, progress,fileid);
    }
    
    public void takeVideoBack(PicInfo picInfo){
        // Uses the same placement and limit rule as compressFinishHandler: insert before the add
        // tile, then drop the tile past maxPhotoNum.
        imageShowAdapter.addItem(picList.size()-1, picInfo);
        if(picList.size() > maxPhotoNum){
            isMax = true;//图片数量达到上限
            imageShowAdapter.removeItem(picList.size()-1);
        }
        
    }
}
