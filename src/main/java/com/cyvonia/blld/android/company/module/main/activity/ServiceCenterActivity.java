/*
 * Shows a grid of service functions taken from FucUtil.getFucs, with a watermark over it. The grid
 * is rebuilt on every resume after the function config is restored, and again whenever an
 * UPDATE_REDDOT broadcast arrives, so changes appear without leaving the screen. Each resume also
 * requests red-dot state and unread counts. The receiver is registered once, in onCreate.
 */
package com.cyvonia.blld.android.company.module.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.chat.task.GetAllNoReadCountTask;
import com.cyvonia.blld.android.company.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.company.module.main.adapter.FucAdapter;
import com.cyvonia.blld.android.company.module.main.task.FunctionRedDotTask;
import com.cyvonia.blld.android.company.module.main.utils.FucUtil;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.picture.view.NoScrollGrid;

import io.dcloud.feature.sdk.DCUniMPSDK;

import java.util.ArrayList;

/**
 * 服务中心页面
 */
public class ServiceCenterActivity extends BaseWatcherActivity {

    /**
     * The broadcast action the receiver listens for; it is public so other components can send it.
     */
    public static final String UPDATE_REDDOT = "update_reddot";
    private FrameLayout mContainer;
    private NoScrollGrid fucGrid;
    private FucAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_production_line);
        initView();
        Watermark.getInstance().show(this, mContainer, Helper.getWaterMarkText());
        registerUploadBroad();
        DCUniMPSDK.getInstance().setUniMPOnCloseCallBack(new DCUniMPSDK.IUniMPOnCloseCallBack() {
            @Override
            public void onClose(String s) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restored first, before the grid is built and the red-dot function list is read.
        FunctionConfigUtil.restoreConfig(this);
        setData();
        reqRedDot();
        getAllNoReadCount();
    }

    private void reqRedDot() {
        ArrayList<Integer> redDotFuncs = FunctionConfigUtil.getRedDotFuncs();
        // With a null handler, the result is not handled in this activity.
        FunctionRedDotTask task = new FunctionRedDotTask(this, null, null);
        task.exe(redDotFuncs);
    }


    private void setData() {
        // A new adapter is created each time instead of refreshing the old one, so the grid always
        // reflects the current getFucs list.
        adapter = new FucAdapter(ServiceCenterActivity.this, FucUtil.getFucs());
        fucGrid.setAdapter(adapter);
    }

    private void initView() {
        mContainer = (FrameLayout) findViewById(R.id.function_container);
        fucGrid = (NoScrollGrid) findViewById(R.id.fuc_gridview);
    }

    private class UpdateRedDotReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Performs the same rebuild as setData, triggered by the broadcast.
            adapter = new FucAdapter(ServiceCenterActivity.this, FucUtil.getFucs());
            fucGrid.setAdapter(adapter);
        }
    }

    private void getAllNoReadCount() {
        GetAllNoReadCountTask task = new GetAllNoReadCountTask();
        task.exe();
    }

    private void registerUploadBroad() {
        IntentFilter intentformsetting = new IntentFilter(UPDATE_REDDOT);
        // The null check stops a second call from registering another receiver.
        if (receiver == null) {
            receiver = new UpdateRedDotReceiver();
            Helper.registerAppReceiver(this, receiver, intentformsetting);
        }

    }

    private UpdateRedDotReceiver receiver;
}
