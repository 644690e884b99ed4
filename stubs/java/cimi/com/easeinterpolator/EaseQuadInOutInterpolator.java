/*
 * Stand-in for EaseQuadInOutInterpolator of the EaseInterpolator library (cimi.com.easeinterpolator),
 * which no Maven registry serves. Robert Penner's quadratic ease-in-out on the unit interval.
 */
package cimi.com.easeinterpolator;

import android.view.animation.Interpolator;

public class EaseQuadInOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        // Accelerates over the first half and mirrors it over the second, meeting at (0.5, 0.5).
        if (input < 0.5f) {
            return 2f * input * input;
        }
        float rest = -2f * input + 2f;
        return 1f - rest * rest / 2f;
    }
}
