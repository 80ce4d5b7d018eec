/*
 * A GridLayoutManager that, when attached and ScreenUtil enables adaptive columns, swaps the
 * constructor's span count for the one whose column width best matches a reference width split
 * into the base count. If the RecyclerView has no width yet, a one-shot global-layout listener
 * recomputes after layout. The view is held weakly from attach until detach, and each
 * recomputation starts from the base count.
 */
package com.valratro.walker.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the manager does not keep the view alive; an empty reference makes
     * computeSpanCount return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given to the constructor and the starting count for each recomputation, so an
     * adapted count is never adapted again.
     */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * Tries up to nine counts from newSpanCount upward and stops once the difference starts
     * growing. With width 1200, reference width 720 and newSpanCount 2, the expected column width
     * is 360: a count of 2 gives 600 (difference 240), 3 gives 400 (40), and 4 gives 300 (60),
     * which is larger than the previous difference, so 3 is returned.
     */
    protected final int computeSpanCount(int newSpanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return newSpanCount;
        }
        if (rv.getWidth() == 0) { // RecyclerView hasn't been laid out yet
            // A new listener is added on each such call; each one removes itself after its first
            // run.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return newSpanCount;
        }
        Context context = rv.getContext();
        if (ScreenUtil.useAdaptiveColumns(context)) {
            int rvWidth = rv.getWidth();
            int prevColWidthDiff = Integer.MAX_VALUE;
            int minColWidthDiff = Integer.MAX_VALUE;
            int spanCountLimit = newSpanCount + 9;
            int bestSpanCountSoFar = newSpanCount;
            int referenceWidth = ScreenUtil.getReferenceWidth(context);
            int expectedColWidth = referenceWidth / newSpanCount;
            // Pick the span count whose column width comes closest to the expected one
            for (int sc = newSpanCount; sc < spanCountLimit; sc++) {
                int colWidthDiff = Math.abs((rvWidth / sc) - expectedColWidth);
                if (colWidthDiff < minColWidthDiff) {
                    minColWidthDiff = colWidthDiff;
                    bestSpanCountSoFar = sc;
                }
                else if (colWidthDiff > prevColWidthDiff) {
                    break;
                }
                prevColWidthDiff = colWidthDiff;
            }
            return bestSpanCountSoFar;
        }
        else {
            return newSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Always recomputes from the base count, not from the current span count.
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; before API 16 only the
            // deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Updates whatever GridLayoutManager the view holds at that moment. If the view was
            // detached in between, computeSpanCount returns the base count.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int newSpanCount = computeSpanCount(baseSpanCount);
            layoutManager.setSpanCount(newSpanCount);
        }
    }
}
