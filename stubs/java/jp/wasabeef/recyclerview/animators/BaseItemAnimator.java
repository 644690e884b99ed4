/*
 * Stand-in for BaseItemAnimator of recyclerview-animators 3.x (jp.wasabeef), whose 3.x API no Maven
 * registry serves. Adds and removals get the subclass's animation, or the holder's own when it is an
 * AnimateViewHolder; moves and changes are left to DefaultItemAnimator.
 */
package jp.wasabeef.recyclerview.animators;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues adds and removals in its own lists and starts them from runPendingAnimations. The library
 * class extends SimpleItemAnimator and has protected hooks. This one's hooks are package-private
 * with other names, so only classes in this package can subclass it.
 */
public abstract class BaseItemAnimator extends DefaultItemAnimator {

    protected Interpolator interpolator = new LinearInterpolator();

    private final List<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingRemoves = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> runningAdds = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> runningRemoves = new ArrayList<>();

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /** Puts the view where an added item starts from. */
    abstract void prepareAdd(View view);

    /** Animates an added item to its resting state. */
    abstract ViewPropertyAnimatorCompat animateIn(View view);

    /** Animates a removed item out. */
    abstract ViewPropertyAnimatorCompat animateOut(View view);

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        clear(holder.itemView);
        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).preAnimateAddImpl(holder);
        } else {
            prepareAdd(holder.itemView);
        }
        pendingAdds.add(holder);
        return true;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        clear(holder.itemView);
        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).preAnimateRemoveImpl(holder);
        }
        pendingRemoves.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        super.runPendingAnimations();
        boolean hadRemovals = !pendingRemoves.isEmpty();
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingRemoves)) {
            startRemove(holder);
        }
        pendingRemoves.clear();
        final List<RecyclerView.ViewHolder> adds = new ArrayList<>(pendingAdds);
        pendingAdds.clear();
        if (adds.isEmpty()) {
            return;
        }
        runningAdds.addAll(adds);
        Runnable starter = new Runnable() {
            @Override
            public void run() {
                for (RecyclerView.ViewHolder holder : adds) {
                    if (runningAdds.contains(holder)) {
                        startAdd(holder);
                    }
                }
            }
        };
        // Added items come in once the removed ones are gone, as the default animator does.
        if (hadRemovals) {
            // Adds wait only the remove duration here, even when moves or changes also run.
            // DefaultItemAnimator waits the remove duration plus the longer of the move and change
            // durations.
            ViewCompat.postOnAnimationDelayed(adds.get(0).itemView, starter, getRemoveDuration());
        } else {
            starter.run();
        }
    }

    private void startAdd(final RecyclerView.ViewHolder holder) {
        ViewPropertyAnimatorListener listener = new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                dispatchAddStarting(holder);
            }

            @Override
            public void onAnimationEnd(View view) {
                clear(view);
                finish(holder, true);
            }

            @Override
            public void onAnimationCancel(View view) {
                clear(view);
            }
        };
        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).animateAddImpl(holder, listener);
        } else {
            animateIn(holder.itemView).setDuration(getAddDuration()).setInterpolator(interpolator)
                    .setListener(listener).start();
        }
    }

    private void startRemove(final RecyclerView.ViewHolder holder) {
        runningRemoves.add(holder);
        ViewPropertyAnimatorListener listener = new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                dispatchRemoveStarting(holder);
            }

            @Override
            public void onAnimationEnd(View view) {
                // The view goes back to the recycler pool, so it must not keep the faded state.
                clear(view);
                finish(holder, false);
            }

            @Override
            public void onAnimationCancel(View view) {
                clear(view);
            }
        };
        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).animateRemoveImpl(holder, listener);
        } else {
            animateOut(holder.itemView).setDuration(getRemoveDuration()).setInterpolator(interpolator)
                    .setListener(listener).start();
        }
    }

    private void finish(RecyclerView.ViewHolder holder, boolean added) {
        ViewCompat.animate(holder.itemView).setListener(null);
        if (!(added ? runningAdds : runningRemoves).remove(holder)) {
            return;
        }
        if (added) {
            dispatchAddFinished(holder);
        } else {
            dispatchRemoveFinished(holder);
        }
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        if (pendingAdds.remove(holder)) {
            clear(holder.itemView);
            dispatchAddFinished(holder);
        }
        if (pendingRemoves.remove(holder)) {
            clear(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        if (runningAdds.contains(holder) || runningRemoves.contains(holder)) {
            // Cancelling fires the listener's cancel, not its end, so the holder is finished here.
            ViewCompat.animate(holder.itemView).cancel();
            clear(holder.itemView);
            if (runningAdds.remove(holder)) {
                dispatchAddFinished(holder);
            }
            if (runningRemoves.remove(holder)) {
                dispatchRemoveFinished(holder);
            }
        }
        super.endAnimation(holder);
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingAdds)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingRemoves)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(runningAdds)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(runningRemoves)) {
            endAnimation(holder);
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !pendingAdds.isEmpty() || !pendingRemoves.isEmpty() || !runningAdds.isEmpty()
                || !runningRemoves.isEmpty() || super.isRunning();
    }

    private static void clear(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }
}
