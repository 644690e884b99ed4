/*
 * Drives a RecyclerView list of group message cards: position 0 binds a top card holder and every
 * later position binds a regular card holder, both filled from the shared messages list. Sticky
 * header groups come from each message's cardType and user id through getHeaderId, and the
 * followed-users group can be collapsed as a range of positions read from AppPreferences. Voice
 * playback and selection state (playingPosition, voiceState, selectedMap, selectedIndexes) live in
 * the adapter. Changes are pushed with notifyItem calls carrying small integer payloads, so the
 * partial bind updates only colors, icons or visibility. Callers set the list with setMessages,
 * call initSelection to fill selectedIndexes before the flagged selection bind reads it, and call
 * selectPlayingPosition before playFirstVoice.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.Role;
import com.bradedex.zzplay.model.SpeechItem;
import com.bradedex.play.presenter.TRManager;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.zzplay.ui.widget.CircleImageView;

import modules.stickyheaders.lib.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The adapter serves two view types: a top card at position 0 and ordinary cards after it. The
 * header methods onCreateHeaderViewHolder, onBindHeaderViewHolder and getHeaderId group the
 * rows under titles.
 */
public class SquareCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerAdapter {
    /**
     * Payload codes passed to notifyItemChanged and notifyItemRangeChanged; the three-argument
     * onBindViewHolder switches on them to redraw only the voice highlight, the selection marks or
     * the followed-group visibility.
     */
    private static final int PAYLOAD_VOICE = 1;
    private static final int PAYLOAD_SELECTION = 2;
    private static final int PAYLOAD_HEADER = 3;

    private static final int PAYLOAD_VOICE_STATE = 1;
    private static final int PAYLOAD_SELECT_STATE = 2;
    private static final int PAYLOAD_HEADER_STATE = 3;

    /**
     * View types from getItemViewType; onCreateViewHolder inflates the top layout for TYPE_TOP and
     * the list layout for anything else.
     */
    public static final int TYPE_TOP = 1;
    public static final int TYPE_CARD = 2;
    /**
     * The value 4 is also the header group that getHeaderId returns for followed users, and
     * onBindHeaderViewHolder and the payload bind compare against it.
     */
    public static final int MESSAGE_TYPE_FINISHED = 4;

    /**
     * Backing list for every position; it is null until setMessages, and getItemCount is 0 while
     * it is null. Most binding code indexes into it without a null check, so it runs only after a
     * list is set.
     */
    private ArrayList<GroupMessageItem> messages;

    /**
     * Position of the item whose voice is shown as playing
     */
    private int playingPosition = -1;

    /**
     * Only stored by setFocusedPosition and cleared by resetPlayState; binding does not read it.
     */
    private int focusedPosition = -1;

    /**
     * State of playback, -1 when no voice is playing
     */
    private int voiceState = -1;

    /**
     * When true, every holder shows its selection view; changed through setSelectMode, which
     * rebinds all items.
     */
    private boolean selectMode;
    /**
     * Public flag read at bind time: when true, selected items swap the user's avatar for the
     * avatar and name of the role assigned to them.
     */
    public boolean flagged;
    /**
     * Collapse state of the followed-users group, first read from AppPreferences when the adapter
     * is created and afterwards changed through setHidden.
     */
    private boolean hidden = AppPreferences.isCardSquareHidden();

    /**
     * Sorted in place by refreshPendingRange; a null value there skips the range refresh.
     */
    public List<Integer> pendingPositions = new ArrayList<>();
    private Context context;
    /**
     * Source of cast roles and speech lines; setRoleText, bindTopCardRoles and the selection binds
     * all read from it.
     */
    private TRManager.PlayScript roleManager;
    /**
     * Selection keyed by adapter position; setSelected keeps selectedMessageIds and
     * selectedMessages in step with it.
     */
    private SparseBooleanArray selectedMap;
    private List<Integer> selectedMessageIds;
    private List<GroupMessageItem> selectedMessages;

    /**
     * For each cast role, the position of the message assigned to it, negative when unassigned
     */
    public int[] selectedIndexes;

    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    /**
     * Click callbacks receive the tapped child view as well as the holder's adapter position, so
     * one listener can tell the user area, voice row and select view apart by view id.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int postion);
    }

    /**
     * Creates the selection collections up front; selectedIndexes stays null until initSelection
     * runs.
     */
    public SquareCardAdapter(Context ctx, TRManager.PlayScript data) {
        context = ctx;
        roleManager = data;
        selectedMap = new SparseBooleanArray();
        selectedMessageIds = new ArrayList<>();
        selectedMessages = new ArrayList<>();
    }

    /**
     * Leaves roleManager and the selection collections null, so the bind paths that read roles or
     * selection need the two-argument constructor.
     */
    public SquareCardAdapter(Context ctx) {
        context = ctx;
    }

