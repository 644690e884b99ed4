/*
 * Detects taps on headers that StickyHeaderDecoration draws over a RecyclerView and reports them
 * to a registered OnItemClickListener. onInterceptTouchEvent claims a gesture only when a listener
 * is set and a down event lands inside a header rectangle recorded by the decoration's last draw.
 * The RecyclerView then routes the rest of that gesture to onTouchEvent. Both paths feed one
 * GestureDetector, whose single-tap callback looks the header up again, reports its view, adapter
 * position and header id, and plays the click sound.
 */
package com.bradedex.zzplay.ui.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import modules.stickyheaders.lib.RecyclerAdapter;

/**
 * 处理由 StickyHeaderDecoration 绘制的头部的点击事件
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

  private final RecyclerView recyclerView;
  private OnItemClickListener adapterListener;
  private final StickyHeaderDecoration decor;
  private final GestureDetector tapDetector;

  public RecyclerTouchListener(final RecyclerView recyclerView, final StickyHeaderDecoration decor) {
    this.recyclerView = recyclerView;
    this.decor = decor;
    this.tapDetector = new GestureDetector(recyclerView.getContext(), new TapGestureListener());
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
    // Only down events are tested; returning true makes this listener receive the gesture's later
    // move and up events instead of the list's children.
    boolean intercept = adapterListener != null && e.getAction() == MotionEvent.ACTION_DOWN &&
        decor.findHeaderPositionAt((int)e.getX(), (int)e.getY()) != -1;
    if (intercept) {
      // The down event is fed to the detector here so it sees the start of the gesture whose later
      // events arrive through onTouchEvent.
      tapDetector.onTouchEvent(e);
    }
    return intercept;
  }

  @Override
  public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    // The click fires only for a single tap on a header; drags are not treated as clicks.
    tapDetector.onTouchEvent(e);
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

  }

  public RecyclerAdapter getTypedAdapter() {
    // Throws unless the RecyclerView's adapter is a RecyclerAdapter.
    if(!(recyclerView.getAdapter() instanceof RecyclerAdapter)) {
      throw new IllegalStateException("A RecyclerView with " + RecyclerTouchListener.class.getSimpleName()
          + " requires a " + RecyclerAdapter.class.getSimpleName());
    }

    return (RecyclerAdapter)recyclerView.getAdapter();
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    adapterListener = listener;
  }

  private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

      // The header is looked up again at the up event's coordinates, so a tap that starts on one
      // header and ends outside every header reports nothing.
      int position = decor.findHeaderPositionAt((int)e.getX(), (int)e.getY());
      if (position != -1) {
        View view = decor.getHeaderView(recyclerView, position);
        // The id comes from the adapter's header id for that position, which getTypedAdapter
        // requires to be a RecyclerAdapter.
        long id = getTypedAdapter().getHeaderId(position);

        adapterListener.onItemClick(view, position, id);
        recyclerView.playSoundEffect(SoundEffectConstants.CLICK);

        // Forwards the tap's up event to the header view so its own touch handling also sees it.
        view.onTouchEvent(e);


        return true;
      }

      return false;
    }

    /**
     * Because this listener also handles double taps, the detector treats a quick second tap as
     * part of a double tap, and that second tap does not reach onSingleTapUp, so a double tap
     * reports a single click.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      return true;
    }

  }

  public interface OnItemClickListener {
    public void onItemClick(View view, int position, long id);
  }

}
