/*
 * A plain Dialog that only applies the CornerDialog style; callers set the content.
 */
package com.cyvonia.blld.android.company.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * 自定义样式的对话框
 */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context) {
        super(context, com.cyvonia.blld.android.company.R.style.CornerDialog);
    }
}
