/*
 * Opens a local file by extension: "txt" goes to TextActivity with the folder and name as extras,
 * and any other extension goes to an ACTION_VIEW intent with a FileProvider content URI and read
 * permission granted. The one-path form splits the path and delegates.
 */
package com.cyvonia.blld.android.company.file.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.cyvonia.blld.android.company.file.activity.TextActivity;
import com.cyvonia.blld.android.company.utils.T;

import java.io.File;
import java.util.Locale;

/**
 * Opens a local file: text files in TextActivity, anything else in an app that views its type.
 */
public class OpenFileUtil {
	public static final String AUTHORITY = "com.cyvonia.blld.android.company.fileprovider";

	/** False when the file does not exist. */
	public static boolean openFile(Context context, String fullPath) {
		File file = new File(fullPath);
		return openFile(context, file.getParent(), file.getName());
	}

	public static boolean openFile(Context context, String dir, String fileName) {
		File file = new File(dir, fileName);
		if (!file.isFile()) {
			return false;
		}
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		Intent intent;
		if ("txt".equals(ext)) {
			intent = new Intent(context, TextActivity.class);
			intent.putExtra("filepath", dir);
			intent.putExtra("filename", fileName);
		} else {
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			intent = new Intent(Intent.ACTION_VIEW);
			// The file must lie under a path configured for this provider authority; otherwise
			// getUriForFile throws.
			intent.setDataAndType(FileProvider.getUriForFile(context, AUTHORITY, file), type == null ? "*/*" : type);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			T.showShort(context, "没有可以打开此文件的应用");
		}
		// True even when no app could open the file; that case only shows a toast.
		return true;
	}
}
