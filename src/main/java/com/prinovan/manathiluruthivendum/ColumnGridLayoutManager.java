package com.prinovan.manathiluruthivendum;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Custom {@link GridLayoutManager} that lays out items as a grid
 * with as near as possible to a default number of items per row.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** Reference to this manager's recycler view. */
    protected WeakReference<RecyclerView> recyclerViewRef = null;
    /** Desired span count. */
    protected int spanCount;

    /**
     * {@inheritDoc}
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        // GridLayoutManager's constructor calls the setSpanCount override, which stores the
        // spanCount field. That field has no initializer, so the value is kept.
        super(context, spanCount);
        // An empty reference rather than null, so recyclerViewRef.get() is always safe before
        // attaching.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Calculate actual number of spans required. This will be set exactly if the view has been laid out
     * and the layout manager is attached to a RecyclerView, otherwise it will be set to the
     * desired number and recalculate when laid out.
     *
     * @param spanCount Preferred number of spans.
     * @return Calculated number of spans.
     */
    protected final int calculateSpanCount(int spanCount) {
        int result = spanCount;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView != null) {
            // A width of 0 means the view is not laid out yet. The desired count is kept until the
            // listener recalculates it after layout.
            if(recyclerView.getWidth() == 0){
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            }else{
                final Context context = recyclerView.getContext();
                if (DisplayUtils.hasAdaptiveColumns(context)) {
                    int minDiff = Integer.MAX_VALUE;
                    int prevDiff = minDiff;
                    int actualSpansCount = spanCount;
                    final int widthPx = recyclerView.getWidth();
                    // Each item aims for the width it would have across the full screen. Example:
                    // screen 1080 px with 3 spans gives a 360 px target. In a 1000 px view, 3
                    // spans give 333 (diff 27) and 4 give 250 (diff 110), so 3 is kept.
                    final int targetItemWidthPx = DisplayUtils.getScreenWidth(context)/actualSpansCount;
                    // This tries spanCount through spanCount + 8 and stops once the difference
                    // starts growing. The result is never below spanCount. An equal difference
                    // neither wins nor stops the loop.
                    for (int i = 0; i < 9; i++) {
                        final int testSpanCount = spanCount+i;
                        final int itemWidthPx = widthPx/testSpanCount;
                        final int diff = Math.abs(itemWidthPx-targetItemWidthPx);
                        if(diff < minDiff) {
                            actualSpansCount = testSpanCount;
                            minDiff = diff;
                        }else if(diff > prevDiff){
                            break;
                        }
                        prevDiff = diff;
                    }
                    result = actualSpansCount;
                } else {
                    recyclerView.getWidth();
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The field holds the last count set, so after an adaptive change the next search starts
        // from that count.
        setSpanCount(calculateSpanCount(spanCount));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Layout listener that sets the span count for a view when it has been laid out.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /** Recycler view we are running for. */
        private RecyclerView recyclerView = null;

        /**
         * Ctor.
         *
         * @param recyclerView
         */
        public SpanCountListener(RecyclerView recyclerView){
            this.recyclerView = recyclerView;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs only once. The older method name is
                // needed below API 16.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            // The view's layout manager must be a GridLayoutManager. If this manager has been
            // detached, the count is left as it is.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
