/*
 * Saves and reads a single version string in the private SharedPreferences file "version", under
 * the key "version_no".
 */
package com.cyvonia.blld.android.company.module.main.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionNameHelper {
	
	public final static String PREF_DEFINE_LOCALIZATION = "version";
	public final static String VERSION_NO = "version_no";

	private SharedPreferences pref;

	public VersionNameHelper(Context context) {
		pref = context.getSharedPreferences(PREF_DEFINE_LOCALIZATION,
				Context.MODE_PRIVATE);
	}

	public void save(String versionNo) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(VERSION_NO, versionNo);
		// commit writes synchronously and blocks the caller until the value is stored.
		editor.commit();
	}

	/**
	 * Returns def when no version has been saved yet.
	 */
	public String get(String def) {
		return pref.getString(VERSION_NO, def);
	}

}
