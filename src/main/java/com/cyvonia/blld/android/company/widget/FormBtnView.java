/*
 * A form button row that inflates a button layout into itself and labels the button with the given
 * title. An optional yellow style adds top and bottom padding to the row and swaps the button's
 * background and text color. Callers attach behaviour through setClick and can relabel the button
 * through setTitle.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.module.LayoutProportion;
import com.cyvonia.blld.android.company.utils.DensityUtil;

public class FormBtnView extends RelativeLayout {
    private RelativeLayout body;
    private RelativeLayout item;
    private Button btn;
    private Context mContext;
    private BLApp app;
    private LayoutProportion lp;
    private String title;

    public FormBtnView(Context context, String t) {
        super(context);
        this.mContext = context;
        app = BLApp.getInstance();
        lp = app.getProportion();
        // Stored before initView, which reads it for the button label.
        title = t;
        initView();
    }

    public FormBtnView(Context context, String t, boolean yello) {
        // The two-argument constructor runs first, so body and btn exist before the styling below
        // touches them.
        this(context,t);
        if(yello){
            // Top padding uses 20 and bottom padding 10, both passed through DensityUtil.dip2px;
            // left and right padding are set to 0.
            int pad_top= DensityUtil.dip2px(context,20);
            int pad_butt= DensityUtil.dip2px(context,10);
            body.setPadding(0,pad_top,0,pad_butt);
            btn.setBackgroundResource(R.drawable.dialog_btn_yellow);
            btn.setTextColor(Color.parseColor("#ED9F01"));
        }
    }

    private void initView() {
        // With this view as root the layout is attached here, and item is this view itself.
        item = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_btn, this);
        body = (RelativeLayout) item.findViewById(R.id.rl_bg);
        btn= item.findViewById(R.id.btn);
        btn.setText(title);
    }

    public void setClick(View.OnClickListener clickListener){
        btn.setOnClickListener(clickListener);
    }

    /**
     * Changes only the button text; the title field keeps the value from construction.
     */
    public void setTitle(String title) {
        btn.setText(title);
    }
}
