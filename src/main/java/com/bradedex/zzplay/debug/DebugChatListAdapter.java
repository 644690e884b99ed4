/*
 * Shows a chat list of MatchItem rows for a debug screen, along with playback and send state.
 * getItemViewType picks a row type from each item's locked flag, its duration and whether its
 * userId matches the local user. onCreateViewHolder inflates a receive, send or prologue layout
 * for that type, and onBindViewHolder fills the avatar, name, text or furigana, translation,
 * image, send state and voice progress. The adapter keeps the playing position, the voice symbol
 * state and the translation position, which change through startPlayingAt, the voice symbol
 * methods, showTranslation and the reset methods. Those methods then ask for rebinds, and
 * onBindViewHolder reads the state back. Holders pass clicks to one ChatItemListener together with
 * the row's adapter position.
 */
package com.bradedex.zzplay.debug;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.bradedex.zzplay.model.CastInfo;
import com.bradedex.zzplay.model.MatchItem;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.VoicePlayer;
import com.bradedex.zzplay.ui.adapter.PrologueCastAdapter;
import com.bradedex.zzplay.ui.widget.CircleImageView;
import com.bradedex.zzplay.ui.widget.bubble.BubbleLayout;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.furigana.SentenceFuriganaView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DebugChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only addMessage enforces this cap, trimming from the head. setMaxMessageCount ignores values
     * that are not positive.
     */
    private int maxMessageCount = 300;

    /**
     * Read once in the constructor. A message is drawn as sent when its userId equals this.
     */
    private int selfUserId = -1;
    /**
     * onBindViewHolder gives this margin only to the row at position 0 and sets 0 on every other
     * row, so a recycled holder does not keep it.
     */
    private int topMargin = 0;

    /**
     * Index of the voice row being played, or -1 when none. startPlayingAt sets it, resetPlayState
     * clears it, and onBindViewHolder compares each voice row's position against it.
     */
    private int playingPosition = -1;
    /**
     * showTranslation sets this, and clearTranslationPosition and collapseTranslation set it back
     * to -1.
     */
    private int translationPosition = -1;

    /**
     * -1 hides the symbol on the playing row. 0 and 1 are passed to setVoiceSymbol by way of
     * onBindViewHolder.
     */
    private int voiceSymbolState = -1;

    /**
     * Each holder stores the listener when it is built, so calling setItemClickListener later does
     * not reach holders that already exist.
     */
    private ChatItemListener itemClickListener;

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list is held by reference, not copied. The add and remove methods change it in
     * place, so the caller sees the same changes.
     */
    private ArrayList<MatchItem> messages;

    /**
     * The usable bubble width is cut into this many steps, and each unit of duration adds one
     * step.
     */
    private static final int DURATION_WIDTH_DIVISOR = 60;

    /**
     * The context must be an Activity, because calcVoiceBubbleWidth and the holder constructors
     * cast it. PresenterHolder must already have a presenter, since the self user number is read
     * here.
     */
    public DebugChatListAdapter(Context context, ArrayList<MatchItem> msgItems) {
        this.context = context;
        this.messages = msgItems;
        this.inflater = LayoutInflater.from(context);
        this.selfUserId = PresenterHolder.getPresenter().getUserNumber();
        this.topMargin = (int)this.context.getResources().getDimension(R.dimen.talk_room_dialog_chat_list_base_top_margin);
    }

    /**
     * Width grows linearly with duration and is capped. For example, with 600px usable width each
     * step is 10px. If the minimum is 80, a duration of 5 gives 80 + 50 = 130, and a duration of
     * 100 gives 1080, which is capped to 600 + 80 = 680.
     */
    private int calcVoiceBubbleWidth(int duration) {
        Activity activity = (Activity) this.context;
        int width = (int)(AppUtil.getScreenWidth(activity) - this.context.getResources().getDimension(R.dimen.chat_bubble_cannot_use_width));

        int stepWidth = width / DURATION_WIDTH_DIVISOR;
        int minBubbleLength = (int)this.context.getResources().getDimension(R.dimen.chat_bubble_min_length);

        return Math.min(minBubbleLength + duration * stepWidth, width + minBubbleLength);
    }

    /**
     * The ordinals of these constants serve as the int view types. getItemViewType and
     * onCreateViewHolder both compare ordinals, so the two methods stay consistent when the order
     * changes.
     */
    public enum VIEW_TYPE {
        TEXT_RECEIVE, TEXT_SEND, VOICE_RECEIVE, VOICE_SEND, IMAGE_RECEIVE, IMAGE_SEND, PROLOGUE
    }

    /**
     * getItemViewType maps these ordinals, together with the sender, to VIEW_TYPE ordinals.
     */
    public enum MSG_TYPE {
        TEXT, VOICE, IMAGE, PROLOGUE
    }

    /**
     * Returns only PROLOGUE, TEXT or VOICE. Locked items are prologues whatever their duration,
     * and a duration of 0 marks a text item. A position past the end makes getItem return null,
     * so the caller must pass a valid position.
     */
    private int getMessageType(int position) {
        if (getItem(position).locked) {
            return MSG_TYPE.PROLOGUE.ordinal();
        }

        if (getItem(position).duration == 0) {
            return MSG_TYPE.TEXT.ordinal();
        }

        return MSG_TYPE.VOICE.ordinal();
    }

    /**
     * Compares against the id read in the constructor, so a later change to the presenter's user
     * number does not affect rows.
     */
    private boolean isSelfMessage(int position) {
        return messages.get(position).userId == selfUserId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Text and voice rows share the same receive and send layouts. The holder class chosen
        // here decides which binding branch onBindViewHolder takes. A view type with no branch
        // below gives null.
        if (viewType == VIEW_TYPE.TEXT_RECEIVE.ordinal())
            return new TextViewHolder(inflater.inflate(R.layout.item_play_room_chat_receive, parent, false), itemClickListener);

        if (viewType == VIEW_TYPE.TEXT_SEND.ordinal())
            return new TextViewHolder(inflater.inflate(R.layout.item_play_room_chat_send, parent, false), itemClickListener);

        if (viewType == VIEW_TYPE.VOICE_RECEIVE.ordinal())
            return new VoiceViewHolder(inflater.inflate(R.layout.item_play_room_chat_receive, parent, false), itemClickListener);

        if (viewType == VIEW_TYPE.VOICE_SEND.ordinal())
            return new VoiceViewHolder(inflater.inflate(R.layout.item_play_room_chat_send, parent, false), itemClickListener);

        if (viewType == VIEW_TYPE.PROLOGUE.ordinal())
            return new PrologueViewHolder(inflater.inflate(R.layout.item_play_room_chat_prologue, parent, false), itemClickListener);

        return null;
    }

    /**
     * Duplicates are detected by lineIdx, not by equals. After the append the list is trimmed from
     * the oldest end one row at a time, with one notification per removal. For example, with a cap
     * of 300 and 300 rows, adding one makes 301, and index 0 is then removed to return to 300.
     */
    public void addMessage(MatchItem msg) {
        if (containsMessage(msg)) {
            return;
        }

        if (msg == null || messages == null)
            return;

        messages.add(msg);
        notifyItemInserted(messages.size() - 1);
        while (messages.size() > maxMessageCount) {
            messages.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * This method does not check lineIdx and does not apply maxMessageCount, so the list can grow
     * past the cap. The range starts at the old size: with 10 rows after adding 3, it starts at 7
     * with a count of 3.
     */
    public void appendMessages(ArrayList<MatchItem> msgList) {
        if(msgList == null || msgList.isEmpty())
            return;

        messages.addAll(msgList);
        notifyItemRangeInserted(messages.size() - msgList.size(), msgList.size());
    }

    public void resetPlayingVoice() {
        if(messages == null)
            return;

        // The position is saved first, because resetPlayState sets playingPosition to -1. Without
        // the saved copy, the old row could not be redrawn.
        int playingMessagePosition = this.playingPosition;
        resetPlayState();
        if(playingMessagePosition < 0 || playingMessagePosition >= messages.size()) {
            return;
        }
        // Rebinding the old row sends it to onBindViewHolder's else branch, which hides its symbol
        // and stops its bubble progress.
        this.notifyItemChanged(playingMessagePosition);
    }

    public void removeMessage(MatchItem msg) {
        if(msg == null || messages == null)
            return;

        // The index is found before the removal so that notifyItemRemoved gets the position the
        // row had before the list shifted.
        int index = messages.indexOf(msg);
        if(index < 0 || index >= messages.size())
            return;

        messages.remove(msg);
        notifyItemRemoved(index);
    }

    public void removeMessages(ArrayList<MatchItem> msgList) {
        if(msgList == null || msgList.isEmpty())
            return;

        // Each item is removed and notified separately, and items not in the list are skipped.
        for (MatchItem msg : msgList) {
            removeMessage(msg);
        }
    }

    /**
     * Rebinding the playing row makes onBindViewHolder read VoicePlayer's segment position and
     * duration again, which restarts the bubble progress from the current point.
     */
    public void refreshPlayingItem() {
        if (messages == null)
            return;

        if (playingPosition < 0 || playingPosition >= messages.size())
            return;

        notifyItemChanged(playingPosition);
    }

    /**
     * Returns null when there is no list or the position is at or past the end.
     */
    public MatchItem getItem(int position) {
        if (messages != null && position < messages.size()) {
            return messages.get(position);
        } else {
            return null;
        }
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    public void collapseTranslation() {
        // The old position is saved before clearing, so the row that showed the translation can
        // still be redrawn.
        int lastPosition = this.translationPosition;
        clearTranslationPosition();
        if (lastPosition < 0 || lastPosition >= getItemCount()) {
            return;
        }
        this.notifyItemChanged(lastPosition);
    }

    /**
     * Uses the same lineIdx check as addMessage but does not trim. ArrayList.add requires the
     * position to lie between 0 and the current size.
     */
    public void insertMessage(MatchItem msg, int position) {
        if (containsMessage(msg)) {
            return;
        }

        if (msg == null || messages == null)
            return;

        messages.add(position, msg);
        notifyItemInserted(position);
    }

    /**
     * Scans from the newest row backwards and returns on the first row whose lineIdx equals msg's.
     */
    public boolean containsMessage(MatchItem msg) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).lineIdx == msg.lineIdx) {
                return true;
            }
        }
        return false;
    }

    public void clearTranslationPosition() {
        this.translationPosition = -1;
    }

    public void resetPlayState() {
        this.playingPosition = -1;
        this.voiceSymbolState = -1;
    }

    /**
     * Replaces the list reference and rebinds everything. playingPosition and translationPosition
     * are left as they were.
     */
    public void setMessages(ArrayList<MatchItem> msgItems) {
        this.messages = msgItems;
        notifyDataSetChanged();
    }

    /**
     * Lowering the limit does not trim right away. The next addMessage removes the surplus.
     */
    public void setMaxMessageCount(int maxLimit) {
        if(maxLimit > 0) {
            this.maxMessageCount = maxLimit;
        }
    }

    public void setItemClickListener(ChatItemListener itemListener) {
        this.itemClickListener = itemListener;
    }

    public void setTopMargin(int topMargin) {
        // An unchanged value returns early and avoids a full rebind.
        if(topMargin == this.topMargin) return;

        this.topMargin = topMargin;
        notifyDataSetChanged();
    }

    /**
     * resetPlayingVoice redraws the row that was playing before. The new row is not notified, and
     * with the state at -1 it shows no symbol until showPlayingVoiceSymbol or
     * showStandardVoiceSymbol triggers a rebind.
     */
    public void startPlayingAt(int startPlay) {
        resetPlayingVoice();
        this.playingPosition = startPlay;
        this.voiceSymbolState = -1;
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    /**
     * Only stores the state. Nothing is redrawn until a row is rebound.
     */
    public void setVoiceSymbolState(int vocSymbolState) {
        this.voiceSymbolState = vocSymbolState;
    }

    /**
     * State 0 makes setVoiceSymbol show the standard voice icon.
     */
    public void showStandardVoiceSymbol() {
        refreshVoiceSymbol(0);
    }

    private void refreshVoiceSymbol(int symbolState) {
        refreshVoiceSymbolAt(getPlayingPosition(), symbolState);
    }

    /**
     * Both the position argument and playingPosition must be in range, or the state stays
     * unchanged. The redraw always targets playingPosition.
     */
    private void refreshVoiceSymbolAt(int position, int symbolState) {
        if(position < 0 || position >= getItemCount()) {
            return;
        }
        if (this.playingPosition < 0 || this.playingPosition >= getItemCount()) {
            return;
        }

        setVoiceSymbolState(symbolState);
        notifyItemChanged(playingPosition);
    }

    /**
     * An empty translation only clears the position without a redraw. A non-empty one rebinds
     * every row.
     */
    public void showTranslation(int messagePosition) {
        if(messagePosition < 0 || messagePosition >= messages.size()) {
            return;
        }

        MatchItem message = this.messages.get(messagePosition);
        if(message == null || TextUtils.isEmpty(message.translation)) {
            clearTranslationPosition();
        } else {
            this.translationPosition = messagePosition;
            notifyDataSetChanged();
        }
    }

    /**
     * State 1 makes setVoiceSymbol show the play icon.
     */
    public void showPlayingVoiceSymbol() {
        refreshVoiceSymbol(1);
    }

    /**
     * For example, a duration of 0 with the item's userId equal to selfUserId gives TEXT_SEND, and
     * a locked item gives PROLOGUE whatever its sender. The last two returns cover any other
     * message type as voice.
     */
    @Override
    public int getItemViewType(int position) {
        int messageType = getMessageType(position);
        if (messageType == MSG_TYPE.TEXT.ordinal()) {
            if (!isSelfMessage(position))
                return VIEW_TYPE.TEXT_RECEIVE.ordinal();
            return VIEW_TYPE.TEXT_SEND.ordinal();
        }

        if (messageType == MSG_TYPE.VOICE.ordinal()) {
            if (!isSelfMessage(position))
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            return VIEW_TYPE.VOICE_SEND.ordinal();
        }

        if (messageType == MSG_TYPE.IMAGE.ordinal()) {
            if (!isSelfMessage(position))
                return VIEW_TYPE.IMAGE_RECEIVE.ordinal();
            return VIEW_TYPE.IMAGE_SEND.ordinal();
        }

        if (messageType == MSG_TYPE.PROLOGUE.ordinal()) {
            return VIEW_TYPE.PROLOGUE.ordinal();
        }

        if (!isSelfMessage(position))
            return VIEW_TYPE.VOICE_RECEIVE.ordinal();
        return VIEW_TYPE.VOICE_SEND.ordinal();
    }

    /**
     * Binds in two stages. The shared MessageViewHolder part runs first and covers all three
     * holder classes, since they all extend it. A branch for the holder's subclass follows.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof MessageViewHolder) {
            MessageViewHolder holder = (MessageViewHolder) viewHolder;
            // Only the first row gets the configured margin, and every other row gets 0.
            holder.setTopMargin(position == 0 ? this.topMargin : 0);

            MatchItem item = messages.get(position);
            holder.bindAvatar(item.roleAvatarName, item.roleAvatarUrl);
            holder.bindUserName(item.roleName, item.nickname);

            // Holders are recycled, so all optional parts are hidden first. Otherwise a row could
            // keep views from the item it showed before.
            holder.voicePromptView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.textContainer.setVisibility(View.GONE);
            holder.borderLine.setVisibility(View.GONE);
            holder.translationView.setVisibility(View.GONE);
            holder.voiceSymbolView.setVisibility(View.GONE);

            // An image takes priority over text. Image rows drop the padding, and text rows get
            // the padding from the dimension resources.
            if (!TextUtils.isEmpty(item.imageUrl)) {
                holder.bindImage(item.imageUrl);
                holder.contentGroup.setPadding(0, 0, 0, 0);
            } else if (!TextUtils.isEmpty(item.content)) {
                holder.bindMessageText(item.content);
                holder.contentGroup.setPadding((int)context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_left),
                        (int)context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_top),
                        (int)context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_right),
                        (int)context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_bottom));
            }

            // 1: sending, 2: send failed, otherwise: sent
            int sendState = item.uploadState;
            if (sendState == 1) {
                holder.showSendProgress();
            } else if (sendState == 2) {
                holder.showSendError();
            } else {
                holder.hideSendError();
                holder.hideSendProgress();
            }

            // Highlight system and status messages in the debug list
            if ("ic_launcher".equals(item.roleAvatarName)) {
                holder.itemView.setBackgroundColor(Color.parseColor("#999999"));
            } else if (item.content == null || (!item.content.contains("台词个数") && !item.content.contains("扮演状态"))) {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.itemView.setBackgroundColor(Color.parseColor("#cccccc"));
            }
        }

        // The subclass stage starts here. Text rows bind their content a second time, which gives
        // the same result as the shared stage.
        MatchItem message = messages.get(position);
        if (viewHolder instanceof TextViewHolder) {
            TextViewHolder textHolder = (TextViewHolder) viewHolder;
            if (!TextUtils.isEmpty(message.content)) {
                textHolder.bindMessageText(message.content);
            }
            // An empty translation returns early, so the view stays hidden from the reset above.
            textHolder.bindTranslation(message.translation);
        } else if (viewHolder instanceof VoiceViewHolder) {
            VoiceViewHolder voiceHolder = (VoiceViewHolder) viewHolder;
            voiceHolder.bindTranslation(message.translation);
            // Only the playing row with a state other than -1 shows a symbol and progress. Every
            // other voice row stops its bubble, so a recycled holder does not keep animating.
            if (position == playingPosition && voiceSymbolState != -1) {
                if (message.isPending) {
                    voiceHolder.voicePromptView.setVisibility(View.VISIBLE);
                }
                voiceHolder.setVoiceSymbol(voiceSymbolState);
                // Progress comes from the VoicePlayer singleton, so it matches whatever segment
                // that player is playing right now.
                voiceHolder.updateVoiceProgress(VoicePlayer.getInstance().getSegmentPosition(), VoicePlayer.getInstance().getSegmentDuration());
            } else {
                voiceHolder.hideVoiceSymbol();
                voiceHolder.stopVoiceBubble();
            }
        } else if (viewHolder instanceof PrologueViewHolder) {
            PrologueViewHolder prologueHolder = (PrologueViewHolder) viewHolder;
            // Prologue content is shown only when the item is locked and has a castGroup.
            // Otherwise the container stays hidden from the reset.
            if (message.locked && message.castGroup != null) {
                prologueHolder.textContainer.setVisibility(View.VISIBLE);
                prologueHolder.setTopText(message.castGroup.title);
                prologueHolder.setBottomText(message.castGroup.subtitle);
                prologueHolder.setCastInfos(message.castGroup.casts);
            }
        }
    }

    /**
     *   在RecycleView子项的基础上，添加了触摸手势的回调接口
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public static final int SIDE_LEFT = 0;
        public static final int SIDE_RIGHT = 1;

        public CircleImageView avatarView;
        public TextView userNameView;
        public ProgressWheel sendProgress;
        public FrameLayout sendErrorContainer;
        public LinearLayout contentGroup;
        public BubbleLayout contentBubble;
        public BubbleLayout imageBubble;
        public TextView voicePromptView;
        public SimpleDraweeView imageView;
        public LinearLayout textContainer;
        public TextView messageTextView;
        public SentenceFuriganaView furiganaView;
        public View borderLine;
        public TextView translationView;
        public ImageView voiceSymbolView;

        private ChatItemListener listener;

        /**
         * Taken from itemView once, at construction. Inflating with a parent and without attaching
         * gives itemView the parent's LayoutParams type, which this cast relies on. setTopMargin
         * changes this object and sets it again.
         */
        private RecyclerView.LayoutParams layoutParams;

        /**
         * Every id below must exist in each layout this holder is inflated from, because several
         * of the views are used right after lookup.
         */
        public MessageViewHolder(View itemView, ChatItemListener listener) {
            super(itemView);
            this.listener = listener;

            this.avatarView = itemView.findViewById(R.id.userAvatar_ImageView);
            this.userNameView = itemView.findViewById(R.id.userNameTextView);
            this.sendProgress = itemView.findViewById(R.id.msgSendProgressWheel);
            this.sendErrorContainer = itemView.findViewById(R.id.msgSendErrorContainer);
            this.contentGroup = itemView.findViewById(R.id.msgContentGroup);
            this.contentBubble = itemView.findViewById(R.id.msgContentBubbleLayout);
            this.imageBubble = itemView.findViewById(R.id.imageContentBubbleLayout);
            this.voicePromptView = itemView.findViewById(R.id.voicePrompt_TextView);
            this.imageView = itemView.findViewById(R.id.imageMessage_DraweeView);
            this.textContainer = itemView.findViewById(R.id.chatMessageContainer);
            this.messageTextView = itemView.findViewById(R.id.chatMessage_TextView);
            this.furiganaView = itemView.findViewById(R.id.chatMessage_FuriganaView);
            borderLine = itemView.findViewById(R.id.borderLine_View);
            translationView = itemView.findViewById(R.id.translationText_TextView);
            this.voiceSymbolView = itemView.findViewById(R.id.voice_symbol_ImageView);

            voicePromptView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            textContainer.setVisibility(View.GONE);
            borderLine.setVisibility(View.GONE);
            translationView.setVisibility(View.GONE);
            voiceSymbolView.setVisibility(View.GONE);
            imageBubble.setVisibility(View.GONE);

            this.sendProgress.setVisibility(View.GONE);
            this.sendErrorContainer.setVisibility(View.GONE);
            // These three views route to onClick, which tells them apart by view id. Only
            // contentGroup also takes long clicks.
            this.sendErrorContainer.setOnClickListener(this);
            this.avatarView.setOnClickListener(this);
            this.contentGroup.setOnClickListener(this);
            this.contentGroup.setOnLongClickListener(this);

            this.layoutParams = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
            // The text views are limited to the screen width minus 70dp.
            int messageMaxWidth = AppUtil.getScreenWidth((Activity) context) - AppUtil.dpToPx(context, 70);

            furiganaView.setMaxWidth(messageMaxWidth);
            messageTextView.setMaxWidth(messageMaxWidth);
            translationView.setMaxWidth(messageMaxWidth);
        }

        /**
         * Tries three sources in order: a drawable resource named by avatarName, where 0 means
         * none was found, then a cached file for avatarUrl, then the ic_msg_send_error drawable.
         * The cached file is decoded on the calling thread.
         */
        public void bindAvatar(String avatarName, String avatarUrl) {
            int imageId = 0;
            if (!TextUtils.isEmpty(avatarName)) {
                imageId = AppUtil.getDrawableResId(avatarName);
            }
            if (imageId != 0) {
                avatarView.setImageResource(imageId);
            } else {
                if (TextUtils.isEmpty(avatarUrl)) {
                    avatarView.setImageResource(R.drawable.ic_msg_send_error);
                } else {
                    String filePath = PlayPresenter.getCachePath(avatarUrl);
                    File imageFile = new File(filePath);
                    if (imageFile.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        avatarView.setImageBitmap(bitmap);
                    } else {
                        avatarView.setImageResource(R.drawable.ic_msg_send_error);
                    }
                }
            }
        }

        /**
         * The ratio never drops below 1.4. For example, 300x600 gives 0.5, which is raised to 1.4,
         * while 1000x500 gives 2.0.
         */
        private void setImageAspectRatio(SimpleDraweeView imageView, final int width, final int height) {
            float aspectRatio = Math.max(1.4f, width * 1.0f / height);

            if (imageView != null) {
                if (aspectRatio > 0) {
                    imageView.setAspectRatio(aspectRatio);
                }
            }
        }

        /**
         * Prefers a locally cached file and otherwise loads through DownloadCache's proxy URL. A
         * new hierarchy with fit-center scaling and 5dp corners is built on every bind.
         */
        public void bindImage(String imageUrl) {
            if (TextUtils.isEmpty(imageUrl)) return;
            if (imageView == null) return;

            imageView.setVisibility(View.VISIBLE);

            Uri uri;
            String filePath = PlayPresenter.getCachePath(imageUrl);
            File imageFile = new File(filePath);
            if(imageFile.exists()) {
                uri = Uri.fromFile(imageFile);
            }
            else {
                String remoteUrl = DownloadCache.getCache().getProxyUrl(imageUrl);
                uri = Uri.parse(remoteUrl);
            }

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setRoundingParams(new RoundingParams().setCornersRadius(AppUtil.dpToPx(context, 5)))
                    .build();

            imageView.setHierarchy(hierarchy);

            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                    // Without image info there is no size to derive the aspect ratio from, so the
                    // view keeps its current layout.
                    if (imageInfo == null) {
                        return;
                    }

                    Activity activity = (Activity) context;
                    int width = AppUtil.getScreenWidth(activity)
                            - (int)context.getResources().getDimension(R.dimen.talk_room_dialog_chat_bubble_image_msg_cannot_use_width);
                    // The width is fixed to the screen minus the reserved space, and the aspect
                    // ratio set next then decides the height.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = width;
                    imageView.setLayoutParams(layoutParams);

                    setImageAspectRatio(imageView, imageInfo.getWidth(), imageInfo.getHeight());
                }
            };

            AbstractDraweeController draweeController =
                    Fresco.newDraweeControllerBuilder()
                            .setControllerListener(listener)
                            .setUri(uri)
                            .build();

            imageView.setController(draweeController);
        }

        /**
         * Text with braces is normalized and drawn by the furigana view, measured with
         * translationView's paint. Other text goes to the plain TextView. Each branch hides the
         * other view so that a recycled row never shows both.
         */
        public void bindMessageText(String text) {
            if(TextUtils.isEmpty(text))
                return;

            if(FuriganaUtils.hasBraces(text) && furiganaView != null) {
                text = FuriganaUtils.normalizeFurigana(text);
                furiganaView.setMarkedText(translationView.getPaint(), text, -1, -1);
                messageTextView.setVisibility(View.GONE);
                furiganaView.setVisibility(View.VISIBLE);
                textContainer.setVisibility(View.VISIBLE);
            }
            else {
                messageTextView.setText(text);
                furiganaView.setVisibility(View.GONE);
                messageTextView.setVisibility(View.VISIBLE);
                textContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * An empty translation leaves the views as they are. When the text contains the marker
         * checked below, the border turns red and 3dp tall. Otherwise it is a 0.5dp line in the
         * primary dark color.
         */
        public void bindTranslation(String translation) {
            if(TextUtils.isEmpty(translation))
                return;

            translationView.setText(translation);
            borderLine.setVisibility(View.VISIBLE);
            translationView.setVisibility(View.VISIBLE);

            if (translation.contains("出错:\n")) {
                borderLine.setBackgroundColor(Color.RED);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) borderLine.getLayoutParams();
                lp.height = AppUtil.dpToPx(context, 3);
                borderLine.setLayoutParams(lp);
            } else {
                borderLine.setBackgroundColor(context.getResources().getColor(R.color.myPrimaryDarkColor));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) borderLine.getLayoutParams();
                lp.height = AppUtil.dpToPx(context, 0.5f);
                borderLine.setLayoutParams(lp);
            }
        }

        /**
         * The name is hidden for an empty role name and for the two role names listed. When a user
         * name is present it is appended, so role "A" with user "B" shows "A(B饰)".
         */
        public void bindUserName(String roleName, String userName) {
            if (TextUtils.isEmpty(roleName) || roleName.equals("旁白君") || roleName.equals("全员")) {
                userNameView.setVisibility(View.GONE);
                return;
            }

            userNameView.setVisibility(View.VISIBLE);

            if(!TextUtils.isEmpty(userName)) {
                roleName = String.format("%s(%s饰)", roleName, userName);
            }
            userNameView.setText(roleName);
        }

        public void hideSendProgress() {
            sendProgress.setVisibility(View.GONE);
        }

        public void hideSendError() {
            sendErrorContainer.setVisibility(View.GONE);
        }

        public void hideTranslation() {
            borderLine.setVisibility(View.GONE);
            translationView.setVisibility(View.GONE);
        }

        public void hideVoiceSymbol() {
            voiceSymbolView.setVisibility(View.GONE);
        }

        /**
         * Changes the cached params and sets them again, so the layout picks up the new margin.
         */
        public void setTopMargin(int topMargin) {
            layoutParams.topMargin = topMargin;
            this.itemView.setLayoutParams(layoutParams);
        }

        /**
         * 0 shows the standard icon, and every other value shows the play icon.
         */
        public void setVoiceSymbol(int state)
        {
            voiceSymbolView.setVisibility(View.VISIBLE);

            if(state == 0) {
                voiceSymbolView.setImageResource(R.drawable.ic_standard_voice_symbol);
            }
            else if(state == 1) {
                voiceSymbolView.setImageResource(R.drawable.ic_voice_play);
            }
            else {
                voiceSymbolView.setImageResource(R.drawable.ic_voice_play);
            }
        }

        public void showSendProgress() {
            sendProgress.setVisibility(View.VISIBLE);
            sendErrorContainer.setVisibility(View.GONE);
        }

        public void showSendError() {
            sendErrorContainer.setVisibility(View.VISIBLE);
            sendProgress.setVisibility(View.GONE);
        }

        /**
         * Uses the visibility of imageBubble to decide which bubble is running. The image bubble
         * is also hidden once it stops.
         */
        public void stopVoiceBubble() {
            if(imageBubble.getVisibility() == View.VISIBLE) {
                imageBubble.stopProgress();
                imageBubble.setVisibility(View.GONE);
            }
            else {
                contentBubble.stopProgress();
            }
        }

        /**
         * Image rows animate imageBubble and make it visible, and other rows animate
         * contentBubble. The third argument is the remaining time: a position of 3000 with a
         * duration of 10000 passes 7000.
         */
        public void updateVoiceProgress(final int voiceCurrentPosition, final int voiceDuration) {
            if(imageView.getVisibility() == View.VISIBLE) {
                imageBubble.startRetainedProgress(voiceCurrentPosition, voiceDuration, voiceDuration - voiceCurrentPosition);
                imageBubble.setVisibility(View.VISIBLE);
            }
            else {
                contentBubble.startProgress(voiceCurrentPosition, voiceDuration, voiceDuration - voiceCurrentPosition);
            }
        }

        @Override
        public void onClick(View v) {
            if(this.listener == null)
                return;

            // getAdapterPosition can be RecyclerView.NO_POSITION while the layout is changing, and
            // the value is passed on unchanged.
            int position = this.getAdapterPosition();

            int viewId = v.getId();
            if(viewId == R.id.msgContentGroup) {
                this.listener.onContentClick(this, position);
            }
            else if(viewId == R.id.msgSendErrorContainer) {
                this.listener.onErrorClick(this, position);
            }
            else if(viewId == R.id.userAvatar_ImageView) {
                this.listener.onAvatarClick(this, position);
            }
        }

        /**
         * Returns false only when no listener is set. When a listener exists the event counts as
         * consumed, even for a view that is not the content group.
         */
        @Override
        public boolean onLongClick(View v) {
            if(this.listener == null) {
                return false;// true表示返回值被消耗
            }

            int position = this.getAdapterPosition();

            int viewId = v.getId();
            if (viewId == R.id.msgContentGroup) {
                this.listener.onContentLongClick(this, position);
            }
            return true;
        }
    }

    public class TextViewHolder extends MessageViewHolder {

        /**
         * These views are already hidden by the base constructor, so these calls repeat that
         * setup.
         */
        public TextViewHolder(View itemView, ChatItemListener listener) {
            super(itemView, listener);
            this.voicePromptView.setVisibility(View.GONE);
            this.voiceSymbolView.setVisibility(View.GONE);
            this.imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds nothing to the base class. The separate type lets onBindViewHolder choose the voice
     * binding branch.
     */
    public class VoiceViewHolder extends MessageViewHolder {

        public VoiceViewHolder(View itemView, ChatItemListener listener) {
            super(itemView, listener);
        }
    }

    public class PrologueViewHolder extends MessageViewHolder {
        private TextView topTextView;
        private TextView topBorderLine;
        private TextView bottomTextView;
        private TextView bottomBorderLine;
        private RecyclerView castInfoList;

        /**
         * The prologue layout must contain all the base ids and the cast list views found below.
         */
        public PrologueViewHolder(View itemView, ChatItemListener listener) {
            super(itemView, listener);

            voicePromptView.setVisibility(View.GONE);
            voiceSymbolView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            furiganaView.setVisibility(View.GONE);
            messageTextView.setVisibility(View.GONE);
            translationView.setVisibility(View.GONE);
            borderLine.setVisibility(View.GONE);

            topTextView = itemView.findViewById(R.id.topTextView);
            topBorderLine = itemView.findViewById(R.id.topBorderLine);
            bottomTextView = itemView.findViewById(R.id.bottomTextView);
            bottomBorderLine = itemView.findViewById(R.id.bottomBorderLine);
            castInfoList = itemView.findViewById(R.id.castInfoList);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            // Auto-measure lets the nested list size itself to its content inside the row.
            layoutManager.setAutoMeasureEnabled(true);
            castInfoList.setLayoutManager(layoutManager);

            Activity activity = (Activity) context;
            // The cast list and the texts share one width: the screen minus the space reserved for
            // text bubbles.
            int width = AppUtil.getScreenWidth(activity)
                    - (int)context.getResources().getDimension(R.dimen.talk_room_dialog_chat_bubble_text_msg_cannot_use_width);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) castInfoList.getLayoutParams();
            layoutParams.width = width;
            castInfoList.setLayoutParams(layoutParams);

            topTextView.setMaxWidth(width);
            topBorderLine.setMaxWidth(width);
            bottomTextView.setMaxWidth(width);
            bottomBorderLine.setMaxWidth(width);
        }

        /**
         * An empty title hides both the text and its border line, and a non-empty one shows both.
         */
        public void setTopText(String text) {
            if (TextUtils.isEmpty(text)) {
                topTextView.setVisibility(View.GONE);
                topBorderLine.setVisibility(View.GONE);
            } else {
                topTextView.setVisibility(View.VISIBLE);
                topBorderLine.setVisibility(View.VISIBLE);
                topTextView.setText(text);
            }
        }

        public void setBottomText(String text) {
            if (TextUtils.isEmpty(text)) {
                bottomTextView.setVisibility(View.GONE);
                bottomBorderLine.setVisibility(View.GONE);
            } else {
                bottomTextView.setVisibility(View.VISIBLE);
                bottomBorderLine.setVisibility(View.VISIBLE);
                bottomTextView.setText(text);
            }
        }

        /**
         * A null or empty list returns without touching castInfoList, so the list keeps whatever
         * adapter it had before. Otherwise a new PrologueCastAdapter is set on every bind.
         */
        public void setCastInfos(List<CastInfo> castInfos) {
            if (castInfos == null || castInfos.size() <= 0) {
                return;
            }
            PrologueCastAdapter prologueCastAdapter = new PrologueCastAdapter(context, castInfos);
            castInfoList.setAdapter(prologueCastAdapter);
        }
    }

    /*============== Listener ==============*/
    public interface ChatItemListener {
        /**
         * Each callback gets the holder and the adapter position read when the click happened.
         */
        void onContentClick(RecyclerView.ViewHolder holder, int position);

        void onErrorClick(RecyclerView.ViewHolder holder, int position);

        void onAvatarClick(RecyclerView.ViewHolder holder, int position);

        void onContentLongClick(RecyclerView.ViewHolder holder, int position);
    }
}
