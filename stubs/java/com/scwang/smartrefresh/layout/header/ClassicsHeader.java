/*
 * Stand-in for header.ClassicsHeader of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which
 * no Maven registry serves: a header row with a spinner and a line of text telling the pull state.
 */
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * Builds its views in code alone: a spinner shown only while refreshing and a text line set from
 * each new state. Unlike the library's ClassicsHeader, it has no arrow image, no last-update line
 * and no AttributeSet constructor, so layout XML cannot inflate it.
 */
public class ClassicsHeader extends LinearLayout implements RefreshHeader {

    private final ProgressBar progressView;
    private final TextView titleView;

    public ClassicsHeader(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int size = dp(20);
        setMinimumHeight(dp(60));
        progressView = new ProgressBar(context);
        progressView.setIndeterminate(true);
        progressView.setVisibility(View.GONE);
        LayoutParams progressParams = new LayoutParams(size, size);
        progressParams.rightMargin = dp(10);
        addView(progressView, progressParams);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        onStateChanged(null, RefreshState.None, RefreshState.None);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) {
            setBackgroundColor(colors[0]);
        }
        if (colors.length > 1) {
            titleView.setTextColor(colors[1]);
        }
    }

    @Override
    public void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {
        progressView.setVisibility(newState == RefreshState.Refreshing ? View.VISIBLE : View.GONE);
        switch (newState) {
            case ReleaseToRefresh:
                titleView.setText("释放立即刷新");
                break;
            case Refreshing:
                titleView.setText("正在刷新...");
                break;
            case RefreshFinish:
                titleView.setText("刷新完成");
                break;
            default:
                titleView.setText("下拉可以刷新");
                break;
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
