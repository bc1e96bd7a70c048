/*
 * Uploads the files listed in a start intent. Each file's MD5 is computed on the
 * ThreadUtilUnlimited pool and sent to RequestGetUploadUrl. UrlHandler then either starts a
 * FileUpload to the returned URL or, when the server already holds the file, marks it done at
 * once. The handlers are created on the main thread and run there, and every step reports the
 * file's state through the broadcast intent stored for it in progressIntents. The shared count is
 * raised by each list's size and lowered through isCanStopService once per file that ends, by
 * success, failure or skip, stopping the service at zero.
 */
package com.cyvonia.blld.android.company.file.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.IntentFilterUtil;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.picture.task.GetFileMD5Task;
import com.cyvonia.blld.android.company.picture.task.GetUploadUrlTask;
import com.cyvonia.blld.android.company.picture.task.RequestGetUploadUrl;
import com.cyvonia.blld.android.company.transfer.bean.Heads;
import com.cyvonia.blld.android.company.transfer.inf.FileListener;
import com.cyvonia.blld.android.company.transfer.utils.FileUpload;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 上传文件
 */
public class FileUploadService extends Service implements JsonConst,
		ConstantField, IntentFilterUtil {

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service cannot be bound, so work arrives only through start
		// intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		ArrayList<FileBean> waitUploadFile = (ArrayList<FileBean>) intent
				.getSerializableExtra("files");
		function = intent.getStringExtra("function");
		// A new intent per request, so the setComponent below affects only this request's files,
		// which progressIntents ties to it.
		uploadProgressIntent = new Intent("file_upload_progress_intent_filter");
		
		// With function "chat" this request's broadcasts go only to ChatReceiver; any other value
		// leaves them as implicit broadcasts matched by action.
		if(StringUtil.isNotEmpty(function) && "chat".equals(function)){
			uploadProgressIntent.setComponent(new ComponentName("com.cyvonia.blld.android.company", "com.cyvonia.blld.android.company.module.chat.receiver.ChatReceiver"));
		}
		if (waitUploadFile != null) {
			// Raised by the whole list before any file starts; an empty or missing list adds
			// nothing and runs no stop check.
			count = count + waitUploadFile.size(); 
			for (int i = 0; i < waitUploadFile.size(); i++) {
				FileBean uploadFile = waitUploadFile.get(i);
				// Stored before the first broadcast, because sendFileUploadProgressBroad looks the
				// intent up here and needs the entry.
				progressIntents.put(uploadFile, uploadProgressIntent);
				// Status 1 goes out before hashing starts; a file without a path fails at once
				// with status 3 and is counted as done.
				uploadFile.setStatus(1);
				sendFileUploadProgressBroad(uploadFile);
				
				if (waitUploadFile != null && !StringUtil.isEmpty(uploadFile.getPath())) {
					new GetFileMD5Task(uploadFile, new FileMD5Handler(uploadFile)).executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), 0);
				} else {
					handlerFail(uploadFile, 3);
				}
			}
		}
		
		// The system redelivers this intent if the process is killed before stopSelf runs.
		return START_REDELIVER_INTENT;
	}
	

	/**
	 * 停止服务
	 */
	 private void isCanStopService() {
		// Runs once per file that ends; count never goes below zero, and stopSelf runs whenever it
		// is zero.
		if(count > 0){
			count --;
		}
		if(count == 0){
			stopSelf();
		}
	}
	
	
	 /**
	  * Created on the main thread without a looper argument, so it binds to the main looper and
	  * receives there the hash the task sends back.
	  */
	 private class FileMD5Handler extends Handler {

		 	private FileBean waitUploadFile;
		 	// The function of the start request that brought this file, not of a later one.
		 	private final String function = FileUploadService.this.function;
		 
		 	public FileMD5Handler(FileBean waitUploadFile) {

			 	this.waitUploadFile = waitUploadFile;
		 	}

			@Override
			public void handleMessage(Message msg) {
				
				// No message, or an empty hash, fails the file with status 3 instead of asking for
				// an upload URL.
				if(msg != null){
					String md5 = (String) msg.obj;
					if (!StringUtil.isEmpty(md5)) {
						// Sends name, hash, size and this file's function; the reply goes to a new
						// UrlHandler for the same file.
						RequestGetUploadUrl.post(FileUploadService.this,
								waitUploadFile.getName(), md5,
								waitUploadFile.getSize(), function, new UrlHandler(waitUploadFile));
					} else{
						handlerFail(waitUploadFile, 3);
					}
				} else {
					handlerFail(waitUploadFile, 3);
				}
			}
	 }
	
	private class UrlHandler extends Handler {
		private FileBean waitUploadFile = null;

		public UrlHandler(FileBean waitUploadFile) {
			this.waitUploadFile = waitUploadFile;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only the four listed codes act; any other code is ignored, and the file stays
			// pending in count.
			switch (msg.what) {
			// 上传请求成功
			case GetUploadUrlTask.CAN_GET_URL:
				// The Bundle carries extra_fileid, extra_url and extra_heads; a missing or
				// non-Bundle object fails the file.
				if (msg.obj != null && msg.obj instanceof Bundle) {
					Bundle bundle = (Bundle) msg.obj;
					String fileId = bundle.getString("extra_fileid");
					String url = bundle.getString("extra_url");
					ArrayList<Heads> heads = (ArrayList<Heads>) bundle
							.getSerializable("extra_heads");
					fileUploadStart(waitUploadFile, url, new File(waitUploadFile.getPath()),waitUploadFile.getName(), heads, fileId);
				
				} else {
					handlerFail(waitUploadFile, 3);
				}
				break;
			// 服务端已有该文件,无需上传
			case GetUploadUrlTask.NOT_NEED_GET_URL:
				if(msg.obj != null && msg.obj instanceof Bundle){
					Bundle bundle = (Bundle) msg.obj;
					String fileId = bundle.getString("extra_fileid");
					// Same end state as a finished upload: progress 100, status 2, and the server
					// id set as both ossid and id, with the old id sent as fileid.
					waitUploadFile.setProgress(100);
					waitUploadFile.setStatus(2);
					waitUploadFile.setOssid(fileId);
					String tmp = waitUploadFile.getId();
					waitUploadFile.setId(fileId);
					sendFileUploadProgressBroad(waitUploadFile, tmp);
					isCanStopService();
				}else{
					handlerFail(waitUploadFile, 3);
				}
				break;
			// 请求失败
			case 101:
				handlerFail(waitUploadFile, 3);
				break;
			// 请求不合法
			case 9702:
				handlerFail(waitUploadFile, 3);
				// After failing and counting the file, the service stops outright, even if other
				// files are still pending.
				stopSelf();
				break;
			}

		}

		/**
		 * 上传文件
		 * 
		 * @param uploadFile
		 * @param url
		 * @param file
		 * @param fileName
		 * @param heads
		 * @param fileid
		 */
		private void fileUploadStart(final FileBean uploadFile, String url,
				File file,String fileName, ArrayList<Heads> heads, final String fileid) {
			// The file's current id, before the server id replaces it, becomes the runnable id; an
			// empty id fails the file below instead of starting it.
			uploadFile.setRunnableId(uploadFile.getId());
			FileUpload fu = new FileUpload(url, file, heads, new FileListener() {
				
				int progress = 0;
				long startSec = System.currentTimeMillis();
				
				@Override
				public void onSuccess(String msg, byte[] b) {
					BLApp.getInstance().getSimpleFileRunnableControlInst().removeTask(uploadFile.getRunnableId());
					uploadFile.setProgress(100);
					uploadFile.setStatus(2);
					uploadFile.setOssid(fileid);
					// id switches to the server's fileid only after removeTask has used the
					// runnable id, which still holds the old id.
					String tmp = uploadFile.getId();
					uploadFile.setId(fileid);
					sendFileUploadProgressBroad(uploadFile, tmp);
					isCanStopService();
				}

				@Override
				public void onProgress(long totalLength, long totalSize) {
					// At most one progress broadcast per 1000 ms; e.g. 512,000 of 2,048,000 bytes
					// reports 25.
					if (System.currentTimeMillis() - startSec > 1000L) {
						progress = (int) (totalLength * 100L / totalSize);
						uploadFile.setStatus(1);
						uploadFile.setProgress(progress);
						startSec = System.currentTimeMillis();
						sendFileUploadProgressBroad(uploadFile);
					}
				}

				@Override
				public void onFailure(Exception e, String msg) {
					BLApp.getInstance().getSimpleFileRunnableControlInst().removeTask(uploadFile.getRunnableId());
					uploadFile.setStatus(3);
					// An InterruptedIOException turns status 3 into 7, and the toast text below
					// chooses cancel or failure from that status.
					if (e != null && e instanceof InterruptedIOException) {
						uploadFile.setStatus(7);
					}
					sendFileUploadProgressBroad(uploadFile);
					String info = uploadFile.getStatus() == 7 ? "文件“"+uploadFile.getName()+"”取消上传" : "文件“"+uploadFile.getName()+"”上传失败";
					// The toast goes through ToastHandler on the main looper, so it is shown there
					// whichever thread calls onFailure.
					ToastHandler handler = new ToastHandler();
					Message toastMsg = new Message();
					toastMsg.obj = info;
					handler.sendMessage(toastMsg);
					isCanStopService();
				}
			});
			if(!StringUtil.isEmpty(uploadFile.getRunnableId())){
				fu.setThreadId(uploadFile.getRunnableId());
				BLApp.getInstance().getSimpleFileRunnableControlInst().addTask(fu);
				BLApp.getInstance().getSimpleFileRunnableControlInst().start(uploadFile.getRunnableId());
			} else {
				handlerFail(uploadFile, 3);
			}
		}
	} 
	
	 /**
	    * 处理toast
		  */
	 private class ToastHandler extends Handler {

		 public ToastHandler() {
			 // Bound to the main looper explicitly, while the other handlers take the looper of
			 // the thread that creates them.
			 super(getMainLooper());
		 }

			@Override
			public void handleMessage(Message msg) {
				if(msg != null){
					String content = (String) msg.obj;
					if (!StringUtil.isEmpty(content)) {
						T.showLong(BLApp.getInstance(), content);
					}
				}
			}

	 }
	
	
	
	 
	 /**
	  * 处理失败结果
	  * @param fileBean
	  * @param status
	  */
	 private void handlerFail(FileBean fileBean, int status){
		// A null bean still counts as one ended file; otherwise the status is set and broadcast,
		// and a failure toast is shown.
		if (fileBean != null) {
			fileBean.setStatus(status);
			sendFileUploadProgressBroad(fileBean);
			String info = "文件“"+fileBean.getName()+"”上传失败";
			T.showLong(BLApp.getInstance(),  info);
		}
		isCanStopService();
	 }
	 
	 
	 
	 private void sendFileUploadProgressBroad(FileBean uploadFile)
	 {
		 // Needs the entry made in onStartCommand; removing fileid keeps an id from an earlier
		 // two-argument call off later broadcasts for the same file.
		 Intent uploadProgressIntent = progressIntents.get(uploadFile);
		 uploadProgressIntent.removeExtra("fileid");
		 uploadProgressIntent.putExtra("extra_file_bean", uploadFile);
		 sendBroadcast(new Intent(uploadProgressIntent));
	 }
	 
	 /** The old id goes out as "fileid"; the one-argument form removes it again. */
	 private void sendFileUploadProgressBroad(FileBean uploadFile, String fileid)
	 {
		 Intent uploadProgressIntent = progressIntents.get(uploadFile);
		 uploadProgressIntent.putExtra("extra_file_bean", uploadFile);
		 uploadProgressIntent.putExtra("fileid", fileid);
		 sendBroadcast(new Intent(uploadProgressIntent));
	 }
	 
	 
	 
	 
	
	//广播
	private Intent uploadProgressIntent;
	// Each file's broadcast, built by the start request that brought it.
	private final HashMap<FileBean, Intent> progressIntents = new HashMap<>();
	//上传请求
	private String function;
	//任务数
	private int	count = 0;
}
