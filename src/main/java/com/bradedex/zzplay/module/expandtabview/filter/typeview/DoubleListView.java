package com.bradedex.zzplay.module.expandtabview.filter.typeview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bradedex.zzplay.module.expandtabview.filter.adapter.FilterListAdapter;

import java.util.List;

/**
 * Two single-choice lists side by side. Tapping a left row asks the left listener for the right
 * list to show; tapping a right row reports it together with the left row checked at the time.
 * L and R are the row types of the two lists. K is carried in the listener types the callers
 * declare; rows are addressed by int positions.
 */
public class DoubleListView<L, K, R> extends LinearLayout implements AdapterView.OnItemClickListener {

    public interface OnLeftItemClickListener<L, K, R> {
        /** Returns the rows for the right list. */
        List<R> onLeftItemClick(L leftItem, int position);
    }

    public interface OnRightItemClickListener<L, K, R> {
        void onRightItemClick(L leftItem, int position, R rightItem);
    }

    private final ListView leftListView;
    private final ListView rightListView;
    private FilterListAdapter<L> leftAdapter;
    private FilterListAdapter<R> rightAdapter;
    private OnLeftItemClickListener<L, K, R> onLeftItemClickListener;
    private OnRightItemClickListener<L, K, R> onRightItemClickListener;
    private L checkedLeftItem;

    public DoubleListView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        leftListView = newListView(context);
        leftListView.setBackgroundColor(Color.parseColor("#F5F5F5"));
        rightListView = newListView(context);
        rightListView.setBackgroundColor(Color.WHITE);
        addView(leftListView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(rightListView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    private ListView newListView(Context context) {
        ListView listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        return listView;
    }

    public void setLeftAdapter(FilterListAdapter<L> adapter) {
        leftAdapter = adapter;
        leftListView.setAdapter(adapter);
    }

    public void setRightAdapter(FilterListAdapter<R> adapter) {
        rightAdapter = adapter;
        rightListView.setAdapter(adapter);
    }

    /**
     * checkedPosition -1 leaves no row checked.
     */
    public void setLeftList(List<L> list, int checkedPosition) {
        leftAdapter.setList(list);
        leftListView.clearChoices();
        checkedLeftItem = null;
        if (list != null && checkedPosition >= 0 && checkedPosition < list.size()) {
            leftListView.setItemChecked(checkedPosition, true);
            checkedLeftItem = list.get(checkedPosition);
        }
    }

    /**
     * checkedPosition -1 leaves no row checked.
     */
    public void setRightList(List<R> list, int checkedPosition) {
        rightAdapter.setList(list);
        rightListView.clearChoices();
        if (list != null && checkedPosition >= 0 && checkedPosition < list.size()) {
            rightListView.setItemChecked(checkedPosition, true);
        }
    }

    /**
     * Empties both lists; the adapters and listeners stay.
     */
    public void reset() {
        checkedLeftItem = null;
        leftListView.clearChoices();
        rightListView.clearChoices();
        if (leftAdapter != null) {
            leftAdapter.setList(null);
        }
        if (rightAdapter != null) {
            rightAdapter.setList(null);
        }
    }

    public DoubleListView<L, K, R> setOnLeftItemClickListener(OnLeftItemClickListener<L, K, R> listener) {
        onLeftItemClickListener = listener;
        return this;
    }

    public DoubleListView<L, K, R> setOnRightItemClickListener(OnRightItemClickListener<L, K, R> listener) {
        onRightItemClickListener = listener;
        return this;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == leftListView) {
            checkedLeftItem = leftAdapter.getItem(position);
            if (onLeftItemClickListener != null) {
                // The listener's list replaces the right side with nothing checked yet.
                setRightList(onLeftItemClickListener.onLeftItemClick(checkedLeftItem, position), -1);
            }
        } else if (parent == rightListView) {
            if (onRightItemClickListener != null) {
                // The listener may replace both lists, so the item is read before it runs.
                R rightItem = rightAdapter.getItem(position);
                onRightItemClickListener.onRightItemClick(checkedLeftItem, position, rightItem);
            }
        }
    }
}
