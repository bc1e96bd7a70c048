/*
 * Keeps the Context passed at construction and does nothing else with it.
 */
package com.cyvonia.blld.android.company.module.chat.utils;

import android.content.Context;

public class FaceUtil {

	private Context context;

	public FaceUtil(Context context) {
		this.context = context;
	}
}
