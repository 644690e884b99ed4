/*
 * Reserves space for group headers in a RecyclerView and draws them over its items. getItemOffsets
 * adds a gap before each item that starts a new header group. onDrawOver draws a header for each
 * child that starts a group or sits at the leading edge, taking the view from the header provider,
 * placing it in a rectangle and recording that rectangle under the child's adapter position.
 * findHeaderPositionAt searches those recorded rectangles, which is how RecyclerTouchListener maps
 * a touch to a header. setDrawEnabled picks the placement: the sticky calculation that clamps
 * headers to the list start and pushes them back at the next group, or a plain placement directly
 * before the item.
 */
package com.bradedex.zzplay.ui.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import header.HeaderProvider;
import header.HeaderViewCache;
import layout.LayoutInfo;
import layout.LinearLayoutInfo;
import modules.stickyheaders.lib.RecyclerAdapter;
import modules.stickyheaders.lib.calculation.ItemOffsetCalculator;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

  private final RecyclerAdapter adapter;
  private final HeaderProvider headerProvider;
  private final LayoutInfo orientationProvider;
  /**
   * A separate class of the same simple name from the decoration package; it receives each header
   * view with its computed rectangle through drawHeader.
   */
  private final decoration.StickyHeaderDecoration headerRenderer;
  private final ItemOffsetCalculator dimensionCalculator;
  private final HeaderPositionCalculator headerPositionCalculator;

  /**
   * Keyed by adapter position; emptied at the start of each onDrawOver and refilled with the
   * rectangles of the headers drawn in that pass.
   */
  private final SparseArray<Rect> headerPositions = new SparseArray<>();
  /**
   * False by default, so headers are placed by computeHeaderBounds, directly before their item and
   * not clamped to the list start, until setDrawEnabled(true) switches to the sticky calculation.
   */
  private boolean drawEnabled = false;

  /**
   * Scratch rectangle that getMargins fills with a header's margins; shared by computeHeaderBounds
   * and setHeaderOffsets.
   */
  private final Rect headerBounds = new Rect();

  /**
   * Builds the default collaborators around one LinearLayoutInfo, so offsets, drawing and hit
   * testing all read orientation and reverse layout from the same object.
   */
  public StickyHeaderDecoration(RecyclerAdapter adapter) {
    this(adapter, new LinearLayoutInfo(), new ItemOffsetCalculator());
  }

  private StickyHeaderDecoration(RecyclerAdapter adapter, LayoutInfo orientation, ItemOffsetCalculator dimensionCalculator) {
    // Wraps the shared LayoutInfo into a renderer and a HeaderViewCache over the same adapter.
    this(adapter, orientation, dimensionCalculator, new decoration.StickyHeaderDecoration(orientation), new HeaderViewCache(adapter, orientation));
  }

  private StickyHeaderDecoration(RecyclerAdapter adapter, LayoutInfo orientationProvider, ItemOffsetCalculator dimensionCalculator,
                                 decoration.StickyHeaderDecoration headerRenderer,
                                 HeaderProvider headerProvider) {
    // Adds a HeaderPositionCalculator that shares the adapter, header provider, LayoutInfo and
    // offset calculator with this decoration.
    this(adapter, headerRenderer, orientationProvider, dimensionCalculator, headerProvider,
        new HeaderPositionCalculator(adapter, headerProvider, orientationProvider, dimensionCalculator));
  }

  private StickyHeaderDecoration(RecyclerAdapter adapter, decoration.StickyHeaderDecoration headerRenderer,
                                 LayoutInfo orientationProvider,
                                 ItemOffsetCalculator dimensionCalculator, HeaderProvider headerProvider,
                                 HeaderPositionCalculator headerPositionCalculator) {

    this.adapter = adapter;
    this.headerProvider = headerProvider;
    this.orientationProvider = orientationProvider;
    this.headerRenderer = headerRenderer;
    this.dimensionCalculator = dimensionCalculator;
    this.headerPositionCalculator = headerPositionCalculator;
  }

  /**
   * Places the header directly before firstView along the list's axis and lines it up with
   * firstView's outer margin edge on the cross axis; the header's own margins push it further away
   * from the item.
   */
  private void computeHeaderBounds(Rect outRect, RecyclerView parent, final View header, final View firstView, final int orientation) {
    dimensionCalculator.getMargins(headerBounds, header);

    int l, t;

    int left = 0, top = 0;

    // 减去首个子视图的外边距，使头部与其对齐
    ViewGroup.LayoutParams lp = firstView.getLayoutParams();
    // Without MarginLayoutParams the item's margins count as zero.
    if (lp instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
      left = mlp.leftMargin;
      top = mlp.topMargin;
    }

    if (orientation == OrientationHelper.VERTICAL) {
      l = firstView.getLeft()
          - left
          + headerBounds.left;
      // Vertical example: item top 200, topMargin 8, header height 40, header bottom margin 4
      // gives t = 200 - 8 - 40 - 4 = 148, so the header spans 148 to 188.
      t = firstView.getTop()
          - top
          - header.getHeight()
          - headerBounds.bottom;
    } else {
      // Horizontal lists mirror the vertical case: the header goes to the left of the item and
      // shifts down by its own top margin.
      l = firstView.getLeft() -
          left
          - header.getWidth()
          - headerBounds.right;
      t = firstView.getTop()
          - top
          + headerBounds.top;
    }

    // The rectangle keeps the header's measured size; only its origin depends on the item.
    outRect.set(l, t, l + header.getWidth(), t + header.getHeight());
  }

  private int getLeftPadding(RecyclerView parent) {
    return parent.getLayoutManager().getClipToPadding() ? parent.getPaddingLeft() : 0;
  }

  private int getTopPadding(RecyclerView parent) {
    return parent.getLayoutManager().getClipToPadding() ? parent.getPaddingTop() : 0;
  }

  /**
   * Sets only the leading side of the offset, the top for vertical lists and the left for
   * horizontal ones, to the header's size plus both of its margins on that axis.
   */
  private void setHeaderOffsets(Rect outRect, View header, int orientation) {
    dimensionCalculator.getMargins(headerBounds, header);

    if (orientation == OrientationHelper.VERTICAL) {
      // Example: header height 40 with top and bottom margins of 4 each reserves 48 px above the
      // item.
      outRect.top = header.getHeight() + headerBounds.top + headerBounds.bottom;
    } else {
      outRect.left = header.getWidth() + headerBounds.left + headerBounds.right;
    }
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    // super leaves outRect at zero, so items that do not start a group get no extra space.
    super.getItemOffsets(outRect, view, parent, state);

    int position = parent.getChildAdapterPosition(view);
    // Children without a current adapter position, such as ones being removed, get no header
    // space.
    if (position == RecyclerView.NO_POSITION) {
      return;
    }

    // Space is reserved only before the first item of each group in layout order; in a reverse
    // layout that comparison is made with the next adapter position.
    if (headerPositionCalculator.hasNewHeader(position, orientationProvider.isReverseLayout(parent))) {
      // The header view comes from the provider, which is where its measured size comes from.
      final View header = getHeaderView(parent, position);
      setHeaderOffsets(outRect, header, orientationProvider.getOrientation(parent));
    }
  }

  @Override
  public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    super.onDrawOver(canvas, parent, state);
    // Rectangles from the previous pass are dropped first, so a header that scrolled away can no
    // longer be hit.
    headerPositions.clear();

    final int childCount = parent.getChildCount();
    // With no laid-out children or an empty adapter nothing is drawn and headerPositions stays
    // empty.
    if (childCount <= 0 || adapter.getItemCount() <= 0) {
      return;
    }

    for (int layoutPos = 0; layoutPos < childCount; layoutPos++) {
      final View child = parent.getChildAt(layoutPos);
      int adapterPos = parent.getChildAdapterPosition(child);

      if (adapterPos == RecyclerView.NO_POSITION) {
        continue;
      }

      // Computed before the new-group test so the same flag can be passed to the sticky placement.
      boolean hasStickyHeader = headerPositionCalculator.hasStickyHeader(child, orientationProvider.getOrientation(parent), adapterPos);
      // A child at the leading edge draws its group's header even in the middle of a group; a
      // child that starts a group draws its header wherever it is on screen.
      if (hasStickyHeader || headerPositionCalculator.hasNewHeader(adapterPos, orientationProvider.isReverseLayout(parent))) {
        View header = headerProvider.getHeaderView(parent, adapterPos);
        // Rects are cleared on every draw, so findHeaderPositionAt searches only the headers
        // drawn last.
        Rect headerOffset = headerPositions.get(adapterPos);
        // A rectangle is reused only when this position was already recorded during the current
        // pass.
        if (headerOffset == null) {
          headerOffset = new Rect();
          headerPositions.put(adapterPos, headerOffset);
        }

        // Both branches fill headerOffset in place, so the rectangle stored for hit testing is the
        // one that is drawn.
        if (drawEnabled) {
          headerPositionCalculator.initHeaderBounds(headerOffset, parent, header, child, hasStickyHeader);
        } else {
          computeHeaderBounds(headerOffset, parent, header, child,orientationProvider.getOrientation(parent));
        }
        headerRenderer.drawHeader(parent, canvas, header, headerOffset);
      }
    }

  }

  /**
   * Linear scan of the last pass's rectangles; SparseArray keeps keys ascending, so where
   * rectangles overlap the smallest adapter position wins, and -1 means no header contains the
   * point.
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
    // Delegates to the same header provider that supplies the views drawn in onDrawOver.
    return headerProvider.getHeaderView(parent, position);
  }

  /**
   * Clears the header view cache.
   */
  public void clearHeaderCache() {
    headerProvider.clear();
  }

  public void setDrawEnabled(boolean b) {
    // Takes effect on the next onDrawOver; the space reserved by getItemOffsets is the same in
    // both modes.
    drawEnabled = b;
  }

  /**
   * Decides where group headers go: a position starts a new group when its header id differs from
   * the item before it, and the group's header sticks to the leading edge while its items scroll
   * under it, pushed away by the next group's header.
   */
  private static class HeaderPositionCalculator {

    private final RecyclerAdapter adapter;
    private final HeaderProvider headerProvider;
    private final LayoutInfo orientationProvider;
    private final ItemOffsetCalculator dimensionCalculator;
    /**
     * Scratch rectangles: margins holds the current header's or item's margins and otherMargins
     * those of the next group's header, so initHeaderBounds can hold both at once.
     */
    private final Rect margins = new Rect();
    private final Rect otherMargins = new Rect();

    HeaderPositionCalculator(RecyclerAdapter adapter, HeaderProvider headerProvider,
                             LayoutInfo orientationProvider, ItemOffsetCalculator dimensionCalculator) {
      this.adapter = adapter;
      this.headerProvider = headerProvider;
      this.orientationProvider = orientationProvider;
      this.dimensionCalculator = dimensionCalculator;
    }

    /** True for the item shown at the list's leading edge when its group has a header. */
    boolean hasStickyHeader(View itemView, int orientation, int position) {
      dimensionCalculator.getMargins(margins, itemView);
      // Example: an item top of 6 with a top margin of 8 counts as at the leading edge, while a
      // top of 10 does not; its group must also have a header id of 0 or more.
      int offset = orientation == OrientationHelper.VERTICAL ? itemView.getTop() : itemView.getLeft();
      int margin = orientation == OrientationHelper.VERTICAL ? margins.top : margins.left;
      return offset <= margin && adapter.getHeaderId(position) >= 0;
    }

    /** True when the item is the first of its group in layout order; a negative header id means none. */
    boolean hasNewHeader(int position, boolean isReverseLayout) {
      // Out-of-range positions never start a group.
      if (position < 0 || position >= adapter.getItemCount()) {
        return false;
      }
      long headerId = adapter.getHeaderId(position);
      if (headerId < 0) {
        return false;
      }
      // In a reverse layout the item laid out before this one has the next adapter position.
      int previous = position + (isReverseLayout ? 1 : -1);
      if (previous < 0 || previous >= adapter.getItemCount()) {
        // The first item in layout order always starts a group if it has a header id.
        return true;
      }
      // Groups are told apart by header id, so equal ids on neighbouring items share one header.
      return headerId != adapter.getHeaderId(previous);
    }

    /**
     * Places the header just before firstView, but never before the list's leading edge; a sticky
     * header is moved back when the next group's header reaches it.
     */
    void initHeaderBounds(Rect bounds, RecyclerView parent, View header, View firstView, boolean sticky) {
      int orientation = orientationProvider.getOrientation(parent);
      dimensionCalculator.getMargins(margins, header);
      ViewGroup.LayoutParams params = firstView.getLayoutParams();
      int leftMargin = 0;
      int topMargin = 0;
      if (params instanceof ViewGroup.MarginLayoutParams) {
        leftMargin = ((ViewGroup.MarginLayoutParams) params).leftMargin;
        topMargin = ((ViewGroup.MarginLayoutParams) params).topMargin;
      }
      int left;
      int top;
      if (orientation == OrientationHelper.VERTICAL) {
        left = firstView.getLeft() - leftMargin + margins.left;
        // Vertical example: item top 30, topMargin 0, header height 40, margins 0 gives 30 - 40 =
        // -10; with a list start of 0 the max clamps the top to 0, so the header stays pinned
        // while the item scrolls under it.
        top = Math.max(firstView.getTop() - topMargin - header.getHeight() - margins.bottom,
            listStart(parent, orientation) + margins.top);
      } else {
        top = firstView.getTop() - topMargin + margins.top;
        left = Math.max(firstView.getLeft() - leftMargin - header.getWidth() - margins.right,
            listStart(parent, orientation) + margins.left);
      }
      bounds.set(left, top, left + header.getWidth(), top + header.getHeight());

      // Only the header drawn for the leading-edge item is pushed; a header drawn for a group
      // start stays directly before its item.
      if (!sticky) {
        return;
      }
      View next = firstViewOfNextGroup(parent, header, orientation);
      if (next == null) {
        return;
      }
      int nextPosition = parent.getChildAdapterPosition(next);
      // The push applies only when that child really starts a group with a header; otherwise the
      // clamped bounds are kept.
      if (nextPosition == RecyclerView.NO_POSITION
          || !hasNewHeader(nextPosition, orientationProvider.isReverseLayout(parent))) {
        return;
      }
      View nextHeader = headerProvider.getHeaderView(parent, nextPosition);
      dimensionCalculator.getMargins(otherMargins, nextHeader);
      if (orientation == OrientationHelper.VERTICAL) {
        // Where the next group's header begins: its item's top minus that header's height and both
        // of its vertical margins.
        int nextHeaderTop = next.getTop() - otherMargins.bottom - nextHeader.getHeight() - otherMargins.top;
        // Example: bounds.bottom 40, bottom margin 0, next item top 70, next header height 40,
        // margins 0 gives nextHeaderTop 30 and overlap 10, so this header moves to -10..30 and
        // ends where the next one begins.
        int overlap = bounds.bottom + margins.bottom - nextHeaderTop;
        if (overlap > 0) {
          bounds.offset(0, -overlap);
        }
      } else {
        // Horizontal lists apply the same overlap rule along x, shifting the sticky header left.
        int nextHeaderLeft = next.getLeft() - otherMargins.right - nextHeader.getWidth() - otherMargins.left;
        int overlap = bounds.right + margins.right - nextHeaderLeft;
        if (overlap > 0) {
          bounds.offset(-overlap, 0);
        }
      }
    }

    /** The first laid-out child, in layout order, whose group header is not the given one. */
    private View firstViewOfNextGroup(RecyclerView parent, View header, int orientation) {
      boolean reverse = orientationProvider.isReverseLayout(parent);
      int count = parent.getChildCount();
      for (int i = 0; i < count; i++) {
        View child = parent.getChildAt(reverse ? count - 1 - i : i);
        int position = parent.getChildAdapterPosition(child);
        // Header views are compared by reference, so a child counts as the next group only when
        // the provider returns a different view object for its position.
        if (position != RecyclerView.NO_POSITION && headerProvider.getHeaderView(parent, position) != header) {
          return child;
        }
      }
      return null;
    }

    private static int listStart(RecyclerView parent, int orientation) {
      // When the layout manager does not clip to padding, the leading edge is the view's own edge,
      // so sticky headers sit over the padding.
      if (!parent.getLayoutManager().getClipToPadding()) {
        return 0;
      }
      return orientation == OrientationHelper.VERTICAL ? parent.getPaddingTop() : parent.getPaddingLeft();
    }
  }
}
