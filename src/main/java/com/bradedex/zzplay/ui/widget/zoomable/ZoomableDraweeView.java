/*
 * Keeps one Matrix holding a scale and an offset, which onDraw applies to everything the drawee
 * draws. The scale detector changes the scale and the offset around the pinch focus, and the
 * gesture detector drags while zoomed and resets on a double tap. Every change goes through
 * applyTransform, which clamps the offset, rebuilds the matrix and redraws.
 */
package com.bradedex.zzplay.ui.widget.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Drawee view the user can pinch to zoom (1x to 4x) and drag while zoomed; a double tap returns to
 * 1x. With zooming off it behaves as a plain SimpleDraweeView.
 */
public class ZoomableDraweeView extends SimpleDraweeView {
    private static final float MAX_SCALE = 4f;

    private boolean zoomable = true;
    private final Matrix transform = new Matrix();
    private float scale = 1f;
    private float offsetX = 0f;
    private float offsetY = 0f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale is clamped to 1..4 before the factor is taken, so factor is the change
                // actually applied. Example: with focus 500, offset 0 and scale 1 going to 2, the
                // new offset is 500 - 500 * 2 = -500.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                // Keeps the point under the fingers in place while the scale changes.
                offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * factor;
                offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * factor;
                scale = newScale;
                applyTransform();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At 1x there is nothing to drag, and returning false leaves the scroll
                // unconsumed.
                if (scale <= 1f) {
                    return false;
                }
                // The distances are the last position minus the new one, so they are subtracted to
                // move the image with the finger.
                offsetX -= distanceX;
                offsetY -= distanceY;
                applyTransform();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            resetZoom();
        }
    }

    private void resetZoom() {
        scale = 1f;
        offsetX = 0f;
        offsetY = 0f;
        applyTransform();
    }

    private void applyTransform() {
        // The zoomed image may not be dragged past the view's edges.
        float maxOffsetX = 0f;
        // Example: a 1000-pixel-wide view at scale 2 is drawn 2000 wide, so offsetX stays between
        // -1000 and 0. At scale 1 both bounds are 0 and the image cannot move.
        float minOffsetX = getWidth() - getWidth() * scale;
        float minOffsetY = getHeight() - getHeight() * scale;
        offsetX = Math.max(minOffsetX, Math.min(maxOffsetX, offsetX));
        offsetY = Math.max(minOffsetY, Math.min(0f, offsetY));
        transform.setScale(scale, scale);
        transform.postTranslate(offsetX, offsetY);
        // Asks an enclosing pager or list not to take the gesture while the image is zoomed.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event, and super still gets it so clicks on the view keep
        // working. Returning true keeps the rest of the gesture coming to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The transform wraps only the drawee's own drawing, and the canvas is restored to its
        // earlier state afterwards.
        int saveCount = canvas.save();
        canvas.concat(transform);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
