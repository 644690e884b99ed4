/*
 * Supplies a showcase target point at a view's window position shifted by half of a caller-given
 * width and height, with factories for either a plain ViewTarget or this offset variant.
 */
package com.bradedex.player.tool;

import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class OffsetViewTarget extends ViewTarget {
    private View view;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Returns the library's own ViewTarget, with no offset applied.
     */
    public static ViewTarget forView(View view) {
        return new ViewTarget(view);
    }

    public OffsetViewTarget(View view) {
        super(view);
        this.view = view;
    }

    public OffsetViewTarget(View view, int viewWidth, int viewHeight) {
        super(view);
        this.view = view;
        this.offsetX = viewWidth;
        this.offsetY = viewHeight;
    }

    public static ViewTarget withOffset(View view, int viewWidth, int viewHeight) {
        return new OffsetViewTarget(view, viewWidth, viewHeight);
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        //窗口内位置加上给定宽高的一半，即视图中心
        int x = location[0] + (offsetX / 2);
        int y = location[1] + (offsetY / 2);
        return new Point(x, y);
    }
}
