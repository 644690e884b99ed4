/*
 * Reads and writes the layout-param width of a wrapped view, requesting a new layout after each
 * write so the change is applied.
 */
package com.bradedex.player.tool;

import android.view.View;

public class ViewWidthAccessor {
    private View view;
    
    public ViewWidthAccessor( View v ) {
        this.view = v;
    }
    
    public int getWidth() {
    	return this.view.getLayoutParams().width;
    }
  
    public void setWidth( int newWidth ) {
 	    this.view.getLayoutParams().width = newWidth;
 	    this.view.requestLayout();
    }
}
