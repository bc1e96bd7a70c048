// Stand-in for the Alipay mPaaS scan SDK (com.alipay...scancode), written from the app's calls
// (ScanQrCodeActivity): brightness of each preview frame.
package com.alipay.android.phone.scancode.export.listener;

public interface MPImageGrayListener {
    /** Mean luminance of the frame, 0 (black) to 255. */
    void onGetImageGray(int gray);
}
