/*
 * Clickable text span that opens its url with an ACTION_VIEW intent started from the clicked
 * view's context.
 */
package com.cyvonia.blld.android.company.module.chat.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 聊天文本中的链接，点击用浏览器打开
 */
public class CustomUrlSpan extends ClickableSpan {
    private String url;

    public CustomUrlSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        // 没有协议头时按 http 打开
        String u = url.contains("://") ? url : "http://" + url;
        try {
            // When no app can handle the intent, the exception is swallowed and the click does
            // nothing.
            widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
        } catch (ActivityNotFoundException e) {
        }
    }
}
