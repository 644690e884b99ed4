/*
 * Drives a single spelling question of a challenge held by ActivityComplexChallenge, whose
 * MixRecite supplies the expected answer, up to eight choice fragments and the explanation.
 * loadChoiceQuestion picks one of three routes for the answer. Choice cards are joined in tap
 * order, the romaji or nine-key keyboard callbacks funnel into checkInput and submitText, and in
 * the kana book the handwriting verdict arrives as a StrokeResult event. Each verdict sets
 * questionMode (1 right, 2 wrong), may spend a heart and sets state to 1, after which the next
 * advance call moves the mix on and posts SwipeMarker. Hearts, flags, counters and progress live
 * on the hosting activity, which must be an ActivityComplexChallenge, and onCreateView must bind
 * the views before any input callback can touch them.
 */
package com.bradedex.zzplay.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import androidx.core.view.ViewCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.JpKeyboard.JpIOKeyboardView;
import com.bradedex.zzplay.module.handwriting.HandWritingView;
import com.bradedex.zzplay.module.handwriting.KanaDictionary;
import com.bradedex.zzplay.module.keyboard.KeyBoardView;
import com.bradedex.zzplay.module.keyboard.KeyboardActionListener;
import com.bradedex.zzplay.module.keyboard.KeyboardControlListener;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.StatTracker;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaView;
import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;

