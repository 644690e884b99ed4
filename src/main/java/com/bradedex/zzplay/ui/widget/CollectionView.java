package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of groups, each an optional header row followed by its items laid out in a grid of the
 * group's column count. The ItemRenderer makes and binds the views: newView and bindView for a
 * group's header, createHeaderView and bindHeader for each item cell.
 */
public class CollectionView extends ListView {

    private ItemRenderer renderer;
    private CollectionData data = new CollectionData();
    private final RowAdapter adapter = new RowAdapter();

    public CollectionView(Context context) {
        super(context);
        setAdapter(adapter);
    }

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    public CollectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAdapter(adapter);
    }

    public void setCollectionAdapter(ItemRenderer renderer) {
        this.renderer = renderer;
        adapter.notifyDataSetChanged();
    }

    /** Replaces the shown groups; the rows are rebuilt at once, so animate has no effect here. */
    public void updateData(CollectionData data, boolean animate) {
        this.data = data != null ? data : new CollectionData();
        adapter.notifyDataSetChanged();
    }

    public static class CollectionData {
        private final List<CollectionGroup> groups = new ArrayList<>();

        public CollectionData addGroup(CollectionGroup group) {
            groups.add(group);
            return this;
        }
    }

    public static class CollectionGroup {
        private final int id;
        private int columns = 1;
        private boolean showHeader = true;
        private String headerLabel = "";
        private final List<Integer> items = new ArrayList<>();

        public CollectionGroup(int id) {
            this.id = id;
        }

        public CollectionGroup setColumns(int columns) {
            this.columns = Math.max(1, columns);
            return this;
        }

        public CollectionGroup setShowHeader(boolean showHeader) {
            this.showHeader = showHeader;
            return this;
        }

        public CollectionGroup setHeaderLabel(String headerLabel) {
            this.headerLabel = headerLabel;
            return this;
        }

        /** dataIndex is handed back to bindHeader when the item's cell is bound. */
        public CollectionGroup addItem(int dataIndex) {
            items.add(dataIndex);
            return this;
        }

        private int rowCount() {
            return (showHeader ? 1 : 0) + (items.size() + columns - 1) / columns;
        }
    }

    /** Each list row is a group header or one grid line of a group. */
    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (renderer == null) {
                return 0;
            }
            int count = 0;
            for (CollectionGroup group : data.groups) {
                count += group.rowCount();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Cells take their own clicks; the rows themselves are not selectable.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            int row = position;
            for (CollectionGroup group : data.groups) {
                if (row >= group.rowCount()) {
                    row -= group.rowCount();
                    continue;
                }
                if (group.showHeader) {
                    if (row == 0) {
                        View header = renderer.newView(context, parent);
                        renderer.bindView(context, header, group.id, group.headerLabel);
                        return header;
                    }
                    row--;
                }
                LinearLayout line = new LinearLayout(context);
                line.setOrientation(LinearLayout.HORIZONTAL);
                for (int column = 0; column < group.columns; column++) {
                    int indexInGroup = row * group.columns + column;
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    if (indexInGroup >= group.items.size()) {
                        // Keeps the cells of a short last line the width of the others.
                        line.addView(new View(context), params);
                        continue;
                    }
                    View cell = renderer.createHeaderView(context, group.id, line);
                    renderer.bindHeader(context, cell, group.id, indexInGroup, group.items.get(indexInGroup), null);
                    // The cell keeps the height and margins its layout gives it; only the width is shared.
                    ViewGroup.LayoutParams own = cell.getLayoutParams();
                    if (own != null) {
                        params.height = own.height;
                    }
                    if (own instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) own;
                        params.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
                    }
                    line.addView(cell, params);
                }
                return line;
            }
            return new View(context);
        }
    }
}
