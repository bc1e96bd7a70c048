/*
 * Tests the QR scanner screen by handing its camera a synthetic preview frame that holds a QR code
 * generated for a given text, then checking where each code leads. A known label opens the bind
 * screen, an unknown code shows a message and keeps scanning, other text goes to the web view, and
 * in scan-to-add mode the code comes back as the result. The helpers click, pick, toast and
 * bindScreen come in statically from DeviceJobsTest.
 */
package com.cyvonia.blld.android.company.module.scan;

import static com.cyvonia.blld.android.company.AppDriver.pump;
import static com.cyvonia.blld.android.company.AppDriver.texts;
import static com.cyvonia.blld.android.company.module.device.DeviceJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import com.alipay.android.phone.scancode.export.adapter.MPScanner;
import com.cyvonia.blld.android.company.AppDriver;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.device.bean.DeviceBindInfo;
import com.cyvonia.blld.android.company.module.scan.activity.ScanQrCodeActivity;
import com.cyvonia.blld.android.company.module.scan.view.WebViewActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The QR scanner: its camera reads a generated QR image; what each kind of code leads to. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    @Before
    public void setUp() {
        AppDriver.login("customer", "123456");
        AppDriver.grant();
        // Declares the camera flash feature on the package manager so the device reports a flash
        // for the torch test.
        FeatureInfo flash = new FeatureInfo();
        flash.name = PackageManager.FEATURE_CAMERA_FLASH;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(flash);
    }

    @Test
    public void labelOpensTheBindScreenAndSubmitAndScanComesBack() {
        Activity scan = scanner(new Intent());
        show(scan, "BLLD-0006");
        // A known label finishes the scanner and starts the bind screen with the code and the
        // bound project in its extras.
        pump(scan::isFinishing, 10000);
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals("BLLD-0006", next.getStringExtra("qrcode"));
        assertEquals("热轧线除鳞系统", ((DeviceBindInfo) next.getSerializableExtra("data")).project);
        Activity bind = AppDriver.launch(next);
        assertTrue(texts(bind).contains("江苏恒远钢铁有限公司"));
        click(bind, "生产线");
        pick(bind, "除鳞线", null);
        click(bind, "设备名称");
        pick(bind, "除鳞喷嘴", null);
        click(bind, "提交并扫描");
        toast("绑定成功");
        pump(bind::isFinishing, 10000);
        // Submit-and-scan must start the scanner again after the bind screen closes.
        assertEquals(ScanQrCodeActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
        // Reopening the bind screen for the same code must show the chosen device, which can then
        // be unbound.
        Activity again = bindScreen("BLLD-0006");
        pump(() -> texts(again).contains("除鳞喷嘴"), 10000);
        click(again, "解绑");
        toast("解绑成功");
    }

    @Test
    public void unknownCodeGivesTheMessageAndScansAgainThenTextGoesToTheWebView() {
        Activity scan = scanner(new Intent());
        show(scan, "BLLD-9999");
        toast("无效的二维码");
        // An invalid code leaves the scanner open, so a second frame can be scanned on the same
        // screen.
        assertFalse(scan.isFinishing());
        show(scan, "https://example.com/manual");
        pump(scan::isFinishing, 10000);
        Intent web = shadowOf(scan).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/manual", web.getStringExtra("webData"));
    }

    @Test
    public void scanToAddReturnsTheCode() {
        Activity scan = scanner(new Intent().putExtra("function", "repair").putExtra("isscanadd", true));
        show(scan, "BLLD-0001");
        pump(scan::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("BLLD-0001", shadowOf(scan).getResultIntent().getStringExtra("qrcode"));
        // In scan-to-add mode the code goes back as the result and no other screen starts.
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void torchSwitch() {
        Activity scan = scanner(new Intent());
        // The camera is reached through the scanner's private mpScanner field.
        Camera camera = ((MPScanner) ReflectionHelpers.getField(scan, "mpScanner")).getCamera();
        scan.findViewById(R.id.albumLay).performClick();
        assertTrue(scan.findViewById(R.id.albumImg).isSelected());
        // The first tap selects the icon and sets torch mode; a second tap clears the selection
        // again.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        scan.findViewById(R.id.albumLay).performClick();
        assertFalse(scan.findViewById(R.id.albumImg).isSelected());
    }

    static Activity scanner(Intent extras) {
        return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ScanQrCodeActivity.class).putExtras(extras));
    }

    /** Hands the scanner's camera one preview frame (NV21) showing a QR code of the text. */
    static void show(Activity scan, String text) {
        Camera camera = ((MPScanner) ReflectionHelpers.getField(scan, "mpScanner")).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR side is half the shorter side: for example, a 640 x 480 preview gives a 240
        // square placed at column 200 and row 120.
        int w = size.width, h = size.height, side = Math.min(w, h) / 2;
        // NV21 needs w*h luma bytes plus w*h/2 bytes of interleaved chroma, so a 640 x 480 frame
        // takes 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // All luma starts white at 255, and chroma at 128 keeps the image free of colour.
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            // Each dark module sets the luma byte at row y + (h - side)/2 and column x + (w -
            // side)/2 to 0, which centres the code.
            for (int y = 0; y < side; y++)
                for (int x = 0; x < side; x++)
                    if (m.get(x, y)) frame[(y + (h - side) / 2) * w + x + (w - side) / 2] = 0;
        } catch (Exception e) {
            // Encoding errors become an AssertionError, so the test fails inside this helper.
            throw new AssertionError(e);
        }
        // Hands the frame to the preview callback the scanner registered, as one camera frame.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
