/*
 * Draws a speech-bubble background: a rounded rectangle with a triangular arrow on one side, drawn
 * as a border shape with a smaller content shape on top. updateGeometry turns the size, arrow side
 * and arrow dimensions into cached rectangles and arrow paths, and draw only reads those cached
 * shapes, so every change to size or arrow must go through a method that calls updateGeometry. A
 * progress mode animates a horizontal pixel offset through an ObjectAnimator, and draw paints the
 * bubble left of that offset in the primary colour and the part right of it in the progress
 * background colour. Padding getters tell a host view how far to keep its children from the arrow
 * and border.
 */
package com.bradedex.zzplay.ui.widget.bubble;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatProperty;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradedex.zzplay.R;

public class BubbleDrawable extends Drawable {
    public static final int ARROW_LEFT = 0;
    public static final int ARROW_RIGHT = 1;
    public static final int ARROW_TOP = 2;
    public static final int ARROW_BOTTOM = 3;

    /**
     * Full drawable size in pixels, arrow included; the constructor and setSize overwrite these
     * defaults.
     */
    private int bubbleWidth = 500;
    private int bubbleHeight = 120;

    private float arrowWidth = 40;
    private float arrowHeight = 60;
    /* arrowOffsetY is only used when arrow gravity is LEFT or RIGHT */
    private float arrowOffsetY = 23;
    /**
     * x of the arrow tip for ARROW_TOP and ARROW_BOTTOM; it stays 0 until setArrowPosition is
     * given a positive value.
     */
    private float arrowPosition = 0;

    /**
     * Thickness of the visible rim: the content rectangle and arrow are inset by this amount from
     * the border shapes.
     */
    private float borderWidth = 1;
    private float cornerRadius = 8;

    /* there are 4 possible values: ARROW_LEFT, ARROW_RIGHT, ARROW_TOP, ARROW_BOTTOM */
    private int                arrowGravity = ARROW_RIGHT;
    /**
     * Colours used when idle; while progressing, borderHighlightColor replaces borderColor and
     * progressPrimaryColor replaces contentColor.
     */
    private int                borderColor = Color.LTGRAY;
    private int                borderHighlightColor = Color.GRAY;
    private int                contentColor = Color.WHITE;
    private int                progressBackgroundColor = Color.WHITE;
    private int                progressPrimaryColor = Color.WHITE;

    /**
     * progressing switches draw into progress mode, and retainProgress makes setSize keep and
     * restart the progress after a resize. totalProgress and progressDuration keep the last
     * animateProgress arguments so resumeProgress can restart the animation.
     */
    private boolean            progressing = false;
    private boolean            retainProgress = false;
    private float              totalProgress = 0;
    private long               progressDuration = 0;

    private Paint              borderPaint;
    private Paint              contentPaint;

    private RectF              borderRect;
    private RectF              contentRect;

    private Path               borderArrowPath;
    private Path               contentArrowPath;

    /**
     * Current progress as an x offset in pixels, from 0 to bubbleWidth, not in the caller's units.
     */
    private float              progress;
    private ObjectAnimator     progressAnimator;

    // Coordinates of the triangle corner points
    private float  arrowPointX1;
    private float  arrowPointY1;
    private float  arrowPointX2;
    private float  arrowPointY2;
    private float  arrowPointX3;
    private float  arrowPointY3;

    // Coordinates of the Border-Rectangle.
    private float borderLeft;
    private float borderTop;
    private float borderRight;
    private float borderBottom;

    // Coordinates of the Content-Rectangle
    private float contentLeft;
    private float contentTop;
    private float contentRight;
    private float contentBottom;

    /**
     * Lets ObjectAnimator drive progress; routing writes through setProgress makes each animation
     * frame set progressing and invalidate the drawable.
     */
    private final FloatProperty<BubbleDrawable> progressProperty =
            new FloatProperty<BubbleDrawable>("progress") {
                @Override
                public Float get(BubbleDrawable object) {
                    return object.progress;
                }
                @Override
                public void setValue(BubbleDrawable object, float value) {
                    object.setProgress(value);
                }
            };

