// Part of the YPermission replacement (com.ysbing.ypermission), written from the app's calls
// (ChatActivity): opens this app's page in the system settings.
package com.ysbing.ypermission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class MobileSettingUtil {

    public static void gotoPermissionSettings(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)), requestCode);
    }
}
