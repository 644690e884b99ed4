/*
 * Stand-in for api.DefaultRefreshFooterCreator of SmartRefreshLayout 1.x
 * (com.scwang.smartrefresh.layout), which no Maven registry serves: builds the footer of each new
 * refresh layout.
 */
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

import androidx.annotation.NonNull;

public interface DefaultRefreshFooterCreator {

    @NonNull
    RefreshFooter createRefreshFooter(@NonNull Context context, @NonNull RefreshLayout layout);
}