    /**
     * Shows the speech line that getRoleAt maps to this position. When getRoleAt returns null the
     * view keeps whatever text it had from its last bind, because holders are recycled.
     */
    private void setRoleText(int position, TRManager.PlayScript mTRScript, TextView textView, ArrayList<GroupMessageItem> groupMessageItemArrayList) {
        SpeechItem item = getRoleAt(position);
        if (item != null) {
            textView.setText(item.content);
        }
    }

    /**
     * Chooses the top card's recording labels when its message is not finished; only message 0 is
     * read.
     */
    private void bindTopCardRoles(TopCardViewHolder viewHolder) {

        if (messages.get(0).messageText != null) {
            List unFinishRoles = messages.get(0).getUnassignedRoleIndexes();
            // Ascending order is needed for the offset below. Each removal shifts later roles down
            // by one, so the j-th index is reduced by the j removals made before it. Example:
            // roles A,B,C,D with unassigned indexes 3 and 1 sort to 1,3; removing 1 leaves A,C,D,
            // and removing 3-1=2 leaves A,C.
            Collections.sort(unFinishRoles);
            List<Role> roles = roleManager.getCastRoles();
            int i = 0;
            for (int j = 0; j < unFinishRoles.size(); j++) {
                roles.remove(((Integer) unFinishRoles.get(j)).intValue() - i);
                i++;
            }
            // If any roles survive the removal, the first one's avatar is shown with the
            // unfinished label; an empty list shows the complete message and hides the avatar.
            if (!roles.isEmpty()) {
                viewHolder.completeMsg.setVisibility(View.GONE);
                viewHolder.unfinishedMsg.setVisibility(View.VISIBLE);
                viewHolder.roleAvatar.setVisibility(View.VISIBLE);
                viewHolder.unfinishedMsg.setText("继续录制");
                AvatarHelper.loadImageByName(viewHolder.roleAvatar, roles.get(0).avatarName, "", R.drawable.ic_default_avatar);
            } else {
                viewHolder.completeMsg.setVisibility(View.VISIBLE);
                viewHolder.unfinishedMsg.setVisibility(View.GONE);
                viewHolder.roleAvatar.setVisibility(View.GONE);
            }
        } else {
            // No message text yet: the unfinished label is shown with the first cast role's
            // avatar, which needs at least one cast role.
            viewHolder.completeMsg.setVisibility(View.GONE);
            viewHolder.unfinishedMsg.setVisibility(View.VISIBLE);
            viewHolder.roleAvatar.setVisibility(View.VISIBLE);
            viewHolder.unfinishedMsg.setText("开始录制");
            List<Role> roles = roleManager.getCastRoles();
            AvatarHelper.loadImageByName(viewHolder.roleAvatar, roles.get(0).avatarName, "", R.drawable.ic_default_avatar);
        }
    }

    /**
     * Picks one of three like images from two thresholds stored in preferences; callers pass the
     * like count as index. With thresholds 10 and 50, a count of 5 gets image 1, 30 gets image 2
     * and 50 gets image 3.
     */
    public void setLikeImage(int index, ImageView likeCount) {
        if (index < AppPreferences.getCardSquareLikeCount()) {
            likeCount.setImageResource(R.drawable.item_card_square_like_image_1);
        } else if (index < AppPreferences.getCardSquarePrefer()) {
            likeCount.setImageResource(R.drawable.item_card_square_like_image_2);
        } else {
            likeCount.setImageResource(R.drawable.item_card_square_like_image_3);
        }
    }

    /**
     * Only position 0 is the top card, whatever its message holds.
     */
    @Override
    public int getItemViewType(int position) {

        return position == 0 ? TYPE_TOP : TYPE_CARD;

    }

    @Override
    public int getItemCount() {
        if (messages != null) {
            return messages.size();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_CARD:
                View view = LayoutInflater.from(context).inflate(R.layout.item_card_square_list, parent, false);
                return new CardViewHolder(view);
            case TYPE_TOP:
                View v = LayoutInflater.from(context).inflate(R.layout.item_card_square_top, parent, false);
                return new TopCardViewHolder(v);
            default:
                View defaultView = LayoutInflater.from(context).inflate(R.layout.item_card_square_list, parent, false);
                return new CardViewHolder(defaultView);
        }
    }

