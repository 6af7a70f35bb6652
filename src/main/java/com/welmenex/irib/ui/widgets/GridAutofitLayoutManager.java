/*
 * Converts a column width from dips to pixels once, and on every layout sets the span count to the
 * number of such columns that fit across the grid.
 */
package com.welmenex.irib.ui.widgets;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid with as many columns as fit the given column width.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    // The column width in pixels
    public final int columnWidth;

    public GridAutofitLayoutManager(Context context, int columnWidthDips) {
        super(context, 1);
        // For example, 120 dips at density 2.0 give 240 pixels. Math.max keeps the width at least
        // 1, so the division below never divides by zero.
        columnWidth = Math.max(1, (int) (columnWidthDips * context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int space = getOrientation() == VERTICAL
                ? getWidth() - getPaddingRight() - getPaddingLeft()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        if (space > 0) {
            // With 1000 pixels of space and 240-pixel columns the grid gets 4 spans; space
            // narrower than one column still gets 1. Before the view has a size, space is 0 and
            // the count is left as it was.
            setSpanCount(Math.max(1, space / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
