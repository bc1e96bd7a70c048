/*
 * Shows what a scan produced, passed in the "webData" extra: a network URL is loaded in the
 * WebView under a cover layer, and any other text is shown in a TextView under a fixed title.
 * onCreate sizes the title bar from the app's LayoutProportion and then picks one of these two
 * branches. In the URL branch, initWeb installs a WebViewClient that hides the cover (baffleLay)
 * when the page finishes or fails. The title-bar back button and the hardware back key both go
 * through goback, so leaving plays the same slide animation either way.
 */
package com.cyvonia.blld.android.company.module.scan.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.company.utils.CheckHitUtil;
import com.cyvonia.blld.android.company.utils.Helper;
import com.cyvonia.blld.android.company.widget.BaffleView;

/**
 * 扫码结果页：网址在WebView中打开，其他文字直接显示。扫描内容由"webData"传入
 */
public class WebViewActivity extends BaseWatcherActivity {
    private WebView webView;
    private RelativeLayout baffleLay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckHitUtil.initSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        LayoutProportion lp = BLApp.getInstance().getProportion();
        // The extra may be null. URLUtil.isNetworkUrl returns false for null, so a missing extra
        // takes the text branch and shows an empty content view.
        String data = getIntent().getStringExtra("webData");

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.navigation_title_layout);
        titleLayout.getLayoutParams().height = lp.titleH;
        ImageView backIcon = (ImageView) findViewById(R.id.navigation_back_icon);
        Helper.setHeightAndWidth(backIcon, lp.title_backH, lp.title_backW);
        findViewById(R.id.navigation_back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goback();
            }
        });
        TextView titleTv = (TextView) findViewById(R.id.navigation_title);
        webView = (WebView) findViewById(R.id.web_view);
        TextView contentTv = (TextView) findViewById(R.id.content_tv);
        baffleLay = (RelativeLayout) findViewById(R.id.baffle_lay);
        // The cover fills its layout. It is made visible below only for URLs, and the callbacks
        // installed by initWeb hide it again.
        baffleLay.addView(new BaffleView(this), Helper.fillparent);

        if (URLUtil.isNetworkUrl(data)) {
            contentTv.setVisibility(View.GONE);
            titleTv.setText(data);
            // The client must be set before loadUrl so that it receives the finish or error
            // callbacks of this first load.
            initWeb();
            baffleLay.setVisibility(View.VISIBLE);
            webView.loadUrl(data);
        } else {
            webView.setVisibility(View.GONE);
            titleTv.setText("扫描结果");
            contentTv.setText(data);
        }
    }

    private void initWeb() {
        webView.getSettings().setJavaScriptEnabled(true);
        // With any WebViewClient set, links the page follows open inside this WebView rather than
        // in another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failed load also removes the cover, so the user is not left looking at it.
                baffleLay.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                baffleLay.setVisibility(View.GONE);
            }
        });
    }

    private void goback() {
        finish();
        // Called right after finish so this exit animation replaces the default one.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the page at once; it does not step back through the WebView's history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
            // Returning true consumes the key, so super.onKeyDown does not handle it as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
