package com.bradedex.zzplay.ui.widget;

/**
 * The tab layout that TabStripView draws the underline for; only its colour callback is held here.
 */
class SlidingTabLayout {

    /**
     * Picks the underline colour of the tab at a position, so each tab can have its own.
     */
    interface TabColorizer {
        int getIndicatorColor(int position);
    }
}
