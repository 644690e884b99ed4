/*
 * Stand-in for api.RefreshLayout of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no
 * Maven registry serves. Holds the members the app calls through this type.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

public interface RefreshLayout {

    RefreshLayout setEnableRefresh(boolean enabled);

    /** Whether pulling up loads more while the content is too short to scroll. */
    RefreshLayout setEnableLoadMoreWhenContentNotFull(boolean enabled);

    /** Colour resources for the header and footer: background first, then text. */
    RefreshLayout setPrimaryColorsId(int... colorIds);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    /** Shows the header and starts a refresh as if the user had pulled; false when one cannot start. */
    boolean autoRefresh();

    RefreshLayout finishRefresh();

    RefreshLayout finishLoadMore();

    /** Ends a load; a failed one leaves later loads possible, as a successful one does. */
    RefreshLayout finishLoadMore(boolean success);

    /** Ends a load and stops further loads until the next refresh. */
    RefreshLayout finishLoadMoreWithNoMoreData();
}
