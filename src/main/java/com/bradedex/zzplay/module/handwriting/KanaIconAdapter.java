/*
 * Shows a list of icons from drawable resource ids in a RecyclerView and marks one selected
 * position with a dotted border. Tapping an item moves the selection, then notifies the registered
 * listener. Every selection change rebinds all items. Callers can supply a set of positions whose
 * images are not reset on rebind, and reset() restores the initial selection and animation state.
 */
package com.bradedex.zzplay.module.handwriting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.ui.widget.ItemClickHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KanaIconAdapter extends RecyclerView.Adapter<KanaIconAdapter.IconViewHolder> {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Drawable resource ids, one per item. The caller's list is held directly, so its owner must
     * follow any change with a notify call.
     */
    private List<Integer> data;
    private boolean animated = false;

    /**
     * Highest position animated so far; -1 means none, so position 0 animates first.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Starts on the first item; a value outside 0..size-1 shows no border on any item.
     */
    private int selectedPosition = 0;

    private ItemClickHolder.OnItemClickListener itemClickListener;

    /**
     * Positions whose image view keeps its current content during bind.
     */
    private Set<Integer> notUpdatePositions;

    public KanaIconAdapter(Context context, List<Integer> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.notUpdatePositions = new HashSet<Integer>();
    }

    /**
     * Animates each position only once while positions increase. Binding 5 after 3 animates with a
     * 150 ms start offset, but binding 2 later does nothing until reset() sets the marker back to
     * -1.
     */
    private void animateItem(View viewToAnimate, int position) {
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
            animation.setStartOffset(30 * position);
            viewToAnimate.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }


    @Override
    public void onBindViewHolder(final IconViewHolder holder, final int position) {
        // Tags encode the position, e.g. "3-dottedBorder" and "3-smallIcon" for position 3.
        holder.dottedBorder.setTag(String.format("%d-dottedBorder", position));
        holder.smallIcon.setTag(String.format("%d-smallIcon", position));
        if (!notUpdatePositions.contains(Integer.valueOf(position))) {
            //没有被上层跳过，更新
            holder.smallIcon.setImageResource(data.get(position));
        }
        if (selectedPosition >= 0 && selectedPosition < data.size() && selectedPosition == position) {
            holder.dottedBorder.setVisibility(View.VISIBLE);
        } else {
            holder.dottedBorder.setVisibility(View.GONE);
        }
        // The listener captures the position at bind time. It first updates the selection, which
        // rebinds everything, then passes the item view and that position to the external
        // listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedPosition(position);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.itemView, position);
                }
            }
        });
    }


    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View iconView = inflater.inflate(R.layout.li_handwriting_kana_small_icon, parent, false);
        IconViewHolder holder = new IconViewHolder(iconView);
        holder.dottedBorder = (ImageView) iconView.findViewById(R.id.dottedBorder);
        holder.smallIcon = (ImageView) iconView.findViewById(R.id.smallIcon);
        return holder;
    }

    /**
     * Clears the skip set in place; if the set came from setNotUpdatePositions, this is the
     * caller's own set.
     */
    public void reset() {
        this.lastAnimatedPosition = -1;
        this.selectedPosition = 0;
        this.notUpdatePositions.clear();
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickHolder.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * No range check: any int is stored, and a full rebind moves the border off the old item.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Stores the given set itself, not a copy, and rebinds all items so skipped positions keep
     * their current image.
     */
    public void setNotUpdatePositions(Set<Integer> notUpdatePositions) {
        this.notUpdatePositions = notUpdatePositions;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView dottedBorder;
        ImageView smallIcon;

        public IconViewHolder(View itemView) {
            super(itemView);
        }
    }
}
