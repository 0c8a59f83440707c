/*
 * Gives each item in a grid of spanCount columns left, right, top and bottom offsets from its
 * column and row, so the gaps between columns all equal spacing.
 */
package com.alvetix.dukiplayer.dialog;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public SpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // spanCount must be above zero. With 3 columns and spacing 30, includeEdge gives
        // left/right of 30/10, 20/20 and 10/30, so outer edges and inner gaps are all 30; without
        // it they are 0/20, 10/10 and 20/0.
        int column = position % spanCount;

        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            // Only the first row gets top spacing here, and every row gets bottom spacing.
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Without edges, every row but the first gets top spacing, so vertical space falls
            // only between rows.
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
