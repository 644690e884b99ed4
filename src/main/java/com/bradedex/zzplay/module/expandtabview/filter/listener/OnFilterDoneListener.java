package com.bradedex.zzplay.module.expandtabview.filter.listener;

/**
 * Told when a filter choice is made; enter is true when the choice is complete and the menu may
 * close.
 */
public interface OnFilterDoneListener {
    void onFilterDone(int position, String positionTitle, String urlValue, boolean enter);
}
