/*
 * Maps ids to UploadFile tasks under a lock; an unknown id yields null.
 */
package com.cyvonia.blld.android.company.transfer.utils;

import java.util.HashMap;

/**
 * Multipart uploads by id.
 */
public class MultiFileUpControl {
	private final HashMap<String, UploadFile> tasks = new HashMap<String, UploadFile>();

	public synchronized UploadFile getUploadFile(String id) {
		return tasks.get(id);
	}
}
