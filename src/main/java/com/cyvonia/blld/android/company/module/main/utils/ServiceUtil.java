/*
 * Reports whether a service with the given fully qualified class name appears among the running
 * services that ActivityManager returns.
 */
package com.cyvonia.blld.android.company.module.main.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtil {
	/**
	 * 更新服务类名
	 */
	public static final String UPDATE_SERVICE_CLASSNAME = "com.cyvonia.blld.android.cutomer.main.service.UpdateService";
	
	public static boolean isServiceRunning(Context context,
			String serviceClassName) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService("activity");
		List<ActivityManager.RunningServiceInfo> runningServices = activityManager
				.getRunningServices(60);
		if (runningServices.size() <= 0) {
			return false;
		}
		boolean isRunning = false;
		for (int i = 0; i < runningServices.size(); i++) {
			// Compares exact class names, so the name passed in must be fully qualified.
			if (runningServices.get(i).service.getClassName().equals(
					serviceClassName)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;

	}
}
