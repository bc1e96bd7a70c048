// Stand-in for the Alipay mPaaS scan SDK (com.alipay...scancode), written from the app's use
// (ScanQrCodeActivity, which only receives it): the camera could not be opened.
package com.alipay.android.phone.scancode.export.adapter;

public class MPScanError {
}
