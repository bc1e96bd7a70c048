package com.cyvonia.blld.android.company.transfer.inf;

/**
 * Result and progress of one byte transfer. An InterruptedIOException in onFailure means the
 * transfer was cancelled.
 */
public interface FileListener {
	void onSuccess(String msg, byte[] body);

	void onProgress(long done, long total);

	void onFailure(Exception e, String msg);
}
