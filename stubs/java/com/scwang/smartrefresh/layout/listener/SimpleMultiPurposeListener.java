/*
 * Stand-in for listener.SimpleMultiPurposeListener of SmartRefreshLayout 1.x
 * (com.scwang.smartrefresh.layout), which no Maven registry serves: an OnMultiPurposeListener that
 * does nothing until overridden.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

public class SimpleMultiPurposeListener implements OnMultiPurposeListener {

    @Override
    public void onHeaderFinish(RefreshHeader header, boolean success) {
    }
}
