/*
 * Builds, measures and lays out header views on demand and caches them by the adapter's header id.
 * getHeaderView returns the cached view if there is one; otherwise it creates and binds a holder,
 * then sizes the view to the parent along the cross axis. clear empties the cache, so later calls
 * build the headers again.
 */
package header;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.collection.LongSparseArray;

import modules.stickyheaders.lib.RecyclerAdapter;

import layout.LayoutInfo;

public class HeaderViewCache implements HeaderProvider {
    private final RecyclerAdapter adapter;
    private final LayoutInfo layoutInfo;
    private final LongSparseArray<View> viewCache = new LongSparseArray<>();

    public HeaderViewCache(RecyclerAdapter adapter, LayoutInfo layoutInfo) {
        this.adapter = adapter;
        this.layoutInfo = layoutInfo;
    }

    @Override
    public View getHeaderView(RecyclerView parent, int position) {
        long headerId = adapter.getHeaderId(position);
        // Positions that share a header id share one view, bound with the first position that
        // missed the cache; it is bound again only after clear().
        View header = viewCache.get(headerId);
        if (header == null) {
            final RecyclerView.ViewHolder holder =
                    adapter.onCreateHeaderViewHolder(parent);
            adapter.onBindHeaderViewHolder(holder, position);

            header = holder.itemView;

            // Views without layout params get WRAP_CONTENT, so getChildMeasureSpec below has sizes
            // to read.
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }

            final int widthMeasureSpec;
            final int heightMeasureSpec;
            // Vertical lists (orientation 1) fix the width to the parent's and leave the height
            // free; horizontal lists do the reverse.
            if (layoutInfo.getOrientation(parent) == 1) {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            } else {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.UNSPECIFIED);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY);
            }

            // getChildMeasureSpec takes off the parent's padding and applies the header's own
            // width or height setting.
            final int childWidth = ViewGroup.getChildMeasureSpec(
                    widthMeasureSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    header.getLayoutParams().width
            );
            final int childHeight = ViewGroup.getChildMeasureSpec(
                    heightMeasureSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    header.getLayoutParams().height
            );

            header.measure(childWidth, childHeight);
            // Laying out at 0,0 gives the view bounds of its measured size, which drawHeader then
            // translates to the header offset.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

            viewCache.put(headerId, header);
        }
        return header;
    }

    @Override
    public void clear() {
        viewCache.clear();
    }
}
