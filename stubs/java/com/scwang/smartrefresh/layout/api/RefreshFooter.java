/*
 * Stand-in for api.RefreshFooter of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no
 * Maven registry serves: the view shown below the content while pulling up and loading more.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface RefreshFooter {

    View getView();

    void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState);

    /** Background colour first, then text colour. */
    void setPrimaryColors(int... colors);

    /** Returns whether the footer shows the no-more-data state. */
    boolean setNoMoreData(boolean noMoreData);
}
