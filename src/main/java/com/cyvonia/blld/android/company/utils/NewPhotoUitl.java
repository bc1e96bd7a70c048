package com.cyvonia.blld.android.company.utils;

import android.Manifest;
import android.content.Context;

import com.ysbing.ypermission.PermissionManager;

public class NewPhotoUitl {

    /**
     * Asks for the camera permission; the listener hears whether taking photos may go on.
     */
    public static void cameraIsCanUse(Context context, PermissionManager.PermissionsListener listener) {
        Helper.getPermission(context, new String[]{Manifest.permission.CAMERA}, listener);
    }
}
