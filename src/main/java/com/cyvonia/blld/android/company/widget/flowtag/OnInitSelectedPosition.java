package com.cyvonia.blld.android.company.widget.flowtag;

/**
 * Implemented by a FlowTagLayout adapter: tells which tags start out selected.
 */
public interface OnInitSelectedPosition {
    boolean isSelectedPosition(int position);
}
