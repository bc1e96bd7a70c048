/*
 * Copies a regular file by streaming it through an 8 KB buffer, and deletes a regular file; both
 * report only a boolean, and copy errors are printed and swallowed.
 */
package com.cyvonia.blld.android.company.file.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copy and delete helpers.
 */
public class FileCopyUtil {

	/** Copies src to dst; an existing dst is kept unless overwrite is set. */
	public static boolean copyFile(String src, String dst, boolean overwrite) {
		File from = new File(src);
		File to = new File(dst);
		if (!from.isFile()) {
			return false;
		}
		if (to.exists() && !overwrite) {
			return false;
		}
		// Parent folders are made first; if that fails, opening the output stream below throws and
		// the copy returns false.
		if (to.getParentFile() != null) {
			to.getParentFile().mkdirs();
		}
		try {
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * False for a missing path or a directory, or when delete fails.
	 */
	public static boolean DelFile(String path) {
		File file = new File(path);
		return file.isFile() && file.delete();
	}
}
