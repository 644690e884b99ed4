package com.bradedex.zzplay.module.expandtabview.filter.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.CheckedTextView;

/**
 * One row of a filter list. The list's single-choice mode checks it; the checked row is drawn in
 * the accent colour so the current choice stands out.
 */
public class FilterCheckedTextView extends CheckedTextView {
    private static final int COLOR_CHECKED = Color.parseColor("#FF5722");
    private static final int COLOR_NORMAL = Color.parseColor("#212121");

    public FilterCheckedTextView(Context context) {
        super(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                context.getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        setTextColor(COLOR_NORMAL);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        setTextColor(checked ? COLOR_CHECKED : COLOR_NORMAL);
    }
}
