package com.velvevia.lagu_nussa_dan_rara.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Enhanced GridLayoutManager which automatically adjusts span count to maintain a consistent column
 * width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the layout manager does not keep a RecyclerView alive. It is empty
     * until the manager is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context   Current context, will be used to access resources.
     * @param spanCount The number of columns in the grid
     */
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Compute the number of columns that gives the column width closest to the ideal column width
     * for the width of the attached <code>RecyclerView</code>
     */
    protected final int computeSpanCount(final int initialSpanCount) {
        int spanCount = initialSpanCount;
        final RecyclerView recyclerView = this.recyclerViewRef.get();

        if (recyclerView != null) {
            // With zero width, initialSpanCount is returned unchanged and the listener recomputes
            // after layout. Each such call adds another listener.
            if (recyclerView.getWidth() == 0) {
                // We need to wait for the view to be laid out before we can compute the number of columns
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            } else {
                final Context context = recyclerView.getContext();
                // Without an adaptive grid, the span count stays at initialSpanCount.
                if (ThemeUtils.isAdaptiveGrid(context)) {
                    final int searchSpanCount = 9;
                    final int displayWidth = recyclerView.getWidth();
                    // initialSpanCount must be above 0, or this and the division below throw
                    // ArithmeticException.
                    final int idealColumnWidth = ThemeUtils.getGridWidth(context) / initialSpanCount;
                    int minDistance = Integer.MAX_VALUE;
                    int prevDistance = minDistance;
                    spanCount = initialSpanCount;
                    // Tries initialSpanCount through initialSpanCount + 8, so the result is never
                    // below initialSpanCount. Column width only shrinks as the count rises, so the
                    // loop stops once the distance grows. Example: grid width 600, initial 2, so
                    // ideal 300. With display width 1000, 2 gives 500 (200 off), 3 gives 333 (33
                    // off), 4 gives 250 (50 off, loop stops). The result is 3.
                    for (int i = 0; i < searchSpanCount; i++) {
                        int candidateSpanCount = initialSpanCount + i;
                        int candidateColumnWidth = displayWidth / candidateSpanCount;
                        int distance = Math.abs(candidateColumnWidth - idealColumnWidth);
                        if (distance < minDistance) {
                            minDistance = distance;
                            spanCount = candidateSpanCount;
                        } else if (distance > prevDistance) {
                            break;
                        }
                        prevDistance = distance;
                    }
                }
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<RecyclerView>(view);

        // this.spanCount holds the span count the manager was created with, so each attach
        // searches from it.
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Cleared so later computeSpanCount calls ignore a detached view.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Set the number of columns in the grid
     */
    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                // The listener removes itself first, so the layout caused by setSpanCount does not
                // run it again. If the view was detached meanwhile, computeSpanCount returns
                // spanCount unchanged.
                this.recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
