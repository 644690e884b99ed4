/*
 * Drives the study home screen for the current notebook. It shows either how many words remain to
 * learn or how many words the user has picked, and it launches a recite session or a challenge
 * over the picked words. initState must run before initViews, because initViews fills the flag
 * lists that initState creates and reads pickMode to choose the layout. Question-type choices live
 * in two 0/1 flag lists, one for the kana notebook and one for every other notebook; kanaMode
 * decides which list the settings dialog, hasSelection and startChallenge read. EventBus events
 * switch the counter between its two layouts.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.event.EventModels;
import de.greenrobot.event.EventBus;
import app.network.AppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentBasement extends Fragment implements View.OnClickListener {
    /**
     * One 0/1 flag per general question type, indexed by dialog position. It holds six entries
     * after initDefaultSelections, matching the six names from getQuestionTypeNames.
     */
    private ArrayList<Integer> questionTypeFlags;
    /**
     * One 0/1 flag per kana question type. It holds two entries, matching the two kana names.
     */
    private ArrayList<Integer> kanaTypeFlags;

    ActionButton actionButton;
    /**
     * True while the remaining-word count layout should show; updateCountView sets it false once
     * any word has been picked.
     */
    boolean pickMode = true;
    /**
     * Set by updateKanaMode from the current notebook's file name.
     */
    boolean kanaMode = true;
    /**
     * Passed to the recite activity; the study setting dialog sets it only to 1 or 2.
     */
    int reciteRepeatTimes = 1;

    private LinearLayout firstLoginLayout;
    private LinearLayout loggedLayout;
    private FrameLayout calendarLayout;
    private TextView challengeSettingText;
    private TextView studySettingText;
    private Button challengeVirtualButton;
    private Button studyButton;
    private Button selectWordButton;

    private TextView wordNumberText;
    private TextView loggedWordNumberText;

    /**
     * The arguments bundle is empty; the fragment takes its state from StudyHolder instead.
     */
    public static FragmentBasement newInstance() {
        FragmentBasement fragment = new FragmentBasement();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * kanaMode is true only when the current notebook's base file name equals the one fixed kana
     * notebook name. Any other notebook uses the six general question types.
     */
    private void updateKanaMode() {
        String nowFile = StudyHolder.getNoteBook().GetBookName();
        if (!AppHelper.getFileBaseName(nowFile).equals("日语五十音")) {
            kanaMode = false;
        } else {
            kanaMode = true;
        }
    }

    /**
     * With stat true, the first-login layout shows the words not yet learned: for example, 120
     * words with 45 learned displays 75. With stat false, the logged layout shows the number of
     * picked words. In both cases a non-empty pick list then clears pickMode, so a later refresh
     * shows the picked count.
     */
    private void updateCountView(boolean stat) {
        String numberString;
        if (stat) {
            int nowReviewWordNum = StudyHolder.getNoteBook().WordNum() - StudyHolder.getNoteBook().LearnedWordNum();
            numberString = String.valueOf(nowReviewWordNum);
            wordNumberText.setText(numberString);

            firstLoginLayout.setVisibility(View.VISIBLE);
            loggedLayout.setVisibility(View.GONE);
        } else {
            firstLoginLayout.setVisibility(View.GONE);
            loggedLayout.setVisibility(View.VISIBLE);
            numberString = String.valueOf(StudyHolder.studyProgress.pickedWords.size());
            loggedWordNumberText.setText(numberString);
        }
        if (StudyHolder.studyProgress.pickedWords.size() != 0) {
            pickMode = false;
        }
    }

    /**
     * The floating action button starts invisible, and only its scale animations are set here. The
     * method needs views to exist before updateCountView runs and flag lists to exist before
     * initDefaultSelections runs.
     */
    private void initViews(View view) {
        firstLoginLayout = view.findViewById(R.id.first_login);
        loggedLayout = view.findViewById(R.id.logged_layout);
        calendarLayout = view.findViewById(R.id.inner_calender_Layout);
        challengeSettingText = view.findViewById(R.id.challenge_setting);
        studySettingText = view.findViewById(R.id.study_setting);
        challengeVirtualButton = view.findViewById(R.id.challenge_virtual_button);
        studyButton = view.findViewById(R.id.study_button);
        selectWordButton = view.findViewById(R.id.select_word);
        wordNumberText = view.findViewById(R.id.word_number);
        loggedWordNumberText = view.findViewById(R.id.logged_word_number);
        actionButton = view.findViewById(R.id.basementActionButton);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility(View.INVISIBLE);
        actionButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
        actionButton.setShowAnimation(ActionButton.Animations.SCALE_UP);

        selectWordButton.setOnClickListener(this);
        challengeSettingText.setOnClickListener(this);
        studySettingText.setOnClickListener(this);
        challengeVirtualButton.setOnClickListener(this);
        studyButton.setOnClickListener(this);
        calendarLayout.setOnClickListener(this);

        // Chooses the layout from pickMode as set by initState.
        updateCountView(pickMode);

        // This appends to the lists, so it relies on initState having just replaced them with
        // empty lists. Otherwise the lists would grow past the dialog's item count.
        initDefaultSelections();
    }

    /**
     * Resets per-view state. pickMode starts true only when no words are picked, and kanaMode is
     * then recomputed from the notebook.
     */
    private void initState(){
        pickMode = StudyHolder.studyProgress.pickedWords.size() == 0;
        kanaMode = true;
        reciteRepeatTimes = 1;
        questionTypeFlags = new ArrayList<>();
        kanaTypeFlags = new ArrayList<>();
        updateKanaMode();
    }

    /**
     * Does nothing when no words are picked. Otherwise it restarts the notebook's display list,
     * applies a selection, then narrows the list to the picked words. Only if something remains
     * does it update the notebook, mark progress as modified and launch the recite activity with
     * request code 2 and the repeat count; an empty result shows a toast instead.
     */
    public void startStudy(){
        if( StudyHolder.studyProgress.pickedWords.size() == 0 ) return;
        NoteBook book = StudyHolder.getNoteBook();
        // toArray fills this exactly sized array with the picked words, which serve as the filter.
        String[] filter = new String[ StudyHolder.studyProgress.pickedWords.size() ];
        filter = StudyHolder.studyProgress.pickedWords.toArray(filter);


        book.RestartShowEnd();
        book.SelectString(10,"C",false);
        book.ListPicker(filter,true);
        // A ShowSize of zero after filtering means no picked word is left to study, so nothing is
        // launched.
        if( StudyHolder.getNoteBook().ShowSize() != 0){
            book.AllTmpToRockAndUpdateModifiedTime();
            int color = AppUtil.getDailyColorRes();
            StudyHolder.studyProgress.modified = true;
            Intent intent = new Intent(getActivity(),ActivityRecite.class);
            intent.putExtra("com.bradedex.zzplay.VAL_LESSON", 0);
            intent.putExtra("com.bradedex.zzplay.VAL_SCENE_IDX", 0);
            intent.putExtra("com.bradedex.zzplay.VAL_WORDS_MODE", 2);
            intent.putExtra("com.bradedex.zzplay.VAL_COLOR", color);
            intent.putExtra("com.bradedex.zzplay.VAL_RECITE_REPEAT_TIMES", reciteRepeatTimes);
            startActivityForResult(intent, 2);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            Analytics.getInstance().logEvent("ztk_basement_learn");
        } else {
            AppUtil.showToast("无单词可用");
        }
    }

    /**
     * Uses the same word setup as startStudy, with extra steps first. It requires at least one
     * enabled question type for the current mode, turns the enabled dialog positions into method
     * ids and logs them. It then launches the challenge activity with that id list.
     */
    private void startChallenge(){
        if( StudyHolder.studyProgress.pickedWords.size() == 0 ) return;
        if( hasSelection() == false) {
            AppUtil.showToast("至少要选择一种题型");
            return;
        }

        // map selected dialog positions to challenge method ids
        ArrayList<Integer> selections = new ArrayList<>();
        // Kana positions map straight to ids: position 0 to 0 and position 1 to 1.
        if(kanaMode) {
            for (int i = 0; i < kanaTypeFlags.size(); ++i) {
                if (kanaTypeFlags.get(i) > 0) {
                    switch (i) {
                        case 0:
                            selections.add(0);  // kana dictation
                            break;
                        case 1:
                            selections.add(1);  // romaji input
                            break;
                    }
                }
            }
        }else {
            // General positions shift by one after the first: position 0 maps to id 0, position 1
            // to 2, and so on up to position 5 to 6. Id 1 is therefore produced only in kana mode.
            for (int i = 0; i < questionTypeFlags.size(); ++i) {
                if (questionTypeFlags.get(i) > 0) {
                    switch (i) {
                        case 0:
                            selections.add(0);  // input method dictation
                            break;

                        case 1:
                            selections.add(2);  // input method writing
                            break;
                        case 2:
                            selections.add(3);  // word multiple choice
                            break;
                        case 3:
                            selections.add(4);  // sentence multiple choice
                            break;
                        case 4:
                            selections.add(5);  // voiced sentence assembly
                            break;
                        case 5:
                            selections.add(6);  // silent sentence assembly
                            break;
                    }
                }
            }
        }

        // Removes duplicate ids and sorts them in ascending order, so the list and the analytics
        // label always come out in a fixed order.
        Set set = new HashSet(selections);
        selections = new ArrayList<>();
        selections.addAll(set);
        Collections.sort(selections);

        // The label is the mode digit followed by the ids. The general defaults (positions 0, 1,
        // 2) give ids 0, 2, 3 and the label 0023; both kana types give 101.
        String setting = kanaMode ? "1" : "0";
        for (int i=0; i<selections.size(); ++i){
            setting = setting  + selections.get(i).toString();
        }
        Analytics.getInstance().logEventWithLabel("ztk_basement_challenge_setting", setting);
        Analytics.getInstance().logEvent("ztk_basement_challenge");

        String[] filter = new String[ StudyHolder.studyProgress.pickedWords.size() ];
        filter = StudyHolder.studyProgress.pickedWords.toArray(filter);

        NoteBook book = StudyHolder.getNoteBook();
        book.RestartShowEnd();
        book.SelectString(10,"C",false);
        book.ListPicker(filter,true);
        if( StudyHolder.getNoteBook().ShowSize() != 0){
            book.AllTmpToRockAndUpdateModifiedTime();
            StudyHolder.studyProgress.modified = true;
            int color = AppUtil.getDailyColorRes();
            Intent intent = new Intent(getActivity(),ActivityComplexChallenge.class );
            intent.putExtra("com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE", 2);
            intent.putExtra("com.bradedex.zzplay.VAL_LESSON", 0);
            intent.putExtra("com.bradedex.zzplay.VAL_SCENE_IDX", 0);
            intent.putExtra("com.bradedex.zzplay.VAL_COLOR", color);
            intent.putExtra("com.bradedex.zzplay.VAL_WORDS_MODE", 2);
            intent.putExtra("com.bradedex.zzplay.VAL_REQUIRE_CHALLENGE_CONFIG", "keyboard|always_challenge_succ");
            intent.putIntegerArrayListExtra("com.bradedex.zzplay.VAL_METHOD_LIST", selections);
            startActivityForResult(intent, 2);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        } else {
            AppUtil.showToast("无单词可用");
        }
    }

    /**
     * Item order must match the flag list indices: six names for general notebooks and two for the
     * kana notebook.
     */
    private CharSequence[] getQuestionTypeNames() {
        if( kanaMode == false ){
            return new CharSequence[] {"输入法听写","输入法默写","单词四选一","例句四选一","有声例句拼接","无声例句拼接"};
        }
        return new CharSequence[] {"假名听写","罗马音输入"};
    }

    /**
     * Returns, in ascending order, the positions whose flag is 1 in the current mode's list; these
     * pre-check the dialog. For example, the general defaults give 0, 1, 2.
     */
    public Integer[] getSelectedPositions(){
        List<Integer> checked = new ArrayList<>();
        if( kanaMode == true ){
            for(int i=0; i<kanaTypeFlags.size(); ++i){
                if( 1 == kanaTypeFlags.get(i)){
                    checked.add(i);
                }
            }
        } else {
            for(int i=0; i<questionTypeFlags.size(); ++i){
                if( 1 == questionTypeFlags.get(i)){
                    checked.add(i);
                }
            }
        }

        Integer[] checkedArray = new Integer[checked.size()];
        for(int i=0; i< checked.size(); i++){
            checkedArray[i] = checked.get(i);
        }
        return checkedArray;
    }

    private void initDefaultSelections(){
        // the first three question types are enabled by default
        questionTypeFlags.add(1);
        questionTypeFlags.add(1);
        questionTypeFlags.add(1);
        questionTypeFlags.add(0);
        questionTypeFlags.add(0);
        questionTypeFlags.add(0);

        // Both kana types are also enabled by default.
        kanaTypeFlags.add(1);
        kanaTypeFlags.add(1);
    }

    /**
     * True when the current mode's list holds at least one 1; an empty list gives false.
     */
    private boolean hasSelection(){
        if(kanaMode) {
            for (int i = 0; i < kanaTypeFlags.size(); ++i) {
                if (1 == kanaTypeFlags.get(i)) {
                    return true;
                }
            }
            return false;
        }
        for(int i=0;i<questionTypeFlags.size();++i){
            if( 1 == questionTypeFlags.get(i)){
                return true;
            }
        }
        return false;
    }

    /**
     * Clears every kana flag, then sets the given positions. Each index must lie within the
     * two-entry list, or set throws.
     */
    private void setKanaSelections(Integer[] selections){
        for(int i=0; i<kanaTypeFlags.size(); ++i){
            kanaTypeFlags.set(i, 0);
        }
        for(int i=0;i<selections.length; ++i){
            kanaTypeFlags.set(selections[i], 1);
        }
    }

    /**
     * Works like setKanaSelections, but on the six general flags.
     */
    private void setDefaultSelections(Integer[] selections){
        for(int i=0; i<questionTypeFlags.size(); ++i){
            questionTypeFlags.set(i, 0);
        }


        for(int i=0;i<selections.length; ++i){
            questionTypeFlags.set(selections[i], 1);
        }
    }

    /**
     * The multi-choice callback accepts every toggle. The flags change only when the positive
     * button is pressed, which copies the dialog's selected indices into the current mode's list.
     * cancelable(false) stops back presses and outside touches from closing the dialog, so that
     * button is the only way out.
     */
    private void showChallengeSettingDialog() {
        Integer[] selectedPositions = getSelectedPositions();
        CharSequence[] items = getQuestionTypeNames();
        new MaterialDialog.Builder(getBasementActivity())
                .title("闯关题型设置")
                .items(items)
                .positiveText("确定")
                .itemsCallbackMultiChoice(selectedPositions,
                        new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] selections, CharSequence[] charSequences) {
                                return true;
                            }
                        })
                .alwaysCallMultiChoiceCallback()
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Integer[] which_list = dialog.getSelectedIndices();
                        if( kanaMode ){
                            setKanaSelections(which_list);
                        }else {
                            setDefaultSelections(which_list);
                        }
                        dialog.dismiss();
                    }
                })
                .cancelable(false)
                .show();
    }

    private void showStudySettingDialog() {
        // Pre-checks item 0 for one pass and item 1 otherwise.
        int checkItem = reciteRepeatTimes == 1 ? 0 : 1;
        CharSequence[] items = new CharSequence[] {
                "学习一遍",
                "学习两遍"
        };
        new MaterialDialog.Builder(getBasementActivity())
                .title("学习强化设置")
                .items(items)
                .positiveText("确定")
                .itemsCallbackSingleChoice(checkItem, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Each tap updates reciteRepeatTimes at once, mapping item 0 to 1 and item
                        // 1 to 2. Returning true keeps the tapped item checked.
                        switch (which) {
                            case 0:
                                reciteRepeatTimes = 1;
                                break;
                            case 1:
                                reciteRepeatTimes = 2;
                                break;
                        }
                        return true;
                    }
                })
                .cancelable(false)
                .show();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basement, container, false);

        // When StudyHolder is idle, the bare layout is returned with no state, listeners or
        // EventBus subscription set up.
        if( StudyHolder.isIdle() ){  return view; }

        initState();

        initViews(view);

        // Registered last, so events arrive only once views and flags exist.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * Forces the layout that shows the picked count.
     */
    public void showLoggedCount() {
        pickMode = false;
        updateCountView(pickMode);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the onEvent handlers once the view is gone, because they touch its views.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.select_word:
            case R.id.inner_calender_Layout:
                // Both the select button and the calendar area start word picking in the host
                // activity.
                getBasementActivity().startPickWords();
                break;

            case R.id.challenge_setting:
                showChallengeSettingDialog();
                break;

            case R.id.study_setting:
                showStudySettingDialog();
                break;

            case R.id.challenge_virtual_button:
                // Marks a fixed element as seen before starting; the study button does the same
                // with its own id.
                QuestSyncPresenter.markElementSeen(2010);
                startChallenge();
                break;

            case R.id.study_button:
                QuestSyncPresenter.markElementSeen(2009);
                startStudy();
                break;
        }
    }
    /**
     * Returns to the remaining-count layout after re-reading the notebook name for kana mode.
     * updateCountView still clears pickMode again if any words are picked.
     */
    public void onEvent(EventModels.ReviewMarker event) {
        pickMode = true;
        updateKanaMode();
        updateCountView(pickMode);
    }

    /**
     * Throws ClassCastException unless getActivity() returns an ActivityBasement.
     */
    public ActivityBasement getBasementActivity(){
        return (ActivityBasement)getActivity();
    }

    /**
     * Switches to the layout that shows the picked count.
     */
    public void onEvent(EventModels.ClientMarker event) {
        showLoggedCount();
    }
}
