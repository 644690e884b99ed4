/*
 * Stand-in for api.RefreshLayout of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no
 * Maven registry serves. Holds the members the app calls on a refresh layout.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    RefreshLayout setEnableRefresh(boolean enabled);

    RefreshLayout setEnableLoadMore(boolean enabled);

    RefreshLayout setEnableOverScrollDrag(boolean enabled);

    /** Whether pulling up loads more while the content is too short to scroll. */
    RefreshLayout setEnableLoadMoreWhenContentNotFull(boolean enabled);

    /** Colour resources for the header and footer: background first, then text. */
    RefreshLayout setPrimaryColorsId(int... colorIds);

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    RefreshLayout setOnMultiPurposeListener(OnMultiPurposeListener listener);

    /** Shows the header and starts a refresh as if the user had pulled; false when one cannot start. */
    boolean autoRefresh();

    RefreshLayout finishRefresh();

    RefreshLayout finishRefresh(int delayed);

    RefreshLayout finishRefresh(boolean success);

    RefreshLayout finishRefresh(int delayed, boolean success);

    RefreshLayout finishLoadMore();

    RefreshLayout finishLoadMore(boolean success);

    /** Ends a load and stops further loads until the next refresh. */
    RefreshLayout finishLoadMoreWithNoMoreData();

    /** Marks whether all data is loaded, so that pulling up loads no more. */
    RefreshLayout setNoMoreData(boolean noMoreData);
}
