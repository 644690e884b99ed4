/*
 * Stand-in for listener.OnLoadMoreListener of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout),
 * which no Maven registry serves: told when a load of more data starts.
 */
package com.scwang.smartrefresh.layout.listener;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadMoreListener {

    void onLoadMore(@NonNull RefreshLayout refreshLayout);
}
