/*
 * Draws a sticky header view onto a RecyclerView canvas at a given offset. When the layout manager
 * clips to padding, drawHeader clips to the list's padded area, using getHeaderOffsets to take off
 * the header's margin on the right for vertical lists or at the bottom otherwise.
 */
package decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import modules.stickyheaders.lib.calculation.ItemOffsetCalculator;

import layout.LayoutInfo;

public class StickyHeaderDecoration {
    private final LayoutInfo layoutInfo;
    private final ItemOffsetCalculator offsetHelper;
    /**
     * Reused for every clip, so no Rect is allocated during drawing.
     */
    private final Rect clipRect = new Rect();

    public StickyHeaderDecoration(LayoutInfo layoutInfo) {
        this(layoutInfo, new ItemOffsetCalculator());
    }

    private StickyHeaderDecoration(LayoutInfo layoutInfo, ItemOffsetCalculator offsetHelper) {
        this.layoutInfo = layoutInfo;
        this.offsetHelper = offsetHelper;
    }

    private void getHeaderOffsets(Rect rect, RecyclerView view, View header) {
        // rect first receives the header's margins, and rect.right or rect.bottom is read as an
        // argument before set overwrites it. For a vertical list (orientation 1) 1080 wide with no
        // padding and a right margin of 16, the clip becomes 0, 0, 1064, height.
        offsetHelper.getMargins(rect, header);
        if (layoutInfo.getOrientation(view) == 1) {
            rect.set(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getWidth() - view.getPaddingRight() - rect.right,
                    view.getHeight() - view.getPaddingBottom());
        } else {
            rect.set(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getWidth() - view.getPaddingRight(),
                    view.getHeight() - view.getPaddingBottom() - rect.bottom);
        }
    }

    public void drawHeader(RecyclerView parent, Canvas canvas, View header, Rect offset) {
        // save and restore keep the clip and the translation from carrying over into later drawing
        // on the same canvas.
        canvas.save();

        if (parent.getLayoutManager().getClipToPadding()) {
            getHeaderOffsets(clipRect, parent, header);
            canvas.clipRect(clipRect);
        }

        canvas.translate(offset.left, offset.top);
        header.draw(canvas);
        canvas.restore();
    }
}
