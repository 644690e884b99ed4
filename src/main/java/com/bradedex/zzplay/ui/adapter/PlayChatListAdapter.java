/*
 * Feeds a RecyclerView with a list of MatchItem script lines. It picks a row layout for each item
 * and binds text, furigana, romaji, translation, images, voice playback progress, cast lists and a
 * cover toolbar into view holders. The adapter keeps the caller's list by reference and changes it
 * in place through its add, insert and remove helpers, each followed by the matching RecyclerView
 * notification so rows stay in step with the data. getItemViewType turns an item's locked, speed,
 * duration and visible fields into a VIEW_TYPE ordinal, and onCreateViewHolder inflates the layout
 * for that ordinal. Shared state such as the focused, playing, highlighted and romaji-shown
 * positions is read during onBindViewHolder, so callers change it through setters that notify only
 * the rows that must redraw.
 */
package com.bradedex.zzplay.ui.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.player.tool.VoicePlayer;
import com.bradedex.zzplay.ui.widget.bubble.BubbleLayout;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.furigana.SentenceFuriganaView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the message list and all per-row display state. The nested holder classes are inner, not
 * static, so they read the adapter's context, listener and highlight fields directly.
 */
public class PlayChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Splits the usable bubble width into steps for calcBubbleWidth: with a maximum of 600 px,
     * each unit of duration adds 10 px.
     */
    private static final int WIDTH_DIVISOR = 60;

    // 仅显示对白对应的角色名称
    private boolean onlyShowRoleName = false;

    /**
     * Used for inflation and resources, and cast to Activity to get the screen width, so it must
     * be an Activity for the holders that measure width.
     */
    private Context context;
    /**
     * Shared with the caller: the adapter stores the list it is given and changes it in place, so
     * any change made from outside needs a matching notify call.
     */
    private ArrayList<MatchItem> messages;
    private OnChatItemClickListener itemClickListener;

    /**
     * Starts at 300 and changes only through setMaxCount, which ignores zero and negative values.
     */
    private int maxCount = 300;
    /**
     * Compared with each item's userId in isSelfMessage. It is set from the presenter in the
     * constructor and replaced only by a positive id through setSelfUserId.
     */
    private int selfUserId = -1;
    private LayoutInflater inflater;

    /**
     * Row layouts. Each ordinal is the int returned by getItemViewType and received by
     * onCreateViewHolder, so reordering the constants changes those ints. RECEIVE variants go to
     * items whose visible flag is true, and SEND variants to the rest.
     */
    public enum VIEW_TYPE {
        TEXT_RECEIVE,
        TEXT_SEND,
        VOICE_RECEIVE,
        VOICE_SEND,
        IMAGE_RECEIVE,
        IMAGE_SEND,
        PROLOGUE,
        IMAGE_COVER
    }

    /**
     * Content kinds, produced as ordinals by getMessageType. getItemViewType combines them with
     * the visible flag to choose a VIEW_TYPE.
     */
    public enum MSG_TYPE {
        TEXT,
        VOICE,
        IMAGE,
        PROLOGUE,
        IMAGE_COVER
    }

    /**
     * Read from a dimension at construction and replaceable through setBaseTopMargin. Only the row
     * at position 0 receives it; every other row gets 0.
     */
    private int baseTopMargin = 0; // 第一条消息顶部固定位的margin

    /**
     * The row whose voice is playing, or -1. Together with voiceSymbolState it decides whether a
     * VoiceViewHolder shows its symbol and progress.
     */
    private int playingPosition = -1;
    /**
     * Holds either -1 or a position whose item has a translation, as enforced by
     * setPendingPosition.
     */
    private int pendingPosition = -1;
    /**
     * -1 means no symbol. Any other value is passed to showVoiceSymbol, where 0 picks the standard
     * icon and everything else picks the play icon. It resets to -1 whenever the playing position
     * changes.
     */
    private int voiceSymbolState = -1;

    /**
     * Positions that have shown romaji furigana once. They keep showing it after focus moves away,
     * until setShowRomaji(false) clears the set. The stored ints are plain positions and are not
     * adjusted by insertMessage or removeMessage.
     */
    private Set<Integer> romajiShownPositions;
    /**
     * -1 when no row is focused. onBindViewHolder reads it for romaji furigana and for keeping
     * voice progress while recording. setFocusedPosition and setRecordState both move it.
     */
    private int focusedPosition = -1;
    private boolean showHint = false;
    private boolean showRomaji = false;
    private boolean supportChangePlayer = false;//能否换角色
    /**
     * Row and break index highlighted in the furigana view. showText passes highlightIndex only
     * for the row at highlightPosition and -1 for every other row.
     */
    private int highlightPosition = -1;
    private int highlightIndex = -1;
    /**
     * Null until setRecordState is first called. While it is RECORDING, the focused voice row with
     * a positive score keeps its progress state when it is rebound.
     */
    private RecordState recordState;

    /**
     * Callbacks from the row holders. Positions come from getAdapterPosition at click time, so
     * they can be RecyclerView.NO_POSITION (-1) while a row is being removed.
     */
    public interface OnChatItemClickListener {
        void onSendErrorClick(RecyclerView.ViewHolder holder, int position);

        void onContentLongClick(RecyclerView.ViewHolder holder, int position);

        void onContentClick(RecyclerView.ViewHolder holder, int position);

        void onAvatarClick(RecyclerView.ViewHolder holder, int position);

        void onShowAllRoleClick(int position);

        void onPlayClick();

        /**
         * Both are forwarded unchanged from the cast list inside a prologue row.
         */
        void onChangePlayer(int userId, CastInfo castInfo);
        void onFollowClick(int userId, CastInfo castInfo);
    }

    /**
     * Reads the user's own id from the presenter in PresenterHolder, so that presenter must be set
     * before the adapter is built.
     */
    public PlayChatListAdapter(Context context, ArrayList<MatchItem> msgItems) {
        this.context = context;
        this.messages = msgItems;
        inflater = LayoutInflater.from(context);
        selfUserId = PresenterHolder.getPresenter().getUserNumber();
        baseTopMargin = (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_list_base_top_margin);

        romajiShownPositions = new HashSet<>();
    }

    /**
     * Replaces the list reference, not its contents, and rebinds every row. Tracked positions such
     * as focus, playing and romaji-shown are kept as they are.
     */
    public void setMessages(ArrayList<MatchItem> msgItems) {
        this.messages = msgItems;
        this.notifyDataSetChanged();
    }

    public void setMaxCount(int count) {
        if (count > 0)
            maxCount = count;
    }

    /**
     * Appends at the end and notifies that single index. A message whose lineIdx is already in the
     * list is dropped without notice.
     */
    public void addMessage(MatchItem msg) {
        if (containsMessage(msg))
            return;

        if (msg != null) {
            if (messages != null) {
                messages.add(msg);
                notifyItemInserted(messages.size() - 1);
            }
        }
    }

    /**
     * position must be between 0 and the list size inclusive, as ArrayList.add(int, E) requires;
     * any other value throws IndexOutOfBoundsException.
     */
    public void insertMessage(MatchItem msg, int position) {
        if (containsMessage(msg))
            return;

        if (msg != null) {
            if (messages != null) {
                messages.add(position, msg);
                notifyItemInserted(position);
            }
        }
    }

    /**
     * Filters out nulls and lineIdx duplicates, then appends the remaining items as one block with
     * a single range notification. Example: with a list of size 5 and 3 inputs, one of them a
     * duplicate, this calls notifyItemRangeInserted(5, 2). Two inputs that share a lineIdx with
     * each other are both kept, because each is checked against the list before any is added.
     */
    public void addMessages(ArrayList<MatchItem> msgs) {
        if (null == msgs || msgs.isEmpty())
            return;

        List<MatchItem> mList = new ArrayList<>();
        for (MatchItem item : msgs) {
            if (item == null || containsMessage(item))
                continue;

            mList.add(item);
        }

        int start = messages.size();
        messages.addAll(mList);
        notifyItemRangeInserted(start, mList.size());
    }

    /**
     * Removes items one at a time, so each removal gets its own notifyItemRemoved with the index
     * current at that moment.
     */
    public void removeMessages(ArrayList<MatchItem> msgs) {
        if (null == msgs || msgs.isEmpty())
            return;

        for (MatchItem item : msgs) {
            removeMessage(item);
        }
    }

    /**
     * A null message, or one not in the list, changes nothing and sends no notification.
     */
    public void removeMessage(MatchItem msg) {
        if (msg != null) {
            if (messages != null) {
                // The index is taken before removal so the notification reports the original
                // position. Removal uses equals, unlike the lineIdx match in containsMessage.
                int index = messages.indexOf(msg);
                if (index >= 0 && index < messages.size()) {
                    messages.remove(msg);
                    notifyItemRemoved(index);
                }
            }
        }
    }

    /**
     * A locked item is always a prologue, even if speed is 3. Otherwise speed 3 marks a cover, and
     * a zero duration separates text from voice.
     */
    private int getMessageType(int position) {
        if (getMessage(position).locked)
            return MSG_TYPE.PROLOGUE.ordinal();
        else if (getMessage(position).speed == 3)
            return MSG_TYPE.IMAGE_COVER.ordinal();
        else {
            // The comparison is exact, so any nonzero duration, however small, makes the item a
            // voice item.
            if (getMessage(position).duration == 0f)
                return MSG_TYPE.TEXT.ordinal();
            else
                return MSG_TYPE.VOICE.ordinal();
        }
    }

    public int indexOfMessage(MatchItem msgItem) {
        if (null == msgItem) {
            return -1;
        }
        int count = messages.size();
        MatchItem item = null;
        // The match is by lineIdx, scanning from the end, so the last matching index is
        // returned. Null input gives -1.
        for (int pos = count - 1; pos >= 0; pos--) {
            item = messages.get(pos);
            if (item.lineIdx == msgItem.lineIdx) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * True when the item's userId equals the stored own id. With the default of -1 it matches only
     * items whose userId is also -1.
     */
    public boolean isSelfMessage(int position) {
        return messages.get(position).userId == selfUserId;
    }

    /**
     * Example: an unlocked item with speed 1, duration 2.5 and visible true is VOICE and gets
     * VOICE_RECEIVE; the same item with visible false gets VOICE_SEND. Locked items become
     * PROLOGUE whatever their visible flag.
     */
    @Override
    public int getItemViewType(int position) {
        int typ = getMessageType(position);
        if (typ == MSG_TYPE.TEXT.ordinal()) {
            if (isVisibleAt(position))
                return VIEW_TYPE.TEXT_RECEIVE.ordinal();
            else
                return VIEW_TYPE.TEXT_SEND.ordinal();
        } else if (typ == MSG_TYPE.VOICE.ordinal()) {
            if (isVisibleAt(position))
                return VIEW_TYPE.VOICE_RECEIVE.ordinal();
            else
                return VIEW_TYPE.VOICE_SEND.ordinal();
        } else if (typ == MSG_TYPE.IMAGE.ordinal()) {
            if (isVisibleAt(position))
                return VIEW_TYPE.IMAGE_RECEIVE.ordinal();
            else
                return VIEW_TYPE.IMAGE_SEND.ordinal();
        } else if (typ == MSG_TYPE.PROLOGUE.ordinal()) {
            return VIEW_TYPE.PROLOGUE.ordinal();
        } else if (typ == MSG_TYPE.IMAGE_COVER.ordinal()) {
            return VIEW_TYPE.IMAGE_COVER.ordinal();
        }

        if (isVisibleAt(position)) {
            return VIEW_TYPE.VOICE_RECEIVE.ordinal();
        } else {
            return VIEW_TYPE.VOICE_SEND.ordinal();
        }
    }

    /**
     * Text and voice rows share the receive and send layouts, and only the holder class differs.
     * The chat holders capture the listener current at creation, so setOnChatItemClickListener
     * should be called before rows are created.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == VIEW_TYPE.TEXT_RECEIVE.ordinal()) {
            View v = inflater.inflate(R.layout.item_play_room_chat_receive, parent, false);
            holder = new PlayChatListAdapter.TextViewHolder(v, itemClickListener);
        } else if (viewType == VIEW_TYPE.TEXT_SEND.ordinal()) {
            View v = inflater.inflate(R.layout.item_play_room_chat_send, parent, false);
            holder = new PlayChatListAdapter.TextViewHolder(v, itemClickListener);
        } else if (viewType == VIEW_TYPE.VOICE_RECEIVE.ordinal()) {
            View v = inflater.inflate(R.layout.item_play_room_chat_receive, parent, false);
            holder = new PlayChatListAdapter.VoiceViewHolder(v, itemClickListener);
        } else if (viewType == VIEW_TYPE.VOICE_SEND.ordinal()) {
            View v = inflater.inflate(R.layout.item_play_room_chat_send, parent, false);
            holder = new PlayChatListAdapter.VoiceViewHolder(v, itemClickListener);
        } else if (viewType == VIEW_TYPE.PROLOGUE.ordinal()) {
            View v = inflater.inflate(R.layout.item_prologue_view, parent, false);
            holder = new PlayChatListAdapter.PrologueViewHolder(v);
        } else if (viewType == VIEW_TYPE.IMAGE_COVER.ordinal()) {
            View v = inflater.inflate(R.layout.item_cover_view, parent, false);
            holder = new PlayChatListAdapter.CoverViewHolder(v);
        }

        return holder;
    }

    /**
     * Redraws only the previously focused row. The newly focused row is not notified here and
     * picks up the focus on its next bind. Setting the same position again does nothing.
     */
    public void setFocusedPosition(int position) {
        if (position == focusedPosition)
            return;

        int oldPos = focusedPosition;
        focusedPosition = position;

        if (oldPos >= 0 && oldPos < getItemCount()) {
            this.notifyItemChanged(oldPos);
        }
    }

    public int getFocusedPosition() {
        return focusedPosition;
    }

    /**
     * text holds a label for each state; RECORD_END has an empty label.
     */
    public enum RecordState {
        RECORDING("录音中"),
        RECORD_END("");
        public String text;

        private RecordState(String text) {
            this.text = text;
        }
    }

    /**
     * Cover row with a picture, a play button and four display toggles. The toggles flip global
     * preferences, so their effect reaches every row.
     */
    public class CoverViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public SimpleDraweeView coverView;
        public LinearLayout playItem;
        public LinearLayout breakItem;
        public ImageView breakImageView;
        public TextView breakTextView;
        public LinearLayout translationItem;
        public ImageView translationImageView;
        public TextView translationTextView;
        public LinearLayout annotationItem;
        public ImageView annotationImageView;
        public TextView annotationTextView;
        public LinearLayout romajiItem;
        public ImageView romajiImageView;
        public TextView romajiTextView;

        public CoverViewHolder(View itemView) {
            super(itemView);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.cover_DraweeView);
            playItem = (LinearLayout) itemView.findViewById(R.id.item_play);
            breakItem = (LinearLayout) itemView.findViewById(R.id.item_break);
            breakImageView = (ImageView) itemView.findViewById(R.id.break_image_view);
            breakTextView = (TextView) itemView.findViewById(R.id.break_text_view);
            translationItem = (LinearLayout) itemView.findViewById(R.id.item_translation);
            translationImageView = (ImageView) itemView.findViewById(R.id.translation_image_view);
            translationTextView = (TextView) itemView.findViewById(R.id.translation_text_view);
            annotationItem = (LinearLayout) itemView.findViewById(R.id.item_annotation);
            annotationImageView = (ImageView) itemView.findViewById(R.id.annotation_image_view);
            annotationTextView = (TextView) itemView.findViewById(R.id.annotation_text_view);
            romajiItem = (LinearLayout) itemView.findViewById(R.id.item_romaji);
            romajiImageView = (ImageView) itemView.findViewById(R.id.romaji_image_view);
            romajiTextView = (TextView) itemView.findViewById(R.id.romaji_text_view);

            playItem.setOnClickListener(this);
            breakItem.setOnClickListener(this);
            translationItem.setOnClickListener(this);
            annotationItem.setOnClickListener(this);
            romajiItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_play:
                    if (itemClickListener != null)
                        itemClickListener.onPlayClick();
                    break;
                case R.id.item_break:
                    AppPreferences.setTalkRoomBreak(!AppPreferences.isTalkRoomBreakDisplayed());
                    break;
                case R.id.item_translation:
                    AppPreferences.setTalkRoomTranslation(!AppPreferences.isTalkRoomTranslationDisplayed());
                    break;
                case R.id.item_annotation:
                    AppPreferences.setTalkRoomAnnotation(!AppPreferences.isTalkRoomAnnotationDisplayed());
                    break;
                case R.id.item_romaji:
                    AppPreferences.setTalkRoomRomaji(!AppPreferences.isTalkRoomRomajiDisplayed());
                    break;
            }

            // Each toggle changes how every text row and the toolbar icons render, so the whole
            // list is rebound. The play button only forwards to the listener and needs no redraw.
            if (v.getId() != R.id.item_play) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * A separate class so that onBindViewHolder can tell voice rows apart with instanceof. It
     * keeps every widget of the base holder.
     */
    public class VoiceViewHolder extends BaseChatViewHolder {

        public VoiceViewHolder(View itemView, OnChatItemClickListener listener) {
            super(itemView, listener);
        }
    }

    /**
     * Row for a locked item: an optional title with its rule line, a nested list of cast entries
     * and a show-all button.
     */
    public class PrologueViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView borderLineView;
        private RecyclerView castInfoList;

        private View showAllRoleGroup;
        private View showAllRoleBtn;

        private RecyclerView.LayoutParams layoutParams;

        public PrologueViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.topTextView);
            borderLineView = (TextView) itemView.findViewById(R.id.topBorderLine);
            castInfoList = (RecyclerView) itemView.findViewById(R.id.castInfoList);

            showAllRoleGroup = itemView.findViewById(R.id.showAllRoleGroup);
            showAllRoleBtn = itemView.findViewById(R.id.showAllRoleBtn);

            // Auto-measure lets the nested list wrap its content height inside the outer list.
            LinearLayoutManager lm = new LinearLayoutManager(context);
            lm.setAutoMeasureEnabled(true);
            castInfoList.setLayoutManager(lm);

            // The params are captured once here, and setTopMargin changes and reapplies this same
            // object. This relies on the inflated view already carrying RecyclerView.LayoutParams,
            // which inflating with the RecyclerView as parent provides.
            layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            showAllRoleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onShowAllRoleClick(getAdapterPosition());
                    }
                }
            });
        }

        public void setTopMargin(int topMargin) {
            layoutParams.topMargin = topMargin;
            itemView.setLayoutParams(layoutParams);
        }

        /**
         * An empty or null title hides both the title and its border line together.
         */
        public void setTitle(String title) {
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
                borderLineView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                borderLineView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
        }

        /**
         * Builds a new CastListAdapter on each bind, limited to four entries, which matches the
         * check in onBindViewHolder that hides the show-all button for four or fewer casts. With a
         * null or empty list it returns before touching castInfoList.
         */
        public void bindCastInfos(boolean showChangePlayer, List<CastInfo> castInfos) {
            if (null == castInfos || castInfos.size() <= 0)
                return;

            CastListAdapter adapter = new CastListAdapter(context, castInfos);
            adapter.setActionListener(castActionListener);
            adapter.setShowChangePlayer(showChangePlayer);
            adapter.setMaxCount(4);
            castInfoList.setAdapter(adapter);

        }

        /**
         * Relays cast actions to the adapter's listener as it is at click time, so a listener set
         * after binding is still used.
         */
        private CastListAdapter.CastActionListener castActionListener = new CastListAdapter.CastActionListener() {
            @Override
            public void onChangePlayer(int userId, CastInfo castInfo) {
                if (itemClickListener != null) {
                    itemClickListener.onChangePlayer(userId, castInfo);
                }
            }

            @Override
            public void onFollowClick(int userId, CastInfo castInfo) {
                if (itemClickListener != null) {
                    itemClickListener.onFollowClick(userId, castInfo);
                }
            }
        };
    }

    /**
     * Shows a cast group framed by top and bottom texts. Every message widget of the base holder
     * is hidden in its constructor.
     */
    public class RoleInfoViewHolder extends BaseChatViewHolder {
        private TextView topTextView;
        private TextView topBorderLine;
        private TextView bottomTextView;
        private TextView bottomBorderLine;
        private RecyclerView castInfoList;

        public RoleInfoViewHolder(View itemView, OnChatItemClickListener listener) {
            super(itemView, listener);

            voicePromptView.setVisibility(View.GONE);
            voiceSymbolView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            furiganaView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            romajiView.setVisibility(View.GONE);
            translationView.setVisibility(View.GONE);
            borderLine1.setVisibility(View.GONE);
            borderLine2.setVisibility(View.GONE);

            topTextView = (TextView) itemView.findViewById(R.id.topTextView);
            topBorderLine = (TextView) itemView.findViewById(R.id.topBorderLine);
            bottomTextView = (TextView) itemView.findViewById(R.id.bottomTextView);
            bottomBorderLine = (TextView) itemView.findViewById(R.id.bottomBorderLine);
            castInfoList = (RecyclerView) itemView.findViewById(R.id.castInfoList);

            LinearLayoutManager lm = new LinearLayoutManager(context);
            lm.setAutoMeasureEnabled(true);
            castInfoList.setLayoutManager(lm);

            // Usable width is the screen width minus the text-bubble "cannot use" dimension. The
            // cast list is forced to exactly that width and the four labels are capped by it. The
            // cast to LinearLayout.LayoutParams requires the list's parent to be a LinearLayout.
            int maxWidth = AppUtil.getScreenWidth((Activity) context)
                    - (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_bubble_text_msg_cannot_use_width);

            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) castInfoList.getLayoutParams();
            llp.width = maxWidth;
            castInfoList.setLayoutParams(llp);

            topTextView.setMaxWidth(maxWidth);
            topBorderLine.setMaxWidth(maxWidth);
            bottomTextView.setMaxWidth(maxWidth);
            bottomBorderLine.setMaxWidth(maxWidth);
        }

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
         * Uses PrologueCastAdapter, not the CastListAdapter of the prologue row, and sets no
         * action listener or count limit.
         */
        public void setCastInfos(List<CastInfo> castInfos) {
            if (null == castInfos || castInfos.size() <= 0)
                return;

            PrologueCastAdapter adapter = new PrologueCastAdapter(PlayChatListAdapter.this.context, castInfos);
            castInfoList.setAdapter(adapter);
        }
    }

    /**
     * Hides the voice prompt, voice symbol and image once at creation, leaving the text widgets
     * for onBindViewHolder.
     */
    public class TextViewHolder extends BaseChatViewHolder {

        public TextViewHolder(View itemView, OnChatItemClickListener listener) {
            super(itemView, listener);

            voicePromptView.setVisibility(View.GONE);
            voiceSymbolView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Finds every widget of a chat bubble row, starts with all optional parts hidden, and offers
     * show and hide helpers that onBindViewHolder calls for each item. Clicks on the avatar, the
     * content group and the error badge go to the listener given at construction.
     */
    public class BaseChatViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        public static final int STATE_PROGRESS = 0;
        public static final int STATE_ERROR = 1;

        private OnChatItemClickListener listener;

        public SimpleDraweeView avatarView;

        public TextView userNameView;

        public ProgressWheel sendProgress;
        public FrameLayout sendErrorContainer;

        public LinearLayout contentGroup;
        public BubbleLayout bubbleLayout;
        public BubbleLayout imageBubbleLayout;
        public TextView voicePromptView;
        public SimpleDraweeView imageView;
        public LinearLayout messageContainer;
        public TextView messageView;
        public SentenceFuriganaView furiganaView;
        public View borderLine1;
        public TextView romajiView;
        public View borderLine2;
        public TextView translationView;
        public ImageView voiceSymbolView;

        private RecyclerView.LayoutParams layoutParams;

        public BaseChatViewHolder(View itemView, OnChatItemClickListener listener) {
            super(itemView);
            this.listener = listener;

            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.userAvatar_ImageView);
            userNameView = (TextView) itemView.findViewById(R.id.userNameTextView);

            sendProgress = (ProgressWheel) itemView.findViewById(R.id.msgSendProgressWheel);
            sendErrorContainer = (FrameLayout) itemView.findViewById(R.id.msgSendErrorContainer);

            contentGroup = (LinearLayout) itemView.findViewById(R.id.msgContentGroup);

            bubbleLayout = (BubbleLayout) itemView.findViewById(R.id.msgContentBubbleLayout);
            imageBubbleLayout = (BubbleLayout) itemView.findViewById(R.id.imageContentBubbleLayout);
            voicePromptView = (TextView) itemView.findViewById(R.id.voicePrompt_TextView);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageMessage_DraweeView);
            messageContainer = (LinearLayout) itemView.findViewById(R.id.chatMessageContainer);
            messageView = (TextView) itemView.findViewById(R.id.chatMessage_TextView);
            furiganaView = (SentenceFuriganaView) itemView.findViewById(R.id.chatMessage_FuriganaView);
            borderLine1 = itemView.findViewById(R.id.borderLine1_View);
            romajiView = (TextView) itemView.findViewById(R.id.romajiText_TextView);
            borderLine2 = itemView.findViewById(R.id.borderLine2_View);
            translationView = (TextView) itemView.findViewById(R.id.translationText_TextView);
            voiceSymbolView = (ImageView) itemView.findViewById(R.id.voice_symbol_ImageView);

            voicePromptView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            messageContainer.setVisibility(View.GONE);
            borderLine1.setVisibility(View.GONE);
            romajiView.setVisibility(View.GONE);
            borderLine2.setVisibility(View.GONE);
            translationView.setVisibility(View.GONE);
            voiceSymbolView.setVisibility(View.GONE);
            imageBubbleLayout.setVisibility(View.GONE);

            sendProgress.setVisibility(View.GONE);
            sendErrorContainer.setVisibility(View.GONE);
            sendErrorContainer.setOnClickListener(this);

            avatarView.setOnClickListener(this);
            contentGroup.setOnClickListener(this);
            contentGroup.setOnLongClickListener(this);

            layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            // Caps each text view at the screen width minus the text-bubble "cannot use"
            // dimension, so long lines wrap inside the bubble.
            int maxWidth = AppUtil.getScreenWidth((Activity) context)
                    - (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_bubble_text_msg_cannot_use_width);
            furiganaView.setMaxWidth(maxWidth);
            messageView.setMaxWidth(maxWidth);
            translationView.setMaxWidth(maxWidth);

            romajiView.setMaxWidth(maxWidth);
            // The avatar is drawn as a circle with the default avatar as placeholder. This
            // hierarchy is set once per holder and reused for every bind.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setPlaceholderImage(R.drawable.ic_default_avatar)
                    .setRoundingParams(new RoundingParams().setRoundAsCircle(true))
                    .build();
            avatarView.setHierarchy(hierarchy);
        }

        public void setTopMargin(int topMargin) {
            layoutParams.topMargin = topMargin;
            itemView.setLayoutParams(layoutParams);
        }

        public void loadAvatar(String name, String avatarUrl) {
            AvatarHelper.loadDraweeImage(avatarView, avatarUrl, name, R.drawable.ic_default_avatar);
        }

        /**
         * Uses the cached local file at PlayPresenter.getCachePath(imagePath) when it exists, and
         * otherwise loads through the download cache's proxy url. A new hierarchy with 5 dp
         * rounded corners and a new controller are built on every call. Empty paths and a missing
         * image view return early.
         */
        public void loadImage(String imagePath) {
            if (TextUtils.isEmpty(imagePath))
                return;

            if (null == imageView)
                return;

            imageView.setVisibility(View.VISIBLE);

            String localPath = PlayPresenter.getCachePath(imagePath);
            File imageFile = new File(localPath);
            Uri uri;
            if (imageFile.exists()) {
                uri = Uri.fromFile(imageFile);
            } else {
                uri = Uri.parse(DownloadCache.getCache().getProxyUrl(imagePath));
            }

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setRoundingParams(new RoundingParams()
                            .setCornersRadius(AppUtil.dpToPx(context, 5.0f)))
                    .build();
            imageView.setHierarchy(hierarchy);

            // Once the image is set, the view's width becomes the screen width minus the
            // image-bubble dimension, and its height follows from the aspect ratio. A null
            // ImageInfo leaves the size unchanged.
            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                        String id,
                        @Nullable ImageInfo imageInfo,
                        @Nullable Animatable animatable) {
                    if (imageInfo == null) {
                        return;
                    }

                    int maxWidth = AppUtil.getScreenWidth((Activity) context)
                            - (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_bubble_image_msg_cannot_use_width);

                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    llp.width = maxWidth;
                    imageView.setLayoutParams(llp);

                    applyImageAspect(imageView, imageInfo.getWidth(), imageInfo.getHeight());
                }
            };

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(listener)
                    .setUri(uri)
                    .build();
            imageView.setController(controller);
        }

        /**
         * The width-to-height ratio is floored at 1.4, so tall or square images show in a 1.4:1
         * box. Example: 800x600 gives 1.33, which is raised to 1.4, while 1200x600 gives 2.0. For
         * 0x0, 0/0 is NaN, Math.max passes it through, and the !(aspectRatio > 0) test rejects it.
         */
        private void applyImageAspect(SimpleDraweeView image, final int imageWidth, final int imageHeight) {
            float aspectRatio = Math.max(1.4f, imageWidth * 1.f / imageHeight);
            if (null == image || !(aspectRatio > 0))
                return;

            image.setAspectRatio(aspectRatio);
        }

        /**
         * Normalizes the furigana markup, then draws it in furiganaView with 9 sp ruby text, using
         * translationView's paint for text metrics. Ruby appears only when the raw content
         * contains markup and showFurigana is true. Break coloring follows showBreak, and the
         * highlight index is passed only for the highlighted row. Empty content returns early and
         * leaves the container hidden.
         */
        public void showText(MatchItem item, boolean showFurigana, boolean showBreak, int position) {
            if (TextUtils.isEmpty(item.content))
                return;

            String s = item.content;
            s = FuriganaUtils.normalizeFurigana(s);
            furiganaView.setFuriganaTextSize(AppUtil.spToPx(context, 9.0f));
            furiganaView.setFuriganaEnable(FuriganaUtils.isFuriganaMarkup(item.content) && showFurigana);
            furiganaView.setBreakColorEnable(showBreak);
            int highlightIndex = (position == highlightPosition) ? PlayChatListAdapter.this.highlightIndex : -1;
            furiganaView.setTextWithBreaks(translationView.getPaint(), s, item.ranges, item.highlightRanges, position, highlightIndex);

            messageView.setVisibility(View.GONE);
            furiganaView.setVisibility(View.VISIBLE);

            messageContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Markup goes to furiganaView with larger 11 sp ruby and no highlight (both indexes -1).
         * Plain text falls back to messageView. In both cases the message container becomes
         * visible.
         */
        public void showRomajiFurigana(String romajiFurigana) {
            if (FuriganaUtils.isFuriganaMarkup(romajiFurigana) && furiganaView != null) {
                furiganaView.setFuriganaTextSize(AppUtil.spToPx(context, 11.0f));
                furiganaView.setMarkedText(translationView.getPaint(), romajiFurigana, -1, -1);

                messageView.setVisibility(View.GONE);
                furiganaView.setVisibility(View.VISIBLE);

                messageContainer.setVisibility(View.VISIBLE);
            } else {
                messageView.setText(romajiFurigana);
                furiganaView.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);

                messageContainer.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Empty text hides the romaji line and its border rather than keeping earlier text.
         */
        public void showRomaji(String text) {
            if (TextUtils.isEmpty(text)) {
                hideRomaji();
                return;
            }
            borderLine1.setVisibility(View.VISIBLE);
            romajiView.setVisibility(View.VISIBLE);
            romajiView.setText(text);
        }

        /**
         * Unlike showRomaji, empty text returns without hiding anything, so callers hide
         * explicitly; onBindViewHolder does this through hideTranslation.
         */
        public void showTranslation(String text) {
            if (TextUtils.isEmpty(text))
                return;

            translationView.setText(text);

            borderLine2.setVisibility(View.VISIBLE);
            translationView.setVisibility(View.VISIBLE);
        }

        public void hideRomaji() {
            borderLine1.setVisibility(View.GONE);
            romajiView.setVisibility(View.GONE);
        }

        public void hideTranslation() {
            borderLine2.setVisibility(View.GONE);
            translationView.setVisibility(View.GONE);
        }

        /**
         * Hides the name view; neither argument affects the result.
         */
        public void showUserName(String roleName, String userName) {
            userNameView.setVisibility(View.GONE);
        }

        public void hideVoicePrompt() {
            voicePromptView.setVisibility(View.GONE);
        }

        /**
         * An empty prompt leaves the view as it was. Otherwise the prompt is shown on the standard
         * prompt background.
         */
        public void showVoicePrompt(String prompt) {
            if (TextUtils.isEmpty(prompt))
                return;

            voicePromptView.setText(prompt);
            voicePromptView.setVisibility(View.VISIBLE);

            voicePromptView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_standard_voice_prompt_bg));
        }

        /**
         * showSendProgress and showSendError each hide the other, so at most one of them is
         * visible.
         */
        public void showSendProgress() {
            sendProgress.setVisibility(View.VISIBLE);
            sendErrorContainer.setVisibility(View.GONE);
        }

        public void showSendError() {
            sendErrorContainer.setVisibility(View.VISIBLE);
            sendProgress.setVisibility(View.GONE);
        }

        public void hideSendProgress() {
            sendProgress.setVisibility(View.GONE);
        }

        public void hideSendError() {
            sendErrorContainer.setVisibility(View.GONE);
        }

        /**
         * When the row shows an image, progress runs on the separate image bubble overlay, which
         * is made visible. Otherwise it runs on the text bubble, with bubble-colored progress over
         * a white track. The third argument is the remaining amount: current 1200 of duration 3000
         * leaves 1800.
         */
        public void updateVoiceProgress(final int current, final int duration) {
            if (imageView.getVisibility() == View.VISIBLE) {
                imageBubbleLayout.startRetainedProgress(current,
                        duration,
                        duration - current);
                imageBubbleLayout.setVisibility(View.VISIBLE);
            } else {
                bubbleLayout.setBubbleContentColor(context.getResources().getColor(R.color.play_room_bubble_backgroundColor));
                bubbleLayout.setProgressPrimaryColor(context.getResources().getColor(R.color.play_room_bubble_backgroundColor));
                bubbleLayout.setProgressBackgroundColor(context.getResources().getColor(R.color.white));
                bubbleLayout.startProgress(current,
                        duration,
                        duration - current);
            }
        }

        /**
         * Same routing as updateVoiceProgress with the colors swapped: white content and progress
         * on a bubble-colored track.
         */
        public void showVoiceProgress(final int current, final int duration) {
            if (imageView.getVisibility() == View.VISIBLE) {
                imageBubbleLayout.startRetainedProgress(current,
                        duration,
                        duration - current);
                imageBubbleLayout.setVisibility(View.VISIBLE);
            } else {
                bubbleLayout.setBubbleContentColor(context.getResources().getColor(R.color.white));
                bubbleLayout.setProgressPrimaryColor(context.getResources().getColor(R.color.white));
                bubbleLayout.setProgressBackgroundColor(context.getResources().getColor(R.color.play_room_bubble_backgroundColor));
                bubbleLayout.startProgress(current,
                        duration,
                        duration - current);
            }
        }

        /**
         * Decides by the image bubble's visibility, not the image's, so it undoes whichever
         * overlay a progress call showed. The text bubble's content color returns to white.
         */
        public void stopVoiceProgress() {
            if (imageBubbleLayout.getVisibility() == View.VISIBLE) {
                imageBubbleLayout.stopProgress();
                imageBubbleLayout.setVisibility(View.GONE);
            } else {
                bubbleLayout.setBubbleContentColor(context.getResources().getColor(R.color.white));
                bubbleLayout.stopProgress();
            }
        }

        public void hideVoiceSymbol() {
            voiceSymbolView.setVisibility(View.GONE);
        }

        /**
         * 0 selects the standard symbol; 1 and every other value select the play icon.
         */
        public void showVoiceSymbol(int state) {
            voiceSymbolView.setVisibility(View.VISIBLE);
            if (state == 0)
                voiceSymbolView.setImageResource(R.drawable.ic_standard_voice_symbol);
            else if (state == 1)
                voiceSymbolView.setImageResource(R.drawable.ic_voice_play);
            else
                voiceSymbolView.setImageResource(R.drawable.ic_voice_play);
        }

        /**
         * Maps each clickable view registered in the constructor to its callback. A null listener
         * ignores all clicks.
         */
        @Override
        public void onClick(View v) {
            if (null == listener)
                return;

            int pos = getAdapterPosition();

            switch (v.getId()) {
                case R.id.msgContentGroup:
                    listener.onContentClick(this, pos);
                    break;

                case R.id.msgSendErrorContainer:
                    listener.onSendErrorClick(this, pos);
                    break;

                case R.id.userAvatar_ImageView:
                    listener.onAvatarClick(this, pos);
            }
        }

        /**
         * Consumes the long press whenever a listener exists, even when another view triggered it,
         * so no click follows the long press.
         */
        @Override
        public boolean onLongClick(View v) {
            if (null == listener)
                return false;

            int pos = getAdapterPosition();
            if (v.getId() == R.id.msgContentGroup) {
                listener.onContentLongClick(this, pos);
            }
            return true;
        }
    }

    /**
     * Binding runs in two passes. The first handles every BaseChatViewHolder: it resets the
     * optional widgets, then fills in the avatar, the image or text, the extra lines and the send
     * state. The second pass dispatches on the concrete class for voice playback, cast groups and
     * the cover toolbar. The reset matters because holders are recycled and the show helpers only
     * turn parts on.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof BaseChatViewHolder) {
            BaseChatViewHolder msgHolder = (BaseChatViewHolder) holder;
            // Every row other than the first resets to 0, which clears a margin left on a recycled
            // holder.
            msgHolder.setTopMargin(position == 0 ? baseTopMargin : 0);

            MatchItem item = messages.get(position);
            msgHolder.loadAvatar(item.roleAvatarName, item.roleAvatarUrl);
            msgHolder.showUserName(item.name, item.roleName);

            msgHolder.hideVoicePrompt();
            msgHolder.imageView.setVisibility(View.GONE);
            msgHolder.messageContainer.setVisibility(View.GONE);
            msgHolder.borderLine1.setVisibility(View.GONE);
            msgHolder.romajiView.setVisibility(View.GONE);
            msgHolder.borderLine2.setVisibility(View.GONE);
            msgHolder.translationView.setVisibility(View.GONE);
            msgHolder.hideVoiceSymbol();

            // An image path takes precedence over the content text. Image rows drop the content
            // padding so the picture fills the bubble, and text rows restore it below.
            if (!TextUtils.isEmpty(item.imageUrl)) {
                msgHolder.loadImage(item.imageUrl);
                msgHolder.contentGroup.setPadding(0, 0, 0, 0);
            } else if (!TextUtils.isEmpty(item.content)) {// 一条消息可以同时显示原文 注释 罗马字 翻译
                // Romaji furigana from item.tag replaces the normal text when romaji mode is on
                // and the row is focused or has shown it before. The position is remembered so it
                // keeps showing after focus moves. An empty tag falls back to the normal text.
                if (showRomaji && (position == focusedPosition || romajiShownPositions.contains(position)) && !TextUtils.isEmpty(item.tag)) {
                    msgHolder.showRomajiFurigana(item.tag);
                    romajiShownPositions.add(position);
                } else
                    msgHolder.showText(item, AppPreferences.isTalkRoomAnnotationDisplayed(), AppPreferences.isTalkRoomBreakDisplayed(), position);

                // The romaji line shows item.note and the translation line shows item.translation,
                // each only when its preference is on. Otherwise the line is hidden explicitly so
                // a recycled holder does not keep old text.
                if (!TextUtils.isEmpty(item.note) && AppPreferences.isTalkRoomRomajiDisplayed())
                    msgHolder.showRomaji(item.note);
                else
                    msgHolder.hideRomaji();

                if (!TextUtils.isEmpty(item.translation) && AppPreferences.isTalkRoomTranslationDisplayed())
                    msgHolder.showTranslation(item.translation);
                else
                    msgHolder.hideTranslation();

                msgHolder.contentGroup.setPadding((int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_left),
                        (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_top),
                        (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_right),
                        (int) context.getResources().getDimension(R.dimen.talk_room_dialog_chat_item_padding_bottom));
            }

            // An uploadState of 1 shows the send spinner and 2 shows the error badge. Any other
            // value hides both.
            switch (item.uploadState) {
                case 1:
                    msgHolder.showSendProgress();
                    break;

                case 2:
                    msgHolder.showSendError();
                    break;

                default:
                    msgHolder.hideSendError();
                    msgHolder.hideSendProgress();
                    break;
            }
        }

        // The item is read again for the type-specific pass; getItemViewType has already decided
        // which holder class arrives here.
        MatchItem item = messages.get(position);
        if (holder instanceof TextViewHolder) {
            // text items need no further binding
        } else if (holder instanceof VoiceViewHolder) {
            VoiceViewHolder viewHolder = (VoiceViewHolder) holder;

            // 若正在播放，显示播放动画和进度
            if (position == playingPosition && voiceSymbolState != -1) {
                viewHolder.showVoiceSymbol(voiceSymbolState);
                // Progress is read from the VoicePlayer singleton's current segment at bind time,
                // so each notifyItemChanged on the playing row refreshes it.
                viewHolder.showVoiceProgress(VoicePlayer.getInstance().getSegmentPosition(), VoicePlayer.getInstance().getSegmentDuration());
            } else if (position != focusedPosition || recordState != RecordState.RECORDING || !(item.score > 0)) {
                viewHolder.hideVoiceSymbol();
                viewHolder.stopVoiceProgress();
            }
        } else if (holder instanceof RoleInfoViewHolder) {
            RoleInfoViewHolder viewHolder = (RoleInfoViewHolder) holder;

            if (item.locked && item.castGroup != null) {
                viewHolder.messageContainer.setVisibility(View.VISIBLE);
                viewHolder.setTopText(item.castGroup.title);
                viewHolder.setBottomText(item.castGroup.subtitle);
                viewHolder.setCastInfos(item.castGroup.casts);
            }
        } else if (holder instanceof PrologueViewHolder) {
            PrologueViewHolder viewHolder = (PrologueViewHolder) holder;
            // Prologue rows follow the same first-row margin rule as chat rows.
            viewHolder.setTopMargin(position == 0 ? baseTopMargin : 0);
            if (item.locked && item.castGroup != null) {
                viewHolder.setTitle(item.castGroup.title);
                viewHolder.bindCastInfos(supportChangePlayer, item.castGroup.casts);
                // Four matches the CastListAdapter limit, so the show-all button appears only when
                // some casts are cut off. A null cast list also shows it.
                if (item.castGroup.casts != null && item.castGroup.casts.size() <= 4)
                    viewHolder.showAllRoleGroup.setVisibility(View.GONE);
                else
                    viewHolder.showAllRoleGroup.setVisibility(View.VISIBLE);
            }
        }else if (holder instanceof CoverViewHolder) {
            CoverViewHolder viewHolder = (CoverViewHolder) holder;

            // Speed 3 is the cover marker that getMessageType uses. The image source follows the
            // same local-file-then-proxy rule as loadImage. Without an image url the holder keeps
            // whatever controller it already had.
            if (item.speed == 3 && !TextUtils.isEmpty(item.imageUrl)) {
                String localPath = PlayPresenter.getCachePath(item.imageUrl);
                File imageFile = new File(localPath);
                Uri uri;
                if (imageFile.exists()) {
                    uri = Uri.fromFile(imageFile);
                } else {
                    uri = Uri.parse(DownloadCache.getCache().getProxyUrl(item.imageUrl));
                }
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .build();
                viewHolder.coverView.setController(controller);
            }

            // Each toggle shows the selected icon and title color when its preference is on, and
            // the normal icon with gray text when it is off. CoverViewHolder.onClick flips these
            // preferences and rebinds all rows.
            if (AppPreferences.isTalkRoomBreakDisplayed()) {
                viewHolder.breakImageView.setImageResource(R.drawable.zzplay_func_break_selected);
                viewHolder.breakTextView.setTextColor(context.getResources().getColor(R.color.zzplay_title_text_color));
            } else {
                viewHolder.breakImageView.setImageResource(R.drawable.zzplay_func_break_normal);
                viewHolder.breakTextView.setTextColor(context.getResources().getColor(R.color.zzplay_text_color_gray));
            }

            if (AppPreferences.isTalkRoomTranslationDisplayed()) {
                viewHolder.translationImageView.setImageResource(R.drawable.zzplay_func_translation_selected);
                viewHolder.translationTextView.setTextColor(context.getResources().getColor(R.color.zzplay_title_text_color));
            } else {
                viewHolder.translationImageView.setImageResource(R.drawable.zzplay_func_translation_normal);
                viewHolder.translationTextView.setTextColor(context.getResources().getColor(R.color.zzplay_text_color_gray));
            }

            if (AppPreferences.isTalkRoomAnnotationDisplayed()) {
                viewHolder.annotationImageView.setImageResource(R.drawable.zzplay_func_annotation_selected);
                viewHolder.annotationTextView.setTextColor(context.getResources().getColor(R.color.zzplay_title_text_color));
            } else {
                viewHolder.annotationImageView.setImageResource(R.drawable.zzplay_func_annotation_normal);
                viewHolder.annotationTextView.setTextColor(context.getResources().getColor(R.color.zzplay_text_color_gray));
            }

            if (AppPreferences.isTalkRoomRomajiDisplayed()) {
                viewHolder.romajiImageView.setImageResource(R.drawable.zzplay_func_romaji_selected);
                viewHolder.romajiTextView.setTextColor(context.getResources().getColor(R.color.zzplay_title_text_color));
            } else {
                viewHolder.romajiImageView.setImageResource(R.drawable.zzplay_func_romaji_normal);
                viewHolder.romajiTextView.setTextColor(context.getResources().getColor(R.color.zzplay_text_color_gray));
            }

            // The play button is shown only on a selected cover item.
            if (item.selected)
                viewHolder.playItem.setVisibility(View.VISIBLE);
            else
                viewHolder.playItem.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null for a position past the end. A negative position is not checked and throws from
     * ArrayList.get.
     */
    public MatchItem getMessage(int position) {
        if (messages != null && position < messages.size())
            return messages.get(position);

        return null;
    }

    /**
     * Text and voice rows created before this call keep the old listener for content, avatar and
     * error clicks. Cover and prologue rows read this field at click time.
     */
    public void setOnChatItemClickListener(OnChatItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * getItemViewType chooses receive layouts when this is true and send layouts when it is false.
     */
    public boolean isVisibleAt(int position) {
        return messages.get(position).visible;
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    public boolean containsMessage(MatchItem msgItem) {
        MatchItem item = null;
        // Duplicates are matched by lineIdx, not by object equality. Scanning from the end finds
        // recently added messages first.
        for (int pos = messages.size() - 1; pos >= 0; pos--) {
            item = messages.get(pos);
            if (item.lineIdx == msgItem.lineIdx) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zero and negative ids are ignored, and the previous id is kept.
     */
    public void setSelfUserId(int userId) {
        if (userId > 0)
            this.selfUserId = userId;
    }

    public void setShowHint(boolean showHint) {
        this.showHint = showHint;
    }

    public void setShowRomaji(boolean show) {
        // Turning romaji on rebinds only the focused row. Turning it off forgets every remembered
        // row and rebinds all, because any row may still be showing romaji furigana. Turning it on
        // notifies nothing while no row is focused.
        boolean resetShowed = showRomaji != show;
        this.showRomaji = show;
        if (resetShowed) {
            if (showRomaji) {
                if (focusedPosition >= 0)
                    notifyItemChanged(focusedPosition);
            } else {
                romajiShownPositions.clear();
                this.notifyDataSetChanged();
            }
        }
    }

    public void setSupportChangePlayer(boolean supportChangePlayer) {
        this.supportChangePlayer = supportChangePlayer;
    }

    /**
     * Rebinds all rows only when the value actually changes, even though only row 0 uses it.
     */
    public void setBaseTopMargin(int baseTopMargin) {
        if (baseTopMargin == this.baseTopMargin)
            return;

        this.baseTopMargin = baseTopMargin;
        notifyDataSetChanged();
    }

    // 仅显示对白对应的角色名称
    public void setOnlyShowRoleName(boolean show) {
        this.onlyShowRoleName = show;
    }

    /**
     * Moves focus to the given row without redrawing the previously focused row. It does nothing
     * when the state is unchanged, even if the position differs.
     */
    public void setRecordState(int position, RecordState state) {
        if (state == recordState)
            return;

        this.recordState = state;
        this.focusedPosition = position;
        PlayChatListAdapter.this.notifyItemChanged(position);
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    /**
     * stopPlaying first redraws the old playing row with its symbol and progress cleared. The new
     * row is not notified here; it changes only when notifyPlayingItem or setVoiceSymbolPlaying
     * notifies it.
     */
    public void setPlayingPosition(int playingPosition) {
        stopPlaying();

        this.playingPosition = playingPosition;
        voiceSymbolState = -1;
    }

    /**
     * Clears the state without notifying any row; stopPlaying wraps this with the redraw.
     */
    public void resetPlayingState() {
        playingPosition = -1;
        voiceSymbolState = -1;
    }

    public void stopPlaying() {
        if (null == messages)
            return;

        // The old position is saved before the reset so that the row, now idle, can be redrawn.
        int lastPos = this.playingPosition;
        this.resetPlayingState();
        if (lastPos >= 0 && lastPos < this.messages.size()) {
            this.notifyItemChanged(lastPos);
        }
    }

    public void notifyPlayingItem() {
        if (null == messages)
            return;

        // Redraws the playing row so its bind reads fresh progress from VoicePlayer. Does nothing
        // when no row is playing.
        if (this.playingPosition >= 0 && this.playingPosition < this.messages.size()) {
            this.notifyItemChanged(playingPosition);
        }
    }

    public void setVoiceSymbolState(int voiceSymbolState) {
        this.voiceSymbolState = voiceSymbolState;
    }

    /**
     * Stores state 1 and redraws the playing row, as setVoiceSymbolIdle does with state 0. With no
     * playing row, nothing changes.
     */
    public void setVoiceSymbolPlaying() {
        applyVoiceSymbol(1);
    }

    public void setVoiceSymbolIdle() {
        applyVoiceSymbol(0);
    }

    private void applyVoiceSymbol(int state) {
        applyVoiceSymbolAt(this.getPlayingPosition(), state);
    }

    /**
     * Both pos and playingPosition must be in range. applyVoiceSymbol passes playingPosition as
     * pos, so there the two checks are the same.
     */
    private void applyVoiceSymbolAt(int pos, int state) {
        if (pos >= 0 && pos < this.getItemCount() && this.playingPosition >= 0 && this.playingPosition < this.getItemCount()) {
            this.setVoiceSymbolState(state);
            this.notifyItemChanged(this.playingPosition);
        }
    }

    /**
     * Width grows linearly with duration from the minimum length, one gap per unit, and is capped
     * at maxWidth plus minWidth. Example: a 1080 screen, 480 reserved and a 120 minimum give
     * maxWidth 600 and gap 10, so duration 5 yields 170 and duration 100 is capped at 720. The gap
     * uses integer division.
     */
    private int calcBubbleWidth(int duration) {
        int maxWidth = (int) (AppUtil.getScreenWidth((Activity) context) - context.getResources().getDimension(R.dimen.chat_bubble_cannot_use_width));
        int minWidth = (int) context.getResources().getDimension(R.dimen.chat_bubble_min_length);
        int gap = maxWidth / WIDTH_DIVISOR;
        return Math.min(duration * gap + minWidth, maxWidth + minWidth);
    }

    /**
     * Rebinds every row when a pending position is set, but clearing it here sends no
     * notification.
     */
    public void setPendingPosition(int pos) {
        if (pos >= 0 && pos < messages.size()) {
            MatchItem item = messages.get(pos);
            // Only an item with a translation can become pending. Otherwise the pending position
            // is cleared, and an out-of-range position is ignored entirely.
            if (item != null && !TextUtils.isEmpty(item.translation)) {
                pendingPosition = pos;
                this.notifyDataSetChanged();
            } else
                clearPendingPosition();
        }
    }

    /**
     * Clears without notifying; resetPendingPosition does the same and also redraws the affected
     * row.
     */
    public void clearPendingPosition() {
        pendingPosition = -1;
    }

    /**
     * The old index is saved before clearing so that row can be redrawn. A value of -1 or one out
     * of range only clears.
     */
    public void resetPendingPosition() {
        int pendingPos = pendingPosition;
        clearPendingPosition();
        if (pendingPos >= 0 && pendingPos < getItemCount()) {
            this.notifyItemChanged(pendingPos);
        }
    }

    public int getBaseTopMargin() {
        return baseTopMargin;
    }

    /**
     * holderPosition is the row and position is the break index inside it. When the row changes,
     * the old row is redrawn first so its highlight disappears. The new row is redrawn in every
     * case, which also moves the highlight within the same row.
     */
    public void setHighlight(int holderPosition, int position) {
        highlightIndex = position;
        if (holderPosition != highlightPosition && highlightPosition != -1) {
            notifyItemChanged(highlightPosition);
        }
        highlightPosition = holderPosition;
        notifyItemChanged(highlightPosition);
    }

    /**
     * Indexes are measured in the kanji-only text from FuriganaUtils.getKanjiText, not in the raw
     * markup. The first two range elements are used as start and length: a range starting at 2
     * with length 3 returns the characters at indexes 2 to 4. An index past the last range returns
     * the empty string.
     */
    public String getBreakText(int messagePosition, int position) {
        MatchItem item = messages.get(messagePosition);
        String text = FuriganaUtils.getKanjiText(item.content);
        if (position < item.highlightRanges.size()) {
            int[] range = item.highlightRanges.get(position);
            return text.substring(range[0], range[0] + range[1]);
        }
        return "";
    }

    /**
     * Returns the third element of the range, or 1 when the index is past the last range.
     */
    public int getBreakWeight(int messagePosition, int position) {
        MatchItem item = messages.get(messagePosition);
        if (position < item.highlightRanges.size()) {
            int[] range = item.highlightRanges.get(position);
            return range[2];
        }
        return 1;
    }

    public boolean isShowRomaji() {
        return showRomaji;
    }
}
