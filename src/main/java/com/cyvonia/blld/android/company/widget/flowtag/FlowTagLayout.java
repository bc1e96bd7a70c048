/*
 * Arranges the views an adapter supplies left to right, starting a new row when the next one would
 * pass the right padding edge. reloadData rebuilds every child on setAdapter and on each adapter
 * change, giving each a click handler; onTagClick updates the selected flags and reports all
 * selected positions. onMeasure and onLayout walk the children with the same wrapping rule, so the
 * rows measured match the positions laid out. Children must carry MarginLayoutParams, which the
 * generateLayoutParams overrides supply.
 */
package com.cyvonia.blld.android.company.widget.flowtag;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the adapter's views out in rows that wrap. Tapping a tag selects it (View.setSelected);
 * in checked mode 1 only one tag is selected at a time, otherwise each tap toggles.
 */
public class FlowTagLayout extends ViewGroup {

    private ListAdapter mAdapter;
    /**
     * 1 means single choice; any other value, including the default 0, lets each tag toggle on its
     * own.
     */
    private int mCheckedMode;
    private OnTagSelectListener mListener;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any adapter change rebuilds all tags, so taps made since the last rebuild are
            // replaced by what the adapter reports.
            reloadData();
        }
    };

    public FlowTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTagCheckedMode(int mode) {
        mCheckedMode = mode;
    }

    public void setOnTagSelectListener(OnTagSelectListener listener) {
        mListener = listener;
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        adapter.registerDataSetObserver(mObserver);
        reloadData();
    }

    private void reloadData() {
        // Old children are dropped and new views requested with no convertView, so no view is
        // reused.
        removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            // Only adapters implementing OnInitSelectedPosition set the initial selection;
            // otherwise the view's state is left as the adapter returned it.
            if (mAdapter instanceof OnInitSelectedPosition) {
                child.setSelected(((OnInitSelectedPosition) mAdapter).isSelectedPosition(i));
            }
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagClick(v);
                }
            });
            addView(child);
        }
    }

    private void onTagClick(View tag) {
        // Selects the tapped tag and clears all others, so tapping the selected tag again keeps it
        // selected.
        if (mCheckedMode == 1) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(getChildAt(i) == tag);
            }
        } else {
            tag.setSelected(!tag.isSelected());
        }
        // Child indexes equal adapter positions because children are added in adapter order; tags
        // 0 and 2 selected give [0, 2].
        List<Integer> selected = new ArrayList<Integer>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).isSelected()) {
                selected.add(i);
            }
        }
        if (mListener != null) {
            mListener.onItemSelect(this, selected);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width for tags inside the padding; onLayout starts x at the left padding and limits it
        // at width minus right padding, which is the same span.
        int maxW = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Zero used width lets each tag be measured against the whole parent width.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams mlp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;
            int h = child.getMeasuredHeight() + mlp.topMargin + mlp.bottomMargin;
            // x > 0 puts a tag wider than the row alone on a row instead of leaving an empty row
            // before it. With maxW 300 and tags 120, 120 and 100 wide, the third would reach 340,
            // so it starts row two.
            if (x + w > maxW && x > 0) {
                y += rowH;
                x = 0;
                rowH = 0;
            }
            x += w;
            rowH = Math.max(rowH, h);
        }
        // Height is the sum of the rows plus padding, passed through resolveSize for the height
        // spec; width is always the spec's size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(y + rowH + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxW = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams mlp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;
            int h = child.getMeasuredHeight() + mlp.topMargin + mlp.bottomMargin;
            if (x + w > maxW && x > getPaddingLeft()) {
                y += rowH;
                x = getPaddingLeft();
                rowH = 0;
            }
            // The child sits inside its left and top margins, while x and rowH include both
            // margins so the next tag and row clear them.
            child.layout(x + mlp.leftMargin, y + mlp.topMargin, x + mlp.leftMargin + child.getMeasuredWidth(),
                    y + mlp.topMargin + child.getMeasuredHeight());
            x += w;
            rowH = Math.max(rowH, h);
        }
    }

    /**
     * These overrides give every child MarginLayoutParams, which measuring and layout cast to.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
