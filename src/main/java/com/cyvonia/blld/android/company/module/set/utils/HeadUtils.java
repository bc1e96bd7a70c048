/*
 * Drives an avatar change from choice to upload. showAvatarDialog shows a bottom dialog whose
 * handler starts either the album flow or the permission-checked camera flow. Each flow picks a
 * temp file name and opens ImageProcessingActivity from SetActivity. When a message with what 2014
 * or 2015 later reaches the handler from getNotifyChangePhoto, it wraps that file in a PicInfo,
 * compresses it, shows a rounded preview, broadcasts the local path and starts UploadPicService.
 * FileUploadReceiver matches upload progress against the shared fileId to store the server id on
 * the user.
 */
package com.cyvonia.blld.android.company.module.set.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.file.utils.MD5;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.set.activity.ImageProcessingActivity;
import com.cyvonia.blld.android.company.module.set.activity.SetActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.service.UploadPicService;
import com.cyvonia.blld.android.company.picture.task.NewCompressTask;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.picture.utils.ImageWorker;
import com.cyvonia.blld.android.company.picture.view.CircleTextImageView;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.NewPhotoUitl;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.ysbing.ypermission.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HeadUtils {
	/**
	 * Action of the broadcast sent once a compressed avatar has been decoded and shown; it carries
	 * the local file under the "path" extra.
	 */
	public static final String LOCAL_AVATAR_CHANGE_INTENT_FILTER = "local_avatar_change_intent_filter";
	private CircleTextImageView	circleFace;
	private Dialog chooseAvatar = null;
	/**
	 * Stays null when no storage path is available; both pick flows and notifyChangePhoto place
	 * the temp file under it.
	 */
	private File PHOTO_DIR = null;// 源文件路径
	private Context  mContext;
	private File mCurrentPhotoFile;
	/**
	 * Shared between starting a pick and handling its result: the handler rebuilds the path from
	 * PHOTO_DIR and this name, so a newer pick replaces the file an older one would use.
	 */
	private String mFileName;
	private UserBean user;
	/**
	 * Set anew for each compression request; FileUploadReceiver only acts on broadcasts whose "id"
	 * equals it.
	 */
	private String fileId;
	private FileUploadReceiver fileReceiver;
	private ImageWorker imageWorker;
	
	/**
	 * Message what 0 starts the album flow and 1 the camera flow; other values are ignored.
	 */
	private Handler actionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0 :
					doPickPhoto();
					break;
				case 1 :
					doPickPhotoAction();
					break;
			}
		}
		
	};
	public HeadUtils(Context mContext, CircleTextImageView circleFace,UserBean user,ImageWorker imageWorker) {
		this.mContext =mContext;
		this.circleFace = circleFace;
		this.circleFace.setTag(0);
		this.user = user;
		fileReceiver = new FileUploadReceiver();
		// An empty path only shows a toast, leaving PHOTO_DIR null.
		String path =FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir);
		if(StringUtil.isEmpty(path)){
			T.showShort(mContext, "存储卡不存在");
		}else{
			PHOTO_DIR = new File(path);
		}
		this.imageWorker = imageWorker;
	}
	
	@SuppressLint("DefaultLocale")
	public void showAvatarDialog() {
			// A new dialog is built on every call, and the field then refers only to the latest
			// one.
			chooseAvatar = new HeadDialog(mContext, R.style.Dialog, actionHandler);
			Window w = chooseAvatar.getWindow();
			w.setGravity(Gravity.BOTTOM);
			w.setWindowAnimations(R.style.selectdatestyle);
			chooseAvatar.show();
				// 获得窗口管理器
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// 得到窗口对象
		Display d = wm.getDefaultDisplay();
		// 设置对话框的参数，得到窗口的属性
		android.view.WindowManager.LayoutParams params = chooseAvatar
				.getWindow().getAttributes();
		// 设置对话框显示的位置
		params.gravity = Gravity.BOTTOM;
		// 宽度铺满全屏
		params.width = d.getWidth();
		// 设置对话框的参数
		w.setAttributes(params);
	}
	
	private void doPickPhoto() {
	    try{
	    	// The same name is passed as "picname", so the processing activity and
	    	// notifyChangePhoto point at one file.
	    	mFileName = FileUtils.createTempFileName();
			mCurrentPhotoFile = new File(PHOTO_DIR, mFileName);
			Intent intent = new Intent(mContext,ImageProcessingActivity.class);
			intent.setAction("CHOOSE_ALBUM");
			intent.putExtra("picname", mFileName);
			// The activity is started only when the context is a SetActivity; otherwise nothing
			// happens and no toast is shown. Request code 2015 marks the album flow and 2014 the
			// camera flow, matching the cases in notifyChangePhoto.
			if (mContext instanceof SetActivity) {
				((SetActivity) mContext).startActivityForResult(intent,2015);
			} 
		} catch (Exception e){
			T.showShort(mContext, "没有找到相册程序");
		}
	}
	/**
	 * 选择拍照
	 */
	private void doPickPhotoAction() {
		NewPhotoUitl.cameraIsCanUse(mContext, new PermissionManager.PermissionsListener() {
			@Override
			public void onPermissionGranted() {
				String statusY = Environment.getExternalStorageState();
				// Even with permission granted, the camera flow goes on only while external
				// storage reports MEDIA_MOUNTED.
				if (statusY.equals(Environment.MEDIA_MOUNTED)) {
					doTakePhoto();
				} else {
					T.showShort(mContext, "没有可用的存储卡");
				}
			}
			@Override
			public void onPermissionDenied(List<PermissionManager.NoPermission> permissions) {
				super.onPermissionDenied(permissions);
				// This cast assumes the context is an Activity.
				Helper.showGoSettingDlg((Activity) mContext, permissions);
			}
		});
	}
	/**
	 * Reports whether the camera can be opened and its parameters read back and set; any exception
	 * gives false. The camera is released whenever it was opened, so a later open is not blocked
	 * by this probe.
	 */
	public boolean cameraIsCanUse() {
		boolean isCanUse = true;
		Camera mCamera = null;
		try {
			mCamera = Camera.open();
			Camera.Parameters mParameters = mCamera.getParameters();
			mCamera.setParameters(mParameters);
		} catch (Exception e) {
			isCanUse = false;
		}
		if (mCamera != null) {
			try {
				mCamera.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isCanUse;
	}
	
	// 照相获取图片
	protected void doTakePhoto() {
		try {
			mFileName = FileUtils.createTempFileName();
			mCurrentPhotoFile = new File(PHOTO_DIR, mFileName);
			Intent intent = new Intent(mContext,ImageProcessingActivity.class);
			intent.putExtra("picname", mFileName);
			intent.setAction("CHOOSE_CAMERA");
			if (mContext instanceof SetActivity) {
				((SetActivity) mContext).startActivityForResult(intent,2014);
			} 
		} catch (Exception e) {
			T.showShort(mContext, "未找到系统相机程序");
		}
	}
	
	/**
	 * Both cases build a one-element list with function "avatar" and a fresh fileId. They differ
	 * only in the flag given to NewCompressTask: true for the camera case 2014, false for the
	 * album case 2015.
	 */
	private Handler notifyChangePhoto = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 2014:
				if(!StringUtil.isEmpty(mFileName)){
					ArrayList<PicInfo> infos = new ArrayList<PicInfo>();
					String path = new File(PHOTO_DIR,mFileName).getPath();
					PicInfo picInfo = new PicInfo();
					// A new id on each change means progress broadcasts from an earlier upload
					// stop matching fileId.
					fileId = MD5.encode(UUID.randomUUID().toString());
					picInfo.function = "avatar";
					picInfo.setFileId(fileId);
					picInfo.setPath(path);
					picInfo.setPicName(ImageUtils.getPicName(path));
					infos.add(picInfo);
					if(!StringUtil.isEmpty(path)){
						new NewCompressTask(compressFinishHandler,true,infos).execute();
					}else{
					T.showShort(mContext, "更换头像失败");
					}
				}else{
					T.showShort(mContext, "更换头像失败");
				}
				break;
			case 2015:
				if(!StringUtil.isEmpty(mFileName)){
					String path = new File(PHOTO_DIR,mFileName).getPath();
					ArrayList<PicInfo> infos = new ArrayList<PicInfo>();
					PicInfo picInfo = new PicInfo();
					fileId = MD5.encode(UUID.randomUUID().toString());
					picInfo.function = "avatar";
					picInfo.setFileId(fileId);
					picInfo.setPath(path);
					picInfo.setPicName(ImageUtils.getPicName(path));
					infos.add(picInfo);
					if(!StringUtil.isEmpty(path)){
						new NewCompressTask(compressFinishHandler,false,infos).execute();
					}else{
					T.showShort(mContext, "更换头像失败");
					}
				}else{
					T.showShort(mContext, "更换头像失败");
				}
				break;
			}
		}
	};
	
	private Handler compressFinishHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Only what 0 is handled; obj is expected to be the list of compressed PicInfo.
			if (msg.what == 0) {
				try{
					ArrayList<PicInfo> files = (ArrayList<PicInfo>) msg.obj;
					if(files!=null){
						if (files.size() > 0) {
							PicInfo picInfo = files.get(0);
							Bitmap bit = BitmapFactory.decodeFile(picInfo.getPath());
							// The preview and broadcast need a decodable file, but the upload
							// below still starts even when decoding returns null.
							if(bit != null&&circleFace!=null){
								circleFace.setImageBitmap(GetRoundedCornerBitmap(bit));
								Intent broadIntent = new Intent(LOCAL_AVATAR_CHANGE_INTENT_FILTER);
								broadIntent.putExtra("path", picInfo.getPath());
								mContext.sendBroadcast(broadIntent);
							}
						}
						if(files.size()>0){
							Intent startUpload = new Intent(mContext, UploadPicService.class);
							startUpload.putExtra("files", files);
							startUpload.putExtra("function","avatar");
							mContext.startService(startUpload);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
		
	};
	public Handler getNotifyChangePhoto() {
		return notifyChangePhoto;
	}
	/**
	 * Replacing the handler means getNotifyChangePhoto returns the new one, so the 2014 and 2015
	 * cases above are no longer reached through it.
	 */
	public void setNotifyChangePhoto(Handler notifyChangePhoto) {
		this.notifyChangePhoto = notifyChangePhoto;
	}
	@SuppressLint("NewApi")
	public Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		try{
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()));
			final float roundPx = bitmap.getWidth()/2f;
			paint.setAntiAlias(true);
			// Starts from a fully transparent canvas so the corners outside the rounded shape stay
			// clear.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff000000);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			return output;
		}catch(Exception e){
			// 失败时返回原图
		}
		return bitmap;
	}

	/**
	 * Registration is left to the caller through getFileReceiver. Progress defaults to 101, so a
	 * broadcast without it is never taken as finished. At 100 the new server id becomes the user's
	 * headerfileid, the user is saved on BLApp, and the avatar is reloaded from that id at "small"
	 * size.
	 */
	public class FileUploadReceiver extends BroadcastReceiver {

		/**
		 * Private, so instances are created only inside HeadUtils.
		 */
		private FileUploadReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String sid = intent.getStringExtra("id");
			int progress = intent.getIntExtra(
					"progress", 101);
			String newid = intent.getStringExtra("newid");
			if (sid.equals(fileId)) {
				// 上传完成
				if (progress == 100) {
					if(user != null){
						
						user.headerfileid = newid;
						BLApp.getInstance().setSelfUser(user);
						imageWorker.loadImage(0, ImageUtils.buildPicInfo(newid), circleFace, null, "small", null);
					}
				}
			}
		}
	}
	public FileUploadReceiver getFileReceiver() {
		return fileReceiver;
	}
}
