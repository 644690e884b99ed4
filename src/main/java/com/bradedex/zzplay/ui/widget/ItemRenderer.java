/*
 * Declares what a list item renderer supplies: creating and binding an item view for a play index
 * and voice name, and creating and binding header views by position.
 */
package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ItemRenderer {
  public View newView(Context context, ViewGroup container);
  public void bindView(Context context, View view, final int playIndex, final String voiceName);

  public View createHeaderView(Context context, int position, ViewGroup parent);

  public void bindHeader(Context context, View headerView, int position, int headerType, int headerId, final Object adatper);
}
