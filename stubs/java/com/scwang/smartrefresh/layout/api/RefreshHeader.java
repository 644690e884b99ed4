/*
 * Stand-in for api.RefreshHeader of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no
 * Maven registry serves: the view shown above the content while pulling down and refreshing.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface RefreshHeader {

    View getView();

    void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState);

    /** Background colour first, then text colour. */
    void setPrimaryColors(int... colors);
}
