/*
 * Stand-in for holder.AnimateViewHolder of recyclerview-animators 3.x (jp.wasabeef), whose 3.x API no
 * Maven registry serves (4.x changed it). A ViewHolder implementing it runs its own add and remove
 * animations under a BaseItemAnimator; the listener must be handed to the animation it starts.
 */
package jp.wasabeef.recyclerview.animators.holder;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

public interface AnimateViewHolder {

    void preAnimateAddImpl(RecyclerView.ViewHolder holder);

    void preAnimateRemoveImpl(RecyclerView.ViewHolder holder);

    void animateAddImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener);

    void animateRemoveImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener);
}
