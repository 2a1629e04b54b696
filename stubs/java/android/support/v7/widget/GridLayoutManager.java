/*
 * Stand-in for the support library's android.support.v7.widget.GridLayoutManager: the span
 * count is the number of columns of the GridView that stands in for RecyclerView.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager {
    private RecyclerView view;
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        if (view != null) {
            view.setNumColumns(spanCount);
        }
    }

    public void onAttachedToWindow(RecyclerView view) {
        this.view = view;
        view.setNumColumns(spanCount);
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        this.view = null;
    }
}
