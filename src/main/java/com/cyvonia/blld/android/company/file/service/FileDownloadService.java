/*
 * Downloads the files listed in a start intent and reports each file's state by broadcast. A file
 * that carries a URL goes straight to fileDownloadStart. A file with only an id first asks
 * DocumentHttp for a URL, and UrlHandler takes that reply on the main looper before starting the
 * same download path. Each DownFile task is registered with the app's download runnable control
 * under the file's runnable id and removed again when it ends. The count field is shared by all
 * start requests: each request adds its list size, each file that finishes, fails or is skipped
 * takes one off through isCanStopService, and the service stops itself at zero.
 */
package com.cyvonia.blld.android.company.file.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.IntentFilterUtil;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.task.DocumentHttp;
import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.transfer.bean.Heads;
import com.cyvonia.blld.android.company.transfer.inf.FileListener;
import com.cyvonia.blld.android.company.transfer.utils.DownFile;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.JSONParseHelper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 文件下载服务 */
public class FileDownloadService extends Service implements JsonConst,
		ConstantField, IntentFilterUtil {
	//每1秒更新一次
	public static final int INTERVAL = 1000;
	/**
	 * Files still pending across all start requests; only onStartCommand raises it and only
	 * isCanStopService lowers it, never below zero.
	 */
	private int	count = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, so work arrives only through start
		// intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new intent per start request, shared from then on by every file's progress report,
		// including files from earlier requests still running.
		downloadProgressIntent = new Intent("file_download_progress_intent_filter");
		
		// A missing list adds nothing to count and runs no stop check, so the service keeps
		// running after such a request.
		ArrayList<FileBean> waitDownloadFile = (ArrayList<FileBean>) intent.getSerializableExtra("waitDownloadFile");
		if (waitDownloadFile != null) {
			// Raised by the whole list before any file starts, so each file's later call to
			// isCanStopService has a slot to take.
			count = count + waitDownloadFile.size(); 
			for (int i = 0; i < waitDownloadFile.size(); i++) {
				FileBean downloadFile = waitDownloadFile.get(i);
				// With no URL and an id, the URL is fetched first, keyed by ossid rather than id;
				// with neither, the file is just counted as done.
				if(StringUtil.isEmpty(downloadFile.getUrl()))
				{
					if(!StringUtil.isEmpty(downloadFile.getId())){
						DocumentHttp.post(this,new UrlHandler(downloadFile),downloadFile.getOssid());
					} else {
						isCanStopService();
					}
				}
				else
				{
					fileDownloadStart(downloadFile, downloadFile.getUrl(),
							new ArrayList<Heads>(), downloadFile.getName());
				}
			}
		}
		// Android restarts the service and redelivers this intent if the process dies before
		// stopSelf.
		return START_REDELIVER_INTENT;
	}
	
	/** 开启文件下载
	 * @param downloadFile 下载的文件
	 * @param url 文件下载的url
	 * @param heads 传输头文件信息
	 * @param name 文件名
	 */
	private void fileDownloadStart(final FileBean downloadFile, String url,
			ArrayList<Heads> heads,String name) {
		String downloadName = name;
		// With an ossid the saved name comes from FileUtils.getFileNameByOssid; otherwise the
		// given name is used as is.
		if(!StringUtil.isEmpty(downloadFile.getOssid())) {
			downloadName = FileUtils.getFileNameByOssid(downloadFile.getOssid(), name);
		}
		// Each callback updates the shared FileBean and rebroadcasts it; success and failure also
		// remove the task and count the file as done.
		DownFile df = new DownFile(url, downloadName, heads, new FileListener() {

			int progress = 0;
			// Time of the last progress broadcast, set at listener creation, so even the first
			// report waits a full INTERVAL.
			long startSec = System.currentTimeMillis();
			
			@Override
			public void onSuccess(String msg, byte[] b) {

				BLApp.getInstance().getDownFileRunnableControlInst()
						.removeTask(downloadFile.getRunnableId());
				downloadFile.setStatus(4);
				downloadFile.setProgress(100);
				sendFileDownloadProgressBroad(downloadFile);
				isCanStopService();
			}

			/**距上次刷新不超过INTERVAL时不发广播进行页面刷新*/
			@Override
			public void onProgress(long totalLength, long totalSize) {
				if (System.currentTimeMillis() - startSec <= INTERVAL) {
					return;
				}
				CAMLog.v("respone", "byteCount" + totalLength
						+ " totalSize=" + totalSize);

				// Percentage by integer division in long before the int cast, e.g. 3,000,000 of
				// 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
				progress = (int) (totalLength * 100L / totalSize);
				downloadFile.setStatus(12);
				downloadFile.setProgress(progress);
				sendFileDownloadProgressBroad(downloadFile);
				startSec = System.currentTimeMillis();
			}

			@Override
			public void onFailure(Exception error, String msg) {

				// Status 9 by default; an InterruptedIOException, logged as a user cancel,
				// switches to status 8 and deletes the partial file at the bean's path.
				downloadFile.setStatus(9);
				if (error != null && error instanceof InterruptedIOException) {
					CAMLog.v("respone", "主动取消");
					downloadFile.setStatus(8);
					delFile(downloadFile);
				}
				sendFileDownloadProgressBroad(downloadFile);
				BLApp.getInstance().getDownFileRunnableControlInst()
						.removeTask(downloadFile.getRunnableId());
				isCanStopService();
			}
		});
		// The same runnable id is given to the task here, passed to start, and later passed to
		// removeTask in the callbacks, so all three must match.
		df.setThreadID(downloadFile.getRunnableId());
		BLApp.getInstance().getDownFileRunnableControlInst().addTask(df);
		BLApp.getInstance().getDownFileRunnableControlInst()
				.start(downloadFile.getRunnableId());
	}

	/** 删除文件 */
	private void delFile(FileBean downloadFile) {
		// Nothing happens when the path is empty or no file exists there; the result of delete is
		// not checked.
		if (!StringUtil.isEmpty(downloadFile.getPath())) {
			File file = new File(downloadFile.getPath());
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	 private void isCanStopService() {
		// Called once per file that ends, by success, failure or skip; stopSelf runs each time
		// count is zero, including when it already was.
		if(count > 0){
			count --;
		}
		if(count == 0){
			stopSelf();
		}
	}
	
	private void sendFileDownloadProgressBroad(FileBean downloadFile){
		// Extras overwrite the previous file's values on the shared intent, and the copy handed to
		// sendBroadcast keeps this broadcast unaffected by later changes.
		downloadProgressIntent.putExtra("extra_file_bean", downloadFile);
		downloadProgressIntent.putExtra("broadcast_direction", 1);
		sendBroadcast(new Intent(downloadProgressIntent));
	}
	
	private class UrlHandler extends Handler {
		private FileBean downloadFile = null;

		public UrlHandler(FileBean downloadFile) {
			// Bound to the main looper, so handleMessage, and any download it starts, runs on the
			// main thread.
			super(getMainLooper());
			this.downloadFile = downloadFile;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject json = (JSONObject) msg.obj;
			// A missing reply broadcasts status 9 and counts the file as finished through
			// isCanStopService.
			if (msg == null || msg.obj == null) {
				if (downloadFile != null && !StringUtil.isEmpty(downloadFile.getName())) {
					downloadFile.setStatus(9);
					sendFileDownloadProgressBroad(downloadFile);
				}
				isCanStopService();
			} 
			else if (json != null) {
				// An accepted reply gives the url and optional heads; a rejected one shows the
				// server's explanation, if any, and then a failure toast.
				if (Helper.check(json)) {
					String url = json.optString("url");
					JSONArray headsJson = json.optJSONArray("heads");
					if (!StringUtil.isEmpty(url)) {
						// heads stays null when the reply has no heads array, and that null is
						// passed on to DownFile.
						ArrayList<Heads> heads = null;
						if(headsJson!=null)
							heads = JSONParseHelper.getHeads(headsJson);
						if(downloadFile != null && !StringUtil.isEmpty(downloadFile.getName())) 
							fileDownloadStart(downloadFile, url, heads, downloadFile.getName());
						else
							isCanStopService();
					} else {
						// Without a URL the file is still broadcast, but it gets status 9 and the
						// toast only when it has a name.
						if(downloadFile != null) {
							if(!StringUtil.isEmpty(downloadFile.getName()))
							{
								T.showLong(BLApp.getInstance(), "文件“" + downloadFile.getName() + "”下载失败");
								downloadFile.setStatus(9);
							}
							sendFileDownloadProgressBroad(downloadFile);
						}
						isCanStopService();
					}
				} else {
					String explanation = json.optString("explanation");
					if (!StringUtil.isEmpty(explanation)) {
						T.showShort(BLApp.getInstance(), explanation);
					}

					if(downloadFile != null && !StringUtil.isEmpty(this.downloadFile.getName())) {
						T.showShort(BLApp.getInstance(), "文件“" + this.downloadFile.getName() + "”下载失败");
						downloadFile.setStatus(9);
						sendFileDownloadProgressBroad(downloadFile);
					}
					isCanStopService();
				}
			}
		}
	}
	
	//广播
	private Intent downloadProgressIntent;
}
