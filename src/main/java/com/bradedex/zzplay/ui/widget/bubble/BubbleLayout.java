/*
 * A RelativeLayout whose background is a BubbleDrawable built from its XML attributes. Each layout
 * pass hands the laid-out size to the drawable and sets it as the background, and padding taken
 * from the drawable keeps children inside the bubble body. A progress request made before the view
 * has a non-zero size is stored and started on the first layout that gives one; a later request
 * replaces a stored one.
 */
package com.bradedex.zzplay.ui.widget.bubble;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class BubbleLayout extends RelativeLayout {
    private BubbleDrawable bubbleDrawable;

    /**
     * One stored progress request; only the most recent call to startProgress made before sizing
     * is kept.
     */
    private boolean hasPendingProgress;
    private float pendingInstantProgress;
    private float pendingTotalProgress;
    private long pendingDuration;

    public BubbleLayout(Context context) {
        super(context);
        init(context, null);
    }

    public BubbleLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BubbleLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public BubbleLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Padding is set from the drawable before any layout so the first measure already leaves room
     * for the arrow and border.
     */
    private void init(Context context, AttributeSet attrs) {
        bubbleDrawable = BubbleDrawable.fromAttributes(this, context, attrs);
        setPadding(bubbleDrawable.getLeftPadding(),
                bubbleDrawable.getTopPadding(),
                bubbleDrawable.getRightPadding(),
                bubbleDrawable.getBottomPadding());
        hasPendingProgress = false;
        pendingInstantProgress = 0;
        pendingTotalProgress = 0;
        pendingDuration = 0;
    }

    /**
     * setSize ignores unchanged sizes, so calling this on every layout only rebuilds the geometry
     * when the size changes. The stored request starts only once both sides are positive, and its
     * flag is cleared first so it runs once.
     */
    private void applyBubbleSize(int width, int height) {
        if(bubbleDrawable == null)
            return;
        bubbleDrawable.setSize(width, height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(bubbleDrawable);
        } else {
            setBackgroundDrawable(bubbleDrawable);
        }
        if(hasPendingProgress && width > 0 && height > 0) {
            hasPendingProgress = false;
            bubbleDrawable.animateProgress(pendingInstantProgress, pendingTotalProgress, pendingDuration);
        }
    }

    /**
     * Before the view has a size the drawable's width is unknown, so the pixel start could not be
     * computed; the request is stored for applyBubbleSize instead.
     */
    public void startProgress(float instantProgress, float totalProgress, long duration) {
        if(getWidth() <= 0 || getHeight() <= 0) {
            hasPendingProgress = true;
            pendingInstantProgress = instantProgress;
            pendingTotalProgress = totalProgress;
            pendingDuration = duration;
        } else {
            hasPendingProgress = false;
            hasPendingProgress = false;
            if(bubbleDrawable != null) {
                bubbleDrawable.animateProgress(instantProgress, totalProgress, duration);
            }
        }
    }

    /**
     * The retain flag stays set after this call, so later resizes keep restarting the progress.
     */
    public void startRetainedProgress(float instantProgress, float totalProgress, long duration) {
        if(bubbleDrawable != null) {
            bubbleDrawable.setRetainProgress(true);
        }
        startProgress(instantProgress, totalProgress, duration);
    }

    public void stopProgress() {
        if(bubbleDrawable != null) {
            bubbleDrawable.stopProgress();
        }
    }

    /**
     * paddingInPixel is added on all four sides on top of the drawable's own padding; the drawable
     * is updated first because its padding depends on the new gravity.
     */
    public void setArrowPosition(float arrowPositionX, int arrowGravity, int paddingInPixel) {
        bubbleDrawable.setArrowPosition(arrowPositionX, arrowGravity);
        int paddingLeft = bubbleDrawable.getLeftPadding() + paddingInPixel;
        int paddingTop = bubbleDrawable.getTopPadding() + paddingInPixel;
        int paddingRight = bubbleDrawable.getRightPadding() + paddingInPixel;
        int paddingBottom = bubbleDrawable.getBottomPadding() + paddingInPixel;
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Runs on every layout pass, which is where a stored progress request is usually started.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyBubbleSize(r - l, b - t);
    }

    /**
     * Zero sizes are skipped here; onLayout still passes every size on.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(w > 0 && h > 0) {
            applyBubbleSize(w, h);
        }
    }

    public void setBubbleContentColor(int color) {
        if(bubbleDrawable != null) {
            bubbleDrawable.setContentColor(color);
        }
    }

    public void setProgressBackgroundColor(int color) {
        if(bubbleDrawable != null) {
            bubbleDrawable.setProgressBackgroundColor(color);
        }
    }

    public void setProgressPrimaryColor(int color) {
        if(bubbleDrawable != null) {
            bubbleDrawable.setProgressPrimaryColor(color);
        }
    }
}
