/*
 * Base list adapter with a public listener through which subclasses report batches of selected or
 * removed item positions.
 */
package com.bradedex.zzplay.ui.widget;

import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class SelectableListAdapter extends BaseAdapter
{
    public interface SelectionListener
    {
        public void onItemsSelected(ArrayList<Integer> selections);
        public void onItemsRemoved(ArrayList<Integer> selections);
    }

    public SelectionListener listener = null;

    public SelectableListAdapter()
    {
    }
}
