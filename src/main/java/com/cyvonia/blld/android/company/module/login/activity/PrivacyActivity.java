/*
 * Shows a privacy agreement page in a WebView and lets the user accept it or leave. onCreate reads
 * the URL and flags from the launching intent, then calls initView, initWeb, loadUrl and initEvent
 * in that order; initView may replace the URL before loadUrl reads it. The WebView client hides
 * the loading cover and sets isLoadFinish when a page finishes or fails. The agree button starts
 * AgreementConfirmTask only once that flag is set. confirmHandler gets the task's result and opens
 * either the password-change screen or the main activity, passing on the notification value.
 */
package com.cyvonia.blld.android.company.module.login.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.login.task.AgreementConfirmTask;
import com.cyvonia.blld.android.company.module.main.activity.BLActivity;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.utils.StringUtil;
import com.cyvonia.blld.android.company.utils.T;
import com.cyvonia.blld.android.company.widget.BaffleView;

/**
 * 隐私协议页面
 */
public class PrivacyActivity extends BaseWatcherActivity implements ConstantField {
    /**
     * Intent extra keys read in onCreate; RegInfoActivity puts the URL and force flag under these
     * names.
     */
    public static final String PRIVACY_URL = "privacy_url";
    public static final String FORCE_MODIFY_PWD = "force_modify_pwd";
    //隐藏底部按钮
    public static final String HIDE_BOTTOM = "hide_bottom";

    private BLApp app;
    private LayoutProportion lp;

    public RelativeLayout titleLayout;  //标题栏
    private WebView webView;
    private RelativeLayout baffleLay;
    private TextView btnAbort;
    private TextView btnAgree;
    private String privacyUrl;
    //是否强制修改密码
    private boolean forceModifyPwd;
    private boolean hideBottom;
    /**
     * Value of the "notification" extra, 0 when absent, handed unchanged to whichever activity
     * follows acceptance.
     */
    private int redirectType;
    /**
     * Set only by the WebView callbacks and read by the agree button, so agreeing is blocked until
     * a load has ended one way or the other.
     */
    private boolean isLoadFinish;

    public RelativeLayout backLayout;
    public LinearLayout bottomLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        app = (BLApp) getApplication();
        lp = app.getProportion();
        // May be null when the extra is missing; loadUrl then loads nothing, isLoadFinish stays
        // false and agree only shows the toast.
        privacyUrl = getIntent().getStringExtra(PRIVACY_URL);
        forceModifyPwd = getIntent().getBooleanExtra(FORCE_MODIFY_PWD, false);
        hideBottom = getIntent().getBooleanExtra(HIDE_BOTTOM, false);
        redirectType = getIntent().getIntExtra("notification",0);
        initView();
        initWeb();
        loadUrl();
        initEvent();
    }

    private void initView() {
        titleLayout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
        backLayout = (RelativeLayout) findViewById(R.id.navigation_back_layout);
        bottomLayout = (LinearLayout) findViewById(R.id.dialog_agreemen_bottom);
        webView = (WebView) findViewById(R.id.agreement_webview);
        btnAbort = (TextView) findViewById(R.id.agreement_button_abort);
        btnAgree = (TextView) findViewById(R.id.agreement_button_agree);
        baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
        BaffleView baffleView = new BaffleView(this);
        baffleLay.addView(baffleView, Helper.fillparent);
        // Title bar height comes from the app-wide LayoutProportion rather than the layout file.
        titleLayout.getLayoutParams().height = lp.titleH;
        // With hideBottom the accept and abort buttons disappear and any URL from the intent is
        // overwritten by a fixed address. This must run before loadUrl, which reads privacyUrl.
        if (hideBottom) {
            bottomLayout.setVisibility(View.GONE);
            privacyUrl = "https://privacy.example/policy.html";
        }
    }

    private void initEvent() {
        btnAbort.setOnClickListener(new AbortClickListener());
        btnAgree.setOnClickListener(new ConfirmClickListener());
        backLayout.setOnClickListener(new AbortClickListener());
    }


    /**
     * 初始化WebView，设置为无缓存
     */
    private void initWeb() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript is on, and wide viewport plus overview mode make the page fit the screen
        // width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);    //无缓存
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // On any certificate problem the load is cancelled instead of proceeding.
                handler.cancel();// 证书无效时不继续加载
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                //隐藏进度条，加载失败仍然允许确认
                baffleLay.setVisibility(View.GONE);
                isLoadFinish = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                baffleLay.setVisibility(View.GONE);
                isLoadFinish = true;
            }
        });
    }


    private void loadUrl() {
        // An empty or null URL skips both the cover and the load.
        if (StringUtil.isNotEmpty(privacyUrl)) {
            baffleLay.setVisibility(View.VISIBLE);
            webView.loadUrl(privacyUrl);
        }
    }


    //点击同意按钮
    private class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Example: a tap before onPageFinished or onReceivedError only shows the toast; a tap
            // after either shows the cover and starts the confirm task, which reports back to
            // confirmHandler.
            if (isLoadFinish) {
                baffleLay.setVisibility(View.VISIBLE);
                new AgreementConfirmTask(PrivacyActivity.this, confirmHandler, null).exe();
            }else{
                T.showShort(BLApp.getInstance(),"隐私协议未加载完成，请稍候再试");
            }


        }
    }

    //点击放弃或返回按钮
    private class AbortClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Abort and back only close this screen; no choice is recorded.
            finish();
        }
    }

    //更新隐私协议确认结果
    private Handler confirmHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            // The cover is hidden first, whatever the result.
            baffleLay.setVisibility(View.GONE);
            switch (msg.what) {
                // Success: forceModifyPwd decides whether the password-change screen or the main
                // activity comes next.
                case 0:
                    if (forceModifyPwd) {
                        Intent forceModifyPwdIntent = new Intent(PrivacyActivity.this, ForceModifyPwdActivity.class);
                        forceModifyPwdIntent.putExtra("notification", redirectType);
                        startActivity(forceModifyPwdIntent);
                    } else {
                        Intent blIntent = new Intent(PrivacyActivity.this, BLActivity.class);
                        blIntent.putExtra("from_splash", true);
                        blIntent.putExtra("notification", redirectType);
                        startActivity(blIntent);
                    }
                    // This activity finishes after starting the next one, so back does not return
                    // to the agreement.
                    finish();
                    break;
                // A 101 result shows msg.obj as a long toast and keeps the page open, so agree can
                // be tapped again; other codes only hide the cover.
                case 101:
                    T.showLong(PrivacyActivity.this, (String) msg.obj);
            }
        }
    };

}
