package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Smooth-scrolls at a fixed speed per inch, and has a flag that turns off whatever
 * canScrollVertically() reports.
 */
public class SpeedLinearLayoutManager extends LinearLayoutManager {
    private static final float MILLISECONDS_PER_INCH = 300f;
    private boolean scrollEnabled = true;

    public SpeedLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            //This controls the direction in which smoothScroll looks
            //for your view
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegates to the layout manager, so the direction follows its orientation and
                // reverseLayout.
                return SpeedLinearLayoutManager.this
                        .computeScrollVectorForPosition(targetPosition);
            }

            //This returns the milliseconds it takes to
            //scroll one pixel.
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // 300 ms per inch divided by dpi; e.g. at 480 dpi this is 0.625 ms per pixel, so
                // one inch always takes 300 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }



        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public boolean canScrollVertically() {
        // Always false while scrollEnabled is false; otherwise the inherited result.
        return scrollEnabled && super.canScrollVertically();
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    /**
     * Only changes what canScrollVertically() returns; smoothScrollToPosition is not gated by this
     * flag.
     */
    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    public SpeedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SpeedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
