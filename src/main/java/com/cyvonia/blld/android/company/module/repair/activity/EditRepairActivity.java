/*
 * Builds or edits a repair report: devices are added from a device list or by QR scan, pictures
 * and videos are attached, a fault description is typed, and the report is submitted. onCreate
 * picks one start path from the intent extras: a scan lookup by qrcode, filling from a passed
 * RepairBean, adding a passed DeviceBindInfo, or loading a report by id. Each added device is
 * stored in devices and shown as its own FormEnterView row in body, and the first device fixes
 * projectid. Submitting runs through check, then either starts UploadPicService and waits for
 * progress broadcasts, or submits at once. The isUploading and isSubmitting flags are shared by
 * the receiver, submitHandler and goBack, so they must be kept in step.
 */
package com.cyvonia.blld.android.company.module.repair.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.company.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.company.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.company.module.device.bean.DeviceBindInfo;
import com.cyvonia.blld.android.company.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.company.module.device.task.DeviceBindInfoTask;
import com.cyvonia.blld.android.company.module.login.util.ActivityCollector;
import com.cyvonia.blld.android.company.module.main.utils.Watermark;
import com.cyvonia.blld.android.company.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.company.module.repair.task.RepairDetailTask;
import com.cyvonia.blld.android.company.module.repair.task.SubmitRepairTask;
import com.cyvonia.blld.android.company.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.company.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import com.cyvonia.blld.android.company.picture.service.UploadPicService;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.FormDoubleBtnView;
import com.cyvonia.blld.android.company.widget.FormEnterView;
import com.cyvonia.blld.android.company.widget.FormPicVideoView;
import com.cyvonia.blld.android.company.widget.FormTextView;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑报修activity
 */

public class EditRepairActivity extends NavigationBaseActivity implements JsonConst, ConstantField {

    public static final String REPAIR_BEAN = "repair_bean";
    public static final String DEVICE_BIND_INFO = "device_bind_info";

    // 项目
    private FormTextView projectTv;

    // 添加设备
    private FormEnterView addDeviceView;

    // 图片视频
    private FormPicVideoView picVideoView;

    // 故障描述
    private FormTextView descEt;

    // 提交按钮
    private FormDoubleBtnView doubleBtnView;

    //项目id
    private String projectid;

    //设备
    private ArrayList<DeviceBindInfo> devices = new ArrayList<>();

    private LayoutProportion lp;
    private BLApp app;

    private int titleWidth;

    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    // 拍照、定位的权限
    private String[] perms = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private String[] locperms = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Request codes for startActivityForResult; onActivityResult tells the scan result (qrcode)
     * from the list choice (a DeviceListBean) by these two values.
     */
    private final int SCAN_ADD_DEVICE = 9700, CHOOSE_ADD_DEVICE = 9701;

    /**
     * Set in check when a submit starts; cleared by a failure broadcast or any submitHandler
     * reply. While true, goBack ignores the back button and the title back button.
     */
    private boolean isUploading = false;

    // True from doSubmit until the submit handler replies.
    private boolean isSubmitting = false;

    // 是否联系客服
    private boolean isSendChat;

    /**
     * 是否是扫码报修
     */
    private boolean isFromScan = true;

    private RepairBean repairBean;

    private DeviceBindInfo deviceBindInfo;

    private String qrcode;

    private String repairBeanId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        app = BLApp.getInstance();
        lp = app.getProportion();
        // "isfromscan" only sets the title here; the scan lookup below also needs a non-empty
        // qrcode.
        isFromScan = getIntent().getBooleanExtra("isfromscan", false);
        qrcode = getIntent().getStringExtra("qrcode");
        repairBean = (RepairBean) getIntent().getSerializableExtra(REPAIR_BEAN);
        deviceBindInfo = (DeviceBindInfo) getIntent().getSerializableExtra(DEVICE_BIND_INFO);
        repairBeanId = getIntent().getStringExtra("id");
        initTitle();
        initView();
        initEvent();
        Watermark.getInstance().show(this, container, Helper.getWaterMarkText());

