package com.bradedex.zzplay.module.expandtabview.filter.adapter;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Supplies DropDownMenu with its tabs: a title for each, and the view that drops down when the
 * tab opens. Tabs of the same item type share one drop-down view.
 */
public interface ExpandTabAdapter {
    int getCount();

    String getTitle(int position);

    int getItemType(int position);

    View createView(int position, FrameLayout parentContainer);
}
