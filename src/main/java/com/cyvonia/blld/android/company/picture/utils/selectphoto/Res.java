/*
 * Resolves resource ids by name through getIdentifier in the app's own package. init must run
 * before any lookup, and an unknown name yields 0 rather than an error.
 */
package com.cyvonia.blld.android.company.picture.utils.selectphoto;

import android.content.Context;

/**
 * Looks up resource ids by name.
 */
public class Res {
	private static Context context;

	public static void init(Context c) {
		context = c.getApplicationContext();
	}

	private static int get(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutID(String name) {
		return get(name, "layout");
	}

	public static int getWidgetID(String name) {
		return get(name, "id");
	}

	public static int getDrawableID(String name) {
		return get(name, "drawable");
	}
}
