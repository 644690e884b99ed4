/*
 * Feeds a list of book names to a list view, one row per string. Each row is inflated from the
 * choose_book_item layout, and its bookname text is set to the entry at that position. The list is
 * held by reference from the constructor or setItems, so later changes by the caller show up the
 * next time a row is drawn.
 */
package com.bradedex.zzplay.module.quiz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradedex.zzplay.R;

import java.util.ArrayList;
import java.util.List;

public class BookAdapter extends BaseAdapter {
    private List<String> items = new ArrayList<>();
    private Context context;

    static class ViewHolder{
        TextView bookName;
    }

    public BookAdapter(Context context, List<String> info) {
        items = info;
        this.context = context;
    }

    public void setItems(List<String> info) {
        items = info;
    }


    @Override
    public int getCount() {
        // A null list reports zero rows, so the view never calls getView against it.
        if (items == null || items.isEmpty()) {
            return 0;
        }

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the book name, so callers that need the name read their
        // own list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder = null;

        // Recycled rows reuse the holder stored as the view's tag, and only new rows are inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.choose_book_item, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The TextView is looked up again on every call, whether the row is new or recycled.
        holder.bookName = (TextView) convertView.findViewById(R.id.bookname);
        holder.bookName.setText(items.get(position));

        return convertView;
    }
}
