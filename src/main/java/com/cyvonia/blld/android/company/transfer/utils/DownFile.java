/*
 * Runs one download on a worker thread. After a 2xx response, any old file is deleted, and
 * MyInputStream copies the body into the file as the loop reads. stop() may arrive from another
 * thread at any point: the flag is checked before connecting and is handed to the stream once the
 * stream exists. Any failure, a cancel included, deletes the file and reaches onFailure.
 */
package com.cyvonia.blld.android.company.transfer.utils;

import com.cyvonia.blld.android.company.file.utils.FileUtils;
import com.cyvonia.blld.android.company.transfer.bean.Heads;
import com.cyvonia.blld.android.company.transfer.bean.MyInputStream;
import com.cyvonia.blld.android.company.transfer.inf.FileListener;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a url with a GET into FileUtils.getImagePath()/fileName, reporting progress.
 */
public class DownFile implements Runnable {
	private String url;
	private String fileName;
	private ArrayList<Heads> heads;
	private FileListener listener;
	private String threadID;
	private volatile boolean stop;
	private volatile MyInputStream in;

	public DownFile(String url, String fileName, ArrayList<Heads> heads, FileListener listener) {
		this.url = url;
		this.fileName = fileName;
		this.heads = heads;
		this.listener = listener;
	}

	public void setThreadID(String threadID) {
		this.threadID = threadID;
	}

	public String getThreadID() {
		return threadID;
	}

	/** Cancels the download; the listener then gets an InterruptedIOException. */
	public void stop() {
		stop = true;
		if (in != null) {
			in.setCancel(true);
		}
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		File file = new File(FileUtils.getImagePath(), fileName);
		try {
			if (stop) {
				throw new InterruptedIOException();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (heads != null) {
				for (Heads h : heads) {
					conn.setRequestProperty(h.k, h.v);
				}
			}
			int code = conn.getResponseCode();
			// Integer division keeps the hundreds digit: 206 gives 2 and passes, 404 gives 4 and
			// fails.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code);
			}
			file.delete();
			// MyInputStream copies every chunk it reads into the file.
			in = new MyInputStream(conn.getInputStream(), listener, 0, conn.getContentLength(), file);
			// Catches a stop() that came after the first check but before in was assigned.
			in.setCancel(stop);
			byte[] buf = new byte[8192];
			while (in.read(buf) != -1) {
			}
			in.close();
			listener.onSuccess(file.getPath(), null);
		} catch (Exception e) {
			file.delete();
			// The InterruptedIOException thrown above carries no message, so msg is null in that
			// case.
			listener.onFailure(e, e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
