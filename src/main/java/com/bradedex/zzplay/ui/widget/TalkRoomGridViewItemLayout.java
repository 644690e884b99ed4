/*
 * Makes each item in a grid row as tall as the tallest item measured in that row so far. The row
 * heights, column count and context are static, so all instances share one table. setupGrid must
 * run before items are measured, setPosition must give each item its index, and getTotalHeight
 * sums the rows for the grid.
 */
package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.ActivityTalkRoomDialog;

public class TalkRoomGridViewItemLayout extends LinearLayout {
    private static Context context;
    private static int columnCount;
    private static int itemHeights[];
    private int position;

    public TalkRoomGridViewItemLayout(Context context) {
        super(context);
    }

    public static void setupGrid(Context context, int columnCount, int itemCounts) {
        TalkRoomGridViewItemLayout.context = context;
        // With no items, the row heights are cleared and the column count is kept; the context is
        // always replaced.
        if (itemCounts > 0) {
            TalkRoomGridViewItemLayout.columnCount = columnCount;
            // The row count rounds up, e.g. 7 items in 3 columns give 6/3+1 = 3 rows.
            TalkRoomGridViewItemLayout.itemHeights = new int[(itemCounts-1)/columnCount + 1];
        } else {
            TalkRoomGridViewItemLayout.itemHeights = null;
        }
    }

    public static int getTotalHeight() {
        int totalHeight = 0;
        if (TalkRoomGridViewItemLayout.itemHeights != null && TalkRoomGridViewItemLayout.context != null) {
            for (int i = 0; i < TalkRoomGridViewItemLayout.itemHeights.length; i++) {
                // Spacing is added between rows only, e.g. rows of 100, 120 and 80 with spacing 10
                // total 320.
                if (i > 0)
                    totalHeight += (int) TalkRoomGridViewItemLayout.context.getResources().getDimension(R.dimen.evaluate_grid_view_vertical_spacing);
                totalHeight += TalkRoomGridViewItemLayout.itemHeights[i];
            }
            return totalHeight;
        } else {
            return 0;
        }
    }

    public void bindRoleItem(ActivityTalkRoomDialog.RoleInfo roleInfo, GroupMessageItem item)  {
        ImageView avatarImageView = (ImageView) this.findViewById(R.id.userAvatarImageView);
        TextView userNameTextView = (TextView) this.findViewById(R.id.userNameTextView);
        TextView roleNameTextView = (TextView) this.findViewById(R.id.roleNameTextView);

        // When the avatar name resolves to no drawable, none of the three views is updated, so
        // they keep whatever they showed before.
        if (AppUtil.getDrawableResId(roleInfo.avatarName) > 0) {
            avatarImageView.setImageResource(AppUtil.getDrawableResId(roleInfo.avatarName));
            userNameTextView.setText(item.userName +" 饰");
            roleNameTextView.setText(roleInfo.name);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 计算同一行内，最高 item 的高度
        if (TalkRoomGridViewItemLayout.columnCount > 1 && TalkRoomGridViewItemLayout.itemHeights != null) {
            // Single-column grids skip this block; otherwise an item measured before a taller one
            // in its row keeps the shorter height until it is measured again, since the table only
            // grows.
            int itemRow = position / TalkRoomGridViewItemLayout.columnCount;
            int itemHeight = getMeasuredHeight();
            if (itemHeight > TalkRoomGridViewItemLayout.itemHeights[itemRow])
                TalkRoomGridViewItemLayout.itemHeights[itemRow] = itemHeight;
            setMeasuredDimension(getMeasuredWidth(), TalkRoomGridViewItemLayout.itemHeights[itemRow]);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public TalkRoomGridViewItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
