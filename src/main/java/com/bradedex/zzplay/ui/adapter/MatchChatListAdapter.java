/*
 * Feeds a RecyclerView with chat rows built from a list of MatchItem that the adapter keeps by
 * reference and changes in place through its add, insert, remove and update methods, each followed
 * by the matching notify call. Each position's row kind comes from the item: a duration of 0.0f
 * gives a text row and any other duration a voice row, while comparing userId with the presenter's
 * user number picks the send or the receive layout. Binding first fills the shared
 * MessageViewHolder views (top margin, avatar, image or furigana text, upload state), then the
 * voice-specific parts, which read playingPosition, voiceSymbolState and selectedPosition. Callers
 * set those through setPlayingPosition, showStandardVoiceSymbol, showPlayingVoiceSymbol and
 * selectTextAt, which redraw the affected rows. Clicks and long clicks on the avatar, the
 * send-error icon and the content group are passed on with the adapter position to an
 * OnMessageActionListener.
 */
package com.bradedex.zzplay.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.model.MatchItem;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.VoicePlayer2;
import com.bradedex.zzplay.ui.ActivityTalkRoomDialog;
import com.bradedex.zzplay.ui.widget.bubble.BubbleLayout;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.furigana.SentenceFuriganaView;

import java.io.File;
import java.util.ArrayList;

