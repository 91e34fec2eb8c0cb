/*
 * Stand-in for the Android support library's LinearLayoutManager (vertical): scrolls a row to
 * the top and reports the first completely visible row of its RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    /** Position to bring to the top at the next layout, or -1. */
    private int pendingPosition = -1;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls so that the row at position is at the top (as far as the list can scroll). Applied
     * at the next layout of the list once it has an adapter, as the real one does.
     */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recycler != null) {
            recycler.requestLayout();
        }
    }

    @Override
    void onLayoutDone() {
        if (pendingPosition >= 0 && pendingPosition < recycler.rows.getChildCount()) {
            // A row already wholly in view is moved to the top too; the library's leaves it where
            // it is.
            recycler.scrollTo(0, recycler.rows.getTop() + recycler.rows.getChildAt(pendingPosition).getTop());
        }
        pendingPosition = -1;
    }

    /** The first row lying wholly inside the visible area, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recycler == null || recycler.getHeight() == 0) {
            return -1;
        }
        int top = recycler.getScrollY() + recycler.getPaddingTop();
        int bottom = recycler.getScrollY() + recycler.getHeight() - recycler.getPaddingBottom();
        for (int i = 0; i < recycler.rows.getChildCount(); i++) {
            View row = recycler.rows.getChildAt(i);
            int rowTop = recycler.rows.getTop() + row.getTop();
            if (rowTop >= top && rowTop + row.getHeight() <= bottom) {
                return i;
            }
        }
        return -1;
    }
}
