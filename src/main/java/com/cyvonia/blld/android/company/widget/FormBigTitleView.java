/*
 * A form section header that inflates a title layout into itself, shows the title given at
 * construction in tv_title, and lets a second line of text be set later through setContent.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;

public class FormBigTitleView extends RelativeLayout {
    private RelativeLayout body;
    private RelativeLayout item;
    private TextView tv_title,tv_review;
    private Context mContext;
    private BLApp app;
    private LayoutProportion lp;
    private String title;

    public FormBigTitleView(Context context, String t) {
        super(context);
        this.mContext = context;
        app = BLApp.getInstance();
        lp = app.getProportion();
        // Stored before initView, which writes it into tv_title.
        title = t;
        initView();
    }

    private void initView() {
        // With this view as root the layout is attached here and the returned item is this view,
        // so the lookups search its own children.
        item = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_title, this);
        body = (RelativeLayout) item.findViewById(R.id.rl_bg);
        tv_title = (TextView) item.findViewById(R.id.tv_title);
        tv_review = (TextView) item.findViewById(R.id.tv_review);
        tv_title.setText(title);
    }

    /**
     * Only the second text changes; the title set at construction stays.
     */
    public void setContent(String w) {
        tv_review.setText(w);
    }
}
