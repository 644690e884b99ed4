/*
 * Builds one row per person: an optional leading recommend row, then one row per cast, with
 * adapter positions shifted by recommendRows() to index casts. Every row inflates the same play
 * room cast layout, hides its follow and recast buttons, and binds an avatar resource picked from
 * user id and gender, a name and a role text.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.CastInfo;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.ui.widget.CircleImageView;

import java.util.List;

/**
 * The people behind a shared video, as listed under it in the feed: the user who recommended it,
 * if any, then each cast with the role played. Rows show the user's avatar and name.
 */
public class ShareUserAdapter extends RecyclerView.Adapter<ShareUserAdapter.UserViewHolder> {

    private final Context context;
    /**
     * May be null, which drops the leading recommend row.
     */
    private final GroupMessageItem recommendUser;
    /**
     * May be null, which counts as no cast rows.
     */
    private final List<CastInfo> casts;

    public ShareUserAdapter(Context context, GroupMessageItem recommendUser, List<CastInfo> casts) {
        this.context = context;
        this.recommendUser = recommendUser;
        this.casts = casts;
    }

    /**
     * The offset between adapter position and cast index: with a recommender, position 1 reads
     * casts.get(0).
     */
    private int recommendRows() {
        return recommendUser != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // For example, a recommender plus 3 casts gives 4 rows, and no recommender with null casts
        // gives 0.
        return recommendRows() + (casts != null ? casts.size() : 0);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows share one view type and layout, so any holder can bind either kind of row.
        return new UserViewHolder(LayoutInflater.from(context).inflate(R.layout.item_play_room_cast_item, parent, false));
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        if (position < recommendRows()) {
            holder.avatarView.setImageResource(AvatarHelper.getAvatarResForUser(recommendUser.userId, recommendUser.gender));
            holder.userNameView.setText(recommendUser.userName);
            holder.roleNameView.setText("推荐");
            return;
        }
        CastInfo cast = casts.get(position - recommendRows());
        holder.avatarView.setImageResource(AvatarHelper.getAvatarResForUser(cast.getUserId(), cast.getGender()));
        // A hidden cast shows its role name in the name slot and no role text.
        if (cast.hidden) {
            holder.userNameView.setText(cast.getRoleName());
            // Cleared explicitly because a recycled holder would otherwise keep the previous row's
            // role text.
            holder.roleNameView.setText("");
        } else {
            holder.userNameView.setText(cast.getName());
            holder.roleNameView.setText(String.format("饰 %s", cast.getRoleName()));
        }
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatarView;
        final TextView userNameView;
        final TextView roleNameView;

        UserViewHolder(View view) {
            super(view);
            avatarView = (CircleImageView) view.findViewById(R.id.roleAvatarImageView);
            userNameView = (TextView) view.findViewById(R.id.userNameTextView);
            roleNameView = (TextView) view.findViewById(R.id.roleNameTextView);
            // The row only lists people; following and recasting belong to the play room.
            view.findViewById(R.id.followOrUnFollow).setVisibility(View.GONE);
            view.findViewById(R.id.changePlayer).setVisibility(View.GONE);
        }
    }
}
