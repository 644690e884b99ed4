/*
 * Turns the two-pointer tracking of MultiPointerGestureDetector into transform values: centroid,
 * translation, rotation and scale, each measured against the positions captured at gesture start.
 * It installs itself as the detector's listener and relays start, update and end to its own
 * listener. Values are computed on demand from the detector's arrays whenever a getter is called.
 * Callers feed touch events through onTouchEvent and may call commitStartPositions to make the
 * current pose the new baseline.
 */
package com.bradedex.zzplay.ui.widget.gesture;

import android.view.MotionEvent;

/**
 * Provides simple transform (rotation, translation, scale) gesture
 * from values given by a {@link MultiPointerGestureDetector}
 */
public class TransformGestureDetector implements MultiPointerGestureDetector.GestureListener {

    private final MultiPointerGestureDetector detector;
    private TransformListener listener = null;

    public TransformGestureDetector(MultiPointerGestureDetector detector) {
        this.detector = detector;
        // Replaces any listener already set on the detector, so the detector's callbacks reach
        // outside code only through this object.
        detector.setListener(this);
    }

    /**
     * Mean of the first validCount entries, or 0 when validCount is 0; with no pointers, centers
     * and translations therefore come out as 0.
     */
    private float average(final float[] array, final int validCount) {
        float sum = 0;
        for (int i = 0; i < validCount; i++) {
            sum += array[i];
        }
        return validCount > 0 ? sum / validCount : 0;
    }

    public static TransformGestureDetector create() {
        return new TransformGestureDetector(MultiPointerGestureDetector.create());
    }

    @Override
    public void onGestureStart(MultiPointerGestureDetector detector) {
        if (listener != null) {
            listener.onTransformStart(this);
        }
    }

    @Override
    public void onGestureUpdate(MultiPointerGestureDetector detector) {
        if (listener != null) {
            listener.onTransformUpdate(this);
        }
    }

    @Override
    public void onGestureEnd(MultiPointerGestureDetector detector) {
        if (listener != null) {
            listener.onTransformEnd(this);
        }
    }

    public float getStartCenterX() {
        return average(detector.getStartX(), detector.getActivePointerCount());
    }

    public float getStartCenterY() {
        return average(detector.getStartY(), detector.getActivePointerCount());
    }

    /**
     * Angle in radians between the pointer-0-to-1 vector at start and now. Example: a start vector
     * of (10, 0) gives 0 and a current vector of (0, 10) gives π/2, so the result is about 1.571.
     * The difference is not wrapped, so it lies between -2π and 2π.
     */
    public float getRotation() {
        if (detector.getActivePointerCount() < 2) {
            return 0;
        }

        final float startX1 = detector.getStartX()[1] - detector.getStartX()[0];
        final float startY1 = detector.getStartY()[1] - detector.getStartY()[0];
        final float startX2 = detector.getCurrentX()[1] - detector.getCurrentX()[0];
        final float startY2 = detector.getCurrentY()[1] - detector.getCurrentY()[0];

        final float rotStart = (float) Math.atan2(startY1, startX1);
        final float rotEnd = (float) Math.atan2(startY2, startX2);

        return rotEnd - rotStart;
    }

    /**
     * Ratio of the current to the starting distance between the two pointers; 100 px apart at
     * start and 150 px now gives 1.5. Returns 1 with fewer than two pointers.
     */
    public float getScale() {
        if (detector.getActivePointerCount() < 2) {
            return 1;
        }

        final float startX1 = detector.getStartX()[1] - detector.getStartX()[0];
        final float startY1 = detector.getStartY()[1] - detector.getStartY()[0];
        final float startX2 = detector.getCurrentX()[1] - detector.getCurrentX()[0];
        final float startY2 = detector.getCurrentY()[1] - detector.getCurrentY()[0];

        final float startPtrDst = (float) Math.hypot(startX1, startY1);
        final float currentPtrDst = (float) Math.hypot(startX2, startY2);

        return currentPtrDst / startPtrDst;
    }

    /**
     * Movement of the pointer centroid since the start; with one pointer, this is that pointer's
     * own offset.
     */
    public float getTranslationX() {
        return average(detector.getCurrentX(), detector.getActivePointerCount())
                - average(detector.getStartX(), detector.getActivePointerCount());
    }

    public float getTranslationY() {
        return average(detector.getCurrentY(), detector.getActivePointerCount())
                - average(detector.getStartY(), detector.getActivePointerCount());
    }

    public boolean isGestureActive() {
        return detector.isGestureActive();
    }

    public boolean onTouchEvent(final MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void reset() {
        detector.reset();
    }

    /**
     * Makes the current positions the new baseline, so later rotation, scale and translation are
     * measured from here.
     */
    public void commitStartPositions() {
        detector.commitStartPositions();
    }

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    public interface TransformListener {
        void onTransformStart(TransformGestureDetector detector);

        void onTransformUpdate(TransformGestureDetector detector);

        void onTransformEnd(TransformGestureDetector detector);
    }
}
