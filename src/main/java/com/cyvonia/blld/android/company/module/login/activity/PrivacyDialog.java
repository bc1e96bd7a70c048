/*
 * Shows a modal dialog with the privacy policy from a fixed address and stores the user's choice.
 * The constructor builds the views, sets up the WebView, sizes the window, wires the buttons and
 * then starts the load. When the page finishes, a background thread counts down freezeSeconds and
 * posts button text to the internal handler, which enables the agree button at the end. The close
 * icon, agree button and abort button all go through privacyAction. It stores the choice via
 * Helper, dismisses, and posts 0 or -1 to the handler given through setHandler.
 */
package com.cyvonia.blld.android.company.module.login.activity;

import android.app.Dialog;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.utils.Helper;

public class PrivacyDialog extends Dialog {
    private Context mContext;
    private View mView;
    private LinearLayout bodyView;
    private WebView mWebView;
    private Button positiveButton;
    private Button abortButton;
    private ImageView clostIcon;
    private RelativeLayout bafflerLay;
    private Handler callBackHandler;
    /**
     * Codes for the internal handler: CHANGE_BTN_TEXT carries countdown text, RESET_BTN_TEXT
     * carries the final text and also enables the button.
     */
    private final int CHANGE_BTN_TEXT = 0;
    private final int RESET_BTN_TEXT = 1;
    /**
     * Countdown length. With 5 the button reads 同意(5秒) down to 同意(1秒), then 同意 about five seconds
     * after the page finished.
     */
    private int freezeSeconds = 5;
    private boolean checkType;

    public PrivacyDialog(Context context) {
        super(context, R.style.Dialog);
        mContext = context;
        // Neither an outside touch nor back closes the dialog, so it ends only through
        // privacyAction.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
        initWeb();
        initDialogSize();
        initEvent();
        // Loading starts last, after the WebView client and views are ready.
        showUrl();
    }

    private void initViews() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_privacy, null);
        bodyView = (LinearLayout) mView.findViewById(R.id.dialog_agreemen_body_layout);
        mWebView = (WebView) mView.findViewById(R.id.dialog_agreemen_webview);
        positiveButton = (Button) mView.findViewById(R.id.dialog_agreemen_button_agree);
        abortButton = (Button) mView.findViewById(R.id.dialog_abort_button);
        bafflerLay = (RelativeLayout) mView.findViewById(R.id.dialog_agreemen_baffler);
        clostIcon = (ImageView) mView.findViewById(R.id.dialog_agreement_close_icon);
        // Loading plate shown over the body while the page loads.
        RelativeLayout baffler = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.baffle_plate, null);
        bafflerLay.addView(baffler);
        setContentView(mView);
        // Agree stays disabled until the countdown's RESET_BTN_TEXT message arrives.
        positiveButton.setEnabled(false);
    }

    private void initEvent() {
        clostIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyAction(false);
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyAction(true);
            }
        });

        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyAction(false);
            }
        });

    }

    private void privacyAction(boolean confirm) {
        // The choice is stored before dismissing and notifying, so the receiver of the message can
        // read it from the config.
        Helper.setPrivacyInConfig(mContext, confirm);
        dismiss();
        // Without setHandler the choice is still stored, but no message is sent.
        if (null != callBackHandler) {
            // 0 means agreed, -1 means closed or aborted.
            callBackHandler.sendEmptyMessage(confirm ? 0 : -1);
        }
    }

    /**
     * 弹出框尺寸相关
     */
    private void initDialogSize() {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        //获取设备高度
        int deviceHeight = displayMetrics.heightPixels;
        //获取设备宽度
        int deviceWidth = displayMetrics.widthPixels;
        WindowManager.LayoutParams param = getWindow().getAttributes();
        // Example: a 1080-pixel-wide screen gives 1080*12/13 = 996 pixels of dialog width.
        param.width = deviceWidth * 12 / 13;
        getWindow().setAttributes(param);
        getWindow().setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams bodyLp = bodyView.getLayoutParams();
        //控制弹窗高度
        int bodyutHeight = (int) (deviceHeight * 0.7);
        bodyLp.height = bodyutHeight;
        ViewGroup.LayoutParams baffleLp = bafflerLay.getLayoutParams();
        baffleLp.height = bodyutHeight;
    }

    private void showUrl() {
        bafflerLay.setVisibility(View.VISIBLE);
        mWebView.loadUrl("https://privacy.example/policy.html");
    }

    /**
     * Must be set before the user taps a button, or that choice is stored without notification.
     */
    public void setHandler(Handler handler) {
        callBackHandler = handler;
    }

    /**
     * 初始化WebView，不使用缓存
     */
    private void initWeb() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();// 证书无效时不继续加载
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                //隐藏进度条
                bafflerLay.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                bafflerLay.setVisibility(View.GONE);
                // Each onPageFinished call starts its own countdown thread.
                new Thread(new ChangeSeconds()).start();
            }
        });
    }
    /**
     * 处理按钮倒计时操作
     */
    private class ChangeSeconds implements Runnable {

        @Override
        public void run() {

            // Counts down a local copy, leaving freezeSeconds unchanged.
            int second = freezeSeconds;
            while (second > 0) {
                Message message = new Message();
                message.what = CHANGE_BTN_TEXT;
                message.obj = "同意(" + String.valueOf(second) + "秒)";
                // The handler was created when the dialog was constructed, so its looper thread,
                // not this worker, updates the button.
                handler.sendMessage(message);
                second--;
                try {
                    // An interrupt is ignored and the countdown goes on.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
            // Sent once after the loop to set the final text and enable agree.
            Message message = new Message();
            message.what = RESET_BTN_TEXT;
            message.obj = "同意";
            handler.sendMessage(message);

        }
    }

    /**
     * 更新同意按钮文字，倒计时结束后启用按钮
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RESET_BTN_TEXT) {
                // Only the final message enables the button; countdown messages just change its
                // text.
                positiveButton.setEnabled(true);
            }
            positiveButton.setText((String) msg.obj);
            super.handleMessage(msg);
        }

    };

}
