/*
 * Shows the learner's quests in a RecyclerView through QuestAdapter and turns taps on quests and
 * their steps into dialogs, new activities and background server calls. Most input arrives as
 * EventBus events handled by the onEvent methods. Those handlers route by quest state
 * (dispatchActionType, dispatchQuestType) or by step state and step type (dispatchQuestAction,
 * dispatchStepAction). Every handler reads the same quest list from the shared QuestSyncPresenter
 * by list position. The network work runs in ProgressTask subclasses, and most of them retry once
 * when ErrorMessages reports code 2. On success a task redraws one adapter row or the whole list.
 * A step moves from state 1 (open) to state 2 (done, reward pending) through ItemPosition or
 * PositionIndexC events, and to state 3 once StepCompleteTask succeeds.
 */
package com.bradedex.zzplay.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.AppHelper;
import app.network.ErrorMessages;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.data.FilterHolder;
import com.bradedex.play.module.AnswerSession;
import com.bradedex.play.module.BadgeMission;
import com.bradedex.play.module.BadgeMissions;
import com.bradedex.play.module.FormUpgradeHelper;
import com.bradedex.play.module.LessonGoodManager;
import com.bradedex.play.module.Quest;
import com.bradedex.play.module.QuestionSet;
import com.bradedex.play.module.SceneProgress;
import com.bradedex.play.module.TreasureHelper;
import com.bradedex.play.module.TreasurePackage;
import com.bradedex.play.module.VideoPlayList;
import com.bradedex.zzplay.module.handwriting.HandWritingPractice;
import com.bradedex.zzplay.module.handwriting.KanaDictionary;
import com.bradedex.zzplay.module.handwriting.WordList;
import com.bradedex.zzplay.module.social.Utils;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.CustomCardUtil;
import com.bradedex.player.tool.QuestShareImage;
import com.bradedex.zzplay.ui.adapter.QuestAdapter;
import com.bradedex.zzplay.ui.adapter.QuestionPageData;
import com.bradedex.zzplay.ui.adapter.AnswerRecord;
import com.bradedex.zzplay.ui.dialog.VoicePracticeDialog;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The View.OnClickListener method is empty, so interaction comes in through the public onEvent
 * methods and dispatchActionType rather than through view clicks on the fragment itself.
 */
public class FragmentSceneListNew extends Fragment implements View.OnClickListener {
    /**
     * Action codes for dispatchActionType. Code 1 shows the deadline dialog, code 2 acts on the
     * quest's current state, and code 3 handles a tap on the quest's reward pool.
     */
    public static final int ACTION_REMAINING_TIME = 1;
    public static final int ACTION_START = 2;
    public static final int ACTION_REWARD = 3;

    /**
     * The list and its layout manager are kept as fields because the SceneList handler asks the
     * layout manager for the first and last visible rows.
     */
    private RecyclerView recyclerView;
    private QuestAdapter questAdapter;
    private LinearLayoutManager layoutManager;
    private QuestSyncPresenter questPresenter;

    /**
     * Counts the questions answered in the current question walk and also serves as the index of
     * the next question to show. It is reset to 0 when a walk starts and raised by one in each
     * question dialog's positive button.
     */
    private int answerCount = 0;
    /**
     * The step item index whose QuestionSet the walk is using. It is set together with the reset
     * of answerCount, and nextQuestion, isLastQuestion and the question dialogs read it instead of
     * taking it as a parameter.
     */
    private int questionIndex = 0;


    /**
     * The Bundle is attached empty, and nothing in this class reads fragment arguments.
     */
    public static FragmentSceneListNew newInstance() {
        FragmentSceneListNew fragment = new FragmentSceneListNew();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    //------------------- Override Methods-----------------------------
    //

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_new, container, false);
        // The presenter must be set before loadQuestsAndRefresh below, which walks the presenter's
        // quest list.
        initPresenter();

        //init recycler view and adapter
        recyclerView = (RecyclerView) view.findViewById(R.id.main_list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the RecyclerView as well as the activity. Row updates go through
        // adapter methods such as onStepChanged and onMissionChanged.
        questAdapter = new QuestAdapter(getActivity(), recyclerView);
        recyclerView.setAdapter(questAdapter);

        //有未完成的Quest时同步
        loadQuestsAndRefresh();

        // Registration comes after the adapter exists, because nearly every onEvent handler
        // touches questAdapter. It is paired with the unregister call in onDestroyView, so events
        // reach this fragment only while its view exists.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads every row each time the fragment returns to the foreground. This brings in step
        // and quest states changed while another screen was in front, for example after a video or
        // challenge activity.
        questAdapter.reloadAll();

        if(questAdapter != null)
            questAdapter.onSettingsChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onCreateView. Without it, events would keep arriving at
        // a fragment whose view and adapter are gone.
        EventBus.getDefault().unregister(this);
    }

    /**
     * A pinch gesture event only asks the adapter to re-apply its settings. The ZoomMarker handler
     * below does the same.
     */
    public void onEvent(EventModels.PinchMarker signal) {
        if(questAdapter != null)
            questAdapter.onSettingsChanged();
    }

    /**
     * Left empty; clicks on quests and steps reach this fragment as EventBus events instead.
     */
    @Override
    public void onClick(View v) {
    }


    /******************************************* * 工具方法 *****************************************/

    private void initPresenter () {
        // Caches the shared presenter. Several methods below also call
        // PresenterHolder.getPresenter() directly for points, goods and elements.
        questPresenter = PresenterHolder.getPresenter();
    }

