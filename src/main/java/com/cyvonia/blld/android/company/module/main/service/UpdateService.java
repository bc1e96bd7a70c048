/*
 * Downloads an APK from the start intent's "apkurl" extra, shows progress in a custom notification
 * and broadcasts the percentage, then opens the system package installer. onStartCommand picks the
 * target directory, builds the notification and starts a worker thread running UpdateRunnable. The
 * worker streams the file through downloadUpdateFile and posts DOWNLOAD_COMPLETE or DOWNLOAD_FAIL
 * to updateHandler, which updates the notification, starts installation and stops the service. The
 * notification title color is guessed by inflating a platform notification with placeholder texts
 * and reading the colors of those text views.
 */
package com.cyvonia.blld.android.company.module.main.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;

public class UpdateService extends Service {

	/**
	 * 通知栏Notification的定义：
	 * 更新更新apk文件存放路径，字符串常量
	 * 更新apk文件名称，字符串常量
	 * 下载Handler发送消息的类型标记，
	 */
	public final static String savePath = "/blld/";
	/**
	 * The APK name is fixed, so each download overwrites the same file in updateDir.
	 */
	public final static String APK_NAME = "blld_customer.apk";
	public final static int DOWNLOAD_COMPLETE = 0;
	public final static int DOWNLOAD_FAIL = 1;
	public final static String PROGRESS = "progress";
	public final static String UPDATE_FILTER = "update_filter";

	private BLApp app;

	/**
	 * Placeholder texts put into a platform notification so that fetchNotificationTextColorByText
	 * can find the matching TextViews by their text.
	 */
	private String fakeContentTitle = "fakeContentTitle";
	private String fakeContentText = "fakeContentText";
	private final int DEFAULT_LIGHT_CONTENT_TITLE_COLOR = 0xFFFFFFFF;
	private final int DEFAULT_LIGHT_CONTENT_TEXT_COLOR = 0xFF999999;
	private final int DEFAULT_DARK_CONTENT_TITLE_COLOR = 0xFF000000;
	private final int DEFAULT_DARK_CONTENT_TEXT_COLOR = 0xFF666666;
	/**
	 * Filled by checkAndGuessColor; 0 marks a color that was not found yet.
	 */
	private int contentTitleColor = 0;//0 is invalid
	private int contentTextColor = 0;//0 is invalid

	private static final int INVALID_COLOR = 0;
	
