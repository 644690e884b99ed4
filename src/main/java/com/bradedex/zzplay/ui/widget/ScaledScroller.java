/*
 * Scroller whose scroll animations run for the requested duration multiplied by scrollFactor,
 * which stays 1.0 unless setScrollFactor changes it.
 */
package com.bradedex.zzplay.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaledScroller extends Scroller {
    private double scrollFactor = 1.0f;

    public ScaledScroller(Context context) {
        super(context);
    }

    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @SuppressLint("NewApi")
    public ScaledScroller(Context context, Interpolator interpolator,
                          boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    public void setScrollFactor(double scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    /**
     * The product is truncated to an int: 250 ms gives 375 at factor 1.5 and 125 at factor 0.5.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
    }
}