        // The receiver is registered before any data loads, so progress broadcasts from
        // UploadPicService reach picVideoView even for the first upload.
        IntentFilter filter = new IntentFilter("pic_update_progress_filter");
        Helper.registerAppReceiver(this, PicUploadReceiver, filter);
        // The first matching branch wins. For example, an intent with isfromscan true, a qrcode
        // and a RepairBean runs only the scan lookup, so the RepairBean is never shown. With none
        // of the four sources present, the form starts empty.
        if (isFromScan && StringUtil.isNotEmpty(qrcode)) {
            getScanDevice();
        } else if (repairBean != null) {
            setData();
        } else if (deviceBindInfo != null) {
            checkAddDevice(deviceBindInfo);
        } else {
            if (StringUtil.isNotEmpty(repairBeanId))
                queryRepairById();
        }
    }

    private void queryRepairById() {
        // The baffle layer covers the form until repairDetailHandler gets a reply, and it is
        // hidden again for every result code.
        baffleLayer.setVisibility(View.VISIBLE);
        RepairDetailTask task = new RepairDetailTask(this, repairDetailHandler, null);
        task.exe(repairBeanId);
    }

    private void setData() {
        // Taking repairBeanId from the bean means a later submit sends this report's id to
        // SubmitRepairTask.
        repairBeanId = repairBean.id;
        projectid = repairBean.projectid;
        projectTv.setContent(repairBean.project);
        if (repairBean.devices != null && repairBean.devices.size() > 0) {
            // Each DeviceListBean becomes a DeviceBindInfo with only deviceId and device name
            // filled, so projectid for the whole form comes from the bean and not from the
            // devices. No duplicate check is made here, unlike addDevice.
            for (int i = 0, size = repairBean.devices.size(); i < size; i++) {
                DeviceListBean deivceBean = repairBean.devices.get(i);
                DeviceBindInfo bindInfo = new DeviceBindInfo();
                bindInfo.deviceId = deivceBean.id;
                bindInfo.device = deivceBean.name;
                devices.add(bindInfo);
                FormEnterView view = new FormEnterView(this, "设备", titleWidth, R.drawable.remove);
                view.showSecondBtn(true);
                view.setContent(deivceBean.name);
                view.setSecondClick(new RemoveDeviceListener(bindInfo, view));
                view.setFirstBtnClick(new DeviceDetailListner(deivceBean.id));
                view.setClick(new DeviceDetailListner(deivceBean.id));

                // Inserted at the new list size: with body holding only the rows from initView,
                // the first device lands at index 1, between the project row and the add-device
                // row, and each later one follows it.
                body.addView(view, devices.size());
            }
        }
        picVideoView.setGridView(repairBean.media, true);

        descEt.setContent(repairBean.desc);

        // Asks for storage permissions once existing media is shown. Granting does nothing more;
        // denial opens the go-to-settings dialog.
        Helper.getPermission(BLApp.getInstance(), permissions, new PermissionManager.PermissionsListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
                super.onPermissionDenied(noPermissions);
                Helper.showGoSettingDlg(EditRepairActivity.this, noPermissions);
            }
        });
    }

    private Handler repairDetailHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            baffleLayer.setVisibility(View.GONE);
            // Code 0 carries a RepairBean in msg.obj, and 101 carries an error text. Other codes
            // only hide the baffle.
            switch (msg.what) {
                case 0:// 正确数据
                    repairBean = (RepairBean) msg.obj;
                    setData();
                    break;
                case 101:
                    T.show(EditRepairActivity.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * 图片/视频上传进度广播接受器
     */
    private BroadcastReceiver PicUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "progress" extra reads as 101, so it is handled the same as an explicit
            // failure: the flag is cleared, the baffle hidden and a toast shown.
            int progress = intent.getIntExtra("progress", 101);
            String oldid = intent.getStringExtra("id");
            String newId = intent.getStringExtra("newid");
            boolean isvideothumb = intent.getBooleanExtra("isvideothumb", false);
            // The view matches the item by oldid and can record newId, so every broadcast updates
            // its row before the failure or completion checks below.
            if (picVideoView != null)
                picVideoView.updateStatus(isvideothumb, oldid, progress, newId);
            /**
             * 图片或视频上传失败
             */
            if (progress == 101) {
                isUploading = false;
                if (baffleLayer != null)
                    baffleLayer.setVisibility(View.GONE);
                T.showLong(BLApp.getInstance(), "上传失败，请重新提交");
                return;
            }
            // 全部上传成功，提交
            if (isUploading && !isSubmitting && picVideoView != null && picVideoView.isAllSuccess()) {
                pics = picVideoView.getAllPicVideos();
                doSubmit();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(PicUploadReceiver);
    }

    /**
     * Shared by the scan start path and by SCAN_ADD_DEVICE results. The lookup reply goes to
     * queryHandler, which runs the same project check as the other add paths.
     */
    private void getScanDevice() {
        if (StringUtil.isNotEmpty(qrcode)) {
            baffleLayer.setVisibility(View.VISIBLE);
            DeviceBindInfoTask task = new DeviceBindInfoTask(this, queryHandler, null);
            task.query(qrcode);
        }
    }

    private Handler queryHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 0 holds a DeviceBindInfo; 101 and 10000 hold an error text. The baffle is
            // hidden after the switch for every code.
            switch (msg.what) {
                case 0:// 正确数据
                    DeviceBindInfo bindInfo = (DeviceBindInfo) msg.obj;
                    checkAddDevice(bindInfo);
                    break;
                case 101:
                case 10000:// 异常
                    T.show(EditRepairActivity.this, (String) msg.obj);
                    break;
            }
            baffleLayer.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed child activity is ignored, so the cases below only see RESULT_OK
        // data.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case FormPicVideoView.SHOW_BIG_PHOTO:
                // The photo viewer returns the edited list, and the view applies it through its
                // own handler instead of by a direct call.
                ArrayList<PicInfo> psi = (ArrayList<PicInfo>) data.getSerializableExtra("list");
                Message msg = new Message();
                msg.what = FormPicVideoView.SHOW_BIG_PHOTO;
                msg.obj = psi;
                picVideoView.getNotifyChangePhoto().sendMessage(msg);
                break;
            case FormPicVideoView.CAMERA_WITH_DATA:
                int type = data.getIntExtra("type", 0);
                // Type 0 only notifies the view with CAMERA_WITH_DATA. Any other type hands the
                // returned PicInfo to takeVideoBack, and a null PicInfo is skipped.
                if (type == 0) {
                    picVideoView.getNotifyChangePhoto().sendEmptyMessage(FormPicVideoView.CAMERA_WITH_DATA);
                } else {
                    PicInfo pic = (PicInfo) data.getSerializableExtra("picinfo");
                    if (pic != null)
                        picVideoView.takeVideoBack(pic);
                }
                break;
            case FormPicVideoView.PHOTO_PICKED_WITH_DATA:
                if (data != null) {
                    // The baffle is shown before the picked list is posted to the view's handler.
                    // This method does not hide it again.
                    baffleLayer.setVisibility(View.VISIBLE);
                    ArrayList<PicInfo> choosePics = (ArrayList<PicInfo>) data
                            .getSerializableExtra(PhotoActivity.PATHS);
                    Message msg3 = new Message();
                    msg3.what = FormPicVideoView.PHOTO_PICKED_WITH_DATA;
                    msg3.obj = choosePics;
                    picVideoView.getNotifyChangePhoto().sendMessage(msg3);
                } else {
                    Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case CHOOSE_ADD_DEVICE:
                // Same project rule as checkAddDevice, applied to a DeviceListBean from the list
                // screen. The first device sets projectid and the project name, later ones must
                // match it, and a null result is ignored.
                DeviceListBean deviceBean = (DeviceListBean) data.getSerializableExtra("device");
                if (deviceBean != null) {
                    if (StringUtil.isEmpty(projectid)) {
                        projectid = deviceBean.projectid;
                        projectTv.setContent(deviceBean.project);
                        addDevice(deviceBean);
                    } else {
                        if (projectid.equals(deviceBean.projectid)) {
                            addDevice(deviceBean);
                        } else {
                            T.show(this, "设备不属于同一个项目，请重新选择");
                        }
                    }
                }
                break;

            case SCAN_ADD_DEVICE:
                qrcode = data.getStringExtra("qrcode");
                if (StringUtil.isNotEmpty(qrcode)) {
                    getScanDevice();
                }
                break;
        }
    }

    /**
     * The first device fixes the project. For example, with projectid empty, a device of project
     * p1 sets projectid to p1 and shows its name, and a later device of p2 is rejected with a
     * toast while the list stays unchanged.
     */
    private void checkAddDevice(DeviceBindInfo bindInfo) {
        if (StringUtil.isEmpty(projectid)) {
            projectid = bindInfo.projectid;
            projectTv.setContent(bindInfo.project);
            addDevice(bindInfo);
        } else {
            if (projectid.equals(bindInfo.projectid)) {
                addDevice(bindInfo);
            } else {
                T.show(this, "设备不属于同一个项目，请重新选择");
            }
        }
    }

    /**
     * Rejects a device with an empty id or one already in the list (matched through
     * DeviceBindInfo.equals). Otherwise the device is appended and given a row whose first button
     * and body open its details and whose second button removes it.
     */
    private void addDevice(DeviceBindInfo bindInfo) {
        if (StringUtil.isEmpty(bindInfo.deviceId)) {
            T.show(this, "设备id为空");
            return;
        }
        if (devices.contains(bindInfo)) {
            T.show(this, "扫描了重复的设备，请重新扫描");
            return;
        }
        devices.add(bindInfo);
        FormEnterView view = new FormEnterView(this, "设备", titleWidth, R.drawable.remove);
        view.showSecondBtn(true);
        view.setContent(bindInfo.device);
        view.setFirstBtnClick(new DeviceDetailListner(bindInfo.deviceId));
        view.setClick(new DeviceDetailListner(bindInfo.deviceId));
        view.setSecondClick(new RemoveDeviceListener(bindInfo, view));
        body.addView(view, devices.size());
    }

    /**
     * Wraps the list bean in a fresh DeviceBindInfo before the contains check. A duplicate is
     * therefore found only as far as DeviceBindInfo.equals compares these fields.
     */
    private void addDevice(DeviceListBean device) {
        if (StringUtil.isEmpty(device.id)) {
            T.show(this, "设备id为空");
            return;
        }
        DeviceBindInfo bindInfo = new DeviceBindInfo();
        bindInfo.deviceId = device.id;
        bindInfo.device = device.name;
        if (devices.contains(bindInfo)) {
            T.show(this, "选择了重复的设备，请重新选择");
            return;
        }
        devices.add(bindInfo);
        FormEnterView view = new FormEnterView(this, "设备", titleWidth, R.drawable.remove);
        view.showSecondBtn(true);
        view.setContent(device.name);
        view.setFirstBtnClick(new DeviceDetailListner(device.id));
        view.setClick(new DeviceDetailListner(device.id));
        view.setSecondClick(new RemoveDeviceListener(bindInfo, view));
        body.addView(view, devices.size());
    }

    /**
     * Filled from picVideoView right before each doSubmit, so it holds the media list as it stands
     * at submit time.
     */
    private ArrayList<PicInfo> pics = new ArrayList<>();

    private void doSubmit() {

        // Set before the task starts so a progress broadcast that arrives during the request
        // cannot start a second submit.
        isSubmitting = true;
        SubmitRepairTask task = new SubmitRepairTask(this, submitHandler, null);
        // The description is trimmed to match the emptiness test in check. repairBeanId comes from
        // the "id" extra or from setData.
        task.exe(repairBeanId, projectid, devices, descEt.getText().trim(), pics);
    }

    private Handler submitHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Both flags are cleared on every reply, so after a 101 error the user can press
            // submit again or leave the screen.
            isUploading = false;
            isSubmitting = false;
            baffleLayer.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    T.show(EditRepairActivity.this, "提交报修成功");
                    // Both branches broadcast the refresh action and finish every activity held by
                    // ActivityCollector. The contact branch only shows one more toast first.
                    if (isSendChat) {
                        String csid = (String) msg.obj;
                        T.show(BLApp.getInstance(), "敬请期待");
                        Intent intent = new Intent("refresh_fragment_intent_filter");
                        sendBroadcast(intent);
                        ActivityCollector.finishall();
                    } else {
                        Intent intent = new Intent("refresh_fragment_intent_filter");
                        sendBroadcast(intent);
                        ActivityCollector.finishall();
                    }

                    break;
                case 101:
                    T.show(EditRepairActivity.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Checks run in order: project, device list, description. An empty projectid gets the same
     * "choose device" message as an empty list, since projectid is only set when a device is
     * added.
     */
    private void check() {
        if (StringUtil.isEmpty(projectid)) {
            T.showLong(this, "请选择设备");
        } else if (devices == null || devices.size() <= 0) {
            T.showLong(this, "请选择设备");
        } else if (StringUtil.isEmpty(descEt.getText().trim())) {
            T.showLong(this, "请填写故障描述");
        } else {
            baffleLayer.setVisibility(View.VISIBLE);
            // Set before either path, so back is blocked from here until a failure broadcast or a
            // submitHandler reply.
            isUploading = true;
            // Uploads start only when new items exist and not all of them have succeeded. For
            // example, two new photos with one already uploaded still start the service, and the
            // receiver submits once both report success.
            if (picVideoView.getNewPicInfoList().size() > 0 && !picVideoView.isAllSuccess()) {
                Intent intent = new Intent();
                intent.setClass(this, UploadPicService.class);
                intent.putExtra("files", picVideoView.getNewPicInfoList());
                intent.putExtra("function", "repair");
                startService(intent);
            } else {//没有待上传的图片
                pics = picVideoView.getAllPicVideos();
                doSubmit();
            }
        }
    }

    private void initEvent() {
        backLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        doubleBtnView.setLeftClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSendChat is set before check so submitHandler, which runs later, knows which
                // button started the submit.
                isSendChat = false;
                check();
            }
        });
        doubleBtnView.setRgihtClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isSendChat = true;
                check();
            }
        });
        // Tapping the row or its first button opens the device list in select mode, and the result
        // returns under CHOOSE_ADD_DEVICE.
        addDeviceView.setFirstBtnClick(new ChooseDeviceListener());
        addDeviceView.setClick(new ChooseDeviceListener());
        addDeviceView.setSecondClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan button needs camera and location permissions before ScanQrCodeActivity
                // opens. Its qrcode comes back under SCAN_ADD_DEVICE.
                Helper.getPermission(BLApp.getInstance(), perms, new PermissionManager.PermissionsListener() {
                    @Override
                    public void onPermissionGranted() {
                        Intent intent = new Intent(EditRepairActivity.this, ScanQrCodeActivity.class);
                        intent.putExtra("function", "repair");
                        intent.putExtra("isscanadd", true);
                        startActivityForResult(intent, SCAN_ADD_DEVICE);
                    }

                    @Override
                    public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
                        super.onPermissionDenied(noPermissions);
                        Helper.showGoSettingDlg(EditRepairActivity.this, noPermissions);
                    }
                });
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of back is consumed and routed to goBack, so the hardware back key
        // follows the same upload guard as the title back button.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBack();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    private void goBack() {
        // While a submit is in progress the press is dropped without any message.
        if (isUploading)
            return;
        finish();
    }

    /**
     * 选择设备
     */
    private class ChooseDeviceListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(EditRepairActivity.this, DeviceListAcitivty.class);
            intent.putExtra("select", true);
            startActivityForResult(intent, CHOOSE_ADD_DEVICE);
        }
    }

    private class DeviceDetailListner implements OnClickListener {
        private String deviceid;

        public DeviceDetailListner(String deviceid) {
            super();
            this.deviceid = deviceid;
        }

        @Override
        public void onClick(View v) {
            // Location permissions are asked on every tap before the device detail screen opens
            // with the stored device id.
            Helper.getPermission(BLApp.getInstance(), locperms, new PermissionManager.PermissionsListener() {
                        @Override
                        public void onPermissionGranted() {
                            Intent intent = new Intent();
                            intent.setClass(EditRepairActivity.this, DeviceDetailActivity.class);
                            intent.putExtra("deviceid", deviceid);
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
                            super.onPermissionDenied(noPermissions);
                            Helper.showGoSettingDlg(EditRepairActivity.this, noPermissions);
                        }
                    }
            );
        }
    }

    private void initTitle() {
        if (isFromScan)
            title.setText("扫码报修");
        else
            title.setText("报修");
    }

    private class RemoveDeviceListener implements OnClickListener {

        private DeviceBindInfo deviceBindInfo;
        private FormEnterView deviceView;

        public RemoveDeviceListener(DeviceBindInfo deviceBindInfo, FormEnterView deviceView) {
            super();
            this.deviceBindInfo = deviceBindInfo;
            this.deviceView = deviceView;
        }

        @Override
        public void onClick(View v) {
            // Removes the entry by equals and its row by identity. When the last device goes,
            // projectid and the project text are cleared, so the next device may come from any
            // project.
            devices.remove(deviceBindInfo);
            body.removeView(deviceView);
            if (devices.size() <= 0) {
                projectid = null;
                projectTv.setContent("");
            }
        }
    }

    private void initView() {
        // Each label column is 20% of the layout width. For example, a layoutW of 1080 gives a
        // titleWidth of 216, which all rows created later also use.
        titleWidth = (int) (lp.layoutW * 0.2);
        projectTv = new FormTextView(this, "项目", titleWidth, false, true);
        addDeviceView = new FormEnterView(this, "增加设备", titleWidth, R.drawable.scan_btn);
        addDeviceView.showSecondBtn(true);
        picVideoView = new FormPicVideoView(this, "repair", "图片视频", titleWidth);
        descEt = new FormTextView(this, "故障描述", "请输入故障描述", titleWidth, true);
        doubleBtnView = new FormDoubleBtnView(this, "提交", "提交并联系售后");
        // The order here sets the row indexes that device rows are inserted against in addDevice
        // and setData.
        body.addView(projectTv);
        body.addView(addDeviceView);
        body.addView(picVideoView);
        body.addView(descEt);
        body.addView(doubleBtnView);
    }
}
