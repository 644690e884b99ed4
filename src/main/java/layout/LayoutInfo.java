/*
 * Reports a RecyclerView's orientation and whether its layout is reversed.
 */
package layout;

import androidx.recyclerview.widget.RecyclerView;

public interface LayoutInfo {
    int getOrientation(RecyclerView recyclerView);

    boolean isReverseLayout(RecyclerView recyclerView);
}
