/*
 * Drives one RecyclerView that stacks three sections: custom cards held in the items list, a
 * mission section built from the presenter's quest list, and a grid of scene circles read from
 * StudyHolder.studyProgress. Positions are computed on demand rather than stored: items come
 * first, then a header, then one card per quest unless the fold preference drops them, then a
 * second header and the scene rows, which repeat one single-circle row followed by two two-circle
 * rows. reloadMissions turns quest data into MissionInfo and StepInfo snapshots, and binding only
 * copies those snapshots into views. Taps on cards, scene circles and step rows leave the adapter
 * as EventBus posts. The public on* methods are how callers change items, missions or the card
 * flags, and each one issues the matching notify call.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import cimi.com.easeinterpolator.EaseCircularInInterpolator;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.play.module.ParseResult;
import com.bradedex.play.module.Quest;
import com.bradedex.play.module.SceneProgress;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.CustomCardUtil;
import com.bradedex.zzplay.ui.ActivityMainU1;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.event.SharedViewScene;

import app.network.AppHelper;

import de.greenrobot.event.EventBus;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;
import jp.wasabeef.recyclerview.animators.SlideInDownAnimator;
import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A worked layout: with items.size() 3, four quests and the fold preference false, positions 0 to
 * 2 are items, 3 is the mission header, 4 to 7 are mission cards, 8 is the free-scene header and
 * scene rows start at 9. Seven scenes add five rows, so getItemCount returns 8 + 1 + 5 = 14.
 * Setting the fold preference to true removes positions 4 to 7, and every later row moves up by
 * four.
 */
