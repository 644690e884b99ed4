/*
 * Stand-in for BadgeTextView of the itingchunyu BadgeView library (com.itingchunyu.badgeview), which no
 * Maven registry serves. Holds only the members the app calls: a red badge pinned to the top-right
 * corner of a target view, a plain dot for a count of 0 and the number otherwise.
 */
package com.itingchunyu.badgeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeTextView extends TextView {

    private static final int DOT_SIZE_DP = 8;

    private int badgeCount;
    private int rightPaddingDp;
    private int topPaddingDp;

    public BadgeTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(dp(DOT_SIZE_DP));
        setBackground(background);
        applyCount();
    }

    /**
     * Moves the badge over target. A target inside a FrameLayout shares that frame; any other target
     * is wrapped in a new FrameLayout that takes its place and layout params in the parent.
     */
    public void setTargetView(View target) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout) {
            parent.addView(this);
        } else {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(getContext());
            frame.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(this);
            parent.addView(frame, index, targetParams);
        }
        applyPosition();
    }

    /** A count of 0 shows a dot without text. */
    public BadgeTextView setBadgeCount(int count) {
        badgeCount = count;
        applyCount();
        return this;
    }

    public BadgeTextView setmDefaultRightPadding(int dipPadding) {
        rightPaddingDp = dipPadding;
        applyPosition();
        return this;
    }

    public BadgeTextView setmDefaultTopPadding(int dipPadding) {
        topPaddingDp = dipPadding;
        applyPosition();
        return this;
    }

    private void applyCount() {
        if (badgeCount <= 0) {
            setText("");
            setPadding(0, 0, 0, 0);
            setMinWidth(dp(DOT_SIZE_DP));
            setMinHeight(dp(DOT_SIZE_DP));
        } else {
            setText(String.valueOf(badgeCount));
            setPadding(dp(4), 0, dp(4), 0);
            setMinWidth(dp(16));
            setMinHeight(dp(16));
        }
        applyPosition();
    }

    private void applyPosition() {
        if (!(getParent() instanceof FrameLayout)) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                badgeCount <= 0 ? dp(DOT_SIZE_DP) : ViewGroup.LayoutParams.WRAP_CONTENT,
                badgeCount <= 0 ? dp(DOT_SIZE_DP) : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        params.rightMargin = dp(rightPaddingDp);
        params.topMargin = dp(topPaddingDp);
        setLayoutParams(params);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
