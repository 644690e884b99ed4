/*
 * Stand-in for EaseExponentialInOutInterpolator of the EaseInterpolator library
 * (cimi.com.easeinterpolator), which no Maven registry serves. Robert Penner's exponential
 * ease-in-out on the unit interval.
 */
package cimi.com.easeinterpolator;

import android.view.animation.Interpolator;

public class EaseExponentialInOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        // The end points are pinned because the exponential form only approaches 0 and 1.
        if (input <= 0f) {
            return 0f;
        }
        if (input >= 1f) {
            return 1f;
        }
        if (input < 0.5f) {
            return (float) Math.pow(2, 20 * input - 10) / 2f;
        }
        return (2f - (float) Math.pow(2, -20 * input + 10)) / 2f;
    }
}
