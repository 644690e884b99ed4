/*
 * Runs one sentence-building question inside the host challenge activity. The question's word
 * pieces are placed on up to eight card buttons. Each tap adds or removes a piece index in
 * selectedIndexes, and the joined text is shown as the user's sentence, with furigana where it can
 * be built. Every selection change rebuilds the raw answer and the display text together, and a
 * complete match is submitted by itself after a short delay. Submitting checks the answer with
 * MixRecite, locks the question, updates hearts or error records and asks the activity to show the
 * explanation; the next submit action then moves MixRecite on.
 */
package com.bradedex.zzplay.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import androidx.core.view.ViewCompat;

import app.player.VocabListHolder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.ExpEncodeHolder;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.keyboard.KeyboardControlListener;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaSegment;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.furigana.SentenceFuriganaView;
import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Handles the exit, clear and listen controls, and as a KeyboardControlListener it lets the
 * activity drive submit and next through inputController. selectedIndexes holds indexes into
 * choices in tap order. An index can appear in it only once, because tapping a selected piece
 * removes it instead of adding it again. The fragment must be hosted by ActivityComplexChallenge,
 * since every activity access goes through a cast to that type.
 */
public class CombineSentenceFragment extends Fragment
        implements View.OnClickListener, KeyboardControlListener {
    // data
    protected ArrayList<Integer> selectedIndexes;
    /**
     * Raw piece texts for the current question, indexed the same way as the button tags set in
     * showChoices; empty until the first question loads.
     */
    protected String[] choices;
    /**
     * Display form of each piece at the same index as choices. It may be the very same array
     * object when no furigana is built.
     */
    protected String[] translatedChoices;
    /**
     * Gates all input: 0 while pieces can still be picked and submitted, 1 once the answer is
     * locked until resetQuestionViews sets it back to 0.
     */
    protected int answerState;
    /**
     * Value returned by playOnce when the question starts; 0 is treated as no playable audio.
     */
    protected int audioResult = 0;
    /**
     * 0 before a submit, 1 after a correct submit, 2 after a wrong one. goToNextQuestion reads it
     * to tell MixRecite the outcome.
     */
    protected int lastResult;
    private ScrollView sentenceScrollView;
    /**
     * Display text last shown in the furigana view; highlightAnswerPart checks its range against
     * this string's length.
     */
    private String sentence;
    /**
     * Concatenation of the raw choices in tap order, compared against the expected answer. It
     * starts as an empty string in onCreate, so it is never null before the first refresh.
     */
    private String userAnswer;
    private View errorLine0;
    private View errorLine1;
    private View errorLine2;
    private ImageView packmanTarget;
    private View heartGroup;
    private ViewGroup packmanContainer;
    private View scaleView;
    private ViewGroup progressGroup;
    // layout
    protected View progressLineView;
    protected View progressWidthView;
    /**
     * Holds the choice cards; layoutChoices removes and re-adds them in the ordered sequence.
     */
    protected FlowLayout choiceFlowGroup;
    protected TextView choiceText0;
    protected TextView choiceText1;
    protected TextView choiceText2;
    protected TextView choiceText3;
    protected TextView choiceText4;
    protected TextView choiceText5;
    protected TextView choiceText6;
    protected TextView choiceText7;
    /**
     * Text views inside the cards, at the same index as choiceButtons.
     */
    protected ArrayList<TextView> choiceTexts;
    protected CardView choiceButton0;
    protected CardView choiceButton1;
    protected CardView choiceButton2;
    protected CardView choiceButton3;
    protected CardView choiceButton4;
    protected CardView choiceButton5;
    protected CardView choiceButton6;
    protected CardView choiceButton7;
    /**
     * Eight cards in index order. A card's selected state is encoded in its card elevation, 0 when
     * selected and 2dp when not, and showChoiceButtons reads it back.
     */
    protected ArrayList<CardView> choiceButtons;
    protected ViewGroup mainColorGroup;
    protected ViewGroup choicesSpellGroup;
    protected TextView answerTextView; // answer or sentence
    protected SentenceFuriganaView sentenceFuriganaView;
    protected ViewGroup listenButton;
    protected ViewGroup clearButton;
    /**
     * Matches the eight card views bound in bindViews; showChoices and layoutChoices reject more
     * than 8 pieces for the same reason.
     */
    protected static int CHOICE_CAPACITY = 8;
    protected Button exitButton;
    protected View extendView;
    private TextView resultTagTextView;
    private TextView answerStatTextView;
    private int pendingValue;

    private void showClearButton(){
        listenButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds translatedChoices by looking up the sentence for the expected answer. If that
     * sentence carries furigana markup, it is parsed into reading pairs, preferring the normalized
     * form when it is still valid markup. Pieces that are only kana or symbols, or for which no
     * furigana can be built, keep their raw text. When there is no markup or no pairs, the raw
     * array itself is used.
     */
    private void buildTranslatedChoices(String[] orderedChoices) {
        String sentence = ExpEncodeHolder.lookupSentence(getMixRecite().GetCombineAnswer());
        if (FuriganaUtils.isValidFuriganaMarkup(sentence)) {
            String plainSentence = FuriganaUtils.normalizeFurigana(sentence);
            ArrayList<FuriganaSegment> pairs;
            if (FuriganaUtils.isValidFuriganaMarkup(plainSentence)) {
                pairs = FuriganaUtils.parseFuriganaPairs(plainSentence);
            } else {
                pairs = FuriganaUtils.parseFuriganaPairs(sentence);
            }
            // A null or empty pair list means nothing can be annotated, so each piece is shown as
            // is.
            if (pairs != null && pairs.size() > 0) {
                translatedChoices = new String[orderedChoices.length];
                for (int i = 0; i < orderedChoices.length; ++i) {
                    if (FuriganaUtils.isKanaOrSymbolText(orderedChoices[i])) {
                        translatedChoices[i] = orderedChoices[i];
                    } else {
                        String translated = FuriganaUtils.buildFuriganaForWord(orderedChoices[i], pairs);
                        if (TextUtils.isEmpty(translated)) {
                            // no furigana could be built for this choice, keep it as it is.
                            translatedChoices[i] = orderedChoices[i];
                        } else {
                            translatedChoices[i] = translated;
                        }
                    }
                }
            } else {
                translatedChoices = orderedChoices;
            }
        } else {
            translatedChoices = orderedChoices;
        }
    }

    // result handling
    private void reportResult(boolean result) {
        // Hides any explanation still showing before asking the activity to show the new one with
        // the right word, its explanation, the answer and its translation.
        stopTimer();
        String answerWord = StudyHolder.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxCombine());
        String explain = getMixRecite().GetRightExplainCombine();
        String answer = getMixRecite().GetCombineAnswer();
        String matchSentence = getMixRecite().GetCombineAnswerTranslation();
        getChallengeActivity().showExplanation(result, null, answerWord, explain, answer, matchSentence);
    }

    /**
     * Joins pieces in tap order with no separator. For example, choices {"A","B","C"} with
     * selectedIndexes [2,0] gives "CA"; an empty selection gives "".
     */
    private String joinSelectedChoices() {
        String result = "";
        for (int i = 0; i < selectedIndexes.size(); i++) {
            int index = selectedIndexes.get(i);
            result += choices[index];
        }
        return result;
    }

    /**
     * Same join over translatedChoices, so the displayed sentence lines up piece by piece with
     * userAnswer.
     */
    private String joinTranslatedSelected() {
        String result = "";
        for (int i = 0; i < selectedIndexes.size(); i++) {
            int index = selectedIndexes.get(i);
            result += translatedChoices[index];
        }
        return result;
    }

    /**
     * Stops audio and saves the notebook only if it changed, then closes through the activity's
     * transition.
     */
    private void saveAndCloseChallenge() {
        releaseAudio();
        if (StudyHolder.getNoteBook().IfChanged()) {
            StudyHolder.getNoteBook().jBookSave();
        }
        getChallengeActivity().finishWithTransition();
    }

    /**
     * Screen width in pixels minus 136dp, computed from the activity window's default display.
     */
    private int computeChoiceWidth() {
        // compute single button width
        DisplayMetrics metrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels - AppUtil.dpToPx(getChallengeActivity(), 136.0F);
    }

    /**
     * Hearts are untouched in always-challenge mode, and the count never goes below 0.
     */
    private void loseHeart() {
        if (getChallengeActivity().isAlwaysChallenge()) {
            // do nothing
            return;
        }
        if (getChallengeActivity().heartCount > 0) {
            getChallengeActivity().heartCount--;
            getChallengeActivity().refreshHeartViews();
        }
    }

    /**
     * Moves MixRecite on with the last outcome. While questions remain, the progress bar advances
     * only after a correct answer or outside always-challenge mode. When no data remains it is
     * always updated. A SwipeMarker event is posted in both cases.
     */
    private void goToNextQuestion() {
        boolean updateProgress = true;
        boolean goNext = false;
        boolean result = lastResult == 1;
        getMixRecite().MoveToNextQuestionCombine(result);
        if (result || !getChallengeActivity().isAlwaysChallenge()) {
            goNext = true;
        }

        if (getMixRecite().DataSize() != 0) {
            stopTimer();
            updateProgress = goNext;
        }

        if (updateProgress) {
            getChallengeActivity().updateProgressBar();
        }

        EventBus.getDefault().post(new EventModels.SwipeMarker());
    }

    private void hideSpellGroup() {
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows only the cards whose card elevation is near 0, which setChoiceSelected uses for
     * selected cards, and makes the rest invisible without removing them from layout.
     */
    private void showChoiceButtons() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            choiceFlowGroup.getLayoutTransition().setDuration(175);
        }
        String orderedChoices[] = getMixRecite().GetCombineChoices();
        for (int i = 0; i < orderedChoices.length; ++i) {
            CardView button = choiceButtons.get(i);
            if (button.getCardElevation() < 0.001) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Plays the answer once and keeps the return value so startQuestion can detect missing audio.
     */
    private void loadAnswerAudio() {
        audioResult = VocabListHolder.getInstance().playOnce(getMixRecite().GetCombineAnswer());
    }

    /**
     * Replays the answer on request and leaves audioResult as set at question start.
     */
    private void preloadAnswerAudio() {
        VocabListHolder.getInstance().playOnce(getMixRecite().GetCombineAnswer());
    }

    private void releaseAudio() {
        // release resource
        VocabListHolder.getInstance().stopAndReset();
    }

    /**
     * Only when the activity reports isAnswerCorrect is the selection checked against the answer.
     * A full match is submitted after 200ms. The delayed task checks again that the question is
     * still open, the fragment is still attached and the answer still matches, because the user
     * may tap again or leave in that time. A selection that is no longer a prefix of the answer
     * resets the activity's per-question state at once. A correct but incomplete prefix does
     * nothing.
     */
    private void checkAutoSubmit(){
        if (getChallengeActivity().isAnswerCorrect()) {
            // check match. if match complete, submit automatic.
            String userAnswer = getUserAnswer();
            if (getMixRecite().CheckCombineChoiceMatch(userAnswer)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String answer = getUserAnswer();
                        if (answerState == 0 && getActivity() != null && getMixRecite().CheckCombineChoiceMatch(answer)) {
                            submitAnswer();
                        }
                    }
                }, 200);
            } else if (!getMixRecite().AnswerStartWith(userAnswer)) {
                getChallengeActivity().onNextQuestion();
                showClearButton();
            }
        } else {
            showClearButton();
        }
    }

    private void deselectAllChoices(){
        for (int i = 0; i < choiceButtons.size(); ++i) {
            setChoiceSelected(choiceButtons.get(i), false);
        }
    }

    private void hideResultTexts(){
        resultTagTextView.setVisibility(View.INVISIBLE);
        answerStatTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Swaps the plain text view for the furigana view. Passing -1 for both range ends sets the
     * text without a marked range, and answerTextView's paint is reused so both views share a text
     * style.
     */
    private void showSentence(String answer){
        sentence = answer;
        answerTextView.setVisibility(View.GONE);
        sentenceFuriganaView.setVisibility(View.VISIBLE);
        TextPaint textPaint = answerTextView.getPaint();
        sentenceFuriganaView.setMarkedText(textPaint, answer, -1, -1);
    }

    /**
     * Selected cards use the pressed colour with 0 elevation, and unselected cards use white with
     * 2dp. The elevation doubles as the selection flag.
     */
    private void setChoiceSelected(CardView selectButton, boolean selected) {
        if (selected) {
            selectButton.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            selectButton.setCardElevation(0);
        } else {
            selectButton.setCardBackgroundColor(getResources().getColor(R.color.white));
            selectButton.setCardElevation(AppUtil.dpToPx(getActivity(), 2.0F));
        }
    }

    /**
     * Asks FuriganaUtils for the span of the displayed sentence to mark after a wrong answer. Any
     * range that is null, negative, reversed or past the sentence end marks the whole sentence.
     * For example, [2,5] on a 10-character sentence marks 2 to 5, while [6,3] marks 0 to 10.
     */
    private void highlightAnswerPart() {
        TextPaint textPaint = answerTextView.getPaint();
        String answer = getMixRecite().GetCombineAnswer();
        final String userAnswer = getUserAnswer();
        // compare answer and selected
        int rangeResult[] = FuriganaUtils.compareAnswerRange(choices, selectedIndexes, answer, userAnswer);
        if (rangeResult == null || rangeResult[0] < 0 || rangeResult[1] < 0 || rangeResult[0] > rangeResult[1]
                || rangeResult[1] > sentence.length() || rangeResult[0] > sentence.length()) {
            // when the range is invalid, use the whole sentence.
            sentenceFuriganaView.setMarkedText(textPaint, sentence, 0, sentence.length());
        } else {
            sentenceFuriganaView.setMarkedText(textPaint, sentence, rangeResult[0], rangeResult[1]);
        }
    }

    /**
     * Case 1 shows the correct tag text. Case 2 clears that text and marks part of the sentence;
     * other values leave the tags as they are.
     */
    private void showResultTag(int result) {
        switch (result) {
            case 1:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");
                break;
            case 2:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");
                highlightAnswerPart();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the flow group in MixRecite's ordered sequence, pressing the cards whose text was
     * selected. Selected texts are sorted so binarySearch works, and each match is removed so
     * duplicate texts are pressed only as many times as they were picked. For example, picked
     * [B,A,A] sorted to [A,A,B] against ordered [A,C,A,B] presses the first A, skips C, then
     * presses A and B.
     */
    private void layoutChoices() {
        // check order valid
        String[] orderedChoices = getMixRecite().GetOrderedCombineChoices();
        if (orderedChoices.length <= 0 || orderedChoices.length > 8) {
            AppUtil.logDebug("error length");
            return;
        }
        // With a single ordered piece, the flow group is not rebuilt; only cards whose text equals
        // that piece stay visible.
        if (orderedChoices.length == 1) {
            // for single answer.
            for (int i = 0; i < choices.length; ++i) {
                FrameLayout button = choiceButtons.get(i);
                if (choices[i].equals(orderedChoices[0])) {
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.INVISIBLE);
                }
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            choiceFlowGroup.getLayoutTransition().setDuration(175);
        }

        choiceFlowGroup.removeAllViews();
        ArrayList<String> choiceArray = new ArrayList<>();

        for (int i = 0; i < selectedIndexes.size(); ++i) {
            int index = selectedIndexes.get(i);
            choiceArray.add(choices[index]);
        }
        Collections.sort(choiceArray);

        for (int i = 0; i < orderedChoices.length; ++i) {
            CardView button = choiceButtons.get(i);
            TextView textView = choiceTexts.get(i);
            AppUtil.setTextLocaleSafe(textView, Locale.JAPANESE);
            int indexInChoice = Collections.binarySearch(choiceArray, orderedChoices[i]);
            if (indexInChoice >= 0) {
                choiceArray.remove(indexInChoice);
                // button is choice, set pressed
                setChoiceSelected(button, true);

            } else {
                // button is not choice, set unpressed
                setChoiceSelected(button, false);
            }
            textView.setText(orderedChoices[i]);
            // Tags are reset to the new position, so later taps index by ordered position.
            button.setTag(i);
            choiceFlowGroup.addView(button);
        }
    }

    /**
     * Records whether to show the explanation as the inverse of correctness, then scores the
     * answer. showResultTag runs before lockAnswer, so the wrong-answer highlight is drawn before
     * the explanation appears. A correct answer plays a sound and posts RightFlag(true). A wrong
     * answer costs a heart and records the error for the right word under the current question
     * type.
     */
    private void submitAnswer(){
        String userAnswer = getUserAnswer();
        boolean correct = getMixRecite().CheckCombineChoiceMatch(userAnswer);
        getChallengeActivity().explainShown = !correct;
        if (correct) {
            getChallengeActivity().onCorrectProgress();
            lastResult = 1;
            showResultTag(lastResult);
            lockAnswer();
            LibraryHolder.getLibrary().playTag(1);
            // mark right flag.
            EventBus.getDefault().post(new EventModels.RightFlag(true));
        } else {
            loseHeart();
            lastResult = 2;
            showResultTag(lastResult);
            lockAnswer();
            // mark wrong flag.
            String word = StudyHolder.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxCombine());
            StudyHolder.studyProgress.recordWordError(word, getMixRecite().CurrentQuestionType());
            EventBus.getDefault().post(new EventModels.RightFlag(false));
        }
    }

    protected String getUserAnswer() {
        return userAnswer;
    }

    /**
     * Binds every view and installs the listeners; it must run before startQuestion, which touches
     * these fields. The eight cards share one click and one touch listener and are told apart by
     * their tags. The theme colour is applied only when the activity sets a non-zero resource.
     */
    private void bindViews(View view){
        answerStatTextView = (TextView) view.findViewById(R.id.answerStatTextView);
        resultTagTextView = (TextView) view.findViewById(R.id.resultTagTextView);

        exitButton = (Button) view.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        extendView = view.findViewById(R.id.extendView);

        mainColorGroup = (ViewGroup) view.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        errorLine2 = view.findViewById(R.id.errorLine2);
        errorLine1 = view.findViewById(R.id.errorLine1);
        errorLine0 = view.findViewById(R.id.errorLine0);
        answerTextView = (TextView) view.findViewById(R.id.answerTextView);
        sentenceFuriganaView = (SentenceFuriganaView) view.findViewById(R.id.sentence_furiganaView);
        sentenceScrollView = (ScrollView) view.findViewById(R.id.sentence_scrollView);
        // Keeping the scroll view unfocusable stops it from taking focus away from the activity's
        // input.
        sentenceScrollView.setFocusableInTouchMode(false);
        sentenceScrollView.setFocusable(false);
        packmanTarget = (ImageView) view.findViewById(R.id.packmanTarget);
        heartGroup = view.findViewById(R.id.heartGroup);
        packmanContainer = (ViewGroup) view.findViewById(R.id.packmanContainer);
        scaleView = view.findViewById(R.id.scaleView);
        progressGroup = (ViewGroup)view.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        choiceText0 = (TextView) view.findViewById(R.id.choiceTextView0);
        choiceText1 = (TextView) view.findViewById(R.id.choiceTextView1);
        choiceText2 = (TextView) view.findViewById(R.id.choiceTextView2);
        choiceText3 = (TextView) view.findViewById(R.id.choiceTextView3);
        choiceText4 = (TextView) view.findViewById(R.id.choiceTextView4);
        choiceText5 = (TextView) view.findViewById(R.id.choiceTextView5);
        choiceText6 = (TextView) view.findViewById(R.id.choiceTextView6);
        choiceText7 = (TextView) view.findViewById(R.id.choiceTextView7);
        choiceTexts = new ArrayList<>(CHOICE_CAPACITY);
        choiceTexts.add(choiceText0);
        choiceTexts.add(choiceText1);
        choiceTexts.add(choiceText2);
        choiceTexts.add(choiceText3);
        choiceTexts.add(choiceText4);
        choiceTexts.add(choiceText5);
        choiceTexts.add(choiceText6);
        choiceTexts.add(choiceText7);

        choiceButton0 = (CardView) view.findViewById(R.id.choiceButton0);
        choiceButton1 = (CardView) view.findViewById(R.id.choiceButton1);
        choiceButton2 = (CardView) view.findViewById(R.id.choiceButton2);
        choiceButton3 = (CardView) view.findViewById(R.id.choiceButton3);
        choiceButton4 = (CardView) view.findViewById(R.id.choiceButton4);
        choiceButton5 = (CardView) view.findViewById(R.id.choiceButton5);
        choiceButton6 = (CardView) view.findViewById(R.id.choiceButton6);
        choiceButton7 = (CardView) view.findViewById(R.id.choiceButton7);

        choiceButtons = new ArrayList<>(CHOICE_CAPACITY);
        choiceButtons.add(choiceButton0);
        choiceButtons.add(choiceButton1);
        choiceButtons.add(choiceButton2);
        choiceButtons.add(choiceButton3);
        choiceButtons.add(choiceButton4);
        choiceButtons.add(choiceButton5);
        choiceButtons.add(choiceButton6);
        choiceButtons.add(choiceButton7);

        for (int i = 0; i < choiceButtons.size(); ++i) {
            choiceButtons.get(i).setOnClickListener(choiceClickListener);
            choiceButtons.get(i).setOnTouchListener(choiceTouchListener);
        }

        progressLineView = view.findViewById(R.id.progressLineView);
        progressWidthView = view.findViewById(R.id.progressWidthView);
        choicesSpellGroup = (ViewGroup) view.findViewById(R.id.choicesSpellGroup);

        choiceFlowGroup = (FlowLayout) view.findViewById(R.id.choiceFlowGroup);
        listenButton = (ViewGroup) view.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);

        clearButton = (ViewGroup) view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);

        choicesSpellGroup.setVisibility(View.VISIBLE);
        if (getChallengeActivity().themeColor != 0) {
            extendView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            heartGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            packmanContainer.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            scaleView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
        }
    }

    /**
     * Starts with no selection and no pieces, so the first refreshSentence in showChoices joins
     * nothing instead of indexing a missing array.
     */
    private void initState(){
        selectedIndexes = new ArrayList<>();
        choices = new String[0];

        getChallengeActivity().onNextQuestion();
    }

    // called when choice selected
    private void measureUserAnswer() {
        String answer = getUserAnswer();

        answer.length();
    }

    /**
     * Locks input before reporting, so taps arriving during the explanation are ignored, then sets
     * the floating button to icon 2.
     */
    private void lockAnswer(){
        answerState = 1;
        hideSpellGroup();
        reportResult(lastResult == 1);
        getChallengeActivity().setFabIcon(2);
    }

    /**
     * Reopens input for a new question and puts the floating button back to icon 0.
     */
    private void resetQuestionViews(){
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);

        answerState = 0;

        choicesSpellGroup.setVisibility(View.VISIBLE);

        getChallengeActivity().setFabIcon(0);
    }

    /**
     * Unlike clearChoices, this resets every card, including hidden ones, and has no answerState
     * check.
     */
    private void clearSelection(){
        selectedIndexes.clear();
        deselectAllChoices();
        refreshSentence();
    }
    
    /**
     * Ignored once the answer is locked. Only visible cards are reset, then the selection and
     * sentence are cleared, the activity's per-question state is reset and the clear button is
     * shown.
     */
    private void clearChoices(){
        if (answerState == 1) {
            return;
        }
        if (choiceButtons.size() == 0) {
            return;
        }

        for (int i = 0; i < choiceButtons.size(); ++i) {
            CardView button = choiceButtons.get(i);
            if (button.getVisibility() == View.VISIBLE) {
                setChoiceSelected(button, false);
            }
        }

        selectedIndexes.clear();
        refreshSentence();
        getChallengeActivity().onNextQuestion();
        showClearButton();
    }

    /**
     * Does nothing when MixRecite has no data. If PrepareQuestion fails, the activity finishes
     * after a toast. On success the views are reset, pieces are laid out and the answer audio is
     * played. A 0 audio result increments the activity's clearedCount, and the warning toast is
     * shown only while that count is at most 3.
     */
    private void startQuestion(){
        if (getMixRecite().DataSize() == 0) {

         return;
        }

        hideResultTexts();
        lastResult = 0;
        audioResult = 0;
        
        if (getMixRecite().PrepareQuestion()) {
            resetQuestionViews();
            showChoices();
            showClearButton();
            loadAnswerAudio();
            if (audioResult == 0) {
                // maybe no audio.
                getChallengeActivity().clearedCount++;
                if (getChallengeActivity().clearedCount <= 3) {
                    AppUtil.showToast("无法播放发音，请确保联网或已下载离线语音。");
                }
            }
        } else {
            AppUtil.showToast("无法开启例句闯关，可能是找不到例句。");
            getActivity().finish();
        }
    }

    /**
     * Same cleanup as saveAndCloseChallenge, but finishes the activity directly without the
     * transition.
     */
    private void quitChallenge(){
        // release resource
        releaseAudio();

        if (StudyHolder.getNoteBook().IfChanged()) {
            StudyHolder.getNoteBook().jBookSave();
        }
        getActivity().finish();
    }

    public static CombineSentenceFragment newInstance(){
        CombineSentenceFragment fragment = new CombineSentenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds userAnswer from raw pieces and the display from translated pieces. The scroll to
     * the bottom is posted, so it runs after the new text has been laid out and the last piece
     * stays in view.
     */
    private void refreshSentence() {
        userAnswer = joinSelectedChoices();
        showSentence(joinTranslatedSelected());
        measureUserAnswer();
        if (sentenceScrollView != null) {
            sentenceScrollView.post(new Runnable() {
                @Override
                public void run() {
                    sentenceScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }


    /**
     * Lowers the card's view elevation to 1dp while pressed and restores 2dp on release or cancel.
     * This is the view elevation, not the card elevation that marks selection. Returning false
     * lets the click listener still receive the tap.
     */
    private View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (answerState == 1) {
                return false;
            }
            CardView button = (CardView)v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ViewCompat.setElevation(v, AppUtil.dpToPx(getActivity(), 1.0F));
                    button.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ViewCompat.setElevation(v, AppUtil.dpToPx(getActivity(), 2.0F));
                    button.invalidate();
                    break;
            }
            return false;
        }
    };

    /**
     * Reads the piece index from the card's tag and searches selectedIndexes from the end for it.
     * A selected piece is removed wherever it sits, and the activity's per-question state is reset
     * without any auto-submit check. A new piece is appended and may trigger checkAutoSubmit.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (answerState == 1) {
                return;
            }
            CardView button = (CardView)v;
            int index = (int)button.getTag();

            // check selected
            int selectedCount = selectedIndexes.size();
            boolean indexCont = false;
            int removeIndex = 0;
            for (int i = selectedIndexes.size() -1; i >= 0; --i) {
                if (selectedIndexes.get(i) == index){
                    indexCont = true;
                    removeIndex = i;
                    break;
                }
            }

            if (indexCont) {
                setChoiceSelected(button, false);
                // cancel selected
                selectedIndexes.remove(removeIndex);
                refreshSentence();
                getChallengeActivity().onNextQuestion();
                showClearButton();
            } else {
                setChoiceSelected(button, true);
                // select new
                selectedIndexes.add(index);
                refreshSentence();
                checkAutoSubmit();
            }

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registration is limited to the started state, so SeekMarker events are delivered only
        // while the fragment is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Read from the activity on each call; it can be null, which onCreateView checks before
     * binding.
     */
    public MixRecite getMixRecite() {
        return getChallengeActivity().recite;
    }

    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        // Set before initState so getUserAnswer never returns null before the first selection
        // refresh.
        userAnswer = "";
        initState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_combine_sentence_challenge_u2, container, false);
        if (getMixRecite() == null){
            return view;
        }
        bindViews(view);
        startQuestion();
        getChallengeActivity().loadAlwaysCorrectPreference();
        getChallengeActivity().inputController = this;
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLetterSelected(final String letter) {
        if (letter.equals(" ")) {
            submitOrAdvance();
        }
    }

    /**
     * 0 submits the current selection, 1 moves to the next question; any other value does nothing.
     */
    public void submitOrAdvance(){
        switch (answerState) {
            case 0:
                submitAnswer();
                break;
            case 1:
                goToNextQuestion();
                break;
            default:
                break;
        }
    }

    @Override
    public void onShown() {
        submitOrAdvance();
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.clearButton:
                clearChoices();
                break;
            case R.id.listenButton:
                preloadAnswerAudio();
                break;
            case R.id.mainColorGroup:
                preloadAnswerAudio();
                break;
            default:
                break;
        }
    }

    // event section
    public void onEvent(EventModels.SeekMarker event) {
        switch (answerState) {
            case 0:
                submitAnswer();
                break;
            case 1:
                goToNextQuestion();
                break;
        }
    }

    // question section
    protected void showChoices() {
        selectedIndexes.clear();
        deselectAllChoices();
        refreshSentence();

        String orderedChoice[] = getMixRecite().GetCombineChoices();
        if (orderedChoice.length > 8) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Combine Choice", Toast.LENGTH_LONG).show();
            saveAndCloseChallenge();
            return;
        }
        for (int i = 0; i < orderedChoice.length; ++i) {
            FrameLayout button = choiceButtons.get(i);
            TextView textView = choiceTexts.get(i);
            AppUtil.setTextLocaleSafe(textView, Locale.JAPANESE);
            textView.setText(orderedChoice[i]);
            button.setTag(i);
            button.setVisibility(View.VISIBLE);
        }
        choices = orderedChoice;
        buildTranslatedChoices(orderedChoice);
        for (int i = orderedChoice.length; i < choiceButtons.size(); ++i) {
            // reset choice buttons which are not used.
            FrameLayout button = choiceButtons.get(i);
            TextView textView = choiceTexts.get(i);
            textView.setText("");
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Ending the timer here means hiding the activity's explanation; reportResult relies on that
     * before showing a new one.
     */
    protected void stopTimer() {
        getChallengeActivity().hideExplanation();
    }

    /**
     * The negative button ends the challenge after logging abort analytics: lesson, heart state
     * with question type, elapsed time, heart count and passed percentage. The positive button
     * only dismisses the dialog.
     */
    public void showExitDialog(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束").positiveText("继续").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();

                Analytics.getInstance().trackLesson("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonIdx);
                if (getChallengeActivity().heartCount == 0) {
                    Analytics.getInstance().logEvent("z2_challenge_abort_no_heart");
                    Analytics.getInstance().trackTagType("z2_challenge_abort_no_heart_qtype", getMixRecite().CurrentQuestionType());
                } else {
                    Analytics.getInstance().trackTagType("z2_challenge_abort_has_heart_qtype", getMixRecite().CurrentQuestionType());
                }
                Analytics.getInstance().logEvent("z1_challenge_abort");
                Analytics.getInstance().stopTimer();
                Analytics.getInstance().logTimeCost("z1_challenge_abort_time_cost", Analytics.getInstance().getElapsedSeconds());
                Analytics.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);
                // Float division avoids integer truncation to 0. For example, 3 of 10 remaining
                // gives 70. A total of 0 turns into Integer.MIN_VALUE through the cast, or 0 when
                // DataSize is also 0.
                int passPercentage = (int)((getChallengeActivity().totalQuestions - getMixRecite().DataSize()) * 1.0f / getChallengeActivity().totalQuestions * 100);
                Analytics.getInstance().trackPassedPercent("z1_challenge_abort_passed_percentage", passPercentage);
                saveAndCloseChallenge();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);

        MaterialDialog dialog = builder.build();
        dialog.show();
    }
}
