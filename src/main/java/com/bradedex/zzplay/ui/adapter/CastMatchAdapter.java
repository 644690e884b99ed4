/*
 * Binds cast entries to rows that show a user name, a role name with its avatar, and follow and
 * change buttons. Which buttons show depends on the current user, the excluded users and an
 * optional role filter. setExpectedRoles, setExcludedUsers and setShowPlayVoiceHint only change
 * fields that the next bind reads, and they do not notify, so rows already bound keep their look
 * until they are rebound. Clicks on a row's avatar, voice group, buttons or body are routed by
 * view id to one CastActionListener, which gets the row's position and CastInfo. A selected
 * position can also be stored and reset, with -1 meaning none.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.model.CastInfo;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.Role;
import com.bradedex.zzplay.ui.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CastMatchAdapter extends RecyclerView.Adapter<CastMatchAdapter.CastViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so clearCasts and setCasts also empty the list
     * that was passed to the constructor.
     */
    private List<CastInfo> casts;

    private Context context;

    /**
     * When false, every row with a message from another user hides the change button; the follow
     * button does not depend on it.
     */
    private boolean supportFollow = true;

    /**
     * With the filter on, rows whose role index is not in expectedRoleIndexes show an empty user
     * name, and every row hides both buttons.
     */
    private boolean roleFilterEnabled = false;
    private List<Integer> expectedRoleIndexes = new ArrayList<>();

    /**
     * User ids whose rows hide the change button; the follow button still shows for them.
     */
    private List<Integer> excludedUserIds = new ArrayList<>();

    /**
     * Read on each bind to show or hide playUserVoiceGroup.
     */
    private boolean showPlayVoiceHint = true;

    public CastMatchAdapter(Context context, List<CastInfo> castList) {
        this.context = context;
        this.casts = castList;
    }

    /**
     * Empties the list in place and redraws; with a null list only the redraw happens, and the
     * count is zero.
     */
    public void clearCasts() {
        if (casts != null) {
            casts.clear();
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        resetSelection();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(CastViewHolder holder, int position) {
        if (holder == null) {
            return;
        }

        // Rows without a role clear the holder's views and return early, so a recycled holder
        // shows nothing from the previous row. Both branches read the same userName.
        Role role = casts.get(position).role;
        GroupMessageItem message = casts.get(position).message;
        String userName;
        if (message == null) {
            if (role == null) {
                clearHolder(holder);
                return;
            }
            userName = casts.get(position).name;
        }
        else {
            if (role == null) {
                clearHolder(holder);
                return;
            }
            userName = casts.get(position).name;
        }

        // Example: with expected indexes [0, 2], a row whose role index is 1 gets an empty user
        // name and a row with index 2 keeps it. Both buttons are hidden in either case, so
        // filtered lists never offer follow or change.
        if (roleFilterEnabled) {
            if (expectedRoleIndexes.contains(role.roleIdx)) {
            }
            else {
                userName = "";
            }

            holder.changeButton.setVisibility(View.GONE);
            holder.followButton.setVisibility(View.GONE);
        }
        else {
            // Follow and change can appear only on rows backed by a message from another user; the
            // current user's own row and rows without a message hide both.
            if ((message != null) && (message.userId != PresenterHolder.getPresenter().getUserNumber())){
                holder.followButton.setVisibility(View.VISIBLE);
                // The row's selected flag picks the label and color: gray text with one label when
                // selected, main-color text with the other label otherwise.
                if (casts.get(position).selected) {
                    holder.followButton.setText("取关");
                    holder.followButton.setTextColor(context.getResources().getColor(R.color.zzplay_text_color_gray));
                } else {
                    holder.followButton.setText("关注");
                    holder.followButton.setTextColor(context.getResources().getColor(R.color.zzplay_main_color));
                }

                if (supportFollow == false
                        || excludedUserIds.contains(message.userId)) {
                    holder.changeButton.setVisibility(View.GONE);
                } else {
                    holder.changeButton.setVisibility(View.VISIBLE);
                }
            } else {
                holder.followButton.setVisibility(View.GONE);
                holder.changeButton.setVisibility(View.GONE);
            }
        }

        // hidden rows show the bare role name with no user. Other rows prefix the role with "饰".
        if (casts.get(position).hidden) {
            holder.userName.setVisibility(View.GONE);
            holder.roleName.setText(role.name);
        }
        else {
            holder.userName.setVisibility(View.VISIBLE);
            holder.userName.setText(userName);
            holder.roleName.setText(String.format("饰 %s", role.name));
        }

        // The avatar and voice hint are applied to every row that has a role, whatever the filter
        // or hidden state.
        holder.bindAvatar(role);
        holder.playUserVoiceGroup.setVisibility(showPlayVoiceHint ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets the texts, buttons and avatar of a row with no role; the voice group's visibility is
     * left as it was.
     */
    private void clearHolder(CastViewHolder holder) {
        holder.userName.setText("");
        holder.roleName.setText("");
        holder.followButton.setVisibility(View.GONE);
        holder.changeButton.setVisibility(View.GONE);
        holder.avatarImage.setImageResource(R.drawable.ic_default_avatar);
    }

    @Override
    public CastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the row the parent's layout params,
        // and the RecyclerView attaches it itself.
        CastViewHolder holder = new CastViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_play_room_role_match_result, parent, false));
        return holder;
    }


    /**
     * -1 means no selection; only selectPosition sets another value, and only for an index below
     * getItemCount.
     */
    private int selectedPosition = -1;

    public void resetSelection() {
        selectedPosition = -1;
    }

    /**
     * A null or empty argument returns without touching the current rows, so it cannot empty the
     * adapter; clearCasts does that. Unlike clearCasts, this does not notify the RecyclerView.
     */
    public void setCasts(List<CastInfo> castList) {
        if ( (castList == null) || (castList.isEmpty()) ) {
            return;
        }
        if (this.casts != null) {
            this.casts.clear();
        }
        else {
            this.casts = new ArrayList<>();
        }
        this.casts.addAll(castList);
    }

    public  void  setListener(CastActionListener callback) {
        this.listener = callback;
    }

    /**
     * Copies the indexes into the adapter's own list. Passing null or an empty list with enable
     * true leaves the filter empty, so every row's user name is blanked.
     */
    public void setExpectedRoles(boolean enable, List<Integer> expectRoleIdxs) {
        this.roleFilterEnabled = enable;
        expectedRoleIndexes.clear();
        if ( (expectRoleIdxs != null) && (expectRoleIdxs.size() > 0) ) {
            expectedRoleIndexes.addAll(expectRoleIdxs);
        }
    }

    public void setShowPlayVoiceHint(boolean showPlayVoiceHint) {
        this.showPlayVoiceHint = showPlayVoiceHint;
    }

    /**
     * Copies the ids into the adapter's own list; null or empty leaves no user excluded.
     */
    public void setExcludedUsers(boolean support, List<Integer> excludeUserIdList) {
        supportFollow = support;

        excludedUserIds.clear();
        if ( (excludeUserIdList != null) && (excludeUserIdList.size() > 0) ) {
            excludedUserIds.addAll(excludeUserIdList);
        }
    }

    /**
     * Out-of-range positions, and any position while the list is empty, leave the previous
     * selection in place.
     */
    public void selectPosition(int position) {
        if ( (position < 0) || (position >= getItemCount())) {
            return;
        }

        clearSelection();
        selectedPosition = position;
    }

    @Override
    public int getItemCount() {
        return casts != null ? casts.size() : 0;
    }

    /**
     * An inner class, so it reads the adapter's listener, casts and roleFilterEnabled as they are
     * at click time.
     */
    class CastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public RelativeLayout avatarGroup;
        public CircleImageView avatarImage;
        public LinearLayout playUserVoiceGroup;
        public TextView followButton;
        public TextView changeButton;

        public TextView roleName;
        public TextView userName;

        public ProgressWheel voiceProgress;

        public CastViewHolder(View itemView) {
            super(itemView);
            avatarGroup = (RelativeLayout) itemView.findViewById(R.id.roleAvatarGroup);
            avatarImage = (CircleImageView) itemView.findViewById(R.id.roleAvatarImageView);
            playUserVoiceGroup = (LinearLayout) itemView.findViewById(R.id.playUserVoiceGroup);
            userName = (TextView) itemView.findViewById(R.id.userNameTextView);
            roleName = (TextView) itemView.findViewById(R.id.roleNameTextView);
            followButton = (TextView) itemView.findViewById(R.id.followOrUnFollow);
            changeButton = (TextView) itemView.findViewById(R.id.changePlayer);

            voiceProgress = (ProgressWheel) itemView.findViewById(R.id.playRecord_ProgressWheel);
            // The wheel starts hidden; only showVoiceProgress shows it.
            voiceProgress.setVisibility(View.GONE);

            avatarGroup.setOnClickListener(this);
            playUserVoiceGroup.setOnClickListener(this);

            followButton.setOnClickListener(this);
            changeButton.setOnClickListener(this);

            itemView.setOnClickListener(this);
        }

        /**
         * Does nothing unless the wheel is visible, so it can be called on a row that is not
         * playing.
         */
        public void stopVoiceProgress() {
            if ( (voiceProgress != null) && (voiceProgress.getVisibility() == View.VISIBLE) ) {
                voiceProgress.stopSpinning();
                voiceProgress.setVisibility(View.GONE);
            }
        }

        public void bindAvatar(Role role) {
            AvatarHelper.loadImageByName(avatarImage
                    , role.avatarUrl
                    , ""
                    , R.drawable.ic_default_avatar);
        }

        /**
         * A zero or negative duration leaves the wheel untouched, which also avoids dividing by
         * zero. Example: duration 4000 and position 1000 give an instant progress of 0.25 and a
         * spin speed of 1000/4000 = 0.25, and then the target progress is set to 1.0f.
         */
        public void showVoiceProgress(int voiceDuration, int currentPosition) {
            if ( (voiceProgress != null) && (voiceDuration > 0) ) {
                voiceProgress.setVisibility(View.VISIBLE);
                voiceProgress.spin();
                voiceProgress.setInstantProgress(currentPosition * 1.0f / voiceDuration);
                voiceProgress.setSpinSpeed(1000.0f/(float) voiceDuration);
                voiceProgress.setProgress(1.0f);
            }
        }

        @Override
        public void onClick(View v) {
            // Each branch reads the adapter position at click time and checks it against casts,
            // because getAdapterPosition returns NO_POSITION (-1) while an update is pending and
            // the list may have shrunk since binding.
            int id = v.getId();

            if (id == R.id.changePlayer) {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if ((position >= 0) && (position < casts.size())) {
                        listener.onChangeClick(position, casts.get(position));
                    }
                }
            }
            else if (id == R.id.followOrUnFollow) {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if ((position >= 0) && (position < casts.size())) {
                        listener.onFollowClick(position, casts.get(position));
                    }
                }
            }
            else if (listener != null) {
                int position = getAdapterPosition();
                if ( (position >= 0) && (position < casts.size()) ) {
                    listener.onCastClick(position, casts.get(position), roleFilterEnabled);
                }
            }
        }
    }


    public interface CastActionListener {
        void onCastClick(int position, CastInfo cast, boolean roleFilterEnabled);

        void onFollowClick(int position, CastInfo cast);

        void onChangeClick(int position, CastInfo cast);
    }


    /**
     * Null until setListener is called; clicks are ignored while it is null.
     */
    private CastActionListener listener;
}
