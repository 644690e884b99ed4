/*
 * Shows talk room roles in a RecyclerView, each with an avatar, a name and a check mark shown only
 * when the role is posted. Completion picks the name color and a green or gray avatar border;
 * boundary picks thin or thick. Avatars load through the hosting ActivityTalkRoomDialog, so
 * context must be that activity. Taps are forwarded with the bound position to the listener given
 * to setItemClickListener. SpaceItemDecoration spaces items horizontally.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.ui.ActivityTalkRoomDialog;
import com.bradedex.zzplay.ui.widget.CircleView;
import com.bradedex.zzplay.ui.widget.ItemClickHolder;

import java.util.ArrayList;

public class TalkRoomRoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private ItemClickHolder.OnItemClickListener itemClickListener;
    /**
     * The caller's list is kept, not copied; getItemCount and binding read it directly.
     */
    ArrayList<ActivityTalkRoomDialog.RoleInfo> roles;
    //边框样式，0表示细边框
    private int boundary;

    public TalkRoomRoleAdapter(Context context, ArrayList<ActivityTalkRoomDialog.RoleInfo> roles, int boundary) {
        this.context = context;
        this.roles = roles;
        inflater = LayoutInflater.from(context);
        this.boundary = boundary;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with a null root, so the item layout's own layout params are not resolved
        // against the RecyclerView.
        View v = inflater.inflate(R.layout.item_role_complete, null);
        RecyclerView.ViewHolder itemHolder = new TalkRoomRoleViewHolder(v);
        return itemHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        TalkRoomRoleViewHolder itemHolder = (TalkRoomRoleViewHolder)viewHolder;

        // Positions past the role list skip all view updates but still receive the click listener
        // below.
        if(roles.size() > position) {
            ActivityTalkRoomDialog.RoleInfo role = roles.get(position);
            ((ActivityTalkRoomDialog)context).loadRoleAvatar(itemHolder.avatarView, role);
            itemHolder.roleNameView.setText(role.name);
            // A completed role gets the main color and a green border; otherwise it gets the dark
            // primary color and a gray border. Each is thin when boundary is 0, so a completed
            // role with boundary 2 gets the thick green border.
            if(roles.get(position).isComplete){
                itemHolder.roleNameView.setTextColor(context.getResources().getColor(R.color.play_room_main_color));
                if(boundary == 0){
                    itemHolder.avatarView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_evaluate_avator_green_thin));
                } else {
                    itemHolder.avatarView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_evaluate_avator_green_thick));
                }
            } else {
                itemHolder.roleNameView.setTextColor(context.getResources().getColor(R.color.myPrimaryDarkColor));
                if(boundary == 0){
                    itemHolder.avatarView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_evaluate_avator_gray_thin));
                } else {
                    itemHolder.avatarView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_evaluate_avator_gray_thick));
                }
            }

            // Both branches set the visibility, so a recycled holder does not keep the previous
            // row's check mark.
            if(roles.get(position).isPosted){
                itemHolder.checkMarkView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.checkMarkView.setVisibility(View.GONE);
            }
        }

        // A new listener is attached on each bind and captures this bind's position. The adapter's
        // listener field is read at click time, so a listener set after binding still receives
        // taps.
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null){
                    itemClickListener.onItemClick(viewHolder.itemView, position);
                }
            }
        });
    }

    public void setItemClickListener(ItemClickHolder.OnItemClickListener l){
        itemClickListener = l;
    }

    @Override
    public int getItemCount() {
        return roles != null ? roles.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        // Returns 0 for a null list or an index at or past its end, otherwise the index itself.
        return (roles == null || i >= roles.size()) ? 0 : i;
    }

    public static class TalkRoomRoleViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public TextView roleNameView;
        public ImageView checkMarkView;
        public CircleView circleView;

        public TalkRoomRoleViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.roleAvatarImageView);
            roleNameView = (TextView) itemView.findViewById(R.id.roleNameTextView);
            checkMarkView = (ImageView) itemView.findViewById(R.id.roleCheckMarkImageView);
            circleView = (CircleView) itemView.findViewById(R.id.circleView);
        }
    }

    /**
     * Gives every item a right gap of space and a left gap of space, doubled to 2*space for
     * adapter position 0. For example, with space 8 the first item gets 16 on the left and 8 on
     * the right, and neighbouring items end up 16 apart (8 + 8).
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = space;
            // 第一个item左边也加上间隔
            if(parent.getChildAdapterPosition(view) == 0) {
                outRect.left = space*2;
            } else {
                outRect.left = space;
            }
        }
    }
}
