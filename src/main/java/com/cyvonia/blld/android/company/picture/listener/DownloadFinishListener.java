package com.cyvonia.blld.android.company.picture.listener;

import android.graphics.Bitmap;

/**
 * Hands a loaded bitmap to a cache under its key.
 */
public interface DownloadFinishListener {
	/**
	 * 
	 * @param key 关键字
	 * @param value bitmap图片内容
	 */
	public void addCache(String key, Bitmap value);

}
