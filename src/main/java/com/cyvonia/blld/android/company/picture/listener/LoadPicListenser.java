/*
 * A callback that asks for a refresh and passes the parent view affected.
 */
package com.cyvonia.blld.android.company.picture.listener;

import android.view.View;

public interface LoadPicListenser {
	public void onRefresh(View parentView);
}