    /**
     * arrowPositionY becomes arrowOffsetY, the top of the arrow for left and right arrows. The
     * paints must exist before drawing, and the geometry is built from the values just stored.
     */
    public BubbleDrawable(int bubbleWidth, int bubbleHeight,
                          int  arrowGravity, float arrowPositionY, float arrowWidth, float arrowHeight,
                          float cornerRadius, int contentColor, int borderColor, int borderHighLightColor,
                          int progressPrimaryColor, int progressBackgroundColor) {
        this.bubbleWidth           = bubbleWidth;
        this.bubbleHeight          = bubbleHeight;
        this.arrowGravity          = arrowGravity;
        this.arrowWidth            = arrowWidth;
        this.arrowHeight           = arrowHeight;
        this.arrowOffsetY          = arrowPositionY;
        this.cornerRadius          = cornerRadius;
        this.contentColor          = contentColor;
        this.borderColor           = borderColor;
        this.borderHighlightColor  = borderHighLightColor;
        this.progressPrimaryColor   = progressPrimaryColor;
        this.progressBackgroundColor = progressBackgroundColor;

        initPaints();
        updateGeometry();
    }

    /**
     * Reads the BubbleLayout attributes and returns null when attrs is null. The size comes from
     * the view at call time; before layout that is usually 0 by 0, so the host must call setSize
     * once its real size is known.
     */
    public static BubbleDrawable fromAttributes(View parentView, Context context, AttributeSet attrs) {
        BubbleDrawable bubbleDrawable = null;

        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleLayout);
            // The defaults are in pixels. The highlight colour falls back to the border colour.
            int anchor = a.getInt(R.styleable.BubbleLayout_bl_arrowDirection, BubbleDrawable.ARROW_LEFT);
            float arrowWidth = a.getDimension(R.styleable.BubbleLayout_bl_arrowWidth, 12);
            float arrowHeight = a.getDimension(R.styleable.BubbleLayout_bl_arrowHeight, 34);
            float arrowOffsetY = a.getDimension(R.styleable.BubbleLayout_bl_arrowPosition, 23);
            float cornerRadius = a.getDimension(R.styleable.BubbleLayout_bl_cornersRadius, 10);
            int contentColor = a.getColor(R.styleable.BubbleLayout_bl_bubbleColor, Color.WHITE);
            int borderColor = a.getColor(R.styleable.BubbleLayout_bl_borderColor, Color.LTGRAY);
            int borderHighlightColor = a.getColor(R.styleable.BubbleLayout_bl_highlightColor, borderColor);
            int progressPrimaryColor = a.getColor(R.styleable.BubbleLayout_bl_progressPrimaryColor, Color.WHITE);
            int progressBackgroundColor = a.getColor(R.styleable.BubbleLayout_bl_progressBackgroundColor, Color.LTGRAY);
            // Recycled only after all values are read, as TypedArray requires; no reads may
            // follow.
            a.recycle();

