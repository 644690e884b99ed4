package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.Role;
import com.bradedex.player.tool.AvatarHelper;

/**
 * The play room's rating cell: the talk room's equal-height grid cell, bound to a script role and
 * the message of the user who dubbed it.
 */
public class GridViewItemLayout extends TalkRoomGridViewItemLayout {

    public GridViewItemLayout(Context context) {
        super(context);
    }

    public GridViewItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Shows what RoleEvaluateAdapter.getView shows, so a measured cell is as tall as the real one.
    public void bind(Role role, GroupMessageItem item) {
        ImageView avatarImageView = (ImageView) findViewById(R.id.avatarImageView);
        TextView userNameTextView = (TextView) findViewById(R.id.userNameTextView);
        TextView roleNameTextView = (TextView) findViewById(R.id.roleNameTextView);
        AvatarHelper.loadImageByName(avatarImageView, role.avatarUrl, role.avatarName, R.drawable.ic_default_avatar);
        userNameTextView.setText(item.userName);
        roleNameTextView.setText(String.format("饰 %s", role.name));
    }
}
