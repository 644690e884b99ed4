/*
 * Stand-in for EaseCircularInInterpolator of the EaseInterpolator library (cimi.com.easeinterpolator),
 * which no Maven registry serves. Robert Penner's circular ease-in on the unit interval.
 */
package cimi.com.easeinterpolator;

import android.view.animation.Interpolator;

public class EaseCircularInInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        // A quarter circle: slow at the start, steep at the end.
        return 1f - (float) Math.sqrt(1 - input * input);
    }
}
