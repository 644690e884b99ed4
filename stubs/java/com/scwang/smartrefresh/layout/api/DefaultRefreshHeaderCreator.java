/*
 * Stand-in for api.DefaultRefreshHeaderCreator of SmartRefreshLayout 1.x
 * (com.scwang.smartrefresh.layout), which no Maven registry serves: builds the header of each new
 * refresh layout.
 */
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

import androidx.annotation.NonNull;

public interface DefaultRefreshHeaderCreator {

    @NonNull
    RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout);
}
