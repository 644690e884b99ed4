/*
 * Holds the callback that reports a tapped view together with its list position.
 */
package com.bradedex.zzplay.ui.widget;

import android.view.View;

public class ItemClickHolder {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
