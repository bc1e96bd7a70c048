// Part of the YPermission replacement (com.ysbing.ypermission), see PermissionManager: a transparent
// activity that shows the system permission request and hands the answer back.
// Manifest: <activity android:name="com.ysbing.ypermission.PermissionActivity"
//   android:theme="@android:style/Theme.Translucent.NoTitleBar" android:exported="false"/>
package com.ysbing.ypermission;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    static final String EXTRA_ID = "ypermission_id";
    static final String EXTRA_PERMISSIONS = "ypermission_permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.onResult(getIntent().getIntExtra(EXTRA_ID, 0),
                getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), permissions, grantResults);
        finish();
        overridePendingTransition(0, 0);
    }
}
