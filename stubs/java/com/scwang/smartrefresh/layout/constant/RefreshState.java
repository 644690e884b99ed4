/*
 * Stand-in for constant.RefreshState of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which
 * no Maven registry serves: the states a refresh layout passes through.
 */
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    None,
    PullDownToRefresh,
    ReleaseToRefresh,
    Refreshing,
    RefreshFinish,
    PullUpToLoad,
    ReleaseToLoad,
    Loading,
    LoadFinish
}
