/*
 * Stand-in for the Android support library's RecyclerView: a ScrollView holding one vertical
 * LinearLayout with one row view per adapter position (no recycling). setAdapter and
 * notifyDataSetChanged rebuild every row (onCreateViewHolder + onBindViewHolder per position).
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    /** The rows, one child per position. */
    final LinearLayout rows;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rows are rebuilt on every change, so this hint changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        // A null layout throws here; the library accepts null.
        layout.recycler = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            // Only the latest list is notified; the library notifies each list showing the
            // adapter.
            adapter.recycler = this;
        }
        rebuild();
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        rows.removeAllViews();
        if (adapter == null) {
            return;
        }
        Adapter<ViewHolder> a = (Adapter<ViewHolder>) adapter;
        for (int i = 0; i < a.getItemCount(); i++) {
            ViewHolder holder = a.onCreateViewHolder(rows, 0);
            a.onBindViewHolder(holder, i);
            rows.addView(holder.itemView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutManager != null && adapter != null) {
            layoutManager.onLayoutDone();
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recycler;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebuilds the rows of the list showing this adapter. */
        public final void notifyDataSetChanged() {
            if (recycler != null && recycler.adapter == this) {
                // Rebuilt at once; the library's waits for the next layout.
                recycler.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recycler;

        /** Called after each layout of a list that has an adapter. */
        void onLayoutDone() {
        }
    }
}
