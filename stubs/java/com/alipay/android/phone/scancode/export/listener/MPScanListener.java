// Stand-in for the Alipay mPaaS scan SDK (com.alipay...scancode), written from the app's calls
// (ScanQrCodeActivity): the scanner's callbacks, see MPScanner.
package com.alipay.android.phone.scancode.export.listener;

import com.alipay.android.phone.scancode.export.adapter.MPScanError;
import com.alipay.android.phone.scancode.export.adapter.MPScanResult;

public interface MPScanListener {
    /** Before the camera opens: the time to set the display view. */
    void onConfiguration();

    /** The camera's preview runs. */
    void onStart();

    /** A code was read from a preview frame (on the thread that delivers the frames). */
    void onSuccess(MPScanResult result);

    void onError(MPScanError error);
}
