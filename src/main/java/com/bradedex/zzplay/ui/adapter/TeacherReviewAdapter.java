/*
 * Shows a teacher review feed as a RecyclerView of voice-message rows, plus one trailing subscribe
 * row while the user is not subscribed. Rows whose sender is a system user use the receive layout
 * and the rest use the review layout. The review layout also looks up a MessageItem with the same
 * msgId for a title and a Fresco-loaded image. One playing position is tracked, and its row
 * animates the voice symbol when bound. Add and remove calls edit the list in place with per-item
 * notifications unless updates are disabled. Listeners must be set before rows are created,
 * because holders capture them at construction.
 */
package com.bradedex.zzplay.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.play.module.MessageItem;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.GifView;

import java.util.ArrayList;
import java.util.Iterator;

public class TeacherReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * getItemViewType returns only VOICE_RECEIVE, VOICE_SEND and SUBSCRIBE, and their ordinals
     * serve as the view type ints.
     */
    public enum VIEW_TYPE
    {
        TEXT_RECEIVE,
        TEXT_SEND,
        VOICE_RECEIVE,
        VOICE_SEND,
        IMAGE_RECEIVE,
        IMAGE_SEND,
        SUBSCRIBE
    }

    public enum MSG_TYPE
    {
        TEXT,
        VOICE,
        IMAGE
    }

    public interface ItemClickListener
    {
        void onMessageClick(RecyclerView.ViewHolder clickedView, int position);

        void onAvatarClick(RecyclerView.ViewHolder clickedView, int position);

        void onMessageLongClick(RecyclerView.ViewHolder clickedView, int position);

        void onNameClick(RecyclerView.ViewHolder clickedView, int position);

        void onImageClick(RecyclerView.ViewHolder clickedView, int position);
    }

    public interface SubscribeListener
    {
        void onSubscribeClick();
    }

    /**
     * Voice length in seconds that fills the whole usable bubble width; see calcBubbleWidth.
     */
    private static final int   MAX_VOICE_SECONDS   = 60;
    /**
     * Avatar pools are indexed by userId modulo their length, so one user keeps the same drawable
     * on every row.
     */
    private static final int[] FEMALE_AVATARS      = new int[] { R.drawable.v1_user_avatar_female_1,
            R.drawable.v1_user_avatar_female_2, R.drawable.v1_user_avatar_female_3,
            R.drawable.v1_user_avatar_female_4, R.drawable.v1_user_avatar_female_5,
            R.drawable.v1_user_avatar_female_6, R.drawable.v1_user_avatar_female_7,
            R.drawable.v1_user_avatar_female_8, R.drawable.v1_user_avatar_female_9,
            R.drawable.v1_user_avatar_female_10 };

    private static final int[] MALE_AVATARS        = new int[] { R.drawable.v1_user_avatar_male_1,
            R.drawable.v1_user_avatar_male_2, R.drawable.v1_user_avatar_male_3,
            R.drawable.v1_user_avatar_male_4, R.drawable.v1_user_avatar_male_5,
            R.drawable.v1_user_avatar_male_6, R.drawable.v1_user_avatar_male_7,
            R.drawable.v1_user_avatar_male_8, R.drawable.v1_user_avatar_male_9,
            R.drawable.v1_user_avatar_male_10 };

    private static final int[] TEACHER_AVATARS     = new int[] { R.drawable.v1_teacher_avatar_female_9 };

    private int                maxLimit            = 300;
    /**
     * Read once in the constructor from the presenter; isSelfMessage compares senders against it.
     */
    private int                currentUserId       = -1;

    /**
     * When false, addMessage and removeMessage return without touching the list; setData still
     * replaces it.
     */
    private boolean            updatesEnabled      = true;

    private int                firstItemTopMargin  = 0;
    /**
     * -1 means nothing is playing; otherwise the row at this index runs its voice animation when
     * bound.
     */
    private int                playingPosition     = -1;
    private ItemClickListener  itemClickListener;
    private SubscribeListener  subscribeListener;
    private Context            context;
    private LayoutInflater     inflater;
    private boolean            subscribed;                                     //是否已经订阅

    private boolean            hasReviews;                                      //老师是否有评论

    private int                selectedIndex;                                             //选中的条目索引

    /**
     * When true, binding leaves the red dot of receive rows as it was.
     */
    boolean                    unreadHidden        = false;

    /**
     * Both lists are held by reference, so add and remove calls change the lists the caller passed
     * in.
     */
    private ArrayList<GroupMessageItem> messages;

    private ArrayList<MessageItem>      infos;

    /**
     * subscribe seeds the flag that decides whether the trailing subscribe row exists, and
     * hasReviews picks the notice text shown in that row.
     */
    public TeacherReviewAdapter(Context context, ArrayList messages, ArrayList infos, boolean subscribe,
                                boolean hasReviews)
    {
        this.context = context;
        this.messages = messages;
        this.infos = infos;
        this.inflater = LayoutInflater.from(context);
        this.currentUserId = PresenterHolder.getPresenter().getUserNumber();
        this.subscribed = subscribe;
        this.hasReviews = hasReviews;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Each view type maps to its own layout. Voice holders also receive the viewType so they
        // know which optional views the layout has.
        if (viewType == VIEW_TYPE.VOICE_RECEIVE.ordinal())
        {
            View view = this.inflater.inflate(R.layout.item_chat_voice_receive, parent, false);
            return new VoiceViewHolder(view, this.itemClickListener, viewType);
        }
        else if (viewType == VIEW_TYPE.VOICE_SEND.ordinal())
        {
            View view = this.inflater.inflate(R.layout.item_chat_voice_review, parent, false);
            return new VoiceViewHolder(view, this.itemClickListener, viewType);
        }
        else if (viewType == VIEW_TYPE.SUBSCRIBE.ordinal())
        {
            View view = this.inflater.inflate(R.layout.item_subscribe_teacher_review, parent, false);
            return new SubscribeViewHolder(view, this.subscribeListener);
        }
        return null;
    }

    /**
     * Usable width is the screen width minus a reserved dimension, split into 60 per-second steps
     * added to a minimum. For example, with 900 px usable and a 100 px minimum, one step is 15 px.
     * A 10-second voice gives 100 + 150 = 250 px, and a 70-second one would give 1150 px but is
     * capped at 900 + 100 = 1000 px.
     */
    private int calcBubbleWidth(int voiceLength)
    {
        int maxChatContentWidth = (int) (AppUtil.getScreenWidth((Activity) context) -
                context.getResources().getDimension(R.dimen.chat_bubble_cannot_use_width));

        int bubbleMinChatLength = (int) context.getResources().getDimension(R.dimen.chat_bubble_min_length);

        int chatVoiceLength = maxChatContentWidth / MAX_VOICE_SECONDS;

        int bubbleLength = bubbleMinChatLength + voiceLength * chatVoiceLength;
        bubbleLength = Math.min(bubbleLength, maxChatContentWidth + bubbleMinChatLength);

        return bubbleLength;
    }

    /**
     * System-user messages get the single teacher avatar. Otherwise gender 1 picks from the male
     * pool and any other value from the female pool. For example, userId 23 gives 23 % 10 = 3, the
     * fourth drawable.
     */
    private int getAvatarRes(int position)
    {
        GroupMessageItem msg = messages.get(position);

        int avatarRes;
        if (isTeacherMessage(position))
        {
            avatarRes = TEACHER_AVATARS[0];
        }
        else if (msg.gender == 1)
        {
            avatarRes = MALE_AVATARS[msg.userId % MALE_AVATARS.length];
        }
        else
        {
            avatarRes = FEMALE_AVATARS[msg.userId % FEMALE_AVATARS.length];
        }

        return avatarRes;
    }

    /**
     * A zero voiceLength counts as text and any other value as voice.
     */
    private int getMsgType(int position)
    {
        int type;
        GroupMessageItem msg = getMessage(position);
        if (msg.voiceLength == 0)
        {
            type = MSG_TYPE.TEXT.ordinal();
        }
        else
        {
            type = MSG_TYPE.VOICE.ordinal();
        }
        return type;
    }

    private boolean isSelfMessage(int position)
    {
        return messages.get(position).userId == currentUserId;
    }

    private boolean isTeacherMessage(int position)
    {
        // An empty list returns false before any index is read.
        if (messages.size() == 0)
        {
            return false;
        }
        return AppUtil.isSystemUser(messages.get(position).userId);
    }

    /**
     * Appends at the end and notifies only that insert. It does nothing while updates are
     * disabled, when the list is null, or when the list is empty, so an empty feed has to be
     * filled through setData.
     */
    public void addMessage(GroupMessageItem msg)
    {
        if (!updatesEnabled)
        {
            return;
        }

        if (msg == null || messages == null)
        {
            return;
        }

        if (messages.size() == 0)
        {
            return;
        }

        messages.add(msg);
        notifyItemInserted(messages.size() - 1);
    }

    public void clearPlayingItem()
    {
        if (messages == null) return;

        // The old index is saved before resetting so that row can be redrawn in its stopped state.
        // An out-of-range old index skips the notify.
        int playingPos = playingPosition;
        resetPlayingPosition();
        if (playingPos < 0 || playingPos >= messages.size()) return;

        notifyItemChanged(playingPos);
    }

    public void removeMessage(GroupMessageItem msg)
    {
        if (!updatesEnabled)
        {
            return;
        }

        if (msg == null || messages == null)
        {
            return;
        }

        // indexOf finds the first item equal by equals. The index is taken before removal because
        // notifyItemRemoved needs the old position.
        int pos = messages.indexOf(msg);

        if (pos < 0 || pos >= messages.size())
        {
            return;
        }

        messages.remove(msg);
        notifyItemRemoved(pos);
    }

    public void removeMessages(ArrayList<GroupMessageItem> msgList)
    {
        if (msgList == null || msgList.isEmpty())
        {
            return;
        }

        // Each entry goes through removeMessage, so every one gets the same checks and its own
        // notifyItemRemoved.
        for (GroupMessageItem msg : msgList)
        {
            removeMessage(msg);
        }
    }

    /**
     * Redraws the playing row so onBindViewHolder starts its animation. setPlayingPosition does
     * not notify the new row itself, so call this after it.
     */
    public void refreshPlayingItem()
    {
        if (messages == null) return;

        if (playingPosition < 0 || playingPosition >= messages.size()) return;

        notifyItemChanged(playingPosition);
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public GroupMessageItem getMessage(final int pos)
    {
        // Returns null for an index at or past the end, and for a null list.
        if (messages == null || pos >= messages.size()) return null;

        return messages.get(pos);
    }

    public boolean isSubscribed()
    {
        return subscribed;
    }

    public boolean isUpdatesEnabled()
    {
        return updatesEnabled;
    }

    public int getFirstItemTopMargin()
    {
        return firstItemTopMargin;
    }

    public int getPlayingPosition()
    {
        return playingPosition;
    }

    /**
     * Matches by msgId rather than by object, scanning from the end of the list.
     */
    public boolean containsMessage(GroupMessageItem msg)
    {
        int len = messages.size();
        for (int i = len - 1; i >= 0; i--)
        {
            if (messages.get(i).msgId == msg.msgId)
            {
                return true;
            }
        }
        return false;
    }

    public void resetPlayingPosition()
    {
        playingPosition = -1;
    }

    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Replaces both list references and redraws every row; unlike addMessage and removeMessage, it
     * ignores updatesEnabled.
     */
    public void setData(ArrayList<GroupMessageItem> messages, ArrayList<MessageItem> infos)
    {
        this.messages = messages;
        this.infos = infos;
        notifyDataSetChanged();
    }

    public void setMaxLimit(int maxLimit)
    {
        // Zero or negative values are ignored, keeping the previous limit.
        if (maxLimit <= 0) return;

        this.maxLimit = maxLimit;
    }

    public void setItemClickListener(ItemClickListener listener)
    {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount()
    {
        // Unsubscribed users get one extra row after the messages: 5 messages give a count of 6,
        // with index 5 as the subscribe row. A null list gives 0 and no subscribe row.
        int count = 0;
        if (messages != null)
        {
            if (subscribed) count = messages.size();
            else count = messages.size() + 1;
        }
        return count;
    }

    public void setSubscribeListener(SubscribeListener listener)
    {
        this.subscribeListener = listener;
    }

    public void setSubscribed(boolean subscribe)
    {
        this.subscribed = subscribe;
    }

    public void setUpdatesEnabled(boolean updatesEnabled)
    {
        this.updatesEnabled = updatesEnabled;
    }

    public void setFirstItemTopMargin(int topMargin)
    {
        // An unchanged margin skips the full refresh.
        if (topMargin == firstItemTopMargin)
        {
            return;
        }
        this.firstItemTopMargin = topMargin;

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position)
    {

        // The subscribe row sits at index messages.size(). Every other index is a message row,
        // typed by whether its sender is a system user.
        if (!subscribed)
        {
            if (messages != null && position == messages.size())
            {
                return VIEW_TYPE.SUBSCRIBE.ordinal();
            }
        }

        return isTeacherMessage(position) ? VIEW_TYPE.VOICE_RECEIVE.ordinal() : VIEW_TYPE.VOICE_SEND.ordinal();

    }

    /**
     * Clears the previous row first, which notifies it so its animation stops, then records the
     * new index without notifying it.
     */
    public void setPlayingPosition(int position)
    {
        clearPlayingItem();
        playingPosition = position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewholder, final int position)
    {
        if (viewholder instanceof VoiceViewHolder)
        {
            int type = getItemViewType(position);
            final VoiceViewHolder holder = (VoiceViewHolder) viewholder;

            // Other positions get a margin of 0 because a recycled holder may still carry the
            // first row's margin.
            holder.setTopMargin(position == 0 ? firstItemTopMargin : 0);

            GroupMessageItem msg = messages.get(position);

            holder.avatarView.setImageResource(getAvatarRes(position));

            holder.nameView.setText(msg.userName);

            holder.durationView.setText(String.format("%d″", msg.voiceLength));

            holder.setContentWidth(calcBubbleWidth(msg.voiceLength));
            if (type == VIEW_TYPE.VOICE_SEND.ordinal())
            {
                if (holder.imageView != null)
                {
                    int msgId = msg.msgId;

                    // Uses the first MessageItem whose msgId matches; with no match, the image
                    // view is left untouched.
                    Iterator<MessageItem> iterator = infos.iterator();
                    while (iterator.hasNext())
                    {
                        MessageItem info = iterator.next();
                        if (info.msgId == msgId)
                        {
                            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).build();

                            holder.imageView.setHierarchy(hierarchy);

                            BaseControllerListener<ImageInfo> contentListener = new BaseControllerListener<ImageInfo>()
                            {
                                @Override
                                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim)
                                {
                                    if (imageInfo == null)
                                    {
                                        return;
                                    }

                                    // The aspect ratio is width over height but never below 1.4.
                                    // An 800 by 400 image gives 2.0, and a 300 by 400 one gives
                                    // 1.4, so tall images get a wider box.
                                    float ratio = Math.max(1.4f, imageInfo.getWidth() * 1.0f / imageInfo.getHeight());

                                    if (holder.imageView != null && ratio > 0)
                                    {
                                        AppUtil.getScreenWidth((Activity) context);
                                        holder.imageView.setAspectRatio(ratio);
                                    }
                                }
                            };

                            // The image path from the MessageItem is appended to a fixed base
                            // address.
                            String imgUrl = String.format("%s%s", "http://media.example/quest/",
                                    info.imageUrl);
                            AbstractDraweeController mDraweeController = Fresco.newDraweeControllerBuilder()
                                    .setControllerListener(contentListener).setUri(imgUrl).build();
                            holder.imageView.setController(mDraweeController);
                            break;
                        }
                        else
                        {
                            continue;
                        }
                    }
                }
                if (holder.titleView != null)
                {
                    int msgId = msg.msgId;

                    Iterator<MessageItem> iterator = infos.iterator();
                    while (iterator.hasNext())
                    {
                        MessageItem info = iterator.next();
                        if (info.msgId == msgId)
                        {
                            // The title joins a fixed prefix, the group number and the MessageItem
                            // title.
                            String title = "语音室" + info.groupNumber + "：" + info.title;
                            holder.titleView.setText(title);
                            break;
                        }
                        else
                        {
                            continue;
                        }
                    }
                }
            }
            else if (type == VIEW_TYPE.VOICE_RECEIVE.ordinal() && !unreadHidden)
            {
                // The red dot is shown when AppPreferences reports the msgId, formatted as a
                // decimal string, as review history, and hidden otherwise.
                boolean isHistory = AppPreferences.isReviewHistory(String.format("%d", messages.get(position).msgId));
                if (isHistory) holder.redDot.setVisibility(View.VISIBLE);
                else holder.redDot.setVisibility(View.GONE);
            }

            // Every bind sets the animation state, so a recycled holder that was playing stops
            // unless its new position is the playing one.
            if (position == playingPosition)
            {
                holder.playVoice();
            }
            else
            {
                holder.stopVoice();
            }
        }
        else if (viewholder instanceof SubscribeViewHolder)
        {
            SubscribeViewHolder holder = (SubscribeViewHolder) viewholder;
            holder.setTopMargin(position == 0 ? firstItemTopMargin : 0);
            // hasReviews chooses between the two notice texts on the subscribe row.
            if (hasReviews) holder.remindTextView.setText("后面没有了噢~");
            else holder.remindTextView.setText("还没有收到老师点评噢~");
        }
    }

    /**
     * Captures the listener at construction; the subscribe button is its only click source.
     */
    public static class SubscribeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        TextView                    subscribeButton;
        SubscribeListener           listener;
        private RecyclerView.LayoutParams   itemParams;

        TextView                    remindTextView;

        public SubscribeViewHolder(View v, SubscribeListener listener)
        {
            super(v);
            subscribeButton = (TextView) v.findViewById(R.id.subscribe_button);
            remindTextView = (TextView) v.findViewById(R.id.remind_TextView);
            // The layout params are fetched once and changed in setTopMargin. Setting them again
            // on the view makes the change take effect.
            itemParams = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
            subscribeButton.setOnClickListener(this);
            this.listener = listener;
        }

        public void setTopMargin(int topMargin)
        {
            itemParams.topMargin = topMargin;
            this.itemView.setLayoutParams(itemParams);
        }

        @Override
        public void onClick(View v)
        {
            if (listener == null) return;
            int id = v.getId();

            switch (id)
            {
                case R.id.subscribe_button:
                    listener.onSubscribeClick();
                    break;

                default:
                    break;
            }
        }

    }

    public static class VoiceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener
    {

        public ImageView                    avatarView;
        public GifView                      voiceSymbolView;
        public TextView                     nameView;

        public TextView                     titleView;

        public TextView                     durationView;

        public ProgressWheel                sendProgress;

        public LinearLayout                 contentGroup;

        private RecyclerView.LayoutParams   itemParams;

        private RelativeLayout.LayoutParams contentParams;

        private ItemClickListener           clickListener;

        public DraweeView                   imageView;

        public View                         redDot;

        public VoiceViewHolder(View v, ItemClickListener listener, int viewType)
        {

            super(v);
            this.clickListener = listener;
            this.avatarView = (ImageView) v.findViewById(R.id.userAvatar_ImageView);
            this.nameView = (TextView) v.findViewById(R.id.userName_TextView);
            this.durationView = (TextView) v.findViewById(R.id.voiceDuration_TextView);
            this.voiceSymbolView = (GifView) v.findViewById(R.id.voice_symbol_GifView);
            this.sendProgress = (ProgressWheel) v.findViewById(R.id.msgSendProgressWheel);
            this.contentGroup = (LinearLayout) v.findViewById(R.id.msgContentGroup);
            this.redDot = v.findViewById(R.id.circle_red);

            // Only the review layout supplies the title and image views. For the receive layout
            // they stay null, and onBindViewHolder checks them before use.
            if (viewType == VIEW_TYPE.VOICE_SEND.ordinal())
            {
                this.titleView = (TextView) v.findViewById(R.id.title_textView_review);
                this.imageView = (DraweeView) v.findViewById(R.id.read_content_imageView);
            }
            else if (viewType == VIEW_TYPE.VOICE_RECEIVE.ordinal())
            {
                this.titleView = null;
                this.imageView = null;
            }

            // The voice symbol starts paused and the send progress starts hidden until the adapter
            // changes them.
            this.voiceSymbolView.setPaused(true);
            this.sendProgress.setVisibility(View.GONE);

            this.avatarView.setOnClickListener(this);
            this.nameView.setOnClickListener(this);
            this.contentGroup.setOnClickListener(this);
            this.contentGroup.setOnLongClickListener(this);

            if (imageView != null) this.imageView.setOnClickListener(this);

            this.contentParams = (RelativeLayout.LayoutParams) this.contentGroup.getLayoutParams();

            this.itemParams = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
        }

        public void hideProgress()
        {
            this.sendProgress.setVisibility(View.GONE);
        }

        public void setContentWidth(int width)
        {
            this.contentParams.width = width;
            this.contentGroup.setLayoutParams(contentParams);
        }

        public void setTopMargin(int topMargin)
        {
            itemParams.topMargin = topMargin;
            this.itemView.setLayoutParams(itemParams);
        }

        public void showProgress()
        {
            this.sendProgress.setVisibility(View.VISIBLE);
        }

        public void stopVoice()
        {
            // stopVoice and playVoice both rewind the animation, so playing always starts from the
            // first frame.
            voiceSymbolView.setMovieTime(0);
            voiceSymbolView.setPaused(true);
        }

        public void playVoice()
        {
            voiceSymbolView.setMovieTime(0);
            voiceSymbolView.setPaused(false);
        }

        @Override
        public void onClick(View v)
        {
            if (clickListener == null) return;
            // The position is read at tap time and passed on unchecked, together with this holder,
            // to the callback chosen by the tapped view's id.
            int position = getAdapterPosition();

            switch (v.getId())
            {
                case R.id.userAvatar_ImageView:
                    clickListener.onAvatarClick(this, position);
                    break;
                case R.id.userName_TextView:
                    clickListener.onNameClick(this, position);
                    break;
                case R.id.msgContentGroup:
                    clickListener.onMessageClick(this, position);
                    break;
                case R.id.read_content_imageView:
                    clickListener.onImageClick(this, position);
                    break;
                default:
                    break;
            }

        }

        @Override
        public boolean onLongClick(View v)
        {
            if (clickListener == null) return false;
            int position = getAdapterPosition();
            switch (v.getId())
            {
                case R.id.msgContentGroup:
                    clickListener.onMessageLongClick(this, position);
                    break;
                default:
                    break;
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

}
