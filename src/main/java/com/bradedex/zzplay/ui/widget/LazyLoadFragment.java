/*
 * Base fragment that inflates the layout named by getLayoutResId and passes it to initViews. It
 * calls loadLazily once the view exists and the fragment is visible, whether visibility is already
 * set when the activity is created or arrives later through setUserVisibleHint.
 */
package com.bradedex.zzplay.ui.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class LazyLoadFragment extends Fragment {
    private boolean isViewCreated; // 界面是否已创建完成
    private boolean isDataLoaded; // 数据是否已请求

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Needs the view, because loading before onCreateView returns would have no views to fill.
        if (isVisibleToUser && isViewCreated && !isDataLoaded) {
            loadLazily();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getUserVisibleHint()) {
            loadLazily();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);
        initViews(rootView);
        isViewCreated = true;
        return rootView;
    }

    @LayoutRes
    public abstract int getLayoutResId();

    public abstract void initViews(View rootView);

    /**
     * Marks the data as loaded, which stops setUserVisibleHint from calling again. An override
     * keeps that guard only if it calls this method.
     */
    public void loadLazily() {
        isDataLoaded = true;
    }

}
