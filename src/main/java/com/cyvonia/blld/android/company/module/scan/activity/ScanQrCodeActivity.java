/*
 * Full-screen camera scanner that reads QR, bar, DM and PDF417 codes through MPScanner and routes
 * each decoded text to one of three places. onCreate builds the views, wires the scanner listeners
 * and checks the camera permission, and a granted permission opens the camera via startScan. When
 * the scanner reports it has started, initScanRect maps the on-screen RayView frame into preview
 * coordinates and hands it to the scanner. A decoded text goes back to the caller in add mode,
 * goes to a device-bind lookup when it carries the device prefix, and otherwise opens in
 * WebViewActivity. The lifecycle methods and the lookup handler share isScanning, isPaused and
 * isFirstStart to decide when to stop or restart the camera.
 */
package com.cyvonia.blld.android.company.module.scan.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.alipay.android.phone.scancode.export.adapter.MPRecognizeType;
import com.alipay.android.phone.scancode.export.adapter.MPScanError;
import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.alipay.android.phone.scancode.export.adapter.MPScanner;
import com.alipay.android.phone.scancode.export.listener.MPImageGrayListener;
import com.alipay.android.phone.scancode.export.listener.MPScanListener;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.scansdk.ui.APTextureView;
import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.JsonConst;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.device.activity.DeviceBindActivity;
import com.cyvonia.blld.android.company.module.device.bean.DeviceBindInfo;
import com.cyvonia.blld.android.company.module.device.task.DeviceBindInfoTask;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.module.scan.view.FinderView;
import com.cyvonia.blld.android.company.module.scan.view.RayView;
import com.cyvonia.blld.android.company.module.scan.view.WebViewActivity;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;

public class ScanQrCodeActivity extends BaseWatcherActivity implements JsonConst  {
    private APTextureView mTextureView;
    private RelativeLayout baffleLayout, back_lay;
    private RelativeLayout flashlight_lay;//闪光灯切换的层
    private ImageView img_flashlight;//闪光灯切换照片
    /**
     * True while the toggle shows the flash_on icon, which is the state after every stopScan; each
     * tap on the toggle flips it.
     */
    private boolean isShowFlashOn = true;

    private FinderView finderView;
    private BLApp app;
    private LayoutProportion lp;

    /**
     * 扫码器，识别二维码、一维码、DM码和PDF417码
     */
    private MPScanner mpScanner;

    private static final String TAG = ScanQrCodeActivity.class.getSimpleName();
    private static final int REQUEST_CODE_PERMISSION = 1;
    private static final int REQUEST_CODE_PHOTO = 2;

    /** 设备二维码的前缀 */
    private final String URL_PREFIX = "BLLD-";

    private RayView mRayView;  // 扫描框对应的DrawView
    private Rect scanRect;//扫描框位于预览上面的位置

