/*
 * Marks a span of text as a phone number: it draws in the parsed colour with an underline, and a
 * tap opens the dial screen with that number filled in, without placing the call.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A phone number in the given colour; a tap opens the dialer with it.
 */
public class PhoneClickSpan extends ClickableSpan {

    private Context mContext;
    private int color;
    private String phone;

    public PhoneClickSpan(Context context, String colorHex, String phone) {
        this.mContext = context;
        // Parsed once here; a malformed colour string makes Color.parseColor throw
        // IllegalArgumentException at construction.
        this.color = Color.parseColor(colorHex);
        this.phone = phone;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(true);
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // NEW_TASK lets the stored context start the activity even when it is not an Activity,
        // such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
