// Stand-in for the Alipay mPaaS scan SDK's preview view (com.alipay.mobile.scansdk.ui), written from
// the app's use (ScanQrCodeActivity, its layout): a TextureView that shows the camera preview.
package com.alipay.mobile.scansdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class APTextureView extends TextureView {

    public APTextureView(Context context) {
        super(context);
    }

    public APTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
