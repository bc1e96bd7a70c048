/*
 * Receives the indexes of all selected tags after each tap.
 */
package com.cyvonia.blld.android.company.widget.flowtag;

import java.util.List;

public interface OnTagSelectListener {
    void onItemSelect(FlowTagLayout parent, List<Integer> selectedList);
}