public class QuestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType derives types 0 to 3 from position arithmetic. Types 4 to 7 can only arrive
     * through items.get(position).type, which is how spacer and card rows reach
     * onCreateViewHolder.
     */
    public static final int VIEW_TYPE_SECTION_HEADER = 0;
    public static final int VIEW_TYPE_MISSION_CARD = 1;
    public static final int VIEW_TYPE_SCENE_ONE = 2;
    public static final int VIEW_TYPE_SCENE_TWO = 3;
    public static final int VIEW_TYPE_TOP = 4;
    public static final int VIEW_TYPE_CAN_REMOVE = 5;
    public static final int VIEW_TYPE_CANNOT_REMOVE = 6;
    public static final int VIEW_TYPE_TOP_SPACE = 7;
    /**
     * Rows of the top section. The list is null until getItemListSize first builds it.
     * buildItemList and onQuestAdded put the VIEW_TYPE_TOP_SPACE spacer at index 0 before any
     * card, and onQuestRemoved empties the list once only that spacer would be left.
     */
    private ArrayList<ParseResult> items;
    /**
     * getItemCount, getMissionStartIndex and reloadMissions all read presenter.getQuestList()
     * live. Its size therefore sets the row count even when missions has not yet been rebuilt.
     */
    private QuestSyncPresenter presenter;

    /**
     * Persisted custom cards as loaded by buildItemList. onQuestAdded inserts at index 0 and
     * onQuestRemoved deletes one entry, and each calls CustomCardUtil.saveCustomItems right after.
     * The list thus follows the saved copy in the order buildItemList places it, directly after
     * the spacer.
     */
    private ArrayList<ParseResult> quests = new ArrayList<>();
    private Context context;
    /**
     * Used to find live holders by position (onRemovableClicked, onStepChanged), to scroll, and to
     * swap item animators before inserts and removals.
     */
    private RecyclerView recyclerView;
    /**
     * Flipping the fold preference changes getMissionSectionEnd, and with it getItemCount, by the
     * whole quest count, so a full notifyDataSetChanged is used instead of ranged notifications.
     * Both section headers get this listener; onBindViewHolder turns clicks on only for the
     * mission header.
     */
    private View.OnClickListener foldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppPreferences.setFoldMission(!AppPreferences.isFoldMission());
            notifyDataSetChanged();
        }
    };
    /**
     * Darkens a scene circle while a finger is down by tinting its drawable with a translucent
     * black filter, and removes the tint on release or cancel. Returning false leaves the event
     * unconsumed, so the view still handles it and sceneClickListener fires on release.
     */
    private View.OnTouchListener imageTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 按下
                    ((ImageView) view).getDrawable().setColorFilter(0x22000000, PorterDuff.Mode.SRC_ATOP);
                    //通过下面这个方法，刷新imageView的状态
                    ((ImageView) view).invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:// 移出区域
                case MotionEvent.ACTION_UP:// 松开
                    ((ImageView) view).getDrawable().clearColorFilter();
                    //通过下面这个方法，刷新imageView的状态
                    ((ImageView) view).invalidate();
                    break;

            }
            return false;
        }
    };
    /**
     * Scene circles carry their scene id as an Integer tag, set in onBindViewHolder. A two-circle
     * row whose right slot lies past the last scene still gets a tag, which is why the range check
     * below drops such clicks.
     */
    private View.OnClickListener sceneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int viewId = view.getId();
            switch (viewId) {
                case R.id.circle_bg00:
                case R.id.circle_bg10:
                case R.id.circle_bg11:
                    int sceneId = (int) view.getTag();
                    if (sceneId >= StudyHolder.studyProgress.getSceneCount()) {
                        return;
                    }

                    // An unlocked scene posts SharedViewScene. A locked one posts SceneIndexHolder
                    // with the same id.
                    if (StudyHolder.studyProgress.isUnlocked(sceneId)) {
                        // From Lollipop on, the event also carries the view and its centre in
                        // screen coordinates. For example, an 80 x 80 view whose top-left is at
                        // (100, 400) yields (140, 440).
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            int[] viewLocation = new int[2];
                            int viewWidth = view.getWidth();
                            int viewHeight = view.getHeight();
                            view.getLocationOnScreen(viewLocation);
                            viewLocation[0] += viewWidth / 2;
                            viewLocation[1] += viewHeight / 2;
                            EventBus.getDefault().post(new SharedViewScene(sceneId, view, viewLocation));
                        } else {
                            EventBus.getDefault().post(new SharedViewScene(sceneId));
                        }
                    } else {
                        EventBus.getDefault().post(new EventModels.SceneIndexHolder(sceneId));
                    }
                    break;
            }
        }
    };
    /**
     * Scene ids queued by markAnimated for a one-shot lock animation. The first bind of a circle
     * showing a queued id removes that id and plays the animation, so later rebinds show no lock
     * overlay.
     */
    private Set<Integer> pendingAnimPositions = new HashSet<>();
    /**
     * Snapshots built by reloadMissions. They are indexed by mission position, which is the
     * adapter position minus getMissionStartIndex() + 1.
     */
    private ArrayList<MissionInfo> missions = new ArrayList<>();
    /**
     * True while the first-step blink should keep running. startHintBlink sets it on the first
     * call that finds the hint key unset. A step click or a hidden first step clears it.
     */
    private boolean hintPending = false;
    /**
     * The newest blink runnables. Each runnable compares itself with these fields when it runs, so
     * chains started by earlier binds stop once a newer pair replaces them.
     */
    Runnable releaseRunnable = null;
    Runnable pressRunnable = null;
    /**
     * These flags record which generated cards were wanted at the last buildItemList or
     * onSettingsChanged call. onSettingsChanged compares fresh values against them to decide which
     * card to request, patch or remove.
     */
    public boolean showDailyCard;
    public boolean showBookCard;
    public boolean showPromoCard;

    /**
     * buildItemList, onSettingsChanged and TopHolder cast context to ActivityMainU1, so the
     * adapter works only with that activity as context. items stays null here and is built on the
     * first getItemListSize call. missions stays empty until reloadMissions or reloadAll runs.
     */
    public QuestAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
        presenter = PresenterHolder.getPresenter();
    }

    /**
     * Every five scenes take three rows: one circle, two circles, two circles. A remainder r adds
     * ceil((r + 1) / 2) rows, so 1 adds 1, 2 and 3 add 2, and 4 adds 3. Seven scenes give 3 +
     * ceil(3 / 2.0) = 5 rows. Zero scenes give zero rows, leaving the free-scene header alone.
     */
    private int getSceneRowCount() {
        int dataCount = getSceneCount();
        int rowCount = (dataCount / 5) * 3;
        int remainCount = dataCount % 5;
        if (remainCount != 0) {
            rowCount += (int) Math.ceil((remainCount + 1) / 2.0);
        }
        return rowCount;
    }

    /**
     * Maps a scene row index to the first scene id in that row. It starts from 2 * r and subtracts
     * one for each started group of three rows. Rows 0 to 6 give 0, 1, 3, 5, 6, 8 and 10. So row 0
     * shows scene 0, row 1 shows 1 and 2, row 2 shows 3 and 4, and row 3 starts the next group
     * with 5.
     */
    private int sceneNumberAt(int r) {
        return 2 * r - (int) Math.ceil(r / 3.0f);
    }

    /**
     * Looks for the first index below items.size() whose findViewHolderForAdapterPosition result
     * is this very holder, so only custom card rows are searched. If none matches, no event is
     * raised.
     */
    private void onRemovableClicked(RemovableQuestHolder holder) {
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null && viewHolder == holder) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            // The index found becomes the event position. onQuestRemoved then skips its search by
            // code and can match the persisted entry against items.get(position).
            EventBus.getDefault().post(new EventModels.ItemTypeHolder(holder.questId, index));
        }
    }

    /**
     * Runs on every bind of mission 0. The preference is marked shown before the checks below, so
     * the blink is armed only on the first call that finds the key unset. If step slot 0 is hidden
     * on that call, the blink is not retried later. Otherwise hintPending stays true across
     * rebinds until a step click clears it.
     */
    private void startHintBlink(final MissionHolder holder) {

        if (!AppPreferences.isHintShown("hint_quest_first_click_hint")) {
            AppPreferences.setHintShown(true, "hint_quest_first_click_hint");
            hintPending = true;
        }

        // Only step slot 0 blinks. A card without step views, or with that slot hidden, cancels
        // the blink.
        if (holder.stepItems == null || holder.stepItems.size() == 0 || holder.stepItems.get(0) == null) {
            hintPending = false;
            return;
        }

        final View firstItem = holder.stepItems.get(0);

        if (firstItem.getVisibility() != View.VISIBLE) {
            hintPending = false;
            return;
        }

        // The press and release runnables hand each other to ViewCompat.postOnAnimationDelayed
        // with 1000. Each returns early
        // once hintPending is false, which any step click sets. pressRunnable reads the
        // releaseRunnable field when it runs, not when it is built, so the field only has to be
        // assigned before the 250 ms delay ends.
        pressRunnable = new Runnable() {
            @Override
            public void run() {
                // An older press runnable still queued from a previous bind sees a different field
                // value and stops here. Two chains therefore never toggle the same view at once.
                if (!hintPending || pressRunnable != this) {
                    return;
                }

                firstItem.setPressed(true);
                ViewCompat.postOnAnimationDelayed(firstItem, releaseRunnable, 1000);
            }
        };

        releaseRunnable = new Runnable() {
            @Override
            public void run() {
                if (!hintPending) {
                    return;
                }

                // Unpressing happens before the identity check, so an outdated chain still
                // releases the view instead of leaving it drawn as pressed.
                firstItem.setPressed(false);
                if (releaseRunnable != this) {
                    return;
                }
                ViewCompat.postOnAnimationDelayed(firstItem, pressRunnable, 1000);
            }
        };

        // new Handler() attaches to the calling thread's looper, here the thread running
        // onBindViewHolder. The first press comes 250 ms after the bind, and each later press or
        // release follows 1000 ms after the previous one.
        if (hintPending) {
            new Handler().postDelayed(pressRunnable, 250);
        }
    }

    /**
     * Copies one MissionInfo into a holder. The row count comes from presenter.getQuestList() but
     * the data comes from missions. When missions is shorter, the early return leaves the recycled
     * views showing whatever they held before.
     */
    private void bindMission(int itemPosition, MissionHolder holder) {
        if (itemPosition >= missions.size()) {
            return;
        }

        MissionInfo mission = missions.get(itemPosition);

        holder.titleBg.setImageResource(mission.iconResId);
        holder.questTitle.setText(mission.title);
        holder.points.setText(mission.points);
        holder.limitTime.setText(mission.subtitle);
        holder.limitTime2.setText(mission.subtitle);
        int i = 0;
        // Binds at most stepTitles.size() slots, which is 15, then hides the rest starting where
        // binding stopped. stepCount 3 binds slots 0 to 2 and hides 3 to 14, while stepCount 20
        // binds 15 slots and hides none. Each slot's visibility comes from its StepInfo, so a
        // type-7 step stays hidden even inside the bound range.
        if (mission.hasStepList) {
            for (; i < mission.stepCount && i < holder.stepTitles.size(); ++i) {
                if (i < mission.steps.size()) {
                    bindStep(i, mission.steps.get(i), holder);
                }
            }

            for (; i < holder.stepItems.size(); ++i) {
                holder.stepItems.get(i).setVisibility(View.GONE);
            }

            showFooter(holder);
        } else if (mission.hasSteps) {
            for (; i < holder.stepItems.size(); ++i) {
                holder.stepItems.get(i).setVisibility(View.GONE);
            }
            showFooter(holder);
        } else {
            // Quests of other types lose the divider and the middle section entirely.
            hideFooter(holder);
        }

        holder.firstItemArrow.setVisibility(mission.firstArrowVisibility);
        holder.submitButton.setVisibility(mission.submitVisibility);
        holder.hintSwitcher.clearAnimation();
        holder.hintSwitcher.setText(mission.hint);

        holder.points.setText(mission.points);
        holder.finalPrizeGroup.setVisibility(mission.prizeVisibility);
        holder.questRewardGroup.setVisibility(mission.progressVisibility);
        holder.stepListContainer.setVisibility(mission.stepListVisibility);
        holder.giftImage.setImageDrawable(ContextCompat.getDrawable(context, mission.giftIconRes));
        holder.goldImage.setImageDrawable(ContextCompat.getDrawable(context, mission.goldIconRes));
        holder.points.setTextColor(context.getResources().getColor(mission.pointsColorRes));
        holder.rightArrow.setVisibility(mission.arrowVisibility);
        holder.actionButton.setVisibility(mission.buttonVisibility);
        holder.actionButton.setText(mission.buttonText);

        // The pulse scales from 1.0 to 1.2 about the centre over 800 ms each way and repeats
        // forever. It runs only for missions flagged animated, which reloadMissions sets for quest
        // type 5, and only while the hint_quest_finish_day_hint key is not marked shown. The else
        // branch matters because holders are recycled: without clearAnimation, a card that once
        // pulsed would keep pulsing after rebinding to another quest.
        if (mission.animated && !AppPreferences.isHintShown("hint_quest_finish_day_hint")) {
            Animation animation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(800);
            animation.setStartOffset(0);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            holder.actionButton.startAnimation(animation);
        } else {
            holder.actionButton.clearAnimation();
        }

        holder.giftImage.invalidate();
        holder.goldImage.invalidate();
        holder.points.invalidate();
        holder.titleBg.invalidate();
        holder.hintSwitcher.invalidate();
        holder.dailyContentGroup.invalidate();
        holder.dailyCardGroup.invalidate();
    }

    /**
     * stepIndex must be below 15, because it indexes the four parallel slot lists that initViews
     * fills with 15 entries each. Both callers keep it under stepTitles.size().
     */
    private void bindStep(int stepIndex, StepInfo info, MissionHolder holder) {
        TextView reward = holder.stepRewards.get(stepIndex);
        ImageView img = holder.stepIcons.get(stepIndex);
        TextView title = holder.stepTitles.get(stepIndex);
        holder.stepItems.get(stepIndex).setVisibility(info.visibility);
        title.setTextColor(context.getResources().getColor(info.textColorRes));
        title.setText(info.title);
        reward.setVisibility(info.rewardVisibility);
        reward.setText(info.rewardText);
        img.setImageResource(info.iconResId);
    }

    /**
     * reloadMissions passes quest.getId() as the argument. Listed ids share drawables in groups,
     * and any other id keeps the ic_task_center_bg default.
     */
    private int getQuestIcon(int type) {
        int icon = R.drawable.ic_task_center_bg;
        switch (type) {
            case 5000:
                icon = R.drawable.ic_task_center_fifty;
                break;
            case 5004:
                icon = R.drawable.ic_task_center_handwriting;
                break;
            case 5007:
                icon = R.drawable.ic_task_center_pronunciation;
                break;
            case 5010:
            case 5020:
            case 5050:
                icon = R.drawable.ic_task_center_word_a;
                break;
            case 5013:
            case 5023:
            case 5053:
                icon = R.drawable.ic_task_center_word_b;
                break;
            case 5016:
            case 5026:
            case 5056:
                icon = R.drawable.ic_task_center_word_c;
                break;
            case 6010:
            case 6020:
                icon = R.drawable.ic_task_center_primary_talk_a;
                break;
            case 6013:
            case 6023:
                icon = R.drawable.ic_task_center_primary_talk_b;
                break;
            case 6016:
            case 6026:
                icon = R.drawable.ic_task_center_primary_talk_c;
                break;
        }

        return icon;
    }

    /**
     * Called only when reloadMissions marks a mission grayed, which happens for quest type 8. Any
     * icon not in this table, including the ic_task_center_bg fallback from getQuestIcon, becomes
     * ic_task_center_fifty_gray.
     */
    private int toGrayQuestIcon(int srcIconId) {
        int ret = R.drawable.ic_task_center_fifty_gray;
        switch (srcIconId) {
            case R.drawable.ic_task_center_fifty:
                ret = R.drawable.ic_task_center_fifty_gray;
                break;
            case R.drawable.ic_task_center_word_a:
                ret = R.drawable.ic_task_center_word_a_gray;
                break;
            case R.drawable.ic_task_center_word_b:
                ret = R.drawable.ic_task_center_word_b_gray;
                break;
            case R.drawable.ic_task_center_word_c:
                ret = R.drawable.ic_task_center_word_c_gray;
                break;
            case R.drawable.ic_task_center_handwriting:
                ret = R.drawable.ic_task_center_handwriting_gray;
                break;
            case R.drawable.ic_task_center_pronunciation:
                ret = R.drawable.ic_task_center_pronunciation_gray;
                break;
            case R.drawable.ic_task_center_primary_talk_a:
                ret = R.drawable.ic_task_center_primary_talk_a_gray;
                break;
            case R.drawable.ic_task_center_primary_talk_b:
                ret = R.drawable.ic_task_center_primary_talk_b_gray;
                break;
            case R.drawable.ic_task_center_primary_talk_c:
                ret = R.drawable.ic_task_center_primary_talk_c_gray;
                break;
        }
        return ret;
    }

    /**
     * Applied to locked steps, meaning step status 0. Every icon the step-type switch in
     * reloadMissions can assign has an entry here. Anything else falls back to the practice gray
     * icon.
     */
    private int toGrayMissionIcon(int icon) {
        int grayIcon = R.drawable.mission_card_icon_practice_gray;
        switch (icon) {
            case R.drawable.mission_card_icon_practice:
                grayIcon = R.drawable.mission_card_icon_practice_gray;
                break;
            case R.drawable.mission_card_icon_challenge:
                grayIcon = R.drawable.mission_card_icon_challenge_gray;
                break;
            case R.drawable.mission_card_icon_handwrite:
                grayIcon = R.drawable.mission_card_icon_handwrite_gray;
                break;
            case R.drawable.mission_card_icon_listen:
                grayIcon = R.drawable.mission_card_icon_listen_gray;
                break;
            case R.drawable.mission_card_icon_info:
                grayIcon = R.drawable.mission_card_icon_info_gray;
                break;
            case R.drawable.mission_card_icon_learn:
                grayIcon = R.drawable.mission_card_icon_learn_gray;
                break;
            case R.drawable.mission_card_icon_share:
                grayIcon = R.drawable.mission_card_icon_share_gray;
                break;
            case R.drawable.mission_card_icon_signin:
                grayIcon = R.drawable.mission_card_icon_signin_gray;
                break;
            case R.drawable.mission_card_icon_sub:
                grayIcon = R.drawable.mission_card_icon_sub_gray;
                break;
            case R.drawable.mission_card_icon_video:
                grayIcon = R.drawable.mission_card_icon_video_gray;
                break;
            case R.drawable.mission_card_icon_voice:
                grayIcon = R.drawable.mission_card_icon_voice_gray;
                break;
            case R.drawable.mission_card_icon_win:
                grayIcon = R.drawable.mission_card_icon_win_gray;
                break;
        }

        return grayIcon;
    }

    /**
     * Returns the fold preference unchanged. When it is true, getMissionSectionEnd leaves no
     * positions for mission cards and the header shows hide_mission_button. When it is false,
     * every quest gets a card and the header shows show_mission_button.
     */
    private boolean isMissionShown() {
        return AppPreferences.isFoldMission();
    }

    /**
     * The divider and middle section are always toggled as a pair. bindMission and bindSteps pick
     * between hideFooter and showFooter by hasStepList and hasSteps.
     */
    private void hideFooter(MissionHolder holder) {
        holder.divider.setVisibility(View.GONE);
        holder.middleSection.setVisibility(View.GONE);
    }

    private void showFooter(MissionHolder holder) {
        holder.divider.setVisibility(View.VISIBLE);
        holder.middleSection.setVisibility(View.VISIBLE);
    }

    /**
     * Each view type maps to one layout and one holder class. Types 5 and 6 get holders
     * implementing AnimateViewHolder. The recyclerview-animators animators installed in
     * onQuestAdded and onQuestRemoved delegate their add and remove animations to those holders.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_SECTION_HEADER) {
            viewHolder = new SectionHeaderHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_section_header, parent, false));
        } else if (viewType == VIEW_TYPE_MISSION_CARD) {
            viewHolder = new MissionHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_mission_card, parent, false));
        } else if (viewType == VIEW_TYPE_SCENE_ONE) {
            viewHolder = new SceneOneHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_scene_item_one, parent, false));
        } else if (viewType == VIEW_TYPE_SCENE_TWO) {
            viewHolder = new SceneTwoHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_scene_item_two, parent, false));
        } else if (viewType == VIEW_TYPE_TOP) {
            viewHolder = new TopHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_top, parent, false));
        } else if (viewType == VIEW_TYPE_CANNOT_REMOVE) {
            viewHolder = new FixedQuestHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_cannot_remove, parent, false));
        } else if (viewType == VIEW_TYPE_CAN_REMOVE) {
            viewHolder = new RemovableQuestHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_can_remove, parent, false));
        } else if (viewType == VIEW_TYPE_TOP_SPACE) {
            viewHolder = new TopSpaceHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_top_space, parent, false));
        }

        return viewHolder;
    }

    /**
     * Rebuilds every MissionInfo from the presenter's current quest list, in list order, so
     * missions.get(i) describes quest i. Nothing is notified here: callers pair this with
     * notifyDataSetChanged, notifyItemChanged or a direct bindSteps.
     */
    public void reloadMissions() {
        missions.clear();

        for (int i = 0; i < presenter.getQuestList().size(); ++i) {
            MissionInfo mission = new MissionInfo();
            Quest quest = presenter.getQuestList().get(i);
            final int questType = quest.getType();

            mission.iconResId = getQuestIcon(quest.getId());

            // Title examples for progress 2 of total 5: "Name 3/5" for most types, but "Name 2/5"
            // for type 6. A total below 1 shows the bare name, and progress at or above the total
            // appends 达成 instead of numbers.
            if (quest.getTotal() < 1) {
                mission.title = quest.getName();
            } else if (quest.getProgress() < quest.getTotal()) {
                if (questType == 6) {
                    mission.title = String.format("%s %d/%d", quest.getName(), quest.getProgress(), quest.getTotal());
                } else {
                    mission.title = String.format("%s %d/%d", quest.getName(), quest.getProgress() + 1, quest.getTotal());
                }
            } else {
                mission.title = String.format("%s 达成", quest.getName());
            }

            mission.points = String.valueOf(quest.getPoints());
            mission.subtitle = quest.getSubtitle();
            mission.hint = quest.getHint();

            mission.hasStepList = false;
            // Only unfinished quests of types 1 to 5 get a step list. hasSteps, set further down,
            // records the type alone.
            if(isMissionStat(questType) && !quest.isFinished()){
                mission.hasStepList = true;
            }

            if (mission.hasStepList) {
                mission.stepCount = quest.getStepCount();
                mission.steps = new ArrayList<>();
                // One StepInfo per quest step, in order, so steps.get(j) pairs with holder slot j
                // and with the click tag "mission-j".
                for (int j = 0; j < quest.getStepCount(); ++j) {
                    StepInfo step = new StepInfo();
                    // A type-7 step is kept in the list but hidden. Later steps therefore keep
                    // their slot indexes and click tags.
                    if (quest.getStepType(j) == 7) {
                        step.visibility = View.GONE;
                    } else {
                        step.visibility = View.VISIBLE;
                    }
                    String desc = quest.getStepText(j);
                    int stepStatus = quest.getStepStatus(j);

                    step.title = desc;

                    // The icon comes from the step type first. Status 2 and 3 below replace it,
                    // and a locked status grays it afterwards. Share steps also get a fixed text
                    // prefix; other types show the step text as is.
                    switch (quest.getStepType(j)) {
                        case 1:
                            step.iconResId = R.drawable.mission_card_icon_signin;
                            break;
                        case 2:
                            step.iconResId = R.drawable.mission_card_icon_share;
                            step.title = "分享：" + desc;
                            break;
                        case 3:
                            step.iconResId = R.drawable.mission_card_icon_win;
                            break;
                        case 4:
                            step.iconResId = R.drawable.mission_card_icon_video;
                            break;
                        case 8:
                        case 9:
                        case 17:
                        case 23:
                            step.iconResId = R.drawable.mission_card_icon_win;
                            break;
                        case 10:
                        case 12:
                        case 15:
                        case 16:
                        case 18:
                            step.iconResId = R.drawable.mission_card_icon_video;
                            break;
                        case 11:
                            step.iconResId = R.drawable.mission_card_icon_info;
                            break;
                        case 13:
                            step.iconResId = R.drawable.mission_card_icon_handwrite;
                            break;
                        case 14:
                            step.iconResId = R.drawable.mission_card_icon_listen;
                            break;
                        case 19:
                        case 20:
                            step.iconResId = R.drawable.mission_card_icon_voice;
                            break;
                        case 21:
                            step.iconResId = R.drawable.mission_card_icon_challenge;
                            break;
                        default:
                            step.iconResId = R.drawable.mission_card_icon_practice;
                            break;
                    }

                    step.locked = false;

                    // Status 0 locks the step with the lock text color and no reward label. Status
                    // 1 shows plain text. Status 2 switches to the gain-point icon with a fixed
                    // reward label. Status 3 switches to the done icon with the reward amount.
                    switch (stepStatus) {
                        case 0:
                            step.textColorRes = R.color.mission_card_lock_text_color;
                            step.rewardVisibility = View.GONE;
                            step.locked = true;
                            break;
                        case 1:
                            step.textColorRes = R.color.quest_text_color;
                            step.rewardVisibility = View.GONE;
                            break;
                        case 2:
                            step.iconResId = R.drawable.mission_card_icon_gain_point;
                            step.textColorRes = R.color.quest_text_color;
                            step.rewardText = "得金";
                            step.rewardVisibility = View.VISIBLE;
                            break;
                        case 3:
                            step.iconResId = R.drawable.ic_done_yellow_24dp;
                            step.textColorRes = R.color.quest_text_color;

                            // A positive reward of 20 gives "+20". Zero or below gives "+N".
                            int reward = quest.getStepReward(j);
                            if (reward > 0) {
                                step.rewardText = String.format("+%s", quest.getStepReward(j));
                            } else {
                                step.rewardText = String.format("+N");
                            }
                            step.rewardVisibility = View.VISIBLE;
                            break;
                    }

                    // Graying runs after the status switch, so it applies to the step-type icon;
                    // status 0 never replaces that icon.
                    if (step.locked) {
                        step.iconResId = toGrayMissionIcon(step.iconResId);
                    }

                    mission.steps.add(step);
                }
            } else {
                mission.stepCount = 0;
            }

            // hasSteps follows the quest type alone, so a finished type-1 quest still keeps the
            // footer in bindMission. The defaults set below hold for every type until the switch
            // overrides some of them; a type with no case keeps only these.
            mission.hasSteps = isMissionStat(questType);
            mission.points = String.valueOf(quest.getPoints());
            mission.prizeVisibility = View.GONE;
            mission.progressVisibility = View.VISIBLE;
            mission.stepListVisibility = View.VISIBLE;
            mission.firstArrowVisibility = View.GONE;
            mission.submitVisibility = View.GONE;
            mission.animated = false;

            switch (questType) {
                case 1:
                case 2:
                    mission.grayed = false;
                    mission.giftIconRes = R.drawable.ic_gift_golden;
                    mission.goldIconRes = R.drawable.mission_card_money;
                    mission.pointsColorRes = R.color.reward_text_color_golden;
                    mission.arrowVisibility = View.GONE;
                    mission.buttonVisibility = View.GONE;
                    mission.firstArrowVisibility = View.VISIBLE;
                    break;
                case 3:
                case 4:
                    mission.grayed = false;
                    mission.giftIconRes = R.drawable.ic_gift_golden;
                    mission.goldIconRes = R.drawable.mission_card_money;
                    mission.pointsColorRes = R.color.reward_text_color_golden;
                    mission.arrowVisibility = View.GONE;
                    mission.buttonVisibility = View.GONE;
                    mission.submitVisibility = View.VISIBLE;
                    break;
                case 5:
                    mission.grayed = false;
                    mission.giftIconRes = R.drawable.ic_gift_golden;
                    mission.goldIconRes = R.drawable.mission_card_money;
                    mission.pointsColorRes = R.color.reward_text_color_golden;
                    mission.arrowVisibility = View.GONE;
                    mission.buttonVisibility = View.VISIBLE;
                    // Type 5 is the only type that sets animated, which is what makes bindMission
                    // pulse its action button.
                    mission.buttonText = "提交";
                    mission.animated = true;
                    break;
                case 6:
                    mission.grayed = false;
                    mission.giftIconRes = R.drawable.ic_gift_golden;
                    mission.goldIconRes = R.drawable.mission_card_money;
                    mission.pointsColorRes = R.color.reward_text_color_golden;
                    // Speed-up quests, as identified by Quest.isSpeedUpQuest on the id, hide the
                    // arrow and show the 加速 button only while quest.canSpeedUp() holds. Other
                    // type-6 quests show the arrow and no button.
                    if (Quest.isSpeedUpQuest(quest.getId())) {
                        mission.arrowVisibility = View.GONE;
                        if(quest.canSpeedUp()){
                            mission.buttonVisibility = View.VISIBLE;
                            mission.buttonText = "加速";
                        } else {
                            mission.buttonVisibility = View.GONE;
                            mission.buttonText = "";
                        }
                    } else {
                        mission.arrowVisibility = View.VISIBLE;
                        mission.buttonVisibility = View.GONE;
                        mission.buttonText = "";
                    }
                    break;
                case 7:
                    mission.grayed = false;
                    mission.giftIconRes = R.drawable.ic_gift_golden;
                    mission.goldIconRes = R.drawable.mission_card_money;
                    mission.pointsColorRes = R.color.reward_text_color_golden;
                    mission.arrowVisibility = View.GONE;
                    mission.buttonVisibility = View.VISIBLE;
                    mission.buttonText = "领取";
                    // Type 7 replaces the progress group and step list with the final prize group.
                    mission.prizeVisibility = View.VISIBLE;
                    mission.progressVisibility = View.GONE;
                    mission.stepListVisibility = View.GONE;
                    break;
                case 8:
                    // Type 8 is the only grayed type: gray gift, gold and points color here, and a
                    // gray title icon after the switch.
                    mission.giftIconRes = R.drawable.ic_gift_gray;
                    mission.goldIconRes = R.drawable.mission_card_money_gray;
                    mission.pointsColorRes = R.color.reward_text_color_gray;
                    mission.grayed = true;
                    mission.arrowVisibility = View.GONE;
                    mission.buttonVisibility = View.VISIBLE;
                    mission.buttonText = "复活";
                    break;
                case 9:
                    mission.grayed = false;
                    mission.giftIconRes = R.drawable.ic_gift_golden;
                    mission.goldIconRes = R.drawable.mission_card_money;
                    mission.pointsColorRes = R.color.reward_text_color_golden;
                    mission.arrowVisibility = View.GONE;
                    mission.buttonVisibility = View.VISIBLE;
                    mission.buttonText = "升级";
                    break;
                case 10:
                    mission.grayed = false;
                    mission.giftIconRes = R.drawable.ic_gift_golden;
                    mission.goldIconRes = R.drawable.mission_card_money;
                    mission.pointsColorRes = R.color.reward_text_color_golden;
                    mission.arrowVisibility = View.GONE;
                    mission.buttonVisibility = View.GONE;
                    mission.buttonText = "";
                    break;
                case 11:
                    mission.grayed = false;
                    mission.giftIconRes = R.drawable.ic_gift_golden;
                    mission.goldIconRes = R.drawable.mission_card_money;
                    mission.pointsColorRes = R.color.reward_text_color_golden;
                    mission.arrowVisibility = View.GONE;
                    mission.buttonVisibility = View.VISIBLE;
                    mission.buttonText = "领取";
                    break;
                default:
                    break;
            }

            if (mission.grayed) {
                mission.iconResId = toGrayQuestIcon(mission.iconResId);
            }

            missions.add(mission);
        }
    }

    /**
     * Inserts a card built from the event's type at index 1, directly under the spacer. Non-empty
     * title, subtitle and note override the card's text, extra and detail defaults. json is copied
     * unconditionally, so a null json replaces whatever the new card had.
     */
    public void onQuestAdded(EventModels.ItemDetail e) {
        final ParseResult item = CustomCardUtil.createCustomItem(e.type);
        if (!TextUtils.isEmpty(e.title)) {
            item.text = e.title;
        }
        if (!TextUtils.isEmpty(e.subtitle)) {
            item.extra = e.subtitle;
        }
        if (!TextUtils.isEmpty(e.note)) {
            item.detail = e.note;
        }
        item.json = e.json;

        // An empty items list first gets the spacer at index 0, so the new card can sit at index
        // 1.
        if (items.size() == 0) {
            ParseResult topEmpty = new ParseResult();
            topEmpty.type = VIEW_TYPE_TOP_SPACE;
            items.add(0, topEmpty);
            notifyItemInserted(0);
        }

        // The scroll to the top starts first. The animator swap and the insert run 500 ms later on
        // the calling thread's looper, so the new card slides in from above with a 1000 ms
        // decelerating add animation.
        recyclerView.smoothScrollToPosition(0);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SlideInDownAnimator animator = new SlideInDownAnimator();
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setAddDuration(1000);
                recyclerView.setItemAnimator(animator);
                // Only supported types are persisted. They go to the front of quests, matching
                // their display slot right under the spacer the next time buildItemList runs.
                if (CustomCardUtil.isSupportedItemType(item.code)) {
                    quests.add(0, item);
                    CustomCardUtil.saveCustomItems(quests);
                }
                items.add(1, item);
                notifyItemInserted(1);
            }
        }, 500);
    }

    /**
     * Returns the position of the free-scene header. With quests, it is start + 1 when folded
     * (header only) or start + questCount + 1 otherwise: start 3 and four quests give 8. Without
     * quests, it is items.size(), the position getItemViewType uses for the lone header.
     */
    public int getMissionSectionEnd() {
        if (getMissionStartIndex() >= 0) {
            int ret = isMissionShown() ? getMissionStartIndex() : (getMissionStartIndex() + presenter.getQuestList().size());
            return ++ret;
        } else {
            return getItemListSize();
        }
    }

    /**
     * Counts every row up to and including the free-scene header, plus the scene rows. The first
     * call may build items through getItemListSize.
     */
    @Override
    public int getItemCount() {
        return getMissionSectionEnd() + 1 + getSceneRowCount();
    }

    /**
     * The mission header sits right after the items. -1 signals that no mission section exists,
     * which switches getItemViewType and onBindViewHolder to their header-only paths.
     */
    public int getMissionStartIndex() {
        if (presenter.getQuestList().size() > 0) {
            return getItemListSize();
        }

        return -1;
    }

    /**
     * Builds items on the first call from any layout method. That build also reads StudyHolder,
     * the presenter and the activity, so those are first touched during layout, not in the
     * constructor.
     */
    public int getItemListSize() {
        if (items == null) {
            items = buildItemList();
        }

        return items.size();
    }

    /**
     * Rows are classified by offset. Inside items, the stored type is returned. The first position
     * after items is a header. In the scene part, a row whose offset from the first scene row is a
     * multiple of 3 holds one circle, and the others hold two. With the free-scene header at 8,
     * positions 9 and 12 are one-circle rows and 10, 11 and 13 are two-circle rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < getItemListSize()) {
            return items.get(position).type;
        }

        // This branch holds when the presenter has quests. Otherwise getMissionSectionEnd returns
        // items.size(), so the first position after the items is already the free-scene header.
        if (getMissionStartIndex() >= 0) {
            // Show Mission Title
            if (position == getItemListSize()) {
                return VIEW_TYPE_SECTION_HEADER;
            }

            // When folded, getMissionSectionEnd is getItemListSize() + 1, so no position reaches
            // the mission-card return.
            if (position < getMissionSectionEnd()) {
                return VIEW_TYPE_MISSION_CARD;
            } else if (position == getMissionSectionEnd()) {
                return VIEW_TYPE_SECTION_HEADER;
            } else if ((position - (getMissionSectionEnd() + 1)) % 3 == 0) {
                return VIEW_TYPE_SCENE_ONE;
            } else {
                return VIEW_TYPE_SCENE_TWO;
            }

        } else {
            // Only Free Scene Title
            if (position == getMissionSectionEnd()) {
                return VIEW_TYPE_SECTION_HEADER;
            }

            if ((position - (getMissionSectionEnd() + 1)) % 3 == 0) {
                return VIEW_TYPE_SCENE_ONE;
            } else {
                return VIEW_TYPE_SCENE_TWO;
            }
        }
    }

    /**
     * Rebuilds the top section from scratch. Persisted cards come first, then the daily, book and
     * promo cards in that fixed order, and finally the spacer is placed in front. The method also
     * replaces quests and refreshes the three show flags, which onSettingsChanged compares against
     * later.
     */
    public ArrayList<ParseResult> buildItemList() {
        ArrayList<ParseResult> list = new ArrayList<>();

        quests = CustomCardUtil.loadCustomItems();
        list.addAll(quests);

        showDailyCard = StudyHolder.studyProgress.hasMasteredScene();
        showBookCard = ((ActivityMainU1) context).hasPendingDownload();
        showPromoCard = !PresenterHolder.getPresenter().isSignInToday();

        // The daily card uses code 17 when the notebook's base file name equals 日语五十音 and code 11
        // otherwise. Either code is added only when hasMasteredScene() is true.
        if (AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()).equals("日语五十音") && showDailyCard) {
            ParseResult review = CustomCardUtil.createCustomItem(17);
            list.add(review);
        } else if (showDailyCard) {
            ParseResult review = CustomCardUtil.createCustomItem(11);
            list.add(review);
        }

        if (showBookCard) {
            ParseResult bk = CustomCardUtil.createCustomItem(12);
            // The book card's extra is the current lesson title, which onBindViewHolder shows as
            // the subtitle.
            bk.extra = ((ActivityMainU1) context).getCurrentLessonTitle();
            list.add(bk);
        }

        if (showPromoCard) {
            ParseResult promolist = CustomCardUtil.createCustomItem(13);
            list.add(promolist);
        }

        // The spacer is added only when at least one card exists, so an empty section contributes
        // no rows at all.
        if (list.size() > 0) {
            ParseResult topEmpty = new ParseResult();
            topEmpty.type = VIEW_TYPE_TOP_SPACE;
            list.add(0, topEmpty);
        }

        return list;
    }

    /**
     * Rebuilds items, including a fresh load of persisted cards into quests, then missions, then
     * issues a single notifyDataSetChanged.
     */
    public void reloadAll() {
        items = buildItemList();
        reloadMissions();
        notifyDataSetChanged();
    }

    /**
     * missions is rebuilt before notifyItemChanged(position), so anything reading it afterwards sees the new data.
     */
    public void onMissionChanged(int position) {
        reloadMissions();
        notifyItemChanged(position);
    }

    /**
     * position must be a mission card row, or the cast fails. When
     * findViewHolderForAdapterPosition returns null, the data is still reloaded for the next bind.
     */
    public void onStepChanged(int position, int stepPosition) {
        reloadMissions();
        MissionHolder holder = (MissionHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.bindSteps(stepPosition);
        }
    }

    /**
     * Like reloadAll but keeps the current items, so card flags and persisted cards are not
     * re-read.
     */
    public void refreshMissions() {
        reloadMissions();
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row from existing data without rebuilding items or missions. It picks up only
     * what bind reads live, such as scene progress, the fold preference and the hint preferences.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Rather than rebuilding items, this method turns flag changes into single-card operations. A
     * newly wanted daily card is requested through an ItemDetail post. A book or promo card that
     * should go is removed through an ItemTypeHolder post. The book card's subtitle is patched in
     * place.
     */
    public void onSettingsChanged() {
        final boolean lastShowDailyCard = showDailyCard;
        final boolean lastShowPromoCard = showPromoCard;
        final boolean lastShowBookCard = showBookCard;

        showDailyCard = StudyHolder.studyProgress.hasMasteredScene();
        showBookCard = ((ActivityMainU1) context).hasPendingDownload();
        showPromoCard = !PresenterHolder.getPresenter().isSignInToday();

        if (!lastShowDailyCard && showDailyCard) {
            // The book and promo flags keep their previous values so the next call still sees
            // their changes.
            showBookCard = lastShowBookCard;
            showPromoCard = lastShowPromoCard;
            // The daily codes follow the same book-name rule as buildItemList. Only the 17 path
            // scrolls to the top first, and only the 11 path supplies a title.
            if (AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()).equals("日语五十音")) {
                recyclerView.smoothScrollToPosition(0);
                EventModels.ItemDetail item = new EventModels.ItemDetail();
                item.type = 17;
                EventBus.getDefault().post(item);
            } else {
                EventModels.ItemDetail item = new EventModels.ItemDetail();
                item.type = 11;
                item.title = "自选复习";
                EventBus.getDefault().post(item);
            }
        } else {
            // The book card is found as the first item with code 12. When its extra differs from
            // the activity's current lesson title, extra is updated and only that row is rebound.
            // equals is called on the new title, so getCurrentLessonTitle must not return null
            // here.
            if (showBookCard) {
                int position = -1;
                ParseResult item = null;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).code == 12) {
                        position = i;
                        item = items.get(i);
                        break;
                    }
                }

                if (item != null) {
                    final String extra = ((ActivityMainU1) context).getCurrentLessonTitle();
                    if (!extra.equals(item.extra)) {
                        item.extra = extra;
                        notifyItemChanged(position);
                    }
                }
            }

            // Turning the book or promo flag off requests that card's removal by code through the
            // event bus. Turning either flag on adds nothing here.
            if (lastShowBookCard && !showBookCard) {
                EventBus.getDefault().post(new EventModels.ItemTypeHolder(12));
            }

            if (lastShowPromoCard && !showPromoCard) {
                EventBus.getDefault().post(new EventModels.ItemTypeHolder(13));
            }
        }
    }

    /**
     * Removes one card from both the persisted list and items. A negative event position triggers
     * a search of items for the first card whose code equals the event type. If nothing matches,
     * position stays -1 and only the persisted list and the daily check date can change.
     */
    public void onQuestRemoved(EventModels.ItemTypeHolder e) {
        int position = e.position;

        if (position < 0) {
            position = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).code == e.type) {
                    position = i;
                    break;
                }
            }
        }

        // Only the first persisted match is removed. When both the event text and the stored
        // detail are non-empty they must also be equal, so two saved cards with one code and
        // different details are told apart. Otherwise the code decides, together with the card at
        // the event's position when one is given.
        if (CustomCardUtil.isSupportedItemType(e.type)) {
            for (int i = 0; i < quests.size(); i++) {
                ParseResult item = quests.get(i);
                if (!TextUtils.isEmpty(e.text) && !TextUtils.isEmpty(item.detail)) {
                    if (item.code == e.type && item.detail.equals(e.text)) {
                        quests.remove(i);
                        CustomCardUtil.saveCustomItems(quests);
                        break;
                    }
                } else {
                    if (item.code == e.type && (e.position < 0 || item == items.get(e.position))) {
                        quests.remove(i);
                        CustomCardUtil.saveCustomItems(quests);
                        break;
                    }
                }
            }
        }

        // Dismissing code 13 also stores the daily check date through the presenter, whether or
        // not a row was found.
        if (e.type == 13) {
            PresenterHolder.getPresenter().saveDailyCheckDate();
        }

        // The FadeInAnimator's 375 ms remove duration matches the fade that the card holders'
        // animateRemoveImpl runs.
        if (position >= 0) {
            FadeInAnimator animator = new FadeInAnimator();
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setRemoveDuration(375);
            recyclerView.setItemAnimator(animator);

            // The list entry is removed before notifyItemRemoved, so RecyclerView already sees the
            // shorter count when it queries the adapter.
            items.remove(position);
            notifyItemRemoved(position);

            // If only the spacer remains, it goes too. Removing the card from [spacer, card]
            // leaves [spacer], which is cleared with a second removal at 0.
            if (items.size() == 1) {
                items.clear();
                notifyItemRemoved(0);
            }
        }

    }

    /**
     * Scrolls to the last mission card: with the mission header at 3 and four missions, position
     * 7. The target uses the cached missions size, not the presenter's count.
     */
    public void scrollToEnd() {
        if (getMissionStartIndex() >= 0) {
            recyclerView.smoothScrollToPosition(getMissionStartIndex() + missions.size());
        }
    }

    /**
     * Dispatches on holder class rather than view type. Positional data is re-read from items,
     * missions, the fold preference and StudyHolder on every bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SectionHeaderHolder) {
            SectionHeaderHolder headerHolder = (SectionHeaderHolder) holder;
            // Both headers share one holder class, and position decides the role. Resetting
            // clickable on each bind keeps a recycled mission header from toggling the fold once
            // it is reused as the free-scene header.
            if (getMissionStartIndex() >= 0 && position < getMissionSectionEnd()) {
                headerHolder.title.setText("我的任务");
                headerHolder.foldButton.setVisibility(View.VISIBLE);
                headerHolder.itemView.setClickable(true);
                if (isMissionShown()) {
                    headerHolder.foldButton.setImageResource(R.drawable.hide_mission_button);
                } else {
                    headerHolder.foldButton.setImageResource(R.drawable.show_mission_button);
                }
            } else {
                headerHolder.title.setText("自由闯关");
                headerHolder.foldButton.setVisibility(View.GONE);
                headerHolder.itemView.setClickable(false);
            }
        } else if (holder instanceof MissionHolder) {
            // With the mission header at 3, position 4 maps to mission 0. The same index is stored
            // in the holder for its click events.
            final int missionPosition = position - (getMissionStartIndex() + 1);
            final MissionHolder missionHolder = (MissionHolder) holder;
            missionHolder.position = missionPosition;

            // Each step slot is tagged "mission-step"; for example, "2-4" means slot 4 of mission
            // 2. stepClickListener splits the tag back into a PositionIndex event, so tags are
            // rewritten on every bind of a recycled holder.
            for (int i = 0; i < missionHolder.stepItems.size(); ++i) {
                missionHolder.stepItems.get(i).setTag(String.format("%d-%d", missionPosition, i));
            }

            bindMission(missionPosition, missionHolder);
            // startHintBlink is called only for mission 0, on every bind of that card.
            if (missionPosition == 0) {
                startHintBlink(missionHolder);
            }

            // Only the first card gets top spacing, and the last card drops its bottom spacing.
            // "Last" is counted against the presenter's quest list.
            if (missionPosition == 0) {
                missionHolder.topSpace.setVisibility(View.VISIBLE);
            } else {
                missionHolder.topSpace.setVisibility(View.GONE);
            }

            if (missionPosition == (presenter.getQuestList().size() - 1)) {  //最后一个
                missionHolder.bottomSpace.setVisibility(View.GONE);
            } else {
                missionHolder.bottomSpace.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof SceneOneHolder) {
            final SceneOneHolder sceneOneHolder = (SceneOneHolder) holder;
            // bottomSpace is reset to GONE before the last-row check because holders are recycled.
            // Only the final adapter row keeps the extra space.
            sceneOneHolder.bottomSpace.setVisibility(View.GONE);

            if (position == (getItemCount() - 1)) {  //最后一个
                sceneOneHolder.bottomSpace.setVisibility(View.VISIBLE);
            }

            int scenePosition = position - (getMissionSectionEnd() + 1);
            final SceneProgress studyProgress = StudyHolder.studyProgress;

            // Missing or empty scene data leaves the row as it was last bound, with only its
            // spacing updated.
            if (studyProgress == null || studyProgress.getSceneCount() == 0) {
                AppUtil.logDebug("场景信息错误");
                return;
            }

            if (scenePosition < 0) {
                return;
            }

            final String bookTitle = studyProgress.getBookName();
            // scenePosition is the row index within the scene section. sceneNumberAt turns it into
            // the scene id, which is also stored as the circle's tag for sceneClickListener.
            int sceneId = sceneNumberAt(scenePosition);
            sceneOneHolder.sceneName00.setText(String.format("%d", sceneId));
            sceneOneHolder.circleBg00.setTag(sceneId);

            int metalLevel = studyProgress.getMetalLevel(sceneId);
            boolean isUnlocked = studyProgress.isUnlocked(sceneId);
            String sceneName = studyProgress.getSceneName(sceneId);

            String metalName = AppUtil.getMetalLevelLabel(metalLevel);

            // Two icons are looked up for the same book and scene. The second is shown for locked
            // scenes and reused as the lock overlay image.
            final int iconResId = AppUtil.getLessonIconRes(bookTitle, sceneId);
            final int iconResIdGray = AppUtil.getLessonIconResAt(bookTitle, sceneId);

            // An unlocked scene shows its first icon and the label from
            // AppUtil.getMetalLevelLabel. A locked one shows the second icon, and its label turns
            // INVISIBLE, which keeps the label's space so the circle does not move.
            if (isUnlocked) {
                loadSceneImage(sceneOneHolder.circleBg00, iconResId);
                sceneOneHolder.description00.setVisibility(View.VISIBLE);
            } else {
                sceneOneHolder.description00.setVisibility(View.INVISIBLE);
                loadSceneImage(sceneOneHolder.circleBg00, iconResIdGray);
            }

            sceneOneHolder.sceneName00.setText(sceneName);
            sceneOneHolder.description00.setText(metalName);

            // A queued id plays the lock overlay once. The second icon is placed over the freshly
            // bound circle and moved away with move_out_to_right on an ease-in circular curve.
            // ZORDER_BOTTOM draws the moving overlay beneath other content, and onAnimationEnd
            // hides it.
            if (pendingAnimPositions.contains(sceneId)) {
                pendingAnimPositions.remove(sceneId);
                sceneOneHolder.circleLock00.setImageDrawable(ContextCompat.getDrawable(context, iconResIdGray));
                sceneOneHolder.circleLock00.setVisibility(View.VISIBLE);
                final Animation animation = AnimationUtils.loadAnimation(context, R.anim.move_out_to_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        sceneOneHolder.circleLock00.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animation.setZAdjustment(Animation.ZORDER_BOTTOM);
                animation.setInterpolator(new EaseCircularInInterpolator());
                sceneOneHolder.circleLock00.startAnimation(animation);
            } else {
                // Without a queued id the overlay is hidden, so a recycled holder never shows a
                // leftover lock.
                sceneOneHolder.circleLock00.setVisibility(View.GONE);
            }
        } else if (holder instanceof SceneTwoHolder) {
            final SceneTwoHolder sceneTwoHolder = (SceneTwoHolder) holder;
            sceneTwoHolder.bottomSpace.setVisibility(View.GONE);

            if (position == (getItemCount() - 1)) {  //最后一个
                sceneTwoHolder.bottomSpace.setVisibility(View.VISIBLE);
            }

            // Row offset r gives the left scene id sceneNumberAt(r) and the right id one higher.
            // With seven scenes, row 4 holds 6 and 7; 7 is past the end, so only the left circle
            // is bound.
            int scenePosition = position - (getMissionSectionEnd() + 1);
            final SceneProgress studyProgress = StudyHolder.studyProgress;

            if (studyProgress == null || studyProgress.getSceneCount() == 0) {
                AppUtil.logDebug("场景信息错误");
                return;
            }

            final String bookTitle = studyProgress.getBookName();
            int sceneId = sceneNumberAt(scenePosition);
            // Both groups are made visible first, because a recycled row may have had one hidden.
            // An out-of-range id then turns its group INVISIBLE, keeping its slot so the remaining
            // circle stays in place.
            sceneTwoHolder.circleGroup10.setVisibility(View.VISIBLE);
            sceneTwoHolder.circleGroup11.setVisibility(View.VISIBLE);

            //场景10数据绑定
            if (sceneId >= 0 && sceneId < getSceneCount()) {
                sceneTwoHolder.sceneName10.setText(String.format("%d", sceneId));
            } else {
                sceneTwoHolder.circleGroup10.setVisibility(View.INVISIBLE);
            }

            // The tag is set even for an out-of-range id; sceneClickListener discards such clicks.
            sceneTwoHolder.circleBg10.setTag(sceneId);

            int metalLevel = studyProgress.getMetalLevel(sceneId);
            boolean isUnlocked = studyProgress.isUnlocked(sceneId);
            String sceneName = studyProgress.getSceneName(sceneId);

            String metalName = AppUtil.getMetalLevelLabel(metalLevel);

            int iconResId = AppUtil.getLessonIconRes(bookTitle, sceneId);
            int iconResIdGray = AppUtil.getLessonIconResAt(bookTitle, sceneId);

            if (isUnlocked) {
                loadSceneImage(sceneTwoHolder.circleBg10, iconResId);
                sceneTwoHolder.description10.setVisibility(View.VISIBLE);
            } else {
                sceneTwoHolder.description10.setVisibility(View.INVISIBLE);
                loadSceneImage(sceneTwoHolder.circleBg10, iconResIdGray);
            }

            sceneTwoHolder.sceneName10.setText(sceneName);
            sceneTwoHolder.description10.setText(metalName);

            if (pendingAnimPositions.contains(sceneId)) {
                pendingAnimPositions.remove(sceneId);
                sceneTwoHolder.circleLock10.setImageDrawable(ContextCompat.getDrawable(context, iconResIdGray));
                sceneTwoHolder.circleLock10.setVisibility(View.VISIBLE);
                final Animation animation = AnimationUtils.loadAnimation(context, R.anim.move_out_to_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        sceneTwoHolder.circleLock10.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animation.setZAdjustment(Animation.ZORDER_BOTTOM);
                animation.setInterpolator(new EaseCircularInInterpolator());
                sceneTwoHolder.circleLock10.startAnimation(animation);
            } else {
                sceneTwoHolder.circleLock10.setVisibility(View.GONE);
            }

            //场景11数据绑定
            sceneId++;
            // The right circle is bound only while its id is inside the scene range. Otherwise the
            // group is hidden, and the locals keep the left scene's values.
            if (sceneId >= 0 && sceneId < getSceneCount()) {
                metalLevel = studyProgress.getMetalLevel(sceneId);
                isUnlocked = studyProgress.isUnlocked(sceneId);
                sceneName = studyProgress.getSceneName(sceneId);

                metalName = AppUtil.getMetalLevelLabel(metalLevel);

                iconResId = AppUtil.getLessonIconRes(bookTitle, sceneId);
                iconResIdGray = AppUtil.getLessonIconResAt(bookTitle, sceneId);

                if (isUnlocked) {
                    loadSceneImage(sceneTwoHolder.circleBg11, iconResId);
                    sceneTwoHolder.description11.setVisibility(View.VISIBLE);
                } else {
                    sceneTwoHolder.description11.setVisibility(View.INVISIBLE);
                    loadSceneImage(sceneTwoHolder.circleBg11, iconResIdGray);
                }

                sceneTwoHolder.sceneName11.setText(sceneName);
                sceneTwoHolder.description11.setText(metalName);
            } else {
                sceneTwoHolder.circleGroup11.setVisibility(View.INVISIBLE);
            }

            sceneTwoHolder.circleBg11.setTag(sceneId);

            if (pendingAnimPositions.contains(sceneId)) {
                pendingAnimPositions.remove(sceneId);
                sceneTwoHolder.circleLock11.setImageDrawable(ContextCompat.getDrawable(context, iconResIdGray));
                sceneTwoHolder.circleLock11.setVisibility(View.VISIBLE);
                final Animation animation = AnimationUtils.loadAnimation(context, R.anim.move_out_to_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        sceneTwoHolder.circleLock11.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animation.setZAdjustment(Animation.ZORDER_BOTTOM);
                animation.setInterpolator(new EaseCircularInInterpolator());
                sceneTwoHolder.circleLock11.startAnimation(animation);
            } else {
                sceneTwoHolder.circleLock11.setVisibility(View.GONE);
            }
        } else if (holder instanceof FixedQuestHolder) {
            // These rows lie inside the items section, where adapter position equals list index,
            // so items.get(position) returns the card for this row.
            final FixedQuestHolder customHolder = (FixedQuestHolder) holder;

            final ParseResult item = items.get(position);
            RelativeLayout.LayoutParams titleGroupLp = (RelativeLayout.LayoutParams) customHolder.titleGroup.getLayoutParams();
            RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) customHolder.icon.getLayoutParams();
            // item.valid set puts the title on the left with a 40 dp margin and the icon on the
            // right with a 39 dp margin. Unset swaps the sides. removeRule exists only from API
            // 17, so older releases add the new rule without clearing the opposite one.
            if (item.valid) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    titleGroupLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    iconLp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }

                titleGroupLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                iconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                titleGroupLp.leftMargin = AppUtil.dpToPx(context, 40f);
                titleGroupLp.rightMargin = 0;
                iconLp.rightMargin = AppUtil.dpToPx(context, 39f);
                iconLp.leftMargin = 0;
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    titleGroupLp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    iconLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }

                titleGroupLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                iconLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                titleGroupLp.rightMargin = AppUtil.dpToPx(context, 40f);
                titleGroupLp.leftMargin = 0;
                iconLp.leftMargin = AppUtil.dpToPx(context, 39f);
                iconLp.rightMargin = 0;
            }

            customHolder.mainTitle.setText(item.text);
            // item.state and item.level serve as drawable resource ids for the icon and
            // background.
            customHolder.icon.setImageResource(item.state);

            customHolder.background.setImageResource(item.level);

            // A new listener is installed on every bind, capturing the item bound to this row. It
            // posts TypedPayload with that card's code, json, text and detail.
            customHolder.darkerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventModels.TypedPayload msg = new EventModels.TypedPayload(item.code);
                    msg.json = item.json;
                    msg.title = item.text;
                    msg.note = item.detail;
                    EventBus.getDefault().post(msg);
                }
            });

            // A subtitle appears only for a non-empty extra, which for the book card is the
            // current lesson title.
            if (TextUtils.isEmpty(item.extra)) {
                customHolder.subTitle.setVisibility(View.GONE);
            } else {
                customHolder.subTitle.setText(item.extra);
                customHolder.subTitle.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof RemovableQuestHolder) {
            // Bound like the fixed card, plus a close button. questId records the item's code for
            // the removal event.
            final RemovableQuestHolder customHolder = (RemovableQuestHolder) holder;

            final ParseResult item = items.get(position);
            RelativeLayout.LayoutParams titleGroupLp = (RelativeLayout.LayoutParams) customHolder.titleGroup.getLayoutParams();
            RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) customHolder.icon.getLayoutParams();
            if (item.valid) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    titleGroupLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    iconLp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }

                titleGroupLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                iconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                titleGroupLp.leftMargin = AppUtil.dpToPx(context, 40f);
                titleGroupLp.rightMargin = 0;
                iconLp.rightMargin = AppUtil.dpToPx(context, 39f);
                iconLp.leftMargin = 0;
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    titleGroupLp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    iconLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }

                titleGroupLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                iconLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                titleGroupLp.rightMargin = AppUtil.dpToPx(context, 40f);
                titleGroupLp.leftMargin = 0;
                iconLp.leftMargin = AppUtil.dpToPx(context, 39f);
                iconLp.rightMargin = 0;
            }

            customHolder.mainTitle.setText(item.text);
            customHolder.icon.setImageResource(item.state);
            customHolder.background.setImageResource(item.level);

            customHolder.darkerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventModels.TypedPayload msg = new EventModels.TypedPayload(item.code);
                    msg.json = item.json;
                    msg.title = item.text;
                    msg.note = item.detail;
                    EventBus.getDefault().post(msg);
                }
            });

            if (TextUtils.isEmpty(item.extra)) {
                customHolder.subTitle.setVisibility(View.GONE);
            } else {
                customHolder.subTitle.setText(item.extra);
                customHolder.subTitle.setVisibility(View.VISIBLE);
            }

            customHolder.questId = item.code;
            // The close button finds its row through onRemovableClicked at click time instead of
            // capturing position. Insertions or removals after binding can shift the row, and the
            // lookup sees the current index.
            customHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRemovableClicked(customHolder);
                }
            });
        }
    }

    /**
     * Queues a scene id for the one-shot lock animation in onBindViewHolder. Nothing is notified
     * here, so the animation waits for the next bind of a row showing that id. Adding the same id
     * twice still plays once.
     */
    public void markAnimated(int sceneIdx) {
        if (!pendingAnimPositions.contains(sceneIdx)) {
            pendingAnimPositions.add(sceneIdx);
        }
    }

    /**
     * Returns zero when StudyHolder.studyProgress is null. getSceneRowCount then returns zero and
     * the scene section shrinks to its header.
     */
    private int getSceneCount() {
        SceneProgress studyProgress = StudyHolder.studyProgress;
        if (studyProgress != null) {
            return studyProgress.getSceneCount();
        }
        return 0;
    }

    /**
     * From Lollipop on, the drawable is set directly. Older releases load it through Fresco's
     * setImageURI with a resource uri from AppUtil.buildResUri.
     */
    private void loadSceneImage(SimpleDraweeView view, int resId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            view.setImageDrawable(ContextCompat.getDrawable(context, resId));
        } else {
            view.setImageURI(AppUtil.buildResUri(resId));
        }
    }

    /**
     * Quest types 1 to 5 are the ones whose steps are listed. reloadMissions uses this for both
     * hasStepList and hasSteps.
     */
    public boolean isMissionStat(int stat) {
        switch (stat) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return true;
            default:
                return false;
        }
    }

    /**
     * Holds one mission card: fifteen fixed step slots kept as four parallel lists, where index i
     * in each list refers to the same row, plus the click wiring that reports taps as events.
     * position is set on every bind and holds the mission index, not the adapter position.
     */
    private class MissionHolder extends RecyclerView.ViewHolder {
        /**
         * Click categories sent in PositionType: 1 for the two time-limit groups, 2 for hint,
         * action and submit, and 3 for the reward group.
         */
        public static final int TYPE_ONE = 1;
        public static final int TYPE_TWO = 2;
        public static final int TYPE_THREE = 3;
        ViewGroup timeLimitGroup;
        ViewGroup timeLimitGroup2;
        TextSwitcher hintSwitcher;
        TextView hint1;
        TextView hint2;
        TextView questTitle;
        TextView limitTime;
        TextView limitTime2;
        ImageView titleBg;
        ImageView giftImage;
        ImageView goldImage;
        TextView points;
        View divider;
        ArrayList<ViewGroup> stepItems;
        ArrayList<TextView> stepTitles;
        ArrayList<TextView> stepRewards;
        TextView submitButton;
        ArrayList<ImageView> stepIcons;
        ViewGroup finalPrizeGroup;
        ViewGroup questRewardGroup;
        ViewGroup stepListContainer;
        ViewGroup hintContainer;
        ViewGroup rightArrow;
        ViewGroup middleSection;
        ViewGroup dailyContentGroup;
        CardView dailyCardGroup;
        Button actionButton;
        ImageView firstItemArrow;
        int position;
        View topSpace;
        View bottomSpace;

        /**
         * Reports which area of the card was tapped, together with this holder's mission position.
         * Only the listed views get this listener, so the -1 fallback would need an unlisted id.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int viewTag = -1;
                switch (view.getId()) {
                    case R.id.timeLimitGroup:
                    case R.id.timeLimitGroup2:
                        viewTag = TYPE_ONE;
                        break;
                    case R.id.questRewardGroup:
                        viewTag = TYPE_THREE;
                        break;
                    case R.id.hintContainer:
                    case R.id.actionButton:
                    case R.id.submitButton:
                        viewTag = TYPE_TWO;
                        break;
                }
                EventBus.getDefault().post(new EventModels.PositionType(position, viewTag));
            }
        };

        /**
         * A step tap ends the first-step blink by clearing the adapter-wide hintPending. It then
         * posts the mission and step indexes parsed from the tag set in onBindViewHolder; a tag
         * that does not split into exactly two parts is ignored.
         */
        private View.OnClickListener stepClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hintPending) {
                    hintPending = false;
                }

                String tag = (String) view.getTag();
                String tags[] = tag.split("-");
                if (tags.length != 2) {
                    return;
                }

                final int pos = Integer.valueOf(tags[0]);
                final int index = Integer.valueOf(tags[1]);

                EventBus.getDefault().post(new EventModels.PositionIndex(pos, index));
            }
        };

        /**
         * The holder is fully wired once here. Bind calls only change content and visibility.
         */
        public MissionHolder(View itemView) {
            super(itemView);

            initViews(itemView);
        }

        private void initViews(View itemView) {
            hintContainer = (ViewGroup) itemView.findViewById(R.id.hintContainer);
            finalPrizeGroup = (ViewGroup) itemView.findViewById(R.id.finalPrizeViewGroup);
            hintSwitcher = (TextSwitcher) itemView.findViewById(R.id.questHintTextSwitcher);
            hint1 = (TextView) itemView.findViewById(R.id.questHint1TextView);
            hint2 = (TextView) itemView.findViewById(R.id.questHint2TextView);
            // The two hint TextViews are detached from their layout parents and moved into the
            // TextSwitcher. A view can have only one parent, and a ViewSwitcher takes at most two
            // children to alternate between.
            ViewGroup hintParent = (ViewGroup) hint1.getParent();
            hintParent.removeView(hint1);
            hintParent = (ViewGroup) hint2.getParent();
            hintParent.removeView(hint2);
            hintSwitcher.addView(hint1);
            hintSwitcher.addView(hint2);

            rightArrow = (ViewGroup) itemView.findViewById(R.id.rightArrowViewGroup);
            hintContainer.setOnClickListener(clickListener);

            actionButton = (Button) itemView.findViewById(R.id.actionButton);
            actionButton.setOnClickListener(clickListener);
            timeLimitGroup = (ViewGroup) itemView.findViewById(R.id.timeLimitGroup);
            timeLimitGroup.setOnClickListener(clickListener);
            timeLimitGroup2 = (ViewGroup) itemView.findViewById(R.id.timeLimitGroup2);
            timeLimitGroup2.setOnClickListener(clickListener);

            questTitle = (TextView) itemView.findViewById(R.id.quest_title);
            limitTime2 = (TextView) itemView.findViewById(R.id.limitTime2);
            limitTime = (TextView) itemView.findViewById(R.id.limitTime);

            questRewardGroup = (ViewGroup) itemView.findViewById(R.id.questRewardGroup);
            questRewardGroup.setOnClickListener(clickListener);

            titleBg = (ImageView) itemView.findViewById(R.id.titleBgImageView);
            giftImage = (ImageView) itemView.findViewById(R.id.giftImageView);
            goldImage = (ImageView) itemView.findViewById(R.id.goldImageView);
            points = (TextView) itemView.findViewById(R.id.points);
            divider = itemView.findViewById(R.id.divider_mission);
            stepListContainer = (ViewGroup) itemView.findViewById(R.id.stepList_container);

            middleSection = (ViewGroup) itemView.findViewById(R.id.middleSectionContainer);


            dailyContentGroup = (ViewGroup) itemView.findViewById(R.id.dailyMissionContentGroup);
            dailyCardGroup = (CardView) itemView.findViewById(R.id.dailyMissionCardGroup);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // 禁用布局过渡动画
                dailyContentGroup.setLayoutTransition(null);
            }

            firstItemArrow = (ImageView) itemView.findViewById(R.id.firstItemRightArrow);

            submitButton = (TextView) itemView.findViewById(R.id.submitButton);
            submitButton.setOnClickListener(clickListener);

            // Step slots start hidden and share stepClickListener. bindMission and bindSteps
            // reveal only the slots that have steps.
            stepItems = new ArrayList<ViewGroup>();
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem1));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem2));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem3));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem4));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem5));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem6));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem7));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem8));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem9));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem10));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem11));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem12));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem13));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem14));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem15));

            for (int i = 0; i < stepItems.size(); ++i) {
                stepItems.get(i).setVisibility(View.GONE);
                stepItems.get(i).setOnClickListener(stepClickListener);
            }

            // The title, reward and icon lists must keep the same order as stepItems, because
            // bindStep indexes all four with a single step index.
            stepTitles = new ArrayList<TextView>();
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem1_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem2_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem3_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem4_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem5_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem6_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem7_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem8_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem9_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem10_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem11_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem12_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem13_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem14_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem15_title));

            stepRewards = new ArrayList<TextView>();
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem1_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem2_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem3_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem4_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem5_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem6_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem7_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem8_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem9_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem10_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem11_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem12_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem13_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem14_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem15_rewardTextView));

            stepIcons = new ArrayList<ImageView>();
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem1_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem2_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem3_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem4_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem5_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem6_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem7_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem8_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem9_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem10_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem11_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem12_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem13_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem14_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem15_icon));

            topSpace = itemView.findViewById(R.id.topSpace_View);
            bottomSpace = itemView.findViewById(R.id.bottomSpace_View);
        }

        /**
         * Rebinds slots from index onward plus this card's texts, icons, visibilities and
         * animation, using the latest missions entry. Slots below index, the title and the title
         * icon keep their earlier values. In the hasSteps-only branch every slot is hidden,
         * whatever index is.
         */
        public void bindSteps(int index) {
            if (position >= missions.size()) {
                return;
            }

            MissionInfo mission = missions.get(position);

            if (mission.hasStepList) {
                for (; index < mission.stepCount && index < stepTitles.size(); ++index) {
                    if (index < mission.steps.size()) {
                        bindStep(index, mission.steps.get(index), this);
                    }
                }

                for (; index < stepItems.size(); ++index) {
                    stepItems.get(index).setVisibility(View.GONE);
                }

                showFooter(this);
            } else if (mission.hasSteps) {
                for (View item : stepItems) {
                    item.setVisibility(View.GONE);
                }
                showFooter(this);
            } else {
                hideFooter(this);
            }

            limitTime2.setText(mission.subtitle);
            limitTime.setText(mission.subtitle);
            firstItemArrow.setVisibility(mission.firstArrowVisibility);
            submitButton.setVisibility(mission.submitVisibility);
            hintSwitcher.clearAnimation();
            hintSwitcher.setText(mission.hint);

            points.setText(mission.points);
            finalPrizeGroup.setVisibility(mission.prizeVisibility);
            questRewardGroup.setVisibility(mission.progressVisibility);
            stepListContainer.setVisibility(mission.stepListVisibility);
            giftImage.setImageDrawable(ContextCompat.getDrawable(context, mission.giftIconRes));
            goldImage.setImageDrawable(ContextCompat.getDrawable(context, mission.goldIconRes));
            points.setTextColor(context.getResources().getColor(mission.pointsColorRes));
            rightArrow.setVisibility(mission.arrowVisibility);
            actionButton.setVisibility(mission.buttonVisibility);
            actionButton.setText(mission.buttonText);

            // Uses the same pulse rule as bindMission, so a step refresh keeps a type-5 button
            // pulsing or stops it once the hint key is marked shown.
            if (mission.animated && !AppPreferences.isHintShown("hint_quest_finish_day_hint")) {
                Animation animation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(800);
                animation.setStartOffset(0);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);
                actionButton.startAnimation(animation);
            } else {
                actionButton.clearAnimation();
            }

            giftImage.invalidate();
            goldImage.invalidate();
            points.invalidate();
            hintSwitcher.invalidate();
        }
    }

    /**
     * One holder class serves both headers. Every instance gets foldClickListener, and
     * onBindViewHolder uses setClickable to decide whether it reacts.
     */
    private class SectionHeaderHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView foldButton;

        public SectionHeaderHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.sectionTitleTextView);
            foldButton = (ImageView) itemView.findViewById(R.id.foldMissionButton);

            itemView.setOnClickListener(foldClickListener);
        }
    }

    /**
     * Single-circle row: the circle darkens on touch and opens its scene on click. circleLock00 is
     * an overlay kept GONE except during the unlock animation.
     */
    private class SceneOneHolder extends RecyclerView.ViewHolder {
        TextView sceneName00;
        SimpleDraweeView circleBg00;
        ImageView circleLock00;
        TextView description00;
        View bottomSpace;

        public SceneOneHolder(View itemView) {
            super(itemView);

            sceneName00 = (TextView) itemView.findViewById(R.id.scene_name_textview00);
            circleBg00 = (SimpleDraweeView) itemView.findViewById(R.id.circle_bg00);
            circleLock00 = (ImageView) itemView.findViewById(R.id.circle_lock00);
            description00 = (TextView) itemView.findViewById(R.id.scene_discription_textview00);
            bottomSpace = itemView.findViewById(R.id.bottomSpace);

            circleBg00.setOnTouchListener(imageTouchListener);
            circleBg00.setOnClickListener(sceneClickListener);

            circleLock00.setVisibility(View.GONE);
        }
    }

    /**
     * Two-circle row with the same wiring for each circle. Either circle's group can turn
     * INVISIBLE when its id lies past the last scene.
     */
    private class SceneTwoHolder extends RecyclerView.ViewHolder {
        TextView sceneName10;
        TextView sceneName11;
        ViewGroup circleGroup10;
        ViewGroup circleGroup11;
        SimpleDraweeView circleBg10;
        SimpleDraweeView circleBg11;
        ImageView circleLock10;
        ImageView circleLock11;
        TextView description10;
        TextView description11;
        View bottomSpace;

        public SceneTwoHolder(View itemView) {
            super(itemView);

            sceneName10 = (TextView) itemView.findViewById(R.id.scene_name_textview10);
            sceneName11 = (TextView) itemView.findViewById(R.id.scene_name_textview11);
            circleGroup10 = (ViewGroup) itemView.findViewById(R.id.circleGroup10);
            circleGroup11 = (ViewGroup) itemView.findViewById(R.id.circleGroup11);
            circleBg10 = (SimpleDraweeView) itemView.findViewById(R.id.circle_bg10);
            circleBg11 = (SimpleDraweeView) itemView.findViewById(R.id.circle_bg11);
            circleLock10 = (ImageView) itemView.findViewById(R.id.circle_lock10);
            circleLock11 = (ImageView) itemView.findViewById(R.id.circle_lock11);
            description10 = (TextView) itemView.findViewById(R.id.scene_discription_textview10);
            description11 = (TextView) itemView.findViewById(R.id.scene_discription_textview11);
            bottomSpace = itemView.findViewById(R.id.bottomSpace);

            circleBg10.setOnTouchListener(imageTouchListener);
            circleBg11.setOnTouchListener(imageTouchListener);

            circleBg10.setOnClickListener(sceneClickListener);
            circleBg11.setOnClickListener(sceneClickListener);

            circleLock10.setVisibility(View.GONE);
            circleLock11.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up a pager and its tab indicator once, at creation. onBindViewHolder has no branch for
     * this holder, so nothing in it changes per position.
     */
    private class TopHolder extends RecyclerView.ViewHolder {

        public ViewPager viewPager;
        public TabLayout tabLayout;
        public MainPagerAdapter pagerAdapter;

        public TopHolder(View itemView) {
            super(itemView);

            viewPager = (ViewPager) itemView.findViewById(R.id.photos_viewpager);
            tabLayout = (TabLayout) itemView.findViewById(R.id.tab_layout);
            // The pager adapter uses the activity's support fragment manager, another place where
            // context must be an ActivityMainU1. Passing true to setupWithViewPager repopulates
            // the tabs when the pager adapter changes.
            pagerAdapter = new MainPagerAdapter(((ActivityMainU1) context).getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager, true);
        }
    }

    /**
     * Implements the recyclerview-animators hooks. Before an add, the card is lifted above its own
     * top by its height plus 11 dp, with icon and title transparent. The add slides it back over
     * 1000 ms and fades icon and title in over 2000 ms. A removal fades the whole card out over
     * 375 ms.
     */
    private class FixedQuestHolder extends RecyclerView.ViewHolder implements AnimateViewHolder {
        public CardView card;
        public ImageView icon;
        public ImageView background;
        public ViewGroup titleGroup;
        public TextView mainTitle;
        public TextView subTitle;
        public View darkerView;

        public FixedQuestHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.itemCardView);
            icon = (ImageView) itemView.findViewById(R.id.iconImageView);
            background = (ImageView) itemView.findViewById(R.id.backgroundImageView);
            titleGroup = (ViewGroup) itemView.findViewById(R.id.titleViewGroup);
            mainTitle = (TextView) itemView.findViewById(R.id.mainTitleTextView);
            subTitle = (TextView) itemView.findViewById(R.id.subTitleTextView);
            darkerView = itemView.findViewById(R.id.darkerView);
        }

        @Override
        public void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
            // For example, a 120 px card on a screen where 11 dp is 33 px starts at translationY
            // -153 and slides down to 0.
            ViewCompat.setTranslationY(itemView, -itemView.getHeight() - AppUtil.dpToPx(context, 11f));
            ViewCompat.setAlpha(icon, 0);
            ViewCompat.setAlpha(mainTitle, 0);
        }

        @Override
        public void animateAddImpl(final RecyclerView.ViewHolder viewHolder, ViewPropertyAnimatorListener listener) {
            ViewCompat
                    .animate(itemView)
                    .translationY(0)
                    .setDuration(1000)
                    .setListener(listener)
                    .start();
            ViewCompat.animate(icon).alpha(1).setDuration(2000).setListener(listener).start();
            ViewCompat.animate(mainTitle).alpha(1).setDuration(2000).setListener(listener).start();
        }

        @Override
        public void animateRemoveImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener) {
            ViewCompat.animate(itemView).alpha(0).setDuration(375).setListener(listener).start();
        }

        /**
         * Removal needs no starting state; the fade begins from the card's current alpha.
         */
        @Override
        public void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {

        }
    }

    /**
     * Uses the same animation hooks as FixedQuestHolder, except the add only slides, without
     * fading icon or title. questId is set at bind and sent with the close event.
     */
    private class RemovableQuestHolder extends RecyclerView.ViewHolder implements AnimateViewHolder {
        public int questId;
        public CardView card;
        public ImageView icon;
        public ImageView background;
        public ViewGroup titleGroup;
        public TextView mainTitle;
        public TextView subTitle;
        public View darkerView;
        public ViewGroup closeButton;

        public RemovableQuestHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.itemCardView);
            icon = (ImageView) itemView.findViewById(R.id.iconImageView);
            background = (ImageView) itemView.findViewById(R.id.backgroundImageView);
            titleGroup = (ViewGroup) itemView.findViewById(R.id.titleViewGroup);
            mainTitle = (TextView) itemView.findViewById(R.id.mainTitleTextView);
            subTitle = (TextView) itemView.findViewById(R.id.subTitleTextView);
            closeButton = (ViewGroup) itemView.findViewById(R.id.closeBtn);
            darkerView = itemView.findViewById(R.id.darkerView);
        }

        @Override
        public void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
            ViewCompat.setTranslationY(itemView, -itemView.getHeight() - AppUtil.dpToPx(context, 11f));
        }

        @Override
        public void animateAddImpl(final RecyclerView.ViewHolder viewHolder, ViewPropertyAnimatorListener listener) {
            ViewCompat
                    .animate(itemView)
                    .translationY(0)
                    .setDuration(1000)
                    .setListener(listener)
                    .start();
        }

        @Override
        public void animateRemoveImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener) {
            ViewCompat.animate(itemView).alpha(0).setDuration(375).setListener(listener).start();
        }

        @Override
        public void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {

        }
    }

    /**
     * Empty spacer row used at index 0 of items; its layout alone provides the spacing.
     */
    private class TopSpaceHolder extends RecyclerView.ViewHolder {
        public TopSpaceHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Display state for one quest, computed once in reloadMissions so that binds only copy fields.
     * Visibility fields hold View constants and the *Res fields hold resource ids. steps stays
     * null when hasStepList is false, and both bind paths check hasStepList before reading it.
     */
    private class MissionInfo {
        ArrayList<StepInfo> steps;
        String title = "";
        String subtitle = "";
        String hint = "";
        String points = "";
        int stepCount;
        boolean hasStepList;
        int stepListVisibility;
        int iconResId;
        int firstArrowVisibility;
        int submitVisibility;
        int giftIconRes;
        int goldIconRes;
        int pointsColorRes;
        int arrowVisibility;
        int buttonVisibility;
        int prizeVisibility;
        int progressVisibility;
        boolean hasSteps;
        boolean grayed;
        String buttonText = "";
        boolean animated;
    }

    /**
     * Display state for one step slot. visibility hides type-7 steps, and locked marks status 0,
     * which decides whether the step-type icon was grayed.
     */
    private class StepInfo {
        int iconResId;
        int visibility;
        int rewardVisibility;
        int textColorRes;
        String title = "";
        String rewardText = "";
        boolean locked;
    }
}
