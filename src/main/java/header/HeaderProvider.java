package header;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Supplies the view drawn as the sticky header for an adapter position.
 */
public interface HeaderProvider {
    /**
     * Get view header of containing position.
     */
    View getHeaderView(RecyclerView recyclerView, int position);

    /**
     * Clear caching.
     */
    void clear();
}
