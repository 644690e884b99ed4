/*
 * Stand-in for listener.OnMultiPurposeListener of SmartRefreshLayout 1.x
 * (com.scwang.smartrefresh.layout), which no Maven registry serves. Only the callback the app uses is
 * held: the header has finished a refresh.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

public interface OnMultiPurposeListener {

    void onHeaderFinish(RefreshHeader header, boolean success);
}
