package com.bradedex.zzplay.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.bradedex.zzplay.R;

/**
 * ScrollView whose height is capped at maxHeight pixels, read from the MaxHeightScrollView
 * styleable attributes.
 */
public class MaxHeightScrollView extends ScrollView {
    private final int defaultMaxHeight = 200;
    private int maxHeight;

    /**
     * No attributes are read here, so maxHeight takes the default of 200 pixels.
     */
    public MaxHeightScrollView(Context context) {
        super(context);
        maxHeight = defaultMaxHeight;
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            int maxHeightDefault = defaultMaxHeight;
            // The 200 fallback is used as raw pixels, not dp.
            maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_mh_maxHeight, maxHeightDefault);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced: AT_MOST lets content be shorter but never taller
        // than maxHeight or the height the parent offers.
        int limit = maxHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            limit = Math.min(limit, MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            loadAttributes(context, attrs);
        }
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            loadAttributes(context, attrs);
        }
    }

    @TargetApi(21)
    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        if (!isInEditMode()) {
            loadAttributes(context, attrs);
        }
    }

}
