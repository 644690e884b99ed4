/*
 * Draws a colored underline beneath the current tab child of a horizontal strip, plus a full-width
 * bottom border. As the page scrolls, the underline slides toward the next tab and its color
 * blends toward that tab's color. onPageScrolled stores the position and fraction, then
 * invalidates the view. onDraw reads them together with the active colorizer, which is the custom
 * one if set and otherwise the default one built from a color list.
 */
package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabStripView extends LinearLayout
{

    /**
     * Alpha applied to the theme foreground color for the bottom border; as a byte, 38 widens to
     * the int 38 when passed to Color.argb.
     */
    private static final byte INDICATOR_ALPHA = (byte)38;
    private static final int UNDERLINE_DP = 3;
    private static final int DEFAULT_SELECTED_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_INDEX = 0;

    private final int bottomBorderColor;
    private final int selectedIndicatorThickness;
    private final int bottomBorderThickness;

    private final Paint bottomBorderPaint;
    private final Paint selectedIndicatorPaint;

    private final DefaultTabColorizer defaultColorizer;
    private SlidingTabLayout.TabColorizer customColorizer;

    private int selectedPosition;
    private float selectionOffset;

    /**
     * Mixes each channel linearly, with ratio weighting color1 and 1 minus ratio weighting color2,
     * truncates to int and returns an opaque color; e.g. ratio 0.25 with reds 200 and 40 gives
     * 200*0.25 + 40*0.75 = 80.
     */
    private static int blendColors(int color1, int color2, float ratio)
    {
        final float inverseRatio = 1f - ratio;
        final float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        final float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        final float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static int withAlpha(int color, byte alpha)
    {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    TabStripView(Context context)
    {
        this(context, null);
    }

    TabStripView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // LinearLayout skips onDraw when it has no background; clearing this flag makes the
        // indicator drawing run.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        final TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        bottomBorderColor = withAlpha(themeForegroundColor, INDICATOR_ALPHA);

        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setIndicatorColors(DEFAULT_SELECTED_COLOR);

        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        // Converts dp to pixels; e.g. at density 2.0 the 3dp underline is 6 pixels tall.
        selectedIndicatorThickness = (int) (UNDERLINE_DP * density);
        selectedIndicatorPaint = new Paint();
    }

    /**
     * position is the left tab and positionOffset is the fraction (0 to 1) scrolled toward the
     * next tab; invalidate schedules onDraw so the indicator moves.
     */
    void onPageScrolled(int position, float positionOffset)
    {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer)
    {
        customColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Clearing customColorizer is needed because onDraw prefers any non-null custom colorizer over
     * the default one.
     */
    void setSelectedIndicatorColors(int... colors)
    {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null
                ? customColorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0)
        {
            View selectedTitle = getChildAt(selectedPosition);
            // If selectedPosition has no child, drawing stops here, so the bottom border is also
            // skipped for this frame.
            if (selectedTitle == null)
            {
                return;
            }
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation happens only mid-scroll and only when a next tab exists, so the last
            // tab never reads past the child list.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1))
            {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor)
                {
                    // nextColor is the first argument, so its weight grows with selectionOffset;
                    // near 0 the current color dominates, near 1 the next tab's color does.
                    color = blendColors(nextColor, color, selectionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of the edges; e.g. offset 0.5, current left 0 and next left
                // 100 gives left 50.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }
        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer
    {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position)
        {
            // Colors cycle by position modulo the array length; with two colors, position 3 gets
            // colors[1].
            return colors[position % colors.length];
        }

        void setIndicatorColors(int... colors)
        {
            this.colors = colors;
        }
    }
}
