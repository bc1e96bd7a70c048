/*
 * Runs CompressTask's background work on one source path and remembers that path. Once the base
 * task returns a result path, the source is removed and the result is sent to the handler. A null
 * result sends only the failure message and leaves the source in place.
 */
package com.cyvonia.blld.android.company.picture.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.picture.task.CompressTask;

/**
 * Compresses one camera photo like CompressTask, deletes the original and posts what 0 with a
 * Bundle {extra_path, extra_file_name (without ".cam")}, or what 1 on failure.
 */
public class LiteCompressTask extends CompressTask {
	private Handler handler;
	private String srcPath;

	public LiteCompressTask(Handler handler) {
		super(handler, false);
		this.handler = handler;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Saved here because onPostExecute gets only the result, not the params.
		srcPath = (String) params[0];
		return super.doInBackground(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result == null) {
			handler.sendEmptyMessage(COMPRESS_FAIL);
			return;
		}
		FileUtils.removeCamImage(srcPath);
		String path = (String) result;
		String name = path.substring(path.lastIndexOf('/') + 1);
		Bundle bundle = new Bundle();
		bundle.putString("extra_path", path);
		bundle.putString("extra_file_name", name.substring(0, name.length() - 4));
		Message msg = handler.obtainMessage(COMPRESS_SUC, bundle);
		handler.sendMessage(msg);
	}
}
