/*
 * A single-method callback that asks the implementer to begin loading a local bitmap.
 */
package com.cyvonia.blld.android.company.picture.listener;

public interface LoadLocalBitmap {
	public void startLoadBitmap();
}
