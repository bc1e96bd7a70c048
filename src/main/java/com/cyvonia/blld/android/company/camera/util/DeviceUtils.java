/*
 * Static helpers that report device and app details: the Build model, brand and other Build
 * fields, and the app's version name and code from PackageManager through the BLApp singleton.
 * None of them keeps any state.
 */
package com.cyvonia.blld.android.company.camera.util;

import android.content.pm.PackageManager;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备相关工具类
 */
public class DeviceUtils {


	/**
	 * 判断当前设备是否属于指定设备范围<br>
	 * 
	 * @param deviceModel
	 *            希望匹配的设备model
	 */
	public static boolean isDevice(String... deviceModel) {
		String model = getDeviceModel();
		// A null vararg array or a null model gives false. An empty array also gives false,
		// because the loop never runs.
		if (deviceModel == null || model == null)
			return false;
		for (String modelStr : deviceModel) {
			// The match is by substring, not equality. For example, a model "SM-G9300" matches the
			// argument "G930", so short arguments can match many models.
			if (model.indexOf(modelStr) != -1)
				return true;
		}
		return false;
	}

	/**
	 * 获取当前手机的deviceModel（Build.MODEL，去除首尾空白）
	 */
	public static String getDeviceModel() {
		return StringUtil.trim(android.os.Build.MODEL);
	}

	/**
	 * 获得当前软件的versionName，根据AndroidManifest.xml中定义为准。<br>
	 * 获取失败时返回null
	 */
	public static String getVersionName() {
		PackageManager packageManager = BLApp.getInstance().getPackageManager();
		try {
			// Flag 0 asks for basic package info only. If the package name is not found, the
			// method returns null.
			return packageManager.getPackageInfo(
					BLApp.getInstance().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

	}

	/**
	 * 获得当前软件的versionCode，根据AndroidManifest.xml中定义为准。
	 * 
	 * @return -1 获取失败
	 */
	public static int getVersionCode() {
		PackageManager packageManager = BLApp.getInstance().getPackageManager();
		try {
			// If the package cannot be found, the method returns -1 instead of a code.
			return packageManager.getPackageInfo(
					BLApp.getInstance().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
	
	/**
	 * Collects brand, model, manufacturer, release version and hardware into one object. The model
	 * here is the raw Build.MODEL, not the trimmed value from getDeviceModel. If a JSONException
	 * occurs, it returns null.
	 */
	public static JSONObject buildDeviceInfo() {
		JSONObject json=new JSONObject();
		try {
			json.put("brand",android.os.Build.BRAND );
			json.put("model", android.os.Build.MODEL);
			json.put("manufacturer", android.os.Build.MANUFACTURER);
			json.put("androidversion", android.os.Build.VERSION.RELEASE);
			json.put("hardware", android.os.Build.HARDWARE);
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
