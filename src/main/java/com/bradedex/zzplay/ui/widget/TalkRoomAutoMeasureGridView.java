/*
 * Grows a grid's height to fit rows of uneven height. onMeasure resets the shared row table in
 * TalkRoomGridViewItemLayout for the current column and item counts, asks the adapter to measure
 * its items, then reads back the summed row heights.
 */
package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.GridView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.ui.adapter.TalkRoomEvaluateAdapter;

public class TalkRoomAutoMeasureGridView extends GridView {
    private Context context;

    public TalkRoomAutoMeasureGridView(Context context) {
        super(context);
        this.context  =context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The adapter must be a non-null TalkRoomEvaluateAdapter, or this cast or the count call
        // fails.
        TalkRoomEvaluateAdapter adapter = (TalkRoomEvaluateAdapter)getAdapter();
        // Despite its name this holds the column count; below Honeycomb three is assumed.
        int rows = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB? getNumColumns():3;
        TalkRoomGridViewItemLayout.setupGrid(context, rows, adapter.getCount() );
        if (rows > 1) {
            adapter.measureItems((int)this.context.getResources().getDimension(R.dimen.evaluate_grid_view_item_width));
        }
        int gridViewHeight = getMeasuredHeight();

        int totalItemsHeight = TalkRoomGridViewItemLayout.getTotalHeight();
        // Only a total above the minimum replaces the default height, e.g. rows summing to 300,
        // spacing 10 and a minimum of 200 give 320.
        if (totalItemsHeight > (int)context.getResources().getDimension(R.dimen.evaluate_grid_view_min_height)) {
            gridViewHeight = totalItemsHeight + 2 * (int)(context.getResources().getDimension(R.dimen.evaluate_grid_view_vertical_spacing));
        }

        // 重设 grid view  的高度
        setMeasuredDimension(getMeasuredWidth(), gridViewHeight);
    }

    public TalkRoomAutoMeasureGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context  =context;
    }

    public TalkRoomAutoMeasureGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context  =context;
    }

}