    /**
     * Header holder for the sticky titles. The icon is only made visible for the followed-users
     * group.
     */
    class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public ImageView titleIcon;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.user_count_title_textView);
            titleIcon = (ImageView) itemView.findViewById(R.id.user_count_title_icon);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_user_count_title, parent, false));
    }

    /**
     * Group 1 hides the title text. Groups 2, 3 and 4 show it with their own label, and only group
     * 4 also shows the icon. getHeaderId is evaluated again for each check.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TitleViewHolder) {
            final TitleViewHolder titleViewHolder = (TitleViewHolder) holder;

            if (getHeaderId(position) == 1L) {
                titleViewHolder.titleText.setVisibility(View.GONE);
            }

            if (getHeaderId(position) == 2L) {
                titleViewHolder.titleText.setVisibility(View.VISIBLE);
                titleViewHolder.titleText.setText("作品广场");
            }

            if (getHeaderId(position) == MESSAGE_TYPE_FINISHED) {
                titleViewHolder.titleText.setVisibility(View.VISIBLE);
                titleViewHolder.titleText.setText("关注的人");
                titleViewHolder.titleIcon.setVisibility(View.VISIBLE);

                // While the group is collapsed, the icon gets the down-arrow background.
                if (hidden) {
                    titleViewHolder.titleIcon.setBackground(context.getResources().getDrawable(R.drawable.ic_arrow_gray_down));
                }
            }

            if (getHeaderId(position) == 3L) {
                titleViewHolder.titleText.setVisibility(View.VISIBLE);
                titleViewHolder.titleText.setText("特别的人");
            }
        }
    }

    /**
     * Header group of the item: 1 none, 2 board, 3 own or special users, 4 followed users
     */
    @Override
    public long getHeaderId(int position) {
        // An empty or null list puts every position in group 1.
        if (messages == null || messages.isEmpty()) {
            return 1L;
        } else if (position == 0 && messages.get(position).userId == PresenterHolder.getPresenter().getUserNumber()) {
            return 3L;
        } else if ("mine".equals(messages.get(position).cardType) | "specify".equals(messages.get(position).cardType)) {
            return 3L;
        } else if ("follow".equals(messages.get(position).cardType) | "empty_follow".equals(messages.get(position).cardType)) {
            return MESSAGE_TYPE_FINISHED;
        } else if ("board".equals(messages.get(position).cardType)) {
            return 2L;
        }

        // Any other cardType, including null, falls to group 1.
        return 1L;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder == null)
            return;

        // The view type comes from the position alone, so the cast below matches the holder that
        // onCreateViewHolder made for it.
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_CARD:
                final CardViewHolder cardHolder = (CardViewHolder) holder;

                // empty_follow cards show only the empty placeholder and hide the content, but the
                // fields below are still bound.
                if ("empty_follow".equals(messages.get(position).cardType)) {
                    cardHolder.emptyFollow.setVisibility(View.VISIBLE);
                    cardHolder.itemContent.setVisibility(View.GONE);
                } else {
                    cardHolder.emptyFollow.setVisibility(View.GONE);
                    cardHolder.itemContent.setVisibility(View.VISIBLE);
                }

                cardHolder.loadAvatar(messages.get(position).userId, messages.get(position).gender);
                cardHolder.userName.setText(messages.get(position).userName);
                cardHolder.completeTime.setText(messages.get(position).msgTime);
                cardHolder.likeCount.setText(Integer.toString(messages.get(position).likeCount));
                setRoleText(position, roleManager, cardHolder.msgText, messages);
                setLikeImage(messages.get(position).likeCount, cardHolder.likeImage);

                // A follow count of 0 is raised to 1, so the collapsed range always covers at
                // least the first follow position. With first follow 3 and count 2, positions 3
                // and 4 collapse while hidden is true.
                int num = AppPreferences.getCardSquareFollowCount();
                if (num == 0) num++;
                // Both branches set visibility, because a recycled holder may still carry the
                // collapsed state of another position.
                if (hidden) {
                    if (AppPreferences.getCardSquareFirstFollow() <= position && position <= AppPreferences.getCardSquareFirstFollow() + num - 1) {
                        cardHolder.setItemVisible(false);
                    } else {
                        cardHolder.setItemVisible(true);
                    }
                } else {
                    cardHolder.setItemVisible(true);
                }

                if ("specify".equals(messages.get(position).cardType)) {
                    cardHolder.specialTag.setVisibility(View.VISIBLE);
                } else {
                    cardHolder.specialTag.setVisibility(View.GONE);
                }

                // An item shows as playing only when it is the playing position and voiceState is
                // not -1, so selectPlayingPosition alone leaves it gray until a state is set.
                if (position == playingPosition && voiceState != -1) {
                    cardHolder.msgText.setTextColor(context.getResources().getColor(R.color.zzplay_main_color));
                    cardHolder.voiceButton.setImageResource(R.drawable.item_card_square_voice_image_play);
                } else {
                    cardHolder.msgText.setTextColor(context.getResources().getColor(R.color.zzplay_text_color_gray));
                    cardHolder.voiceButton.setImageResource(R.drawable.item_card_square_voice_image_stop);
                }

                cardHolder.applySelectState(selectMode, flagged, position);

                break;

            case TYPE_TOP:
                TopCardViewHolder topHolder = (TopCardViewHolder) holder;
                topHolder.loadAvatar(messages.get(position).userId, messages.get(position).gender);
                topHolder.userName.setText(messages.get(position).userName);
                topHolder.unfinishedUserName.setText(messages.get(position).userName);
                topHolder.completeTime.setText(messages.get(position).msgTime);

                // A finished top message shows the normal card layout with like count, role text
                // and voice row. Any other type goes to bindTopCardRoles for the recording labels.
                if (messages.get(0).msgType == MESSAGE_TYPE_FINISHED) {
                    topHolder.unfinishedMsg.setVisibility(View.GONE);
                    topHolder.roleAvatar.setVisibility(View.GONE);
                    topHolder.completeMsg.setVisibility(View.GONE);
                    topHolder.likeCount.setText(Integer.toString(messages.get(position).likeCount));
                    topHolder.likeCount.setVisibility(View.VISIBLE);
                    setLikeImage(messages.get(position).likeCount, topHolder.likeImage);
                    setRoleText(position, roleManager, topHolder.msgText, messages);
                    topHolder.likeImage.setVisibility(View.VISIBLE);
                    topHolder.unfinishedUserName.setVisibility(View.GONE);
                    topHolder.userName.setVisibility(View.VISIBLE);
                    topHolder.completeTime.setVisibility(View.VISIBLE);
                    topHolder.userVoice.setVisibility(View.VISIBLE);
                    topHolder.lineView.setVisibility(View.VISIBLE);
                } else {
                    bindTopCardRoles(topHolder);
                }

                if (position == playingPosition && voiceState != -1) {
                    topHolder.msgText.setTextColor(context.getResources().getColor(R.color.zzplay_main_color));
                    topHolder.voiceButton.setImageResource(R.drawable.item_card_square_voice_image_play);
                } else {
                    topHolder.msgText.setTextColor(context.getResources().getColor(R.color.zzplay_text_color_gray));
                    topHolder.voiceButton.setImageResource(R.drawable.item_card_square_voice_image_stop);
                }

                topHolder.applySelectState(selectMode, flagged, position);
                break;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position, List playloads) {

        if (playloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            if (position == 0) {
                // While the stored my-card state is not 0, the top card ignores payload updates
                // and keeps its current views.
                if (AppPreferences.getCardSquareMyCardState() != 0) return;
                TopCardViewHolder topHolder = (TopCardViewHolder) holder;
                // The top card handles voice and selection payloads; a header payload leaves it
                // unchanged.
                int playload = (int) playloads.get(0);
                switch (playload) {
                    case PAYLOAD_VOICE:
                        if (position == playingPosition && voiceState != -1) {
                            topHolder.msgText.setTextColor(context.getResources().getColor(R.color.zzplay_main_color));
                            topHolder.voiceButton.setImageResource(R.drawable.item_card_square_voice_image_play);
                        } else {
                            topHolder.msgText.setTextColor(context.getResources().getColor(R.color.zzplay_text_color_gray));
                            topHolder.voiceButton.setImageResource(R.drawable.item_card_square_voice_image_stop);
                        }
                        break;
                    case PAYLOAD_SELECTION:
                        topHolder.applySelectState(selectMode, flagged, position);
                        break;
                }
            } else {
                // Every other position is a card holder, matching getItemViewType.
                CardViewHolder cardHolder = (CardViewHolder) holder;
                int playload = (int) playloads.get(0);
                switch (playload) {
                    case PAYLOAD_VOICE:
                        if (position == playingPosition && voiceState != -1) {
                            cardHolder.msgText.setTextColor(context.getResources().getColor(R.color.zzplay_main_color));
                            cardHolder.voiceButton.setImageResource(R.drawable.item_card_square_voice_image_play);
                        } else {
                            cardHolder.msgText.setTextColor(context.getResources().getColor(R.color.zzplay_text_color_gray));
                            cardHolder.voiceButton.setImageResource(R.drawable.item_card_square_voice_image_stop);
                        }
                        break;
                    case PAYLOAD_SELECTION:
                        cardHolder.applySelectState(selectMode, flagged, position);
                        break;
                    case PAYLOAD_HEADER:
                        // Only items in the followed-users group react. The collapsed range uses
                        // the same first-follow and count rule as the full bind.
                        if (getHeaderId(position) == MESSAGE_TYPE_FINISHED) {
                            final int num = AppPreferences.getCardSquareFollowCount();
                            int num1 = num == 0 ? num + 1 : num;

                            if (hidden) {
                                if (AppPreferences.getCardSquareFirstFollow() <= position && position <= AppPreferences.getCardSquareFirstFollow() + num1 - 1) {
                                    cardHolder.setItemVisible(false);
                                } else {
                                    cardHolder.setItemVisible(true);
                                }
                            } else {
                                // When not hidden, items inside and outside the range are both
                                // shown.
                                if (AppPreferences.getCardSquareFirstFollow() <= position && position <= AppPreferences.getCardSquareFirstFollow() + num1 - 1) {
                                    cardHolder.setItemVisible(true);
                                } else {
                                    cardHolder.setItemVisible(true);
                                }
                            }
                        }
                        break;
                }

            }
        }
    }

    /**
     * Keeps the given list itself and rebinds every item; a null list gives zero items.
     */
    public void setMessages(ArrayList<GroupMessageItem> list) {
        messages = list;
        notifyDataSetChanged();
    }

    /**
     * A full rebind is used because every holder's selection view depends on this flag.
     */
    public void setSelectMode(boolean isSelectMode) {
        selectMode = isSelectMode;
        notifyDataSetChanged();
    }

    /**
     * Updates the collapse flag, then pushes PAYLOAD_HEADER to the followed range so those items
     * collapse or expand without a full rebind.
     */
    public void setHidden(boolean isHidden) {
        hidden = isHidden;
        refreshPendingRange();
    }

    /**
     * Re-applies the visibility of the followed users' items
     */
    public void refreshPendingRange() {
        if (pendingPositions != null) {

            Collections.sort(pendingPositions);
            int num = AppPreferences.getCardSquareFollowCount();
            num = num == 0 ? num + 1 : num;

            int firstFollow = AppPreferences.getCardSquareFirstFollow();
            // Notifies num items starting at the first follow position, so a count of 0 still
            // refreshes one item. Notified items whose header id is not 4 ignore the payload in
            // the bind.
            notifyItemRangeChanged(AppPreferences.getCardSquareFirstFollow(), num, PAYLOAD_HEADER);
        }
    }

    /**
     * Resets the play state and redraws the item that was playing
     */
    public void refreshPlayingItem() {
        if (messages == null)
            return;

        // The old position is saved before resetPlayState clears it, so the previously playing
        // item can still be redrawn gray.
        int prePosition = playingPosition;
        resetPlayState();
        if (prePosition >= 0 && prePosition < messages.size()) {
            notifyItemChanged(prePosition, PAYLOAD_VOICE);
        }
    }

    /**
     * Resets the play state
     */
    public void resetPlayState() {
        playingPosition = -1;
        focusedPosition = -1;
        voiceState = -1;
    }

    /**
     * Clears the selection and redraws the selection state of all items
     */
    public void initSelection() {
        // New collections replace the old ones, so lists handed out earlier by getSelectedIdList
        // or getSelectedMessages keep their old contents.
        selectedMap = new SparseBooleanArray();
        selectedMessageIds = new ArrayList<>();
        selectedMessages = new ArrayList<>();
        // One slot per cast role, each -1 until a message position is assigned to it.
        selectedIndexes = new int[roleManager.getCastRoles().size()];
        Arrays.fill(selectedIndexes, -1);
        if (messages != null) {
            notifyItemRangeChanged(0, messages.size(), PAYLOAD_SELECTION);
        }
    }

    /**
     * Linear search that returns the first slot holding value, or -1. The select binds use it to
     * find which role a selected position plays.
     */
    public int indexOfValue(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of a message id in the selection order, or -1. The int is boxed, so indexOf
     * compares by value.
     */
    public int indexOfSelectedId(int msgId) {
        return selectedMessageIds.indexOf(msgId);
    }

    /**
     * Speech lines come from the voice ids of the last message in the list, and positions wrap
     * around them. With 3 voice ids, position 7 recurses to 4 and then to 1, giving the line for
     * voiceIds.get(1). Returns null when the last message has no text or no voice ids.
     */
    public SpeechItem getRoleAt(int position) {
        List<Integer> voiceIds = new ArrayList<>();
        if (messages.size() > 0 && messages.get(messages.size() - 1).messageText != null) {
            voiceIds = messages.get(messages.size() - 1).getVoiceIds();
        }
        int finishedCount = voiceIds.size();
        if (finishedCount == 0) return null;

        if (position < finishedCount) {
            return roleManager.getLine(voiceIds.get(position));
        } else {
            return getRoleAt(position - finishedCount);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener) {
        this.longClickListener = mOnItemLongClickListener;
    }

    /**
     * Toggles the selection of the item at the given position
     */
    public void toggleSelected(int position) {
        // SparseBooleanArray.get returns false for an absent key, so an unselected position
        // becomes selected.
        setSelected(position, !selectedMap.get(position));
    }

    public void setSelected(int index, boolean isSelected) {

        // Selecting appends to both lists in call order; deselecting removes the entries for that
        // position's message.
        if (isSelected) {
            selectedMap.put(index, isSelected);
            selectedMessageIds.add(messages.get(index).msgId);
            selectedMessages.add(messages.get(index));
        } else {
            selectedMap.delete(index);
            // The cast to Integer makes this List.remove(Object), so the id value is removed
            // rather than the element at index msgId.
            selectedMessageIds.remove((Integer) messages.get(index).msgId);
            selectedMessages.remove(messages.get(index));
        }
    }

    public boolean isSelected(int position) {
        return selectedMap.get(position);
    }

    public int getSelectedCount() {
        // Counts map entries. Deselected positions are deleted rather than stored as false, so
        // this is the number of selected positions.
        return selectedMap.size();
    }

    /**
     * Message ids of the selected items, in the order they were selected
     */
    public List<Integer> getSelectedIdList() {
        return selectedMessageIds;
    }

    public List<GroupMessageItem> getSelectedMessages() {
        return selectedMessages;
    }

    /**
     * Message id assigned to each role, 0 for unassigned roles
     */
    public List<Integer> getSelectedMessageIds() {
        // Example: selectedIndexes holding 2 and -1 gives the msgId of messages[2] followed by 0.
        // A null array, before initSelection, gives an empty list.
        List<Integer> messageIds = new ArrayList<Integer>();
        if (selectedIndexes == null) return messageIds;
        for (int i = 0; i < selectedIndexes.length; i++) {
            if (selectedIndexes[i] < 0) {
                messageIds.add(0);
            } else {
                messageIds.add(messages.get(selectedIndexes[i]).msgId);
            }
        }
        return messageIds;
    }

    public void setVoiceState(int state) {
        voiceState = state;
    }

    /**
     * Redraws the previous playing item first, then records the new position with voiceState -1.
     * The new item is not highlighted until playFirstVoice, or setVoiceState followed by a voice
     * payload.
     */
    public void selectPlayingPosition(int position) {

        refreshPlayingItem();
        playingPosition = position;
        voiceState = -1;
    }

    /**
     * Works only after selectPlayingPosition has set a position in range. It sets voiceState to 1
     * and redraws that item as playing.
     */
    public void playFirstVoice() {
        playVoice(1);
    }

    private void playVoice(int state) {
        playVoiceAt(getPlayingPosition(), state);
    }

    private void playVoiceAt(int position, int state) {
        // Both checks test playingPosition, since playVoice passes it as position; nothing changes
        // while it is -1.
        if (position < 0 || position >= getItemCount()) return;
        if (playingPosition < 0 || playingPosition >= getItemCount()) return;

        setVoiceState(state);
        notifyItemChanged(playingPosition, PAYLOAD_VOICE);
    }

    /**
     * Only requests a voice redraw; the look still comes from playingPosition and voiceState at
     * bind time.
     */
    public void playPosition(int position) {
        notifyItemChanged(position, PAYLOAD_VOICE);
    }

    /**
     * Only requests a selection redraw from the current selectMode, flagged and selection state.
     */
    public void selectPosition(int position) {
        notifyItemChanged(position, PAYLOAD_SELECTION);
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    public int getFocusedPosition() {
        return focusedPosition;
    }

    public void setFocusedPosition(int position) {
        focusedPosition = position;
    }

    public SparseBooleanArray getSelectedMap() {
        return selectedMap;
    }

    /**
     * Holder for every position after the first. Its bind state lives in the adapter, and it
     * reports clicks through the adapter's listeners.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public static final int TYPE_CARD = 1;

        private LinearLayout selectView;
        private ImageView selectImage;
        private SimpleDraweeView avatar;
        private TextView userName;
        private TextView selectName;
        private TextView completeTime;
        private TextView likeCount;
        private ImageView likeImage;
        private CircleImageView selectAvatar;
        private TextView msgText;
        private ImageView voiceButton;
        private ImageView specialTag;
        private ImageView selectMark;
        private LinearLayout userVoice;
        private RelativeLayout userView;
        private LinearLayout itemContent;
        private LinearLayout emptyFollow;

        CardViewHolder(View itemView) {
            super(itemView);
            selectView = (LinearLayout) itemView.findViewById(R.id.item_card_sellect_view);
            selectImage = (ImageView) itemView.findViewById(R.id.item_card_sellect_image);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            userName = (TextView) itemView.findViewById(R.id.item_card_user_name);
            selectName = (TextView) itemView.findViewById(R.id.item_card_select_name);
            completeTime = (TextView) itemView.findViewById(R.id.item_card_complete_time);
            likeCount = (TextView) itemView.findViewById(R.id.item_card_like_count);
            msgText = (TextView) itemView.findViewById(R.id.item_card_msg_text);
            voiceButton = (ImageView) itemView.findViewById(R.id.item_card_voice_btn);
            specialTag = (ImageView) itemView.findViewById(R.id.item_card_special_tag);
            likeImage = (ImageView) itemView.findViewById(R.id.item_card_user_like_image);
            selectMark = (ImageView) itemView.findViewById(R.id.item_card_select_image);
            userView = (RelativeLayout) itemView.findViewById(R.id.item_card_user_view);
            userVoice = (LinearLayout) itemView.findViewById(R.id.item_card_user_voice);
            selectAvatar = (CircleImageView) itemView.findViewById(R.id.selectAvatarImageView);
            this.itemContent = (LinearLayout) itemView.findViewById(R.id.item_view);
            emptyFollow = (LinearLayout) itemView.findViewById(R.id.empty_follow);

            // The user area and voice row take both clicks and long clicks; the select view takes
            // only clicks.
            userView.setOnClickListener(this);
            userView.setOnLongClickListener(this);
            userVoice.setOnClickListener(this);
            userVoice.setOnLongClickListener(this);
            selectView.setOnClickListener(this);
        }

        /**
         * Select view visibility follows mSelectMode. mFlagged decides whether a selected item
         * swaps the user avatar for the avatar of its assigned role.
         */
        private void applySelectState(boolean mSelectMode, boolean mFlagged, int position) {

            if (mSelectMode) {
                selectView.setVisibility(View.VISIBLE);
            } else {
                selectView.setVisibility(View.GONE);
            }

            // Everything is first reset to the unselected look, because the holder may have shown
            // another position before.
            if (mFlagged) {
                selectImage.setImageResource(R.drawable.item_card_unsellected_image);
                userName.setTextColor(context.getResources().getColor(R.color.black));
                userName.setText(messages.get(position).userName);
                selectName.setVisibility(View.GONE);
                selectAvatar.setVisibility(View.GONE);
                avatar.setVisibility(View.VISIBLE);

                // The role name appears only when this position is held in selectedIndexes. A
                // selected but unassigned item still hides the user avatar and shows the select
                // avatar view.
                if (selectedMap.get(position)) {
                    selectImage.setImageResource(R.drawable.item_card_sellected_image);

                    List<Role> roles = roleManager.getCastRoles();

                    // selectedIndexes must already be filled by initSelection, and the cast role
                    // list must have at least as many entries as it.
                    int index = indexOfValue(selectedIndexes, position);

                    if (index >= 0) {
                        AvatarHelper.loadImageByName(selectAvatar, roles.get(index).avatarName, "", R.drawable.ic_default_avatar);
                        selectName.setText(String.format("饰 %s", roles.get(index).name));
                        selectName.setVisibility(View.VISIBLE);
                    }

                    selectAvatar.setVisibility(View.VISIBLE);
                    avatar.setVisibility(View.INVISIBLE);
                }
            } else {
                selectImage.setImageResource(R.drawable.item_card_unsellected_image);
                userName.setTextColor(context.getResources().getColor(R.color.black));
                userName.setText(messages.get(position).userName);
                selectName.setVisibility(View.GONE);
                selectAvatar.setVisibility(View.GONE);
                avatar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Zero size plus GONE makes the RecyclerView lay the item out with no space; the visible
         * case restores wrap-content height and full width.
         */
        public void setItemVisible(boolean visible) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
            if (visible) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                this.itemView.setVisibility(View.VISIBLE);
            } else {
                layoutParams.height = 0;
                layoutParams.width = 0;
                this.itemView.setVisibility(View.GONE);
            }
            this.itemView.setLayoutParams(layoutParams);
        }

        public void loadAvatar(int userId, int gender) {
            // The tag holds the last loaded user id as a string, so rebinding the same user skips
            // rebuilding the hierarchy and reloading. The tag must be null or a decimal number for
            // parseInt.
            String tag = (String) (avatar.getTag());
            if (tag != null && userId == Integer.parseInt(tag)) {
                return;
            }
            // A fresh hierarchy gives a circular image over a placeholder and a colored
            // background.
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setRoundAsCircle(true);
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setPlaceholderImage(context.getResources().getDrawable(R.drawable.list_item_default_avatar))
                    .setRoundingParams(roundingParams)
                    .setBackground(new ColorDrawable(context.getResources().getColor(R.color.user_avatar_bg_color)))
                    .build();
            avatar.setHierarchy(hierarchy);
            avatar.setImageURI(AvatarHelper.getAvatarUriForUser(userId, gender));
            avatar.setTag(Integer.toString(userId));
        }

        /**
         * getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is updating;
         * the listener receives it as given.
         */
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        /**
         * Returning true marks the long press as handled, so no click is delivered after it.
         */
        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, getAdapterPosition());
            }
            return true;
        }
    }

    /**
     * Holder of the card shown at the top of the list
     */
    public class TopCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private LinearLayout selectView;
        private ImageView selectImage;
        private RelativeLayout myCardView;
        private SimpleDraweeView myCardAvatar;
        private LinearLayout userVoice;
        private TextView userName;
        private TextView selectName;
        private TextView completeTime;
        private TextView likeCount;
        private ImageView likeImage;
        private CircleImageView selectAvatar;
        private TextView msgText;
        private ImageView voiceButton;
        private TextView unfinishedUserName;
        private TextView unfinishedMsg;
        private CircleImageView roleAvatar;
        private TextView completeMsg;
        private ImageView selectMark;
        private View lineView;

        /**
         * Top card listeners: the select view and my-card view take clicks, the my-card view also
         * takes long clicks, and the voice row takes clicks only.
         */
        TopCardViewHolder(View itemView) {
            super(itemView);
            selectView = (LinearLayout) itemView.findViewById(R.id.item_card_sellect_view);
            selectImage = (ImageView) itemView.findViewById(R.id.item_card_sellect_image);
            myCardView = (RelativeLayout) itemView.findViewById(R.id.item_my_card_view);
            myCardAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_my_card_avatar);
            userName = (TextView) itemView.findViewById(R.id.item_card_user_name);
            selectName = (TextView) itemView.findViewById(R.id.item_card_select_name);
            completeTime = (TextView) itemView.findViewById(R.id.item_card_complete_time);
            likeCount = (TextView) itemView.findViewById(R.id.item_card_like_count);
            likeImage = (ImageView) itemView.findViewById(R.id.likeImageView);
            roleAvatar = (CircleImageView) itemView.findViewById(R.id.roleAvatarImageView);
            unfinishedMsg = (TextView) itemView.findViewById(R.id.item_my_card_unfinished_msg);
            unfinishedUserName = (TextView) itemView.findViewById(R.id.item_unfinished_card_user_name);
            completeMsg = (TextView) itemView.findViewById(R.id.item_my_card_complete_msg);
            selectMark = (ImageView) itemView.findViewById(R.id.item_my_card_select_image);
            selectAvatar = (CircleImageView) itemView.findViewById(R.id.selectAvatarImageView);
            lineView = itemView.findViewById(R.id.item_card_line_view);

            userVoice = (LinearLayout) itemView.findViewById(R.id.item_card_user_voice);
            msgText = (TextView) itemView.findViewById(R.id.item_card_msg_text);
            voiceButton = (ImageView) itemView.findViewById(R.id.item_card_voice_btn);

            selectView.setOnClickListener(this);
            myCardView.setOnClickListener(this);
            myCardView.setOnLongClickListener(this);
            userVoice.setOnClickListener(this);


        }

        /**
         * Same rules as the card version, with the my-card avatar in place of the list avatar. In
         * select mode it returns at once when the top message's msgType is 5, leaving the current
         * views as they are.
         */
        private void applySelectState(boolean mSelectMode, boolean mFlagged, int position) {

            if (mSelectMode) {
                if (messages == null | messages.get(0).msgType == 5) {
                    return;
                }
                selectView.setVisibility(View.VISIBLE);
            } else {
                selectView.setVisibility(View.GONE);
            }

            if (mFlagged) {
                selectImage.setImageResource(R.drawable.item_card_unsellected_image);
                userName.setTextColor(context.getResources().getColor(R.color.black));
                userName.setText(messages.get(position).userName);
                selectAvatar.setVisibility(View.GONE);
                myCardAvatar.setVisibility(View.VISIBLE);

                selectName.setVisibility(View.GONE);

                if (selectedMap.get(position)) {
                    selectImage.setImageResource(R.drawable.item_card_sellected_image);

                    List<Role> roles = roleManager.getCastRoles();

                    int index = indexOfValue(selectedIndexes, position);

                    if (index >= 0) {
                        AvatarHelper.loadImageByName(selectAvatar, roles.get(index).avatarName, "", R.drawable.ic_default_avatar);
                        selectName.setText(String.format("饰 %s", roles.get(index).name));
                        selectName.setVisibility(View.VISIBLE);
                    }

                    selectAvatar.setVisibility(View.VISIBLE);
                    myCardAvatar.setVisibility(View.INVISIBLE);
                }
            } else {
                selectImage.setImageResource(R.drawable.item_card_unsellected_image);
                userName.setTextColor(context.getResources().getColor(R.color.black));
                userName.setText(messages.get(position).userName);
                selectName.setVisibility(View.GONE);
                selectAvatar.setVisibility(View.GONE);
                myCardAvatar.setVisibility(View.VISIBLE);
            }
        }

        public void loadAvatar(int userId, int gender) {
            // Same tag cache as in CardViewHolder.loadAvatar, kept on the my-card avatar view.
            String tag = (String) (myCardAvatar.getTag());
            if (tag != null && userId == Integer.parseInt(tag)) {
                return;
            }
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setRoundAsCircle(true);
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setPlaceholderImage(context.getResources().getDrawable(R.drawable.list_item_default_avatar))
                    .setRoundingParams(roundingParams)
                    .setBackground(new ColorDrawable(context.getResources().getColor(R.color.user_avatar_bg_color)))
                    .build();
            myCardAvatar.setHierarchy(hierarchy);
            myCardAvatar.setImageURI(AvatarHelper.getAvatarUriForUser(userId, gender));
            myCardAvatar.setTag(Integer.toString(userId));
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true for the same reason as the card holder, so a long press on the my-card
            // view delivers no click after it.
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, getAdapterPosition());
            }
            return true;
        }
    }
}
