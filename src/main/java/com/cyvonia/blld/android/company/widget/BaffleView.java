/*
 * A cover panel that inflates a layout holding a progress text and a waiting tip, lets callers
 * show, hide and set both, and reads a whole-number percentage back from the progress text.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.utils.StringUtil;

public class BaffleView extends RelativeLayout {

    private TextView progress;// 进度
    private TextView tipTv;

    public BaffleView(Context context) {
        super(context);
        // Inflating with a null parent drops the root's layout_ attributes, so the item is added
        // below with default layout params.
        RelativeLayout item = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.baffle_plate, null);
        progress = item.findViewById(R.id.progress);
        tipTv = item.findViewById(R.id.tv_baffle_waiting);
        addView(item);
    }

    public void setProgressTextVisible() {
        progress.setVisibility(View.VISIBLE);
    }

    public void setProgressTextGone() {
        progress.setVisibility(View.GONE);
    }

    public void setProgressText(String page) {
        progress.setText(page);
    }

    /**
     * Parses the text before the first '%': "45%" gives 45 and "12%%" gives 12; text that is
     * empty, has no trailing '%', or is not an integer (such as "4.5%") yields 0.
     */
    public int getProgress() {
        String content = progress.getText().toString();
        if (!StringUtil.isEmpty(content) && content.endsWith("%")) {
            String value = content.substring(0, content.indexOf("%"));
            try {
                return Integer.valueOf(value);
            } catch (Throwable t) {
                // 无法解析时返回 0
            }
        }
        return 0;
    }

    public void setTipText(String tip) {
        tipTv.setText(tip);
    }

    public void setTipTextColor(int color) {
        tipTv.setTextColor(color);
    }
}
