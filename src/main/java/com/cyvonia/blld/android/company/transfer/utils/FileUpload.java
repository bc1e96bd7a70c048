/*
 * Streams a file through UpInputStream into a fixed-length PUT body, then reads the reply. A 2xx
 * code passes the response message and the full body to onSuccess. Anything else goes to
 * onFailure, including a cancel seen before the start or inside the stream. setCancel may be
 * called from another thread, which is why the shared fields are volatile.
 */
package com.cyvonia.blld.android.company.transfer.utils;

import com.cyvonia.blld.android.company.transfer.bean.Heads;
import com.cyvonia.blld.android.company.transfer.bean.UpInputStream;
import com.cyvonia.blld.android.company.transfer.inf.FileListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Uploads one file as the raw body of an HTTP PUT to the url the server handed out, with the
 * server's headers.
 */
public class FileUpload implements Runnable {
	private String url;
	private File file;
	private ArrayList<Heads> heads;
	private FileListener listener;
	private String threadId;
	private volatile boolean cancel;
	private volatile UpInputStream in;

	public FileUpload(String url, File file, ArrayList<Heads> heads, FileListener listener) {
		this.url = url;
		this.file = file;
		this.heads = heads;
		this.listener = listener;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public String getThreadId() {
		return threadId;
	}

	/** Stops the upload before its next chunk; the listener then gets an InterruptedIOException. */
	public void setCancel() {
		cancel = true;
		if (in != null) {
			in.setCancel(true);
		}
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			if (cancel) {
				throw new InterruptedIOException();
			}
			in = new UpInputStream(new FileInputStream(file), listener, (int) file.length());
			// Picks up a setCancel that came between the first check and the assignment of in.
			in.setCancel(cancel);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			// The length is declared up front, so the body is streamed rather than buffered and
			// must match the file size.
			conn.setFixedLengthStreamingMode(file.length());
			if (heads != null) {
				for (Heads h : heads) {
					conn.setRequestProperty(h.k, h.v);
				}
			}
			OutputStream out = conn.getOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			// The body is closed before getResponseCode waits for the reply.
			out.close();
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code);
			}
			listener.onSuccess(conn.getResponseMessage(), readAll(conn.getInputStream()));
		} catch (Exception e) {
			listener.onFailure(e, e.getMessage());
		} finally {
			// Closes the file stream on the failure paths too; on success it was already closed
			// above.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads until the end of the stream, closes it and returns all the bytes; an empty body gives
	 * an empty array.
	 */
	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		is.close();
		return bos.toByteArray();
	}
}