public class MatchChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Number of equal width steps the usable bubble width is split into, so each unit of duration
     * lengthens a voice bubble by one step.
     */
    private static final int MAX_BUBBLE_STEPS = 60;
    private OnMessageActionListener itemClickListener;
    private Context context;
    private LayoutInflater inflater;
    private int maxLimit = 300;
    private ArrayList<MatchItem> messages;
    /**
     * Compared with each item's userId to choose the send layout; stays -1 only until the
     * constructor reads the presenter's user number.
     */
    private int currentUserId = -1;
    /**
     * Pixel margin given to the row at position 0 only; every other row gets 0 on bind.
     */
    private int topMargin = 0;
    /**
     * Index of the row whose voice is playing, or -1 for none; only an index inside the list is
     * ever redrawn.
     */
    private int playingPosition = -1;
    /**
     * Index of the row whose translation is shown, or -1 for none.
     */
    private int selectedPosition = -1;
    // voiceSymbolState  0(音频符号), 1(play)
    private int voiceSymbolState = -1;

    /**
     * The context is cast to Activity here and in MessageViewHolder, so it must be an Activity.
     * The list is kept by reference, so later adds and removes also change the caller's list.
     */
    public MatchChatListAdapter(Context context, ArrayList<MatchItem> msgItems) {
        this.context = context;
        messages = msgItems;
        inflater = LayoutInflater.from(context);
        currentUserId = PresenterHolder.getPresenter().getUserNumber();
        topMargin = (int) this.context.getResources().getDimension(R.dimen.talk_room_dialog_chat_list_base_top_margin);
    }

    // 语音气泡长度随时长增加, 最长不超过可用宽度加最小长度
    private int getVoiceBubbleLength(int duration) {
        // Example: with a usable width of 600 px and a minimum of 40 px, each step is 600 / 60 =
        // 10 px, so a duration of 5 gives 5 * 10 + 40 = 90, and a duration of 70 gives 740, which
        // is capped at 640. The step uses integer division, so any remainder of the width is
        // dropped.
        int usableWidth = (int) (AppUtil.getScreenWidth((Activity) context)
                - context.getResources().getDimension(R.dimen.chat_bubble_cannot_use_width));
        int minLength = (int) context.getResources().getDimension(R.dimen.chat_bubble_min_length);
        return Math.min(duration * (usableWidth / MAX_BUBBLE_STEPS) + minLength, minLength + usableWidth);
    }

    public void addMessage(MatchItem msg) {
        // A message whose lineIdx is already present is ignored, so re-delivered messages are
        // not listed twice.
        if (containsMessage(msg)) return;

        if (msg != null && messages != null) {
            // The message is appended, so its new row index is the last one, size - 1.
            messages.add(msg);
            notifyItemInserted(messages.size() - 1);
        }
    }

    public void addMessages(ArrayList<MatchItem> msgList) {
        if (msgList != null && !msgList.isEmpty()) {
            messages.addAll(msgList);
            // Range start is the old size. For example, 10 existing rows plus 3 added gives rows
            // 10 to 12. Unlike addMessage, no lineIdx check is made here.
            notifyItemRangeInserted(messages.size() - msgList.size(), msgList.size());
        }
    }

    public void refreshPlayingState() {
        if (messages == null) return;
        // The old index is saved before clearing, so the row that was playing can be redrawn
        // without its voice symbol or progress.
        int prePlayingPosition = playingPosition;
        clearPlayingState();
        if (prePlayingPosition >= 0 && prePlayingPosition < messages.size()) {
            notifyItemChanged(prePlayingPosition);
        }
    }

    public void removeMessage(MatchItem msg) {
        if (msg == null || messages == null) {
            return;
        }
        // indexOf matches through MatchItem.equals, so an equal copy of a listed message is enough
        // to find its row.
        int index = messages.indexOf(msg);
        if (index >= 0 && index < messages.size()) {
            // remove(Object) drops the first equal element, which is the same one indexOf found,
            // so the notified index matches the removed row.
            messages.remove(msg);
            notifyItemRemoved(index);
        }
    }

    public void clearMessages() {
        if (messages != null) {
            messages.clear();
            // A full refresh is used because every row is gone at once.
            notifyDataSetChanged();
        }
    }

    // Replaces the bubble of the same line, as MatchItem.equals matches lines.
    public void updateMessage(MatchItem msg) {
        // The call does nothing when no equal message is listed.
        int index = messages.indexOf(msg);
        if (index >= 0) {
            messages.set(index, msg);
            notifyItemChanged(index);
        }
    }

    public void removeMessages(ArrayList<MatchItem> msgList) {
        if (msgList == null || msgList.isEmpty()) {
            return;
        }
        // Each removal looks up its own index and notifies on its own, so indexes stay correct as
        // earlier rows disappear.
        for (MatchItem record : msgList) {
            removeMessage(record);
        }
    }

    public void notifyPlayingChanged() {
        if (messages == null) return;
        // Redraws only the playing row. That rebind reads the player's current position, so
        // calling this repeatedly advances the bubble progress.
        if (playingPosition >= 0 && playingPosition < messages.size()) {
            notifyItemChanged(playingPosition);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        int count = 0;
        if (messages != null) {
            count += messages.size();
        }
        return count;
    }

    public MatchItem getMessage(int pos) {
        if (messages != null) {
            // A position past the end yields null instead of throwing.
            if (pos < messages.size()) {
                return messages.get(pos);
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an item with duration 3.5 from another user gives VOICE_RECEIVE, and an item
        // with duration 0 from the current user gives TEXT_SEND. Any other message type falls into
        // the last branch and is shown as a voice row.
        int msgType = getMessageType(position);
        if (msgType == MSG_TYPE.TEXT.ordinal()) {
            if (!isSelfMessage(position)) {
                return VIEW_TYPE.TEXT_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.TEXT_SEND.ordinal();
            }
        } else if (msgType == MSG_TYPE.VOICE.ordinal()) {
            if (!isSelfMessage(position)) {
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.VOICE_SEND.ordinal();
            }
        } else if (msgType == MSG_TYPE.IMAGE.ordinal()) {
            if (!isSelfMessage(position)) {
                return VIEW_TYPE.IMAGE_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.IMAGE_SEND.ordinal();
            }
        } else {
            if (!isSelfMessage(position)) {
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            } else {
                return VIEW_TYPE.VOICE_SEND.ordinal();
            }
        }
    }

    public int getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int margin) {
        // An unchanged margin skips the full redraw.
        if (margin == topMargin) return;

        topMargin = margin;
        // Every row is rebound, and onBindViewHolder gives the new margin to the row at position
        // 0.
        notifyDataSetChanged();
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    public void clearSelectedPosition() {
        // Resets without a redraw; clearSelectedVoice pairs this with a refresh of the old row.
        selectedPosition = -1;
    }

    public void clearSelectedVoice() {
        int oldSelectedPosition = selectedPosition;
        clearSelectedPosition();

        // The old row is redrawn so that its translation and border line are hidden again.
        if (oldSelectedPosition >= 0 && oldSelectedPosition < getItemCount()) {
            notifyItemChanged(oldSelectedPosition);
        }
    }

    public void clearPlayingState() {
        // Resets both fields without notifying; refreshPlayingState wraps this with a redraw of
        // the old row.
        playingPosition = -1;
        voiceSymbolState = -1;
    }

    public void setMessages(ArrayList<MatchItem> msgItems) {
        // The new list replaces the old reference entirely, and every row is rebound from it.
        messages = msgItems;
        notifyDataSetChanged();
    }

    public void insertMessage(MatchItem msg, int pos) {
        // As in addMessage, a lineIdx already listed is ignored. pos must lie from 0 to the
        // current size, or ArrayList.add throws.
        if (containsMessage(msg)) return;
        if (msg != null && messages != null) {
            messages.add(pos, msg);
            notifyItemInserted(pos);
        }
    }

    public void setMaxLimit(int maxLimit) {
        // Zero and negative limits are ignored, so the limit stays positive.
        if (maxLimit > 0) {
            this.maxLimit = maxLimit;
        }
    }

    public void setItemClickListener(OnMessageActionListener imlListener) {
        // Each view holder copies the listener when it is created, so a listener set later reaches
        // only holders created afterwards.
        this.itemClickListener = imlListener;
    }

    public void setPlayingPosition(int position) {
        // The previous playing row is cleared and redrawn first. The new row is not notified here;
        // its symbol appears once showStandardVoiceSymbol or showPlayingVoiceSymbol redraws it.
        refreshPlayingState();
        playingPosition = position;
        // 切换播放项时清除语音符号状态
        voiceSymbolState = -1;
    }

    public void setVoiceSymbolState(int state) {
        // Stores the state without redrawing; applyVoiceSymbol adds the notify.
        voiceSymbolState = state;
    }

    public boolean containsMessage(MatchItem item) {
        // The scan runs from the newest end and matches by lineIdx. Both messages and item must
        // be non-null.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).lineIdx == item.lineIdx) {
                return true;
            }
        }
        return false;
    }

    private int getMessageType(int position) {
        // getMessage returns null for a position past the end, so position must be a valid row
        // here.
        MatchItem item = getMessage(position);
        // A duration of exactly 0.0f marks a text message, and any other duration marks a voice
        // message. Nothing here yields IMAGE.
        if (item.duration == 0.0f) {
            return MSG_TYPE.TEXT.ordinal();
        } else {
            return MSG_TYPE.VOICE.ordinal();
        }
    }

    private boolean isSelfMessage(int position) {
        // Reads the list directly, so position must be inside the list.
        MatchItem item = messages.get(position);
        return item.userId == currentUserId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Text and voice rows inflate the same send or receive layout; only the holder class
        // differs, and onBindViewHolder branches on that class.
        if (viewType == VIEW_TYPE.TEXT_RECEIVE.ordinal()) {
            return new TextMessageViewHolder(inflater.inflate(R.layout.item_talk_room_dialog_chat_receive, parent, false), itemClickListener);
        } else if (viewType == VIEW_TYPE.TEXT_SEND.ordinal()) {
            return new TextMessageViewHolder(inflater.inflate(R.layout.item_talk_room_dialog_chat_send, parent, false), itemClickListener);
        } else if (viewType == VIEW_TYPE.VOICE_RECEIVE.ordinal()) {
            return new VoiceMessageViewHolder(inflater.inflate(R.layout.item_talk_room_dialog_chat_receive, parent, false), itemClickListener);
        } else if (viewType == VIEW_TYPE.VOICE_SEND.ordinal()) {
            return new VoiceMessageViewHolder(inflater.inflate(R.layout.item_talk_room_dialog_chat_send, parent, false), itemClickListener);
        }

        // never run here
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof MessageViewHolder) {
            // 顶对齐, 只有首个 item 需要设置 topMargin
            MessageViewHolder vh = (MessageViewHolder) viewHolder;
            // Only the first row is pushed down; the margin is reset to 0 on every other bind
            // because holders are reused across positions.
            int margin = position == 0 ? topMargin : 0;
            vh.setTopMargin(margin);

            MatchItem item = messages.get(position);
            vh.loadAvatar(item.roleAvatarName, item.roleAvatarUrl);
            // Optional views are hidden on every bind because holders are recycled, so a view
            // shown for an earlier item would otherwise stay visible.
            vh.voicePromptText.setVisibility(View.GONE);
            vh.imageMessage.setVisibility(View.GONE);
            vh.chatMessageContainer.setVisibility(View.GONE);
            vh.borderLine.setVisibility(View.GONE);
            vh.translationText.setVisibility(View.GONE);
            vh.voiceSymbolImage.setVisibility(View.GONE);

            // An image takes precedence over the content text. Image rows get no padding so the
            // picture fills the bubble.
            if (!TextUtils.isEmpty(item.imageUrl)) {
                vh.loadImage(item.imageUrl);
                vh.contentGroup.setPadding(0, 0, 0, 0);
            } else if (!TextUtils.isEmpty(item.content)) {
                vh.showFurigana(item.content);
                vh.contentGroup.setPadding(
                        (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_left),
                        (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_top),
                        (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_right),
                        (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_bottom));
            }

            // 根据发送状态设置 UI
            switch (item.uploadState) {
                // An uploadState of 1 shows the progress wheel and 2 shows the error icon; 0 and
                // any other value hide both.
                case 1:
                    vh.showSendProgress();
                    break;
                case 2:
                    vh.showSendError();
                    break;
                case 0:
                default:
                    vh.hideSendProgress();
                    vh.hideSendError();
                    break;
            }
        }

        // After the shared setup, a second pass adds the parts that depend on the holder class.
        MatchItem item = messages.get(position);
        // Text rows get no translation, voice symbol or progress handling.
        if (viewHolder instanceof TextMessageViewHolder) {
            TextMessageViewHolder vh = (TextMessageViewHolder) viewHolder;
            if (!TextUtils.isEmpty(item.content)) {
                vh.showFurigana(item.content);
            }
        } else if (viewHolder instanceof VoiceMessageViewHolder) {
            VoiceMessageViewHolder vh = (VoiceMessageViewHolder) viewHolder;
            // The translation appears only on the selected row, only for items without an image,
            // and only when translation holds text.
            if (TextUtils.isEmpty(item.imageUrl)
                    && position == selectedPosition
                    && !TextUtils.isEmpty(item.translation)) {
                vh.showTranslation(item.translation);
            } else {
                vh.hideTranslation();
            }
            // The symbol and bubble progress appear only on the playing row, and only after a
            // symbol state has been set, so a freshly chosen playing row stays plain until then.
            if (position == playingPosition && voiceSymbolState != -1) {
                if (item.isPending) {
                    vh.voicePromptText.setVisibility(View.VISIBLE);
                }
                vh.showVoiceSymbol(voiceSymbolState);
                // The bubble progress is driven by the player's current position and total
                // duration, both read at bind time.
                vh.updateVoiceProgress(VoicePlayer2.getInstance().getPlaybackPosition(), VoicePlayer2.getInstance().getPlaybackDuration());
            } else {
                // Rows that are not playing have their symbol hidden and any running bubble
                // progress stopped.
                vh.hideVoiceSymbol();
                vh.hideVoiceBubble();
            }
        }
    }

    public void selectTextAt(int position) {
        // Out-of-range positions are ignored.
        if (position < 0 || position >= messages.size()) {
            return;
        }

        MatchItem item = messages.get(position);
        // Items with no translation cannot be selected, and choosing one clears the selection.
        if (item == null || TextUtils.isEmpty(item.translation)) {
            clearSelectedVoice();
        } else {
            selectedPosition = position;
            // A full refresh is used so that the previously selected row hides its translation
            // while the new one shows it.
            notifyDataSetChanged();
        }
    }

    public void showStandardVoiceSymbol() {
        // State 0 matches MessageViewHolder.VOICE_SYMBOL_STANDARD.
        updatePlayingVoiceSymbol(0);
    }

    public void showPlayingVoiceSymbol() {
        // State 1 matches MessageViewHolder.VOICE_SYMBOL_PLAY.
        updatePlayingVoiceSymbol(1);
    }

    private void updatePlayingVoiceSymbol(int state) {
        // The target is always the current playing row.
        applyVoiceSymbol(getPlayingPosition(), state);
    }

    private void applyVoiceSymbol(int position, int state) {
        // Nothing happens when no row is playing (-1) or when the index no longer fits the list,
        // so a stale index is never notified.
        if (position < 0 || position >= getItemCount() ||
                playingPosition < 0 || playingPosition >= getItemCount()) return;
        setVoiceSymbolState(state);
        notifyItemChanged(playingPosition);
    }

    /**
     * Ordinals are used as RecyclerView view type ids, so getItemViewType and onCreateViewHolder
     * must compare against the same enum.
     */
    public enum VIEW_TYPE {
        TEXT_RECEIVE, TEXT_SEND, VOICE_RECEIVE, VOICE_SEND, IMAGE_RECEIVE, IMAGE_SEND
    }

    public enum MSG_TYPE {
        TEXT, VOICE, IMAGE
    }

    /**
     * Each callback receives the holder and its getAdapterPosition value, which RecyclerView
     * reports as NO_POSITION (-1) for a holder whose row is being removed.
     */
    public interface OnMessageActionListener {
        void onAvatarClick(RecyclerView.ViewHolder holder, int position);

        void onUserNameClick(RecyclerView.ViewHolder holder, int position);

        void onSendErrorClick(RecyclerView.ViewHolder holder, int position);

        void onContentClick(RecyclerView.ViewHolder holder, int position);

        void onContentLongClick(RecyclerView.ViewHolder holder, int position);
    }

    /**
     * As an inner class, the holder reads the adapter's context for screen width and dimensions.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * These values are the ones the adapter stores in voiceSymbolState.
         */
        public static final int VOICE_SYMBOL_STANDARD = 0;
        public static final int VOICE_SYMBOL_PLAY = 1;

        public ImageView avatarImage;
        public ProgressWheel sendProgress;
        public ImageView sendErrorImage;
        public LinearLayout contentGroup;
        public BubbleLayout messageBubble;
        public BubbleLayout imageBubble;
        public TextView voicePromptText;
        public SimpleDraweeView imageMessage;
        public LinearLayout chatMessageContainer;
        public SentenceFuriganaView furiganaView;
        public View borderLine;
        public TextView translationText;
        public ImageView voiceSymbolImage;
        private OnMessageActionListener listener;
        private RecyclerView.LayoutParams layoutParams;

        /**
         * The listener is fixed when the holder is created. All optional views start hidden, and
         * clicks on the avatar, error icon and content group, plus long clicks on the content
         * group, route to this holder.
         */
        public MessageViewHolder(View itemView, OnMessageActionListener itemClickListener) {
            super(itemView);
            listener = itemClickListener;

            avatarImage = (ImageView) itemView.findViewById(R.id.userAvatar_ImageView);
            sendProgress = (ProgressWheel) itemView.findViewById(R.id.msgSendProgressWheel);
            sendErrorImage = (ImageView) itemView.findViewById(R.id.msgSendError);
            contentGroup = (LinearLayout) itemView.findViewById(R.id.msgContentGroup);
            messageBubble = (BubbleLayout) itemView.findViewById(R.id.msgContentBubbleLayout);
            imageBubble = (BubbleLayout) itemView.findViewById(R.id.imageContentBubbleLayout);
            voicePromptText = (TextView) itemView.findViewById(R.id.voicePrompt_TextView);
            imageMessage = (SimpleDraweeView) itemView.findViewById(R.id.imageMessage_DraweeView);
            chatMessageContainer = (LinearLayout) itemView.findViewById(R.id.chatMessageContainer);
            furiganaView = (SentenceFuriganaView) itemView.findViewById(R.id.chatMessage_FuriganaView);
            borderLine = itemView.findViewById(R.id.borderLine_View);
            translationText = (TextView) itemView.findViewById(R.id.translationText_TextView);
            voiceSymbolImage = (ImageView) itemView.findViewById(R.id.voice_symbol_ImageView);
            voicePromptText.setVisibility(View.GONE);
            imageMessage.setVisibility(View.GONE);
            chatMessageContainer.setVisibility(View.GONE);
            borderLine.setVisibility(View.GONE);
            translationText.setVisibility(View.GONE);
            voiceSymbolImage.setVisibility(View.GONE);
            imageBubble.setVisibility(View.GONE);

            sendProgress.setVisibility(View.GONE);
            sendErrorImage.setVisibility(View.GONE);
            sendErrorImage.setOnClickListener(this);
            avatarImage.setOnClickListener(this);
            contentGroup.setOnClickListener(this);
            contentGroup.setOnLongClickListener(this);

            // Cached so that setTopMargin can change the margin on each bind without looking up
            // the params again.
            layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            // The furigana text and the translation share one maximum width, the screen width less
            // a fixed reserved dimension.
            int maxFuriganaWidth = AppUtil.getScreenWidth((Activity) context)
                    - (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_bubble_text_msg_cannot_use_width);
            furiganaView.setMaxWidth(maxFuriganaWidth);
            translationText.setMaxWidth(maxFuriganaWidth);
        }

        private void setImageAspectRatio(SimpleDraweeView image, final int width, final int height) {
            // The ratio is width over height, raised to at least 1.4. Example: 300x400 gives 0.75,
            // which becomes 1.4, while 800x400 keeps 2.0. A 0x0 size gives NaN, which fails the
            // ratio > 0 test and is skipped.
            float ratio = 1.0f * width / height;
            ratio = Math.max(1.4f, ratio);
            if (image != null && ratio > 0.0f) {
                image.setAspectRatio(ratio);
            }
        }

        public void hideSendProgress() {
            sendProgress.setVisibility(View.GONE);
        }

        public void hideSendError() {
            sendErrorImage.setVisibility(View.GONE);
        }

        public void hideTranslation() {
            borderLine.setVisibility(View.GONE);
            translationText.setVisibility(View.GONE);
        }

        public void hideVoiceSymbol() {
            voiceSymbolImage.setVisibility(View.GONE);
        }

        /**
         * The cached params are changed and set back so that the new margin is laid out.
         */
        public void setTopMargin(int margin) {
            layoutParams.topMargin = margin;
            itemView.setLayoutParams(layoutParams);
        }

        public void loadAvatar(String nickName, String avatarUrl) {
            // Clearing the tag makes any avatar download still pending from an earlier bind find a
            // mismatch and leave this view alone.
            avatarImage.setTag(null);
            // A bundled drawable named by nickName is tried first, then the cached or downloaded
            // avatarUrl file, and the default avatar covers the remaining cases.
            if (TextUtils.isEmpty(nickName) && TextUtils.isEmpty(avatarUrl)) {
                avatarImage.setImageResource(R.drawable.ic_default_avatar);
            } else {
                if (!TextUtils.isEmpty(nickName)) {
                    int avatarId = AppUtil.getDrawableResId(nickName);
                    // A resource id of 0 is treated as no matching drawable.
                    if (avatarId != 0) {
                        avatarImage.setImageResource(avatarId);
                    } else {
                        avatarImage.setImageResource(R.drawable.ic_default_avatar);
                    }
                } else if (!TextUtils.isEmpty(avatarUrl)) {
                    final String path = VoicePlayer2.getCachePath(avatarUrl);
                    File file = new File(path);
                    if (!file.exists()) {
                        avatarImage.setImageResource(R.drawable.ic_default_avatar);
                        // The tag records which file this view is waiting for; the callback
                        // compares against it.
                        avatarImage.setTag(path);
                        ActivityTalkRoomDialog.AvatarDownloadTask task = new ActivityTalkRoomDialog.AvatarDownloadTask(avatarUrl, path,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the holder has since been rebound to another item,
                                        // its tag differs and the result is dropped.
                                        if (!path.equals(avatarImage.getTag())) {
                                            return;
                                        }
                                        File file = new File(path);
                                        if (file.exists()) {
                                            final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                            avatarImage.setImageBitmap(bitmap);
                                        } else {
                                            avatarImage.setImageResource(R.drawable.ic_default_avatar);
                                        }
                                    }
                                }
                        );
                        // The default avatar stays visible until the Runnable finds the downloaded
                        // file.
                        task.execute();
                    } else {
                        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        avatarImage.setImageBitmap(bitmap);
                    }
                }
            }
        }

        public void loadImage(String url) {
            if (!TextUtils.isEmpty(url) && imageMessage != null) {
                imageMessage.setVisibility(View.VISIBLE);
                String cachePath = VoicePlayer2.getCachePath(url);
                File imageFile = new File(cachePath);
                Uri uri = null;
                // A locally cached file is used when present; otherwise the image loads through
                // the download cache's proxy URL.
                if (imageFile.exists()) {
                    uri = Uri.fromFile(imageFile);
                } else {
                    uri = Uri.parse(DownloadCache.getCache().getProxyUrl(url));
                }
                // The image is fit inside the view with 5 dp rounded corners.
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        .setRoundingParams(new RoundingParams().setCornersRadius(AppUtil.dpToPx(context, 5.0f)))
                        .build();
                imageMessage.setHierarchy(hierarchy);
                BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                        // Without image info, the view keeps its current size.
                        if (imageInfo == null) {
                            return;
                        }

                        int maxImageWidth = AppUtil.getScreenWidth((Activity) context)
                                - (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_bubble_image_msg_cannot_use_width);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageMessage.getLayoutParams();
                        // The width is fixed to the widest allowed bubble, and the aspect ratio
                        // set next derives the height.
                        params.width = maxImageWidth;
                        imageMessage.setLayoutParams(params);
                        setImageAspectRatio(imageMessage, imageInfo.getWidth(), imageInfo.getHeight());
                    }
                };
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setControllerListener(listener)
                        .setUri(uri)
                        .build();
                imageMessage.setController(controller);
            }
        }

        public void showSendProgress() {
            // Progress and error are mutually exclusive, so showing one hides the other.
            sendProgress.setVisibility(View.VISIBLE);
            sendErrorImage.setVisibility(View.GONE);
        }

        public void showSendError() {
            sendErrorImage.setVisibility(View.VISIBLE);
            sendProgress.setVisibility(View.GONE);
        }

        public void showFurigana(String hint) {
            if (!TextUtils.isEmpty(hint) && furiganaView != null) {
                // The text is normalized before it is marked up, and the translation's paint is
                // used so both lines share a text style.
                String furiganaText = FuriganaUtils.normalizeFurigana(hint);
                furiganaView.setMarkedText(translationText.getPaint(), furiganaText, -1, -1);
                chatMessageContainer.setVisibility(View.VISIBLE);
            }
        }

        public void showTranslation(String translation) {
            if (TextUtils.isEmpty(translation)) {
                return;
            }
            translationText.setText(translation);
            borderLine.setVisibility(View.VISIBLE);
            translationText.setVisibility(View.VISIBLE);
        }

        public void showVoiceSymbol(int voiceSymbolState) {
            voiceSymbolImage.setVisibility(View.VISIBLE);
            // Any state other than 0 shows the play icon.
            if (voiceSymbolState == VOICE_SYMBOL_STANDARD) {
                voiceSymbolImage.setImageResource(R.drawable.ic_standard_voice_symbol);
            } else if (voiceSymbolState == VOICE_SYMBOL_PLAY) {
                voiceSymbolImage.setImageResource(R.drawable.ic_voice_play);
            } else {
                voiceSymbolImage.setImageResource(R.drawable.ic_voice_play);
            }
        }

        public void hideVoiceBubble() {
            // On image rows the separate image bubble is stopped and hidden; text rows keep their
            // message bubble and only stop its progress.
            if (imageBubble.getVisibility() == View.VISIBLE) {
                imageBubble.stopProgress();
                imageBubble.setVisibility(View.GONE);
            } else {
                messageBubble.stopProgress();
            }
        }

        public void updateVoiceProgress(final int voiceCurrentPosition, final int voiceDuration) {
            // The image's visibility picks the bubble. The third value is the time left: for
            // example, position 3000 of 10000 gives 7000.
            if (imageMessage.getVisibility() == View.VISIBLE) {
                imageBubble.startRetainedProgress(voiceCurrentPosition, voiceDuration, voiceDuration - voiceCurrentPosition);
                imageBubble.setVisibility(View.VISIBLE);
            } else {
                messageBubble.startProgress(voiceCurrentPosition, voiceDuration, voiceDuration - voiceCurrentPosition);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }

            // Read at click time, so the position reflects any inserts or removals since the row
            // was bound.
            int position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.userAvatar_ImageView:
                    listener.onAvatarClick(this, position);
                    break;
                case R.id.msgSendError:
                    listener.onSendErrorClick(this, position);
                    break;
                case R.id.msgContentGroup:
                    listener.onContentClick(this, position);
                    break;
                case R.id.userName_TextView:
                    listener.onUserNameClick(this, position);
                default:
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener == null) {
                return false;
            }

            int position = getAdapterPosition();
            if (v.getId() == R.id.msgContentGroup) {
                listener.onContentLongClick(this, position);
            }
            // The long click is consumed whenever a listener is set, even for views other than the
            // content group.
            return true;
        }
    }

    /**
     * Adds nothing to its parent; onBindViewHolder uses this class to apply translation and voice
     * playback state.
     */
    public class VoiceMessageViewHolder extends MessageViewHolder {

        public VoiceMessageViewHolder(View itemView, OnMessageActionListener itemClickListener) {
            super(itemView, itemClickListener);
        }
    }

    /**
     * onBindViewHolder uses this class to skip translation and voice handling, and the constructor
     * keeps voice and image views hidden from the start.
     */
    public class TextMessageViewHolder extends MessageViewHolder {
        public TextMessageViewHolder(View itemView, OnMessageActionListener itemClickListener) {
            super(itemView, itemClickListener);
            voicePromptText.setVisibility(View.GONE);
            voiceSymbolImage.setVisibility(View.GONE);
            imageMessage.setVisibility(View.GONE);
        }
    }
}
