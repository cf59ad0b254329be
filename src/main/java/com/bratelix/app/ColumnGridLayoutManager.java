/*
 * Grid layout manager that, on large screens, raises the column count so cells in the
 * RecyclerView's actual width come close to the width the requested count would give across the
 * whole screen. The requested count is kept in spanCount, and adjusted counts go straight to the
 * superclass. The count is recomputed on attach, or by a one-shot global layout listener if the
 * view has no width yet. Detaching clears the view reference, so later computations return the
 * request unchanged.
 */
package com.bratelix.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Weak so this manager does not keep a detached view alive; it is empty before attach and
     * after detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors each count set from outside, the request; computed counts go to super directly,
        // so a later recompute starts from the request again.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Calls super directly so the adjusted count does not overwrite the stored request.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * requestedSpanCount must be positive, since both the screen width and the view width are
     * divided by counts built from it.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        RecyclerView view = recyclerRef.get();
        if (view == null) {
            return requestedSpanCount;
        } else if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(view));
            return requestedSpanCount;
        } else {
            final Context context = view.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                int viewWidth = view.getWidth();
                // Example: a screen width of 1080 and a request of 2 give a desired width of 540;
                // a 1600-pixel view then tries 2 (800, error 260), 3 (533, error 7) and 4 (400,
                // error 140), and the rise at 4 returns 3.
                int desiredCellWidth = DisplayUtils.getScreenWidth(context) / requestedSpanCount;
                
                int bestCandidateCount = requestedSpanCount;
                int bestCandidateError = Integer.MAX_VALUE;
                int previousError = Integer.MAX_VALUE;

                // Try up to nine extra columns and keep the one whose cell width is closest to the desired width
                for (int i = 0; i < 9; i++) {
                    int candidateSpanCount = requestedSpanCount + i;
                    int candidateCellWidth = viewWidth / candidateSpanCount;
                    int candidateError = Math.abs(candidateCellWidth - desiredCellWidth);
                    
                    // Strict less keeps the smaller count on ties; the scan stops once the error
                    // grows from the previous step.
                    if (candidateError < bestCandidateError) {
                        bestCandidateError = candidateError;
                        bestCandidateCount = candidateSpanCount;
                    } else if (candidateError > previousError) {
                        return bestCandidateCount;
                    }
                    
                    previousError = candidateError;
                }

                return bestCandidateCount;
            } else {
                return requestedSpanCount;
            }
        }
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removing itself first makes the listener run once; below API 16 only the older
            // removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // If the width is still zero, computeSpanCount registers a new listener and keeps the
            // request for now.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
