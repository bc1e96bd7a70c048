/*
 * Titles the screen with the device's name and fills the body with a LibraryPictureListView for
 * that device and project.
 */
package com.cyvonia.blld.android.company.module.chat.activity;

import android.os.Bundle;

import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.chat.view.LibraryPictureListView;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.utils.Helper;

/**
 * 资源库中一台设备的图片和视频；选中的放在 Bimp，"完成"时 RESULT_OK 返回
 */
public class LibraryPictureListActivity extends NavigationBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "device" extra is required: without it the cast yields null and setting the title
        // throws. "projectid" is passed on as null when absent.
        DeviceListBean device = (DeviceListBean) getIntent().getSerializableExtra("device");
        title.setText(device.name);
        body.addView(new LibraryPictureListView(this, device,
                getIntent().getStringExtra("projectid")), Helper.fillparent);
    }
}
