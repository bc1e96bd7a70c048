// Stand-in for the Alipay mPaaS scan SDK (com.alipay...scancode), written from the app's calls
// (ScanQrCodeActivity). The camera is the device's (android.hardware.Camera, previewing on the display
// view). Each preview frame (NV21, in the camera's landscape coordinates) is measured for brightness
// and decoded with zxing inside the scan region; the first code read goes to
// MPScanListener.onSuccess and scanning pauses until openCameraAndStartScan is called again.
package com.alipay.android.phone.scancode.export.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.TextureView;

import com.alipay.android.phone.scancode.export.listener.MPImageGrayListener;
import com.alipay.android.phone.scancode.export.listener.MPScanListener;
import com.alipay.mobile.scansdk.ui.APTextureView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class MPScanner implements Camera.PreviewCallback {
    private final MultiFormatReader reader = new MultiFormatReader();
    private MPScanListener listener;
    private MPImageGrayListener grayListener;
    private APTextureView displayView;
    private Camera camera;
    private Rect region;
    private boolean scanning, torch;
    private ToneGenerator tone;

    public MPScanner(Context context) {
        setRecognizeType(MPRecognizeType.QR_CODE);
    }

    public void setRecognizeType(MPRecognizeType... types) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (MPRecognizeType type : types) {
            formats.addAll(Arrays.asList(type.formats));
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    public void setMPScanListener(MPScanListener listener) {
        this.listener = listener;
    }

    public void setMPImageGrayListener(MPImageGrayListener grayListener) {
        this.grayListener = grayListener;
    }

    public void setDisplayView(APTextureView view) {
        displayView = view;
    }

    /** Region of the preview frame to decode: left, top, width, height (null = whole frame). */
    public void setScanRegion(Rect region) {
        this.region = region;
    }

    public Camera getCamera() {
        return camera;
    }

    /** A camera that cannot be opened is reported through onError. */
    public void openCameraAndStartScan() {
        if (listener != null) {
            listener.onConfiguration();
        }
        try {
            if (camera == null) {
                camera = Camera.open();
            }
            camera.setDisplayOrientation(90);
            attachPreview();
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            closeCameraAndStopScan();
            if (listener != null) {
                listener.onError(new MPScanError());
            }
            return;
        }
        scanning = true;
        if (listener != null) {
            listener.onStart();
        }
    }

    private void attachPreview() throws IOException {
        if (displayView == null) {
            return;
        }
        if (displayView.isAvailable()) {
            camera.setPreviewTexture(displayView.getSurfaceTexture());
            return;
        }
        displayView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                try {
                    if (camera != null) {
                        camera.setPreviewTexture(surface);
                        camera.startPreview();
                    }
                } catch (IOException ignored) {
                }
            }

            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
            }

            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    public void closeCameraAndStopScan() {
        scanning = false;
        torch = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (!scanning || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        if (data.length < w * h) {
            return;
        }
        if (grayListener != null) {
            long sum = 0;
            int step = Math.max(1, w * h / 4096), n = 0;
            for (int i = 0; i < w * h; i += step, n++) {
                sum += data[i] & 0xff;
            }
            grayListener.onGetImageGray((int) (sum / n));
        }
        Rect r = region;
        boolean inside = r != null && r.left >= 0 && r.top >= 0 && r.right > 0 && r.bottom > 0
                && r.left + r.right <= w && r.top + r.bottom <= h;
        try {
            PlanarYUVLuminanceSource source = inside
                    ? new PlanarYUVLuminanceSource(data, w, h, r.left, r.top, r.right, r.bottom, false)
                    : new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            scanning = false;
            if (listener != null) {
                listener.onSuccess(new MPScanResult(text));
            }
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
    }

    /** Torch on/off; returns the new state. */
    public boolean switchTorch() {
        if (camera == null) {
            return false;
        }
        try {
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(p);
            torch = !torch;
        } catch (RuntimeException ignored) {
        }
        return torch;
    }

    public void beep() {
        if (tone == null) {
            tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        }
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    public void release() {
        closeCameraAndStopScan();
        if (tone != null) {
            tone.release();
            tone = null;
        }
        listener = null;
        grayListener = null;
    }
}
