package com.bradedex.zzplay.ui.widget.gesture;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Transformation target to provide access to transform matrix and set touch event
 */
public interface TransformTarget {
    void setBounds(RectF rectF);

    void setContentBounds(RectF rectF);

    /**
     * The matrix that touch input drives. Changes are reported through MatrixListener.
     */
    Matrix getMatrix();

    void setMatrixListener(MatrixListener matrixListener);

    float getScale();

    /**
     * Registered through setMatrixListener.
     */
    interface MatrixListener {
        void onMatrixChanged(Matrix matrix);
    }

    boolean onTouchEvent(MotionEvent event);

    void setEnabled(boolean enabled);

    boolean isEnabled();
}
