/*
 * Uploads local pictures and videos as a started service that has no binding, and broadcasts each
 * file's progress. onStartCommand registers every PicInfo from the FILES extra, plus a video's
 * thumbnail, in map by file id and starts uploadPicCloud. Each file then moves through handlers:
 * MD5, then an upload-url request, then a FileUpload transfer or a returned id, then a rename,
 * which broadcasts 100. Avatar uploads notify the server before the rename. Failures broadcast
 * 101. Each finished file leaves map, and the service stops once map is empty.
 */
package com.cyvonia.blld.android.company.picture.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.task.GetFileMD5Task;
import com.cyvonia.blld.android.company.picture.task.GetUploadUrlTask;
import com.cyvonia.blld.android.company.picture.task.RenameTask;
import com.cyvonia.blld.android.company.picture.task.RequestGetUploadUrl;
import com.cyvonia.blld.android.company.picture.task.UploadFinishTask;
import com.cyvonia.blld.android.company.picture.utils.ImageUtils;
import com.cyvonia.blld.android.company.transfer.bean.Heads;
import com.cyvonia.blld.android.company.transfer.inf.FileListener;
import com.cyvonia.blld.android.company.transfer.utils.FileUpload;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadPicService extends Service implements JsonConst,ConstantField {
	/**
	 * Action of every progress broadcast; its extras are PROGRESS and "id", plus RECORDID, "newid"
	 * and "isvideothumb" where they apply.
	 */
	public static final String PIC_UPDATE_PROGRESS_FILTER = "pic_update_progress_filter";
	public static final String RECORDID = "recordid";
	public static final String PROGRESS = "progress";
	public static final String NEWNAME="newname";
	public static final String OLDNAME="oldname";
	public static final String FILES="files";
	public static final String TENANT="tenant";
	
	private static final String TAG = "respone uploadImgService";
	public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAIL = 1;
    public static final int STATUS_RUNNING = 2;
	/**
	 * Application instance, set in onStartCommand and used as the Context for UploadFinishTask.
	 */
	private BLApp BLApp = null;// 全局session缓存
	private int picCount;
	private Intent UpdateProgressIntent;
	/**
	 * Pending uploads keyed by file id, with the same id as the value; ids that repeat share one
	 * entry. isCanStopService empties it.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	private ArrayList<String> ids;
	private ExecutorService es = Executors.newSingleThreadExecutor();
	private int uploadSuccessCount = 0;
	/**
	 * Function of the most recent start request; it is copied per file into functions because the
	 * next request overwrites it.
	 */
	private String function;
	// Each file's broadcast and function, from the start request that brought it.
	private HashMap<PicInfo, Intent> progressIntents = new HashMap<PicInfo, Intent>();
	private HashMap<PicInfo, String> functions = new HashMap<PicInfo, String>();
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BLApp = BLApp.getInstance();
		function = intent.getStringExtra("function");
		@SuppressWarnings("unchecked")
		ArrayList<PicInfo> pics = (ArrayList<PicInfo>) intent.getSerializableExtra(FILES);
		//更新进度广播
		UpdateProgressIntent = new Intent(PIC_UPDATE_PROGRESS_FILTER);
		// "chat" requests name ChatReceiver as an explicit component, so the broadcast goes
		// straight to that receiver.
		if(StringUtil.isNotEmpty(function) && "chat".equals(function)){
			//聊天功能的进度广播直接发给聊天接收器
			UpdateProgressIntent.setComponent(new ComponentName("com.cyvonia.blld.android.company", "com.cyvonia.blld.android.company.module.chat.receiver.ChatReceiver"));
		}
		
		if (pics != null && pics.size() > 0) {
			picCount = pics.size();
			for (int i = 0; i < pics.size(); i++) {
				final PicInfo picInfo = pics.get(i);
				// A video's thumbnail is registered and uploaded as a separate file before the
				// video, so the service waits for both. The thumbnail is skipped when it has no
				// local path.
				if(picInfo.mediaType == 1) {//视频文件额外上传视频缩略图
					PicInfo thumbPicInfo = picInfo.getVideoThumbPicInfo();
					if(thumbPicInfo != null && StringUtil.isNotEmpty(thumbPicInfo.getPath())) {
						map.put(thumbPicInfo.getFileId(), thumbPicInfo.getFileId());
						uploadPicCloud(thumbPicInfo);
					}
				}
				
				// Registering in map before starting means a later success or failure always finds
				// the entry to remove.
				map.put(picInfo.getFileId(), picInfo.getFileId());
				uploadPicCloud(picInfo);
				CAMLog.v(TAG, "循环上传文件");
			}
		}
		// With START_NOT_STICKY, a killed process is not restarted, so unfinished uploads are
		// dropped instead of redelivered.
		return START_NOT_STICKY;
	}
	
	/**
	 * Reuses the file's own template: replaceExtras(null) clears the extras of the last send, and
	 * a copy is broadcast so later changes to the template cannot alter a queued broadcast. Values
	 * sent here are 1 at start, 0–99 during transfer and 101 on failure.
	 */
	private void sendUploadProgress(PicInfo picInfo, int progress) {
		Intent UpdateProgressIntent = progressIntents.get(picInfo);
		UpdateProgressIntent.replaceExtras((Bundle) null);
		UpdateProgressIntent.putExtra(PROGRESS, progress);
		UpdateProgressIntent.putExtra("id", picInfo.getFileId());
		if(StringUtil.isNotEmpty(picInfo.recordId)) {
			UpdateProgressIntent.putExtra(RECORDID, picInfo.recordId);
		}
		sendBroadcast(new Intent(UpdateProgressIntent));
	}
	
	/**
	 * Success broadcast with 100, the old id, the server's new id and the thumbnail flag, so
	 * receivers can match the old entry and replace its id.
	 */
	private void uploadSucProgress(PicInfo picInfo, int progress, String newfileid) {
		Intent UpdateProgressIntent = progressIntents.get(picInfo);
		UpdateProgressIntent.replaceExtras((Bundle) null);
		UpdateProgressIntent.putExtra(PROGRESS, progress);
		UpdateProgressIntent.putExtra("id", picInfo.getFileId());
		UpdateProgressIntent.putExtra("newid", newfileid);
		UpdateProgressIntent.putExtra("isvideothumb", picInfo.isVideoThumb);
		if(StringUtil.isNotEmpty(picInfo.recordId)) {
			UpdateProgressIntent.putExtra(RECORDID, picInfo.recordId);
		}
		sendBroadcast(new Intent(UpdateProgressIntent));
	}
	
	/**
	 * 获取重命名之后的路径
	 */
	private String getSucPicPath(String picName) {
		return FileUtils.getImagePath() + File.separator + picName;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * 上传图片到云端
	 */
	private void uploadPicCloud(final PicInfo fileInfo) {
		// PicInfo does not override equals or hashCode, so these maps key on the object itself,
		// and every handler must hold this same instance.
		progressIntents.put(fileInfo, UpdateProgressIntent);
		functions.put(fileInfo, function);
		sendUploadProgress(fileInfo, 1);
		// The MD5 runs on a shared pool, and GetMD5Handler, created here on the service's main
		// thread, receives the result.
		GetFileMD5Task getFileMD5Task = new GetFileMD5Task(fileInfo.getPath(), new GetMD5Handler(fileInfo));
		getFileMD5Task.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), 0);
	}

	private class GetMD5Handler extends Handler{
		private PicInfo picInfo;
		
		public GetMD5Handler(PicInfo picInfo) {
			this.picInfo = picInfo;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 carries the MD5 string in obj; 1 and 2 are failures. A size of -1 means the
			// file could not be read. The function sent with the request is the file's own one if
			// set, as on a video thumbnail, otherwise the one from its start request.
			switch (msg.what) {
			case 0:
				//MD5获取成功,申请上传file的url，并开始上传
				long fileSizes = FileUtils.getFileSizes(picInfo.getPath());
				if(fileSizes != -1 ){
					RequestGetUploadUrl.post(UploadPicService.this, picInfo.getPicName() 
							, (String) msg.obj, fileSizes, StringUtil.isNotEmpty(picInfo.function) ? picInfo.function : functions.get(picInfo) ,new GetUrlHandler(picInfo));
				}else {
					T.showShort(BLApp.getInstance(), "图片文件大小获取失败");
					handlerFail(picInfo);
				}
				break;
			case 1:
				//获取文件信息失败
				CAMLog.v(TAG, "上传图片失败FILE_BEAN_IS_NULL");
				handlerFail(picInfo);
				break;
			case 2:
				//获取MD5失败
				CAMLog.v(TAG, "上传图片失败MD5_IS_NULL");
				handlerFail(picInfo);
				break;
			default:
				break;
			}
		}
	}
	
	private class GetUrlHandler extends Handler{
			private PicInfo picInfo;
			/**
			 * Progress throttle, one per file because each file gets its own GetUrlHandler.
			 */
			private long lastNotifyTime=0;
		
			public GetUrlHandler(PicInfo picInfo) {
				this.picInfo = picInfo;
				ids = new ArrayList<String>();
			}
			
			/**
			 * Built on the thread that creates this GetUrlHandler, so the transfer's success
			 * callback is passed back to that thread before the rename or avatar step.
			 */
			private Handler handler=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case STATUS_SUCCESS:
						String newfileid = (String) msg.obj;
						// Avatar uploads first notify the server through UploadFinishTask, and the
						// rename follows only if that succeeds. Other uploads rename at once, and
						// an empty new id counts as a failure.
						if("avatar".equals(picInfo.function)){
							UploadFinishTask task=new UploadFinishTask(BLApp,new UploadFinishHandler(picInfo,newfileid),null);
	                        task.exe(picInfo.function, newfileid);
						}else if(StringUtil.isNotEmpty(newfileid)){
							updatePicInfo(picInfo, newfileid);							
						}else{
							handlerFail(picInfo);
						}
						break;
					default:
						break;
					}
				}
			};
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// The bundle holds the server's file id, the upload url and the headers. The
				// transfer is registered under the file's old id, and onSuccess and handlerFail
				// remove it by that same id.
				case GetUploadUrlTask.CAN_GET_URL:
					//获取请求上传url成功
					if (msg.obj != null && msg.obj instanceof Bundle) {
						Bundle bundle = (Bundle) msg.obj;
						final String fileid = bundle.getString("extra_fileid");
						String url = bundle.getString("extra_url");
						@SuppressWarnings("unchecked")
						ArrayList<Heads> heads = (ArrayList<Heads>) bundle.getSerializable("extra_heads");
						final String threadId=picInfo.getFileId();
						FileUpload fileUpload = new FileUpload(url, new File(picInfo.getPath()), heads, new FileListener() {
							
							@Override
							public void onSuccess(String s, byte[] bytes) {
								//成功回调
								BLApp.getInstance().getSingleEsRunnableControlInst().removeTask(threadId);
								Message message=new Message();
								message.what=STATUS_SUCCESS;
								message.obj=fileid;
								handler.sendMessage(message);
							}
							
							@Override
							public void onProgress(long transferedBytes, long totalBytes) {
								//进度回调
								int percent = (int) (transferedBytes * 100 / totalBytes);
								CAMLog.v(TAG, percent+"");
								if(System.currentTimeMillis() - lastNotifyTime > 1000 && percent < 100){
									lastNotifyTime = System.currentTimeMillis();
									sendUploadProgress(picInfo, percent);
								}
								
							}
							
							@Override
							public void onFailure(Exception e, String s) {
								//失败回调
								handlerFail(picInfo);
							}
						});
						fileUpload.setThreadId(threadId);
						BLApp.getInstance().getSingleEsRunnableControlInst().addTask(fileUpload);
						BLApp.getInstance().getSingleEsRunnableControlInst().start(threadId);
						
					}
					else {
						//缺少获取上传链接的必要消息参数
						handlerFail(picInfo);
					}
					break;
				// No transfer takes place; the returned file id goes straight to the success path.
				case GetUploadUrlTask.NOT_NEED_GET_URL:
					//直接使用返回的fileid
					if (msg.obj != null && msg.obj instanceof Bundle) {
						Bundle bundle = (Bundle) msg.obj;
						final String fileid = bundle.getString("extra_fileid");
						Message message=new Message();
						message.what=STATUS_SUCCESS;
						message.obj=fileid;
						handler.sendMessage(message);
					}
					else {
						//缺少获取上传链接的必要消息参数
						handlerFail(picInfo);
					}
					break;
				// Marks the file failed, then shows the server's error text if the bundle has one.
				case 101:
					// 请求上传链接失败
					handlerFail(picInfo);
					if(msg.obj!=null && msg.obj instanceof Bundle){
						Bundle bundle=(Bundle) msg.obj;
						String info=bundle.getString("extra_err_info");
						T.showShort(BLApp.getInstance(), "图片请求上传链接失败:"+info);
					}
					break;
				// Besides failing this file, stops the whole service at once, which leaves any
				// other pending files unfinished.
				case 9702:
					handlerFail(picInfo);
					UploadPicService.this.stopSelf();
					break;
				default:
					break;
				}
			}
		}
		

	/**
	 * 上传成功后按新的fileid重命名文件
	 */
	private void updatePicInfo(final PicInfo picInfo, String newId) {
		String renameFile;
		// mediaType 0 gets the image-suffix name; any other value gets the MP4-suffix name.
		if(picInfo.mediaType == 0) {//图片与视频的文件名后缀不同
			renameFile = ImageUtils.getCamSuffixPicName(newId);
		}else {
			renameFile = ImageUtils.getMP4SuffixPicName(newId);
		}
		ArrayList<HashMap<String, String>> nameMapList = getNameMapList(picInfo.getPath(), renameFile);
		// The rename uses the file's rename flag and the function stored for it, not the current
		// request's.
		RenameTask renameTask = new RenameTask(BLApp.getInstance(), new RenameFinishHandler(picInfo, newId), picInfo.isNeedRenameTaskDel, functions.get(picInfo));
		renameTask.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), nameMapList);
	}

	
	/**
	 * Returns either no map or one map, with OLDNAME set to the current path and NEWNAME to the
	 * target under the image folder. It is empty when either name is empty.
	 */
	private ArrayList<HashMap<String, String>> getNameMapList(String oldname,String newname){
		ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String,String>>();
		if(!StringUtil.isEmpty(oldname) && !StringUtil.isEmpty(newname)){
			HashMap<String, String> map = new HashMap<String, String>();	
			map.put(OLDNAME,oldname);
			map.put(NEWNAME,getSucPicPath(newname));
			resultList.add(map);
		}
		return resultList;
	}
	
	private class RenameFinishHandler extends Handler{
		private PicInfo picInfo;
		private String newfileid;
		
		public RenameFinishHandler(PicInfo picInfo, String newfileid) {
			this.picInfo = picInfo;
			this.newfileid = newfileid;
		}
		@Override
		public void handleMessage(Message msg) {
			// 0 broadcasts 100 with the new id and releases the file's map entry, which may stop
			// the service; 1 fails the file.
			switch (msg.what) {
			case 0:
				uploadSucProgress(picInfo,100,newfileid);
				isCanStopService(picInfo.getFileId());
				break;
			case 1:
				CAMLog.v(TAG, "rename failed");
				handlerFail(picInfo);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	private class UploadFinishHandler extends Handler {
		private PicInfo picInfo;
		private String newfileid;

		public UploadFinishHandler(PicInfo picInfo, String newfileid) {
			this.picInfo = picInfo;
			this.newfileid = newfileid;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 0 means the server accepted the avatar, and only then is the file renamed to the new
			// id.
			case 0:
				// 通知成功后重命名文件
				updatePicInfo(picInfo, newfileid);
				break;
			// Shows the server message and fails the file.
			case 101:
				T.showShort(BLApp, (String) msg.obj);
				handlerFail(picInfo);
			default:
				break;
			}
		}
	}
	/**
	 * 上传失败操作
	 */
	private void handlerFail(PicInfo picInfo) {
		// Cancels any running transfer under the old id, broadcasts 101, then releases the map
		// entry, which may stop the service.
		BLApp.getInstance().getSingleEsRunnableControlInst().removeTask(picInfo.getFileId());
		sendUploadProgress(picInfo,101);
		isCanStopService(picInfo.getFileId());
	}
	/**
	 * 是否可以停止服务
	 */
	private void isCanStopService(String threadId) {
		// Removes by old file id and stops the service once no ids remain. Example: a video with a
		// thumbnail adds two ids; the first completion leaves one, and the second empties map and
		// calls stopSelf.
		if(map.size() > 0){
			map.remove(threadId);
		}
		if(map.size() == 0){
			UploadPicService.this.stopSelf();
		}
	}
}
