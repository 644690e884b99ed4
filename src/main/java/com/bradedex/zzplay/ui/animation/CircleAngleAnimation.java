package com.bradedex.zzplay.ui.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.bradedex.zzplay.ui.widget.CircleView;

/**
 * Animates a CircleView's angle from the value it holds at construction to a target angle, setting
 * the new angle and requesting layout on every frame.
 */
public class CircleAngleAnimation extends Animation {

    private CircleView circleView;
    private float oldAngle;
    private float newAngle;

    /**
     * Initialize the animation
     *
     * @param circle   The CircleView object that we will be animating.
     * @param newAngle The angle we want it to animate to.
     */
    public CircleAngleAnimation(CircleView circle, int newAngle) {
        // The start angle is read here, not when the animation starts, so a change to the view's
        // angle in between makes the first frame jump back to this value.
        this.oldAngle = circle.getAngle();
        this.newAngle = newAngle;
        this.circleView = circle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Linear blend: from 0 to 270, at interpolatedTime 0.5 the angle is 135.
        float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);

        circleView.setAngle(angle);
        circleView.requestLayout();
    }

}
