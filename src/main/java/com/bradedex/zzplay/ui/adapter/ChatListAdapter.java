/*
 * Shows a group chat in a RecyclerView, turning each GroupMessageItem into a text or voice bubble.
 * A bubble uses the sent or received layout depending on whether its sender id matches the user
 * number read at construction. getItemViewType picks the layout, onCreateViewHolder inflates it
 * into one of the two nested holders, and onBindViewHolder fills in the avatar, the name and
 * either the text or the voice duration, sizing voice bubbles by their length. The adapter edits
 * the list it was given in place, drops duplicates by msgId when adding, and notifies RecyclerView
 * of each change. One selected position drives the voice animation, and holders forward avatar,
 * name and content clicks to the listener.
 */
package com.bradedex.zzplay.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.GifView;

import java.util.ArrayList;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types travel as these ordinals, so getItemViewType and onCreateViewHolder must both
     * compare by ordinal for a type to reach its layout.
     */
    public enum VIEW_TYPE {
        TEXT_RECEIVE, TEXT_SEND, VOICE_RECEIVE, VOICE_SEND, IMAGE_RECEIVE, IMAGE_SEND
    }

    /**
     * getMessageType only produces the TEXT and VOICE ordinals from this enum.
     */
    public enum MSG_TYPE {
        TEXT, VOICE, IMAGE
    }

    private LayoutInflater inflater;
    /**
     * Starts at 300 and is only replaced by a positive value through setMaxCount.
     */
    private int maxCount = 300;
    private static final int MAX_DURATION_SECONDS = 60;
    /**
     * Read once in the constructor; a message whose userId equals it is drawn with a send layout.
     */
    private int selfUserId = -1;
    private Context context;
    private ArrayList<GroupMessageItem> messages;
    // While frozen, messages are neither added nor removed and every row uses a voice layout
    private boolean frozen = false;
    private OnMessageActionListener itemClickListener;
    /**
     * A sender's avatar is picked by userId modulo the array length, so the same sender gets the
     * same picture on every row.
     */
    private static final int[] FEMALE_AVATARS = {
            R.drawable.v1_user_avatar_female_1,
            R.drawable.v1_user_avatar_female_2,
            R.drawable.v1_user_avatar_female_3,
            R.drawable.v1_user_avatar_female_4,
            R.drawable.v1_user_avatar_female_5,
            R.drawable.v1_user_avatar_female_6,
            R.drawable.v1_user_avatar_female_7,
            R.drawable.v1_user_avatar_female_8,
            R.drawable.v1_user_avatar_female_9,
            R.drawable.v1_user_avatar_female_10
    };
    private static final int[] MALE_AVATARS = {
            R.drawable.v1_user_avatar_male_1,
            R.drawable.v1_user_avatar_male_2,
            R.drawable.v1_user_avatar_male_3,
            R.drawable.v1_user_avatar_male_4,
            R.drawable.v1_user_avatar_male_5,
            R.drawable.v1_user_avatar_male_6,
            R.drawable.v1_user_avatar_male_7,
            R.drawable.v1_user_avatar_male_8,
            R.drawable.v1_user_avatar_male_9,
            R.drawable.v1_user_avatar_male_10
    };

    /**
     * Every system user gets this single avatar, whatever the gender field says.
     */
    private static final int[] TEACHER_AVATARS = {
            R.drawable.v1_teacher_avatar_female_9
    };

    // Top margin applied to the first item only
    private int topMargin = 0;

    /**
     * -1 means no row is selected; only the bound row at this index plays its voice animation.
     */
    private int selectedPosition = -1;

    /**
     * The list is kept by reference, so later adds and removes also change the caller's list.
     */
    public ChatListAdapter(Context context, ArrayList<GroupMessageItem> msgItems) {
        this.context = context;
        this.messages = msgItems;
        inflater = LayoutInflater.from(context);
        selfUserId = PresenterHolder.getPresenter().getUserNumber();
    }

    /**
     * Usable width is the screen minus a reserved dimension, split into 60 one-second steps. For
     * example, with 650 px usable, integer division gives 10 px per second, so a 12 s clip is min
     * + 120 px, while a 90 s clip would be min + 900 and is capped at min + 650.
     */
    private int getBubbleWidth(int duration) {

        // The cast requires the adapter's context to be an Activity; any other Context throws
        // ClassCastException here.
        int screen_width = (int) (AppUtil.getScreenWidth((Activity) context) - context.getResources().getDimension(R.dimen.chat_bubble_cannot_use_width));
        int bubble_min_length = (int) context.getResources().getDimension(R.dimen.chat_bubble_min_length);
        int bubble_length = bubble_min_length + duration * (screen_width / MAX_DURATION_SECONDS);

        return Math.min(bubble_length, bubble_min_length + screen_width);
    }

    /**
     * Example: a non-system sender with gender 1 and userId 23 gets index 23 % 10 = 3, the fourth
     * male drawable.
     */
    private int getAvatarResource(int position) {
        GroupMessageItem message = messages.get(position);
        int resId;
        if (isTeacherMessage(position)) {
            resId = TEACHER_AVATARS[0];
        } else {
            // Only gender 1 selects the male set; every other value, 0 included, falls to the
            // female set.
            if (message.gender == 1) {
                resId = MALE_AVATARS[message.userId % MALE_AVATARS.length];
            } else {
                resId = FEMALE_AVATARS[message.userId % FEMALE_AVATARS.length];
            }
        }
        return resId;
    }

    private int getMessageType(int position) {
        int type;
        GroupMessageItem message = getMessage(position);
        // A zero voice length marks a text message; any nonzero length marks a voice message.
        if (message.voiceLength == 0) {
            type = MSG_TYPE.TEXT.ordinal();
        } else {
            type = MSG_TYPE.VOICE.ordinal();
        }
        return type;
    }

    private boolean isSelf(int position) {
        // This comparison alone decides the send layout, so it only works if selfUserId was a real
        // user number at construction.
        if (messages.get(position).userId == selfUserId) {
            return true;
        }

        return false;
    }

    private boolean isTeacherMessage(int position) {
        return AppUtil.isSystemUser(messages.get(position).userId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE.TEXT_RECEIVE.ordinal()) {
            return new TextMessageHolder(inflater.inflate(R.layout.item_chat_text_receive, parent, false), itemClickListener);
        } else if (viewType == VIEW_TYPE.TEXT_SEND.ordinal()) {
            return new TextMessageHolder(inflater.inflate(R.layout.item_chat_text_send, parent, false), itemClickListener);
        } else if (viewType == VIEW_TYPE.VOICE_RECEIVE.ordinal()) {
            return new VoiceMessageHolder(inflater.inflate(R.layout.item_chat_voice_receive, parent, false), itemClickListener);
        } else if (viewType == VIEW_TYPE.VOICE_SEND.ordinal()) {
            return new VoiceMessageHolder(inflater.inflate(R.layout.item_chat_voice_send, parent, false), itemClickListener);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (frozen) {
            // While frozen, system-user rows take the send-side layout and all others the receive
            // side, regardless of who actually sent them.
            return isTeacherMessage(position) ? VIEW_TYPE.VOICE_SEND.ordinal() : VIEW_TYPE.VOICE_RECEIVE.ordinal();
        }

        int type = getMessageType(position);
        if (type == MSG_TYPE.TEXT.ordinal()) {
            return isSelf(position) ? VIEW_TYPE.TEXT_SEND.ordinal() : VIEW_TYPE.TEXT_RECEIVE.ordinal();
        } else if (type == MSG_TYPE.VOICE.ordinal()) {
            return isSelf(position) ? VIEW_TYPE.VOICE_SEND.ordinal() : VIEW_TYPE.VOICE_RECEIVE.ordinal();
        } else if (type == MSG_TYPE.IMAGE.ordinal()) {
            return isSelf(position) ? VIEW_TYPE.IMAGE_SEND.ordinal() : VIEW_TYPE.IMAGE_RECEIVE.ordinal();
        } else {
            return isSelf(position) ? VIEW_TYPE.VOICE_SEND.ordinal() : VIEW_TYPE.VOICE_RECEIVE.ordinal();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VoiceMessageHolder) {
            VoiceMessageHolder viewHolder = (VoiceMessageHolder) holder;
            // The margin is set on every bind, not just for position 0, so a recycled holder that
            // last showed the first row loses its extra margin.
            viewHolder.setTopMargin(position == 0 ? topMargin : 0);

            GroupMessageItem message = messages.get(position);
            int avatarRes = getAvatarResource(position);
            viewHolder.avatarView.setImageResource(avatarRes);
            viewHolder.userNameView.setText(message.userName);
            // The duration is shown as whole seconds followed by a double-prime mark, for example
            // 12″.
            viewHolder.durationView.setText(String.format("%d″", message.voiceLength));
            // The same voiceLength that labels the bubble also sets its width through
            // getBubbleWidth.
            viewHolder.setBubbleWidth(getBubbleWidth(message.voiceLength));

            // Non-selected rows are explicitly stopped and rewound, so a recycled holder that was
            // animating for an earlier selection does not keep playing.
            if (position == selectedPosition) {
                viewHolder.startVoiceAnimation();
            } else {
                viewHolder.stopVoiceAnimation();
            }
        } else if (holder instanceof TextMessageHolder) {
            TextMessageHolder viewHolder = (TextMessageHolder) holder;
            viewHolder.setTopMargin(position == 0 ? topMargin : 0);

            GroupMessageItem message = messages.get(position);
            int avatarRes = getAvatarResource(position);
            viewHolder.avatarView.setImageResource(avatarRes);
            viewHolder.userNameView.setText(message.userName);
            viewHolder.messageView.setText(message.messageText);
        }
    }

    public void addMessage(GroupMessageItem msg) {
        if (frozen) {
            return;
        }

        // A message whose msgId is already present is dropped silently, without any notification.
        if (msg == null || messages == null || containsMessage(msg)) {
            return;
        }

        if (msg != null && messages != null) {
            messages.add(msg);
            // The message is appended at the end, so its index is the new last position.
            notifyItemInserted(messages.size() - 1);
        }
    }

    /**
     * Example: with 5 messages and a batch of 3 where one msgId already exists, start is 5 and
     * added is 2, giving one range insert at 5 with count 2.
     */
    public void addMessages(ArrayList<GroupMessageItem> msgList) {
        if (frozen || msgList == null || msgList.isEmpty()) {
            return;
        }

        int start = messages.size();
        for (GroupMessageItem item : msgList) {
            // containsMessage checks the adapter list, which already holds the items added earlier
            // in this loop, so duplicates inside msgList itself are skipped too.
            if (item != null && !containsMessage(item)) {
                messages.add(item);
            }
        }
        int added = messages.size() - start;
        if (added > 0) {
            notifyItemRangeInserted(start, added);
        }
    }

    public void refreshSelection() {
        if (messages == null) {
            return;
        }

        int oldPosition = selectedPosition;
        // Clearing the index before notifying makes the old row rebind with selectedPosition -1,
        // which takes the stopVoiceAnimation branch.
        clearSelection();
        if (oldPosition >= 0 && oldPosition < messages.size()) {
            notifyItemChanged(oldPosition);
        }
    }

    public void removeMessage(GroupMessageItem msg) {
        if (frozen) {
            return;
        }

        if (msg != null && messages != null) {
            // indexOf and remove both match the first element by equals, so pos is the index that
            // remove actually takes out.
            int pos = messages.indexOf(msg);
            if (pos >= 0 && pos < messages.size()) {
                messages.remove(msg);
                notifyItemRemoved(pos);
            }
        }
    }

    /**
     * Each item goes through removeMessage, so a frozen adapter removes nothing and every removal
     * sends its own notification.
     */
    public void removeMessages(ArrayList<GroupMessageItem> msgList) {
        if (msgList == null || msgList.isEmpty()) {
            return;
        }

        for (GroupMessageItem item : msgList) {
            removeMessage(item);
        }
    }

    /**
     * 刷新选中项
     */
    public void refreshSelectedItem() {
        if (messages == null) {
            return;
        }

        // selectPosition does not redraw the new row, so call this afterwards to rebind that row
        // and start its animation.
        if (selectedPosition >= 0 && selectedPosition < messages.size()) {
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Returns null past the end of the list or when no list is set.
     */
    public GroupMessageItem getMessage(int position) {
        if (messages != null && position < messages.size()) {
            return messages.get(position);
        }

        return null;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Scans from the newest end and compares only msgId with ==, so a recently appended duplicate
     * is found in a few steps. It expects a non-null list.
     */
    public boolean containsMessage(GroupMessageItem msg) {
        for (int i = messages.size() - 1; i >= 0; --i) {
            if (messages.get(i).msgId == msg.msgId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only resets the index; unlike refreshSelection, no row is redrawn.
     */
    public void clearSelection() {
        selectedPosition = -1;
    }

    /**
     * Replaces the list reference without copying; a null list makes getItemCount report 0. Every
     * row is redrawn.
     */
    public void setMessages(ArrayList<GroupMessageItem> msgItems) {
        this.messages = msgItems;
        notifyDataSetChanged();
    }

    public void setMaxCount(int maxCount) {
        // A zero or negative value is ignored and the previous count stays.
        if (maxCount > 0) {
            this.maxCount = maxCount;
        }
    }

    /**
     * Holders copy the listener when they are created, so a listener set later only reaches
     * holders inflated after this call.
     */
    public void setItemClickListener(OnMessageActionListener l) {
        this.itemClickListener = l;
    }

    /**
     * No notification is sent, so rows already on screen keep their layout until they are rebound.
     */
    public void setFrozen(boolean isFrozen) {
        this.frozen = isFrozen;
    }

    public void setTopMargin(int topMargin) {
        // The early return avoids a full redraw when nothing changes. Otherwise every row rebinds,
        // since the margin belongs on the first row only.
        if (topMargin == this.topMargin) {
            return;
        }

        this.topMargin = topMargin;

        notifyDataSetChanged();
    }

    public void selectPosition(int position) {
        // The old selection is redrawn and stopped before the new index is stored; the new row is
        // not redrawn here.
        refreshSelection();
        this.selectedPosition = position;
    }

    /**
     * Positions come from getAdapterPosition and can be RecyclerView.NO_POSITION (-1) when a
     * holder has no current adapter position.
     */
    public static interface OnMessageActionListener {
        public void onNameClick(RecyclerView.ViewHolder holder, int position);

        public void onAvatarClick(RecyclerView.ViewHolder holder, int position);

        public void onContentClick(RecyclerView.ViewHolder holder, int position);

        public void onContentLongClick(RecyclerView.ViewHolder holder, int position);
    }

    /**
     * Keeps the layout params objects taken at creation; setBubbleWidth and setTopMargin edit them
     * and set them back so the view lays out again.
     */
    public static class VoiceMessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView avatarView;
        public TextView userNameView, durationView;
        public GifView voiceSymbol;
        public LinearLayout contentGroup;
        public ProgressWheel sendProgress;
        private OnMessageActionListener listener;
        private RelativeLayout.LayoutParams contentParams;
        private RecyclerView.LayoutParams itemParams;

        public VoiceMessageHolder(View bubbleView, OnMessageActionListener l) {
            super(bubbleView);
            listener = l;
            avatarView = (ImageView) bubbleView.findViewById(R.id.userAvatar_ImageView);
            userNameView = (TextView) bubbleView.findViewById(R.id.userName_TextView);
            durationView = (TextView) bubbleView.findViewById(R.id.voiceDuration_TextView);
            voiceSymbol = (GifView) bubbleView.findViewById(R.id.voice_symbol_GifView);
            sendProgress = (ProgressWheel) bubbleView.findViewById(R.id.msgSendProgressWheel);
            contentGroup = (LinearLayout) bubbleView.findViewById(R.id.msgContentGroup);

            // The voice symbol starts paused and the send spinner hidden until the adapter or a
            // caller changes them.
            voiceSymbol.setPaused(true);
            sendProgress.setVisibility(View.GONE);
            avatarView.setOnClickListener(this);
            userNameView.setOnClickListener(this);
            contentGroup.setOnClickListener(this);
            contentGroup.setOnLongClickListener(this);
            // The cast requires msgContentGroup's parent in the voice layouts to be a
            // RelativeLayout.
            contentParams = (RelativeLayout.LayoutParams) contentGroup.getLayoutParams();
            // The item was inflated with the RecyclerView as parent, so its layout params are the
            // RecyclerView's own type.
            itemParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        }

        public void showSendProgress() {
            sendProgress.setVisibility(View.VISIBLE);
        }

        public void hideSendProgress() {
            sendProgress.setVisibility(View.GONE);
        }

        public void setBubbleWidth(int msgWidth) {
            contentParams.width = msgWidth;
            contentGroup.setLayoutParams(contentParams);
        }

        public void setTopMargin(int topMargin) {
            itemParams.topMargin = topMargin;
            itemView.setLayoutParams(itemParams);
        }

        public void stopVoiceAnimation() {
            // Rewinding to time 0 before pausing leaves the symbol resting on its first frame.
            voiceSymbol.setMovieTime(0);
            voiceSymbol.setPaused(true);
        }

        public void startVoiceAnimation() {
            // Rewinding to time 0 makes each bind of the selected row play from the start.
            voiceSymbol.setMovieTime(0);
            voiceSymbol.setPaused(false);
        }

        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }

            int position = getAdapterPosition();
            // Dispatch is by view id; any view without one of these ids is ignored.
            switch (v.getId()) {
                case R.id.userAvatar_ImageView:
                    listener.onAvatarClick(this, position);
                    break;
                case R.id.userName_TextView:
                    listener.onNameClick(this, position);
                    break;
                case R.id.msgContentGroup:
                    listener.onContentClick(this, position);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // With no listener the long press is not consumed, so the view's default handling
            // still runs.
            if (listener == null) {
                return false;
            }

            int position = getAdapterPosition();
            if (v.getId() == R.id.msgContentGroup) {
                listener.onContentLongClick(this, position);
            }
            // Returning true consumes the long press, so Android does not also fire a click on the
            // content group.
            return true;
        }
    }

    /**
     * Mirrors the voice holder but has no bubble sizing or animation; it uses the same view ids,
     * so one listener interface serves both holders.
     */
    public static class TextMessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView avatarView;
        public TextView userNameView, messageView;
        public ProgressWheel sendProgress;
        public LinearLayout contentGroup;
        private OnMessageActionListener listener;
        private RelativeLayout.LayoutParams contentParams;
        private RecyclerView.LayoutParams itemParams;

        public TextMessageHolder(View bubbleView, OnMessageActionListener l) {
            super(bubbleView);
            listener = l;
            avatarView = (ImageView) bubbleView.findViewById(R.id.userAvatar_ImageView);
            userNameView = (TextView) bubbleView.findViewById(R.id.userName_TextView);
            messageView = (TextView) bubbleView.findViewById(R.id.chatMessage_TextView);
            sendProgress = (ProgressWheel) bubbleView.findViewById(R.id.msgSendProgressWheel);
            contentGroup = (LinearLayout) bubbleView.findViewById(R.id.msgContentGroup);

            sendProgress.setVisibility(View.GONE);
            avatarView.setOnClickListener(this);
            userNameView.setOnClickListener(this);
            contentGroup.setOnClickListener(this);
            contentGroup.setOnLongClickListener(this);
            // The cast requires msgContentGroup's parent in the text layouts to be a
            // RelativeLayout.
            contentParams = (RelativeLayout.LayoutParams) contentGroup.getLayoutParams();
            itemParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        }

        public void setTopMargin(int topMargin) {
            // Edits the cached params and sets them back so a recycled row's margin actually
            // changes.
            itemParams.topMargin = topMargin;
            itemView.setLayoutParams(itemParams);
        }

        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }

            // The position is read at click time, not at bind time, so it reflects inserts and
            // removals made since the row was bound.
            int position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.userAvatar_ImageView:
                    listener.onAvatarClick(this, position);
                    break;
                case R.id.userName_TextView:
                    listener.onNameClick(this, position);
                    break;
                case R.id.msgContentGroup:
                    listener.onContentClick(this, position);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // With no listener the long press is not consumed.
            if (listener == null) {
                return false;
            }

            int position = getAdapterPosition();
            if (v.getId() == R.id.msgContentGroup) {
                listener.onContentLongClick(this, position);
            }
            // The long press is consumed, which also keeps a click from firing afterwards.
            return true;
        }
    }
}