    /**
     * Stays true until the first stopScan, so onResume does not start a second scan right after
     * onCreate has already started one.
     */
    private boolean isFirstStart = true;
    /**
     * Set in onPause and cleared in onResume; the scanner callbacks check it so no UI work or
     * toast is posted while the activity is in the background.
     */
    private boolean isPaused;
    /**
     * Set only by onPermissionGranted and never cleared, so onResume restarts the camera only
     * after permission has been confirmed once.
     */
    private boolean isPermissionGranted;
    private boolean isScanning;//是否在扫描
    private boolean isScanAdd;// 报修/申购扫码添加设备：扫到的码返回给调用方


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scanqrcode);
        app = BLApp.getInstance();
        lp = app.getProportion();
        // Defaults to false, so a caller that passes no extra gets the normal routing of device
        // lookup or web page.
        isScanAdd = getIntent().getBooleanExtra("isscanadd", false);
        initUI();
        initEvent();
        initMPScanner();
        // Runs last because startScan needs mpScanner and the views that the three calls above
        // have created.
        checkCameraPermission();
    }

    private void initMPScanner() {
        mpScanner = new MPScanner(this);
        //设置识别的码类型
        mpScanner.setRecognizeType(MPRecognizeType.QR_CODE, MPRecognizeType.BAR_CODE, MPRecognizeType.DM_CODE, MPRecognizeType.PDF417_CODE);
        //注册扫码结果监听器
        mpScanner.setMPScanListener(new MPScanListener() {
            // The display view is attached here, in the scanner's configuration callback, and not
            // in onCreate.
            @Override public void onConfiguration() {
                mpScanner.setDisplayView(mTextureView);
            }

            @Override public void onStart() {
                // The callback can arrive after onPause; in that case neither the scan region nor
                // the animation is set up.
                if (!isPaused) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (!isFinishing()) {
                                // Computes and caches the region only on the first start, but sets
                                // it on the scanner again on every start.
                                initScanRect();
                                //activity未结束时才启动扫描动画
                                mRayView.startScanAnimation();
                            }
                        }
                    });
                }
            }

            // Beeps on the callback's own thread, then onScanSuccess moves the routing onto the UI
            // thread.
            @Override public void onSuccess(final MPScanResult mpScanResult) {
                //识别成功，播放提示音并处理结果
                mpScanner.beep();

                onScanSuccess(mpScanResult);
            }

            @Override public void onError(MPScanError mpScanError) {
                if (!isPaused) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            T.show(ScanQrCodeActivity.this, getString(R.string.camera_open_error));
                        }
                    });
                }
            }
        });
        // 光线检测监听器
        mpScanner.setMPImageGrayListener(new MPImageGrayListener() {
            @Override public void onGetImageGray(int gray) {
                // Any gray value below 50 counts as too dark. The callback is not throttled, so
                // every dark frame posts another toast.
                if (gray < 50) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() { //光线太暗
                            T.show(ScanQrCodeActivity.this, "\u5149\u7ebf\u592a\u6697\uff0c\u8bf7\u6253\u5f00\u624b\u7535\u7b52");
                        }
                    });
                }
            }
        });


    }

    private void switchTorch() {
        // The torch state returned by the scanner drives the selected state, while the click
        // handler sets the background icon on its own.
        boolean on = mpScanner.switchTorch();
        //根据结果切换按钮的显示效果
        img_flashlight.setSelected(on);
    }

    private void initEvent() {
        // 扫描页面点击事件
        back_lay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goback();
            }
        });
        flashlight_lay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchTorch();
                // Flips the icon flag whatever switchTorch returned, so the icon and the selected
                // state can differ if the torch call fails.
                if (isShowFlashOn) {
                    isShowFlashOn = false;
                    img_flashlight.setBackgroundResource(R.drawable.flash_off);
                } else {
                    isShowFlashOn = true;
                    img_flashlight.setBackgroundResource(R.drawable.flash_on);
                }
            }
        });
    }


    private void initUI() {
        baffleLayout = (RelativeLayout) findViewById(R.id.baffleLayout);
        BaffleView baffleView = new BaffleView(this);
        // The baffle overlay fills the layout and is shown only while a device lookup is running.
        baffleLayout .addView(baffleView, Helper.fillparent);
        Helper.waitingOff(baffleLayout);

        RelativeLayout titleLayout = findViewById(R.id.titleLayout);
        mTextureView = findViewById(R.id.surface_view);
        finderView = findViewById(R.id.finder_view);
        mRayView = findViewById(R.id.ray_view);
        mRayView.setFinderView(finderView);

        back_lay = (RelativeLayout) findViewById(R.id.back_lay);
        flashlight_lay = (RelativeLayout) findViewById(R.id.albumLay);
        img_flashlight = (ImageView) findViewById(R.id.albumImg);

        ImageView img_back = findViewById(R.id.back_list_img);
        // Title bar, back icon and torch icon are sized from the app-wide LayoutProportion, and
        // both icons are kept square.
        titleLayout.getLayoutParams().height = lp.titleH;
        img_back.getLayoutParams().height = lp.title_backH;
        img_back.getLayoutParams().width = lp.title_backH;
        img_flashlight.getLayoutParams().height = lp.title_backH;
        img_flashlight.getLayoutParams().width = lp.title_backH;

        PackageManager packageManager = getPackageManager();
        FeatureInfo[] fs = packageManager.getSystemAvailableFeatures();
        boolean hasCamera = false;
        // Scans every system feature for the camera-flash entry; despite its name, hasCamera
        // records flash support, and without it the torch toggle is hidden.
        for (FeatureInfo info : fs) {
            if (PackageManager.FEATURE_CAMERA_FLASH.equals(info.name)) {
                hasCamera = true;
                break;
            }
        }
        if (!hasCamera) {
            flashlight_lay.setVisibility(View.GONE);
        }


    }


    private void goByResult(String qrcodeStr) {
        // Add mode skips all routing and returns the raw text under the "qrcode" extra with
        // RESULT_OK.
        if (isScanAdd) {
            setResult(RESULT_OK, new Intent().putExtra("qrcode", qrcodeStr));
            finish();
            return;
        }
        // The prefix test is case-sensitive. Any other text, including a plain number from a bar
        // code, is opened as web content.
        if (qrcodeStr.startsWith(URL_PREFIX)) {
            query( qrcodeStr);
        }else{
            Intent intent = new Intent();
            intent.setClass(this, WebViewActivity.class);
            intent.putExtra("webData", qrcodeStr);
            startActivity(intent);

            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            // The scanner closes itself after handing off, so back from the web page does not
            // return here.
            ScanQrCodeActivity.this.finish();
        }
    }

    /**
     * 通过二维码查询设备编号
     */
    private void query( String qrcode) {
       // An empty code sends no request, so the overlay is never shown and scanning does not
       // resume.
       if (StringUtil.isNotEmpty(qrcode)) {
           baffleLayout.setVisibility(View.VISIBLE);
            // The handler is created here on the UI thread, so its messages are handled on the UI
            // thread as well. It keeps the scanned code, so the bind screen receives both the code
            // and the returned info.
            new DeviceBindInfoTask(this, new QueryHandler(qrcode), null).query(qrcode);
        }
    }

    private class QueryHandler extends Handler {
        private  String qrcode;
        public QueryHandler(String qrcode){
            this.qrcode=qrcode;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The overlay is hidden for every message code, including codes that neither case
            // below handles.
            baffleLayout.setVisibility(View.GONE);
            int code = msg.what;
            switch (code) {
                // Code 0 carries a DeviceBindInfo in obj; it opens the bind screen and closes the
                // scanner.
                case 0:
                    Intent intent = new Intent();
                    DeviceBindInfo data = (DeviceBindInfo) msg.obj;
                    intent.setClass(ScanQrCodeActivity.this, DeviceBindActivity.class);
                    intent.putExtra("qrcode", qrcode);
                    intent.putExtra("data", data);
                    startActivity(intent);

                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    ScanQrCodeActivity.this.finish();
                    break;
                // Code 101 carries an error text in obj. Stopping before starting resets the
                // camera, the animation and the torch icon before scanning resumes.
                case 101:
                    T.showLong(BLApp.getInstance(),(String) msg.obj);
                    //重新开始扫码
                    stopScan();
                    startScan();
                    break;

            }
        }
    }

    private void goback() {
        this.finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through goback so the exit uses the right-slide animation, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取自己的包名和开启当前应用的设置页面Intent
     *
     * @return 返回设置页面的Intent
     */
    private Intent getAppDetailSettingIntent() {
        Intent intent = new Intent();
        // The settings page is started as a new task, apart from this activity's stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        return intent;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        // Stops only if a scan is running, so a pause caused by the permission dialog leaves
        // isFirstStart untouched.
        if (isScanning) {
            stopScan();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // Once the first stopScan has run, every resume after a pause reopens the camera, provided
        // permission was granted.
        if (!isFirstStart) {
            if (isPermissionGranted) {
                startScan();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //销毁时需要调用
        mpScanner.release();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void checkCameraPermission() {
        // If permission is missing, the request is asynchronous and the scan starts from
        // onRequestPermissionsResult instead of from here.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PermissionChecker.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ScanQrCodeActivity.this,
                    new String[] { Manifest.permission.CAMERA }, REQUEST_CODE_PERMISSION);
        } else {
            // 已授权，自动开启
            onPermissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Takes the shorter of the two arrays so a mismatched callback cannot index out of
                // range.
                int length = Math.min(permissions.length, grantResults.length);
                for (int i = 0; i < length; i++) {
                    String permission = permissions[i];
                    if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
                        int grantResult = grantResults[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            // 警告用户无相机权限
                            T.show(this, getString(R.string.camera_no_permission));
                        } else {
                            // 相机授权
                            onPermissionGranted();
                        }
                        // Stops at the first CAMERA entry; a denial only shows a toast and leaves
                        // the camera closed.
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void onPermissionGranted() {
        isPermissionGranted = true;
        startScan();
    }

    private void onScanSuccess(final MPScanResult result) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // A null result is ignored, and scanning is not restarted in that case.
                if (result != null) {
                    goByResult( result.getText());
                }
            }
        });
    }

    /** 启动扫描 */
    private void startScan() {
        // An exception while opening the camera is only logged; isScanning stays false, so onPause
        // will not try to close it.
        try {
            mpScanner.openCameraAndStartScan();
            isScanning = true;
        } catch (Exception e) {
            isScanning = false;
            LoggerFactory.getTraceLogger().error(TAG, "startScan: Exception " + e.getMessage());
        }
    }

    /** 关闭扫描 */
    private void stopScan() {
        mpScanner.closeCameraAndStopScan();
        mRayView.stopScanAnimation();
        isScanning = false;
        // Closing the camera turns the torch off, so the toggle icon returns to its off state.
        isShowFlashOn = true;
        img_flashlight.setBackgroundResource(R.drawable.flash_on);
        img_flashlight.setSelected(false);

        // Clearing the flag on the first stop lets onResume take over restarting the scan from
        // then on.
        if (isFirstStart) {
            isFirstStart = false;
        }
    }

    /**
     * 计算取景框在预览上面的区域，并设置给扫码器；
     * 同时按取景框宽度放大预览画面
     */
    private void initScanRect() {
        // If getScanRect returns null because no camera or preview size was available, this block
        // runs again on the next start.
        if (scanRect == null) {
            //获取取景框位于预览上面的区域
            scanRect = getScanRect(mpScanner.getCamera(),
                    mTextureView.getWidth(),
                    mTextureView.getHeight());

            // Crop width is 1.1 times the RayView width; a view not yet laid out gives 0 and
            // leaves the preview unscaled.
            float cropW = getCropWidth();
            LoggerFactory.getTraceLogger().debug(TAG, "cropWidth: " + cropW);
            if (cropW > 0) {
                //按屏幕宽度与取景框宽度之比放大预览，比例限制在1.0~1.5之间
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                float winW = wm.getDefaultDisplay().getWidth();
                float winH = wm.getDefaultDisplay().getHeight();

                // For example, a screen width of 1080 and a RayView width of 600 give cropW 660
                // and a ratio of about 1.64, which is clamped to 1.5.
                float scaleCrop = winW / cropW;
                if (scaleCrop < 1) {
                    scaleCrop = 1.0f;
                }
                if (scaleCrop > 1.5) {
                    scaleCrop = 1.5f;
                }
                LoggerFactory.getTraceLogger().debug(TAG, "previewScale: " + scaleCrop);

                Matrix matrix = new Matrix();
                // Scales around the screen centre, so the middle of the preview stays under the
                // finder frame.
                matrix.setScale(scaleCrop, scaleCrop, winW/2, winH/2);
                mTextureView.setTransform(matrix);
            }
        }
        //开启之前要设置到mpScan中
        mpScanner.setScanRegion(scanRect);
    }

    public float getCropWidth() {
        // The 1.1 factor matches the 5 percent padding that getScanRect adds on each side.
        return mRayView.getWidth() * 1.1f;
    }

    public Rect getScanRect(Camera camera, int surfaceW, int surfaceH) {
        Rect newRect = null;

        // Without an open camera no preview size can be read, so the caller gets null and tries
        // again on a later start.
        if (camera == null) {
            return null;
        }
        //RayView用于扫描动画和扫描框view布局
        int[] location = new int[2];
        mRayView.getLocationOnScreen(location);
        // Frame of the RayView in absolute screen pixels, which are later mapped into preview
        // space.
        Rect frame = new Rect(location[0], location[1], 
                location[0] + mRayView.getWidth(),
                location[1] + mRayView.getHeight());
        Camera.Size size;
        try {
            Camera.Parameters parameters = camera.getParameters();
            size = parameters.getPreviewSize();
            if (size == null) {
                return null;
            }
        } catch (Exception e) {
            // If the parameters cannot be read, newRect is still null at this point, so null is
            // returned.
            return newRect;
        }

        //预览尺寸与显示尺寸之比（预览宽高与屏幕方向相反）
        double theta = (double) size.height / surfaceW;

        // center is the ratio of preview width to surface height; like theta, it crosses the axes
        // because the preview is rotated against the portrait screen.
        double center = size.width;
        center = center / surfaceH;

        int pad_mW = (int) (mRayView.getWidth() * 0.05);
        int pad_mH = (int) (mRayView.getHeight() * 0.05);
        // Screen top and bottom become preview left and right, and screen left and right become
        // preview top and bottom, each padded by 5 percent of the view size.
        Rect mNewRect =
                new Rect(
                        (int) (((double) frame.top - pad_mH) * center),
                        (int) (((double) frame.left - pad_mW) * theta),
                        (int) (((double) frame.bottom + pad_mH) * center),
                        (int) (((double) frame.right + pad_mW) * theta));
        // Negative starts are clamped to 0. The width and height are clamped to the preview size
        // and stored in the right and bottom fields, so from here on those fields hold sizes and
        // not corners.
        int newLeft =
                mNewRect.left < 0 ? 0 : mNewRect.left;
        int newTop = mNewRect.top < 0 ? 0 : mNewRect.top;
        int newW =
                mNewRect.width() > size.width ? size.width
                        : mNewRect.width();
        int newH =
                mNewRect.height() > size.height ? size.height
                        : mNewRect.height();
        Rect newFinalRect = new Rect(newLeft, newTop, newW, newH);

        //坐标和宽高对齐到4的倍数
        newFinalRect =
                new Rect(newFinalRect.left / 4 * 4, newFinalRect.top / 4 * 4,
                        newFinalRect.right / 4 * 4, newFinalRect.bottom / 4 * 4);

        //宽高不一致时取较大边作为边长，并按差值的一半（对齐到4的倍数）调整起点
        int edge  = Math.max(newFinalRect.right, newFinalRect.bottom);
        int delta  = Math.abs(newFinalRect.right - newFinalRect.bottom);
        delta = delta /8 * 4;
        // The start is moved back along the shorter side by half the difference; in the example,
        // 440 is not greater than 660, so the result is (472,208,660,660).
        if (newFinalRect.right > newFinalRect.bottom) {
            newRect = new Rect(newFinalRect.left, (newFinalRect.top - delta),
                            edge, edge);
        } else {
            newRect = new Rect(newFinalRect.left - delta, newFinalRect.top,
                            edge, edge);
        }

        // Returns a square whose left and top are a start point and whose right and bottom both
        // hold the edge length.
        return newRect;
    }
}
