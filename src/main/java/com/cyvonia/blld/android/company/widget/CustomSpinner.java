/*
 * A Spinner that also notifies its item-selected listener when setSelection is called again with
 * the position it was last given.
 */
package com.cyvonia.blld.android.company.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {
    /**
     * Starts at 0, so a first call to setSelection(0) already counts as a repeat and fires the
     * listener directly.
     */
    private int lastPosition = 0;

    public CustomSpinner(Context context, int mode) {
        super(context, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The superclass handles a change of position; this method only adds the direct call for a
        // repeat.
        super.setSelection(position, animate);

        // 重复选择同一项时也通知监听器
        if (position == lastPosition && getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onItemSelected(this, null, position, 0);

        // Updated after the check, so the comparison is always against the position from the
        // previous call.
        lastPosition = position;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        // Same rule as the two-argument overload; the synthetic callback passes a null view and id
        // 0.
        if (position == lastPosition && getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onItemSelected(this, null, position, 0);

        lastPosition = position;
    }
}
