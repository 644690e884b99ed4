/*
 * Reads rows straight from the list it holds; setList swaps that list and notifyDataSetChanged
 * makes the ListView ask again. getView reuses a recycled row when one is passed, so each call
 * only sets the row's text.
 */
package com.bradedex.zzplay.module.expandtabview.filter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bradedex.zzplay.module.expandtabview.filter.view.FilterCheckedTextView;

import java.util.List;

/**
 * List adapter for one side of a DoubleListView. Each row is a FilterCheckedTextView showing
 * provideText(item); initCheckedTextView styles a row once, when it is created.
 */
public abstract class FilterListAdapter<T> extends BaseAdapter {
    private final Context context;
    private List<T> list;

    public FilterListAdapter(List<T> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public abstract String provideText(T item);

    protected abstract void initCheckedTextView(FilterCheckedTextView textView);

    public void setList(List<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, which is how a side is cleared with setList(null).
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        // Unlike getCount, this has no guard for a null list; the position must be valid for the
        // current list.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not follow items across setList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterCheckedTextView textView;
        if (convertView == null) {
            textView = new FilterCheckedTextView(context);
            initCheckedTextView(textView);
        } else {
            // Every row this adapter makes is a FilterCheckedTextView, so the cast holds for its
            // own recycled rows.
            textView = (FilterCheckedTextView) convertView;
        }
        textView.setText(provideText(getItem(position)));
        return textView;
    }
}
