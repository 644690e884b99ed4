/*
 * Runs one spelling question at a time inside an ActivityComplexChallenge. The learner builds an
 * answer either by tapping up to eight choice cards or by typing on a KeyBoardView. Both paths
 * write the text into mCurrentAnswer, and checkAnswer or onSubmitAnswer compare it with the
 * question in the host's recite object. A match, or a final miss, goes through finishQuestion,
 * which sets answerState to 1 and shows the explanation, and handleEnterKey then either submits
 * (answerState 0) or advances with goToNextQuestion (answerState 1). Hearts, the recite object and
 * the flags extraFlag and explainShown live in the host activity. onCreateView must bind the views
 * before startQuestion runs.
 */
package com.bradedex.zzplay.ui;

import android.animation.LayoutTransition;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import androidx.core.view.ViewCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.keyboard.KeyBoardView;
import com.bradedex.zzplay.module.keyboard.KeyboardActionListener;
import com.bradedex.zzplay.module.keyboard.KeyboardControlListener;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.event.EventModels;
import com.wefika.flowlayout.FlowLayout;

import app.player.VocabListHolder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class RomajiSpellFragment extends Fragment implements View.OnClickListener, KeyboardActionListener ,KeyboardControlListener {

    /**
     * Text the learner has entered so far. It is written only by setInputText, resetInput and
     * clearInput, and every check reads it through getCurrentAnswer. onCreate sets it to empty, so
     * it is not null before the first input.
     */
    private String mCurrentAnswer;

    private KeyBoardView keyboardView;
    private RelativeLayout keyboardContainer;
    private Button romajiKeyboardButton;
    private ViewGroup packmanContainer;
    protected ViewGroup mainColorGroup;
    private ViewGroup progressGroup;
    protected ViewGroup clearButton;
    private TextView resultTagText;
    private View heartGroup;
    private ImageView packmanTargetImage;
    private View scaleView;

    protected TextView mAnswerText;
    protected TextView mSmallAboveText;

    protected TextView choiceText0;
    protected TextView choiceText1;
    protected TextView choiceText2;
    protected TextView choiceText3;
    protected TextView choiceText4;
    protected TextView choiceText5;
    protected TextView choiceText6;
    protected TextView choiceText7;

    protected ArrayList<TextView> choiceTexts;
    protected ArrayList<CardView> choiceCards;

    protected CardView choiceCard0;
    protected CardView choiceCard1;
    protected CardView choiceCard2;
    protected CardView choiceCard3;
    protected CardView choiceCard4;
    protected CardView choiceCard5;
    protected CardView choiceCard6;
    protected CardView choiceCard7;

    protected ViewGroup listenButton;

    /**
     * Positions into choices, kept in tap order, since buildTypedText joins the pieces in this
     * order. The click listener removes an index that is already present before it could add it,
     * so through that path each index appears at most once.
     */
    protected ArrayList<Integer> selectedIndexes;
    /**
     * Spell pieces of the current question; card i carries tag i and shows choices[i]. It starts
     * as an empty array so that length checks work before the first question loads.
     */
    protected String[] choices;
    private int spareCounter;
    /**
     * Size of the fixed pool of cards and text views built in bindViews; loadQuestion rejects a
     * question with more spell choices than this.
     */
    protected static int MAX_CHOICES = 8;
    protected ViewGroup choicesSpellGroup;
    protected FlowLayout choiceFlowGroup;

    // 0: waiting for an answer, 1: result shown
    protected int answerState;
    // 0: pending, 1: right, 2: wrong
    protected int resultState;
    /**
     * Set by loadWordLevel after a correct answer and reset to 0 by startQuestion.
     */
    protected int wordLevel = 0;

    private View errorLine0;
    private View errorLine1;
    private View errorLine2;
    private TextView answerStatText;

    protected Button exitButton;

    protected View progressWidthView;
    protected View progressLineView;
    protected View extendView;

    /**
     * Gives press feedback by dropping the card to 1dp elevation on press and restoring 2dp on
     * release or cancel. It returns false, so the click still reaches choiceClickListener, and it
     * does nothing once the result is shown.
     */
    private View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (answerState == 1) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    CardView card = (CardView) v;
                    ViewCompat.setElevation(v, AppUtil.dpToPx(getActivity(), 1.0f));
                    card.invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    card = (CardView) v;
                    ViewCompat.setElevation(v, AppUtil.dpToPx(getActivity(), 2.0f));
                    card.invalidate();
                    break;
            }
            return false;
        }
    };

    /**
     * Toggles a card. A tapped card that is already selected is unstyled and removed, the typed
     * text is rebuilt and the activity's onNextQuestion is called. Otherwise the card is marked,
     * appended and checked through checkOrReset. The cast of getTag needs the Integer tag that
     * loadQuestion or layoutChoices set.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (answerState == 1) return;
            CardView spellCard = (CardView)v;
            int clickedIdx = (Integer)spellCard.getTag();
            int size = selectedIndexes.size();
            boolean isAlreadySelected = false;
            int alreadySelectedIdx = 0;
            // Searches from the end of the list; when nothing matches, the loop ends at -1 with
            // isAlreadySelected still false.
            for (alreadySelectedIdx = selectedIndexes.size() - 1; alreadySelectedIdx >= 0; alreadySelectedIdx--) {
                int idx = selectedIndexes.get(alreadySelectedIdx);
                if (idx == clickedIdx) {
                    isAlreadySelected = true;
                    break;
                }
            }

            if (isAlreadySelected) {
                styleChoiceCard(spellCard, false);
                // alreadySelectedIdx is an int, so this removes the element at that position
                // rather than an element equal to the value; an Integer argument would remove by
                // value instead.
                selectedIndexes.remove(alreadySelectedIdx);
                updateInputDisplay();
                getChallengeActivity().onNextQuestion();
                updateClearButton();
            } else {
                styleChoiceCard(spellCard, true);
                selectedIndexes.add(clickedIdx);
                updateInputDisplay();
                checkOrReset();
            }
        }
    };

    /**
     * The clear button shows only while an answer is pending and every choice is selected. With 4
     * choices and 4 selected it is visible; with 3 selected, or with the empty choices array, it
     * is gone.
     */
    private void updateClearButton() {
        if (answerState == 1) {
            clearButton.setVisibility(View.GONE);
            return;
        }
        if (choices.length != 0 && choices.length == selectedIndexes.size()) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }

    }

    /**
     * Hides any open explanation first, then shows a new one with the right word, its definition
     * and the dictionary's basic explanation. The basic text is used only when it splits into
     * exactly two lines: "a\nb" gives "a" and "b", while one or three lines leave both parts
     * empty.
     */
    private void reportResult(boolean isRight) {
        prepareSession();
        String right_answer = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
        String right_defination = getRecite().GetRightExplainR();
        String basic_explain = getChallengeActivity().dict.GetExplainBasic(right_answer);
        String[] basic_explain_parts = null;
        String explain0 = "";
        String explain1 = "";
        if (basic_explain.length() > 0 ) {
            basic_explain_parts = basic_explain.split("\n");
            if (basic_explain_parts.length == 2) {
                explain0 = basic_explain_parts[0].trim();
                explain1 = basic_explain_parts[1].trim();
            }
        }
        getChallengeActivity().showExplanation(isRight, null, right_answer, right_defination, explain0, explain1);
    }

    /**
     * Joins the selected pieces in tap order. For choices {"ka","ta","na"} and selectedIndexes
     * [2,0] the result is "naka"; an empty selection gives "".
     */
    private String buildTypedText() {
        String typed_text = "";
        for (int i = 0; i < selectedIndexes.size(); i++) {
            int idx = selectedIndexes.get(i);
            typed_text += choices[idx];
        }
        return typed_text;
    }

    private boolean isHintAvailable() {
        return getChallengeActivity().hasKeyboardHint();
    }

    /**
     * Leaves keyboard mode and returns to the choice cards. It does nothing after the result is
     * shown or when the activity requires keyboard input. The keyboard-off preference is saved,
     * and the FAB icon is reset 400ms later through a Handler on the calling thread's looper.
     */
    private void switchToHiddenMode() {
        if (answerState == 1) return;
        if (getChallengeActivity().needsKeyboardInput()) return;
        clearSelection();
        keyboardView.clearInput();
        AppPreferences.setKeyboardEnabled(false);
        getChallengeActivity().onNextQuestion();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getChallengeActivity().setFabIcon(0);
            }
        }, 400);
        keyboardContainer.setVisibility(View.GONE);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        romajiKeyboardButton.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the word playback cache, saves the notebook only if it changed, then closes the
     * activity with its transition.
     */
    private void saveProgress() {
        flushWordCache();
        if (StudyHolder.getNoteBook().IfChanged()) { StudyHolder.getNoteBook().jBookSave(); }
        getChallengeActivity().finishWithTransition();
    }

    /**
     * The fragment registers itself as the keyboard's listener, so key events arrive in
     * onInputReplace, onInputCommit and onInputDelete.
     */
    private void initKeyboard(View rootView) {
        keyboardContainer = (RelativeLayout)rootView.findViewById(R.id.keyboard);
        keyboardView = (KeyBoardView)rootView.findViewById(R.id.keyboard_layout);
        keyboardView.setKeyboardViewListener(this);
        initKeyboardLayout();
    }

    /**
     * Also hides the three error lines that showResultText(2) may have shown over a wrong answer.
     */
    private void resetInput(String textCode){
        setInputText(textCode);
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);
    }

    /**
     * resetInput runs before onSubmitAnswer, so the submission reads the keyboard's final text and
     * not an older value.
     */
    private void onKeyboardFinish(String textCode) {
        // extraFlag records whether the hint was visible at the moment of submission.
        // goToNextQuestion later reads it to score the question.
        if (keyboardView.getHintVisible()){
            getChallengeActivity().extraFlag = true;
        } else {
            getChallengeActivity().extraFlag = false;
        }
        resetInput(textCode);
        onSubmitAnswer();
    }


    /**
     * Screen width in pixels minus 136dp, converted to pixels by AppUtil.dpToPx.
     */
    private int getAvailableWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getChallengeActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int minus = AppUtil.dpToPx(getChallengeActivity(), 136);
        return widthPixels - minus;
    }

    /**
     * Hearts are untouched in always-challenge mode and never go below zero.
     */
    private void loseHeart() {
        if (getChallengeActivity().isAlwaysChallenge()) return;
        if (getChallengeActivity().heartCount > 0) {
            getChallengeActivity().heartCount --;
            getChallengeActivity().refreshHeartViews();
        }
    }

    /**
     * Advances the recite. The result counts as right only if resultState is 1 and extraFlag is
     * false, so a correct answer typed while the hint was visible counts as wrong. The progress
     * bar is updated when the answer was right, when the mode is not always-challenge, or when no
     * questions remain; for example, a wrong answer in always-challenge mode with questions left
     * does not update it.
     */
    private void goToNextQuestion() {
        boolean updateProgress;
        boolean rightFlag = resultState == 1;
        if (getChallengeActivity().extraFlag) {
            rightFlag = false;

        }

        getRecite().MoveToNextQuestionR(rightFlag);
        updateProgress = rightFlag || (!getChallengeActivity().isAlwaysChallenge()) ;
        // The explanation is hidden only when more questions remain.
        if (getRecite().DataSize() == 0) {
            updateProgress = true;
        } else {
            prepareSession();
        }
        if (updateProgress) {
            getChallengeActivity().updateProgressBar();
        }
        EventBus.getDefault().post(new EventModels.SwipeMarker());
    }

    /**
     * INVISIBLE keeps the group's layout space, unlike GONE.
     */
    private void hideSpellGroup() {
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Among the first cards, one per spell choice, it shows the cards whose elevation is zero and
     * hides the others. styleChoiceCard sets elevation 0 only on selected cards, so only the
     * selected pieces stay on screen.
     */
    private void updateChoiceVisibility() {
        // The flow layout's animation is shortened to 175ms where LayoutTransition exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition loChoiceTransition = choiceFlowGroup.getLayoutTransition();

            loChoiceTransition.setDuration(175);
        }
        String[] loChoices = getRecite().GetSpellChoicesR();
        for (int i=0; i<loChoices.length; i++) {
            CardView card = choiceCards.get(i);
            if (card.getCardElevation() < 0.001) {
                card.setVisibility(View.VISIBLE);
            } else {
                card.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Stores what playOnce returns for the current answer word.
     */
    private void loadWordLevel() {
        String answerWord = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
        wordLevel = VocabListHolder.getInstance().playOnce(answerWord);
    }
    
    private void refreshWordLevel() {
        String answerWord = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
        int prepared_level = VocabListHolder.getInstance().playOnce(answerWord);
    }

    private void flushWordCache() {
        VocabListHolder.getInstance().stopAndReset();
    }

    /**
     * Has three outcomes. A full match locks the keyboard and checks again 200ms later. An answer
     * that is a prefix of the right one waits for more input. Anything else calls the activity's
     * onNextQuestion and refreshes the clear button. With right answer "kana", typing "ka" waits
     * and typing "ki" takes the last branch; an empty answer is a prefix and also waits.
     */
    private void checkAnswer() {
        String current_answer = getCurrentAnswer();
        String right_answer = getRecite().GetSpellAnswerR();
        if (getRecite().CheckChoiceMatchR(current_answer)) {
            keyboardView.setKeyboardInteractive(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed check gives up if the fragment has detached or the question was
                    // already marked right, so it never submits twice. Otherwise it submits only
                    // if the text still matches, and it unlocks the keyboard if not.
                    if (resultState == 1 || getActivity() == null) return;
                    String current_answer = getCurrentAnswer();
                    String right_answer = getRecite().GetSpellAnswerR();
                    if (getRecite().CheckChoiceMatchR(current_answer)) {
                        onSubmitAnswer();
                        keyboardView.setKeyboardInteractive(false);
                    } else {
                        keyboardView.setKeyboardInteractive(true);
                    }
                }
            }, 200);
        } else if (right_answer.startsWith(current_answer)) {
            return;
        } else {
            getChallengeActivity().onNextQuestion();
            updateClearButton();
        }
    }

    /**
     * The check runs only when the activity's isAnswerCorrect returns true; otherwise only the
     * clear button is refreshed.
     */
    private void checkOrReset() {
        if (getChallengeActivity().isAnswerCorrect()) {
            checkAnswer();
        } else {
            updateClearButton();
        }
    }

    /**
     * All eight cards are reset, including hidden ones, so no selected style is left over from the
     * previous question.
     */
    private void resetChoiceStyles() {
        for (int i=0; i<choiceCards.size(); i++) {
            CardView spellCard = choiceCards.get(i);
            styleChoiceCard(spellCard, false);
        }
    }

    private void hideAnswerStat() {
        answerStatText.setVisibility(View.INVISIBLE);
    }

    /**
     * The keyboard gets the word's kana part, taken by AppUtil, as the answer and its kanji part
     * as the hint.
     */
    private void setKeyboardRightAnswer() {
        String answerWord = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
        String answerCode = AppUtil.getWordKanaPart(answerWord);
        String hintCode = AppUtil.getWordKanjiPart(answerWord);
        keyboardView.setRightAnswer(answerCode, hintCode);
    }

    /**
     * The top of the visible window frame is passed to the keyboard for its layout. When keyboard
     * input is required, the hide key is removed, which matches the guard in switchToHiddenMode.
     */
    private void initKeyboardLayout() {
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int contentTopHeight = rect.top;
        keyboardView.setKeyBroadParams(contentTopHeight);
        keyboardView.hideSpaceText();
        if (getChallengeActivity().needsKeyboardInput()) {
            keyboardView.hideHideKeyView();
        }
        keyboardView.hideSpaceText();
    }

    /**
     * Selected cards get the pressed color and zero elevation, and unselected ones get white and
     * 2dp. updateChoiceVisibility tells selected cards apart by that zero elevation.
     */
    private void styleChoiceCard(CardView card, boolean isTouched) {
        if (isTouched) {
            card.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            card.setCardElevation(0);
        } else {
            card.setCardBackgroundColor(getResources().getColor(R.color.white));
            card.setCardElevation(AppUtil.dpToPx(getActivity(), 2));
        }
    }

    /**
     * For a right answer (1), the word is split into parts only when its kanji part differs from
     * the whole word. The part that is letters-only goes in the small text above and the other in
     * the main text; if the kanji part is not letters-only, the kana goes above. For a wrong
     * answer (2), the label is blanked and one error line is shown per line of the answer text, up
     * to three; other line counts leave the lines as they are.
     */
    private void showResultText(int currentResult) {
        if (currentResult == 1) {
            answerStatText.setVisibility(View.VISIBLE);
            answerStatText.setText("正确");
            String questionWord = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
            String word_part0 = AppUtil.getWordKanjiPart(questionWord);
            String word_part1 = AppUtil.getWordKanaPart(questionWord);
            if (!word_part0.equals(questionWord)) {

                if (AppUtil.isLettersOnly(word_part0)) {
                    mSmallAboveText.setVisibility(View.VISIBLE);
                    mSmallAboveText.setText(word_part0);
                    mAnswerText.setText(word_part1);
                } else {
                    mSmallAboveText.setVisibility(View.VISIBLE);
                    mSmallAboveText.setText(word_part1);
                    mAnswerText.setText(word_part0);
                }
            }
        } else if (currentResult == 2) {
            answerStatText.setVisibility(View.VISIBLE);
            answerStatText.setText("");
            int lineCount = mAnswerText.getLineCount();
            switch (lineCount) {
                case 1:
                    errorLine0.setVisibility(View.VISIBLE);
                    errorLine1.setVisibility(View.GONE);
                    errorLine2.setVisibility(View.GONE);
                    break;
                case 2:
                    errorLine0.setVisibility(View.VISIBLE);
                    errorLine1.setVisibility(View.VISIBLE);
                    errorLine2.setVisibility(View.GONE);
                    break;
                case 3:
                    errorLine0.setVisibility(View.VISIBLE);
                    errorLine1.setVisibility(View.VISIBLE);
                    errorLine2.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Rebuilds the card row in the recite's ordered choice order, accepting only 1 to MAX_CHOICES
     * choices. With a single choice it just shows the cards whose current piece equals that
     * choice. Otherwise every card is removed from the flow group and added again, and card i
     * takes ordered choice i as its text and tag.
     */
    private void layoutChoices() {
        String[] choices = getRecite().GetOrderedChoicesR();
        int length = choices.length;
        if (length <=0 || length > MAX_CHOICES) {
            AppUtil.logDebug("error length");
            return;
        }
        //letter length == 1, only one button will be shown
        if (length == 1) {
            for (int i=0; i<this.choices.length; i++) {
                CardView spellCard = choiceCards.get(i);
                if (!this.choices[i].equals(choices[0])) {
                    spellCard.setVisibility(View.INVISIBLE);
                } else {
                    spellCard.setVisibility(View.VISIBLE);
                }
            }
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition loChoiceTransition = choiceFlowGroup.getLayoutTransition();
            loChoiceTransition.setDuration(175);
        }

        choiceFlowGroup.removeAllViews();
        ArrayList<String> loSelections = new ArrayList<>();

        for (int i=0; i<selectedIndexes.size(); i++) {
            int loIdx = selectedIndexes.get(i);
            loSelections.add(this.choices[loIdx]);
        }
        // Sorting lets binarySearch find selected pieces, and each match is removed, so duplicates
        // are marked only as often as they were selected. For selections ["a","ka"] and order
        // ["ka","ta","a"], "ka" and "a" are marked and "ta" is not.
        Collections.sort(loSelections);
        for (int i=0; i < choices.length; i++) {
            CardView spellCard = choiceCards.get(i);
            TextView loChoiceText = choiceTexts.get(i);
            AppUtil.setTextLocaleSafe(loChoiceText, Locale.JAPANESE);
            int loIdx = Collections.binarySearch(loSelections, choices[i]);
            if (loIdx >= 0) {
                loSelections.remove(loIdx);
                styleChoiceCard(spellCard, true);
            } else {
                styleChoiceCard(spellCard, false);
            }

            loChoiceText.setText(choices[i]);
            spellCard.setTag(i);
            choiceFlowGroup.addView(spellCard);
        }
    }

    /**
     * Switches to keyboard mode while an answer is pending. It clears any card selection first and
     * saves the keyboard-on preference.
     */
    private void showKeyboardMode() {
        if (answerState == 1) return;
        clearSelection();
        AppPreferences.setKeyboardEnabled(true);
        getChallengeActivity().setFabIcon(0);
        keyboardContainer.setVisibility(View.VISIBLE);
        choicesSpellGroup.setVisibility(View.GONE);
        romajiKeyboardButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing when the recite has no questions left. Otherwise it clears the result label,
     * the result and the level, reopens input and loads the question.
     */
    private void startQuestion() {
        if (getRecite().DataSize() == 0) return;

        hideAnswerStat();
        resultState = 0;
        wordLevel = 0;
        resetQuestionViews();
        loadQuestion();
        updateClearButton();
    }

    /**
     * An empty answer never matches, and no check is made for it. A match finishes the question as
     * right. A miss costs a heart in every branch. When the keyboard hint exists but is not yet
     * visible, the first miss reveals it and shows the answer without calling finishQuestion, so
     * the question stays on screen. A later submission through the keyboard's finish key, made
     * with the hint visible, finishes the question as wrong and records the error.
     */
    private void onSubmitAnswer() {
        String current_answer = getCurrentAnswer();
        boolean match = false;
        if (!TextUtils.isEmpty(current_answer)) {
            match = getRecite().CheckChoiceMatchR(current_answer);
        }
        // explainShown is true for every outcome except a match.
        getChallengeActivity().explainShown = !match;
        if (match) {
            getChallengeActivity().onCorrectProgress();
            resultState = 1;
            showResultText(1);
            finishQuestion();
            loadWordLevel();
            EventBus.getDefault().post(new EventModels.RightFlag(true));
        } else if (isHintAvailable()) {
            if (keyboardView.getHintVisible()) {
                loseHeart();
                resultState = 2;
                showResultText(2);
                finishQuestion();
                String answerWord = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
                StudyHolder.studyProgress.recordWordError(answerWord, getRecite().CurrentQuestionType());
                EventBus.getDefault().post(new EventModels.RightFlag(false));
            } else {
                loseHeart();
                answerState = 1;
                getChallengeActivity().setFabIcon(2);
                keyboardView.setHintVisible(true);
                keyboardView.resetInput();
                resultState = 2;
                showResultText(2);
                String spellAnswer = getRecite().GetSpellAnswerR();
                // This is set after showResultText(2) has blanked the label, so it must stay after
                // that call.
                answerStatText.setText("答案为：\n" + spellAnswer);
            }
        } else {
            loseHeart();
            resultState = 2;
            showResultText(2);
            finishQuestion();
            String answerWord = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
            StudyHolder.studyProgress.recordWordError(answerWord, getRecite().CurrentQuestionType());
            EventBus.getDefault().post(new EventModels.RightFlag(false));
        }
    }

    /**
     * Every view field is found here, so it must run before any method that touches views. It ends
     * with initKeyboard, which needs the attached activity's window.
     */
    private void bindViews(View rootView) {
        answerStatText = (TextView)rootView.findViewById(R.id.answerStatTextView);
        resultTagText = (TextView)rootView.findViewById(R.id.resultTagTextView);

        exitButton = (Button)rootView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        extendView = rootView.findViewById(R.id.extendView);
        mainColorGroup = (ViewGroup)rootView.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);
        errorLine2 = rootView.findViewById(R.id.errorLine2);
        errorLine1 = rootView.findViewById(R.id.errorLine1);
        errorLine0 = rootView.findViewById(R.id.errorLine0);

        mAnswerText = (TextView)rootView.findViewById(R.id.answerTextView);
        mSmallAboveText = (TextView)rootView.findViewById(R.id.smallAboveTextView);

        packmanTargetImage = (ImageView)rootView.findViewById(R.id.packmanTarget);
        heartGroup = rootView.findViewById(R.id.heartGroup);
        packmanContainer = (ViewGroup)rootView.findViewById(R.id.packmanContainer);
        scaleView = rootView.findViewById(R.id.scaleView);

        progressGroup = (ViewGroup)rootView.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        choiceText0 = (TextView)rootView.findViewById(R.id.choiceTextView0);
        choiceText1 = (TextView)rootView.findViewById(R.id.choiceTextView1);
        choiceText2 = (TextView)rootView.findViewById(R.id.choiceTextView2);
        choiceText3 = (TextView)rootView.findViewById(R.id.choiceTextView3);
        choiceText4 = (TextView)rootView.findViewById(R.id.choiceTextView4);
        choiceText5 = (TextView)rootView.findViewById(R.id.choiceTextView5);
        choiceText6 = (TextView)rootView.findViewById(R.id.choiceTextView6);
        choiceText7 = (TextView)rootView.findViewById(R.id.choiceTextView7);
        choiceTexts = new ArrayList<>(MAX_CHOICES);

        choiceTexts.add(choiceText0);
        choiceTexts.add(choiceText1);
        choiceTexts.add(choiceText2);
        choiceTexts.add(choiceText3);
        choiceTexts.add(choiceText4);
        choiceTexts.add(choiceText5);
        choiceTexts.add(choiceText6);
        choiceTexts.add(choiceText7);

        choiceCard0 = (CardView)rootView.findViewById(R.id.choiceButton0);
        choiceCard1 = (CardView)rootView.findViewById(R.id.choiceButton1);
        choiceCard2 = (CardView)rootView.findViewById(R.id.choiceButton2);
        choiceCard3 = (CardView)rootView.findViewById(R.id.choiceButton3);
        choiceCard4 = (CardView)rootView.findViewById(R.id.choiceButton4);
        choiceCard5 = (CardView)rootView.findViewById(R.id.choiceButton5);
        choiceCard6 = (CardView)rootView.findViewById(R.id.choiceButton6);
        choiceCard7 = (CardView)rootView.findViewById(R.id.choiceButton7);

        choiceCards = new ArrayList<>(MAX_CHOICES);
        choiceCards.add(choiceCard0);
        choiceCards.add(choiceCard1);
        choiceCards.add(choiceCard2);
        choiceCards.add(choiceCard3);
        choiceCards.add(choiceCard4);
        choiceCards.add(choiceCard5);
        choiceCards.add(choiceCard6);
        choiceCards.add(choiceCard7);

        // Each card gets both listeners; the touch listener returns false, so clicks still reach
        // choiceClickListener.
        for (int i=0; i<choiceCards.size(); i++) {
            choiceCards.get(i).setOnClickListener(choiceClickListener);
            choiceCards.get(i).setOnTouchListener(choiceTouchListener);
        }

        progressLineView = rootView.findViewById(R.id.progressLineView);
        progressWidthView = rootView.findViewById(R.id.progressWidthView);
        choicesSpellGroup = (ViewGroup) rootView.findViewById(R.id.choicesSpellGroup);
        choiceFlowGroup = (FlowLayout) rootView.findViewById(R.id.choiceFlowGroup);
        listenButton = (ViewGroup)rootView.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);

        clearButton = (ViewGroup)rootView.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        romajiKeyboardButton = (Button)rootView.findViewById(R.id.showRomajiKeyboardButton);
        romajiKeyboardButton.setOnClickListener(this);
        // themeColor is used as a color resource id, and 0 leaves the layout's own colors.
        if (getChallengeActivity().themeColor != 0) {
            extendView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            heartGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            packmanContainer.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            scaleView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
        }

        mSmallAboveText.setVisibility(View.GONE);
        initKeyboard(rootView);
    }

    /**
     * Runs from onCreate, before any view exists. The empty choices array keeps
     * updateClearButton's length check valid until a question loads.
     */
    private void initState() {
        selectedIndexes = new ArrayList<>();
        choices = new String[0];
        if (!isHintAvailable()) {
            getChallengeActivity().onNextQuestion();
        }
    }

    private void checkAnswerLength() {
        getCurrentAnswer().length();
    }

    /**
     * answerState becomes 1 first, so the card and touch listeners ignore further taps. Callers
     * must set resultState before this call, because reportResult reads it.
     */
    private void finishQuestion() {
        answerState = 1;
        hideSpellGroup();
        reportResult(resultState == 1);
        getChallengeActivity().setFabIcon(2);
    }

    /**
     * Setting answerState back to 0 reopens the cards and the keyboard for input.
     */
    private void resetQuestionViews() {
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);
        answerState = 0;
        getChallengeActivity().setFabIcon(0);
    }

    /**
     * Unlike clearSelection, this ignores answerState, clears the typed text first and resets
     * every card, not only the visible ones.
     */
    private void resetSelection() {
        clearInput();
        selectedIndexes.clear();
        resetChoiceStyles();
        updateInputDisplay();
    }

    /**
     * Only while an answer is pending, it unstyles the visible cards, empties the selection and
     * the typed text, and calls the activity's onNextQuestion.
     */
    private void clearSelection() {
        if (answerState == 1) return;
        for (int i=0; i<choiceCards.size(); i++) {
            CardView choiceCard = choiceCards.get(i);
            if (choiceCard.getVisibility() == View.VISIBLE) {
                styleChoiceCard(choiceCard, false);
            }
        }
        selectedIndexes.clear();
        updateInputDisplay();
        getChallengeActivity().onNextQuestion();
        updateClearButton();
    }

    /**
     * Same save as saveProgress, but it closes the activity with a plain finish().
     */
    private void saveAndExit() {
        flushWordCache();
        if (StudyHolder.getNoteBook().IfChanged()) {
            StudyHolder.getNoteBook().jBookSave();
        }
        getActivity().finish();
    }

    /**
     * Resets input and styles, then shows the kana part of the answer word. Too many spell choices
     * shows a toast, saves and closes the activity. Otherwise the first n cards get pieces and
     * tags 0..n-1 and the rest are set to GONE with empty text; for 5 choices, cards 0 to 4 show
     * and 5 to 7 are gone.
     */
    protected void loadQuestion() {
        clearInput();
        selectedIndexes.clear();
        resetChoiceStyles();
        updateInputDisplay();
        String answerWord = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxR());
        String answerCode = AppUtil.getWordKanaPart(answerWord);
        // show all KANA from the word
        resultTagText.setText(answerCode);

        String[] spellChoices = getRecite().GetSpellChoicesR();
        if (spellChoices.length > MAX_CHOICES) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Spell Choice", Toast.LENGTH_LONG).show();
            saveProgress();
            return;
        }
        int i;
        for (i=0; i<spellChoices.length; i++) {
            CardView spellCard = choiceCards.get(i);
            TextView choiceText = choiceTexts.get(i);
            choiceText.setText(spellChoices[i]);
            spellCard.setTag(i);
            spellCard.setVisibility(View.VISIBLE);
        }
        choices = spellChoices;
        for ( ; i<choiceCards.size(); i++) {
            CardView spellCard = choiceCards.get(i);
            TextView choiceText = choiceTexts.get(i);
            choiceText.setText("");
            spellCard.setVisibility(View.GONE);
        }
        // With a hint available the keyboard is shown and the cards are INVISIBLE. Otherwise the
        // cards are shown and the keyboard button is hidden only when keyboard input is required.
        // setKeyboardRightAnswer runs in both branches, so switching to the keyboard later already
        // has the answer.
        if (isHintAvailable()) {
            getChallengeActivity().setFabIcon(0);
            getChallengeActivity().onNextQuestion();
            setKeyboardRightAnswer();
            keyboardContainer.setVisibility(View.VISIBLE);
            choicesSpellGroup.setVisibility(View.INVISIBLE);
            romajiKeyboardButton.setVisibility(View.GONE);
        } else {
            setKeyboardRightAnswer();
            keyboardContainer.setVisibility(View.GONE);
            choicesSpellGroup.setVisibility(View.VISIBLE);
            romajiKeyboardButton.setVisibility(View.VISIBLE);
            if (getChallengeActivity().needsKeyboardInput()) {
                romajiKeyboardButton.setVisibility(View.GONE);
            }
        }
    }

    protected void prepareSession() {
        getChallengeActivity().hideExplanation();
    }

    public static RomajiSpellFragment newInstance() {
        RomajiSpellFragment fragment = new RomajiSpellFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * In card mode this keeps mCurrentAnswer equal to the joined selection after every change.
     */
    private void updateInputDisplay() {
        String textCode = buildTypedText();
        setInputText(textCode);
        checkAnswerLength();
    }

    protected String getCurrentAnswer() {
        return mCurrentAnswer;
    }

    /**
     * Registration here and removal in onStop mean ReplayMarker events reach onEvent only while
     * the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    public MixRecite getRecite() {
        return getChallengeActivity().recite;
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Throws ClassCastException under any other activity, and returns null while the fragment is
     * detached.
     */
    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge)getActivity();
    }

    protected void setInputText(String current_answer) {
        mCurrentAnswer = current_answer;
        mAnswerText.setText(current_answer);
    }

    protected void clearInput() {
        mCurrentAnswer = "";
        mAnswerText.setText("");
    }

    /**
     * Only the "submit" mode triggers a check; a null mode just replaces the text.
     */
    @Override
    public void onInputReplace(String mode, String textCode) {
        resetInput(textCode);
        if (mode != null && mode.equals("submit")) {
            checkAnswer();
        }
    }

    @Override
    public void onInputCommit(String data, String textCode) {
        switch (data) {
            case "back":
                resetInput(textCode);
                break;
        }
    }

    /**
     * "textview" and "finish" submit the answer, "hide" returns to the cards, "back" replaces the
     * text and "help" opens the keyboard help; other types are ignored.
     */
    @Override
    public void onInputDelete(String type, String textCode) {
        switch (type) {
            case "textview":
            case "finish":
                onKeyboardFinish(textCode);
                break;
            case "hide":
                switchToHiddenMode();
                break;
            case "back":
                resetInput(textCode);
                break;
            case "help":
                keyboardView.showBasicHelp(getActivity());
                break;
        }
    }

    /**
     * Sends the keyboard an empty "back" key.
     */
    @Override
    public void onHidden() {
        keyboardView.onKeyClick("", "back");
    }

    /**
     * mCurrentAnswer is set before initState, so it is not null from the start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        mCurrentAnswer = "";
        initState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A space acts as the enter key, and one or more ASCII letters are passed to the keyboard as a
     * key release. The dash forms listed are all sent as "ー"; anything else is ignored.
     */
    @Override
    public void onLetterSelected(String letter) {
        if (letter.equals(" ")){
            handleEnterKey();
        } else if (letter.matches("[a-zA-Z]+")) {
            keyboardView.onKeyRelease(letter);
        } else if (letter.equals("－") || letter.equals("——") || letter.equals("-")){
            keyboardView.onKeyRelease("ー");
        }
    }

    /**
     * Shared by the space key, onShown and ReplayMarker events: it submits while waiting and
     * advances once the result is shown. Other answerState values do nothing.
     */
    public void handleEnterKey() {
        switch (answerState) {
            case 0:
                onSubmitAnswer();
                break;
            case 1:
                goToNextQuestion();
                break;
        }
    }

    /**
     * Ids without a case here, such as the listen button and mainColorGroup, get no action from
     * this handler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearButton:
                clearSelection();
                break;
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.showRomajiKeyboardButton:
                showKeyboardMode();
                break;
        }
    }

    public void onEvent(EventModels.ReplayMarker event) {
        handleEnterKey();
    }

    @Override
    public void onShown() {
        handleEnterKey();
    }

    /**
     * If the host has no recite, the inflated layout is returned without binding views or starting
     * a question. Otherwise binding comes before startQuestion, and the fragment then becomes the
     * activity's inputController. The first-use toast is shown once per install of the
     * "romaji_spell_hint" preference.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_romaji_spell_challenge, container, false);
        if (getRecite() == null) return rootView;
        bindViews(rootView);
        startQuestion();
        getChallengeActivity().loadAlwaysCorrectPreference();
        getChallengeActivity().inputController = this;
        if (!AppPreferences.isHintShown("romaji_spell_hint")){
            AppPreferences.setHintShown(true, "romaji_spell_hint");
            AppUtil.showToast("现在，请拼出假名的罗马音。");
        }
        return rootView;
    }

    /**
     * The negative button ends the challenge: it logs the abort analytics, including whether
     * hearts remain, and then saves and closes through saveProgress. The positive button only
     * dismisses the dialog.
     */
    public void showExitDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束").positiveText("继续").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {
                materialDialog.dismiss();
                Analytics.getInstance().trackLesson("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonIdx);
                if (getChallengeActivity().heartCount == 0) {
                    Analytics.getInstance().logEvent("z2_challenge_abort_no_heart");
                    Analytics.getInstance().trackTagType("z2_challenge_abort_no_heart_qtype", getRecite().CurrentQuestionType());
                } else {
                    Analytics.getInstance().trackTagType("z2_challenge_abort_has_heart_qtype", getRecite().CurrentQuestionType());
                }
                Analytics.getInstance().logEvent("z1_challenge_abort");
                Analytics.getInstance().stopTimer();
                Analytics.getInstance().logDuration("z1_challenge_abort_time_cost", Analytics.getInstance().getElapsedSeconds());
                Analytics.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);
                int total_words = getChallengeActivity().totalQuestions;
                // This is the number of questions already taken out of the recite: the total minus
                // those left.
                int current_j = total_words - getRecite().DataSize();
                // For example, a DataSize of 3 out of 12 questions logs 75. If totalQuestions
                // is 0, the float result is infinite or NaN, and the int cast gives
                // Integer.MAX_VALUE or 0.
                float percentage = ((float) current_j * 1.0f / (float) total_words) * 100.0f;
                int intPercentage = (int)percentage;
                Analytics.getInstance().trackPassedPercent("z1_challenge_abort_passed_percentage", intPercentage);
                saveProgress();
            }

            @Override
            public void onPositive(MaterialDialog materialDialog) {
                materialDialog.dismiss();
            }
        });
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

}
