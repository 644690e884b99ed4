/*
 * Centres a progress wheel around an action button inside a frame and sizes the wheel's circle
 * from the button. onLayout requires exactly two children, one of each kind, stores them in
 * fields, forces centre gravity on both and sets the radius. onSizeChanged repeats the gravity and
 * radius only once those fields have been filled.
 */
package com.bradedex.zzplay.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;

public class ProgressWheelLayout extends FrameLayout {
    private ProgressWheel progressWheel;
    private ActionButton actionButton;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Gravity is set after the parent has already positioned the children, so the change takes
        // effect from the following layout pass.
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() != 2) {
            throw new IllegalStateException("must be 2 views: com.software.shell.fab.ActionButton and com.pnikosis.materialishprogress.ProgressWheel.");
        }
        // Each child is either stored or rejected, so two children of one kind leave the other
        // field unset and fail the null checks below on the first layout.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof ProgressWheel) {
                progressWheel = (ProgressWheel) view;
            } else if (view instanceof ActionButton) {
                actionButton = (ActionButton) view;
            } else {
                throw new IllegalStateException("Specify com.software.shell.fab.ActionButton and com.pnikosis.materialishprogress.ProgressWheel as view's children in your layout.");
            }
        }

        if (this.actionButton == null) {
            throw new IllegalStateException("Action Button not specified");
        }
        if (this.progressWheel == null) {
            throw new IllegalStateException("Progress Wheel not specified");
        }
        FrameLayout.LayoutParams actionButtonLayoutParams = (FrameLayout.LayoutParams) actionButton
                .getLayoutParams();
        FrameLayout.LayoutParams progressWheelLayoutParams = (FrameLayout.LayoutParams) progressWheel
                .getLayoutParams();
        actionButtonLayoutParams.gravity = Gravity.CENTER;
        progressWheelLayoutParams.gravity = Gravity.CENTER;
        // The radius is the button size plus three bar widths, e.g. a size of 56 and a bar width
        // of 4 give 68.
        progressWheel.setCircleRadius(actionButton.getButtonSize()
                + 3 * progressWheel.getBarWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only onLayout fills these fields, so a size change before the first layout does nothing
        // here.
        if(actionButton != null && progressWheel != null) {
            FrameLayout.LayoutParams actionButtonLayoutParams = (FrameLayout.LayoutParams) actionButton
                    .getLayoutParams();
            FrameLayout.LayoutParams progressWheelLayoutParams = (FrameLayout.LayoutParams) progressWheel
                    .getLayoutParams();
            actionButtonLayoutParams.gravity = Gravity.CENTER;
            progressWheelLayoutParams.gravity = Gravity.CENTER;
            progressWheel.setCircleRadius(actionButton.getButtonSize()
                    + 3 * progressWheel.getBarWidth());
        }
    }


    public ProgressWheelLayout(Context context) {
        super(context);
    }

    public ProgressWheelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressWheelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ProgressWheelLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
