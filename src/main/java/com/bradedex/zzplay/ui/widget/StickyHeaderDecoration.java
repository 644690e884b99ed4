package com.bradedex.zzplay.ui.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reserves space for group headers, draws them over the list, and records each drawn rect by
 * adapter position for tap hit-testing.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

  private final e.j.a.d_2 adapter;
  private final e.j.a.g.a_2 headerProvider;
  private final e.j.a.j.b_2 orientationProvider;
  private final e.j.a.i.a_2 headerRenderer;
  private final e.j.a.h.a_2 dimensionCalculator;
  private final e.j.a.b_2 headerPositionCalculator;

  private final SparseArray<Rect> headerPositions = new SparseArray<>();
  private boolean drawEnabled = false;

  private final Rect headerBounds = new Rect();

  /**
   * The chained constructors pass the same orientation and header provider instances to every
   * collaborator.
   */
  public StickyHeaderDecoration(e.j.a.d_2 adapter) {
    this(adapter, new e.j.a.j.a_2(), new e.j.a.h.a_2());
  }

  private StickyHeaderDecoration(e.j.a.d_2 adapter, e.j.a.j.b_2 orientation, e.j.a.h.a_2 dimensionCalculator) {
    this(adapter, orientation, dimensionCalculator, new e.j.a.i.a_2(orientation), new e.j.a.g.b_2(adapter, orientation));
  }

  private StickyHeaderDecoration(e.j.a.d_2 adapter, e.j.a.j.b_2 orientationProvider, e.j.a.h.a_2 dimensionCalculator,
                                 e.j.a.i.a_2 headerRenderer,
                                 e.j.a.g.a_2 headerProvider) {
    this(adapter, headerRenderer, orientationProvider, dimensionCalculator, headerProvider,
        new e.j.a.b_2(adapter, headerProvider, orientationProvider, dimensionCalculator));
  }

  private StickyHeaderDecoration(e.j.a.d_2 adapter, e.j.a.i.a_2 headerRenderer,
                                 e.j.a.j.b_2 orientationProvider,
                                 e.j.a.h.a_2 dimensionCalculator, e.j.a.g.a_2 headerProvider,
                                 e.j.a.b_2 headerPositionCalculator) {

    this.adapter = adapter;
    this.headerProvider = headerProvider;
    this.orientationProvider = orientationProvider;
    this.headerRenderer = headerRenderer;
    this.dimensionCalculator = dimensionCalculator;
    this.headerPositionCalculator = headerPositionCalculator;
  }

  /**
   * Places the header just before firstView, with firstView's margins subtracted. Vertical
   * example: top 100, topMargin 8, header height 40, bounds.bottom 4 gives t = 48.
   */
  private void computeHeaderBounds(Rect outRect, RecyclerView parent, final View header, final View firstView, final int orientation) {
    dimensionCalculator.b(headerBounds, header);

    int l, t;

    int left = 0, top = 0;

    // 减去首个子视图的外边距，使头部与其对齐
    ViewGroup.LayoutParams lp = firstView.getLayoutParams();
    if (lp instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
      left = mlp.leftMargin;
      top = mlp.topMargin;
    }

    if (orientation == OrientationHelper.VERTICAL) {
      l = firstView.getLeft()
          - left
          + headerBounds.left;
      t = firstView.getTop()
          - top
          - header.getHeight()
          - headerBounds.bottom;
    } else {
      l = firstView.getLeft() -
          left
          - header.getWidth()
          - headerBounds.right;
      t = firstView.getTop()
          - top
          + headerBounds.top;
    }

    outRect.set(l, t, l + header.getWidth(), t + header.getHeight());
  }

  private int getLeftPadding(RecyclerView parent) {
    return parent.getLayoutManager().U() ? parent.getPaddingLeft() : 0;
  }

  private int getTopPadding(RecyclerView parent) {
    return parent.getLayoutManager().U() ? parent.getPaddingTop() : 0;
  }

  /**
   * Reserves the header size plus its margins on the leading edge only.
   */
  private void setHeaderOffsets(Rect outRect, View header, int orientation) {
    dimensionCalculator.b(headerBounds, header);

    if (orientation == OrientationHelper.VERTICAL) {
      outRect.top = header.getHeight() + headerBounds.top + headerBounds.bottom;
    } else {
      outRect.left = header.getWidth() + headerBounds.left + headerBounds.right;
    }
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);

    int position = parent.o0(view);
    if (position == RecyclerView.NO_POSITION) {
      return;
    }

    if (headerPositionCalculator.d(position, orientationProvider.b(parent))) {
      final View header = getHeaderView(parent, position);
      setHeaderOffsets(outRect, header, orientationProvider.a(parent));
    }
  }

  @Override
  public void k(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    super.k(canvas, parent, state);

    final int childCount = parent.getChildCount();
    if (childCount <= 0 || adapter.g() <= 0) {
      return;
    }

    for (int layoutPos = 0; layoutPos < childCount; layoutPos++) {
      final View child = parent.getChildAt(layoutPos);
      int adapterPos = parent.o0(child);

      if (adapterPos == RecyclerView.NO_POSITION) {
        continue;
      }

      boolean hasStickyHeader = headerPositionCalculator.e(child, orientationProvider.a(parent), adapterPos);
      if (hasStickyHeader || headerPositionCalculator.d(adapterPos, orientationProvider.b(parent))) {
        View header = headerProvider.a(parent, adapterPos);
        // Rects are reused per adapter position and are never removed, and findHeaderPositionAt
        // searches all of them.
        Rect headerOffset = headerPositions.get(adapterPos);
        if (headerOffset == null) {
          headerOffset = new Rect();
          headerPositions.put(adapterPos, headerOffset);
        }

        // When drawing is enabled the calculator places the header. Otherwise it is pinned just
        // before the child.
        if (drawEnabled) {
          headerPositionCalculator.h(headerOffset, parent, header, child, hasStickyHeader);
        } else {
          computeHeaderBounds(headerOffset, parent, header, child,orientationProvider.a(parent));
        }
        headerRenderer.a(parent, canvas, header, headerOffset);
      }
    }

  }

  /**
   * Returns the adapter position of the first recorded header containing the point, checked in
   * ascending key order, or -1.
   */
  public int findHeaderPositionAt (int x, int y) {
    for (int i = 0; i < headerPositions.size(); i++) {
      if (headerPositions.get(headerPositions.keyAt(i)).contains(x, y)) {
        return headerPositions.keyAt(i);
      }
    }
    return -1;
  }

  public View getHeaderView (RecyclerView parent, int position) {
    return headerProvider.a(parent, position);
  }

  /**
   * Clears the header view cache.
   */
  public void clearHeaderCache() {
    headerProvider.b();
  }

  public void setDrawEnabled(boolean b) {
    drawEnabled = b;
  }
}
