/*
 * Binds a list of cast entries, each pairing a role with an optional group message, into rows
 * showing an avatar, a player name, a role name and, for other users, follow and change-player
 * buttons. Callers fill the backing list through a constructor or replaceCasts, may cap the row
 * count with setMaxCount and hide the change-player button with setShowChangePlayer, then notify
 * the adapter themselves. Button taps go from the view holder to the CastActionListener with the
 * tapped position and its CastInfo. When no listener is set, taps do nothing.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.model.CastInfo;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.Role;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.zzplay.ui.widget.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CastListAdapter extends RecyclerView.Adapter<CastListAdapter.CastViewHolder> {
    /**
     * Receives button taps from rows; both methods get the adapter position at tap time and the
     * CastInfo held at that index.
     */
    public interface CastActionListener {
        void onChangePlayer(int position, CastInfo castInfo);

        void onFollowClick(int position, CastInfo castInfo);
    }

    private Context          context;
    private List<CastInfo>   castList;
    private CastActionListener actionListener;
    /**
     * Read only at bind time, so a change shows only on rows bound afterwards.
     */
    private boolean showChangePlayer = true;
    private int              maxCount        = -1;//无限

    public CastListAdapter(Context context, List<CastInfo> castList) {
        this.context = context;
        this.castList = castList;
        this.maxCount = -1;
    }

    public CastListAdapter(Context context, CastActionListener actionListener, List<CastInfo> castList) {
        this(context, castList);
        this.actionListener = actionListener;
    }

    @Override
    public void onBindViewHolder(CastViewHolder holder, int position) {
        if (holder == null) return;

        GroupMessageItem message = castList.get(position).message;
        Role role = castList.get(position).role;
        // The avatar is read only from the local cache. An empty or uncached URL falls back to the
        // default drawable, and each bind sets one or the other, so a recycled row never keeps an
        // older avatar.
        if (!TextUtils.isEmpty(role.avatarUrl) && PlayPresenter.isFileCached(role.avatarUrl)) {
            String bitmapPath = PlayPresenter.getCachePath(role.avatarUrl);
            File bitmapFile = new File(bitmapPath);
            Bitmap bm = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
            holder.avatarView.setImageBitmap(bm);
        } else {
            holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
        }

        CastInfo info = castList.get(position);
        String name = castList.get(position).name;

        // A hidden cast shows only the bare role name. Otherwise the player name is shown and the
        // role name gets a prefix. Visibility is set in both branches because holders are
        // recycled.
        if (info.hidden) {
            holder.userNameView.setVisibility(View.GONE);
            holder.roleNameView.setText(role.name);
        } else {
            holder.userNameView.setVisibility(View.VISIBLE);
            holder.userNameView.setText(info.name);
            holder.roleNameView.setText(String.format("饰 %s", role.name));
        }

        // Buttons appear only for casts tied to a message from someone other than the current
        // user; a null message or the user's own entry hides both. The selected flag picks the
        // follow button's label and colour: gray when selected, the main colour otherwise.
        if (message != null && message.userId !=
                PresenterHolder.getPresenter().getUserNumber()) {
            holder.followButton.setVisibility(View.VISIBLE);
            if (castList.get(position).selected) {
                holder.followButton.setText("取关");
                holder.followButton.setTextColor(context.getResources().getColor(R.color
                        .zzplay_text_color_gray));
            } else {
                holder.followButton.setText("关注");
                holder.followButton.setTextColor(context.getResources().getColor(R.color
                        .zzplay_main_color));
            }

            if (showChangePlayer) {
                holder.changePlayerButton.setVisibility(View.VISIBLE);
            } else {
                holder.changePlayerButton.setVisibility(View.GONE);
            }
        } else {
            holder.followButton.setVisibility(View.GONE);
            holder.changePlayerButton.setVisibility(View.GONE);
        }
    }

    @Override
    public CastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CastViewHolder(LayoutInflater.from(context).inflate(R.layout
                .item_play_room_cast_item, parent, false));
    }

    /**
     * Empties the held list in place, or creates one if none exists, then copies the new entries
     * in. It does not notify, so the caller must call notifyDataSetChanged or similar afterwards.
     */
    public void replaceCasts(List<CastInfo> castList) {
        if (this.castList != null) {
            this.castList.clear();
        } else {
            this.castList = new ArrayList<>();
        }

        this.castList.addAll(castList);
    }

    public void setActionListener(CastActionListener l) {
        this.actionListener = l;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setShowChangePlayer(boolean showChangePlayer) {
        this.showChangePlayer = showChangePlayer;
    }

    @Override
    public int getItemCount() {
        int count = castList != null ? castList.size() : 0;
        // A non-negative maxCount caps the rows: 8 casts with maxCount 3 give 3 rows, and maxCount
        // 0 gives none. The default of -1 shows them all.
        if (maxCount >= 0) {
            count = Math.min(maxCount, count);
        }
        return count;
    }

    /**
     * Looks up its views once and routes both button taps through one onClick keyed on the view
     * id.
     */
    class CastViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public CircleImageView avatarView;
        public TextView userNameView;
        public TextView roleNameView;
        public TextView changePlayerButton;
        public TextView followButton;

        public CastViewHolder(View view) {
            super(view);
            avatarView = (CircleImageView) view.findViewById(R.id.roleAvatarImageView);
            userNameView = (TextView) view.findViewById(R.id.userNameTextView);
            roleNameView = (TextView) view.findViewById(R.id.roleNameTextView);
            followButton = (TextView) view.findViewById(R.id.followOrUnFollow);
            changePlayerButton = (TextView) view.findViewById(R.id.changePlayer);

            followButton.setOnClickListener(this);
            changePlayerButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.followOrUnFollow: {
                    if (actionListener != null) {
                        // getAdapterPosition can be -1 when the holder has no bound position, and
                        // the list may have changed since binding, so the index is range-checked
                        // before reading.
                        int curPos = getAdapterPosition();
                        if (curPos >= 0 && curPos < castList.size()) {
                            actionListener.onFollowClick(curPos, castList.get(curPos));
                        }
                    }
                    break;
                }

                case R.id.changePlayer: {
                    if (actionListener != null) {
                        int curPos = getAdapterPosition();
                        if (curPos >= 0 && curPos < castList.size()) {
                            actionListener.onChangePlayer(curPos, castList.get(curPos));
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }
}
