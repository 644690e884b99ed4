/*
 * Supplies grid cells for a talk room evaluation view, pairing the message at each index with the
 * role at the same index. Each cell is a TalkRoomGridViewItemLayout told its own position. Avatars
 * load through the hosting ActivityTalkRoomDialog, so context must be that activity. measureItems
 * runs every role and message pair through one throwaway cell at a fixed width.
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
import com.bradedex.zzplay.ui.ActivityTalkRoomDialog;
import com.bradedex.zzplay.ui.widget.TalkRoomGridViewItemLayout;

import java.util.ArrayList;

public class TalkRoomEvaluateAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<GroupMessageItem> messages;
    private ArrayList<ActivityTalkRoomDialog.RoleInfo> roles;

    public TalkRoomEvaluateAdapter(Context context, ArrayList<GroupMessageItem> msgItems,
                                   ArrayList<ActivityTalkRoomDialog.RoleInfo> roles) {
        this.context = context;
        messages = msgItems;
        inflater = LayoutInflater.from(context);
        this.roles = roles;
    }

    /**
     * Loops over roles and reads messages at the same index, so messages needs at least as many
     * entries as roles. Nothing is returned; any effect comes from what TalkRoomGridViewItemLayout
     * does in setPosition, bindRoleItem and measure.
     */
    public void measureItems(int itemWidth) {
        //用一个临时视图逐项按给定宽度测量
        TalkRoomGridViewItemLayout tempView = (TalkRoomGridViewItemLayout)inflater.inflate(R.layout.item_evaluate, null);
        int exactWidth = View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY);
        // A size of 0 with UNSPECIFIED lets each cell take whatever height its content needs.
        int widthHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for(int i=0;i<roles.size();i++) {
            ActivityTalkRoomDialog.RoleInfo role = roles.get(i);
            GroupMessageItem item = messages.get(i);
            tempView.setPosition(i);
            tempView.bindRoleItem(role, item);
            tempView.requestLayout();
            tempView.measure(exactWidth, widthHeight);
        }
    }

    @Override
    public int getCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null, rather than throwing, for a null list or an index at or past its end.
        return (messages == null || i >= messages.size() ) ? null : messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call, so convertView is not reused. The null parent
        // means no parent layout params are applied.
        convertView = inflater.inflate(R.layout.item_evaluate, null);
        ImageView avatarView = (ImageView)convertView.findViewById(R.id.userAvatarImageView);
        TextView userNameView = (TextView)convertView.findViewById(R.id.userNameTextView);
        TextView roleNameView = (TextView)convertView.findViewById(R.id.roleNameTextView);

        ((TalkRoomGridViewItemLayout) convertView).setPosition(i);

        // The row count comes from messages, so cells beyond the role list keep their inflated
        // defaults.
        if(roles.size() > i) {
            ActivityTalkRoomDialog.RoleInfo role = roles.get(i);
            ((ActivityTalkRoomDialog)context).loadRoleAvatar(avatarView, role);
            // The user name is followed by " 饰", e.g. X renders as "X 饰".
            userNameView.setText(messages.get(i).userName + " 饰");
            roleNameView .setText(role.name);
        }
        return convertView;
    }
}
