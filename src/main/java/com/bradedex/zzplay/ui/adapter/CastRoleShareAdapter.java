/*
 * Lists the cast for a sharing screen in a RecyclerView, one row per CastInfo, with a role avatar
 * and two text lines. When a non-empty castInfoMap is supplied, a visible row puts the role name
 * in the user line and the player names joined from the map by roleIdx in the role line. Otherwise
 * it shows the cast member's name and "饰" followed by the role name. Tapping a row reports the
 * CastInfo at the holder's adapter position to OnRoleClickListener.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.CastInfo;
import com.bradedex.zzplay.model.Role;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.zzplay.ui.widget.CircleImageView;

import java.util.List;
import java.util.Map;

public class CastRoleShareAdapter extends RecyclerView.Adapter<CastRoleShareAdapter.CastRoleViewHolder> {
    private List<CastInfo> castInfos;
    /**
     * Shown in the count badge, but only on the all-roles entry; the four-argument-free
     * constructor passes 0.
     */
    private int canPlayRoleCount;
    private Context context;
    private OnRoleClickListener listener;
    /**
     * Keyed by role index. Only the five-argument constructor sets it, so with the other two
     * constructors it stays null and rows use the name-and-role layout.
     */
    private Map<Integer, List<CastInfo>> castInfoMap;   //分类后的Cast

    public CastRoleShareAdapter(Context context, List<CastInfo> castInfos, OnRoleClickListener listener){
        this(context, castInfos, 0, listener);
    }

    public CastRoleShareAdapter(Context context, List<CastInfo> castInfos, int canPlayRoleCount, OnRoleClickListener listener){
        this.context = context;
        this.castInfos = castInfos;
        this.canPlayRoleCount = canPlayRoleCount;
        this.listener = listener;
    }

    public CastRoleShareAdapter(Context context, List<CastInfo> castInfos, Map<Integer, List<CastInfo>> cInfoMap, int canPlayRoleCount, OnRoleClickListener listener){
        this.context = context;
        this.castInfos = castInfos;
        this.castInfoMap = cInfoMap;
        this.canPlayRoleCount = canPlayRoleCount;
        this.listener = listener;
    }

    public interface OnRoleClickListener{
        void onRoleClick(CastInfo cast);
    }

    class CastRoleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CircleImageView avatarView;
        public TextView roleNameView;
        public TextView userNameView;
        public TextView roleCountView;

        public CastRoleViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.roleAvatarImageView);
            roleNameView = (TextView) itemView.findViewById(R.id.roleNameTextView);
            userNameView = (TextView) itemView.findViewById(R.id.userNameTextView);
            roleCountView = (TextView) itemView.findViewById(R.id.roleCountTextView);
            itemView.setOnClickListener(this);
        }

        /**
         * The badge is hidden first and shown again only for the all-roles entry, so a recycled
         * holder does not keep a badge from an earlier row.
         */
        public void bindRole(Role role){
            roleCountView.setVisibility(View.GONE);
            if(role.isAllRole){
                roleCountView.setVisibility(View.VISIBLE);
                roleCountView.setText(String.valueOf(canPlayRoleCount));
                avatarView.setImageResource(R.drawable.ic_avatar_all_role_play);
            }
            else {
                // Any other role loads its avatar by URL and name, passing ic_default_avatar as
                // the default resource.
                AvatarHelper.loadImageByName(avatarView, role.avatarUrl, role.avatarName, R.drawable.ic_default_avatar);
            }
        }

        @Override
        public void onClick(View v) {
            if(listener != null){
                // getAdapterPosition gives the holder's current position, so the reported CastInfo
                // matches the row as it is bound now.
                listener.onRoleClick(castInfos.get(getAdapterPosition()));
            }
        }
    }

    /**
     * Joins the names of this role's cast entries with "/", e.g. entries A and B give "A/B/" and
     * then "A/B" after the last character is deleted. Returns an empty string when the map is
     * null, lacks the key, or holds an empty list. It also returns an empty string when no entry
     * has a role, or when the result would be a lone "/".
     */
    private String getRoleNames(int role_idx){
        String ret = "";
        if(castInfoMap == null || !castInfoMap.containsKey(role_idx)){
            return ret;
        }
        List<CastInfo> list = castInfoMap.get(role_idx);
        if(list != null && list.size() > 0){
            StringBuilder sb = new StringBuilder();
            for(CastInfo info : list){
                if(info != null && info.role != null){
                    sb.append(info.name);
                    sb.append("/");
                }
            }
            if(sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
                ret = sb.toString();
            }
        }
        return ret;
    }

    @Override
    public CastRoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_play_room_share_list_item, parent,false);
        return new CastRoleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CastRoleViewHolder viewHolder, int position) {
        if(viewHolder == null)
            return;
        CastInfo castInfo = castInfos.get(position);
        // Rows whose CastInfo or role is null are left unbound.
        if(castInfo == null || castInfo.role == null)
            return;
        Role role = castInfo.role;
        viewHolder.bindRole(role);
        // If either the cast entry or its role is hidden, the user line is removed and only the
        // role name is shown.
        if(castInfo.hidden || role.hidden) {
            viewHolder.userNameView.setVisibility(View.GONE);
            viewHolder.roleNameView.setText(role.name);
        }
        else{
            // Grouped mode: the user line carries the role name and the role line carries
            // getRoleNames' joined player names.
            if(castInfoMap != null && castInfoMap.size() > 0){
                viewHolder.userNameView.setVisibility(View.VISIBLE);
                viewHolder.userNameView.setText(role.name);
                viewHolder.roleNameView.setText(getRoleNames(role.roleIdx));
            }
            else {
                viewHolder.userNameView.setVisibility(View.VISIBLE);
                viewHolder.userNameView.setText(castInfo.name);
                // The role name follows "饰", e.g. a role X renders as "饰 X".
                viewHolder.roleNameView.setText(String.format("饰 %s", role.name));
            }
        }
    }

    @Override
    public int getItemCount() {
        return castInfos.size();
    }
}
