// Stand-in for the Alipay mPaaS scan SDK (com.alipay...scancode), written from the app's calls
// (ScanQrCodeActivity): a code that was read.
package com.alipay.android.phone.scancode.export.adapter;

public class MPScanResult {
    private final String text;

    public MPScanResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
