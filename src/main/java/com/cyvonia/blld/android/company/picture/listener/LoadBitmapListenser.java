/*
 * A callback pair that signals when a bitmap load starts and when it completes.
 */
package com.cyvonia.blld.android.company.picture.listener;

public interface LoadBitmapListenser {
	public void onLoadingStarted();
	public void onLoadingCompleted();
}
