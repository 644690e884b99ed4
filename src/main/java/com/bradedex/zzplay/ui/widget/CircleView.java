/*
 * Draws one anti-aliased stroked arc in the play room main color. The arc starts at 180 degrees
 * and sweeps by the current angle. setStokeWidth is the only place that sets the arc's bounds, so
 * it must run before the first draw. setAngle and onAnimationEnd let an animation drive the sweep
 * and report when it ends.
 */
package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bradedex.zzplay.R;

public class CircleView extends View {
    /**
     * On drawArc's clockwise-from-3-o'clock scale, 180 degrees puts the start of the arc at the
     * left edge.
     */
    private static final int ARC_START_ANGLE = 180;
    private final Paint paint;
    private Context context;
    private float strokeWidth = 1;
    private RectF bounds;
    private float angle;
    private Runnable animationEndCallback;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(context.getResources().getColor(R.color.play_room_main_color));

        angle = 0;
    }

    public float getAngle() {
        return angle;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationEndCallback != null) {
            animationEndCallback.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(bounds, ARC_START_ANGLE, angle, false, paint);
    }

    /**
     * This only stores the sweep, so the arc on screen changes at the next draw.
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setAnimationEndCallback(Runnable callback) {
        this.animationEndCallback = callback;
    }

    public void setStokeWidth(int stoke_width) {
        this.strokeWidth = stoke_width;
        paint.setStrokeWidth(strokeWidth);
        // With a 100 px diameter the bounds become (2, 2, 98, 98), and the stroke width is not
        // subtracted from them.
        final int diameter = context.getResources().getDimensionPixelSize(R.dimen.play_room_evaluate_avator_size);
        // 圆弧外框固定内缩 2 像素
        bounds = new RectF(2, 2, diameter - 2, diameter - 2);
    }
}
