/*
 * Uploads the voice recordings listed in a start intent through the same steps as the file upload.
 * Each recording is hashed on the ThreadUtilUnlimited pool, RequestGetUploadUrl is asked for an
 * upload URL, and then a FileUpload runs or the server's existing copy is accepted. Every report
 * goes out on one shared intent, always addressed to ChatReceiver and carrying the VoiceBean. The
 * count field collects each list's size and loses one per recording that ends, whether it
 * succeeds, fails or is skipped, and the service stops itself at zero.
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
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.company.picture.task.GetFileMD5Task;
import com.cyvonia.blld.android.company.picture.task.GetUploadUrlTask;
import com.cyvonia.blld.android.company.picture.task.RequestGetUploadUrl;
import com.cyvonia.blld.android.company.transfer.bean.Heads;
import com.cyvonia.blld.android.company.transfer.inf.FileListener;
import com.cyvonia.blld.android.company.transfer.utils.FileUpload;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;

import java.io.File;
import java.util.ArrayList;

/**
 * 语音上传
 */
public class VoiceUploadService extends Service implements JsonConst,
		ConstantField, IntentFilterUtil {

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service cannot be bound, so work arrives only through start
		// intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		ArrayList<VoiceBean> waitUploadFile = (ArrayList<VoiceBean>) intent
				.getSerializableExtra("files");
		function = intent.getStringExtra("function");
		// One intent for the whole service, replaced on each start request and always aimed at
		// ChatReceiver, so reports for earlier requests go out on the newest intent.
		uploadProgressIntent = new Intent("voice_upload_progress_intent_filter");
		uploadProgressIntent.setComponent(new ComponentName("com.cyvonia.blld.android.company", "com.cyvonia.blld.android.company.module.chat.receiver.ChatReceiver"));
		if (waitUploadFile != null) {
			// Raised by the whole list before any recording starts; an empty or missing list adds
			// nothing and runs no stop check.
			count = count + waitUploadFile.size(); 
			for (int i = 0; i < waitUploadFile.size(); i++) {
				VoiceBean uploadFile = waitUploadFile.get(i);
				// Status 1 is broadcast first; a recording with no path fails at once with status
				// 3 and is counted as done.
				uploadFile.status = 1;
				sendFileUploadProgressBroad(uploadFile);
				
				if (waitUploadFile != null && !StringUtil.isEmpty(uploadFile.path)) {
					// The hash is computed from the path on the pool; FileMD5Handler, created here
					// on the main thread, receives it there.
					new GetFileMD5Task(uploadFile.path, new FileMD5Handler(uploadFile)).executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), 0);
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
		// Runs once per recording that ends; count never goes below zero, and stopSelf runs
		// whenever it is zero.
		if(count > 0){
			count --;
		}
		if(count == 0){
			stopSelf();
		}
	}
	
	
	 private class FileMD5Handler extends Handler {

		 	private VoiceBean waitUploadFile;
		 
		 	public FileMD5Handler(VoiceBean waitUploadFile) {

			 	this.waitUploadFile = waitUploadFile;
		 	}

			@Override
			public void handleMessage(Message msg) {
				
				if(msg != null){
					String md5 = (String) msg.obj;
					if (!StringUtil.isEmpty(md5)) {
						// The size is read from the file at this moment, and function is the
						// service field as it stands when the hash arrives.
						RequestGetUploadUrl.post(VoiceUploadService.this,
								waitUploadFile.name, md5,
								FileUtils.getFileSizes(waitUploadFile.path), function, new UrlHandler(waitUploadFile));
					} else{
						handlerFail(waitUploadFile, 3);
					}
				} else {
					handlerFail(waitUploadFile, 3);
				}
			}
	 }
	
	private class UrlHandler extends Handler {
		private VoiceBean waitUploadFile = null;

		public UrlHandler(VoiceBean waitUploadFile) {
			this.waitUploadFile = waitUploadFile;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes other than the four below are ignored and leave the recording counted as
			// pending.
			switch (msg.what) {
			// 上传请求成功
			case GetUploadUrlTask.CAN_GET_URL:
				if (msg.obj != null && msg.obj instanceof Bundle) {
					Bundle bundle = (Bundle) msg.obj;
					String fileId = bundle.getString("extra_fileid");
					String url = bundle.getString("extra_url");
					ArrayList<Heads> heads = (ArrayList<Heads>) bundle
							.getSerializable("extra_heads");
					fileUploadStart(waitUploadFile, url, new File(waitUploadFile.path), heads, fileId);
				
				} else {
					handlerFail(waitUploadFile, 3);
				}
				break;
			// 服务端已有该文件,无需上传
			case GetUploadUrlTask.NOT_NEED_GET_URL:
				if(msg.obj != null && msg.obj instanceof Bundle){
					Bundle bundle = (Bundle) msg.obj;
					String fileId = bundle.getString("extra_fileid");
					// The server already holds the recording: progress 100, status 2, and fileId
					// becomes the server's id while the old one is sent as fileid.
					waitUploadFile.progress=100;
					waitUploadFile.status = 2;
					String tmp = waitUploadFile.fileId;
					waitUploadFile.fileId = fileId;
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
				// Stops the whole service after counting this recording, even if others are still
				// pending.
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
		 * @param heads
		 * @param fileid
		 */
		private void fileUploadStart(final VoiceBean uploadFile, String url,
				File file, ArrayList<Heads> heads, final String fileid) {
			
			FileUpload fu = new FileUpload(url, file, heads, new FileListener() {
				
				int progress = 0;
				long startSec = System.currentTimeMillis();
				
				@Override
				public void onSuccess(String msg, byte[] b) {
					// Tasks are keyed by recordId, the same id that fileUploadStart gives the task
					// through setThreadId.
					BLApp.getInstance().getSimpleFileRunnableControlInst().removeTask(uploadFile.recordId);
					uploadFile.progress=100;
					uploadFile.status = 2;
					String tmp = uploadFile.fileId;
					uploadFile.fileId = fileid;
					sendFileUploadProgressBroad(uploadFile, tmp);
					isCanStopService();
				}

				@Override
				public void onProgress(long totalLength, long totalSize) {
					// Progress is broadcast at most once per 1000 ms; e.g. 40,000 of 160,000 bytes
					// gives 25.
					if (System.currentTimeMillis() - startSec > 1000L) {
						progress = (int) (totalLength * 100L / totalSize);
						uploadFile.status = 1;
						uploadFile.progress = progress;
						startSec = System.currentTimeMillis();
						sendFileUploadProgressBroad(uploadFile);
					}
				}

				@Override
				public void onFailure(Exception e, String msg) {
					BLApp.getInstance().getSimpleFileRunnableControlInst().removeTask(uploadFile.recordId);
					// Every failure here, including a cancel, ends with status 3 and no toast.
					uploadFile.status = 3;
					sendFileUploadProgressBroad(uploadFile);
					isCanStopService();
				}
			});
			// Without a recordId the upload is not started, and the recording fails with status 3.
			if(!StringUtil.isEmpty(uploadFile.recordId)){
				fu.setThreadId(uploadFile.recordId);
				BLApp.getInstance().getSimpleFileRunnableControlInst().addTask(fu);
				BLApp.getInstance().getSimpleFileRunnableControlInst().start(uploadFile.recordId);
			} else {
				handlerFail(uploadFile, 3);
			}
		}
	} 
	 
	 
	 /**
	  * 处理失败结果
	  * @param voiceBean
	  * @param status
	  */
	 private void handlerFail(VoiceBean voiceBean, int status){
		// A null bean still counts as ended; otherwise the status is broadcast and a fixed voice
		// failure toast is shown.
		if (voiceBean != null) {
			voiceBean.status = status;
			sendFileUploadProgressBroad(voiceBean);
			String info = "语音上传失败";
			T.showLong(BLApp.getInstance(),  info);
		}
		isCanStopService();
	 }
	 
	 
	 private void sendFileUploadProgressBroad(VoiceBean uploadFile)
	 {
		 uploadProgressIntent.putExtra("extra_file_bean", uploadFile);
		 // The copy passed to sendBroadcast fixes this bean's extras, since the shared intent is
		 // changed again on the next call.
		 sendBroadcast(new Intent(uploadProgressIntent));
	 }
	 
	 private void sendFileUploadProgressBroad(VoiceBean uploadFile, String fileid)
	 {
		 // Used for finished states: fileid carries the id the recording had before the server's
		 // id replaced it.
		 uploadProgressIntent.putExtra("extra_file_bean", uploadFile);
		 uploadProgressIntent.putExtra("fileid", fileid);
		 sendBroadcast(new Intent(uploadProgressIntent));
	 }
	 
	//广播
	private Intent uploadProgressIntent;
	//上传请求
	private String function;
	//任务数
	private int	count = 0;
}