	/**
	 * 文件目录
	 */
	private File updateDir = null;
	/**
	 * 更新文件
	 */
	private File updateFile = null;
	/**
	 * 更新通知栏管理
	 */
	private NotificationManager updateNotificationManager = null;
	/**
	 * 更新通知栏
	 */
	private Notification updateNotification = null;
	/**
	 * 更新通知，挂起通知
	 */
	private PendingIntent updatePendingIntent = null;
	private String apkUrl;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		app = (BLApp)getApplication();
		// The intent is dereferenced directly; START_NOT_STICKY below keeps the system from
		// restarting the service with a null intent.
		apkUrl = intent.getStringExtra("apkurl");
		// 判断SD卡是否存在，并且是否具有读写权限
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) ) {
			// 获得存储卡的路径
			updateDir = new File(Environment.getExternalStorageDirectory(),
					savePath);
		}else {
			updateDir = getFilesDir();
		}
		updateFile = new File(updateDir.getPath(), APK_NAME);

		updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O on, notifications need a channel; it is created once with low importance
		// and reused on later starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (updateNotificationManager.getNotificationChannel("blldcom_channelid") == null) {
				NotificationChannel channel = new NotificationChannel("blldcom_channelid",
						"blldcom_channelname", NotificationManager.IMPORTANCE_LOW);
				updateNotificationManager.createNotificationChannel(channel);
			}
		}
		updateNotification = new NotificationCompat.Builder(UpdateService.this, "blldcom_channelid")
				.build();
		Intent updateIntent = new Intent();
		updatePendingIntent = PendingIntent.getActivity(this, 0,
				updateIntent, 0);
		updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		updateNotification.contentIntent = updatePendingIntent;

		// The custom layout holds a progress bar, percent text and a title whose color comes from
		// getNotificationColor to match this device's notification text.
		RemoteViews contentview = new RemoteViews(getPackageName(), R.layout.notification_lyaout);
		contentview.setTextColor(R.id.notification_title, getNotificationColor(this));
		updateNotification.contentView = contentview;
		updateNotification.contentView.setProgressBar(R.id.update_notification_progressbar, 100, 0, false);
		updateNotification.contentView.setTextViewText(R.id.update_notification_progresstext, "0%");
		updateNotification.icon = R.drawable.ic_launcher;
		String appName = getResources().getString(R.string.app_name);
		updateNotification.tickerText = appName + "更新开始下载";
		// Notification id 0 is reused by every later update, so each notify replaces this one.
		updateNotificationManager.notify(0, updateNotification);
		// 开启一个新的子线程，开始下载
		Thread thread = new Thread(new UpdateRunnable());
		thread.start();
		// If the process is killed, the service is not restarted and the download is not resumed.
		return START_NOT_STICKY;
	}
	
	/**
	 * 更新UI线程
	 */
	private Handler updateHandler = new Handler() {

		// The handler was created with the service on the main thread, so these notification and
		// activity calls run there and not on the download thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				Uri uri = Uri.parse("file://" + updateFile.toString());
				// chmod 644 makes the file readable by other apps; a failed chmod is only logged
				// and installation still goes ahead.
				String cmd = "chmod 644 " + updateFile.getPath();
				Process process = null;
				try {
					process = Runtime.getRuntime().exec(cmd);
					process.waitFor();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (process != null) {
						process.destroy();
					}
				}
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= 24 ) {
					Uri apkURI = FileProvider.getUriForFile(getApplicationContext(),"com.cyvonia.blld.android.company.fileprovider",updateFile);
					installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					installIntent.setDataAndType(apkURI, "application/vnd.android.package-archive");

				}else{
					installIntent.setDataAndType(Uri.parse("file://" + updateFile.toString()),"application/vnd.android.package-archive");
				}
				updatePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, installIntent, 0);
				updateNotification.defaults |= Notification.DEFAULT_VIBRATE;// 振动提醒
				updateNotification.contentIntent = updatePendingIntent;
				updateNotification.contentView.setViewVisibility(
						R.id.update_notification_progressblock, View.GONE);
				updateNotification.contentView.setTextViewText(
						R.id.update_notification_progresstext, "更新下载完成！");

				String appName = getResources().getString(R.string.app_name);
				updateNotification.tickerText = appName + "更新下载完成";
				updateNotificationManager.notify(0, updateNotification);

				// The notification is removed, and installApk then opens the installer directly
				// rather than waiting for a tap.
				updateNotificationManager.cancel(0);
				installApk();	

				// 停止服务
				stopSelf();
				break;

			// On failure the progress block is hidden and the error text stays in the
			// notification.
			case DOWNLOAD_FAIL:
				// 下载失败
				updatePendingIntent = PendingIntent.getActivity(
						UpdateService.this, 0, new Intent(), 0);
				updateNotification.contentIntent = updatePendingIntent;
				updateNotification.contentView.setViewVisibility(
						R.id.update_notification_progressblock, View.GONE);
				updateNotification.contentView.setTextViewText(
						R.id.update_notification_progresstext, "网络异常，下载失败！");
				updateNotificationManager.notify(0, updateNotification);
				stopSelf();
				break;

			default:
				stopSelf();
				break;
			}
		}

	};

	/**
	 * 下载线程处理
	 */
	private class UpdateRunnable implements Runnable {
		/**
		 * The message is obtained once when the runnable is built and sent once: what is set to
		 * COMPLETE first and switched to FAIL in the catch.
		 */
		Message message = updateHandler.obtainMessage();

		public void run() {
			BLApp.getInstance().isDownloadingApk = true;
			message.what = DOWNLOAD_COMPLETE;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				// A zero-byte download counts as a failure, because the exception thrown below
				// lands in the same catch as network errors. A final broadcast of 100 is sent,
				// since the loop reports at most once per second.
				if (downloadUpdateFile(apkUrl, updateFile)>0) {
					sendBroadcast(100);
					updateHandler.sendMessage(message);
					BLApp.getInstance().isDownloadingApk = false;
				} else {
					throw new Exception("下载的文件为空");
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				// 发送消息
				updateHandler.sendMessage(message);
				BLApp.getInstance().isDownloadingApk = false;
			}

		}
	}

	/**
	 * 下载文件，返回已写入的字节数
	 */
	public long downloadUpdateFile(String strPath, File writeFile)
			throws Exception {
		// filesize comes from Content-Length and is -1 when the server sends none; then no
		// progress is reported, but the file is still written in full.
		int readsize = 0;
		int filesize = 0;
		long current_progress = 0;
		InputStream inputStream = null;
		FileOutputStream fos = null;
		HttpURLConnection httpCon = null;
		try {
			URL url = new URL(strPath);
			httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setRequestProperty("User-Agent", "PacificHttpClient");
			httpCon.setConnectTimeout(10000);
			httpCon.setReadTimeout(20000);
			filesize = httpCon.getContentLength();
			// Only 404 is rejected here; other error codes surface as an IOException from
			// getInputStream.
			if (httpCon.getResponseCode() == 404)
				throw new Exception("fail!");
			inputStream = httpCon.getInputStream();
			fos = new FileOutputStream(writeFile, false);
			// The return value counts the bytes actually written, not Content-Length.
			byte[] buffer = new byte[4 * 1024];
			long temp_currentTime = System.currentTimeMillis();
			while ((readsize = inputStream.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				current_progress += readsize;
				/**
				 * 每隔一秒 发送一次广播，是进度更新
				 */
				if (filesize > 0 && System.currentTimeMillis() - temp_currentTime >= 1000) {
					temp_currentTime = System.currentTimeMillis();
					updatePendingIntent = PendingIntent.getActivity(
							UpdateService.this, 0, new Intent(), 0);
					updateNotification.contentIntent = updatePendingIntent;

					// 修改进度条
					updateNotification.contentView.setProgressBar(
							R.id.update_notification_progressbar, 100,
							(int) ((current_progress * 100L) / filesize),
							false);
					updateNotification.contentView.setTextViewText(
							R.id.update_notification_progresstext,
							(int) ((current_progress * 100L) / filesize)
									+ "%");

					String appName = getResources().getString(
							R.string.app_name);
					updateNotification.tickerText = appName + "更新正在下载";
					updateNotificationManager.notify(0, updateNotification);
					sendBroadcast((int) ((current_progress * 100L) / filesize) );
				}

			}
		} finally {
			// Runs on every exit path, including the 404 exception.
			if (httpCon != null) {
				httpCon.disconnect();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return current_progress;
	}

	/**
	 * Receivers filter on UPDATE_FILTER and read the int percentage from the PROGRESS extra.
	 */
	public void sendBroadcast(int progress) {
		Intent intent = new Intent(UPDATE_FILTER);
		intent.putExtra(PROGRESS, progress);
		sendBroadcast(intent);
	}

	/**
	 * Does nothing if the file is missing; starting an activity from the application context needs
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	private void installApk() {
		if (!updateFile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri;
		if (Build.VERSION.SDK_INT < 24) {
			uri = Uri.parse("file://" + updateFile.toString());
		} else {
			//兼容7.0
			uri = FileProvider.getUriForFile(getApplicationContext(),"com.cyvonia.blld.android.company.fileprovider",updateFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		getApplicationContext().startActivity(intent);
	}

	/**
	 * Falls back to opaque black when no color could be read or guessed.
	 */
	private int getNotificationColor(Context context) {
		boolean result = fetchNotificationTextColorByText(buildFakeRemoteViews(context));
		if (result) {
			return contentTitleColor;
		}else {
			return DEFAULT_DARK_CONTENT_TITLE_COLOR;
		}
	}

	/**
	 * Returns the standard content view of a notification with placeholder texts:
	 * createContentView from API 24, the contentView field before that.
	 */
	private RemoteViews buildFakeRemoteViews(Context context) {
		final Notification.Builder builder = new Notification.Builder(context);
		final String contentTitle = fakeContentTitle;
		final String contentText = fakeContentText;

		builder.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setTicker("fackTicker");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return builder.createContentView();
		}
		return builder.getNotification().contentView;
	}

	/**
	 * Inflates the views into a throwaway FrameLayout and walks the tree depth-first with an
	 * explicit stack, stopping once both placeholder TextViews are found. An inflation failure
	 * returns false.
	 */
	private boolean fetchNotificationTextColorByText(RemoteViews remoteViews){
		if (remoteViews == null) {
			return false;
		}
		View localView = null;
		try {
			localView = remoteViews.apply(this, new FrameLayout(this));
		}catch (Throwable t) {
			t.printStackTrace();
			return false;
		}

		TextView titleView = null;
		TextView textView = null;
		Stack<View> viewStack = new Stack<>();
		viewStack.push(localView);

		while (!viewStack.isEmpty()) {
			View childView = viewStack.pop();
			if (childView instanceof TextView) {
				TextView textChild = (TextView)childView;
				CharSequence text = textChild.getText();
				if (TextUtils.equals(fakeContentTitle, text)) {
					titleView = textChild;
				}else if (TextUtils.equals(fakeContentText, text)) {
					textView = textChild;
				}

				if (titleView != null && textView != null) {
					break;
				}
			}

			if (childView instanceof ViewGroup) {
				ViewGroup tempViewGroup = (ViewGroup)childView;
				final int count = tempViewGroup.getChildCount();
				for (int i = 0; i < count; i++) {
					viewStack.push(tempViewGroup.getChildAt(i));
				}
			}
		}

		viewStack.clear();

		return checkAndGuessColor(titleView, textView);
	}

	/**
	 * Stores whatever colors were found. If only one was found, the other is taken from the light
	 * or dark defaults according to the found color's brightness, e.g. a white title gives text
	 * 0xFF999999. Returns false only when neither was found.
	 */
	private boolean checkAndGuessColor(TextView titleView, TextView textView) {
		if (titleView != null) {
			contentTitleColor = titleView.getTextColors().getDefaultColor();
		}

		if (textView != null) {
			contentTextColor = textView.getTextColors().getDefaultColor();
		}

		if (contentTitleColor != INVALID_COLOR && contentTextColor != INVALID_COLOR) {
			return true;
		}

		if(contentTitleColor != INVALID_COLOR){
			if (isLightColor(contentTitleColor)) {
				contentTextColor = DEFAULT_LIGHT_CONTENT_TEXT_COLOR;
			}else {
				contentTextColor = DEFAULT_DARK_CONTENT_TEXT_COLOR;
			}
			return true;
		}

		if(contentTextColor != INVALID_COLOR){
			if (isLightColor(contentTextColor)) {
				contentTitleColor = DEFAULT_LIGHT_CONTENT_TITLE_COLOR;
			}else {
				contentTitleColor = DEFAULT_DARK_CONTENT_TITLE_COLOR;
			}
			return true;
		}

		return false;
	}

	private static boolean isLightColor(int color) {
		return isLightAverageColor(toAverageColor(color));
	}

	/**
	 * Rounded mean of the RGB channels, with alpha ignored: 0xFF999999 has 153 in each channel,
	 * giving 153 (light), while 0xFF666666 gives 102 (dark).
	 */
	private static int toAverageColor(int color) {
		return (int) (((float) Color.red(color) + (float) Color.green(color) + (float) Color.blue(color)) / 3.0F + 0.5F);
	}

	private static boolean isLightAverageColor(int averageColor) {
		return averageColor >= 128;
	}

}
