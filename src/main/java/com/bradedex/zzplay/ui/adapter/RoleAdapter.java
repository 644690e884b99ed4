/*
 * Shows each Role as a circular avatar with a name in a RecyclerView, using one layout for every
 * row. When a user name is set, rows switch to a compact form: they show the player name, show the
 * role as "饰 name", and use smaller avatar and count sizes. Without a user name the player name is
 * hidden and the larger sizes apply. Selection is drawn as a green or gray ring plus a check mark
 * only when the adapter is enabled and the avatar is not a local resource. Taps go to the
 * registered ItemClickHolder listener with the bound position, and RoleSpaceItemDecoration adds
 * left and right gaps around rows.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.Role;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.zzplay.ui.widget.CircleView;
import com.bradedex.zzplay.ui.widget.ItemClickHolder;

import java.util.List;

public class RoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<Role> roles;

    private ItemClickHolder.OnItemClickListener itemClickListener;
    private boolean enabled;
    private String userName;
    /**
     * The number shown on the avatar of a role flagged isAllRole.
     */
    private int canPlayRoleCount;

    public RoleAdapter(Context context, List<Role> roles,int canPlayRoleCount) {
        this.context = context;
        this.roles = roles;
        this.canPlayRoleCount = canPlayRoleCount;
        inflater = LayoutInflater.from(context);
        enabled = true;
        // An empty user name selects the full-size, name-only form in onBindViewHolder.
        userName = "";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new RoleViewHolder(inflater.inflate(R.layout.item_play_room_role_complete, viewGroup, false));
    }

    public void setOnItemClickListener(ItemClickHolder.OnItemClickListener l) {
        itemClickListener = l;
    }

    public void setUserName(String userName) {
        // setUserName and setEnabled do not notify, so rows change only when they are next
        // rebound.
        this.userName = userName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getItemCount() {
        return (roles != null ? roles.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // IDs are the positions themselves, with 0 returned for out-of-range positions.
        return (roles != null && position < roles.size() ? position : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {
        RoleViewHolder holder = (RoleViewHolder) h;
        // Rows beyond the list keep their previous content. A null role also returns before the
        // click listener is set, so that row keeps the listener from its last bind.
        if (roles.size() > position) {
            final Role role = roles.get(position);
            if (role == null) {
                return;
            }

            if(!TextUtils.isEmpty(userName)){
                holder.playerName.setVisibility(View.VISIBLE);
                holder.playerName.setText(userName);
                holder.roleName.setText(String.format("饰 %s", role.name));

                // Sizes are set on every bind in both branches, because a recycled holder may
                // still carry the other mode's sizes.
                holder.setAvatarSize((int) context.getResources().getDimension(R.dimen.play_room_evaluate_avator_small_size));
                holder.setRoleCountSize((int) context.getResources().getDimension(R.dimen.play_room_complete_role_count_layer_small_size));
            }else {

                holder.playerName.setVisibility(View.GONE);

                holder.setAvatarSize((int) context.getResources().getDimension(R.dimen.play_room_evaluate_avator_size));
                holder.setRoleCountSize((int) context.getResources().getDimension(R.dimen.play_room_complete_role_count_layer_size));

                holder.roleName.setText(role.name);
            }



            holder.bindRole(role);

            // A disabled adapter or a local avatar gets no ring and no check mark, whatever
            // role.selected holds.
            if (enabled && !role.localAvatar) {
                if (role.selected) {
                    holder.roleAvatar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_evaluate_avator_green_thin));
                    holder.checkMark.setVisibility(View.VISIBLE);
                } else {
                    holder.roleAvatar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_evaluate_avator_gray_thin));
                    holder.checkMark.setVisibility(View.GONE);
                    holder.circleView.setVisibility(View.GONE);
                }
            } else {
                holder.roleAvatar.setBackgroundDrawable(null);
                holder.checkMark.setVisibility(View.GONE);
            }
        }

        // position is captured at bind time, so the listener reports where the row was when last
        // bound, not where it is after later moves.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(h.itemView, position);
                }
            }
        });
    }

    public class RoleViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView roleAvatar;
        public TextView roleName;
        public TextView playerName;
        public ImageView checkMark;

        public CircleView circleView;
        public TextView roleCount;

        public RoleViewHolder(View view) {
            super(view);

            roleAvatar = (SimpleDraweeView) view.findViewById(R.id.roleAvatarImageView);
            roleName = (TextView) view.findViewById(R.id.roleNameTextView);
            playerName = (TextView) view.findViewById(R.id.playerNameTextView);
            checkMark = (ImageView) view.findViewById(R.id.roleCheckMarkImageView);

            circleView = (CircleView) view.findViewById(R.id.circleView);
            roleCount = (TextView) view.findViewById(R.id.roleCountTextView);

            // Each holder builds its own hierarchy, giving every avatar source circle rounding and
            // FIT_CENTER scaling.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setRoundingParams(new RoundingParams().setRoundAsCircle(true))
                    .build();
            roleAvatar.setHierarchy(hierarchy);
        }

        public void bindRole(Role role){
            // Hidden first, so a recycled holder never keeps the count from an earlier all-role
            // row.
            roleCount.setVisibility(View.GONE);
            if (role.localAvatar) {
                // Local avatars are drawable names: the default name is mapped through
                // AvatarHelper, and any other name through AppUtil.getDrawableResId.
                if("ic_default_avatar".equals(role.avatarName)){
                    roleAvatar.setImageResource(AvatarHelper.getDefaultAvatarRes());
                }else {
                    roleAvatar.setImageResource(AppUtil.getDrawableResId(role.avatarName));
                }
            } else if(role.isAllRole){
                roleCount.setVisibility(View.VISIBLE);
                roleCount.setText(String.valueOf(canPlayRoleCount));
                roleAvatar.setImageResource(R.drawable.ic_avatar_all_role_play_round);
            } else {
                // Remote avatars load from avatarUrl, with ic_default_avatar as the fallback
                // resource.
                AvatarHelper.loadDraweeImage(roleAvatar,role.avatarUrl, role.avatarName, R.drawable.ic_default_avatar);
            }
        }

        public void setRoleCountSize(int size){
            // This and setAvatarSize cast to RelativeLayout.LayoutParams, so both views must sit
            // directly inside a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) roleCount.getLayoutParams();
            params.width = size;
            params.height = size;
            roleCount.setLayoutParams(params);
        }

        public void setAvatarSize(int size){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) roleAvatar.getLayoutParams();
            params.width = size;
            params.height = size;
            roleAvatar.setLayoutParams(params);
        }
    }

    public static class RoleSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int space;
        private int firstItemLeftSpace;

        /**
         * left sets the first item's leading gap, and right sets the gap after every item.
         */
        public RoleSpaceItemDecoration(int left, int right) {
            firstItemLeftSpace = left;
            space = right;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State s) {
            int position = parent.getChildLayoutPosition(view);
            // Example with left 24 and right 8: item 0 gets 24 on the left and 8 on the right, and
            // every later item gets 0 and 8.
            if (position == 0) {
                outRect.left = firstItemLeftSpace;
                outRect.right = space;
            } else {
                outRect.right = space;
            }
        }
    }
}