            bubbleDrawable = new BubbleDrawable(
                    parentView.getWidth(), parentView.getHeight(),
                    anchor, arrowOffsetY, arrowWidth, arrowHeight,
                    cornerRadius, contentColor, borderColor, borderHighlightColor,
                    progressPrimaryColor, progressBackgroundColor);
        }

        return bubbleDrawable;
    }

    /**
     * Both paints fill, and the shapes drawn with them overlap, so the rim is made by painting the
     * content over the border rather than by stroking.
     */
    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);

        contentPaint = new Paint();
        contentPaint.setStyle(Paint.Style.FILL);
        contentPaint.setStrokeCap(Paint.Cap.ROUND);
        contentPaint.setStrokeJoin(Paint.Join.ROUND);
        contentPaint.setColor(contentColor);
    }

    /**
     * Returns to the idle state and cancels any running animation; the animator's cancel callback
     * also fires and clears the same fields.
     */
    private void resetProgress()
    {
        progressing = false;
        progress = 0;
        this.progress = 0;
        this.totalProgress = 0;
        this.progressDuration = 0;

        if(progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        invalidateSelf();
    }

    /**
     * Rebuilds every cached shape from the current size, arrow side and arrow dimensions; any
     * gravity value other than the first three is treated as ARROW_BOTTOM. The border rectangle
     * gives up arrowWidth on a left or right arrow side, or arrowHeight on a top or bottom side,
     * and that strip is left for the triangle.
     */
    private void updateGeometry() {
        if(arrowGravity == BubbleDrawable.ARROW_RIGHT) {
            borderLeft = 0;
            borderTop = 0;
            borderRight = bubbleWidth - arrowWidth;
            borderBottom = bubbleHeight;
        } else if(arrowGravity == BubbleDrawable.ARROW_LEFT) {
            borderLeft = arrowWidth;
            borderTop = 0;
            borderRight = bubbleWidth;
            borderBottom = bubbleHeight;
        } else if(arrowGravity == BubbleDrawable.ARROW_TOP) {
            borderLeft = 0;
            borderTop = arrowHeight;
            borderRight = bubbleWidth;
            borderBottom = bubbleHeight;
        } else {
            borderLeft = 0;
            borderTop = 0;
            borderRight = bubbleWidth;
            borderBottom = bubbleHeight - arrowHeight;
        }

        // Example with width 500, height 120, ARROW_RIGHT, arrowWidth 40 and borderWidth 1: the
        // border spans x 0 to 460, the content spans x 1 to 459 and y 1 to 119.
        contentLeft = borderLeft + borderWidth;
        contentTop = borderTop + borderWidth;
        contentRight = borderRight - borderWidth;
        contentBottom = borderBottom - borderWidth;

        borderRect = new RectF(borderLeft, borderTop, borderRight, borderBottom);
        contentRect = new RectF(contentLeft, contentTop, contentRight, contentBottom);

        // update the arrow shape
        if(arrowGravity == BubbleDrawable.ARROW_RIGHT) {
            arrowPointX1 = bubbleWidth - arrowWidth - borderWidth;
            arrowPointY1 = arrowOffsetY;
            arrowPointX2 = bubbleWidth - borderWidth;
            arrowPointY2 = arrowOffsetY + arrowHeight/2.0f;
            arrowPointX3 = arrowPointX1;
            arrowPointY3 = arrowOffsetY + arrowHeight;
        } else if(arrowGravity == BubbleDrawable.ARROW_LEFT) {
            arrowPointX1 = arrowWidth;
            arrowPointY1 = arrowOffsetY;
            arrowPointX2 = 0;
            arrowPointY2 = arrowOffsetY + arrowHeight/2.0f;
            arrowPointX3 = arrowPointX1;
            arrowPointY3 = arrowOffsetY + arrowHeight;
        } else if(arrowGravity == BubbleDrawable.ARROW_TOP) {
            float arrowTipX = arrowPosition;
            float arrowLeftX = arrowTipX - arrowWidth/2.0f;
            float arrowRightX = arrowTipX + arrowWidth/2.0f;
            float arrowTopY = arrowHeight;
            float arrowMiddldY = 0;

            arrowPointX1 = arrowLeftX;
            arrowPointY1 = arrowTopY;
            arrowPointX2 = arrowTipX;
            arrowPointY2 = arrowMiddldY;
            arrowPointX3 = arrowRightX;
            arrowPointY3 = arrowTopY;
        } else {
            float arrowTipX = arrowPosition;
            float arrowLeftX = arrowTipX - arrowWidth/2.0f;
            float arrowRightX = arrowTipX + arrowWidth/2.0f;
            float arrowTopY = bubbleHeight - arrowHeight;
            float arrowMiddldY = bubbleHeight;

            arrowPointX1 = arrowLeftX;
            arrowPointY1 = arrowTopY;
            arrowPointX2 = arrowTipX;
            arrowPointY2 = arrowMiddldY;
            arrowPointX3 = arrowRightX;
            arrowPointY3 = arrowTopY;
        }

        // The border path is left open; filling still treats it as a closed triangle.
        borderArrowPath = new Path();
        borderArrowPath.moveTo(arrowPointX1, arrowPointY1);
        borderArrowPath.lineTo(arrowPointX2, arrowPointY2);
        borderArrowPath.lineTo(arrowPointX3, arrowPointY3);

        // The content triangle is the border triangle shifted borderWidth toward the bubble body,
        // so a rim of border colour shows along the tip side. In the right-arrow example its tip
        // moves from x 499 to 498.
        contentArrowPath = new Path();
        if(arrowGravity == BubbleDrawable.ARROW_RIGHT) {
            contentArrowPath.moveTo(arrowPointX1-borderWidth, arrowPointY1);
            contentArrowPath.lineTo(arrowPointX2-borderWidth, arrowPointY2);
            contentArrowPath.lineTo(arrowPointX3-borderWidth, arrowPointY3);
            contentArrowPath.close();
        } else if(arrowGravity == BubbleDrawable.ARROW_LEFT) {
            contentArrowPath.moveTo(arrowPointX1+borderWidth, arrowPointY1);
            contentArrowPath.lineTo(arrowPointX2+borderWidth, arrowPointY2);
            contentArrowPath.lineTo(arrowPointX3+borderWidth, arrowPointY3);
            contentArrowPath.close();
        } else if(arrowGravity == BubbleDrawable.ARROW_TOP) {
            contentArrowPath.moveTo(arrowPointX1, arrowPointY1+borderWidth);
            contentArrowPath.lineTo(arrowPointX2, arrowPointY2+borderWidth);
            contentArrowPath.lineTo(arrowPointX3, arrowPointY3+borderWidth);
            contentArrowPath.close();
        } else {
            contentArrowPath.moveTo(arrowPointX1, arrowPointY1-borderWidth);
            contentArrowPath.lineTo(arrowPointX2, arrowPointY2-borderWidth);
            contentArrowPath.lineTo(arrowPointX3, arrowPointY3-borderWidth);
            contentArrowPath.close();
        }
    }

    /**
     * Converts the pixel offset back into the caller's units before restarting: progress 300 on
     * width 600 with totalProgress 10 gives 5, which animateProgress maps back to 300. The restart
     * runs for the full stored duration. When no progress was started, totalProgress is 0 and
     * animateProgress returns without doing anything.
     */
    private void resumeProgress() {
        animateProgress(bubbleWidth > 0 ? progress * totalProgress / bubbleWidth : 0,
                totalProgress, progressDuration);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Border is drawn before content each time; reversing the order would hide the rim.
        if(!progressing) {
            borderPaint.setColor(borderColor);
            contentPaint.setColor(contentColor);

            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, contentPaint);
            canvas.drawPath(borderArrowPath, borderPaint);
            canvas.drawPath(contentArrowPath, contentPaint);
        } else {
            borderPaint.setColor(borderHighlightColor);
            contentPaint.setColor(progressPrimaryColor);

            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, contentPaint);
            canvas.drawPath(borderArrowPath, borderPaint);
            canvas.drawPath(contentArrowPath, contentPaint);

            // Second pass: the whole bubble is redrawn in the background colour, but clipped to a
            // bubble-sized rectangle moved right by progress, so only x from progress to
            // bubbleWidth changes. Example: progress 100 on width 500 leaves 0 to 100 in the
            // primary colour and repaints 100 to 500. At progress equal to bubbleWidth the clip
            // misses the drawable and all of it stays primary.
            canvas.save();
            Path progressPath = new Path();
            progressPath.moveTo(0, 0);
            progressPath.lineTo(bubbleWidth, 0);
            progressPath.lineTo(bubbleWidth, bubbleHeight);
            progressPath.lineTo(0, bubbleHeight);
            progressPath.close();
            progressPath.offset(progress, 0);
            canvas.clipPath(progressPath, Region.Op.INTERSECT);

            borderPaint.setColor(borderHighlightColor);
            contentPaint.setColor(progressBackgroundColor);
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, contentPaint);
            canvas.drawPath(borderArrowPath, borderPaint);
            canvas.drawPath(contentArrowPath, contentPaint);

            // Removes the clip so later drawing on the same canvas is not limited to it.
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    /**
     * Translucent because the corners and the area around the arrow are never painted.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Padding getters keep children clear of the border and, on the arrow side, of the arrow
     * strip; the cast truncates, so arrowHeight 34.5 with borderWidth 1 gives 35.
     */
    public int getBottomPadding() {
        return (int)((arrowGravity == ARROW_BOTTOM) ? (arrowHeight + borderWidth) : borderWidth);
    }

    public int getLeftPadding() {
        return (int)((arrowGravity == ARROW_LEFT) ? (arrowWidth + borderWidth) : borderWidth);
    }

    public int getRightPadding() {
        return (int)((arrowGravity == ARROW_RIGHT) ? (arrowWidth + borderWidth) : borderWidth);
    }

    public int getTopPadding() {
        return (int)((arrowGravity == ARROW_TOP) ? (arrowHeight + borderWidth) : borderWidth);
    }

    /**
     * Colour setters only store the value; the new colour appears on the next draw, which these
     * setters do not request.
     */
    public void setContentColor(int contentColor) {
        this.contentColor = contentColor;
    }

    /**
     * Any call, even with 0, switches draw into progress mode until stopProgress or the end of an
     * animation.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        progressing = true;
        invalidateSelf();
    }

    public void setProgressBackgroundColor(int color) {
        this.progressBackgroundColor = color;
    }

    public void setProgressPrimaryColor(int color) {
        this.progressPrimaryColor = color;
    }

    public void setRetainProgress(boolean retainProgress) {
        this.retainProgress = retainProgress;
    }

    /**
     * Maps instantProgress out of totalProgress onto a pixel start and animates linearly to
     * bubbleWidth over duration milliseconds. Example: width 500, instantProgress 2 and
     * totalProgress 10 give a start of 100; a negative instantProgress is clamped to 0. Calls with
     * non-positive totalProgress or duration are ignored and leave any running animation alone.
     */
    public void animateProgress(float instantProgress, float totalProgress, long duration) {
        if(totalProgress <= 0 || duration <= 0) {
            return;
        }
        // A running progress is cancelled first so two animators never write the same field.
        if(progressing) {
            resetProgress();
        }
        this.totalProgress = totalProgress;
        this.progressDuration = duration;

        float startX = Math.max(0, instantProgress * bubbleWidth / totalProgress);
        float stopX = bubbleWidth;
        progressAnimator = ObjectAnimator.ofFloat(this, progressProperty,
                new float[] {startX, stopX});
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        // Cancel and end both return to the idle look; ObjectAnimator calls onAnimationEnd after
        // onAnimationCancel, so a cancel runs both.
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                progressing = false;
                progress = 0;
                BubbleDrawable.this.totalProgress = 0;
                progressDuration = 0;
                invalidateSelf();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressing = false;
                progress = 0;
                progress = 0;
                BubbleDrawable.this.totalProgress = 0;
                progressDuration = 0;
                invalidateSelf();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                progressing = true;
            }
        });
        progressAnimator.start();
    }

    /**
     * Public counterpart of resetProgress with the same effect.
     */
    public void stopProgress() {
        progressing = false;
        progress = 0;
        this.progress = 0;
        this.totalProgress = 0;
        this.progressDuration = 0;

        if(progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        invalidateSelf();
    }

    /**
     * Values of 0 or less are ignored, and then the gravity is not changed either. Padding depends
     * on gravity, so the host should read the padding getters again afterwards.
     */
    public void setArrowPosition(float arrowPositionX, int arrowPlacement) {
        if (arrowPositionX > 0) {
            arrowPosition = arrowPositionX;
            arrowGravity = arrowPlacement;
            updateGeometry();
            invalidateSelf();
        }
    }

    /**
     * Same-size calls do nothing, which matters because the host calls this on every layout. With
     * retainProgress set, progress is scaled to the new width, so 200 of 400 becomes 300 of 600,
     * before resumeProgress restarts the animation from there.
     */
    public void setSize(int bubbleWidth, int bubbleHeight) {
        if (bubbleWidth != this.bubbleWidth || bubbleHeight != this.bubbleHeight) {
            if (retainProgress && this.bubbleWidth > 0) {
                progress = progress * bubbleWidth / this.bubbleWidth;
            }
            this.bubbleWidth = bubbleWidth;
            this.bubbleHeight = bubbleHeight;
            updateGeometry();
            if (retainProgress) {
                resumeProgress();
            }
            invalidateSelf();
        }
    }
}
