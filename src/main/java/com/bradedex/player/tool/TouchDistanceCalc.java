/*
 * Turns the straight-line pixel distance between two touch points into a unit value scaled by a
 * ratio derived from the context, starting at 160 for zero distance.
 */
package com.bradedex.player.tool;

import android.content.Context;

public class TouchDistanceCalc {
    public static int computeDistanceUnits(final Context context, final int[] firstPoint, final int[] secondPoint) {
        if (     context == null
              || firstPoint == null
              || firstPoint.length < 2
              || secondPoint.length < 2) {

            return 0;
        }

        final float baseDp = 500.0f;
        final int unitDp = 375;
        float ratio = (float) AppUtil.dpToPx(context, baseDp) / unitDp;

        final int distance = (int) Math.hypot(Math.abs(secondPoint[0] - firstPoint[0]), Math.abs(secondPoint[1] - firstPoint[1]));
        // A zero distance gives 160, and each further ratio*3.75 pixels adds one unit.
        return (int) (distance / ratio / 3.75 + 160.0);
    }
}
