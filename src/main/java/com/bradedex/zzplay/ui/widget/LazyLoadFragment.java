package com.bradedex.zzplay.ui.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.d0;
import androidx.annotation.j0;
import androidx.fragment.app.Fragment;

/**
 * Defers loadLazily() until the view exists and the page is visible. isDataLoaded keeps it from
 * running again.
 */
public abstract class LazyLoadFragment extends Fragment {
    private boolean isViewCreated; // 界面是否已创建完成
    private boolean isDataLoaded; // 数据是否已请求

    @Override
    public void X2(boolean isVisibleToUser) {
        super.X2(isVisibleToUser);
        // Needs the view, because loading before m1 returns would have no views to fill.
        if (isVisibleToUser && isViewCreated && !isDataLoaded) {
            loadLazily();
        }
    }

    @Override
    public void c1(@j0 Bundle savedInstanceState) {
        super.c1(savedInstanceState);

        if (F0()) {
            loadLazily();
        }
    }

    @j0
    @Override
    public View m1(LayoutInflater inflater, @j0 ViewGroup container,
                                @j0 Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);
        initViews(rootView);
        // Set only after initViews, so loadLazily never sees uninitialized views.
        isViewCreated = true;
        return rootView;
    }

    @d0
    public abstract int getLayoutResId();

    public abstract void initViews(View rootView);

    /**
     * Subclasses that override this must call super, or every visibility change will load again.
     */
    public void loadLazily() {
        isDataLoaded = true;
    }

}
