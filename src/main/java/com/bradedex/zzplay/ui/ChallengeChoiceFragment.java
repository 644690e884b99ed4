/*
 * A quiz fragment that shows one multiple-choice question at a time from the host activity's
 * MixRecite: up to four slots each show a notebook entry's explanation, and the user picks the one
 * matching the word that is played aloud. onCreateView binds the views and calls loadQuestion,
 * which fills the slots and enters the ready state. A tap or a keyboard letter highlights a slot
 * and may submit it. submitOrNext, reached from the space key, onShown or a WaitMarker event,
 * either submits the answer or removes the answered question and posts a SwipeMarker. The methods
 * share questionState, answerState, choiceSentenceIds and the current selection
 * (currentSentenceId, selectedIndex), so each click and submit checks the state before acting.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.keyboard.KeyboardControlListener;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.event.EventModels;

import app.player.VocabListHolder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

public class ChallengeChoiceFragment extends Fragment implements View.OnClickListener, KeyboardControlListener {
    private TextView answerStatView;
    protected TextView choiceLabel0;
    protected TextView choiceTextView0;
    protected TextView choiceLabel1;
    protected TextView choiceTextView1;
    protected TextView choiceLabel2;
    protected TextView choiceTextView2;
    protected TextView choiceLabel3;
    protected TextView choiceTextView3;
    protected ViewGroup sentenceChoiceGroup0;
    protected ViewGroup sentenceChoiceGroup1;
    protected ViewGroup sentenceChoiceGroup2;
    protected ViewGroup sentenceChoiceGroup3;
    protected View choiceLine0;
    protected View choiceLine1;
    protected View choiceLine2;
    protected View choiceLine3;
    protected View choiceLine4;
    protected ArrayList<ViewGroup> sentenceChoiceGroups;
    protected ArrayList<View> choiceLines;
    protected ArrayList<TextView> choiceLabels;
    protected ArrayList<TextView> choiceTexts;
    protected TextView resultTagView;
    protected View progressWidthView;
    protected View progressLineView;
    /**
     * Either QUESTION_READY while the user is choosing or QUESTION_RESULT after submitAnswer; both
     * the slot click handler and submitOrNext branch on it.
     */
    protected int questionState;
    private int choiceState;
    /**
     * 0 after loadQuestion, 1 for a right answer and 2 for a wrong one, as set by submitAnswer and
     * read by showResultTag, enterResultState and removeRightChoice.
     */
    private int answerState;
    /**
     * loadQuestion stores the kana part of the right entry's word here, and its kanji part in
     * currentSpelling; currentSpelling is the text that replaces the right slot's explanation once
     * it is revealed.
     */
    private String currentWord;
    private String currentSpelling;
    /**
     * The right entry's explanation; the click handler compares a tapped slot's explanation
     * against it, so any slot with equal text counts as the right one.
     */
    private String currentExplain;
    /**
     * Notebook index of the selected slot's entry, or -1 when nothing is selected.
     */
    private int currentSentenceId;
    /**
     * Notebook indices of the current options, where position i belongs to slot i and matches the
     * tag given to that slot's view group.
     */
    private int[] choiceSentenceIds = null;
    private int rightSentenceId;
    private String selectedText;
    /**
     * Slot index 0 to 3 of the current selection, or -1; onHidden reads it to click the same slot
     * again.
     */
    public int selectedIndex;
    protected ViewGroup mainColorGroup;
    protected TextView smallAboveTextView;
    protected ViewGroup listenButton;
    protected ViewGroup choiceGroup;
    private View errorLine2View;
    private View errorLine1;
    private View errorLine0;
    protected Button exitButton;
    protected TextView answerTextView;
    protected View extendView;
    private ViewGroup packmanContainer;
    private ImageView packmanTarget;
    private View heartGroup;
    private View scaleView;
    private ViewGroup progressGroup;

    /**
     * The arguments bundle is empty; all data comes from the host activity once the fragment is
     * attached.
     */
    public static ChallengeChoiceFragment newInstance() {
        ChallengeChoiceFragment fragment = new ChallengeChoiceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the host activity's recite field. onCreateView checks it for null before binding
     * anything.
     */
    public MixRecite getMixRecite(){
        return getChallengeActivity().recite;
    }

    /**
     * Assumes the host is an ActivityComplexChallenge; while detached, getActivity() returns null
     * and every caller that dereferences this result would fail.
     */
    public ActivityComplexChallenge getChallengeActivity(){
        return ((ActivityComplexChallenge) getActivity());
    }

    /**
     * Registration is paired with onStop, so onEvent(WaitMarker) is delivered only while the
     * fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Clicking the selected slot again takes the deselect branch of choiceClickListener, which
     * clears the selection. When selectedIndex is -1, no case matches and nothing happens.
     */
    @Override
    public void onHidden(){
        switch (selectedIndex){
            case 0:
                sentenceChoiceGroup0.callOnClick();
                break;
            case 1:
                sentenceChoiceGroup1.callOnClick();
                break;
            case 2:
                sentenceChoiceGroup2.callOnClick();
                break;
            case 3:
                sentenceChoiceGroup3.callOnClick();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // resetState calls into the activity, which is available here because onCreate runs after
        // the fragment is attached.
        resetState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears the selection fields before any view exists; clearSelection does the same later but
     * also restyles the slots.
     */
    private void resetState() {
        currentWord = "";
        currentSpelling = "";
        currentExplain = "";
        currentSentenceId = -1;
        selectedText = "";
        selectedIndex = -1;

        getChallengeActivity().onNextQuestion();
    }

    /**
     * When the recite is null, the bare layout is returned with no views bound, no question loaded
     * and no inputController set. Otherwise bindViews must run first, because loadQuestion uses
     * the view lists it builds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_choice, container, false);
        if (getMixRecite() == null) {
            return view;
        }

        bindViews(view);

        loadQuestion();

        getChallengeActivity().loadAlwaysCorrectPreference();
        // Registers this fragment as the target for the activity's keyboard input, i.e.
        // onLetterSelected.
        getChallengeActivity().inputController=this;

        return view;
    }

    @Override
    public void onLetterSelected(String letter) {
        if(letter.equals("1")||letter.equals("a")||letter.equals("A")){
            sentenceChoiceGroup0.callOnClick();
        }else if(letter.equals("2")||letter.equals("b")||letter.equals("B")){
            sentenceChoiceGroup1.callOnClick();
        }else if(letter.equals("3")||letter.equals("c")||letter.equals("C")){
            sentenceChoiceGroup2.callOnClick();
        }else if(letter.equals("4")||letter.equals("d")||letter.equals("D")){
            sentenceChoiceGroup3.callOnClick();
        }else if(letter.equals(" ")){
            submitOrNext();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.heartGroup:
                getChallengeActivity().addHeart();
                break;
            case R.id.mainColorGroup:
            case R.id.listenButton:
                playRightWord();
                break;
            case R.id.exit_button:
                showExitDialog();
                break;
            default:
                break;

        }
    }

    /**
     * Handles taps on the four slot groups. It does nothing for a group without a tag, for a tag
     * outside the current choice array, or while a result is shown. Otherwise it either toggles
     * the selection off or selects the slot and checks it.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewGroup viewGroup = (ViewGroup) view;
            if (viewGroup.getTag() == null) {
                return;
            }

            // The tag is the slot index that loadQuestion set.
            int tag = (int) viewGroup.getTag();

            if (tag < 0 || tag >= choiceSentenceIds.length) {
                return;
            }

            if(questionState==QUESTION_RESULT){
                // click when in question result state
                return;
            }

            int sentence_idx = choiceSentenceIds[tag];
            String word = StudyHolder.getNoteBook().ReadWord(sentence_idx);
            String word_explain = StudyHolder.getNoteBook().ReadDecryptExplain(sentence_idx);
            String spelling = AppUtil.getWordKanaPart(word);

            // Options whose explanation text equals the right one are treated as the right slot.
            // For example, if slots 1 and 3 show the same text and slot 3 is right, tapping slot 1
            // selects and highlights slot 3.
            if (word_explain.equals(currentExplain)) {
                // select right answer
                tag = getMixRecite().GetRightIdxC();
                sentence_idx = choiceSentenceIds[tag];
                word = StudyHolder.getNoteBook().ReadWord(sentence_idx);
                word_explain = StudyHolder.getNoteBook().ReadDecryptExplain(sentence_idx);
                spelling = AppUtil.getWordKanaPart(word);
            }

            if(questionState==QUESTION_RESULT){
                // click when in question result state
                return;
            }

            // Tapping the slot that is already selected clears the selection; tapping any other
            // slot moves the highlight there, records it and runs checkSelectedAnswer.
            if (sentence_idx == currentSentenceId) {
                clearSelection();
                getChallengeActivity().onNextQuestion();
            } else {
                highlightChoice(tag);
                selectedText = spelling;
                currentSentenceId = sentence_idx;
                selectedIndex = tag;
                checkSelectedAnswer();
            }

            onSelectionChanged();
        }
    };

    private void onSelectionChanged() {

    }

    @Override
    public void onShown() {
        submitOrNext();
    }

    /**
     * EventBus of this generation calls methods named onEvent whose parameter type matches the
     * posted event, on the posting thread by default.
     */
    public void onEvent(EventModels.WaitMarker wm) {
        submitOrNext();
    }

    /**
     * In the ready state this submits the current selection, which may be none; in the result
     * state it removes the answered question. There is no other state.
     */
    public void submitOrNext() {
        if (questionState == QUESTION_READY) {
            submitAnswer();
        } else if (questionState == QUESTION_RESULT) {
            removeRightChoice();
        }
    }

    protected void hideExplanation() {
        getChallengeActivity().hideExplanation();
    }

    /**
     * Builds the explanation panel for the right entry, whichever slot was picked. The
     * dictionary's basic text fills the two extra lines only when it splits into exactly two
     * lines: "a\nb" gives "a" and "b", while "a" or "a\nb\nc" leaves both empty.
     */
    private void showExplanationFor(boolean isRight) {
        hideExplanation();

        int sentenceIdx = rightSentenceId;
        String word = StudyHolder.getNoteBook().ReadWord(sentenceIdx);
        String explain = currentExplain;

        String verbData = getChallengeActivity().dict.GetExplainBasic(word);
        String[] vs;
        String cl1 = "",cl2 = "";
        vs = verbData.split("\n");
        if (verbData.length() > 0 && vs.length == 2) {
            cl1 = vs[0].trim();
            cl2 = vs[1].trim();
        }

        getChallengeActivity().showExplanation(isRight, null, word, explain, cl1, cl2);
    }

    /**
     * The notebook is written only when it reports a change, then the activity closes.
     */
    private void saveBookAndFinish() {
        // finish
        if (StudyHolder.getNoteBook().IfChanged()) {
            StudyHolder.getNoteBook().jBookSave();
        }

        getChallengeActivity().finishWithTransition();
    }

    /**
     * Screen width in pixels minus a horizontal margin of 136 dp, converted to pixels for the
     * current display.
     */
    private int computeChoiceWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screen_width = dm.widthPixels;
        float marginHorizontal = 136.0F;

        return screen_width - AppUtil.dpToPx(getChallengeActivity(), marginHorizontal);
    }


    /**
     * Hearts are not spent in always-challenge mode, and the count never drops below zero.
     */
    private void consumeHeart() {
        if (getChallengeActivity().isAlwaysChallenge()) {
            return;
        }

        if (getChallengeActivity().heartCount > 0) {
            getChallengeActivity().heartCount--;
            getChallengeActivity().refreshHeartViews();
        }
    }

    /**
     * Removes the current question from the recite, passing whether it was answered right. The
     * progress bar moves on a right answer or whenever the mode is not always-challenge, so a
     * wrong answer in always-challenge mode leaves it unchanged, except on the last question.
     */
    private void removeRightChoice() {
        boolean isChallengeSucceed;

        // remove the answered question
        int local_idx = getMixRecite().GetRightIdxC();
        isChallengeSucceed = (answerState == 1);
        getMixRecite().RemoveOneChoiceC(local_idx, isChallengeSucceed);

        boolean updateProgress = isChallengeSucceed || (!getChallengeActivity().isAlwaysChallenge());
        // While questions remain, the explanation is hidden here; after the last one it stays on
        // screen.
        if (getMixRecite().DataSize() != 0) {
            hideExplanation();
        } else {
            // the last question always updates the progress
            updateProgress = true;
        }
        if (updateProgress) {
            getChallengeActivity().updateProgressBar();
        }

        // update swipe view holder
        EventBus.getDefault().post(new EventModels.SwipeMarker());
    }

    /**
     * An index outside 0 to 3 changes nothing. Otherwise every other slot gets the default
     * selector background and text color, and the chosen slot gets the pressed color with
     * main-color text.
     */
    private void highlightChoice(int index) {
        if (index >= 0 && index < sentenceChoiceGroups.size()) {
            for (int iButton = 0; iButton < sentenceChoiceGroups.size(); iButton++) {
                if (iButton != index) {
                    AppUtil.setViewBackground(getActivity(), sentenceChoiceGroups.get(iButton), R.drawable.while_line_button_selector);
                    choiceLabels.get(iButton).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                    choiceTexts.get(iButton).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                }
            }

            sentenceChoiceGroups.get(index).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
            choiceLabels.get(index).setTextColor(getResources().getColor(R.color.zz_main_color));
            choiceTexts.get(index).setTextColor(getResources().getColor(R.color.zz_main_color));
        }
    }

    /**
     * Turns the right slot green and swaps its explanation for the kanji part in currentSpelling,
     * leaving the other slots as they are. The loop stops at whichever is shorter, the slot list
     * or the choice array.
     */
    private void markRightChoices() {
        for (int i = 0; i < sentenceChoiceGroups.size(); i++) {
            if (i >= choiceSentenceIds.length) {
                break;
            }

            if (choiceSentenceIds[i] == rightSentenceId) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                AppUtil.setTextLocaleSafe(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(currentSpelling);
            }
        }
    }

    /**
     * Keeps only the right slot visible, in green with its kanji text, and hides the rest.
     */
    private void showOnlyRightChoice() {
        int rightIdx = -1;
        for (int i = 0; i < sentenceChoiceGroups.size(); i++) {
            if (i >= choiceSentenceIds.length) {
                break;
            }

            if (choiceSentenceIds[i] == rightSentenceId) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                AppUtil.setTextLocaleSafe(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(currentSpelling);
                sentenceChoiceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                rightIdx = i;
            } else {
                sentenceChoiceGroups.get(i).setVisibility(View.INVISIBLE);
            }
        }

        // choiceLines holds choiceLine1 to choiceLine4, so the entries at rightIdx and rightIdx -
        // 1 are the two lines around that slot. For example, rightIdx 2 shows choiceLine3 and
        // choiceLine2. When no slot matches, rightIdx stays -1 and every line is hidden.
        for (int i = 0; i < choiceLines.size(); i++) {
            View line = choiceLines.get(i);
            if (i == rightIdx || i == rightIdx - 1) {
                line.setVisibility(View.VISIBLE);
            } else {
                line.setVisibility(View.INVISIBLE);
            }
        }

        // line0 and the seperator under button0, shoud just be only allow one is shown
        if (rightIdx == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Plays the question sentence only after the answer has been submitted.
     */
    private void playQuestionIfShown() {
        if (questionState == QUESTION_RESULT) {
            // after answer submit, the question is shown
            playQuestionSentence();
        }
    }

    private void playQuestionSentence() {
        String query_sentence = getMixRecite().GetQuestionSentenceC();
        VocabListHolder.getInstance().playOnce(query_sentence);
    }

    private void playRightWord() {
        // Plays the word of the right notebook entry through the shared vocabulary player;
        // loadQuestion calls this so that each question starts with audio.
        String word = StudyHolder.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxC());
        VocabListHolder.getInstance().playOnce(word);
    }

    /**
     * Runs only when the activity's isAnswerCorrect() is true; otherwise a selection waits for an
     * explicit submit. A right selection is revealed at once and submitted after 200 ms, while a
     * wrong one just triggers the activity's onNextQuestion.
     */
    private void checkSelectedAnswer() {
        if (getChallengeActivity().isAnswerCorrect()) {
            int idx = getMixRecite().GetRightIdxC();
            int sIdx = choiceSentenceIds[idx];
            if (currentSentenceId == sIdx) {
                // if selected answer is right, mark it and submit after a short delay
                markRightChoices();
                // Handler() uses the looper of the thread it is created on, here the thread that
                // handled the tap, so the delayed check runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A fragment left meanwhile has no challenge to submit to.
                        if (getActivity() == null) return;
                        // check again
                        int idx = getMixRecite().GetRightIdxC();
                        int sIdx = choiceSentenceIds[idx];
                        // Requiring the ready state prevents a second submit if space or onShown
                        // already submitted during the delay, and the index match cancels it if
                        // the user picked another slot meanwhile.
                        if (questionState == QUESTION_READY && currentSentenceId == sIdx) {
                            submitAnswer();
                        }

                    }
                }, 200);
            } else {
                getChallengeActivity().onNextQuestion();
            }
        }

    }

    /**
     * Loads the next question into the slots and returns to the ready state. It does nothing when
     * the recite has no data left, and finishes the activity when PrepareQuestion fails.
     */
    private void loadQuestion() {
        if (getMixRecite().DataSize() == 0) {
            return;
        }

        resultTagView.setVisibility(View.INVISIBLE);
        answerStatView.setVisibility(View.INVISIBLE);
        clearSelection();
        onSelectionChanged();

        NoteBook notebook = StudyHolder.getNoteBook();

        if (getMixRecite().PrepareQuestion() == false) {
            AppUtil.showToast("Init Choice Fail");
            this.getActivity().finish();
            return;
        }
        // Fetched only after PrepareQuestion succeeds, since the choices belong to the prepared
        // question.
        choiceSentenceIds = getMixRecite().GetSentenceChoicesC();

        int i = 0;
        // Fills slots up to the smaller of four and the number of choices, resetting colors,
        // showing each slot's explanation in the default locale and tagging the group with its
        // slot index.
        for (; i < sentenceChoiceGroups.size() && i < choiceSentenceIds.length; i++) {
            TextView choiceTextView = choiceTexts.get(i);
            TextView choiceLabelView = choiceLabels.get(i);
            ViewGroup sentenceGroup = sentenceChoiceGroups.get(i);
            choiceLabelView.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            choiceTextView.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            View choiceLine = choiceLines.get(i);

            int sentence_idx = choiceSentenceIds[i];
            String word = notebook.ReadWord(sentence_idx);
            String word_explain = notebook.ReadDecryptExplain(sentence_idx);

            AppUtil.setTextLocaleSafe(choiceTextView, Locale.getDefault());
            choiceTextView.setText(word_explain);

            sentenceGroup.setTag(i);
            sentenceGroup.setVisibility(View.VISIBLE);
            choiceLine.setVisibility(View.VISIBLE);
        }

        // Slots without a choice are hidden, but the lines in the same positions stay visible.
        for (; i < sentenceChoiceGroups.size(); i++) {
            ViewGroup sentenceGroup = sentenceChoiceGroups.get(i);
            View choiceLine = choiceLines.get(i);

            sentenceGroup.setVisibility(View.INVISIBLE);
            choiceLine.setVisibility(View.VISIBLE);
        }

        // With an empty choice array, every slot has just been hidden; the activity is told to
        // finish.
        if (choiceSentenceIds == null || choiceSentenceIds.length == 0) {
            AppUtil.showToast("fail to load choice");
            this.getActivity().finish();
            return;
        }

        // The right slot comes from GetRightIdxC; its word is split into the kana and kanji parts
        // that the reveal methods use later.
        int rightIdx = getMixRecite().GetRightIdxC();
        int sentence_idx = choiceSentenceIds[rightIdx];

        String word = notebook.ReadWord(sentence_idx);
        String spelling = AppUtil.getWordKanaPart(word);
        String ownWord = AppUtil.getWordKanjiPart(word);
        String word_explain = notebook.ReadDecryptExplain(sentence_idx);

        currentWord = spelling;
        currentSpelling = ownWord;
        currentExplain = word_explain;
        rightSentenceId = sentence_idx;

        setAnswerText("");

        playRightWord();

        answerState = 0;
        enterQuestionState();
    }

    /**
     * Text of the main answer display; loadQuestion and clearSelection set it to empty.
     */
    private void setAnswerText(String s) {
        answerTextView.setText(s);
    }

    /**
     * State 1 shows a fixed label and state 2 shows empty text. Any other state, including 0,
     * leaves the view as it is.
     */
    private void showResultTag(int state) {
        switch (state) {
            case 1:
                answerStatView.setVisibility(View.VISIBLE);

                String pack_right_word = "正确";

                answerStatView.setText(pack_right_word);

                break;
            case 2:
                answerStatView.setVisibility(View.VISIBLE);
                String wrong_word = "";
                answerStatView.setText(wrong_word);

                break;
            default:
                break;
        }
    }

    /**
     * Reveals the result across all slots. The right slot turns green with its kanji text and gets
     * the pressed background only if it was selected; a wrong selected slot shows its own kanji
     * part on a pressed background, and unselected wrong slots are hidden.
     */
    private void showAnswerResult() {
        for (int i = 0; i < sentenceChoiceGroups.size(); i++) {
            if (i >= choiceSentenceIds.length) {
                break;
            }

            if (choiceSentenceIds[i] == rightSentenceId) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                AppUtil.setTextLocaleSafe(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(currentSpelling);
                if (i == selectedIndex) {
                    sentenceChoiceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                } else {
                    AppUtil.setViewBackground(getActivity(), sentenceChoiceGroups.get(i), R.drawable.while_line_button_selector);
                }

            } else {
                if (i == selectedIndex) {
                    int curIdx = choiceSentenceIds[i];
                    String word = StudyHolder.getNoteBook().ReadWord(curIdx);
                    String ownWord = AppUtil.getWordKanjiPart(word);
                    AppUtil.setTextLocaleSafe(choiceTexts.get(i), Locale.JAPANESE);
                    choiceTexts.get(i).setText(ownWord);
                    sentenceChoiceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                } else {
                    sentenceChoiceGroups.get(i).setVisibility(View.INVISIBLE);
                }
            }

            // Applied after the branches above, so a selected right slot ends up in the main
            // color, not green.
            if (selectedIndex == i) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
            }
        }

        // Shows the lines around the selected slot, as in showOnlyRightChoice. With no selection,
        // selectedIndex - 1 is -2 and every line is hidden.
        for (int i = 0; i < choiceLines.size(); i++) {
            View line = choiceLines.get(i);
            if (i == selectedIndex || i == selectedIndex - 1) {
                line.setVisibility(View.VISIBLE);
            } else {
                line.setVisibility(View.INVISIBLE);
            }
        }

        // line0 and the seperator under button0, shoud just be only allow one is shown
        if (selectedIndex == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    private void onResultShown() {
    }

    /**
     * Compares the selected notebook index with the right one taken directly from the recite. No
     * selection (-1) counts as wrong, which spends a heart and tells the activity to show the
     * explanation.
     */
    private void submitAnswer() {
        int rightNbkIdx = getMixRecite().GetRightNoteBookIdxC();

        if (currentSentenceId == rightNbkIdx) {
            getChallengeActivity().explainShown = false;
            answerState = 1;
            getChallengeActivity().onCorrectProgress();
        }else{
            getChallengeActivity().explainShown = true;
            consumeHeart();
            answerState = 2;
        }

        if (answerState == 1) {
            String currentEngWord = AppUtil.getWordKanjiPart(StudyHolder.getNoteBook().ReadWord(currentSentenceId));

            String word_explain = StudyHolder.getNoteBook().ReadDecryptExplain(currentSentenceId);
        }

        // The result tag is set before enterResultState, so it is already in place when the
        // explanation panel appears.
        showResultTag(answerState);

        enterResultState();

        // The error is recorded under the right entry's word, not the one picked, together with
        // the current question type.
        if (answerState != 1) {
            String word = StudyHolder.getNoteBook().ReadWord(rightNbkIdx);
            StudyHolder.studyProgress.recordWordError(word, getMixRecite().CurrentQuestionType());
        }

        // Posts the outcome as a RightFlag event.
        EventBus.getDefault().post(new EventModels.RightFlag(answerState == 1));
    }

    /**
     * Finds every view, wires the click listeners and builds the indexed lists that the other
     * methods walk by slot number. It must run before loadQuestion.
     */
    private void bindViews(View view) {
        answerTextView = (TextView) view.findViewById(R.id.answerTextView);
        smallAboveTextView = (TextView) view.findViewById(R.id.smallAboveTextView);
        smallAboveTextView.setVisibility(View.INVISIBLE);

        listenButton = (ViewGroup) view.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);
        choiceGroup = (ViewGroup) view.findViewById(R.id.choiceGroup);
        errorLine2View = view.findViewById(R.id.errorLine2);
        errorLine1 = view.findViewById(R.id.errorLine1);
        errorLine0 = view.findViewById(R.id.errorLine0);

        exitButton = (Button) view.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        extendView = view.findViewById(R.id.extendView);
        resultTagView = (TextView) view.findViewById(R.id.resultTagTextView);
        answerStatView = (TextView) view.findViewById(R.id.answerStatTextView);
        packmanTarget = (ImageView) view.findViewById(R.id.packmanTarget);
        heartGroup = view.findViewById(R.id.heartGroup);
        packmanContainer = (ViewGroup) view.findViewById(R.id.packmanContainer);
        scaleView = view.findViewById(R.id.scaleView);
        progressGroup = (ViewGroup) view.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);
        mainColorGroup = (ViewGroup) view.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        choiceLine0 = view.findViewById(R.id.choiceLine0);
        choiceLine1 = view.findViewById(R.id.choiceLine1);
        choiceLine2 = view.findViewById(R.id.choiceLine2);
        choiceLine3 = view.findViewById(R.id.choiceLine3);
        choiceLine4 = view.findViewById(R.id.choiceLine4);
        // choiceLine0 is kept out of this list; the reveal methods set its visibility separately,
        // only when slot 0 is the one kept.
        choiceLines = new ArrayList<View>();
        choiceLines.add(choiceLine1);
        choiceLines.add(choiceLine2);
        choiceLines.add(choiceLine3);
        choiceLines.add(choiceLine4);

        choiceLabel0 = (TextView) view.findViewById(R.id.choiceLabel0);
        choiceLabel1 = (TextView) view.findViewById(R.id.choiceLabel1);
        choiceLabel2 = (TextView) view.findViewById(R.id.choiceLabel2);
        choiceLabel3 = (TextView) view.findViewById(R.id.choiceLabel3);
        choiceLabels = new ArrayList<TextView>();
        choiceLabels.add(choiceLabel0);
        choiceLabels.add(choiceLabel1);
        choiceLabels.add(choiceLabel2);
        choiceLabels.add(choiceLabel3);

        choiceTextView0 = (TextView) view.findViewById(R.id.choiceTextView0);
        choiceTextView1 = (TextView) view.findViewById(R.id.choiceTextView1);
        choiceTextView2 = (TextView) view.findViewById(R.id.choiceTextView2);
        choiceTextView3 = (TextView) view.findViewById(R.id.choiceTextView3);
        choiceTexts = new ArrayList<TextView>();
        choiceTexts.add(choiceTextView0);
        choiceTexts.add(choiceTextView1);
        choiceTexts.add(choiceTextView2);
        choiceTexts.add(choiceTextView3);

        sentenceChoiceGroup0 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup0);
        sentenceChoiceGroup1 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup1);
        sentenceChoiceGroup2 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup2);
        sentenceChoiceGroup3 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup3);
        sentenceChoiceGroups = new ArrayList<ViewGroup>();
        sentenceChoiceGroups.add(sentenceChoiceGroup0);
        sentenceChoiceGroups.add(sentenceChoiceGroup1);
        sentenceChoiceGroups.add(sentenceChoiceGroup2);
        sentenceChoiceGroups.add(sentenceChoiceGroup3);

        for (int i = 0; i < sentenceChoiceGroups.size(); i++) {
            sentenceChoiceGroups.get(i).setOnClickListener(choiceClickListener);
        }

        progressLineView = view.findViewById(R.id.progressLineView);
        progressWidthView = view.findViewById(R.id.progressWidthView);

        // themeColor is passed to getColor, so it holds a color resource id; 0 means no override,
        // and the layout colors stay.
        if (getChallengeActivity().themeColor != 0) {
            extendView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            heartGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            packmanContainer.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            scaleView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
        }
    }

    /**
     * The view becomes invisible at once, then a 175 ms fade from full to zero opacity is started
     * on it; fillAfter is false, so no alpha is kept after the animation ends.
     */
    private void fadeOutView(View view) {
        view.setVisibility(View.INVISIBLE);
        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(175);
        alphaAnimation.setFillAfter(false);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * The state is switched first, so slot taps and the delayed auto-submit see the result state
     * from here on. The success sound plays only for right answers and only when voice effects are
     * on.
     */
    private void enterResultState() {
        this.questionState = QUESTION_RESULT;
        choiceGroup.setVisibility(View.GONE);

        onResultShown();

        boolean isRightAnswer = (answerState == 1);
        showExplanationFor(isRightAnswer);

        if (!AppPreferences.isCloseVoiceEffect() && answerState == 1) {
            LibraryHolder.getLibrary().playTag(1);
        }

        getChallengeActivity().setFabIcon(2);
    }

    /**
     * Values of questionState; loadQuestion and submitAnswer switch between them through
     * enterQuestionState and enterResultState.
     */
    private final static int QUESTION_READY = 0;
    private final static int QUESTION_RESULT = 1;

    /**
     * Hides the three error lines and shows the choices again for a new question.
     */
    private void enterQuestionState() {
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2View.setVisibility(View.GONE);
        this.questionState = QUESTION_READY;
        choiceGroup.setVisibility(View.VISIBLE);

        getChallengeActivity().setFabIcon(0);
    }

    /**
     * Resets the selection fields, the answer text and every slot's background and text color.
     * Slot visibility and text are left for loadQuestion to set.
     */
    private void clearSelection() {
        currentSentenceId = -1;
        selectedText = "";
        selectedIndex = -1;
        setAnswerText("");// clear main display

        for (int i = 0; i < sentenceChoiceGroups.size(); i++) {
            AppUtil.setViewBackground(getActivity(), sentenceChoiceGroups.get(i), R.drawable.while_line_button_selector);
            choiceLabels.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            choiceTexts.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
        }
    }

    /**
     * The negative button logs the abort statistics and then saves and finishes; the positive
     * button and a cancel both just close the dialog.
     */
    public void showExitDialog() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.content("结束闯关");
        dialogBuilder.negativeText("结束").positiveText("继续");

        dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                Analytics.getInstance().trackLesson("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonIdx);
                // Aborts with no hearts left and aborts with hearts remaining are logged under
                // different question-type events.
                if (getChallengeActivity().heartCount == 0) {
                    Analytics.getInstance().logEvent("z2_challenge_abort_no_heart");
                    Analytics.getInstance().trackTagType("z2_challenge_abort_no_heart_qtype", getMixRecite().CurrentQuestionType());
                } else {
                    Analytics.getInstance().trackTagType("z2_challenge_abort_has_heart_qtype", getMixRecite().CurrentQuestionType());
                }
                Analytics.getInstance().logEvent("z1_challenge_abort");
                // The timer is stopped before the elapsed seconds are read and logged.
                Analytics.getInstance().stopTimer();
                Analytics.getInstance().logEventWithTime("z1_challenge_abort_time_cost", Analytics.getInstance().getElapsedSeconds());
                Analytics.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);
                // The percentage uses the questions already done, truncated: 3 remaining of 10
                // gives 70. If totalQuestions is 0, the cast gives Integer.MIN_VALUE, or 0 when
                // DataSize() is 0 too.
                int percentUnit = (int) ((getChallengeActivity().totalQuestions - getMixRecite().DataSize()) * 1.0f / getChallengeActivity().totalQuestions * 100.0f);
                Analytics.getInstance().trackPassedPercent("z1_challenge_abort_passed_percentage", percentUnit);

                // Runs after all analytics calls, since finishing closes the activity that the
                // calls above read from.
                saveBookAndFinish();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        dialogBuilder.cancelable(true);
        dialogBuilder.build().show();
    }
}
