/*
 * Tracks the first two pointers of a touch stream and reports a gesture over them to one listener.
 * Each down or up event ends any running gesture, clears the tracked ids and recaptures up to two
 * remaining pointers, setting their start and current positions equal. Move events then refresh
 * only the current positions, matched by pointer id. A gesture begins on the first move, or at
 * once when the pointer set changes mid-gesture, and the listener gets start, update and end calls
 * in that order. The getters return the position arrays themselves, so callers read the detector's
 * live state.
 */
package com.bradedex.zzplay.ui.widget.gesture;

import android.view.MotionEvent;

/**
 * Simple class for detecting multi-pointer ("multi-touch") gestures
 */
public class MultiPointerGestureDetector {

    /**
     * Number of pointer slots; any pointers after the first two in an event are ignored.
     */
    private static final int POINTER_COUNT = 2;

    /**
     * Pointer id per slot, -1 when the slot is empty; findPointerIndex does not match -1, so empty
     * slots are skipped on move.
     */
    private final int[] pointerIds = new int[POINTER_COUNT];
    /**
     * Positions at gesture start per slot; only the first activePointerCount entries mean
     * anything, since reset leaves old values in place.
     */
    private final float[] startX = new float[POINTER_COUNT];
    private final float[] startY = new float[POINTER_COUNT];
    private final float[] currentX = new float[POINTER_COUNT];
    private final float[] currentY = new float[POINTER_COUNT];
    /**
     * Count of filled slots, from 0 to POINTER_COUNT.
     */
    private int activePointerCount;
    private boolean gestureActive;
    private GestureListener listener = null;

    public MultiPointerGestureDetector() {
        this.reset();
    }

    /**
     * Maps the n-th tracked pointer to its index in the event, skipping the pointer that is going up
     */
    private int adjustPointerIndex(MotionEvent event, int pointerIndex) {
        final int pointerCount = event.getPointerCount();
        final int action = event.getActionMasked();
        final int index = event.getActionIndex();

        // On an up event the lifting pointer is still in the event at the action index, so slots
        // at or past it shift one index on. Example: with three pointers and index 0 lifting, slot
        // 0 maps to 1 and slot 1 to 2; with two pointers, slot 1 maps to 2, which is out of range
        // and yields -1.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                && pointerIndex >= index) {
            pointerIndex++;
        }
        // If not enough pointers in event data, do not return an index
        if (pointerIndex >= pointerCount) {
            return -1;
        } else {
            return pointerIndex;
        }
    }

    public static MultiPointerGestureDetector create() {
        return new MultiPointerGestureDetector();
    }

    private void beginGesture() {
        // Guarded so a running gesture never gets a second start callback.
        if (!gestureActive) {
            gestureActive = true;
            if (listener != null) {
                listener.onGestureStart(this);
            }
        }
    }

    private void endGesture() {
        // Notifies only when a gesture is running, so repeated calls from the down/up and cancel
        // paths send one end.
        if (gestureActive) {
            gestureActive = false;
            if (listener != null) {
                listener.onGestureEnd(this);
            }
        }
    }

    public int getActivePointerCount() {
        return activePointerCount;
    }

    public float[] getCurrentX() {
        return currentX;
    }

    public float[] getCurrentY() {
        return currentY;
    }

    public float[] getStartX() {
        return startX;
    }

    public float[] getStartY() {
        return startY;
    }

    public boolean isGestureActive() {
        return gestureActive;
    }

    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < POINTER_COUNT; i++) {
                    final int id = pointerIds[i];
                    final int index = event.findPointerIndex(id);

                    // Ensure a valid index
                    if (index != -1) {
                        currentX[i] = event.getX(index);
                        currentY[i] = event.getY(index);
                    }
                }

                // With the default hook returning true, the first move starts the gesture.
                if (!gestureActive && shouldBeginGesture())
                    beginGesture();

                if (gestureActive && listener != null)
                    listener.onGestureUpdate(this);
                return true;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Read before endGesture clears the flag, to decide below whether to restart at
                // once.
                boolean wasActive = gestureActive;

                // End any running gesture and forget the earlier pointers
                endGesture();
                reset();

                for (int i = 0; i < POINTER_COUNT; i++) {
                    final int index = adjustPointerIndex(event, i);

                    if (index == -1) {
                        // No more pointers on event
                        break;
                    } else {
                        pointerIds[i] = event.getPointerId(index);
                        // Start and current are set to the same point, so a restarted gesture
                        // reports no change until the next move.
                        startX[i] = currentX[i] = event.getX(index);
                        startY[i] = currentY[i] = event.getY(index);
                        activePointerCount++;
                    }
                }

                // If pointers active from earlier gesture, start new
                // gesture immediately
                if (wasActive && activePointerCount > 0)
                    beginGesture();
                return true;

            case MotionEvent.ACTION_CANCEL:
                endGesture();
                reset();
                return true;

            default:
                return true;
        }
    }

    /**
     * Clears the active flag without calling onGestureEnd; the touch handling calls endGesture
     * first when the listener must be told.
     */
    public void reset() {
        gestureActive = false;
        activePointerCount = 0;
        for (int i = 0; i < POINTER_COUNT; i++) {
            pointerIds[i] = -1;
        }
    }

    /**
     * Updates {@link #startX}, {@link #startY} to the current values of {@link #currentX} and
     * {@link #currentY}, keeping the current gesture active.
     */
    public void commitStartPositions() {
        // No-op when idle. Listeners see an end followed by a start, with the new baseline already
        // in place when the start call arrives.
        if (!gestureActive) {
            return;
        }

        // Dispatch end, then start again after the start positions are updated
        endGesture();

        for (int i = 0; i < POINTER_COUNT; i++) {
            startX[i] = currentX[i];
            startY[i] = currentY[i];
        }

        beginGesture();
    }

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    /**
     * Subclasses can override this to hold back the gesture; move events keep updating current
     * positions meanwhile.
     */
    protected boolean shouldBeginGesture() {
        return true;
    }

    public interface GestureListener {

        void onGestureStart(MultiPointerGestureDetector detector);

        void onGestureUpdate(MultiPointerGestureDetector detector);

        void onGestureEnd(MultiPointerGestureDetector detector);

    }
}