    /**
     * Entry point for taps on a quest's header controls. A position at or past the end of the
     * current quest list returns without doing anything, and an unknown action type is ignored.
     */
    public void dispatchActionType(int position, int type) {
        if(position >= questPresenter.getQuestList().size())
            return;
        switch (type) {
            case ACTION_REMAINING_TIME:
                showRemainingTime(position);
                break;
            case ACTION_START:
                dispatchQuestType(position);
                break;
            case ACTION_REWARD:
                handleRewardClick(position);
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the action for a quest from its state. States 3 and 4 ask to submit early, 5 asks to
     * submit a finished day, 6 offers a speed-up, 7 claims the reward, 8 offers a revive, 9 offers
     * the template upgrade, and 11 fetches the next class step. Any other state does nothing. No
     * bounds check is made here; dispatchActionType does it first.
     */
    public void dispatchQuestType(int position) {
        Quest quest = questPresenter.getQuestList().get(position);
        int questType = quest.getQuestState();
        switch (questType) {
            case 3:
            case 4:
                confirmQuestSubmit(position, false);
                break;

            case 5:
                confirmQuestSubmit(position, true);
                break;

            case 6:
                speedUpOrPostpone(position);
                break;

            case 7:
                claimQuestReward(position);
                break;

            case 8:
                reviveQuest(position);
                break;

            case 9:
                showUpgradeDialog(position);
                break;

            case 11:
                startQuestSubmitTask(position);
                break;

            default:
                break;
        }
    }

    //检测Quest 是否完成
    public boolean isQuestDone(Quest quest) {
        // Quests that the presenter does not classify as scene quests always count as done. So
        // only an unfinished scene quest can make loadQuestsAndRefresh go to the network.
        if(questPresenter.isSceneQuest(quest.getQuestId())) {
            return quest.isFinished();
        }
        else {
            return true;
        }
    }

    /**
     * Called once from onCreateView. It syncs only when at least one quest is unfinished. An empty
     * list, or a list where every quest counts as done, leads to no sync and no message.
     */
    private void loadQuestsAndRefresh() {
        boolean checkNetwork = false;
        Iterator<Quest> iterator = questPresenter.getQuestList().iterator();
        // The scan stops at the first unfinished quest, because one is enough to require the sync.
        while (iterator.hasNext()) {
            if(!isQuestDone(iterator.next())) {
                checkNetwork = true;
                break;
            }
        }
        if(checkNetwork) {
            // The online path starts ScheduleSyncTask. That task refilters the list by the current
            // book and posts the refresh event only after the sync succeeds.
            if (AppHelper.isNetworkAvailable(getActivity())) {
                ScheduleSyncTask scheduleSyncTask = new ScheduleSyncTask();
                scheduleSyncTask.execute();
            } else {
                AppHelper.showMessageDialog("请联网以获取任务数据", "", false, getActivity());
                // When offline, the user is told to connect and StartMarker is still posted.
                // checkBookQuests posts the same event when a book's quests are complete.
                EventBus.getDefault().post(new EventModels.StartMarker());
            }
        }
    }

    //按照Step类型执行不同的逻辑
    private void dispatchStepAction(int position, int stepItemIdx) {
        // Runs the action for one step by its step type. Each branch first logs a named quest
        // action with the day count, step index and quest id, and then calls the handler. Type 7
        // and any unlisted type do nothing, and type 26 is the only branch that logs nothing.
        Quest quest = questPresenter.getQuestList().get(position);
        // A quest whose state is invalid stops here, before any logging. The toast tells the user
        // to restart the app and let it sync.
        if(!quest.isStateValid()) {
            AppUtil.showToast("任务状态错误，重新启动最最日语，同步完成即可解决。");
            return;
        }

        // The step type decides the handler. The step state was already checked by
        // dispatchQuestAction, which is the only caller shown.
        int stepItemType = quest.getStepItemType(stepItemIdx);
        switch (stepItemType) {
            case 1:
                Analytics.getInstance().logQuestAction("tap", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                // Type 1 is the daily check-in. punchCard marks the step immediately if today's
                // check-in is already recorded.
                punchCard(position, stepItemIdx);
                break;
            case 2:
                Analytics.getInstance().logQuestAction("pop_share", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                openMediaShare(position, stepItemIdx);
                break;
            case 3:
                Analytics.getInstance().logQuestAction("stat_reach", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                // Types 3, 8, 9, 17 and 23 are checks. When the requirement is met they post
                // PositionIndexC, which moves the step to state 2 and submits it at once.
                checkRating(position, stepItemIdx);
                break;
            case 4:
                Analytics.getInstance().logQuestAction("video_view", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                startVideoFromAction(position, stepItemIdx);
                break;
            case 5:
                Analytics.getInstance().logQuestAction("learn", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                startRecite(position, stepItemIdx);
                break;
            case 6:
                Analytics.getInstance().logQuestAction("challenge", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                startChallenge(position, stepItemIdx);
                break;
            case 8:
                Analytics.getInstance().logQuestAction("elem_check", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                checkElementUnlock(position, stepItemIdx);
                break;
            case 9:
                Analytics.getInstance().logQuestAction("lesson_reach_check", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                checkLessonReach(position, stepItemIdx);
                break;
            case 10:
                Analytics.getInstance().logQuestAction("question_video_learn", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                startQuestionBase(position, stepItemIdx);
                break;
            case 11:
                Analytics.getInstance().logQuestAction("info_view", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                showInfoView(position, stepItemIdx);
                break;
            case 12:
                Analytics.getInstance().logQuestAction("question_gain_video", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                startQuestGain(position, stepItemIdx);
                break;
            case 13:
                Analytics.getInstance().logQuestAction("lesson_follow_writing", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                startHandwritingFollow(position, stepItemIdx);
                break;
            case 14:
                Analytics.getInstance().logQuestAction("lesson_listen_writing", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                startHandwritingListen(position, stepItemIdx);
                break;
            case 15:
                Analytics.getInstance().logQuestAction("video_list_learn", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                // Types 15, 16 and 18 all open the same list dialog with receiveReward true. The
                // dialog adds its reward button only while the step is in state 2.
                showChoiceDialog(position, stepItemIdx, true);
                break;
            case 16:
                Analytics.getInstance().logQuestAction("video_list_question_learn", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                showChoiceDialog(position, stepItemIdx, true);
                break;
            case 17:
                Analytics.getInstance().logQuestAction("star_reach", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                checkStarReach(position, stepItemIdx);
                break;
            case 18:
                Analytics.getInstance().logQuestAction("sale_video_list_learn", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                showChoiceDialog(position, stepItemIdx, true);
                break;
            case 19:
                Analytics.getInstance().logQuestAction("kana_read", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                showHandwritingFeedback(position, stepItemIdx);
                break;
            case 20:
                Analytics.getInstance().logQuestAction("talk_room", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                openTalkRoom(position, stepItemIdx);
                break;
            case 21:
                Analytics.getInstance().logQuestAction("quest_link", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                openQuestLink(position, stepItemIdx);
                break;
            case 22:
                Analytics.getInstance().logQuestAction("web_survey", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                openSurvey(position, stepItemIdx);
                break;
            case 23:
                Analytics.getInstance().logQuestAction("quest_day_reach", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                checkQuestDayReach(position, stepItemIdx);
                break;
            case 24:
                Analytics.getInstance().logQuestAction("match_talk_room", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                openTalkRoomDialog(position, stepItemIdx);
                break;
            case 25:
                Analytics.getInstance().logQuestAction("question_page", quest.getDayCount(),
                        stepItemIdx, quest.getQuestId());
                openQuestionPage(position, stepItemIdx);
                break;
            case 26:
                //debug
                showDebugQuestion(position, stepItemIdx);
                break;

            default:
                break;
        }
    }

    //按照Quest Step状态和type执行
    private void dispatchQuestAction(int position, int stepItemIdx) {
        // Routes a tap on a step by the step's state, then by its type. Example: a type 12 step in
        // state 2 goes to handleStepAnswer, which asks questions before the reward; the same step
        // in state 3 replays its video through dispatchStepAction; in state 1 it opens the
        // learning dialog.
        if(position >= questPresenter.getQuestList().size())
            return;

        // State and type are both read before the switch, because states 2 and 3 branch again on
        // the type.
        int questStepItemState = questPresenter.getQuestList().get(position).getStepItemState(stepItemIdx);
        int questStepItemType = questPresenter.getQuestList().get(position).getStepItemType(stepItemIdx);
        switch (questStepItemState) {
            case 1:
                // State 1 means the step is still to be done, so its normal action runs whatever
                // its type.
                dispatchStepAction(position, stepItemIdx);
                break;

            case 2:
                switch (questStepItemType) {
                    // List steps in state 2 reopen their list, because the reward button lives
                    // inside that dialog.
                    case 15:
                    case 16:
                    case 18:
                        dispatchStepAction(position, stepItemIdx);
                        break;
                    case 22:
                        // A survey step in state 2 asks for the receipt code before the reward is
                        // claimed.
                        checkVerifyCodeReward(position, stepItemIdx);
                        break;
                    default:
                        // Other steps in state 2 go to handleStepAnswer. That sends question steps
                        // to the question dialog and all others straight to StepCompleteTask.
                        handleStepAnswer(position, stepItemIdx);
                        break;
                }
                break;

            case 3:
                // In state 3 only steps with content to revisit (videos, lessons, challenges,
                // info, handwriting, lists, talk rooms, question pages, debug) run their action
                // again. Check, check-in, share, link and survey steps do nothing once finished.
                switch (questStepItemType) {
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 25:
                    case 26:
                        dispatchStepAction(position, stepItemIdx);
                        break;
                    default:
                        break;
                }
                break;

            default: break;
        }
    }


    //event bus 触发更新
    private void postQuestRefreshEvent() {
        // DismissMarker is the event this class posts as its list-refresh signal after a sync or a
        // reward claim.
        EventBus.getDefault().post(new EventModels.DismissMarker());
    }

    //仅刷新某一项
    private void refreshStepItem(int position, int itemIndex) {
        // Adapter rows for quests begin one row after getMissionStartIndex, so the quest list
        // position is shifted by that amount. Example: start index 2 and quest position 0 give
        // adapter row 3. Only the step at itemIndex inside that row is redrawn.
        int childPosition = questAdapter.getMissionStartIndex() + 1 + position;
        questAdapter.onStepChanged(childPosition, itemIndex);
    }

    private void refreshQuestItem(int position) {
        // Uses the same position-to-row shift as refreshStepItem, but redraws the whole quest row.
        // It is used after server calls that change the quest's state or deadline.
        int childPosition = questAdapter.getMissionStartIndex() + 1 + position;
        questAdapter.onMissionChanged(childPosition);
    }

    //刷新列表并发送刷新事件
    private void refreshAfterSubmit() {
        // Redraws every row and then posts the refresh event. It is used after claiming a reward
        // or accepting a quest, when rows can appear or disappear.
        questAdapter.refresh();
        postQuestRefreshEvent();
    }
    //----------------------------------------------------------------------------------------//

    private String getBookName() {
        // Base file name of the notebook's book. This is the tag the quest list is filtered by and
        // compared in checkBookQuests.
        String feedBookName = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());
        return feedBookName;
    }

    //计算挑战中句子的比例
    private double computeSentenceRatio(int lessonCount, ArrayList<Integer> s_method_list) {
        // The weight is the reciprocal of a sentence count. The count starts at the lesson count
        // (0 when there is only one lesson) and adds one for each method code 4, 5 or 6. Example:
        // 3 lessons and methods [1,4,5] give a count of 5 and a ratio of 0.2. One lesson with
        // methods [1,2] gives a count of 0 and the default 1.0.
        double result = 1.0;
        // An empty method list returns 1.0 before the count is built.
        if(s_method_list.size() == 0)
            return  result;
        int sentenceCount = (lessonCount == 1) ? 0 : lessonCount;
        for (int i = 0; i < s_method_list.size(); i++) {
            int v = s_method_list.get(i);
            if(v == 4 || v == 5 || v == 6 ) {
                sentenceCount++;
            }
        }

        // A count of zero would divide by zero, so the default 1.0 is kept.
        if(sentenceCount == 0)
            return result;

        result = 1.0 / ((double)sentenceCount);
        return result;
    }

    private String buildDataUrl(String path) {
        // Joins a fixed base prefix and the given path with no separator added, so callers pass a
        // path relative to that base.
        return String.format("%s%s", "http://cdn.example/quest/", path);
    }

    private void openBuyCoins() {
        // The coin purchase is handled by whoever subscribes to BuyCoinEvent. The neutral "buy
        // coins" buttons in the revive, postpone, speed-up and unlock dialogs all call this
        // method.
        EventBus.getDefault().post(new EventModels.BuyCoinEvent());
    }

    /******************************************** Quest流程 *****************************************/

    private void claimQuestReward(int position) {
        // Claiming needs the network. When offline the user sees the unlock-needs-network message
        // and no task starts.
        if(!AppHelper.isNetworkAvailable(getActivity())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        new QuestRewardTask().execute(position);
    }

    //比较积分和复活费用，提示用户是否要购买。
    private void reviveQuest(final int position) {
        // Revive is offered for quests in state 8, and the network is checked before any dialog is
        // built.
        if(!AppHelper.isNetworkAvailable(getActivity())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        int points = PresenterHolder.getPresenter().getCurrentPoint();
        // The revive cost depends on the user's current points, so it is computed from the balance
        // read just above.
        int realCost = questPresenter.getQuestList().get(position).getReviveCost(points);
        // The "buy coins" button is added when the balance is at most one and a half times the
        // cost. Example: 140 points against a cost of 100 gives 140 <= 150, so the button appears;
        // 160 points does not.
        boolean openPurchase = ((double)points) <= 1.5*((double)realCost);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content(String.format("您未在规定期限内完成任务，任务失败！您一共拥有%d金币，要花费%d金币复活吗？", points, realCost));
        builder.negativeText("取消");
        builder.positiveText("复活");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                openBuyCoins();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                // Blocks only a positive balance below the cost. A balance of zero goes on to the
                // server, and the task then shows the not-enough-coins toast when the presenter
                // reports no refresh.
                if(points > 0 && points < realCost) {
                    AppHelper.showMessageDialog(getResources().getString(R.string.s_your_need_more_money), "", false, getActivity());
                    return;
                }
                // Quest-level actions log 999 where step actions pass a step index, and the same
                // convention is used in the other quest-level logs below.
                Analytics.getInstance().logQuestAction("revive_quest",
                        questPresenter.getQuestList().get(position).getDayCount(), 999, questPresenter.getQuestList().get(position).getQuestId());
                // Passes the cost computed when the dialog was built, not a recomputed one, in the
                // order position, cost that ReviveQuestTask reads.
                new ReviveQuestTask().execute(position, realCost);
            }
        });
        if(openPurchase)
            builder.neutralText("购买金币");
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }


    //复活任务
    public class ReviveQuestTask extends ProgressTask {
        /**
         * Revives the quest at this list position. The presenter's refreshNeed[0] tells the post
         * step whether the revive really happened (redraw the row) or was refused for lack of
         * coins (toast).
         */
        private int position;
        private boolean shouldRefresh = false;
        @Override
        protected Boolean doInBackground(final Integer... params) {
            position = params[0];
            int cost = params[1];
            boolean refreshNeed[] = new boolean[1];
            boolean succeed = questPresenter.reviveQuest(questPresenter.getQuestList().get(position), cost, refreshNeed);
            // The error code is read straight after the failed call. Only code 2 earns one more
            // attempt, and the second result replaces the first.
            if(!succeed && ErrorMessages.getErrorCode() == 2)
                succeed = questPresenter.reviveQuest(questPresenter.getQuestList().get(position), cost, refreshNeed);
            shouldRefresh = refreshNeed[0];
            return succeed;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            // Success means the call went through. shouldRefresh tells a real revive apart from
            // one the server turned down.
            if(succ) {
                if(shouldRefresh) {
                    refreshQuestItem(position);
                } else {
                    AppUtil.showToast("金币不足，无法复活");
                }
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                // Error 110 is reported as a quest state problem with advice to restart and sync.
                // Every other code shows the generic communication error, built from the code and
                // the localized message.
                if(errCode == 110) {
                    AppHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。皆可解决此问题", false, getActivity());
                } else {
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errCode, message), false, getActivity());
                }
            }
        }
    }

    /**
     * Wraps AcceptQuestTask. Callers pass a quest id, not a list position.
     */
    private void acceptQuestTask(int questID) {
        AcceptQuestTask acceptQuestTask = new AcceptQuestTask();
        acceptQuestTask.execute(questID);
    }

    private void startQuestStartTask(int position) {
        new QuestStartTask().execute(position);
    }

    private void startQuestClearTask(int position) {
        new QuestClearTask().execute(position);
    }

    //提交今日任务
    private void confirmQuestSubmit(final int position, boolean isAllEnd) {
        // The one-way warning is shown and recorded before the network check. It appears once even
        // if the user is offline or later cancels the dialog.
        if(!AppPreferences.isHintShown("hint_quest_one_direction"))
        {
            AppPreferences.setHintShown(true, "hint_quest_one_direction");
            AppUtil.showToast("任务已提交，就无法重做任务。");
        }

        // This hint key is only marked as shown here; nothing is displayed for it in this method.
        if(!AppPreferences.isHintShown("hint_quest_finish_day_hint"))
        {
            AppPreferences.setHintShown(true, "hint_quest_finish_day_hint");
        }

        if(!AppHelper.isNetworkAvailable(getActivity())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        // An early submit (states 3 and 4) warns that unfinished steps lower the reward pool and
        // runs QuestStartTask. A finished day runs QuestClearTask. They differ in the presenter
        // call and in the coin toast after success.
        if(isAllEnd == false) {
            String message = "您未完成所有任务，要提前提交今日任务吗？注意，未完成所有任务，会降低奖池的金币上限。可能会影响最终获得的勋章成色哦~";
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content(message);
            builder.negativeText("取消");
            builder.positiveText("提交");
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();
                    Analytics.getInstance().logQuestAction("early_finish_today",
                            questPresenter.getQuestList().get(position).getDayCount(), 999, questPresenter.getQuestList().get(position).getQuestId());
                    // An early submit calls finishTodayQuest2 through QuestStartTask.
                    startQuestStartTask(position);
                }
            });
            builder.cancelable(true);

            MaterialDialog dialog = builder.build();
            dialog.show();

        }
        else {
            String message = "所有任务已完成，要提交任务吗？";
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content(message);
            builder.negativeText("取消");
            builder.positiveText("提交");
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();
                }
                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();
                    Analytics.getInstance().logQuestAction("normal_finish_today",
                            questPresenter.getQuestList().get(position).getDayCount(), 999, questPresenter.getQuestList().get(position).getQuestId());
                    // A completed day calls finishTodayQuest through QuestClearTask, which may
                    // also show the full-clear coin toast.
                    startQuestClearTask(position);
                }
            });

            builder.cancelable(true);

            MaterialDialog dialog = builder.build();
            dialog.show();
        }
    }

    //提前提交
    public class QuestStartTask extends ProgressTask {
        /**
         * Early submit for quest states 3 and 4. For class quests, a successful submit is followed
         * by readClassInfoAndStep, which gets its own single retry on code 2. Its outcome does not
         * change this task's result.
         */
        private int position;
        /**
         * The position is kept in a field because onPostExecute runs later on the main thread and
         * needs it to redraw the row.
         */
        @Override
        protected Boolean doInBackground(final Integer... params) {
            position = params[0];
            //尝试两次
            Quest quest = questPresenter.getQuestList().get(position);
            // The quest object is taken once and reused for the retry and for the class step read.
            boolean succeed = questPresenter.finishTodayQuest2(quest);
            if(!succeed && ErrorMessages.getErrorCode() == 2)
                succeed = questPresenter.finishTodayQuest2(quest);

            if(succeed && Quest.isClassQuest(quest.getQuestId())) {
                boolean pushAddQuestEvent = questPresenter.readClassInfoAndStep(quest.getQuestId(),
                        quest.getDayCount(), quest);
                if(!pushAddQuestEvent) {
                    if (ErrorMessages.getErrorCode() == 2)
                        questPresenter.readClassInfoAndStep(quest.getQuestId(),
                                quest.getDayCount(), quest);
                }
            }
            return  succeed;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            // Success redraws only this quest's row. Unlike QuestClearTask, no coin toast follows
            // an early submit.
            if(succ) {
                refreshQuestItem(position);
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                if(errCode == 110) {
                    AppHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。皆可解决此问题", false, getActivity());
                } else {
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errCode, message), false, getActivity());
                }
            }
        }
    }
    /**
     * Same steps as QuestStartTask, including the class step read and the single retries, but it
     * calls finishTodayQuest and reports the presenter's pending points after success.
     */
    public class QuestClearTask extends ProgressTask {
        private int position;
        @Override
        protected Boolean doInBackground(final Integer... params) {
            position = params[0];
            //尝试两次
            Quest quest = questPresenter.getQuestList().get(position);
            // A failure with code 2 triggers exactly one more attempt.
            boolean succeed = questPresenter.finishTodayQuest(quest);
            if(!succeed && ErrorMessages.getErrorCode() == 2)
                succeed = questPresenter.finishTodayQuest(quest);

            // Class quests load their next class step after the day is closed. The outcome of that
            // read does not change the value this task returns.
            if(succeed && Quest.isClassQuest(quest.getQuestId())) {
                boolean pushAddQuestEvent = questPresenter.readClassInfoAndStep(quest.getQuestId(),
                        quest.getDayCount(), quest);
                if(!pushAddQuestEvent) {
                    if (ErrorMessages.getErrorCode() == 2)
                        questPresenter.readClassInfoAndStep(quest.getQuestId(),
                                quest.getDayCount(), quest);
                }
            }
            return succeed;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if (succ) {
                refreshQuestItem(position);

                // Read after finishTodayQuest has returned. The same number fills both placeholders, so
                // 30 shows "+30" for the coins and "+30" for the pool. At zero nothing is shown
                // and trigger 5 is not fired.
                int earnPoints = questPresenter.getPendingPoint();
                if (earnPoints > 0) {
                    LibraryHolder.getLibrary().playTag(5);
                    String message = String.format("任务全清奖励\n我的金币+%d，任务奖池+%d", earnPoints, earnPoints);
                    AppUtil.showToast(message);
                }
            } else {
                String message = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                if (errCode == 110) {
                    AppHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。皆可解决此问题", false, getActivity());
                } else {
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errCode, message), false, getActivity());
                }
            }
        }
    }

    //领取任务奖励
    public class QuestRewardTask extends ProgressTask {
        /**
         * finishQuestAndGetReward fills result[0] with the coin amount and result[1] with the reward id.
         * A badge id may also be a treasure, which adds the package line and an extra toast. A
         * non-badge reward shows only the coins.
         */
        private int rewardId;
        private int rewardPoints;
        private int position;

        @Override
        protected Boolean doInBackground(final Integer... params) {
            position = params[0];
            // result[0] receives the coins and result[1] the reward id. Both are copied to fields
            // even on failure, but only the success branch uses them.
            int[] result = new int[2];
            boolean succeed = questPresenter.finishQuestAndGetReward(questPresenter.getQuestList().get(position), result);
            if(!succeed && ErrorMessages.getErrorCode() == 2)
                succeed = questPresenter.finishQuestAndGetReward(questPresenter.getQuestList().get(position), result);
            rewardPoints = result[0];
            rewardId = result[1];
            return succeed;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                // The title is a fixed string; String.format is given no arguments.
                String title = String.format("任务完成！您获得了以下奖励：");
                String coinText = String.format("+%d", rewardPoints);
                // Only a reward id known to BadgeMissions fills the medal and package lines. Any
                // other id leaves both empty, and the dialog hides those rows.
                boolean isBadge = BadgeMissions.isKnownMission(rewardId);
                String packageText = "";
                String badgeText;
                if(isBadge) {
                    BadgeMission badge = BadgeMissions.buildBadgeForId(rewardId);
                    // A null badge gives an empty name, which hides the medal row the same way as
                    // a non-badge reward.
                    badgeText = badge != null ? String.format("%s", badge.missionName) : "";
                    if(TreasureHelper.isTreasureBadge(rewardId)) {
                        TreasurePackage treasure = TreasureHelper.findTreasurePackageByBadge(rewardId);
                        if(treasure != null) {
                            packageText = String.format("%s", treasure.name);
                            // The treasure toast is shown in addition to the achievement dialog
                            // and points the user to the package screen.
                            AppUtil.showToast(String.format("获得宝物：%s\n请进入“我的包裹”查看", treasure.name));
                        }
                    }
                } else {
                    badgeText = "";
                    packageText = "";
                }
                // The dismiss listener is empty, so closing the dialog has no side effect.
                showQuestAchievedDialog(title, coinText, badgeText, packageText, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });
                LibraryHolder.getLibrary().playTag(9);
                // The whole list is redrawn and the refresh event posted, because a claimed quest
                // can change which rows exist.
                refreshAfterSubmit();
                // checkBookQuests ignores the position it is given and asks the presenter whether
                // the current book's quests are all complete.
                checkBookQuests(position);
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), message), false, getActivity());
            }
        }
    }

    private void checkBookQuests(int position) {
        // The book name comes from the notebook's file base name, the same value used to filter
        // the quest list.
        if(questPresenter.isBookComplete(getBookName())) {
            EventBus.getDefault().post(new EventModels.StartMarker());
        }
    }

    //向server发送信息，完成某一步
    public class StepCompleteTask  extends ProgressTask {
        /**
         * Sends one step completion. Only a step found in state 2 with a non-zero step id reaches
         * gainQuestStepReward; a step in state 1 or 3, or one with step id 0, counts as immediate
         * success. Every success sets the step to 3 locally and redraws only that row.
         */
        private Quest quest = null;
        private int position = 0;
        private int stepIndex = 0;
        private int itemState = 0;
        @Override
        protected Boolean doInBackground(final Integer... values) {
            position = values[0];
            stepIndex = values[1];
            quest = questPresenter.getQuestList().get(position);
            // The step state is read here on the background thread, so it must already be 2 when
            // the task starts for the server to be called. PositionIndexC sets it before calling
            // startStepComplete.
            itemState = quest.getStepItemState(stepIndex);
            if(itemState == 2) {
                String intentType = quest.getIntentType(stepIndex);
                int tempQuestStepId = quest.getStepId(stepIndex);  //如果此参数为0，则不需要呼叫server
                if(tempQuestStepId == 0) {
                    return true;
                } else {
                    // The intent type of the step goes with the reward request.
                    boolean succeed = questPresenter.gainQuestStepReward(quest, stepIndex, intentType);
                    if(!succeed && ErrorMessages.getErrorCode() == 2)
                        succeed = questPresenter.gainQuestStepReward(quest, stepIndex, intentType);
                    return succeed;
                }
            } else
                return true;
        }
        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                // The pending points are read right after the call and shown twice in the toast.
                // At zero no sound plays and no toast appears.
                int pointChange = questPresenter.getPendingPoint();
                // The step becomes state 3 only after success. A failed call leaves it at state 2,
                // so a later tap reaches the reward path again through dispatchQuestAction.
                quest.setStepItemState(stepIndex, 3);
                refreshStepItem(position, stepIndex);
                if(pointChange > 0) {
                    LibraryHolder.getLibrary().playTag(5);
                    String message = String.format("我的金币+%d，任务奖池+%d", pointChange, pointChange);
                    AppUtil.showToast(message);
                }
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                if(errCode == 110) {
                    AppHelper.showMessageDialog("任务状态错误", "重新启动最最日语，同步完成后。皆可解决此问题", false, getActivity());
                } else {
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errCode, message), false, getActivity());
                }
            }
        }
    }
    /**
     * Accepts a quest by id. A failed accept only closes the progress dialog and shows no error
     * message.
     */
    public class AcceptQuestTask extends ProgressTask {

        @Override
        protected Boolean doInBackground(final Integer... params) {
            //尝试两次
            Integer userQuestId = params[0];
            boolean succeed = questPresenter.takeQuest(userQuestId);
            if(!succeed && ErrorMessages.getErrorCode() == 2)
                succeed = questPresenter.takeQuest(userQuestId.intValue());
            return  succeed;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                // The list is filtered to the current book before the refresh, so a quest accepted
                // for another book does not appear here.
                questPresenter.filterQuestsByBook(getBookName());
                // Clears the stored quest refresh flag after a successful accept.
                AppPreferences.setQuestRefreshFlag(false);
                refreshAfterSubmit();
                // The mission rows are rebuilt after the full refresh so the new quest gets its
                // own row.
                questAdapter.refreshMissions();
            }
        }
    }

    /**
     * Fetches the current quests into the presenter's own list, with the usual single retry on
     * code 2.
     */
    public class ScheduleSyncTask extends ProgressTask {

        @Override
        protected Boolean doInBackground(final Integer... params) {
            boolean succeed = questPresenter.fetchCurrentQuestList(questPresenter.getQuestList());
            if(!succeed && ErrorMessages.getErrorCode() == 2) {
                succeed = questPresenter.fetchCurrentQuestList(questPresenter.getQuestList());
            }
            return succeed;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                // After a sync the list is filtered to the current book before the refresh event
                // is posted.
                questPresenter.filterQuestsByBook(getBookName());
                postQuestRefreshEvent();
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errCode, message), false, getActivity());
            }
        }
    }

    /******************************************** 界面操作 *****************************************/

    private void handleRewardClick(int position) {

        // Handles a tap on the reward pool of a quest. The upgrade check comes first, so a quest
        // that needs a newer template never reaches the state switch.
        Quest quest = questPresenter.getQuestList().get(position);

        //提示要升级到最新版本
        if(quest.needsUpgrade()) {
            // A template version of -1 can be upgraded in place through showUpgradeDialog. Any
            // other version belongs to a newer app release, and the user is told to update the
            // app.
            if(quest.getTemplateVersion() == -1) {
                showUpgradeDialog(position);
            } else {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title("请升级最新版软件");
                builder.content("您的任务是在新版中添加的，当前版本无法支持，请下载最新版软件。");
                builder.positiveText("确定");
                builder.show();
            }
            return;
        }

        int questType = quest.getQuestState();
        // State 11 quests ignore reward taps.
        if(questType == 11) {
            return;
        }
        // State 7 claims the reward and state 8 explains that the pool is lost. Every other state
        // describes the pool: a long dialog the first time, a short toast after that. Example: a
        // pool of 50 shows that 50 coins and a medal wait at the end.
        switch (questType) {
            case 7:
                claimQuestReward(position);
                break;
            case 8:
                String info = String.format("任务超期，无法获得勋章和奖池中的%d金币。", quest.getRewardPool());
                showInfoDialog(info);
                break;
            default:
                int points = quest.getRewardPool();

                if(!AppPreferences.isHintShown("hint_quest_reward_click_hint")) {
                    AppPreferences.setHintShown(true, "hint_quest_reward_click_hint");
                    String hint = String.format("完成每日任务，在任务终点，可以获得奖池中的的%d金币以及一枚勋章。勋章成色受奖池大小影响。", points);
                    showInfoDialog(hint);
                } else {
                    String info1 = String.format("任务终点可以领取到：\n奖池中%d金币以及一枚勋章。", points);
                    AppUtil.showToast(info1);
                }
                break;
        }
    }

    /**
     * Shared info dialog with the app icon and a close button. It is used for pool hints, overdue
     * notices and info steps.
     */
    private void showInfoDialog(String message) {
        new MaterialDialog.Builder(getActivity())
                .title("小胖情报")
                .iconRes(R.drawable.ic_launcher)
                .limitIconToDefaultSize()
                .content(message)
                .positiveText("关闭")
                .show();
    }

    private void showRemainingTime(final int position) {
        // A failed quest (state 8) must be revived before its deadline means anything, so only a
        // toast is shown.
        Quest quest = questPresenter.getQuestList().get(position);
        if(quest.getQuestState() == 8) {
            AppUtil.showToast("任务失败，请先复活任务。");
            return;
        }

        String message = "你还有" + questPresenter.getQuestList().get(position).getRemainingTime() + "提交任务。超时则任务失败。";
        //弹出剩余时间对话框
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title("剩余时间");
        builder.content(message);
        builder.positiveText("知道了");
        // The negative callback is always registered, but the postpone button exists only when the
        // condition below adds its label.
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                FragmentSceneListNew.this.showPostponeDialog(position);
            }
        });
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
        // The postpone button is offered only while the quest's postpone count is zero or less, so
        // a quest that has already been postponed shows just the remaining time.
        if(quest.getPostponeCount() <= 0)
            builder.negativeText("延期");
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    //延期对话框
    private void showPostponeDialog(final int position) {
        // Postponing needs the network, and the check runs before the balance is read.
        if(!AppHelper.isNetworkAvailable(getActivity())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        int points = PresenterHolder.getPresenter().getCurrentPoint();

        // The buy button threshold is 150, one and a half times the fixed 100-coin price of one
        // day.
        boolean openPurchase = ((double)points) <= 150;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        if(points > 0) {
            String message = String.format("您拥有%d金币。", points);
            builder.content(message);
        }
        // The price shown is fixed at 100, which matches postponeCostFor(1) used when the user
        // confirms.
        String title = String.format("延期一天需要%d金币", 100);
        builder.title(title);
        builder.negativeText("取消");
        builder.positiveText("延期");
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                // As with revive, only a positive balance below 100 is blocked locally. Zero goes
                // on to the server.
                if(points > 0 && points < 100) {
                    AppHelper.showMessageDialog(getResources().getString(R.string.s_your_need_more_money), "", false, getActivity());
                    return;
                }
                Analytics.getInstance().logQuestAction("postpone_deadline",
                        questPresenter.getQuestList().get(position).getDayCount(), 999, questPresenter.getQuestList().get(position).getQuestId());
                // Exactly one day is requested. The cost is derived from that count in
                // postponeQuest.
                postponeQuest(position, 1);
            }
        });
        builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                openBuyCoins();
            }
        });

        if(openPurchase)
            builder.neutralText("购买金币");
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    private int postponeCostFor(int dayCount) {
        // 100 coins per day: two days would cost 200.
        return dayCount*100;
    }

    private void postponeQuest(int position, int dayCount) {

        int costPoint = postponeCostFor(dayCount);
        LeaveRequestTask leaveRequestTask = new LeaveRequestTask();
        // The parameters are passed in the order LeaveRequestTask reads them: position, days,
        // cost.
        leaveRequestTask.execute(position, dayCount, costPoint);
    }

    //请假
    public class LeaveRequestTask  extends ProgressTask {
        /**
         * Runs the postpone call. refreshNeed[0] tells a real postpone apart from one refused for
         * lack of coins.
         */
        private int position;
        private boolean shouldRefresh = false;

        @Override
        protected Boolean doInBackground(final Integer... params) {
            //尝试两次
            position = params[0];
            int dayCount = params[1];
            int cost = params[2];
            boolean refreshNeed[] = new boolean[1];

            boolean succeed = questPresenter.postponeQuestDeadline(questPresenter.getQuestList().get(position), dayCount, cost, refreshNeed);
            if(!succeed && ErrorMessages.getErrorCode() == 2) {
                succeed = questPresenter.postponeQuestDeadline(questPresenter.getQuestList().get(position), dayCount, cost, refreshNeed);
            }
            shouldRefresh = refreshNeed[0];
            return succeed;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                // When the call succeeded but nothing changed, the user is told the postpone
                // failed, probably for lack of coins.
                if(shouldRefresh) {
                    refreshQuestItem(position);
                } else {
                    AppHelper.showMessageDialog("请假失败，可能是金币不足", "", false, getActivity());
                }
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errCode, message), false, getActivity());
            }
        }
    }

    private void showSaleDialog(final int position, final int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);

        // Reads the sale text and good id for the step. The quest id is logged as the course
        // index.
        String message = quest.getSaleMessage(stepItemIdx);
        final int courseIdx = quest.getQuestId();
        final int goodId = quest.getGoodId(stepItemIdx);

        // A good with no remote list id is only logged here; the dialog is shown either way.
        if(LessonGoodManager.getRemoteListId(goodId) == 0) {
            AppUtil.logDebug("Call single good");
        }

        AppUtil.logDebug(String.format("MS POP"));
        // The sale event is logged as "m-sale-<good>-<quest>". Example: good 12 in quest 3 logs
        // "m-sale-12-3". The buy button logs the same pair with "start" inserted.
        String des2 = String.format("m-sale-%d-%d", goodId, courseIdx);
        Analytics.getInstance().logEvent("ztk_sale_log", des2);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title("课程情报");
        builder.iconRes(R.drawable.ic_launcher);
        builder.limitIconToDefaultSize();
        builder.content(message);
        builder.positiveText("购买");
        builder.negativeText("取消");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                String des2 = String.format("m-sale-start-%d-%d", goodId, courseIdx);
                Analytics.getInstance().logEvent("ztk_sale_log", des2);
                // Buying opens the package detail screen for the good, where the purchase itself
                // takes place.
                Intent intent = new Intent(getActivity(), ActivityPackageDetail.class);
                intent.putExtra("com.bradedex.zzplay.VAL_PACKAGE_DETAIL_GOOD_ID", goodId);
                startActivity(intent);
            }
        });
        builder.show();
    }

    private void openQuestLink(final int position, final int stepItemIdx) {
        // The network check uses the application context rather than the activity.
        if(!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        String message = questPresenter.getQuestList().get(position).getStepMessage(stepItemIdx);
        // The linked id is the branch quest the step points to. It is matched against
        // listAvailableBooks in challengeBranchQuest.
        final int questIdx = questPresenter.getQuestList().get(position).getLinkedQuestId(stepItemIdx);
        String title = questPresenter.getQuestList().get(position).getStepTitle(stepItemIdx);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(title);
        builder.iconRes(R.drawable.ic_launcher);
        builder.limitIconToDefaultSize();
        builder.content(message);
        builder.positiveText("挑战");
        builder.negativeText("取消");
        // The dialog cannot be dismissed by tapping outside; the user must pick accept or cancel.
        builder.cancelable(false);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                challengeBranchQuest(questIdx, position, stepItemIdx);
            }
        });
        builder.show();
    }

    //接受支线任务
    private void challengeBranchQuest(int questDeepId, int position, int stepItemIdx) {
        // The step is marked with ItemPosition on every path: when the branch quest is accepted,
        // when it is absent, and when the book list is empty. Only a linked id found among
        // listAvailableBooks() is actually accepted.
        List<QuestSyncPresenter.BookEntry> listBooks = questPresenter.listAvailableBooks();
        if(listBooks.size() <= 0) {
            EventBus.getDefault().post(new EventModels.ItemPosition(position, stepItemIdx));
            AppUtil.showToast("支线任务已挑战");
            return;
        }

        boolean findTargetQuestId = false;
        for(QuestSyncPresenter.BookEntry entry: listBooks) {
            // Matches on the integer value of the entry's quest id.
            if(entry.questId.intValue() == questDeepId) {
                findTargetQuestId = true;
                break;
            }
        }

        if(findTargetQuestId == true) {
            // The accept starts in the background and the step is marked at once, without waiting
            // for the accept to finish.
            acceptQuestTask(questDeepId);
            EventBus.getDefault().post(new EventModels.ItemPosition(position, stepItemIdx));
        } else {
            AppUtil.showToast("支线任务已挑战");
            EventBus.getDefault().post(new EventModels.ItemPosition(position, stepItemIdx));
        }
    }

    private void showUpgradeDialog(final int position) {
        // Upgrading needs the network, and the check runs before any quest value is read.
        if(!AppHelper.isNetworkAvailable(getActivity())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        Quest quest = questPresenter.getQuestList().get(position);
        // Id, day, step and modified time are copied into finals, so the callback uses the values
        // from when the dialog opened.
        final int deepQuestID = quest.getQuestId();
        final int deepQuestDayCnt = quest.getDayCount();
        final int deepQuestStep = quest.getStep();
        final int deepQuestModify = quest.getModifiedTime();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.cancelable(true);
        builder.title("任务整体升级");
        builder.content("新版任务做了较大改变，需要您升级任务，才能继续使用。注意：在新的任务安排中，您的任务进度会发生一些变化。");
        builder.positiveText("升级");
        builder.negativeText("取消");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // FormUpgradeHelper maps the quest's old step to a step in the new template from
                // its id, step, modified time and day count. The result is sent with the upgrade
                // request.
                int step = FormUpgradeHelper.getInstance().convertStep(deepQuestID, deepQuestStep, deepQuestModify, deepQuestDayCnt);
                QuestUpgradeTask task = new QuestUpgradeTask();
                task.execute(position, step);
            }
        });
        builder.show();
    }

    public class QuestUpgradeTask  extends ProgressTask {

        /**
         * The row at this position is redrawn once the template version has been upgraded on the
         * server.
         */
        private int position;

        @Override
        protected Boolean doInBackground(final Integer... params) {
            position = params[0];
            int tempStep = params[1];
            boolean succeed = questPresenter.upgradeQuestVersion(questPresenter.getQuestList().get(position), tempStep);
            if(!succeed && ErrorMessages.getErrorCode() == 2) {
                succeed = questPresenter.upgradeQuestVersion(questPresenter.getQuestList().get(position), tempStep);
            }
            return succeed;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                refreshQuestItem(position);
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errCode, message), false, getActivity());
            }
        }
    }

    //免费加速或付费加速
    private void speedUpOrPostpone(final int position) {

        // Class quests that are not allowed to speed up stop with a toast before any dialog.
        Quest quest = questPresenter.getQuestList().get(position);
        if(Quest.isClassQuest(quest.getQuestId()) && !quest.isSpeedUpAllowed()) {
            AppUtil.showToast("不能加速任务。您做很多任务了，明天再做新的任务吧。");
            return;
        }

        // A non-class quest without a free speed-up gets the paid dialog. Class quests that may
        // speed up, and courses the user owns with free uses left, get the free dialog. Example:
        // an owned course with one free use spent shows the free dialog with 1 left.
        if(!canSpeedUp(position) && !Quest.isClassQuest(quest.getQuestId())) {
            showMoveToNextDialog(position);
        }
        else {
            showSpeedUpDialog(position);
        }
    }

    private boolean canSpeedUp(final int position) {
        // A free speed-up requires owning the good tied to the quest and fewer than 2 recorded
        // free uses for that quest id.
        Quest quest = questPresenter.getQuestList().get(position);
        int goodId = PresenterHolder.getPresenter().getQuestGoodId(quest.getQuestId());
        if(PresenterHolder.getPresenter().hasGood(goodId)
                && AppPreferences.getQuestFreeSpeedUpCount(quest.getQuestId()) < 2)
            return true;
        else
            return false;
    }

    public void showSpeedUpDialog(final int position) {
        //免费加速
        if(!AppHelper.isNetworkAvailable(getActivity())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        Quest quest = questPresenter.getQuestList().get(position);

        // The remaining free uses are 2 minus the recorded count, never below zero. Class quests
        // can reach this dialog with 0 left; the server then refuses, and FreeSpeedUpTask shows
        // the failure.
        int count = 2 - AppPreferences.getQuestFreeSpeedUpCount(quest.getQuestId());
        count = Math.max(0, count);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title("加速任务");
        // Only the wording differs between class quests and purchased courses; the action is the
        // same free speed-up.
        if(Quest.isClassQuest(quest.getQuestId()) == true) {
            builder.content(String.format("您参与了班级任务，今天还能免金加速%d次。", count));
        }
        else {
            builder.content(String.format("您已经购买了本课程，今天还能免金加速%d次。", count));
        }
        builder.negativeText("取消");
        builder.positiveText("免金加速");
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                Analytics.getInstance().logQuestAction("free_speed_up",
                        quest.getDayCount(), 999, quest.getQuestId());
                speedUpQuest(position);
            }
        });
        builder.cancelable(true);
        builder.build().show();
    }

    public void showMoveToNextDialog(final int position) {
        if(!AppHelper.isNetworkAvailable(getActivity())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        // The price comes from the quest and is passed unchanged to PaidSpeedUpTask.
        int price = questPresenter.getQuestList().get(position).getSpeedUpPrice();
        int points = PresenterHolder.getPresenter().getCurrentPoint();

        //如果余额不足，则显示购买按钮
        boolean openPurchase = ((double)points) <= 1.5*((double)price);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        String msg = "今日任务已全部完成，明天自动刷新获取新的任务。您也可以选择手动加速任务。";

        // The balance is appended only when it is positive.
        if(points > 0) {
            String message = String.format("您拥有%d金币。", points);
            msg += message;
        }

        builder.content(msg);

        String title = String.format("加速任务需要%d金币", price);
        builder.title(title);
        builder.negativeText("取消");
        builder.positiveText("加速");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                openBuyCoins();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                // Only a positive balance below the price is blocked locally; the server makes the
                // final check.
                if(points > 0 && points < price) {
                    AppHelper.showMessageDialog(getResources().getString(R.string.s_your_need_more_money), "", false, getActivity());
                    return;
                }
                Analytics.getInstance().logQuestAction("move_to_next",
                        questPresenter.getQuestList().get(position).getDayCount(), 999, questPresenter.getQuestList().get(position).getQuestId());
                // The price shown in the title is the amount charged.
                moveToNextTask(position, price);
            }
        });

        if(openPurchase)
            builder.neutralText("购买金币");

        builder.cancelable(true);
        builder.build().show();
    }

    private void speedUpQuest(final int position) {
        FreeSpeedUpTask freeSpeedUpTask = new FreeSpeedUpTask();
        freeSpeedUpTask.execute(position);
    }

    public class FreeSpeedUpTask  extends ProgressTask {

        private int position;
        private boolean shouldRefresh = false;
        @Override
        protected Boolean doInBackground(final Integer... params) {
            position = params[0];
            boolean[] refreshNeed = new boolean[1];
            // Moves the quest to its next day without charge, with the usual single retry on code
            // 2.
            boolean succeed = questPresenter.moveToNextDayQuestFree(questPresenter.getQuestList().get(position), refreshNeed);
            if(!succeed && ErrorMessages.getErrorCode() == 2) {
                succeed = questPresenter.moveToNextDayQuestFree(questPresenter.getQuestList().get(position), refreshNeed);
            }
            shouldRefresh = refreshNeed[0];
            return succeed;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                if (shouldRefresh) {
                    // The free use is recorded locally only when the server actually moved the
                    // quest. This counter feeds canSpeedUp and the number shown in the free
                    // dialog.
                    AppPreferences.recordFreeSpeedUp(questPresenter.getQuestList().get(position).getQuestId());
                    refreshQuestItem(position);
                } else {
                    // A successful call that changed nothing most likely means the free uses are
                    // gone, and the message says so.
                    AppHelper.showMessageDialog("加速失败，可能是免金加速次数已经使用完毕。", "", false, getActivity());
                }
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errCode, message), false, getActivity());
            }
        }
    }

    private void moveToNextTask(int position, int cost) {
        PaidSpeedUpTask moveToNextTaskTask = new PaidSpeedUpTask();
        moveToNextTaskTask.execute(position, cost);
    }

    public class PaidSpeedUpTask  extends ProgressTask {

        private int position;
        private boolean shouldRefresh = false;
        @Override
        protected Boolean doInBackground(final Integer... params) {
            position = params[0];
            int cost = params[1];
            boolean[] refreshNeed = new boolean[1];
            // The paid variant sends the cost. refreshNeed[0] again tells a real move apart from a
            // refusal.
            boolean succeed = questPresenter.moveToNextDayQuest(questPresenter.getQuestList().get(position), cost, refreshNeed);
            if(!succeed && ErrorMessages.getErrorCode() == 2) {
                succeed = questPresenter.moveToNextDayQuest(questPresenter.getQuestList().get(position), cost, refreshNeed);
            }
            shouldRefresh = refreshNeed[0];
            return succeed;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                if (shouldRefresh) {
                    refreshQuestItem(position);
                } else {
                    AppHelper.showMessageDialog("加速失败，可能是金币不足", "", false, getActivity());
                }
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errCode, message), false, getActivity());
            }
        }
    }

    private void startQuestSubmitTask(int position) {
        // Used for quests in state 11. It needs the network to fetch the next class step.
        if(!AppHelper.isNetworkAvailable(getActivity())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        QuestSubmitTask questSubmitTask = new QuestSubmitTask();
        questSubmitTask.execute(position);
    }
    public class QuestSubmitTask  extends ProgressTask {
        private int position;
        @Override
        protected Boolean doInBackground(final Integer... params) {
            position = params[0];
            Quest quest = questPresenter.getQuestList().get(position);

            boolean succeed;
            // Quest kind 0 uses fetchPresetClassStep and any other kind readClassInfoAndStep;
            // each gets the single retry on code 2.
            if(quest.getQuestKind() == 0) {
                // The step fetch fills the passed quest. The redraw in onPostExecute then shows
                // the new steps.
                succeed =  questPresenter.fetchPresetClassStep(quest.getQuestId(), quest.getDayCount(), quest);
                if(!succeed && ErrorMessages.getErrorCode() == 2)
                    succeed = questPresenter.fetchPresetClassStep(quest.getQuestId(), quest.getDayCount(), quest);
            } else {
                succeed =  questPresenter.readClassInfoAndStep(quest.getQuestId(), quest.getDayCount(), quest);
                if(!succeed && ErrorMessages.getErrorCode() == 2)
                    succeed = questPresenter.readClassInfoAndStep(quest.getQuestId(), quest.getDayCount(), quest);
            }
            return  succeed;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                refreshQuestItem(position);
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errCode, message), false, getActivity());
            }
        }
    }

    //只展示信息
    private  void showInfoView(int position, int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);
        String message = quest.getStepMessage(stepItemIdx);

        // Showing the dialog is enough to finish the step. The ItemPosition event moves it from
        // state 1 to 2, so the reward follows on the next tap through the state-2 path.
        showInfoDialog(message);
        //点击后，就算是完成的
        EventBus.getDefault().post(new EventModels.ItemPosition(position, stepItemIdx));
    }

    private void startVideoFromAction(int position, int stepItemIdx) {
        // A plain video step plays the step's first video list.
        openVideoList(position, stepItemIdx);
    }

    /***************  解析信令，加载操作 *******/
    public void onEvent(EventModels.JsonHolder jsonEvent) {
        // Turns a card JSON into an ItemDetail and adds it to the list. optString gives empty text
        // for the missing title, subtitle, tag and type keys. A missing or non-object extraData
        // throws, and the card is then only logged and never added.
        try {
            JSONObject jsonObject = jsonEvent.json;
            String note = jsonObject.optString("card_tag");
            String module_type = jsonObject.optString("card_type");
            String main_title = jsonObject.optString("main_title");
            String sub_title = jsonObject.optString("sub_title");

            EventModels.ItemDetail snapShot = new EventModels.ItemDetail();
            // The card type string is converted to an adapter item type by CustomCardUtil.
            snapShot.type = CustomCardUtil.cardTypeToItemType(module_type);
            snapShot.title = main_title;
            snapShot.subtitle = sub_title;
            snapShot.json = jsonObject.getJSONObject("extraData");
            snapShot.note = note;
            questAdapter.onQuestAdded(snapShot);
        } catch (Exception e) {
            AppUtil.logDebug("Unexpected: extras is not a valid json" + e.getMessage());
            return;
        }
    }

    public void onEvent(EventModels.ItemDetail itemDetail) {
        // An already-built ItemDetail goes straight to the adapter.
        questAdapter.onQuestAdded(itemDetail);
    }
    //移除Quest item
    public void onEvent(EventModels.ItemTypeHolder itemTypeHolder) {
        questAdapter.onQuestRemoved(itemTypeHolder);
    }

    public void onEvent(EventModels.HoldMarker holdEvent) {
        // A hold event starts the add-quest flow.
        addQuestChecked();
    }

    //添加任务
    private void addQuestChecked() {

        //新建任务需要网络
        if(!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        // Reached only when online; the dialog lists the books the presenter currently offers.
        showAddTaskDialog();
    }

    private void showAddTaskDialog() {
        final List<QuestSyncPresenter.BookEntry> listBooks = questPresenter.listAvailableBooks();
        // With no books available nothing is shown at all.
        if(listBooks.size() <= 0) {
            return;
        }

        int listCount = listBooks.size();
        String listItems[] = new String[listCount];

        for(int i=0; i<listCount && i < listBooks.size(); ++i)
            listItems[i] = listBooks.get(i).title;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title("添加任务");
        // Rows show the book titles in the presenter's order, so the tapped index selects the same
        // BookEntry.
        builder.items(listItems);
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                final QuestSyncPresenter.BookEntry book = listBooks.get(position);
                startChallengeQuest(dialog, book);
            }
        });
        // The list stays open after a tap, so the detail dialog appears on top of it.
        // startChallengeQuest dismisses the list only when a quest is accepted.
        builder.autoDismiss(false);
        builder.show();
    }

    //启动某一项挑战
    private void startChallengeQuest(final MaterialDialog dialogToDismiss, final QuestSyncPresenter.BookEntry book) {

        MaterialDialog.Builder builder1 = new MaterialDialog.Builder(getActivity());
        builder1.title(book.title);
        builder1.content(book.remark);
        builder1.positiveText("挑战");
        builder1.negativeText("取消");
        builder1.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // A book can be accepted only when its pre-authorized scene is unlocked. Otherwise
                // the user is told which scene to open first, and the list stays open.
                int sceneIndex = book.getPreAuthScene();
                if(StudyHolder.studyProgress.isUnlocked(sceneIndex)) {
                    acceptQuestTask(book.questId);
                    Dialog previousDialog = dialogToDismiss;
                    // The list dialog is closed only if it is still showing.
                    if(previousDialog != null && previousDialog.isShowing()) {
                        dialogToDismiss.dismiss();
                    }
                }
                else {
                    String sceneName = StudyHolder.studyProgress.getSceneName(sceneIndex);
                    showUnlockRequired(sceneName);
                }
            }
        });
        builder1.show();
    }

    private void showUnlockRequired(String sceneName) {
        String message = String.format("请先开启%s,才能进行该任务。", sceneName);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title("提示");
        builder.content(message);
        builder.positiveText("知道了");
        builder.cancelable(true);
        builder.show();
    }

    private void startRecite(int position, int itemIndex) {
        // Reciting needs every required scene unlocked and a valid schedule. Each failed check
        // shows its own toast and stops.
        if(checkSceneUnlocked(position, itemIndex) == false)
            return;

        if(!scheduleLessons(questPresenter.getQuestList().get(position).getLessonList(itemIndex)))
            return;

        // An empty notebook shows a toast, and no activity starts.
        if(StudyHolder.getNoteBook().ShowSize() != 0) {
            //保存下缓存列表
            StudyHolder.getNoteBook().AllTmpToRockAndUpdateModifiedTime();

            int solidColor = AppUtil.getDailyColorRes();

            // Marks study progress as modified before the recite screen opens.
            StudyHolder.studyProgress.modified = true;
            Intent intent = new Intent(getActivity(), ActivityRecite.class);
            intent.putExtra("com.bradedex.zzplay.VAL_COLOR", solidColor);
            intent.putExtra("com.bradedex.zzplay.VAL_WORDS_MODE", 0);
            // The list position and step index travel with the intent, so the recite screen can
            // report progress back for this step.
            intent.putExtra("com.bradedex.zzplay.VAL_QUEST_IDX", position);
            intent.putExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", itemIndex);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);

            // On day 0 the step is marked as done as soon as the screen opens. On later days it
            // stays open here.
            if(questPresenter.getQuestList().get(position).getDayCount() == 0) {
                EventBus.getDefault().post(new EventModels.ItemPosition(position, itemIndex));
            }
        } else {
            AppUtil.showToast("No words");
        }
    }

    private void startChallenge(int position, int itemIndex) {

        Quest quest = questPresenter.getQuestList().get(position);

        // Scene unlocks are checked only for words mode 0; other modes skip straight to the method
        // list.
        int wordsMode = quest.getWordsMode(itemIndex);
        if(wordsMode == 0) {
            if (!checkSceneUnlocked(position, itemIndex)) {
                return; //前置条件没有解禁
            }
        }

        ArrayList<Integer> methodList = quest.getChallengeMethods(itemIndex);
        // A challenge with no methods cannot start, and the toast reports a wrong challenge type.
        if(methodList == null || methodList.isEmpty()) {
            AppUtil.showToast("闯关类型错误");
            return;
        }

        ArrayList<Integer> lessonList = quest.getLessonList(itemIndex);
        // Scheduling happens before the ratio is computed. A bad lesson number stops here with its
        // own toast.
        if(!scheduleLessons(lessonList))
            return;

        String requireChallengeConfig = quest.getChallengeConfig(itemIndex);
        //设置挑战中句子的百分比，如果没有句子则为1.0
        double sentenceRatio = computeSentenceRatio(lessonList.size(), methodList);

        if(StudyHolder.getNoteBook().ShowSize() != 0) {

            //保存下缓存列表
            StudyHolder.getNoteBook().AllTmpToRockAndUpdateModifiedTime();

            int solidColor = AppUtil.getDailyColorRes();

            StudyHolder.studyProgress.modified = true;
            Intent intent = new Intent(getActivity(), ActivityComplexChallenge.class);
            intent.putExtra("com.bradedex.zzplay.VAL_COLOR", solidColor);
            intent.putExtra("com.bradedex.zzplay.VAL_WORDS_MODE", wordsMode);
            intent.putExtra("com.bradedex.zzplay.VAL_QUEST_IDX", position);
            intent.putExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", itemIndex);
            // The sentence ratio from computeSentenceRatio is passed to the challenge screen
            // together with the method list and the config string.
            intent.putExtra("com.bradedex.zzplay.VAL_SETENCE_RATIO", sentenceRatio);
            intent.putExtra("com.bradedex.zzplay.VAL_REQUIRE_CHALLENGE_CONFIG", requireChallengeConfig);
            intent.putIntegerArrayListExtra("com.bradedex.zzplay.VAL_METHOD_LIST", methodList);
            intent.putExtra("com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE", 2);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);

            // Only quest id 5000 on day 0 marks the step as soon as the challenge opens.
            if(quest.getDayCount() == 0 && quest.getQuestId() == 5000) {
                EventBus.getDefault().post(new EventModels.ItemPosition(position, itemIndex));
            }
        } else {
            AppUtil.showToast("No words");
        }
    }

    private boolean checkSceneUnlocked (int position, int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);
        // Every listed scene must be unlocked. The first locked one is named in a toast and stops
        // the check, and an empty list passes.
        ArrayList<Integer> unlockSceneList = quest.getRequiredScenes(stepItemIdx);

        SceneProgress sceneProgress = StudyHolder.studyProgress;
        for(int i=0; i<unlockSceneList.size(); ++i) {
            int sceneIdx = unlockSceneList.get(i);
            if(!sceneProgress.isUnlocked(sceneIdx)) {
                AppUtil.showToast(String.format("您尚未开启%s", sceneProgress.getSceneName(sceneIdx)));
                return false;
            }
        }

        return true;
    }

    private boolean checkLessonsPassed(int position, int stepItemIdx) {
        if(checkSceneUnlocked(position, stepItemIdx) == false)
            return false;

        NoteBook noteBook = StudyHolder.getNoteBook();
        Quest quest = questPresenter.getQuestList().get(position);
        ArrayList<Integer> lessonList = quest.getLessonList(stepItemIdx);
        for(int i=0; i<lessonList.size(); ++i) {
            int lesson = lessonList.get(i);
            // Lessons are looked up by index in the notebook. A schedule turn of 0 means the
            // lesson has not been passed, and that lesson is named in the toast.
            int lessonIdx = noteBook.LessonToIndex(lesson);
            if(noteBook.ScheduleTurn(lessonIdx) == 0) {
                AppUtil.showToast(String.format("您尚未闯过%s", noteBook.ScheduleLessonName(lesson)));
                return false;
            }
        }

        return true;
    }

    private boolean checkStarsRequirement(int position, int stepItemIdx) {
        if(checkSceneUnlocked(position, stepItemIdx) == false)
            return false;

        NoteBook noteBook = StudyHolder.getNoteBook();
        Quest quest = questPresenter.getQuestList().get(position);
        ArrayList<Integer> lessonList = quest.getLessonList(stepItemIdx);
        int scheduleStar = quest.getRequiredStar(stepItemIdx);

        for(int i=0; i<lessonList.size(); ++i) {
            int lesson = lessonList.get(i);
            int lessonIdx = noteBook.LessonToIndex(lesson);
            // The schedule turn is compared with the required star count. Example: with 2 stars
            // required, a lesson at 1 shows the toast naming it and the 2 stars.
            if(noteBook.ScheduleTurn(lessonIdx) < scheduleStar) {
                AppUtil.showToast(String.format("%s尚未获得%d星", noteBook.ScheduleLessonName(lesson), scheduleStar));
                return false;
            }
        }

        return true;
    }

    //根据关卡列表设置学习计划
    private boolean scheduleLessons(ArrayList<Integer> lessonList) {
        // Copies the lesson numbers into an array for ScheduleAct. Any lesson at or below zero
        // aborts with a toast before anything is scheduled.
        int[] lessonArray = new int[lessonList.size()];
        for(int i=0; i<lessonList.size(); ++i) {
            int lesson = lessonList.get(i);
            if(lesson <= 0) {
                AppUtil.showToast(String.format("关卡数据错误: %d", lesson));
                return false;
            }
            else {
                lessonArray[i] = lesson;
            }
        }

        // A notebook with no schedule cannot take the lessons.
        if(StudyHolder.getNoteBook().ScheduleSize() == 0 ) {
            AppUtil.showToast("No schedule found");
            return false;
        }

        // The start minute stored in preferences is passed to ScheduleAct along with the lessons.
        int startMinute = AppPreferences.getZeroValue();
        StudyHolder.getNoteBook().ScheduleAct(lessonArray, startMinute);

        return true;
    }

    //检测章节是否获得3星
    private void checkRating(int position, int stepItemIdx) {
        // A scene index at or past the scene count is reported as a wrong standard and logged.
        int sceneIdx = questPresenter.getQuestList().get(position).getRequiredSceneIdx(stepItemIdx);
        if(sceneIdx >= StudyHolder.studyProgress.getSceneCount()) {
            AppUtil.logDebug("Error s_scene_idx: " + String.valueOf(sceneIdx));
            AppUtil.showToast("检测标准错误");
            return;
        }
        int starNum = StudyHolder.studyProgress.getMetalLevel(sceneIdx);
        // A metal level of 3 or more passes. PositionIndexC then moves the step to state 2 and
        // submits it straight away.
        if(starNum >= 3) {
            EventBus.getDefault().post(new EventModels.PositionIndexC(position, stepItemIdx));
        } else {
            AppUtil.showToast("您还没有达到评级，加油哦！");
        }
    }

    //检测关卡是否已经闯过
    private void checkLessonReach(int position, int stepItemIdx) {
        // checkLessonsPassed already shows the toast for the first unmet lesson or scene, so a
        // failure simply returns.
        if(!checkLessonsPassed(position, stepItemIdx)) {
            return;
        }
        EventBus.getDefault().post(new EventModels.PositionIndexC(position, stepItemIdx));
    }

    private  void checkStarReach(int position, int stepItemIdx) {
        // The star check also checks the scenes first and names the first lesson short of the
        // required stars.
        if(!checkStarsRequirement(position, stepItemIdx)) {
            return;
        }
        EventBus.getDefault().post(new EventModels.PositionIndexC(position, stepItemIdx));
    }

    //检测全局是否开启某个元素
    private void checkElementUnlock(int position, int stepItemIdx) {
        int elemIdx = questPresenter.getQuestList().get(position).getRequiredElement(stepItemIdx);
        // Element unlocks are read from the presenter. A failure shows the step's own hint, or a
        // generic message when the hint is empty.
        if(PresenterHolder.getPresenter().isElementUnlocked(elemIdx)) {
            EventBus.getDefault().post(new EventModels.PositionIndexC(position, stepItemIdx));
        } else {
            String hint = questPresenter.getQuestList().get(position).getRequirementHint(stepItemIdx);
            if(TextUtils.isEmpty(hint)) {
                AppUtil.showToast("您还未达到要求哦~");
            } else {
                AppUtil.showToast(hint);
            }
        }
    }

    private void checkQuestDayReach(int position, int stepItemIdx) {
        // Reads the linked quest and day from the step. The title is looked up before any check,
        // because both failure toasts use it.
        int sampleQuestId = questPresenter.getQuestList().get(position).getLinkedQuestId(stepItemIdx);
        int sampleQuestDay = questPresenter.getQuestList().get(position).getLinkedQuestDay(stepItemIdx);
        final String questTitle = questPresenter.getQuestInfo(sampleQuestId).title;

        // If the linked quest is found by containsQuest, the requirement is met whatever day is
        // asked for.
        if(questPresenter.containsQuest(sampleQuestId)) {
            EventBus.getDefault().post(new EventModels.PositionIndexC(position, stepItemIdx));
            return;
        }

        // For a linked day of 999 only containsQuest can pass, and no day comparison is made.
        if(sampleQuestDay == 999) {
            if(questPresenter.containsQuest(sampleQuestId)) {
                EventBus.getDefault().post(new EventModels.PositionIndexC(position, stepItemIdx));
            } else {
                AppUtil.showToast(String.format("%s还未完成", questTitle, sampleQuestDay));
            }
        } else {
            // Otherwise the stored day for the linked quest, plus one, must reach the required
            // day. Example: stored 4 and required 5 passes; stored 3 shows the not-yet toast.
            int currentQuestDay = AppPreferences.getQuestDay(sampleQuestId);
            if(currentQuestDay + 1 >= sampleQuestDay)
                EventBus.getDefault().post(new EventModels.PositionIndexC(position, stepItemIdx));
            else
                AppUtil.showToast(String.format("%s还没有达到第%d天", questTitle, sampleQuestDay));
        }
    }

    //答题或直接完成
    private void handleStepAnswer(int position, int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);
        int stepItemType = quest.getStepItemType(stepItemIdx);

        // Types 12 and 16 must answer their questions before the reward. Every other type sends
        // StepCompleteTask straight away.
        if(stepItemType != 12 && stepItemType != 16) {
            StepCompleteTask stepCompleteTask = new StepCompleteTask();
            stepCompleteTask.execute(position, stepItemIdx);
        } else {
            showQuestionRewardDialog(position, stepItemIdx);
        }
    }

    private void startQuestionBase(final int position, final int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);
        Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "base");
        // The state is read once and decides between the learn-or-answer dialog (state 1) and a
        // plain replay (state 3). State 2 never reaches here, because dispatchQuestAction routes
        // it to handleStepAnswer.
        final int itemState = quest.getStepItemState(stepItemIdx);

        switch (itemState) {
            case 1:
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title("解锁任务");
                builder.content("要想解锁任务，你需要答对所有的问题。问题的答案都在课程里面。你是答题还是听课呢？");
                builder.positiveText("开始听课");
                builder.neutralText("开始答题");
                builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();
                        // Answering starts a fresh walk at question 0 for this step.
                        answerCount = 0;
                        questionIndex = stepItemIdx;
                        nextQuestion(position);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "action_learn");
                        openVideoList(position, stepItemIdx);
                    }
                });
                builder.cancelable(true);
                MaterialDialog dialog = builder.build();
                dialog.show();
                break;
            case 3:
                Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "end_learn");
                openVideoList(position, stepItemIdx);
                break;
            default:
                break;
        }
    }

    private void startQuestGain(final int position, final int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);

        Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "question_gain_base");

        // Unlike startQuestionBase, state 1 here offers only learning. The questions come later
        // through showQuestionRewardDialog once the step is in state 2.
        final int itemState = quest.getStepItemState(stepItemIdx);
        switch (itemState) {
            case 1:
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                String title = quest.getStepTitle(stepItemIdx);
                String message = quest.getStepDescription(stepItemIdx);
                builder.title(title);
                // The dialog body is set only when the step has a description.
                if(!TextUtils.isEmpty(message))
                    builder.content(message);
                builder.positiveText("开始学习");
                builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "question_start_learn");
                        openVideoList(position, stepItemIdx);
                    }
                });
                builder.cancelable(true);
                MaterialDialog dialog = builder.build();
                dialog.show();
                break;
            case 3:
                Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "end_learn");
                openVideoList(position, stepItemIdx);
                break;
            default:
                break;
        }
    }

    private void startHandwritingFollow(int position, int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);
        final WordList wordList = quest.getWordList(stepItemIdx);
        final int questIdx = position;
        final int dayCount = quest.getDayCount();

        int nLoopCnt = quest.getLoopCount(stepItemIdx);
        // Follow-along writing defaults to 3 loops when the step gives none or a non-positive
        // count.
        if(nLoopCnt <= 0) nLoopCnt = 3;

        HandWritingPractice.Builder builder = new HandWritingPractice.Builder(getActivity());

        // Mode 0 is used for following, and startHandwritingListen uses mode 1. The progress
        // arguments let the practice screen report back for this step.
        builder.setMode(0, nLoopCnt);
        builder.setWordList(wordList.parseWords());
        builder.setProgress(questIdx, dayCount, stepItemIdx);
        builder.show();
    }

    private void startHandwritingListen(int position, int itemIndex) {
        Quest quest = questPresenter.getQuestList().get(position);
        final WordList wordList = quest.getWordList(itemIndex);
        final int questIdx = position;
        final int dayCount = quest.getDayCount();

        int nLoopCnt = quest.getLoopCount(itemIndex);
        // Listening practice defaults to 1 loop.
        if(nLoopCnt <= 0) nLoopCnt = 1;

        HandWritingPractice.Builder builder = new HandWritingPractice.Builder(getActivity());
        builder.setMode(1, nLoopCnt);
        builder.setProgress(questIdx, dayCount, itemIndex);
        builder.setWordList(wordList.parseWords());

        builder.show();
    }

    private void checkVerifyCodeReward(final int position, final int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);
        final String code = quest.getVerifyCode(stepItemIdx);
        // A survey step with no receipt code completes without asking for one.
        if(TextUtils.isEmpty(code)) {
            startStepComplete(position, stepItemIdx);
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title("填写回执码得金")
                .negativeText("取消")
                .neutralText("重新填写问卷")
                .positiveText("得金")
                .cancelable(false)
                .alwaysCallInputCallback()
                .input("请输入问卷回执码", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // The code check runs on every keystroke. The reward button is enabled
                        // only on an exact match, and the match also plays library tag 1.
                        if(code.equals(input.toString())) {
                            LibraryHolder.getLibrary().playTag(1);
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startStepComplete(position, stepItemIdx);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The neutral button reopens the survey so the user can get a code; the
                        // code dialog itself cannot be cancelled by tapping outside.
                        openSurvey(position, stepItemIdx);
                    }
                });

        MaterialDialog dialog = builder.build();

        //回执码只能是数字
        if(dialog.getInputEditText() != null) {
            // The receipt code field accepts digits only.
            dialog.getInputEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        dialog.show();
    }

    private void startStepComplete(int position, int stepItemIdx) {
        // Shared entry for StepCompleteTask with position and step index in the order the task
        // reads them.
        new StepCompleteTask().execute(position, stepItemIdx);
    }

    private void openSurvey(final int position, final int stepItemIdx) {
        final Quest quest = questPresenter.getQuestList().get(position);
        // The step is marked after one second even when the survey URL is empty and nothing opens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventModels.ItemPosition(position, stepItemIdx));
            }
        }, 1000);
        String url = quest.getSurveyUrl(stepItemIdx);
        // With no URL the method stops after scheduling the mark.
        if(TextUtils.isEmpty(url))
            return;
        Intent intent = new Intent(getActivity(), ActivityWebPage.class);
        intent.putExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE", "问卷调查");
        intent.putExtra("com.bradedex.zzplay.VAL_SURVEY_URL", url);
        startActivity(intent);
    }

    private void showChoiceDialog(final int position, final int stepItemIdx, boolean receiveReward) {
        final Quest quest = questPresenter.getQuestList().get(position);
        List<String> choiceItems = quest.getChoiceItems(stepItemIdx);
        if(choiceItems.size() <= 0)
            return;
        int stepItemType = quest.getStepItemType(stepItemIdx);

        //销售课程时追加情报项
        if(quest.getStepItemState(stepItemIdx) != 1) {
            switch(stepItemType) {
                case 18:
                    int goodId = quest.getGoodId(stepItemIdx);
                    if(!PresenterHolder.getPresenter().hasGood(goodId)) {
                        choiceItems.add("课程情报：必读");
                    }
                    break;
                default:
                    break;
            }
        }

        boolean needReward = false;
        // The reward button is added only when the caller asks for it and the step is in state 2.
        // Passing false reopens the list for study without it.
        if(receiveReward && quest.getStepItemState(stepItemIdx) == 2){
            needReward = true;
        }

        String[] listItems = choiceItems.toArray(new String[choiceItems.size()]);

        // The step description is the title, and the step title is the fallback when the
        // description is empty.
        String title = quest.getStepDescription(stepItemIdx);
        if(TextUtils.isEmpty(title))
            title = quest.getStepTitle(stepItemIdx);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(title);
        builder.items(listItems);
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                // Indices past the video items belong to appended entries. Example: with 3 videos,
                // tapping index 3 (the info entry) opens the sale dialog instead of a video.
                if(which >= quest.getVideoItems(stepItemIdx).size()) {
                    String selectedText = text.toString();
                    switch (selectedText) {
                        case "课程情报：必读":
                            showSaleDialog(position, stepItemIdx);
                            break;
                    }
                }
                else {
                    Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "question_gain_base");
                    final int itemState = quest.getStepItemState(stepItemIdx);
                    switch (itemState) {
                        case 1:
                            Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "question_start_learn");
                            break;
                        case 3:
                            Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "end_learn");
                            break;
                        default:
                            break;
                    }
                    // The tapped index selects the sub-list passed to openVideoListItem.
                    openVideoListItem(position, stepItemIdx, which);
                }
            }
        });

        builder.cancelable(true);
        if(needReward) {
            // A type 16 step answers questions before the reward, so its button says so.
            if(stepItemType == 16) {
                builder.positiveText("答题得金");
            } else {
                builder.positiveText("得金");
            }

            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    // handleStepAnswer sends type 16 to the question dialog and types 15 and 18
                    // straight to StepCompleteTask.
                    handleStepAnswer(position, stepItemIdx);
                }
            });
        }

        builder.show();
    }

    private void showQuestionRewardDialog(final int position, final int stepItemIdx) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title("答题得金");
        builder.content("刚才的课程好好学习了吗，答案都在课程里。答对所有问题，就能得到金币哦。");
        builder.positiveText("答题");
        builder.neutralText("听课");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNeutral(MaterialDialog dialog) {
                dialog.dismiss();

                Quest quest = questPresenter.getQuestList().get(position);
                int stepItemType = quest.getStepItemType(stepItemIdx);
                // The listen button on a type 16 step reopens its video list without the reward
                // button. Other question steps play their first video list.
                if(stepItemType == 16) {
                    showChoiceDialog(position, stepItemIdx, false);
                }
                else {
                    Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "question_gain_learn");
                    openVideoList(position, stepItemIdx);
                }
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                // Answering starts a fresh walk at question 0 for this step.
                answerCount = 0;
                questionIndex = stepItemIdx;
                nextQuestion(position);
            }
        });

        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    private void nextQuestion(int position) {
        Quest quest = questPresenter.getQuestList().get(position);
        // The walk uses the question set of the step in questionIndex, not a step passed in.
        QuestionSet questionSet = quest.getQuestionSet(questionIndex);
        // Once answerCount reaches the question count the walk ends. Example: 3 questions end
        // after the third answer brings answerCount to 3.
        if(answerCount >= questionSet.getQuestionCount()) {
            // A step in state 2 has now earned its reward, so StepCompleteTask submits it.
            if(quest.getStepItemState(questionIndex) == 2) {
                //完成答题，提交
                StepCompleteTask stepCompleteTask = new StepCompleteTask();
                stepCompleteTask.execute(position, questionIndex);
            } else {
                // A step in state 1 is unlocked instead: ItemPosition moves it to state 2, and
                // library tag 8 is played.
                EventBus.getDefault().post(new EventModels.ItemPosition(position, questionIndex));
                LibraryHolder.getLibrary().playTag(8);

                Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "unlock");
            }
        } else {
            Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "question");

            try {
                String questionType = questionSet.getQuestionType(answerCount);
                // Only "input" and "choice" question types show a dialog; any other type ends the
                // walk silently. A JSONException from the question set is printed and also ends
                // it.
                if(questionType.equals("input")) {
                    showInputQuestion(questionSet.getQuestion(answerCount), questionSet.getAnswer(answerCount), position);
                } else if(questionType.equals("choice")) {
                    showChoiceQuestion(questionSet.getQuestion(answerCount), questionSet.getChoices(answerCount),
                            questionSet.getAnswers(answerCount), position);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showChoiceQuestion(String question, ArrayList<String> choices, final Set<Integer> answers,
                                    final int position) {
        final Quest quest = questPresenter.getQuestList().get(position);

        // The button label depends on the position in the walk: "next question" before the last
        // one, then "get coins" for a step in state 2 or "unlock" otherwise.
        String title = "解锁";
        if(quest.getStepItemState(questionIndex) == 2)
            title = "得金";

        if(!isLastQuestion(position))
            title = "下一题";

        String[] choiceItems = choices.toArray(new String[choices.size()]);
        new MaterialDialog.Builder(getActivity())
                .title(question)
                .items(choiceItems)
                .alwaysCallInputCallback()
                .itemsCallbackMultiChoice(new Integer[]{}, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        boolean hasResult = false;
                        // A selection counts as right only when it has the same size as the answer
                        // set and every picked index is in it. Example: with answers {0,2},
                        // picking 0 and 2 enables the button; 0 alone or 0, 1 and 2 does not.
                        if(answers.size() == which.length) {
                            hasResult = true;
                            for (int i = 0; i < which.length; i++) {
                                if(!answers.contains(which[i])) {
                                    hasResult= false;
                                    break;
                                }
                            }
                        }
                        if(hasResult) {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }
                        return true;
                    }
                })
                .positiveText(title)
                .neutralText("听课")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        if(questPresenter.getQuestList().get(position).getStepItemType(questionIndex) == 16) {
                            showChoiceDialog(position, questionIndex, false);
                        }
                        else {
                            Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "choice_dlg_learn");
                            openVideoList(position, questionIndex);
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "choice_ans");
                        // The positive button is enabled only for a right selection, so advancing
                        // here means the question was answered correctly.
                        answerCount++;
                        nextQuestion(position);
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .cancelable(false)
                .show()
                .getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    private void showInputQuestion(String question, final String answer, final int position) {
        final Quest quest = questPresenter.getQuestList().get(position);

        String title = "解锁";
        if(quest.getStepItemState(questionIndex) == 2)
            title = "得金";

        if(!isLastQuestion(position))
            title = "下一题";

        // The answer text holds alternatives separated by '|'. Example: "a|b" accepts exactly "a"
        // or exactly "b", compared as whole strings.
        final List<String> answerList = Arrays.asList(answer.split("\\|"));

        new MaterialDialog.Builder(getActivity())
                .content(question)
                .positiveText(title)
                .neutralText("听课")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        if(questPresenter.getQuestList().get(position).getStepItemType(questionIndex) == 16) {
                            showChoiceDialog(position, questionIndex, false);
                        }
                        else {
                            Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "input_dlg_learn");
                            openVideoList(position, questionIndex);
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Analytics.getInstance().logQuestion(quest.getDayCount(), answerCount, "input_ans");
                        answerCount++;
                        nextQuestion(position);
                    }
                })
                .cancelable(false)
                .alwaysCallInputCallback()
                .input("请填入括号内的文字", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        if(answerList.contains(input.toString())) {
                            // A right entry plays library tag 1 and enables the advance button;
                            // anything else disables it again.
                            LibraryHolder.getLibrary().playTag(1);

                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }
                    }
                })
                .show();
    }

    private boolean isLastQuestion(int position) {
        Quest quest = questPresenter.getQuestList().get(position);
        QuestionSet questionSet = quest.getQuestionSet(questionIndex);
        // Reports whether the next question is the last one. Example: with 3 questions and
        // answerCount 2 it is true.
        return answerCount == questionSet.getQuestionCount() - 1;
    }

    private void openVideoList(int position, int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);
        // Sub-list 0 is the step's first video list. A null list opens nothing.
        VideoPlayList videoPlayList = quest.getVideoPlayList(stepItemIdx, 0);

        if(videoPlayList == null)
            return;

        openVideoFullscreen(videoPlayList, position, stepItemIdx);
    }

    //在列表页 打开 第index项的视频
    private void openVideoListItem(int position, int mainIndex, int subItemIndex) {
        Quest quest = questPresenter.getQuestList().get(position);
        // Opens the chosen sub-list, but progress is reported against the main step index.
        VideoPlayList videoPlayList = quest.getVideoPlayList(mainIndex, subItemIndex);

        if(videoPlayList == null)
            return;

        openVideoFullscreen(videoPlayList, position, mainIndex);
    }
    private void openVideoFullscreen(VideoPlayList videoPlayList, final int position, final int stepItemIdx) {
        // A null list, or one with no items, returns before any step is marked.
        if(videoPlayList == null || videoPlayList.getItems() == null || videoPlayList.getItems().size() == 0)
            return;

        final Quest quest = questPresenter.getQuestList().get(position);
        int stepItemType = quest.getStepItemType(stepItemIdx);

        // For these video types, watching is enough to finish the step. ItemPosition moves it from
        // state 1 to 2 one second after the player is started.
        if(stepItemType == 12
            || stepItemType == 16
            || stepItemType == 4
            || stepItemType == 15
            || stepItemType == 18) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EventModels.ItemPosition(position, stepItemIdx));
                }
            }, 1000);
        }

        AppUtil.logDebug(String.format("QT C VF "));
        Intent intent = new Intent(getActivity(), ActivityDirectVideoFullscreen.class);
        intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_LIST", videoPlayList);
        // The list position and step index go to the player so it can report back for this quest
        // step.
        intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_TYPE", 1);

        intent.putExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", stepItemIdx);
        intent.putExtra("com.bradedex.zzplay.VAL_QUEST_LIST_POSITION", position);

        startActivity(intent);
    }

    public class UserAnswerTask extends AsyncTask<String, String, Boolean> {
        public int pageId;
        /**
         * The progress dialog is created with the fragment's activity when the task is
         * constructed. The task must therefore be built while the fragment is attached.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        private QuestionPageData pageData;
        public int gradeResult = 0;
        private int position;
        private int questId = -1;
        private int dayCount = -1;
        private int stepItemIdx = -1;

        public UserAnswerTask() {
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            AppUtil.dismissDialogSafely(progressDialog);
            if(succ) {
                // gradeResult 0 opens the question page, -1 reports that this app version cannot
                // show it, and any other value reports a data parsing error.
                if(gradeResult == 0) {
                    //从本地配置中读取信息
                    try {
                        String answerData = AppPreferences.getQuestionPage(pageId);
                        if(!TextUtils.isEmpty(answerData)) {
                            JSONObject jsonObject = new JSONObject(answerData);
                            JSONArray answerArray = jsonObject.getJSONArray("user_answer_array");
                            for(int i=0; i<answerArray.length(); ++i) {
                                JSONObject itemJsonObject = answerArray.getJSONObject(i);
                                AnswerRecord answerSet = new AnswerRecord(itemJsonObject);
                                pageData.userAnswers.add(answerSet);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    QuestionPageData.setCurrent(pageData);
                    Intent intent = new Intent(getActivity(), ActivityQuestionPage.class);
                    intent.putExtra("com.bradedex.zzplay.VAL_QUESTION_PAGE_ID", pageId);
                    intent.putExtra("com.bradedex.zzplay.VAL_QUEST_IDX", position);
                    intent.putExtra("com.bradedex.zzplay.VAL_QUEST_ID", questId);
                    intent.putExtra("com.bradedex.zzplay.VAL_QUEST_DAY_CNT", dayCount);
                    intent.putExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", stepItemIdx);
                    startActivity(intent);
                } else if(gradeResult == -1) {
                    AppHelper.showMessageDialog("当前版本不支持", "请升级到最新版本最最日语", false, getActivity());
                } else {
                    AppHelper.showMessageDialog("答题数据解析错误", "", false, getActivity());
                }
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), message), false, getActivity());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown only while the main activity is in front.
            if(progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

    public class QuestionPageTask extends AsyncTask<String, String, Boolean> {
        public int pageId;
        public String pageType;
        public String toolbarTitle;
        public String submitRequire;
        private AnswerSession answerSession;
        private int position;
        public int grade = 0;
        private int stepItemIdx = -1;

        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        public QuestionPageTask() {
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            String submitAnswerId[] = {""};
            ArrayList<String> contentEntryIdList = new ArrayList<String>();
            ArrayList<String> imagePathList = new ArrayList<String>();
            // The fetch fills submitAnswerId[0] and the content entry and image path lists, which
            // the answer session then loads.
            boolean succ = PresenterHolder.getPresenter().fetchQuestionPage(pageId, submitAnswerId, contentEntryIdList, imagePathList);
            if(!succ && ErrorMessages.getErrorCode() == 2)
                succ = PresenterHolder.getPresenter().fetchQuestionPage(pageId, submitAnswerId, contentEntryIdList, imagePathList);
            if(succ) {
                // The page counts as a page-submit page when no submit requirement is set or the
                // requirement is "read_answer".
                boolean isPageSubmit = TextUtils.isEmpty(submitRequire) || "read_answer".equals(submitRequire);

                String dataFolder = "http://cdn.example/quest/class-quest/question-data/";
                answerSession = AnswerSession.getInstance();
                // load returns the grade that onPostExecute switches on: 0 opens the page, -1
                // means unsupported, anything else is a parse error.
                grade = answerSession.load(pageId, submitAnswerId[0], imagePathList, contentEntryIdList, dataFolder, isPageSubmit);
                return true;
            } else
                return false;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            AppUtil.dismissDialogSafely(progressDialog);
            if(succ) {
                if(grade == 0) {

                    //读取存档
                    if(answerSession.hasPageAnswers() == false) {
                        String l_content = AppPreferences.getQuestionPageUserAnswer(pageId);
                        if(!TextUtils.isEmpty(l_content)) {
                            answerSession.restoreAnswers(l_content);
                        }
                    }

                    // An already-submitted page marks the step through PositionIndexC before the
                    // page opens, so its completion is sent right away.
                    if(answerSession.isSubmitted()){
                        EventBus.getDefault().post(new EventModels.PositionIndexC(position, stepItemIdx));
                    }
                    // Page id, type, toolbar title and submit requirement are passed on, along
                    // with the list position and step index for reporting back.
                    Intent intent = new Intent(getActivity(), ActivityQuestionPageV2.class);
                    intent.putExtra("com.bradedex.zzplay.VAL_QUESTION_PAGE_ID", pageId);
                    intent.putExtra("com.bradedex.zzplay.VAL_QUESTION_PAGE_TYPE", pageType);
                    intent.putExtra("com.bradedex.zzplay.VAL_QUEST_IDX", position);
                    intent.putExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", stepItemIdx);
                    intent.putExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE", toolbarTitle);
                    intent.putExtra("com.bradedex.zzplay.VAL_QUESTION_PAGE_SUBMIT_REQUIRE", submitRequire);
                    startActivity(intent);
                } else if(grade == -1) {
                    AppHelper.showMessageDialog("当前版本不支持", "请升级到最新版本最最日语", false, getActivity());
                } else {
                    AppHelper.showMessageDialog("答题数据解析错误", "", false, getActivity());
                }
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), message), false, getActivity());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // As in UserAnswerTask, the progress dialog appears only while the main activity is in
            // front.
            if(progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

    private void openQuestionPageTask(int position, int stepItemIdx) {
        if(!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        Quest quest = questPresenter.getQuestList().get(position);
        // Reads the page id from the step and hands everything to UserAnswerTask through its
        // fields before execute.
        if(quest == null)
            return;

        int pageId = quest.getQuestionPageId(stepItemIdx);

        UserAnswerTask questionPageTask = new UserAnswerTask();
        questionPageTask.pageId = pageId;
        questionPageTask.position = position;
        questionPageTask.questId = quest.getQuestId();
        questionPageTask.dayCount = quest.getDayCount();
        questionPageTask.stepItemIdx = stepItemIdx;
        questionPageTask.execute(new String[0]);
    }

    //打开题目页面
    private void openQuestionPage(int position, int stepItemIdx) {
        if(!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        Quest quest = questPresenter.getQuestList().get(position);
        if(quest == null)
            return;

        // The fields are filled in before execute, because doInBackground and onPostExecute read
        // them instead of taking parameters.
        int pageId = quest.getQuestionPageId(stepItemIdx);
        String pageType = quest.getQuestionPageType(stepItemIdx);
        String submitRequire = quest.getQuestionPageSubmitRequire(stepItemIdx);
        String toolbarTitle = quest.getStepTitle(stepItemIdx);

        QuestionPageTask questionPageTask = new QuestionPageTask();
        questionPageTask.pageId = pageId;
        questionPageTask.pageType = pageType;
        questionPageTask.submitRequire = submitRequire;
        questionPageTask.toolbarTitle = toolbarTitle;
        questionPageTask.position = position;
        questionPageTask.stepItemIdx = stepItemIdx;
        questionPageTask.execute(new String[0]);
    }

    private void openTalkRoom(int position, int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);
        if(quest == null)
            return;
        String groupTag;
        // Quests that use a class group take the class group tag; all others take the step's own
        // tag. An empty tag stops with a toast.
        if(!quest.usesClassGroup()) {
            groupTag = quest.getTalkGroupTag(stepItemIdx);
        } else {
            groupTag = quest.getClassTalkGroupTag(stepItemIdx);
        }
        if(TextUtils.isEmpty(groupTag)) {
            AppUtil.showToast("group_tag 错误，无法启动");
            return;
        }
        // The empty prefix leaves the group tag unchanged.
        String talkGroupTag = String.format("%s%s", "", groupTag);
        String toolbarTitle = String.format("语音室：%s", quest.getTalkRoomName(stepItemIdx));
        String roomTheme = quest.getTalkRoomTheme(stepItemIdx);
        Uri imageUri = getTalkRoomImageUri(position, stepItemIdx);
        // The average record length is added to the intent only when positive.
        int averageLength = quest.getRecordAverageLength(stepItemIdx);
        Intent intent = new Intent(getActivity(), ActivityTalkRoom.class);
        intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_TYPE", 0);
        intent.putExtra("com.bradedex.zzplay.VAL_QUEST_IDX", position);
        intent.putExtra("com.bradedex.zzplay.VAL_QUEST_ID", quest.getQuestId());
        intent.putExtra("com.bradedex.zzplay.VAL_QUEST_DAY_CNT", quest.getDayCount());
        intent.putExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", stepItemIdx);
        intent.putExtra("com.bradedex.zzplay.VAL_TALK_GROUP_TAG", talkGroupTag);
        intent.putExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE", toolbarTitle);
        intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_THEME", roomTheme);
        intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_URI", imageUri);
        if(averageLength > 0) {
            intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", averageLength);
        }
        String voicePath = quest.getVoicePath(stepItemIdx);
        if(!TextUtils.isEmpty(voicePath)) {
            // A voice path is turned into a full URL with buildDataUrl.
            intent.putExtra("com.bradedex.zzplay.VAL_VOICE_URL", buildDataUrl(voicePath));
        }
        String contentType = quest.getContentType(stepItemIdx);
        // Content type "video" passes the first video list retitled with the room theme and code
        // 0. "voice" gives 1 and "text" gives 2. Any other value adds no content type at all.
        if(contentType.equals("video")) {
            VideoPlayList videoPlayList = quest.getVideoPlayList(stepItemIdx, 0);
            if(videoPlayList != null) {
                videoPlayList.setTitle(quest.getTalkRoomTheme(stepItemIdx));
            }
            intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_LIST", videoPlayList);
            intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_CONTENT_TYPE", 0);
        } else if(contentType.equals("voice")) {
            intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_CONTENT_TYPE", 1);
        } else if(contentType.equals("text")) {
            intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_CONTENT_TYPE", 2);
        }
        // A "text" message type is sent as 1 and everything else as 0.
        if(quest.getMessageType(stepItemIdx).equals("text")) {
            intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_MESSAGE_TYPE", 1);
        } else {
            intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_MESSAGE_TYPE", 0);
        }
        startActivity(intent);
    }

    private void openTalkRoomDialog(int position, int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);
        if(quest == null)
            return;
        String groupTag;
        // The group tag is chosen the same way as in openTalkRoom, but passed without
        // reformatting.
        if(!quest.usesClassGroup()) {
            groupTag = quest.getTalkGroupTag(stepItemIdx);
        } else {
            groupTag = quest.getClassTalkGroupTag(stepItemIdx);
        }
        if(TextUtils.isEmpty(groupTag)) {
            AppUtil.showToast("group_tag 错误，无法启动");
            return;
        }
        String toolbarTitle = String.format("语音室：%s", quest.getTalkRoomName(stepItemIdx));
        String roomTheme = quest.getTalkRoomTheme(stepItemIdx);
        String dialogDataPath = quest.getDialogDataPath(stepItemIdx);
        int lessonNo = quest.getDialogLessonNo(stepItemIdx);
        Intent intent = new Intent(getActivity(), ActivityTalkRoomDialog.class);
        // This room opens in match mode, with the dialog data path and lesson number from the
        // step.
        intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_TYPE", ActivityTalkRoomDialog.ROOM_TYPE_MATCH);
        intent.putExtra("com.bradedex.zzplay.VAL_QUEST_IDX", position);
        intent.putExtra("com.bradedex.zzplay.VAL_QUEST_ID", quest.getQuestId());
        intent.putExtra("com.bradedex.zzplay.VAL_QUEST_DAY_CNT", quest.getDayCount());
        intent.putExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", stepItemIdx);
        intent.putExtra("com.bradedex.zzplay.VAL_TALK_GROUP_TAG", groupTag);
        intent.putExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE", toolbarTitle);
        intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_THEME", roomTheme);
        intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_DIALOG_DATA_PATH ", dialogDataPath);
        intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_DIALOG_LESSON_NO", lessonNo);
        startActivity(intent);
    }

    //第0天使用内置图片，否则使用服务器图片
    private Uri getTalkRoomImageUri(int position, int stepItemIdx) {
        Quest quest = questPresenter.getQuestList().get(position);
        if(quest == null)
            return null;
        int dayCount = quest.getDayCount();
        // Only day 0 tries a bundled drawable named by the step; a resource id of 0 means no such
        // drawable, and the remote path is used instead.
        if(dayCount >= 0 && dayCount < 1) {
            int resId = AppUtil.getDrawableResId(quest.getImageName(stepItemIdx));
            if(resId != 0) {
                return AppUtil.buildResUri(resId);
            }
            String url = buildDataUrl(quest.getImagePath(stepItemIdx));
            if(!TextUtils.isEmpty(url)) {
                return Uri.parse(url);
            }
        } else {
            String url = buildDataUrl(quest.getImagePath(stepItemIdx));
            if(!TextUtils.isEmpty(url)) {
                return Uri.parse(url);
            }
        }
        return null;
    }

    private void openMediaShare(int position, int stepItemIdx) {

        //分享任务
        Quest quest = questPresenter.getQuestList().get(position);
        // Quest 5004 shares a handwriting result; every other quest shares its scene image through
        // a ShareTarget event.
        if(quest.getQuestId() != 5004) {
            final Utils.UMAdapt.ImageObject2 mImageObject = new Utils.UMAdapt.ImageObject2(getActivity(), loadSceneBitmap(position));
            EventBus.getDefault().post(new EventModels.ShareTarget(position, stepItemIdx, mImageObject));
        }
        else {
            shareWriting(position, stepItemIdx);
        }
    }

    private Bitmap loadSceneBitmap(int position) {
        Quest quest = questPresenter.getQuestList().get(position);
        boolean isDefaultShareImage = quest.isDefaultShareImage();
        int l_quest_id = quest.getQuestId();

        // A quest with the default share image uses the image for its quest id. Otherwise the card
        // at the quest's card index is drawn.
        if(isDefaultShareImage) {
            return QuestShareImage.getInstance(getActivity()).getDefaultImage(l_quest_id);
        }
        int showDeepCard = PresenterHolder.getPresenter().getQuestList().get(position).getCardIndex();
        return QuestShareImage.getInstance(getActivity()).getCardImage(l_quest_id, showDeepCard);
    }

    private String findWritingFile(String kana) {
        // Writing results are files named zz-writing-<kana>.dat in the voice cache directory. A
        // missing file returns null.
        String fileName = String.format("zz-writing-%s.dat", kana);
        File fileRock = new File(AppUtil.getVoiceCacheDir(), fileName);
        if (fileRock.exists()) {
            return fileRock.getAbsolutePath();
        }
        else
            return null;
    }

    private  String[] listShareableWritings(int position) {
        // Collects the words of every type 13 step in step order and keeps the kana that have a
        // writing file. A kana appearing in two steps is listed twice.
        int itemCount = questPresenter.getQuestList().get(position).getStepItemCount();
        Quest quest = questPresenter.getQuestList().get(position);
        List<WordList.WordItem> wordList = new ArrayList<>();
        for (int indexS = 0; indexS < itemCount; indexS++) {
            int quest_step_type = quest.getStepItemType(indexS);
            if (quest_step_type == 13) {
                WordList wordListS = quest.getWordList(indexS);
                if (wordListS.size() >= 0) {
                    wordList.addAll(wordListS.parseWords());
                }
            }
        }

        List<String> kanaStringList = new ArrayList<>();
        for(int i=0; i<wordList.size(); ++i) {
            String kana = wordList.get(i).kanaText;
            String writingFilePath = findWritingFile(kana);
            if(writingFilePath != null)
                kanaStringList.add(kana);
        }
        return kanaStringList.toArray(new String[kanaStringList.size()]);
    }

    private void shareWriting(final int position, final int stepDetailIdx) {
        final String[] writings = listShareableWritings(position);//可分享的作品
        // With no saved writing, a toast is shown and no dialog opens.
        if (writings.length <= 0) {
            AppUtil.showToast("还没有可以分享的作品");
            return;
        }
        new MaterialDialog.Builder(getActivity())
                .items(writings)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, final View itemView, final int which, CharSequence text) {
                        String kana = writings[which];
                        // The file is looked up again when an item is picked, in case it is gone
                        // by then.
                        String file = findWritingFile(kana);
                        if (file != null) {
                            final Utils.UMAdapt.ImageObject2 mImageObject2 = new Utils.UMAdapt.ImageObject2(getActivity(), new File(file));
                            EventBus.getDefault().post(new EventModels.ShareTarget(position, stepDetailIdx, mImageObject2));
                        } else
                            AppUtil.showToast("还没有可以分享的作品");
                    }
                })
                .show();
    }


    //解锁场景
    public class UnlockSceneTask extends AsyncTask<String, String, Boolean> {

        /**
         * setSceneList must be called before execute, and params[0] is the book name. Success with
         * unlockOk broadcasts the scene list, redraws the scenes, and posts MergeMarker when
         * getCostPoint() is 0.
         */
        protected String bookName;
        protected boolean unlockOk;
        private ProgressDialog progressDialog = null;
        protected int progressValue;
        protected ArrayList<Integer> sceneList;

        public UnlockSceneTask () {
            // The progress dialog is bound to the fragment's activity at construction, so the task
            // must be built while attached.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);

            progressValue = 0;
            sceneList = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(final String... params) {

            // The book name arrives as the single string parameter and is kept for the fields. The
            // scene list set through setSceneList goes to the presenter.
            String mBookName  = params[0];
            bookName = mBookName;

            boolean tmpUnlockOK[] = new boolean[1];
            boolean result = PresenterHolder.getPresenter().openSceneList(sceneList, mBookName, tmpUnlockOK);
            if(!result && ErrorMessages.getErrorCode() == 2) {
                //再试一次
                result = PresenterHolder.getPresenter().openSceneList(sceneList, mBookName, tmpUnlockOK);
            }
            unlockOk = tmpUnlockOK[0];
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            AppUtil.dismissDialogSafely(progressDialog);
            if(success){
                // A call that went through but did not unlock shows a plain failure. A real unlock
                // broadcasts the list, which the SceneList handler uses to animate visible scenes.
                if(unlockOk) {
                    EventBus.getDefault().post(new EventModels.SceneList(sceneList));
                    questAdapter.refresh();
                    if(PresenterHolder.getPresenter().getCostPoint() == 0) {
                        EventBus.getDefault().post(new EventModels.MergeMarker());
                    }
                } else {
                    AppHelper.showMessageDialog("解锁失败", "", false, getActivity());
                }
            }
            else {
                String message = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errCode, message), false, getActivity());
            }
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        public void setSceneList(ArrayList<Integer> sList) {
            // Replaces the empty list made in the constructor, so it must be called before
            // execute.
            sceneList = sList;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialog dialog = this.progressDialog;
            if(dialog != null) {
                dialog.show();
            }
        }
    }

    private void unlockScene(ArrayList<Integer> sceneSet) {
        // Uses the same notebook file base name as getBookName.
        String bookName = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());

        UnlockSceneTask unlockSceneTask = new UnlockSceneTask();
        unlockSceneTask.setSceneList(sceneSet);
        unlockSceneTask.execute(bookName);
    }

    public ArrayList<Integer> listLockedScenes(int sceneIdx) {
        ArrayList<Integer> sceneSet = new ArrayList<Integer>();

        // Scans scenes 1 to sceneIdx inclusive; scene 0 is never listed. Example: sceneIdx 4 with
        // scenes 1 and 2 unlocked returns [3, 4].
        for(int sceneItr=1; sceneItr<=sceneIdx; ++sceneItr) {
            if(StudyHolder.studyProgress.isUnlocked(sceneItr) == false) {
                sceneSet.add((Integer) sceneItr);
            }
        }
        return sceneSet;
    }

    public void showUnlockSceneDialog(final int sceneIdx) {
        // The checks run in order: guest users, nothing locked, no network, sync running. Each one
        // stops with its own message.
        if(PresenterHolder.getPresenter().isGuest()) {
            AppHelper.showMessageDialog(String.format("登录后才能解锁新课"), "", false, getActivity());
            return;
        }
        final ArrayList<Integer> lockedScenes = listLockedScenes(sceneIdx);
        if(lockedScenes.size() == 0) {
            AppUtil.showToast("Error: 未发现需解锁关卡");
            return;
        }
        if(!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        if(FilterHolder.getFilter().isRunning()) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_is_syncing), "", false, getActivity());
            return;
        }
        // The cost is 60 coins per locked scene. Example: [3, 4] costs 120, and the buy button
        // appears for balances up to 180.
        final int cost = lockedScenes.size() * 60;
        final int points = PresenterHolder.getPresenter().getCurrentPoint();
        boolean openPurchase = ((double)points) <= 1.5*((double)cost);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        if(points > 0) {
            builder.content(String.format("您拥有%d金币", points));
        }
        StudyHolder.studyProgress.getSceneName(sceneIdx);
        builder.title(String.format("开启本课需要%d金币", cost));
        builder.negativeText("取消");
        builder.positiveText("解锁");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                openBuyCoins();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                // Only a positive balance below the cost is blocked here, as in the other paid
                // dialogs.
                if(points > 0 && points < cost) {
                    AppHelper.showMessageDialog(getResources().getString(R.string.s_your_need_more_money), "", false, getActivity());
                    return;
                }
                unlockScene(lockedScenes);
            }
        });
        if(openPurchase)
            builder.neutralText("购买金币");
        builder.cancelable(true);
        builder.build().show();
    }

    public void showQuestAchievedDialog(String title, String msg1, String msg2, String msg3, DialogInterface.OnDismissListener listener) {
        // The dialog is built on the application's current activity, not on this fragment's, and
        // is skipped when there is none.
        if(CiDaoApplication.getCurrentActivity() == null)
            return;
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_quest_achieved_new);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView metalTextView = (TextView) dialog.findViewById(R.id.metalTextView);
        TextView coinTextView = (TextView) dialog.findViewById(R.id.coinTextView);
        TextView packageTextView = (TextView) dialog.findViewById(R.id.packageTextView);
        ViewGroup packageViewGroup = (ViewGroup) dialog.findViewById(R.id.packageViewGroup);
        ViewGroup metalViewGroup = (ViewGroup) dialog.findViewById(R.id.metalViewGroup);
        coinTextView.setText(msg1);
        // An empty package line hides its row. The medal row is hidden the same way, and its text
        // drops the medal word before display.
        if(!TextUtils.isEmpty(msg3)) {
            packageViewGroup.setVisibility(View.VISIBLE);
            packageTextView.setText(msg3);
        } else {
            packageViewGroup.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(msg2)) {
            metalViewGroup.setVisibility(View.VISIBLE);
            metalTextView.setText(msg2.replace("勋章", ""));
        } else {
            metalViewGroup.setVisibility(View.GONE);
        }
        ((FrameLayout) dialog.findViewById(R.id.okButtonFrame)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(listener);
        // The dialog cannot be cancelled; only the OK frame closes it, and that then runs the
        // caller's dismiss listener.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showDebugQuestion(final int position, final int stepItemIdx) {
        if(!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        Quest quest = questPresenter.getQuestList().get(position);
        if(quest == null)
            return;

        // The positive button opens the typed page as a normal page. The negative one opens it as
        // a page-submit page, with "read_answer" or "none" taken from the recording checkbox.
        new MaterialDialog.Builder(getContext())
                .title("调试试题")
                .positiveText("测试")
                .negativeText("句型练习")
                .alwaysCallInputCallback()
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input("question_page_id", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull final MaterialDialog dialog, CharSequence input) {
                        // The input callback enables or disables only the negative button, so an
                        // empty entry cannot start the page-submit path.
                        if(TextUtils.isEmpty(input)) {
                            dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(false);
                        }
                        else {
                            dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(true);
                        }
                    }
                })
                .checkBoxPrompt("开启录音", true, null)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        String input = dialog.getInputEditText().getText().toString();
                        QuestionPageTask task = new QuestionPageTask();
                        task.pageId = Integer.parseInt(input);
                        task.pageType = "normal";
                        task.toolbarTitle = input;
                        task.position = position;
                        task.stepItemIdx = stepItemIdx;
                        task.execute(new String[0]);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        String input = dialog.getInputEditText().getText().toString();
                        if(!TextUtils.isEmpty(input)) {
                            QuestionPageTask task = new QuestionPageTask();
                            task.pageId = Integer.parseInt(input);
                            task.pageType = "page_submit";
                            task.submitRequire = dialog.isPromptCheckBoxChecked() ? "read_answer" : "none";
                            task.toolbarTitle = input;
                            task.position = position;
                            task.stepItemIdx = stepItemIdx;
                            task.execute(new String[0]);
                        }
                    }
                })
                .show();
    }

    private void showHandwritingFeedback(int questId, int kanaId) {
        // The first argument is the list position and the second the step index, despite their
        // names. Hiragana is pre-filled only when the step is already in state 3.
        Quest quest = questPresenter.getQuestList().get(questId);
        if(quest == null)
            return;
        ArrayList<String> stringArrayList = quest.getKanaKeys(kanaId);
        if(stringArrayList == null || stringArrayList.isEmpty())
            return;
        ArrayList<KanaDictionary.KanaEntry> kanaEntries = KanaDictionary.getInstance().findKanas(stringArrayList);
        boolean fillHiragana = quest.getStepItemState(kanaId) == 3;
        // Keys with no matching dictionary entries open nothing.
        if(kanaEntries == null || kanaEntries.isEmpty())
            return;
        VoicePracticeDialog voicePracticeDialog = new VoicePracticeDialog(getActivity(), kanaEntries, fillHiragana);
        voicePracticeDialog.setQuestInfo(questId, quest.getQuestId(), quest.getDayCount(), kanaId);
        voicePracticeDialog.show();
    }

    //************************************************* 打卡 ***********************************
    private void punchCard(int position, int stepItemIdx) {
        // If today's check-in is already recorded, the step is marked at once without the network.
        if(PresenterHolder.getPresenter().isDailyCheckToday()) {
            EventBus.getDefault().post(new EventModels.ItemPosition(position, stepItemIdx));
            return;
        }
        if(!AppHelper.isNetworkAvailable(getActivity())) {
            AppHelper.showMessageDialog("需要联网才可打卡", "", false, getActivity());
            return;
        }
        // Otherwise the check-in event is posted and the step is marked right away, without
        // waiting for the check-in to finish.
        EventBus.getDefault().post(new EventModels.PunchCardEvent());
        EventBus.getDefault().post(new EventModels.ItemPosition(position, stepItemIdx));
    }

    public void onEvent(EventModels.TapMarker tapMarker) {
        // A tap marker reloads every row, like onResume.
        questAdapter.reloadAll();
    }

    public void onEvent(EventModels.FooterMarker refreshMarker) {
        questAdapter.refresh();
    }

    public void onEvent(EventModels.SceneIndexHolder request) {
        // Scene unlock requests from the list go through the same guarded cost dialog.
        showUnlockSceneDialog(request.sceneIndex);
    }

    //获得解锁的场景，对可见的场景做动画
    public void onEvent(EventModels.SceneList sceneList) {
        ArrayList<Integer> scenes = sceneList.scenes;
        SceneProgress sceneProgress = StudyHolder.studyProgress;

        // Without scene data nothing is animated, only logged.
        if(sceneProgress == null || sceneProgress.getSceneCount() == 0) {
            AppUtil.logDebug("场景信息错误");
            return;
        }

        //得到第一个和最后一个能够见到的场景
        int firstShowIndex = 0, lastShowIndex = 0, itemPosition = 0;
        // Layout-manager positions are shifted by getMissionSectionEnd() + 1 so they count from the
        // first scene row.
        itemPosition = layoutManager.findFirstVisibleItemPosition();
        firstShowIndex = itemPosition - (questAdapter.getMissionSectionEnd() + 1);
        itemPosition = layoutManager.findLastVisibleItemPosition();
        lastShowIndex = itemPosition - (questAdapter.getMissionSectionEnd() + 1);


        // Maps each unlocked scene to a display row: the state index is scene+1, rows hold 5
        // states, and a row covers 3 display rows. Example: scene 6 gives state 7, row 1, column
        // 2, left part ceil(3/2)=2, and display row 3+2-1=4, which is marked only if it lies in
        // the visible range.
        for(int i: scenes) {
            int state_index = i + 1;
            int row_col_count = 5;
            int row_idx = state_index / row_col_count;
            int col_idx = state_index % row_col_count;
            int left_col_pos = 0;
            if (col_idx != 0)
            {
                left_col_pos = (int)Math.ceil( ((double) col_idx + 1.0) / 2.0 );
            }
            int t_col_start = row_idx*3 + left_col_pos;
            if(t_col_start-1 >= firstShowIndex && t_col_start-1 <= lastShowIndex) {
                questAdapter.markAnimated(i);
            }
        }

        // The whole list is redrawn so the marked scenes can play their animation.
        questAdapter.notifyDataSetChanged();
    }

    public void onEvent(EventModels.ZoomMarker zoomMarker) {
        if(questAdapter != null)
            questAdapter.onSettingsChanged();
    }

    public void onEvent(EventModels.ItemPosition item) {
        int position = item.position;
        int itemIndex = item.itemIndex;
        // Moves a step from state 1 to 2. Steps in other states keep their state but are still
        // redrawn. There is no bounds check on the position.
        Quest quest = questPresenter.getQuestList().get(position);
        if(quest.getStepItemState(itemIndex) == 1) {
            quest.setStepItemState(itemIndex, 2);
        }
        refreshStepItem(position, itemIndex);
    }

    public void onEvent(EventModels.PositionIndexB positionItem) {
        // Only redraws the step; no state changes.
        refreshStepItem(positionItem.position, positionItem.index);
    }

    public void onEvent(EventModels.PositionIndexC positionItem) {
        int position = positionItem.position;
        int itemIndex = positionItem.index;
        Quest quest = questPresenter.getQuestList().get(position);
        // The state must become 2 before startStepComplete, because StepCompleteTask calls the
        // server only for state 2. A step already in state 2 or 3 is just redrawn.
        if(quest.getStepItemState(itemIndex) == 1) {
            quest.setStepItemState(itemIndex, 2);
            startStepComplete(positionItem.position, itemIndex);
        }
        refreshStepItem(position, itemIndex);
    }

    public void onEvent(EventModels.PositionPair positionPair) {
        int position = positionPair.position;
        Quest quest = questPresenter.getQuestList().get(position);

        int questStep = quest.getStepItemType(positionPair.index);
        // A talk room step (type 20) goes straight to StepCompleteTask. In any state other than 2
        // that task succeeds without the server and sets state 3.
        if(questStep == 20) {
            startStepComplete(position, positionPair.index);
        } else {
            // Other steps first let the quest recompute its states, then follow the same
            // 1-to-2-and-submit path as PositionIndexC.
            quest.refreshState();
            int tempOpenNextIndex = positionPair.index;
            if(quest.getStepItemState(tempOpenNextIndex) == 1) {
                quest.setStepItemState(tempOpenNextIndex, 2);
                startStepComplete(position, tempOpenNextIndex);
            }
            refreshStepItem(position, tempOpenNextIndex);
        }
    }

    public void onEvent(EventModels.PositionType actionTypeEvent) {
        // Header control taps arrive here with their action code.
        dispatchActionType(actionTypeEvent.position, actionTypeEvent.type);
    }

    public void onEvent(EventModels.PositionIndex stepClickEvent) {
        // Step taps arrive here and are routed by step state.
        dispatchQuestAction(stepClickEvent.position, stepClickEvent.index);
    }


    /**
     * Base for the Integer-parameter tasks. It shows a non-cancelable progress dialog before the
     * work and dismisses it in onPostExecute, which each subclass here reaches through
     * super.onPostExecute. The dialog is bound to the fragment's activity when the task is built.
     */
    public class ProgressTask extends AsyncTask<Integer, String, Boolean> {

        private ProgressDialog progressDialog = null;

        public ProgressTask () {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);

        }

        @Override
        protected Boolean doInBackground(final Integer... params) {
            // Subclasses replace this default, which reports success without doing any work.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            AppUtil.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the main thread before doInBackground starts.
            if(progressDialog != null) {
                progressDialog.show();
            }
        }
    }

}
