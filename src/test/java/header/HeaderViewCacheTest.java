/*
 * Checks HeaderViewCache on a four-row adapter whose rows fall into two header groups, counting
 * header creations to tell a cached view from a newly built one. Rows that share a header id get
 * the same view until clear() forces a rebuild. LinearLayoutInfo is also expected to refuse a
 * staggered grid when asked for its orientation.
 */
package header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import layout.LinearLayoutInfo;
import modules.stickyheaders.lib.RecyclerAdapter;

/**
 * Sticky headers: rows with the same header id share one header view, built and measured once.
 */
@RunWith(RobolectricTestRunner.class)
public class HeaderViewCacheTest {

    /** Rows 0-1 are under header 0, rows 2-3 under header 1. */
    private static class GroupAdapter implements RecyclerAdapter {
        /**
         * Incremented on each onCreateHeaderViewHolder call, so the tests can tell a reused header
         * from a fresh one.
         */
        int created;

        @Override
        public long getHeaderId(int position) {
            // Integer division puts positions 0 and 1 under id 0 and positions 2 and 3 under id 1.
            return position / 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            created++;
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // TextView.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("group " + getHeaderId(position));
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    private RecyclerView list(RecyclerView.LayoutManager layoutManager) {
        Application app = RuntimeEnvironment.getApplication();
        RecyclerView recyclerView = new RecyclerView(app);
        recyclerView.setLayoutManager(layoutManager);
        // The list is never attached to a window; this layout call still gives it a 480 by 800
        // size for the header views made against it.
        recyclerView.layout(0, 0, 480, 800);
        return recyclerView;
    }

    @Test
    public void rowsOfOneGroupShareTheirHeaderUntilCleared() {
        GroupAdapter adapter = new GroupAdapter();
        HeaderViewCache cache = new HeaderViewCache(adapter, new LinearLayoutInfo());
        RecyclerView parent = list(new LinearLayoutManager(RuntimeEnvironment.getApplication()));

        View first = cache.getHeaderView(parent, 0);
        // Row 1 shares header id 0 with row 0, so the cached view comes back without another
        // creation.
        assertSame(first, cache.getHeaderView(parent, 1));
        View second = cache.getHeaderView(parent, 2);
        assertNotSame(first, second);
        assertEquals("group 1", ((TextView) second).getText().toString());
        // Two creations so far, one for each header id, even though three rows were asked for.
        assertEquals(2, adapter.created);

        cache.clear();
        // After clear() the cache has to build header 0 again, which makes the third creation.
        assertNotSame(first, cache.getHeaderView(parent, 0));
        assertEquals(3, adapter.created);
    }

    /**
     * The test passes only if getOrientation throws IllegalStateException for a
     * StaggeredGridLayoutManager.
     */
    @Test(expected = IllegalStateException.class)
    public void onlyLinearListsHaveStickyHeaders() {
        new LinearLayoutInfo().getOrientation(
                list(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)));
    }
}
