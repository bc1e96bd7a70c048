/*
 * A rounded dialog built from a fixed layout whose parts callers switch on and off through the
 * setters. The constructor looks up every view and makes both buttons close the dialog by default.
 * Setting a button replaces that default, so the new listener must dismiss the dialog itself. The
 * text content and the multi-line area are separate views, and only showDesText hides the other
 * one.
 */
package com.cyvonia.blld.android.company.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;

import java.util.ArrayList;

/**
 * 圆角提示框：标题、内容（或多行说明）、可选的"不再提醒"、一到两个按钮
 */
public class CornerDialog extends Dialog {
    private TextView titleTv, contentTv, positiveBtn, negativeBtn;
    private LinearLayout desLay;
    private View selectLay, btnDivider;
    private CheckBox selectCb;

    public CornerDialog(Context context) {
        super(context, R.style.CornerDialog);
        setContentView(R.layout.dialog_corner);
        titleTv = findViewById(R.id.corner_dialog_title);
        contentTv = findViewById(R.id.corner_dialog_content);
        desLay = findViewById(R.id.corner_dialog_des_lay);
        selectLay = findViewById(R.id.corner_dialog_select_lay);
        selectCb = findViewById(R.id.corner_dialog_select);
        positiveBtn = findViewById(R.id.corner_dialog_positive);
        negativeBtn = findViewById(R.id.corner_dialog_negative);
        btnDivider = findViewById(R.id.corner_dialog_btn_divider);
        // Only a default: setPositiveButton and setNegativeButton overwrite it.
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        positiveBtn.setOnClickListener(dismiss);
        negativeBtn.setOnClickListener(dismiss);
    }

    public void setTitle(String title) {
        titleTv.setText(title);
    }

    public void setTextContent(String content) {
        contentTv.setText(content);
        // The multi-line area is not hidden here, so after showDesText both would show.
        contentTv.setVisibility(View.VISIBLE);
    }

    // 多行说明，代替内容文字
    public void showDesText(ArrayList<String> lines) {
        contentTv.setVisibility(View.GONE);
        // Cleared first so a second call replaces the lines instead of appending to them.
        desLay.removeAllViews();
        for (String line : lines) {
            TextView tv = new TextView(getContext());
            tv.setText(line);
            tv.setTextColor(getContext().getResources().getColor(R.color.corner_dialog_text));
            desLay.addView(tv);
        }
        desLay.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        positiveBtn.setText(text);
        // This replaces the default dismiss, so the dialog stays open unless the listener closes
        // it.
        positiveBtn.setOnClickListener(listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeBtn.setText(text);
        negativeBtn.setOnClickListener(listener);
        // The button and its divider are always shown or hidden together; this call also undoes
        // hideNegativeButton.
        negativeBtn.setVisibility(View.VISIBLE);
        btnDivider.setVisibility(View.VISIBLE);
    }

    public void hideNegativeButton() {
        negativeBtn.setVisibility(View.GONE);
        btnDivider.setVisibility(View.GONE);
    }

    // "不再提醒"
    public void showSelectLay(boolean show) {
        // The checkbox is shown but never reset, so its state carries over if the dialog is shown
        // again.
        selectLay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public boolean isSelect() {
        return selectCb.isChecked();
    }

    public void showDialog() {
        show();
    }
}
