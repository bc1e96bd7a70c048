/*
 * Computes a file's MD5 off the UI thread and reports it to a handler. The source is either a
 * FileBean's path or a plain path, depending on the constructor. The status code becomes msg.what,
 * and the digest goes in msg.obj only on SUCCESS.
 */
package com.cyvonia.blld.android.company.picture.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.file.utils.MD5;
import com.cyvonia.blld.android.company.utils.CAMLog;
import com.cyvonia.blld.android.company.utils.StringUtil;

public class GetFileMD5Task extends AsyncTask<Object, Integer, Integer> {
	public final static String TAG = "respone getfilemd5 task";

	public static final int SUCCESS = 0;
	public static final int FILE_BEAN_IS_NULL = 1;
	public static final int MD5_IS_NULL = 2;

	private FileBean mFileBean;
	private String path;
	private Handler mHandler;
	private String fileMD5;

	public GetFileMD5Task(String pPath, Handler pHandler) {
		this.path = pPath;
		this.mHandler = pHandler;
	}

	public GetFileMD5Task(FileBean pFileBean, Handler pHandler) {
		this.mFileBean = pFileBean;
		this.mHandler = pHandler;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		// A FileBean with a non-empty path wins over the path field. With neither available, the
		// result is FILE_BEAN_IS_NULL.
		if (mFileBean != null && !StringUtil.isEmpty(mFileBean.getPath())) {
			CAMLog.v(TAG, mFileBean.getPath());
			fileMD5 = MD5.fileToMD5(mFileBean.getPath());
			return fileMD5 != null ? SUCCESS : MD5_IS_NULL;
		} else if (!StringUtil.isEmpty(path)) {
			fileMD5 = MD5.fileToMD5(path);
			return fileMD5 != null ? SUCCESS : MD5_IS_NULL;
		} else
			return FILE_BEAN_IS_NULL;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Message msg = new Message();

		if (result == SUCCESS) {
			msg.what = SUCCESS;
			msg.obj = fileMD5;
			CAMLog.v(TAG, fileMD5);
		} else {
			// Failure codes carry no obj, only the status in what.
			msg.what = result;
		}

		// Without a handler the result is silently dropped.
		if (null != mHandler) {
			mHandler.sendMessage(msg);
		}

		super.onPostExecute(result);
	}
}
