package com.cyvonia.blld.android.company.transfer.utils;

/**
 * A multipart upload task; stop() asks it to end.
 */
public class UploadFile {
	private volatile boolean stopped;

	public void stop() {
		stopped = true;
	}
}