import app.network.AppHelper;
import app.player.VocabListHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class SpellChallengeFragment extends Fragment implements View.OnClickListener, KeyboardActionListener, KeyboardControlListener, JpIOKeyboardView.JpIOListener {
    /**
     * Capacity for the parallel choiceCards and choiceTexts lists; the layout supplies exactly
     * eight cards, and loadChoiceQuestion abandons a question with more than eight choice
     * fragments.
     */
    protected static int choiceCount = 8;

    private KeyBoardView keyBoardView;
    private RelativeLayout keyboardLayout;
    private JpIOKeyboardView jpKeyboardView;

    /**
     * Reset to 0 in loadQuestion before audio is requested, so a value left from an earlier call
     * never hides a failed playback.
     */
    protected int remainingStrokes = 0;

    private Button showRomajiButton;

    private TextView resultTagTextView;
    private TextView answerStatTextView;
    private Button appealButton;

    protected TextView answerTextView;
    private FuriganaView furiganaView;
    private TextPaint answerPaint;

    /**
     * Answer text shown in the furigana view, built from tapped choices by refreshSelection or
     * taken from keyboard callbacks in checkInput; set to an empty string in onCreate so
     * getCurrentText never returns null before a question loads.
     */
    private String currentText;

    private ImageView packmanTarget;
    protected Button exitButton;
    private View heartGroup;

    private ViewGroup packmanContainer;
    protected ViewGroup mainColorGroup;
    protected View extendView;
    private View scaleView;
    private ViewGroup progressGroup;
    protected ViewGroup handwritingGroup;
    protected HandWritingView handWritingView;
    protected ImageView handwritingBackground;
    protected Button freshHandWritingButton;

    protected TextView questionTextView;
    protected CardView choiceCard0, choiceCard1, choiceCard2, choiceCard3, choiceCard4, choiceCard5, choiceCard6, choiceCard7;
    protected ArrayList<CardView> choiceCards;
    protected TextView choiceText0, choiceText1, choiceText2, choiceText3, choiceText4, choiceText5, choiceText6, choiceText7;
    protected ArrayList<TextView> choiceTexts;
    protected ViewGroup listenButton;
    protected ViewGroup clearButton;
    protected ViewGroup choicesSpellGroup;
    protected FlowLayout choiceFlowGroup;
    protected View progressWidthView;
    protected View progressLineView;

    /**
     * 0 while the question awaits an answer and 1 once a verdict is shown; advance uses it to
     * choose between checking and moving on, and the card listeners, clearInput, showWrongState
     * and showRomajiKeyboard ignore input while it is 1.
     */
    protected int state;
    /**
     * Choice fragments of the current question, indexed like choiceCards; it starts as an empty
     * array so updateChoiceVisibility sees length 0 before any question loads.
     */
    protected String[] choices;
    /**
     * Indexes into choices in the order the cards were tapped; the same cards tapped in a
     * different order therefore produce a different answer text.
     */
    protected ArrayList<Integer> selectedIndexes;
    /**
     * 0 on load, 1 after a right answer and 2 after a wrong or abandoned one; goToNextQuestion
     * treats only 1 as the answer counting as key.
     */
    protected int questionMode;
    /**
     * Set only on the kana-book route, from the answer's first character; true when that character
     * is hiragana.
     */
    protected boolean isFlatKana;

    /**
     * Keeps advance from running while a correct stroke result waits out its 800 ms delay, so a
     * tap or a SkipMarker in that window cannot move on twice.
     */
    protected boolean inputLocked;
    private int pendingState;

    /**
     * Switches from the nine-key keyboard back to the romaji keyboard. The preference is stored so
     * later questions open the same keyboard, and the nine-key input and answer text are cleared
     * so nothing typed there carries over.
     */
    @Override
    public void onSpeakRequested(String phonetic) {
        AppPreferences.setLastKeyboardNine(false);
        jpKeyboardView.clearInput();
        answerTextView.setText("");
        keyboardLayout.setVisibility(View.VISIBLE);
        jpKeyboardView.setVisibility(View.GONE);
    }

    /**
     * Only in-progress edits are re-checked here; committed text is handled by the commit, delete
     * and submit callbacks.
     */
    @Override
    public void onInputUpdated(boolean committing, String newText) {
        if (!committing) {
            checkInput(newText);
        }
    }

    /**
     * Of the commit actions, only back re-checks the text; any other action name is ignored.
     */
    @Override
    public void onInputCommit(String action, String currentText) {
        switch (action) {
            case "back":
                checkInput(currentText);
                break;
        }
    }

    /**
     * Dispatches keyboard action keys by name. While the hint is showing, the switch to the
     * nine-key keyboard is refused with a toast and nothing changes. finish and textview submit
     * the text, help opens the keyboard menu, hide leaves for the choice cards and space replays
     * the word.
     */
    @Override
    public void onInputDelete(String action, String currentText) {
        switch (action) {
            case "nine_key":
                if (keyBoardView.getHintVisible()) {
                    Toast.makeText(getContext(), "无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The preference is written before the views swap, so loadChoiceQuestion and
                // showRomajiKeyboard reopen the nine-key keyboard next time.
                AppPreferences.setLastKeyboardNine(true);
                keyBoardView.clearInput();
                answerTextView.setText("");
                keyboardLayout.setVisibility(View.GONE);
                jpKeyboardView.setVisibility(View.VISIBLE);
                break;
            // Both actions submit; submitText first records whether the hint was visible and then
            // checks the answer.
            case "finish":
            case "textview":
                submitText(currentText);
                break;
            case "help":
                keyBoardView.showHelpMenu(getActivity());
                break;
            case "back":
                checkInput(currentText);
                break;
            case "hide":
                showWrongState();
                break;
            case "space":
                playWordAudio();
                break;
        }
    }

    /**
     * Replaced text is re-checked and marked like any other edit.
     */
    @Override
    public void onInputReplace(String action, String newText) {
        checkInput(newText);
        if (action != null) {
            action.equals("submit");
        }
    }

    /**
     * Nine-key submit: the text is marked first, then advance checks it while state is 0, or moves
     * to the next question once a verdict is showing.
     */
    @Override
    public void onAnswerSubmitted(boolean isRight, String filteredText) {
        checkInput(filteredText);
        advance();
    }

    /**
     * Outside the kana book, hiding the keyboard sends a back key to the romaji keyboard view.
     */
    @Override
    public void onHidden() {
        if (getChallengeActivity().isJapanese50Book) return;
        keyBoardView.onKeyClick("", "back");
    }

    /**
     * Showing the keyboard acts like the main button: advance checks the answer or moves on,
     * depending on state.
     */
    @Override
    public void onShown() {
        if (getChallengeActivity().isJapanese50Book) return;
        advance();
    }

    /**
     * Maps a selected letter onto the romaji keyboard. A space advances, a run of ASCII letters is
     * replayed as one key release, and all three dash forms become the long vowel mark ー. Any
     * other letter is ignored, as is every letter in the kana book.
     */
    @Override
    public void onLetterSelected(String letter) {
        if (getChallengeActivity().isJapanese50Book) return;
        if (letter.equals(" ")) {
            advance();
        } else if (letter.matches("[a-zA-Z]+")) {
            keyBoardView.onKeyRelease(letter);
        } else if (letter.equals("－") || letter.equals("——") || letter.equals("-")) {
            keyBoardView.onKeyRelease("ー");
        }
    }

    /**
     * Main step of a question. With state 0 it checks the typed or tapped text, or, in the kana
     * book, gives up the handwriting; with state 1 it moves to the next question. Other state
     * values, and any call while inputLocked is set, do nothing.
     */
    public void advance() {
        if (inputLocked) return;
        switch (state) {
            case 0:
                if (getChallengeActivity().isJapanese50Book) {
                    switchToHandwriting();
                } else {
                    checkAnswer();
                }
                break;
            case 1:
                goToNextQuestion();
                break;
        }
    }

    /**
     * Treats the handwriting as failed: it spends a heart, shows the kana image as the stroke
     * guide, marks the result wrong and locks the question. The canvas is cleared 300 ms later
     * rather than at once. questionMode is set to 2 before lockInput, because lockInput passes
     * questionMode == 1 on as the right/wrong flag.
     */
    private void switchToHandwriting() {
        consumeHeart();
        setStrokeVisible(true);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handWritingView.clear();
            }
        }, 300L);
        questionMode = 2;
        showResult(2);
        lockInput();
        LibraryHolder.getLibrary().playTag(2);
    }

    /**
     * Asks the activity whether keyboard hints are available; the answer decides between the
     * keyboard route and the choice-card route in loadChoiceQuestion, checkAnswer and initState.
     */
    private boolean canUseHint() {
        return getChallengeActivity().hasKeyboardHint();
    }

    /**
     * Freezes the question after a verdict: state 1 makes the tap handlers ignore input and turns
     * the next advance into goToNextQuestion. Callers must set questionMode first, since the
     * explanation is shown as right only when it is 1.
     */
    private void lockInput() {
        state = 1;
        hideBottomGroup();
        showAnswerResult(questionMode == 1);
        getChallengeActivity().setFabIcon(2);
    }

    /**
     * Hides any previous explanation through refreshProgress, then asks the activity to show the
     * word, its recite explanation and the dictionary's basic explanation. The whole step is
     * skipped in the kana book.
     */
    private void showAnswerResult(boolean right) {
        if (getChallengeActivity().isJapanese50Book) return;
        refreshProgress();
        String word = StudyHolder.getNoteBook().ReadWord(getCurrentMix().GetRightNoteBookIdx());
        String explanation = getCurrentMix().GetRightExplain();
        String basicExplain = getChallengeActivity().dict.GetExplainBasic(word);
        String[] lines;
        String secondLine;
        String firstLine;
        // The basic explanation is expected as two lines
        if (basicExplain.length() > 0 && (lines = basicExplain.split("\n")).length == 2) {
            // For "a\nb" the two lines become "a" and "b" after trimming.
            firstLine = lines[0].trim();
            secondLine = lines[1].trim();
        } else {
            // An empty explanation, or one that splits into one line or three or more lines,
            // leaves both lines blank.
            firstLine = "";
            secondLine = "";
        }
        getChallengeActivity().showExplanation(right, null, word, explanation, firstLine, secondLine);
    }

    /**
     * Leaves the keyboard route for the choice cards; it is reached from the hide key. Nothing
     * happens once a verdict is shown or when the activity requires keyboard input. Otherwise the
     * keyboard-enabled preference is turned off, the typed text and selection are cleared, and the
     * fab icon is reset after a 400 ms delay.
     */
    private void showWrongState() {
        if (state == 1) return;
        if (getChallengeActivity().needsKeyboardInput()) return;

        clearInput();
        keyBoardView.clearInput();
        AppPreferences.setKeyboardEnabled(false);
        getChallengeActivity().onNextQuestion();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getChallengeActivity().setFabIcon(0);
            }
        }, 400L);

        keyboardLayout.setVisibility(View.GONE);
        jpKeyboardView.setVisibility(View.GONE);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        showRomajiButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the canvas and plays the word again; remainingStrokes is overwritten with the new
     * playOnce result.
     */
    private void resetHandWriting() {
        handWritingView.clear();
        loadHandWritingStrokes();
    }

    /**
     * Stops and resets the shared VocabListHolder instance before the screen is left.
     */
    private void flushStrokes() {
        VocabListHolder.getInstance().stopAndReset();
    }

    /**
     * Runs flushStrokes first so playback stops before the screen goes away. The notebook is
     * written only when IfChanged reports a change, and then the activity finishes with its
     * transition.
     */
    private void saveAndExit() {
        flushStrokes();
        if (StudyHolder.getNoteBook().IfChanged())
            StudyHolder.getNoteBook().jBookSave();
        getChallengeActivity().finishWithTransition();
    }

    /**
     * The value returned by playOnce is kept in remainingStrokes; loadQuestion treats 0 as audio
     * that could not play.
     */
    private void loadHandWritingStrokes() {
        String word = StudyHolder.getNoteBook().ReadWord(getCurrentMix().GetRightNoteBookIdx());
        remainingStrokes = VocabListHolder.getInstance().playOnce(word);
    }

    /**
     * Replays the answer word. Unlike loadHandWritingStrokes, it discards the playOnce result, so
     * remainingStrokes keeps the value from load time.
     */
    private void playWordAudio() {
        String word = StudyHolder.getNoteBook().ReadWord(getCurrentMix().GetRightNoteBookIdx());
        VocabListHolder.getInstance().playOnce(word);
    }

    /**
     * Called after a card is added to the selection. When the activity's isAnswerCorrect returns
     * true, the selection is tested against the answer; otherwise only the clear and listen
     * buttons are updated.
     */
    private void evaluateChoice() {
        if (getChallengeActivity().isAnswerCorrect()) {
            checkChoiceAnswer();
        } else {
            updateChoiceVisibility();
        }
    }

    /**
     * A full match disables both keyboards and checks again 200 ms later: checkAnswer runs only if
     * the text still matches, and otherwise input is re-enabled. For text that does not match and
     * for which AnswerStartWithS is false, onNextQuestion runs and the buttons are updated. Text
     * that AnswerStartWithS accepts is left as it is.
     */
    private void checkChoiceAnswer() {
        String input = getCurrentText();
        getCurrentMix().GetSpellAnswer();
        if (getCurrentMix().CheckChoiceMatch(input)) {
            keyBoardView.setKeyboardInteractive(false);
            jpKeyboardView.setKeyboardInteractive(false);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The text is read again because the selection can change during the delay.
                    String input = getCurrentText();
                    getCurrentMix().GetSpellAnswer();
                    if (getCurrentMix().CheckChoiceMatch(input)) {
                        checkAnswer();
                        keyBoardView.setKeyboardInteractive(false);
                        jpKeyboardView.setKeyboardInteractive(false);
                    } else {
                        keyBoardView.setKeyboardInteractive(true);
                        jpKeyboardView.setKeyboardInteractive(true);
                    }
                }
            }, 200L);
        } else if (!getCurrentMix().AnswerStartWithS(input)) {
            getChallengeActivity().onNextQuestion();
            updateChoiceVisibility();
        }
    }

    /**
     * Chooses between the listen and clear buttons. After a verdict only the clear button is
     * hidden. Before a verdict, clear replaces listen only when every choice is selected: with 4
     * choices and 4 selected, clear shows; with 3 selected, listen shows. An empty choices array
     * always shows listen.
     */
    private void updateChoiceVisibility() {
        if (state == 1) {
            clearButton.setVisibility(View.GONE);
        } else {
            if (choices.length != 0 && choices.length == selectedIndexes.size()) {
                listenButton.setVisibility(View.GONE);
                clearButton.setVisibility(View.VISIBLE);
            } else {
                listenButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateChoiceCards() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            choiceFlowGroup.getLayoutTransition().setDuration(175L);
        }
        String[] choices = getCurrentMix().GetSpellChoices();
        for (int i = 0; i < choices.length; i++) {
            CardView choiceCard = choiceCards.get(i);
            // A pressed card has no elevation
            if (choiceCard.getCardElevation() < 0.001) {
                choiceCard.setVisibility(View.VISIBLE);
            } else {
                choiceCard.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Unpresses all eight cards, including hidden and removed ones.
     */
    private void resetChoiceCards() {
        for (int i = 0; i < choiceCards.size(); i++) {
            CardView view = choiceCards.get(i);
            setCardPressed(view, false);
        }
    }

    /**
     * Rebuilds the answer text from the selection after every change, so removing a tap from the
     * middle also removes its fragment from the middle of the text.
     */
    private void refreshSelection() {
        String selectedText = joinSelectedChoices();
        setCurrentText(selectedText);
        measureInput();
    }

    /**
     * Counts the leading characters the two strings share. "かき" and "かく" give 1. "か" and "かく" also
     * give 1, because the loop stops at the shorter length and the final return covers a full
     * match.
     */
    private int commonPrefixLength(String a, String b) {
        for (int i = 0; i < a.length() && i < b.length(); i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return i;
            }
        }
        return Math.min(a.length(), b.length());
    }

    /**
     * Sets up the text and selection state before any view exists, so callbacks that reach
     * joinSelectedChoices or updateChoiceVisibility never see null lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        currentText = "";
        initState();
    }

    /**
     * Creates the fragment with an empty argument bundle; the question itself is read from the
     * hosting activity's recite.
     */
    public static SpellChallengeFragment newInstance() {
        SpellChallengeFragment fragment = new SpellChallengeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When the activity has no recite, the bare layout is returned, the view fields stay unbound
     * and the fragment is not registered as the activity's inputController.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spell_challenge_u2, container, false);
        if (getCurrentMix() == null) {
            // No recite data: return the bare layout
            return view;
        }
        // Binding must come before loadQuestion, which writes to the cards, the furigana view and
        // the keyboards.
        bindViews(view);
        loadQuestion();
        getChallengeActivity().loadAlwaysCorrectPreference();
        getChallengeActivity().inputController = this;
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the EventBus call in onStop; the onEvent handlers only fire between the two.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Resets both keyboards and the tapped selection, unpressing only visible cards, then rebuilds
     * the now empty answer text and updates the buttons. It is ignored after a verdict, so the
     * shown answer stays.
     */
    private void clearInput() {
        if (state == 1) return;
        keyBoardView.clearInput();
        jpKeyboardView.clearInput();

        for (int i = 0; i < choiceCards.size(); i++) {
            CardView view = choiceCards.get(i);
            if (view.getVisibility() == View.VISIBLE) {
                setCardPressed(view, false);
            }
        }
        selectedIndexes.clear();
        refreshSelection();
        getChallengeActivity().onNextQuestion();
        updateChoiceVisibility();
    }

    /**
     * Before a question is answered, the result tag takes the place of the answer status line.
     */
    private void showResultTag() {
        answerStatTextView.setVisibility(View.INVISIBLE);
        resultTagTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Prepares the mix's current question; an empty mix means no questions remain, and nothing is
     * drawn. enterReadyState sets state to 0 before updateChoiceVisibility reads it, and audio is
     * requested last, after the route is chosen.
     */
    private void loadQuestion() {
        if (getCurrentMix().DataSize() == 0) return;

        showResultTag();
        questionMode = 0;
        remainingStrokes = 0;
        enterReadyState();
        loadChoiceQuestion();
        updateChoiceVisibility();

        loadHandWritingStrokes();

        // A playOnce result of 0 counts as failed audio. clearedCount lives on the activity, so
        // the toast appears only for the first three failures: counts 1, 2 and 3 show it, and
        // count 4 does not.
        if (remainingStrokes == 0) {
            getChallengeActivity().clearedCount++;
            if (getChallengeActivity().clearedCount <= 3) {
                AppUtil.showToast("无法播放发音，请确保联网或已下载离线语音。");
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the space the choice area takes in the layout.
     */
    private void hideBottomGroup() {
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    private void enterReadyState() {
        state = 0;
        getChallengeActivity().setFabIcon(0);
    }

    /**
     * Keeps currentText and the furigana view in step. It passes -1, -1 as the range, as
     * checkInput does when it sets no mismatch range.
     */
    protected void setCurrentText(String text) {
        currentText = text;
        furiganaView.setMarkedText(answerPaint, text, -1, -1);
    }

    protected String getCurrentText() {
        return currentText;
    }

    private void resetQuestion() {
        clearAnswer();
        selectedIndexes.clear();
        resetChoiceCards();
        refreshSelection();
    }

    /**
     * Registers the fragment with both keyboards and then sizes them; setupKeyboardHeight needs
     * keyBoardView to be found first.
     */
    private void initKeyboards(View root) {
        keyboardLayout = (RelativeLayout) root.findViewById(R.id.keyboard);
        keyBoardView = (KeyBoardView) root.findViewById(R.id.keyboard_layout);
        keyBoardView.setKeyboardViewListener(this);

        jpKeyboardView = (JpIOKeyboardView) root.findViewById(R.id.keyboard_jp_nine_key);
        jpKeyboardView.setJpIOKeyboardViewListener(this);

        setupKeyboardHeight();
    }

    /**
     * popup dialog
     */
    public void showExitDialog() {
        // The negative button ends the challenge and the positive one only dismisses the dialog.
        // When ending, all analytics calls are made before saveAndExit finishes the activity.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束")
                .positiveText("继续")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();

                        Analytics.getInstance().trackLesson("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonIdx);

                        // Abort events are split by whether any hearts were left.
                        if (getChallengeActivity().heartCount == 0) {
                            Analytics.getInstance().logEvent("z2_challenge_abort_no_heart");
                            Analytics.getInstance().trackTagType("z2_challenge_abort_no_heart_qtype", getCurrentMix().CurrentQuestionType());
                        } else {
                            Analytics.getInstance().trackTagType("z2_challenge_abort_has_heart_qtype", getCurrentMix().CurrentQuestionType());
                        }
                        Analytics.getInstance().logEvent("z1_challenge_abort");
                        Analytics.getInstance().stopTimer();
                        Analytics.getInstance().trackTimeCost("z1_challenge_abort_time_cost", Analytics.getInstance().getElapsedSeconds());
                        Analytics.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);
                        // Share of questions done: with 20 questions and 5 left, 15 / 20 * 100
                        // gives 75. The subtraction is turned into a float before dividing, so
                        // integer division cannot cut the ratio to 0.
                        int percent = (int) (((getChallengeActivity().totalQuestions - getCurrentMix().DataSize()) * 1.0f) / getChallengeActivity().totalQuestions * 100.0f);
                        Analytics.getInstance().trackPassedPercent("z1_challenge_abort_passed_percentage", percent);
                        saveAndExit();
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

    /**
     * Marks the part of the user's text that differs from the expected answer, as reported by
     * compareAnswerRange. A range that is null, negative, reversed or past the end of the text
     * falls back to marking the whole text. For a text of length 4, {1, 3} marks 1 to 3, while {3,
     * 1} marks 0 to 4.
     */
    private void highlightFurigana() {
        String answer = getCurrentMix().GetSpellAnswer();
        String filteredText = getCurrentText();
        int[] range = FuriganaUtils.compareAnswerRange(choices, selectedIndexes, answer, filteredText);
        if (range == null
                || range[0] < 0 || range[1] < 0
                || range[0] > range[1]
                || range[1] > filteredText.length()
                || range[0] > filteredText.length()) {
            furiganaView.setMarkedText(answerPaint, filteredText, 0, filteredText.length());
        } else {
            String word = StudyHolder.getNoteBook().ReadWord(getCurrentMix().GetRightNoteBookIdx());
            // Words whose kanji part is letters only are always marked whole.
            if (AppUtil.isLettersOnly(AppUtil.getWordKanjiPart(word))) {
                furiganaView.setMarkedText(answerPaint, filteredText, 0, filteredText.length());
            } else {
                furiganaView.setMarkedText(answerPaint, filteredText, range[0], range[1]);
            }
        }
    }

    /**
     * Draws the verdict line and answer text. Type 1 shows the correct word with its reading; type
     * 2 blanks the status line and marks the wrong part of the user's text. Other types do
     * nothing.
     */
    private void showResult(int type) {
        switch (type) {
            case 1:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");
                String word = StudyHolder.getNoteBook().ReadWord(getCurrentMix().GetRightNoteBookIdx());
                getCurrentMix().GetRightExplain();
                String kanaPart = AppUtil.getWordKanaPart(word);
                String kanjiPart = AppUtil.getWordKanjiPart(word);
                // When the kanji part equals the whole word, the furigana view keeps the text it
                // already shows.
                if (!kanjiPart.equals(word)) {
                    if (AppUtil.isLettersOnly(kanjiPart)) {
                        // Here the kana part comes first in the markup, whereas the fallback below
                        // puts the kanji part first.
                        furiganaView.setMarkedText(answerPaint, "{" + kanaPart + ";" + kanjiPart + "}", -1, -1);
                    } else {
                        // The weight is the ratio of two dimension resources, truncated to an int;
                        // an empty or invalid result falls back to the simple two-part markup.
                        String spanString = FuriganaUtils.buildFuriganaWithWeight((int) (getChallengeActivity().getResources().getDimension(R.dimen.zz_material_display2_45) / getChallengeActivity().getResources().getDimension(R.dimen.zz_material_headline_24)), kanaPart, kanjiPart);
                        if (TextUtils.isEmpty(spanString) || !FuriganaUtils.isValidFuriganaMarkup(spanString)) {
                            spanString = "{" + kanjiPart + ";" + kanaPart + "}";
                        }
                        furiganaView.setMarkedText(answerPaint, spanString, -1, -1);
                    }
                }
                break;
            case 2:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");
                highlightFurigana();
                break;
        }
    }

    private void showOrderedChoices() {
        String[] orderedChoices = getCurrentMix().GetOrderedChoices();
        if (orderedChoices.length > 0 && orderedChoices.length <= 8) {
            if (orderedChoices.length == 1) {
                for (int i = 0; i < choices.length; i++) {
                    CardView choiceCard = choiceCards.get(i);
                    if (choices[i].equals(orderedChoices[0])) {
                        choiceCard.setVisibility(View.VISIBLE);
                    } else {
                        choiceCard.setVisibility(View.INVISIBLE);
                    }
                }
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                choiceFlowGroup.getLayoutTransition().setDuration(175L);
            }
            choiceFlowGroup.removeAllViews();
            ArrayList<String> selectedChoices = new ArrayList<>();
            for (int i = 0; i < selectedIndexes.size(); i++) {
                int idx = selectedIndexes.get(i);
                selectedChoices.add(choices[idx]);
            }
            Collections.sort(selectedChoices);
            for (int i = 0; i < orderedChoices.length; i++) {
                CardView choiceCard = choiceCards.get(i);
                TextView choiceText = choiceTexts.get(i);
                AppUtil.setTextLocaleSafe(choiceText, Locale.JAPANESE);
                int position = Collections.binarySearch(selectedChoices, orderedChoices[i]);
                if (position >= 0) {
                    selectedChoices.remove(position);
                    setCardPressed(choiceCard, true);
                } else {
                    setCardPressed(choiceCard, false);
                }
                choiceText.setText(orderedChoices[i]);
                choiceCard.setTag(i);
                choiceFlowGroup.addView(choiceCard);
            }
            return;
        }
        AppUtil.logDebug("error length");
    }

    /**
     * Empty text counts as wrong without calling CheckChoiceMatch. explainShown is set before
     * branching, so it is updated on every path.
     */
    private void checkAnswer() {
        String filteredText = getCurrentText();
        boolean correct = !TextUtils.isEmpty(filteredText) ? getCurrentMix().CheckChoiceMatch(filteredText) : false;
        getChallengeActivity().explainShown = !correct;
        // Three outcomes follow. A right answer locks the question. A wrong answer while the hint
        // is already showing, or when hints are not allowed, spends a heart, records the error and
        // locks. A wrong answer before the hint shows, with hints allowed, spends a heart and
        // turns the hint on.
        if (correct) {
            getChallengeActivity().onCorrectProgress();
            questionMode = 1;
            showResult(1);
            lockInput();
            LibraryHolder.getLibrary().playTag(1);
            EventBus.getDefault().post(new EventModels.RightFlag(true));
        } else if (canUseHint()) {
            // 可以用点击提示按钮来帮助
            if (keyBoardView.getHintVisible()) {
                // The hint was already showing, so this miss is final and the word is logged as an
                // error.
                consumeHeart();
                questionMode = 2;
                showResult(2);
                lockInput();
                String word = StudyHolder.getNoteBook().ReadWord(getCurrentMix().GetRightNoteBookIdx());
                StudyHolder.studyProgress.recordWordError(word, getCurrentMix().CurrentQuestionType());
                EventBus.getDefault().post(new EventModels.RightFlag(false));
            } else {
                // A heart is spent and state becomes 1, but lockInput is not called. The keyboard
                // therefore stays visible with the hint on, and the expected answer is written
                // into the status line. A later submit while the hint shows reaches the branch
                // above, and the next advance moves on.
                consumeHeart();
                state = 1;
                getChallengeActivity().setFabIcon(2);
                keyBoardView.setHintVisible(true);
                keyBoardView.resetInput();
                if (jpKeyboardView.getVisibility() == View.VISIBLE) {
                    jpKeyboardView.showHint();
                }

                questionMode = 2;
                showResult(2);

                String answer = getCurrentMix().GetSpellAnswer();
                answerStatTextView.setText("答案为：\n" + answer);
            }
        } else {
            consumeHeart();
            questionMode = 2;
            showResult(2);
            lockInput();
            String word = StudyHolder.getNoteBook().ReadWord(getCurrentMix().GetRightNoteBookIdx());
            StudyHolder.studyProgress.recordWordError(word, getCurrentMix().CurrentQuestionType());
            EventBus.getDefault().post(new EventModels.RightFlag(false));
        }
    }

    /**
     * No heart is spent in always-challenge mode, and the count stops at 0; the activity redraws
     * the hearts after each decrement.
     */
    private void consumeHeart() {
        if (getChallengeActivity().isAlwaysChallenge()) return;
        if (getChallengeActivity().heartCount > 0) {
            getChallengeActivity().heartCount--;
            getChallengeActivity().refreshHeartViews();
        }
    }

    /**
     * Pressed cards are drawn flat, with elevation 0, in the pressed colour. Unpressed cards go
     * back to white at 2 dp, the same height the touch listener restores on release.
     */
    private void setCardPressed(CardView card, boolean pressed) {
        if (pressed) {
            card.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            card.setCardElevation(0.0f);
        } else {
            card.setCardBackgroundColor(getResources().getColor(R.color.white));
            card.setCardElevation(AppUtil.dpToPx(getActivity(), 2.0f));
        }
    }

    private int getCardWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels - AppUtil.dpToPx(getChallengeActivity(), 68 * 2);
    }

    /**
     * With choices {"か", "き", "く"} and selectedIndexes [2, 0] the result is "くか"; an empty
     * selection gives an empty string.
     */
    private String joinSelectedChoices() {
        String selectedText = "";
        for (int i = 0; i < selectedIndexes.size(); i++) {
            int idx = selectedIndexes.get(i);
            selectedText += choices[idx];
        }
        return selectedText;
    }

    /**
     * Scales the whole source region to the target size with filtering. Each factor is target over
     * source for its axis; for example, 200 to 100 pixels wide gives 0.5, so unequal ratios
     * stretch the image.
     */
    public Bitmap scaleBitmap(Bitmap baseBitmap, int beforeWidth, int beforeHeight, int afterWidth, int afterHeight) {
        int baseWidth = beforeWidth;
        int baseHeight = beforeHeight;

        float scaleWidth = 0;
        float scaleHeight = 0;

        Matrix matrix = new Matrix();
        scaleWidth = ((float) afterWidth) / baseWidth;
        scaleHeight = ((float) afterHeight) / baseHeight;
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(baseBitmap, 0, 0, baseWidth, baseHeight, matrix,
                true);
        return resizedBitmap;
    }

    /**
     * Draws back at the origin and front centred, on a new ARGB_8888 bitmap the size of back. A
     * 100-pixel front on a 120-pixel back is drawn at offset 10; a larger front gets a negative
     * offset and is cropped.
     */
    public Bitmap overlayBitmap(Bitmap front, Bitmap back) {
        Bitmap bitmapResult = Bitmap.createBitmap(back.getWidth(),
                back.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResult);
        canvas.drawBitmap(back, 0, 0, null);
        canvas.drawBitmap(front,
                (back.getWidth() - front.getWidth()) / 2,
                (back.getHeight() - front.getHeight()) / 2,
                null);
        canvas.save();
        canvas.restore();
        return bitmapResult;
    }

    /**
     * Builds a picture of the failed attempt and writes it to getWrongHandWritingPath: the user's
     * strokes, over the reference kana image, over a white card. The background view must already
     * be measured, since both sizes come from its measured height and width.
     */
    private void saveWrongHandWritingImage() {
        // Both sizes are four fifths of the background view; a 500-pixel-high view gives an image
        // size of 400.
        int imageSize = handwritingBackground.getMeasuredHeight() * 4 / 5;
        int strokeSize = handwritingBackground.getMeasuredWidth() * 4 / 5;
        String filePath = getWrongHandWritingPath();

        Bitmap strokeBitmap = handWritingView.exportBitmap(strokeSize, imageSize, 0);
        Bitmap handwritingImage = ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), handWritingView.getKanaImageId())).getBitmap();
        // The reference image is scaled to a square of the image size less 48 dp, leaving a margin
        // inside the white card.
        handwritingImage = scaleBitmap(
                handwritingImage,
                handwritingImage.getWidth(),
                handwritingImage.getHeight(),
                imageSize - AppUtil.dpToPx(getChallengeActivity(), 24 * 2),
                imageSize - AppUtil.dpToPx(getChallengeActivity(), 24 * 2));

        Bitmap whiteBackgroundOriginBitmap = BitmapFactory.decodeResource(getChallengeActivity().getResources(), R.drawable.appeal_white_bg);
        // The white card is 10 pixels larger on each axis than the sizes of the layers centred on
        // it.
        Bitmap whiteBackgroundBitmap = scaleBitmap(
                whiteBackgroundOriginBitmap,
                whiteBackgroundOriginBitmap.getWidth(),
                whiteBackgroundOriginBitmap.getHeight(),
                strokeSize + 10,
                imageSize + 10);

        Bitmap bitmap = overlayBitmap(strokeBitmap,
                overlayBitmap(
                        handwritingImage,
                        whiteBackgroundBitmap));

        File file = new File(filePath);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected String getWrongHandWritingPath() {
        return AppUtil.getCacheDir() + "wrong-handwriting.png";
    }

    /**
     * Shows the saved attempt image in a dialog that cannot be cancelled. It reads the file
     * written by saveWrongHandWritingImage, which the StrokeResult handler calls before making the
     * appeal button visible. Sending needs a network; without one, a message dialog is shown and
     * nothing is tracked.
     */
    public void sendHandWritingFeedback() {
        Bitmap bitmap = BitmapFactory.decodeFile(getWrongHandWritingPath());

        ImageView stokeImageView = new ImageView(getChallengeActivity());
        stokeImageView.setImageBitmap(bitmap);
        stokeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(getChallengeActivity())
                .title("我的书写应该是正确的，反馈问题给最最君")
                .customView(stokeImageView, false)
                .positiveText("发送")
                .negativeText("取消")
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                            AppHelper.showMessageDialog("您需要先联网", "", false, getActivity());
                        } else {
                            StatTracker.trackAnswer(PresenterHolder.getPresenter().getUserNumber() + "", false);
                        }
                    }
                });
        materialDialogBuilder.show();
    }

    /**
     * Empties the answer text without touching the selection; callers clear selectedIndexes
     * themselves.
     */
    protected void clearAnswer() {
        currentText = "";
        furiganaView.setMarkedText(answerPaint, "", -1, -1);
    }

    /**
     * Shows typed text and marks where it stops matching the answer. If AnswerStartWithS accepts
     * the text with lowercase ASCII letters removed, nothing is marked. Otherwise the text is
     * marked from the first differing character to the end, or marked whole when it matches the
     * start of the answer.
     */
    private void checkInput(String input) {
        String answer = getCurrentMix().GetSpellAnswer();
        // Lowercase ASCII letters are stripped only for the AnswerStartWithS test; the shown text
        // keeps them.
        String filteredAnswer = input.replaceAll("[a-z]", "");
        if (input.length() == 0) {
            setCurrentText(input);
        } else {
            setCurrentText(input);
            if (getCurrentMix().AnswerStartWithS(filteredAnswer)) {
                furiganaView.setMarkedText(answerPaint, this.currentText, -1, -1);
            } else {
                // For text "かき" and answer "かく" the shared prefix is 1, so characters 1 to 2 are
                // marked; for text "か" the prefix equals the length, and the whole text is marked.
                int comense = commonPrefixLength(this.currentText, answer);
                if (comense < this.currentText.length()) {
                    furiganaView.setMarkedText(answerPaint, this.currentText, comense, this.currentText.length());
                } else {
                    furiganaView.setMarkedText(answerPaint, this.currentText, 0, this.currentText.length());
                }
            }
        }
    }

    /**
     * extraFlag is recorded at submit time; goToNextQuestion reads it to decide whether the answer
     * counts as key.
     */
    private void submitText(String input) {
        if (keyBoardView.getHintVisible()) {
            getChallengeActivity().extraFlag = true;
        } else {
            getChallengeActivity().extraFlag = false;
        }
        // checkInput stores the text that checkAnswer then reads back through getCurrentText.
        checkInput(input);
        checkAnswer();
    }

    /**
     * Resets the answer and fills the cards, then picks the route for the question. The kana book
     * gets handwriting; when hints are allowed, a keyboard with the expected answer loaded is
     * shown; otherwise the choice cards are shown.
     */
    protected void loadChoiceQuestion() {
        clearAnswer();
        selectedIndexes.clear();
        resetChoiceCards();
        refreshSelection();
        resultTagTextView.setText(getCurrentMix().GetRightExplain());
        String[] orderedChoices = getCurrentMix().GetSpellChoices();
        // Only eight cards exist, so a question with more choices is abandoned: the notebook is
        // saved and the activity finishes.
        if (orderedChoices.length > 8) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Spell Choice", Toast.LENGTH_LONG).show();
            saveAndExit();
            return;
        } else {
            // Each used card's tag is its index in choices, which choiceClickListener reads back;
            // unused cards are blanked and taken out of layout with GONE.
            for (int i = 0; i < orderedChoices.length; i++) {
                CardView choiceCard = choiceCards.get(i);
                TextView choiceText = choiceTexts.get(i);
                AppUtil.setTextLocaleSafe(choiceText, Locale.JAPANESE);
                choiceText.setText(orderedChoices[i]);
                choiceCard.setTag(i);
                choiceCard.setVisibility(View.VISIBLE);
            }
            // Assigned only after the cards are filled; on the oversized path above, choices keeps
            // its previous value.
            choices = orderedChoices;
            for (int i = orderedChoices.length; i < choiceCards.size(); i++) {
                CardView choiceCard = choiceCards.get(i);
                TextView choiceText = choiceTexts.get(i);
                choiceText.setText("");
                choiceCard.setVisibility(View.GONE);
            }
        }
        getChallengeActivity().clearInputFlag();

        boolean isKana = getChallengeActivity().isJapanese50Book;
        if (isKana) {
            String kanaAnswer = getCurrentMix().GetSpellAnswer();
            getCurrentMix().GetRightExplain();
            KanaDictionary.KanaEntry wordInfo = KanaDictionary.getInstance().findKana(kanaAnswer);
            handWritingView.clear();
            // A missing dictionary entry or a failed load falls back to choice cards and posts
            // ExitMarker to the activity.
            if (wordInfo != null && handWritingView.setKana(wordInfo)) {
                handwritingGroup.setVisibility(View.VISIBLE);
                choicesSpellGroup.setVisibility(View.INVISIBLE);
                getChallengeActivity().setFabIcon(0);
                getChallengeActivity().onNextQuestion();
                setStrokeVisible(false);

                // The first character decides whether the tag says hiragana or katakana.
                isFlatKana = AppUtil.isHiragana(kanaAnswer.charAt(0));
                String type = isFlatKana ? "平假名" : "片假名";

                String tip = "";
                int kanaCaseID = -1;
                // Only the listed answers get a tip; any other answer leaves kanaCaseID at -1 and
                // the tip empty.
                switch (kanaAnswer) {
                    // 平假名
                    case "お":
                        kanaCaseID = 0;
                        break;
                    case "じ":
                        kanaCaseID = 1;
                        break;
                    case "ず":
                        kanaCaseID = 2;
                        break;
                    case "ぢ":
                        kanaCaseID = 3;
                        break;
                    case "づ":
                        kanaCaseID = 4;
                        break;
                    case "を":
                        kanaCaseID = 5;
                        break;
                    // 片假名
                    case "オ":
                        kanaCaseID = 6;
                        break;
                    case "ジ":
                        kanaCaseID = 7;
                        break;
                    case "ズ":
                        kanaCaseID = 8;
                        break;
                    case "ヂ":
                        kanaCaseID = 9;
                        break;
                    case "ヅ":
                        kanaCaseID = 10;
                        break;
                    case "ヲ":
                        kanaCaseID = 11;
                        break;
                    // 拗音
                    case "りゅ":
                        kanaCaseID = 12;
                        break;
                    case "リュ":
                        kanaCaseID = 13;
                        break;
                }

                // Several IDs share one tip text, for example 0 and 6 for お and オ, and 5 and 11
                // for を and ヲ.
                switch (kanaCaseID) {
                    case 0:
                    case 6:
                        tip = "罗马音是o。";
                        break;
                    case 1:
                        tip = "不是ぢ。";
                        break;
                    case 2:
                        tip = "不是づ。";
                        break;
                    case 3:
                        tip = "不是じ。";
                        break;
                    case 4:
                        tip = "不是ず。";
                        break;
                    case 5:
                    case 11:
                        tip = "罗马音是wo。";
                        break;
                    case 7:
                        tip = "不是ヂ。";
                        break;
                    case 8:
                        tip = "不是ヅ。";
                        break;
                    case 9:
                        tip = "不是ジ。";
                        break;
                    case 10:
                        tip = "不是ズ。";
                        break;
                    case 12:
                        tip = "注意，平假名。";
                        break;
                    case 13:
                        tip = "注意，片假名。";
                        break;
                }

                String stroke = "";
                // A single character shows its total stroke count. For a longer answer, the first
                // character's own count is split off when it is smaller: a total of 5 with a
                // first-character count of 2 reads 共2+3划. Otherwise, or when the first character
                // has no entry, the total alone is shown.
                if (kanaAnswer.length() <= 1) {
                    stroke = String.format("共%d划", wordInfo.stroke);
                } else {
                    String smallKana = kanaAnswer.substring(0, 1);
                    KanaDictionary.KanaEntry smallWordInfo = KanaDictionary.getInstance().findKana(smallKana);
                    if (smallWordInfo != null) {
                        if (wordInfo.stroke > smallWordInfo.stroke) {
                            stroke = String.format("共%d+%d划", smallWordInfo.stroke, wordInfo.stroke - smallWordInfo.stroke);
                        } else {
                            stroke = String.format("共%d划", wordInfo.stroke);
                        }
                    } else {
                        stroke = String.format("共%d划", wordInfo.stroke);
                    }
                }

                // The tag joins type, stroke text and tip, so an answer with no tip ends right
                // after the stroke text.
                resultTagTextView.setText(String.format("%s，%s。%s", type, stroke, tip));
            } else {
                handwritingGroup.setVisibility(View.INVISIBLE);
                keyboardLayout.setVisibility(View.GONE);
                jpKeyboardView.setVisibility(View.GONE);
                choicesSpellGroup.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new EventModels.ExitMarker());
            }
            this.showRomajiButton.setVisibility(View.GONE);
        } else if (canUseHint()) {
            // 可以用点击提示按钮来帮助
            getChallengeActivity().setFabIcon(0);
            getChallengeActivity().onNextQuestion();

            // Both keyboards receive the expected answer before one of them is shown.
            showAnswerOnKeyboards();

            handwritingGroup.setVisibility(View.INVISIBLE);
            // Reopens whichever keyboard the preference records as last used.
            if (AppPreferences.isLastKeyboardNine()) {
                keyboardLayout.setVisibility(View.GONE);
                jpKeyboardView.setVisibility(View.VISIBLE);
            } else {
                keyboardLayout.setVisibility(View.VISIBLE);
                jpKeyboardView.setVisibility(View.GONE);
            }
            choicesSpellGroup.setVisibility(View.INVISIBLE);
            this.showRomajiButton.setVisibility(View.GONE);
        } else {
            showAnswerOnKeyboards();

            handwritingGroup.setVisibility(View.INVISIBLE);
            keyboardLayout.setVisibility(View.GONE);
            jpKeyboardView.setVisibility(View.GONE);
            choicesSpellGroup.setVisibility(View.VISIBLE);
            this.showRomajiButton.setVisibility(View.VISIBLE);
            // When the activity requires keyboard input, the romaji button is hidden again.
            if (getChallengeActivity().needsKeyboardInput()) {
                this.showRomajiButton.setVisibility(View.GONE);
            }
        }
    }

    private void showAnswerOnKeyboards() {
        String answer = getCurrentMix().GetSpellAnswer();
        keyBoardView.setRightAnswer(answer);
        jpKeyboardView.setAnswerText(answer);
    }

    /**
     * Only hides the activity's explanation panel; it runs before each new explanation and between
     * questions.
     */
    protected void refreshProgress() {
        getChallengeActivity().hideExplanation();
    }

    /**
     * bind views, set listeners
     */
    private void bindViews(View root) {
        answerStatTextView = (TextView) root.findViewById(R.id.answerStatTextView);
        resultTagTextView = (TextView) root.findViewById(R.id.resultTagTextView);
        exitButton = (Button) root.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        resultTagTextView.setText("");
        appealButton = (Button) root.findViewById(R.id.handwritingAppealButton);
        appealButton.setOnClickListener(this);
        appealButton.setVisibility(View.GONE);

        extendView = root.findViewById(R.id.extendView);
        mainColorGroup = (ViewGroup) root.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        answerTextView = (TextView) root.findViewById(R.id.answerTextView);
        furiganaView = (FuriganaView) root.findViewById(R.id.challenge_answerFuriganaView);
        packmanTarget = (ImageView) root.findViewById(R.id.packmanTarget);
        heartGroup = root.findViewById(R.id.heartGroup);
        packmanContainer = (ViewGroup) root.findViewById(R.id.packmanContainer);
        scaleView = root.findViewById(R.id.scaleView);
        progressGroup = (ViewGroup) root.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        handwritingGroup = (ViewGroup) root.findViewById(R.id.handwritingGroup);
        freshHandWritingButton = (Button) root.findViewById(R.id.freshHandWritingButton);
        handWritingView = (HandWritingView) root.findViewById(R.id.handwritingView);
        freshHandWritingButton.setOnClickListener(this);
        freshHandWritingButton.bringToFront();

        handwritingBackground = (ImageView) root.findViewById(R.id.handwritingBackgroundImageView);

        questionTextView = (TextView) root.findViewById(R.id.questionTextView);

        choiceText0 = (TextView) root.findViewById(R.id.choiceTextView0);
        choiceText1 = (TextView) root.findViewById(R.id.choiceTextView1);
        choiceText2 = (TextView) root.findViewById(R.id.choiceTextView2);
        choiceText3 = (TextView) root.findViewById(R.id.choiceTextView3);
        choiceText4 = (TextView) root.findViewById(R.id.choiceTextView4);
        choiceText5 = (TextView) root.findViewById(R.id.choiceTextView5);
        choiceText6 = (TextView) root.findViewById(R.id.choiceTextView6);
        choiceText7 = (TextView) root.findViewById(R.id.choiceTextView7);
        // The text and card lists are filled in the same order, so index i of choiceCards,
        // choiceTexts and choices refers to one choice.
        choiceTexts = new ArrayList<>(choiceCount);
        choiceTexts.add(choiceText0);
        choiceTexts.add(choiceText1);
        choiceTexts.add(choiceText2);
        choiceTexts.add(choiceText3);
        choiceTexts.add(choiceText4);
        choiceTexts.add(choiceText5);
        choiceTexts.add(choiceText6);
        choiceTexts.add(choiceText7);

        choiceCard0 = (CardView) root.findViewById(R.id.choiceButton0);
        choiceCard1 = (CardView) root.findViewById(R.id.choiceButton1);
        choiceCard2 = (CardView) root.findViewById(R.id.choiceButton2);
        choiceCard3 = (CardView) root.findViewById(R.id.choiceButton3);
        choiceCard4 = (CardView) root.findViewById(R.id.choiceButton4);
        choiceCard5 = (CardView) root.findViewById(R.id.choiceButton5);
        choiceCard6 = (CardView) root.findViewById(R.id.choiceButton6);
        choiceCard7 = (CardView) root.findViewById(R.id.choiceButton7);
        choiceCards = new ArrayList<>(choiceCount);
        choiceCards.add(choiceCard0);
        choiceCards.add(choiceCard1);
        choiceCards.add(choiceCard2);
        choiceCards.add(choiceCard3);
        choiceCards.add(choiceCard4);
        choiceCards.add(choiceCard5);
        choiceCards.add(choiceCard6);
        choiceCards.add(choiceCard7);

        // Every card shares the same click and touch listeners; the click listener tells the cards
        // apart by their tags.
        for (int i = 0; i < choiceCards.size(); i++) {
            choiceCards.get(i).setOnClickListener(choiceClickListener);
            choiceCards.get(i).setOnTouchListener(touchListener);
        }

        progressLineView = root.findViewById(R.id.progressLineView);
        progressWidthView = root.findViewById(R.id.progressWidthView);
        choicesSpellGroup = (ViewGroup) root.findViewById(R.id.choicesSpellGroup);
        choiceFlowGroup = (FlowLayout) root.findViewById(R.id.choiceFlowGroup);
        listenButton = (ViewGroup) root.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);
        clearButton = (ViewGroup) root.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);
        choicesSpellGroup.setVisibility(View.VISIBLE);

        showRomajiButton = (Button) root.findViewById(R.id.showRomajiKeyboardButton);
        showRomajiButton.setOnClickListener(this);
        showRomajiButton.setVisibility(View.GONE);

        // A zero themeColor keeps the layout's colours; otherwise the same colour resource is
        // applied to five views.
        if (getChallengeActivity().themeColor != 0) {
            extendView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            heartGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            packmanContainer.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            scaleView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
        }

        // The paint of the hidden answerTextView is passed to every setMarkedText call.
        answerPaint = answerTextView.getPaint();

        answerTextView.setVisibility(View.GONE);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        handwritingGroup.setVisibility(View.INVISIBLE);

        if (getChallengeActivity().isJapanese50Book) {
            questionTextView.setText("听音书写假名");
        }

        // Keyboards are set up last, after every other view is bound.
        initKeyboards(root);
    }

    /**
     * Passes the top of the window's visible display frame to the keyboard as navBarH. When
     * keyboard input is required, the keyboard's hide key is removed, which matches showWrongState
     * refusing to leave the keyboard in that case.
     */
    private void setupKeyboardHeight() {
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        int navBarH = frame.top;
        keyBoardView.setKeyBroadParams(navBarH);
        if (getChallengeActivity().needsKeyboardInput()) {
            keyBoardView.hideHideKeyView();
        }
        keyBoardView.hideSpaceText();
    }

    /**
     * Runs from onCreate, so the activity must already be attached. In choice mode outside the
     * kana book, the activity's onNextQuestion is called once up front.
     */
    private void initState() {
        selectedIndexes = new ArrayList<>();
        choices = new String[]{};

        if (!canUseHint() && !getChallengeActivity().isJapanese50Book) {
            getChallengeActivity().onNextQuestion();
        }
        inputLocked = false;
    }

    private void finishChallenge() {
        flushStrokes();

        if (StudyHolder.getNoteBook().IfChanged())
            StudyHolder.getNoteBook().jBookSave();

        getActivity().finish();
    }

    private void measureInput() {
        String input = getCurrentText();
        int textLength = input.length();
    }

    /**
     * true shows the current kana's reference image behind the canvas; false restores the dotted
     * cross grid and hides the appeal button.
     */
    public void setStrokeVisible(boolean value) {
        if (value) {
            handwritingBackground.setImageDrawable(ContextCompat.getDrawable(getActivity(), handWritingView.getKanaImageId()));
        } else {
            appealButton.setVisibility(View.GONE);
            handwritingBackground.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_cross_dotted_line));
        }
    }

    /**
     * The reverse of showWrongState: it clears input, turns the keyboard-enabled preference on and
     * shows the last used keyboard in place of the cards. It is ignored after a verdict.
     */
    private void showRomajiKeyboard() {
        if (state == 1) {
            return;
        }
        clearInput();
        AppPreferences.setKeyboardEnabled(true);
        getChallengeActivity().setFabIcon(0);

        if (AppPreferences.isLastKeyboardNine()) {
            keyboardLayout.setVisibility(View.GONE);
            jpKeyboardView.setVisibility(View.VISIBLE);
        } else {
            keyboardLayout.setVisibility(View.VISIBLE);
            jpKeyboardView.setVisibility(View.GONE);
        }
        choicesSpellGroup.setVisibility(View.GONE);
        showRomajiButton.setVisibility(View.GONE);
    }

    /**
     * Exit always asks first through the dialog, and the listen button and the coloured header
     * both replay the word.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.freshHandWritingButton: {
                resetHandWriting();
                break;
            }
            case R.id.showRomajiKeyboardButton: {
                showRomajiKeyboard();
                break;
            }
            case R.id.handwritingAppealButton: {
                sendHandWritingFeedback();
                break;
            }
            case R.id.clearButton: {
                clearInput();
                break;
            }
            case R.id.listenButton:
            case R.id.mainColorGroup: {
                playWordAudio();
                break;
            }
        }
    }

    /**
     * choice Bottom Group
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Lowers a card to 1 dp while it is held and restores 2 dp on release or cancel. It always
        // returns false, so the card's own touch handling still runs and the click listener fires.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (state == 1) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    CardView cardview = (CardView) v;

                    ViewCompat.setElevation(v, AppUtil.dpToPx(getActivity(), 1.0f));
                    cardview.invalidate();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    CardView cardview = (CardView) v;
                    ViewCompat.setElevation(v, AppUtil.dpToPx(getActivity(), 2.0f));
                    cardview.invalidate();
                    break;
                default:
                    break;
            }

            return false;
        }
    };

    /**
     * Toggles a card in the selection. A card already in selectedIndexes is found from the end and
     * removed by position; containedIndex is a primitive int, so remove(int) deletes the entry at
     * that index rather than a matching value.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (state == 1) {
                return;
            }
            CardView v = (CardView) view;
            int choiceIndex = (Integer) v.getTag();
            int nCount = selectedIndexes.size();
            boolean isContained = false;
            int containedIndex = 0;
            for (int i = selectedIndexes.size() - 1; i >= 0; i--) {
                if (selectedIndexes.get(i) == choiceIndex) {
                    containedIndex = i;
                    isContained = true;
                    break;
                }
            }
            if (isContained) {
                setCardPressed(v, false);
                selectedIndexes.remove(containedIndex);
                refreshSelection();
                // Removing a fragment re-runs onNextQuestion and the button update but not the
                // answer check.
                getChallengeActivity().onNextQuestion();
                updateChoiceVisibility();
            } else {
                setCardPressed(v, true);
                // New taps are appended, so the text follows tap order, and the answer check runs
                // at once.
                selectedIndexes.add(choiceIndex);
                refreshSelection();
                evaluateChoice();
            }
        }
    };

    /**
     * For typed or chosen answers, a hinted answer never counts as key, even when it was right. In
     * practice mode a wrong answer does not call updateProgressBar. An empty mix always refreshes
     * so the activity can move on.
     */
    private void goToNextQuestion() {
        boolean refresh = false;

        boolean isKey = (questionMode == 1);
        if (getChallengeActivity().isJapanese50Book) {
            getCurrentMix().MoveToNextQuestion(isKey);
            refresh = true;
        } else {
            // extraFlag is set by submitText when the hint was visible. For example, questionMode
            // 1 with extraFlag true gives isKey false, and in always-challenge mode refresh then
            // stays false.
            isKey = getChallengeActivity().extraFlag ? false : isKey;
            getCurrentMix().MoveToNextQuestion(isKey);
            if (isKey || !getChallengeActivity().isAlwaysChallenge()) {
                refresh = true;
            }
        }

        // With questions left, only the explanation is hidden; SwipeMarker is posted in every
        // case.
        if (getCurrentMix().DataSize() != 0) {
            refreshProgress();
        } else {
            refresh = true;
        }

        if (refresh) {
            getChallengeActivity().updateProgressBar();
        }

        EventBus.getDefault().post(new EventModels.SwipeMarker());
    }

    /**
     * A posted skip acts like the main button.
     */
    public void onEvent(EventModels.SkipMarker event) {
        advance();
    }

    /**
     * Verdict from the handwriting view. A correct result locks the question, plays the success
     * tag and moves on by itself after 800 ms, with inputLocked making advance ignore calls in
     * between. A wrong result is tracked, saved as an image for feedback and then failed through
     * switchToHandwriting.
     */
    public void onEvent(EventModels.StrokeResult event) {
        if (event.correct) {
            questionMode = 1;
            showResult(1);
            lockInput();
            LibraryHolder.getLibrary().playTag(1);

            inputLocked = true;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputLocked = false;
                    advance();
                }
            }, 800);
        } else {
            // The stroke tip toast appears only once; the preference flag is set before the toast
            // is shown.
            if (!AppPreferences.isHintShown("hint_first_handwriting_wrong")) {
                AppPreferences.setHintShown(true, "hint_first_handwriting_wrong");
                AppUtil.showToast("笔划数和笔划顺序，都不能错哦。");
            }
            StatTracker.trackStrokes(event.character, event.strokes, false);
            // The image is saved before the appeal button appears, because the feedback dialog
            // reads that file.
            saveWrongHandWritingImage();
            appealButton.setVisibility(View.VISIBLE);
            switchToHandwriting();
        }
    }

    /**
     * The mix lives on the activity, so every step reads and advances the same MixRecite.
     */
    public MixRecite getCurrentMix() {
        return getChallengeActivity().recite;
    }

    /**
     * The hosting object returned by getActivity() must be an ActivityComplexChallenge, or this cast throws.
     */
    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge) getActivity();
    }

    /**
     * Shows the given keyboard and hides the other; the views are compared by identity, and any
     * other view is ignored. Passing keyBoardView makes that view visible, not keyboardLayout.
     */
    public void switchKeyboardView(View v) {
        if (v == keyBoardView) {
            v.setVisibility(View.VISIBLE);
            jpKeyboardView.setVisibility(View.GONE);
        } else if (v == jpKeyboardView) {
            v.setVisibility(View.VISIBLE);
            keyboardLayout.setVisibility(View.GONE);
        }
    }
}
