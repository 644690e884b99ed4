/*
 * Fills a grid of evaluation cells, one per group message, pairing message i with role i for the
 * avatar, the user name and the "饰 role" text. Each cell shows the selected or unselected icon
 * depending on whether selectedItemMap contains that role's roleIdx; the caller owns that map and
 * can replace it. measureLayouts runs the same role/message pairs through one detached
 * GridViewItemLayout at a fixed width. Views are recycled through a holder kept in the view's tag,
 * and every getView gives the cell's GridViewItemLayout its current position.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.Role;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.zzplay.ui.widget.CircleImageView;
import com.bradedex.zzplay.ui.widget.GridViewItemLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoleEvaluateAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Role> roles;
    private List<GroupMessageItem> messages;
    private Map<Integer, GroupMessageItem> selectedItemMap;

    public RoleEvaluateAdapter(Context context, ArrayList<GroupMessageItem> messages,ArrayList<Role> roles) {
        this.context = context;
        this.messages = messages;
        this.inflater = LayoutInflater.from(context);
        this.roles = roles;
    }

    public void measureLayouts(int width){
        // One detached view is inflated without a parent and reused for every pair.
        GridViewItemLayout container = (GridViewItemLayout) inflater.inflate(
                R.layout.item_play_room_evaluate, null);
        // The width is EXACTLY the given value, and the height spec has mode 0 (UNSPECIFIED), so
        // each measure lets the content choose its height.
        int childWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        for (int i = 0; i < roles.size(); i++){
            final Role role = roles.get(i);
            // messages must hold at least roles.size() entries, since both lists are indexed by
            // the same i.
            GroupMessageItem message = messages.get(i);
            container.setPosition(i);
            container.bind(role,message);
            container.requestLayout();
            container.measure(childWidthSpec, childHeightSpec);
        }
    }

    public void loadAvatar(final ImageView roleAvator, Role role) {
        AvatarHelper.loadImageByName(roleAvator, role.avatarUrl, role.avatarName, R.drawable.ic_default_avatar);
    }

    public void setSelectedItemMap(Map<Integer, GroupMessageItem> selectedItemMap) {
        // Held by reference, so selections the caller adds later show on the next getView.
        this.selectedItemMap = selectedItemMap;
    }

    @Override
    public int getCount() {
        return (messages != null ? messages.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for positions past the message list.
        return (messages != null && position < messages.size() ? messages.get(position) : null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EvaluateViewHolder holder = null;
        View view = null;
        if (convertView == null) {
            holder = new EvaluateViewHolder();
            view = (GridViewItemLayout) inflater.inflate(R.layout.item_play_room_evaluate, parent, false);
            holder.avatar = view.findViewById(R.id.avatarImageView);
            holder.selectedHint = view.findViewById(R.id.selectedHintImageView);
            holder.userName = view.findViewById(R.id.userNameTextView);
            holder.roleName = view.findViewById(R.id.roleNameTextView);
            ((GridViewItemLayout) view).setPosition(position);
            view.setTag(holder);
        } else {
            // Reused cells are given the new position too, since they still carry the one from
            // their last use.
            view = convertView;
            holder = (EvaluateViewHolder) view.getTag();
            ((GridViewItemLayout) view).setPosition(position);
        }
        // The count follows messages, but binding needs a role at the same index, so cells without
        // one keep what they last showed.
        if (roles.size() > position) {
            Role role = roles.get(position);
            loadAvatar(holder.avatar, role);
            holder.userName.setText(messages.get(position).userName);
            holder.roleName.setText(String.format("饰 %s", role.name));

            // Selection is keyed by the role's roleIdx, not by the grid position.
            if (selectedItemMap != null && selectedItemMap.containsKey(role.roleIdx)) {
                holder.selectedHint.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_room_evaluate_selected));
            } else {
                holder.selectedHint.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_room_evaluate_unselected));
            }
        }
        return view;
    }

    class EvaluateViewHolder {
        public CircleImageView avatar;
        public ImageView selectedHint;
        public TextView userName;
        public TextView roleName;
    }
}
