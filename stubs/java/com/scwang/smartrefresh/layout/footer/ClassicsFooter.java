/*
 * Stand-in for footer.ClassicsFooter of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which
 * no Maven registry serves: a footer row with a spinner and a line of text telling the load state,
 * or that no more data is left.
 */
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * Builds its views in code alone: a spinner and a text line that showState redraws from the last
 * state and the no-more-data flag. Unlike the library's ClassicsFooter, it has no arrow image and
 * no constructor taking an AttributeSet, so layout XML cannot inflate it.
 */
public class ClassicsFooter extends LinearLayout implements RefreshFooter {

    private final ProgressBar progressView;
    private final TextView titleView;
    private boolean noMoreData;
    private RefreshState state = RefreshState.None;

    public ClassicsFooter(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dp(60));
        progressView = new ProgressBar(context);
        progressView.setIndeterminate(true);
        progressView.setVisibility(View.GONE);
        LayoutParams progressParams = new LayoutParams(dp(20), dp(20));
        progressParams.rightMargin = dp(10);
        addView(progressView, progressParams);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        showState();
    }

    /** Sets the spinner's width and height in dp. */
    public ClassicsFooter setDrawableSize(float dp) {
        LayoutParams params = (LayoutParams) progressView.getLayoutParams();
        params.width = dp(dp);
        params.height = dp(dp);
        progressView.setLayoutParams(params);
        return this;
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
        state = newState;
        showState();
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        showState();
        return true;
    }

    private void showState() {
        progressView.setVisibility(!noMoreData && state == RefreshState.Loading ? View.VISIBLE : View.GONE);
        if (noMoreData) {
            titleView.setText("没有更多数据了");
            return;
        }
        switch (state) {
            case ReleaseToLoad:
                titleView.setText("释放立即加载");
                break;
            case Loading:
                titleView.setText("正在加载...");
                break;
            case LoadFinish:
                titleView.setText("加载完成");
                break;
            default:
                titleView.setText("上拉加载更多");
                break;
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
