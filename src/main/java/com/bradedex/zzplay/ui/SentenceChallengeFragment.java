/*
 * Runs one fill-in-the-blank sentence question inside the host challenge activity, which owns the
 * MixRecite quiz data, hearts, progress bar and explanation panel. loadNextQuestion takes the
 * question and up to four word choices from MixRecite and shows the sentence with the word
 * blanked. It uses a furigana view when ruby markup for the sentence is valid, and a plain HTML
 * TextView otherwise. Tapping or keying a choice fills the blank. advance is the two-step driver:
 * the first call grades the choice and shows the explanation, the second removes the question and
 * posts a SwipeMarker event. The phase, answerState, chosenWordId and choiceWordIds fields carry
 * this state between the steps.
 */
package com.bradedex.zzplay.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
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
import com.bradedex.zzplay.module.keyboard.KeyboardControlListener;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.ExpEncodeHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.furigana.SentenceFuriganaView;

import app.player.VocabListHolder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SentenceChallengeFragment extends Fragment implements View.OnClickListener, KeyboardControlListener {
    /**
     * Values of answerState; showSentenceText and showResultTag switch on them, so answerState
     * must be set before either is called for the same answer.
     */
    public static final int ANSWER_PENDING = 0;
    public static final int ANSWER_RIGHT = 1;
    public static final int ANSWER_WRONG = 2;

    /**
     * Values of phase: choices can be picked in STATE_SHOW_CHOICES; after grading, phase becomes
     * STATE_SHOW_QUESTION, where choice taps are ignored and advance removes the question instead
     * of grading it.
     */
    public static final int STATE_SHOW_CHOICES = 0;
    public static final int STATE_SHOW_QUESTION = 1;

    /**
     * Reading (kana part), word (kanji part) and decrypted explanation of the right choice, set by
     * loadNextQuestion and reset to "" by resetState.
     */
    private String questionReading;
    private String questionWord;
    private String questionExplain;
    /**
     * Word id of the right choice; the highlight and reveal methods compare choiceWordIds entries
     * against it.
     */
    private int rightWordId;
    /**
     * Word id of the current pick, -1 when nothing is picked; handleAnswer grades by comparing it
     * with the right id, so no pick is graded as wrong.
     */
    private int chosenWordId;
    /**
     * Kana part of the picked word; on a wrong answer it is the text shown in the blank.
     */
    private String chosenReading;

    // Data
    public int selectedIndex;
    /**
     * Current answer value, one of the ANSWER_ constants; loadNextQuestion sets it back to
     * ANSWER_PENDING.
     */
    private int answerState;

    // UI
    protected int phase;
    private ImageView packmanTargetImage;
    private View heartGroup;
    protected Button exitButton;
    protected ViewGroup choiceGroup;

    protected View extendView;
    private ViewGroup packmanContainer;
    private View scaleView;

    protected ViewGroup sentenceChoiceGroup0;
    protected ViewGroup sentenceChoiceGroup1;
    protected ViewGroup sentenceChoiceGroup2;
    protected ViewGroup sentenceChoiceGroup3;
    protected ArrayList<ViewGroup> choiceGroups;

    protected View choiceLine0;
    protected View choiceLine1;
    protected View choiceLine2;
    protected View choiceLine3;
    protected View choiceLine4;
    /**
     * Holds choiceLine1 to choiceLine4, so choiceLines.get(k) is the line below choice k and
     * get(k-1) the line above it; choiceLine0, the line above choice 0, is kept out of the list
     * and handled on its own.
     */
    protected ArrayList<View> choiceLines;

    protected TextView choiceLabel0;
    protected TextView choiceLabel1;
    protected TextView choiceLabel2;
    protected TextView choiceLabel3;
    protected ArrayList<TextView> choiceLabels;

    protected TextView choiceTextView0;
    protected TextView choiceTextView1;
    protected TextView choiceTextView2;
    protected TextView choiceTextView3;
    protected ArrayList<TextView> choiceTexts;

    private int choiceCount;
    /**
     * Word ids of the shown choices from GetSentenceChoices, indexed like choiceGroups; null until
     * the first question loads, and it may hold fewer than four ids.
     */
    private int[] choiceWordIds = null;

    protected TextView translationView;
    protected TextView sentenceView;
    private TextPaint sentencePaint;
    protected SentenceFuriganaView sentenceFuriganaView;
    /**
     * True when prepareFurigana succeeded for the current question; showSentenceText then uses the
     * furigana view instead of the plain TextView.
     */
    private boolean hasFurigana = false;
    private String fullSentenceKana;
    /**
     * Furigana markup with the target word replaced by three full-width spaces; showSentenceText
     * puts the picked text where those spaces are.
     */
    private String blankedSentenceKana;
    /**
     * Start and end of the target word as passed to setMarkedText; {-1, -1} until prepareFurigana
     * finds a range.
     */
    private int[] furiganaRanges = {-1, -1};

    protected TextView resultTagView;
    protected View progressWidthView;

    private View errorLine2;
    private View errorLine0;
    private View errorLine1;
    private ViewGroup progressGroup;

    protected View progressLineView;
    protected ViewGroup sentenceGroup;
    protected ViewGroup mainColorGroup;


    /**
     * Creates the fragment with an empty argument bundle; no state is passed in, since all
     * question data comes from the host's MixRecite.
     */
    public static SentenceChallengeFragment newInstance() {
        SentenceChallengeFragment fragment = new SentenceChallengeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the recite field of the host; the cast in getChallengeActivity means the host must be
     * an ActivityComplexChallenge or this throws ClassCastException.
     */
    public MixRecite getMixRecite() {
        return getChallengeActivity().recite;
    }

    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge)getActivity();
    }

    /**
     * EventBus delivery to onEvent happens only between onStart and onStop, so PauseMarker events
     * posted while stopped do not advance this question.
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
     * Re-sends a click to the currently picked choice; since tapping the picked choice again
     * clears it, this drops the pick when hidden. With selectedIndex -1 no case matches, and after
     * grading the listener's phase check makes the click do nothing.
     */
    @Override
    public void onHidden() {
        switch (selectedIndex) {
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

    /**
     * resetState runs before any view exists, so it touches only fields and the host's
     * onNextQuestion; the host activity is already attached at this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetState();
    }

    /**
     * When the host has no MixRecite, the bare layout is returned without binding, so the view
     * fields stay null. Otherwise bindViews must run before loadNextQuestion, which writes to the
     * bound views, and the fragment then registers itself as the host's keyboard input controller.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_sentence_challenge_u2, container, false);
        if(getMixRecite() == null) {
            return view;
        }
        bindViews(view);
        loadNextQuestion(); // go show the first question
        getChallengeActivity().loadAlwaysCorrectPreference();
        getChallengeActivity().inputController = this;
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps keyboard input to choices: "1", "a" or "A" pick choice 0 up to "4", "d" or "D" for
     * choice 3; a single space calls advance. Matching is exact, so any other string, such as "e"
     * or "11", is ignored.
     */
    @Override
    public void onLetterSelected(String lines) {
        if (lines.equals("1") || lines.equals("a") || lines.equals("A")) {
            sentenceChoiceGroup0.callOnClick();
        }
        else if (lines.equals("2") || lines.equals("b") || lines.equals("B")) {
            sentenceChoiceGroup1.callOnClick();
        }
        else if (lines.equals("3") || lines.equals("c") || lines.equals("C")) {
            sentenceChoiceGroup2.callOnClick();
        }
        else if (lines.equals("4") || lines.equals("d") || lines.equals("D")) {
            sentenceChoiceGroup3.callOnClick();
        }
        else if(lines.equals(" ")) {
            advance();
        }
    }

    /**
     * The sentence area and the main color area both route to onSentenceClick, which only speaks
     * after grading; the heart group asks the host to add a heart.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sentenceGroup: // show sentence
                onSentenceClick();
                break;
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.mainColorGroup:
                onSentenceClick();
                break;
            case R.id.heartGroup:
                getChallengeActivity().addHeart();
                break;
        }
    }

    /**
     * Shared by all four choice groups; the tag set in loadNextQuestion gives the index. Groups
     * without a tag or with an index outside choiceWordIds are ignored. Tapping the picked word
     * again clears the pick and speaks the word; tapping another word highlights it, records it,
     * fills the blank with its kana and runs the instant check. Example: tapping choice 2 and then
     * choice 2 again returns the sentence to its blank form.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewGroup choiceClicked = (ViewGroup)v;
            if(choiceClicked.getTag() == null) {
                return;
            }

            int choiceIndex = (int)choiceClicked.getTag();
            if(choiceIndex < 0 || choiceIndex >= choiceWordIds.length) {
                return;
            }

            int choiceWordId = choiceWordIds[choiceIndex];

            String choiceHit = StudyHolder.getNoteBook().ReadWord(choiceWordId);
            String choiceKana = AppUtil.getWordKanaPart(choiceHit);

            // This check comes after the word is read, so a tap after grading still reads the
            // notebook but changes nothing.
            if(phase == STATE_SHOW_QUESTION) { // answer given, no more chosen
                return;
            }

            if(choiceWordId == chosenWordId){ // tapping the chosen one again clears the choice
                clearChoices();
                getChallengeActivity().onNextQuestion();
                // pronounce the word
                VocabListHolder.getInstance().playOnce(choiceHit);
            }
            else {// highlight choice
                highlightChoice(choiceIndex);
                chosenReading = choiceKana;
                chosenWordId = choiceWordId;
                selectedIndex = choiceIndex;
                showSentenceText(choiceKana);
                checkChoiceResult();
            }
            onChoiceCleared();
        }
    };

    // clicked confirmed
    public void advance() {
        // One call per step: during choices it grades via handleAnswer, after grading it removes
        // the question. The space key, a PauseMarker event and onShown all enter here.
        switch (phase) {
            case STATE_SHOW_CHOICES:
                handleAnswer();
                break;

            case STATE_SHOW_QUESTION:
                removeAnsweredQuestion();
                break;
        }
    }


    /**
     * Removes the current question from MixRecite by its right index, passing whether it was
     * answered right. The host progress bar is updated when the answer was right, when not in
     * always-challenge mode, or when no questions are left. Example: in always-challenge mode a
     * wrong answer with 3 questions left leaves the bar unchanged, but a wrong answer on the last
     * question updates it.
     */
    private void removeAnsweredQuestion() {
        final MixRecite mix = getMixRecite();
        final int currentIdx = mix.GetRightIdx();


        final boolean isRight = (answerState == ANSWER_RIGHT);

        getMixRecite().RemoveOneChoice(currentIdx, isRight);

        boolean needToUpdateProgressBar = isRight || !getChallengeActivity().isAlwaysChallenge();

        // move on to next question
        if(getMixRecite().DataSize() != 0) {
            // The explanation panel is hidden only while questions remain; when DataSize is 0 it
            // stays up, and the else branch only forces the progress update.
            stopTimer();
        }
        else { // otherwise it will show the exiting screen.
            needToUpdateProgressBar = true;
        }

        if(needToUpdateProgressBar) {
            getChallengeActivity().updateProgressBar();
        }

        // The SwipeMarker post comes last, after MixRecite and the progress bar are updated, so
        // listeners see the question already removed.
        EventModels.SwipeMarker dis = new EventModels.SwipeMarker();
        EventBus.getDefault().post(dis);
    }

    /**
     * The view is made INVISIBLE before the 175 ms alpha animation from 1 to 0 starts, and
     * fillAfter is false, so it stays hidden once the animation ends.
     */
    private void fadeOut(final View view) {
        view.setVisibility(View.INVISIBLE);
        Animation screenAni = new AlphaAnimation(1.0f, 0.0f);
        screenAni.setDuration(175);
        screenAni.setFillAfter(false);
        screenAni.setAnimationListener(new Animation.AnimationListener() {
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
        view.startAnimation(screenAni);
    }


    /**
     * greenrobot EventBus finds this handler by the onEvent name and the PauseMarker parameter
     * type; it acts like one advance step.
     */
    public void onEvent(EventModels.PauseMarker dis) {
        advance(); // jump to next view, e.g. show answer screen
    }

    @Override
    public void onShown() {
        advance(); // go to next state
    }


    /**
     * Speaking is allowed only in STATE_SHOW_QUESTION, so tapping the sentence while choosing
     * cannot play the sentence aloud.
     */
    private void onSentenceClick() {
        if(phase == STATE_SHOW_QUESTION) {
            speakQuestion();
        }
    }

    private void speakQuestion() {
        String sentence = getMixRecite().GetQuestionSentence();
        VocabListHolder.getInstance().playOnce(sentence);
    }

    // with instant checking on: a right choice is answered after a short delay, a wrong one resets the feedback
    private void checkChoiceResult() {
        // When the host's isAnswerCorrect returns false, the pick only fills the blank and waits
        // for advance to grade it.
        if(!getChallengeActivity().isAnswerCorrect())
            return;

        // The right word id is found by indexing choiceWordIds with MixRecite's right index, so
        // that index must be inside the array.
        final int choiceIdx = getMixRecite().GetRightIdx();
        final int choiceWordId = choiceWordIds[choiceIdx];

        boolean rightChoiceGiven = chosenWordId == choiceWordId;
        if(rightChoiceGiven) {
            highlightRightChoices(); // highlight right words
            // new Handler() binds to the looper of the calling thread, the UI thread for click
            // callbacks, so the delayed grading runs there after 200 ms.
            new Handler().postDelayed(new Runnable() { // delay for a while
                @Override
                public void run() {
                    // The right index and the chosen id are read again after the 200 ms delay,
                    // because the choice may have been changed or cleared in the meantime. Only a
                    // still-right choice is graded, and only while the fragment has its activity.
                    if (getActivity() == null) return;
                    final int choiceIdx = getMixRecite().GetRightIdx();
                    final int choiceWordId = choiceWordIds[choiceIdx];

                    // if still is the right choice word, then show the explanation screen.
                    if(phase == STATE_SHOW_CHOICES && chosenWordId == choiceWordId) {
                        handleAnswer();
                    }
                }
            }, 200);
        }
        else{  // otherwise, just continue choose
            // A wrong pick is not graded here; the host is told to reset for the next attempt and
            // the user may pick again.
            getChallengeActivity().onNextQuestion();
        }
    }


    // try to build the furigana form of the sentence, and determine if the word can be blanked in it
    private boolean prepareFurigana() {
        // Looks up furigana markup for the question sentence and returns false on invalid markup,
        // which makes showSentenceText use the plain TextView. On success it sets
        // fullSentenceKana, furiganaRanges, sentencePaint and blankedSentenceKana for
        // showSentenceText.
        final String sentence = getMixRecite().GetQuestionSentence();
        // a letter check before cut the original string
        final String sentenceKana = ExpEncodeHolder.lookupSentence(sentence);
        if(!FuriganaUtils.isValidFuriganaMarkup(sentenceKana)) {
            return false;
        }
        else {
            fullSentenceKana  = FuriganaUtils.normalizeFurigana(sentenceKana);
            // findHighlightRange gives the word range in the sentence text; mapRange turns it into
            // a range in the markup string, which substring needs.
            furiganaRanges = FuriganaUtils.findHighlightRange(questionReading, questionWord, sentence, sentenceKana);
            final int[] kanjiKanaRange = FuriganaUtils.mapRange(furiganaRanges, fullSentenceKana); // help translate kanji range to kana range
            // Both ranges must be non-empty (end greater than start, start not negative) or the
            // blanking below could cut the wrong part; in that case furigana is not used.
            if(!FuriganaUtils.isValidFuriganaMarkup(fullSentenceKana) || furiganaRanges[0] < 0 || furiganaRanges[1] <= furiganaRanges[0] || kanjiKanaRange[0] < 0 || kanjiKanaRange[1] <= kanjiKanaRange[0]) {
                return false;
            }
            sentencePaint = sentenceView.getPaint();

            String readingReplacement;
            // testRuby is the markup segment covering the word, and getKanaText takes its kana
            // text, which may be null.
            String testRuby = fullSentenceKana.substring(kanjiKanaRange[0], kanjiKanaRange[1]);
            readingReplacement = FuriganaUtils.getKanaText(testRuby);

            // Removes "～" from the reading; if nothing is left, the original reading is kept.
            String fixedQuestionReading = questionReading.replace("～", "");
            if(fixedQuestionReading.length() == 0) {
                fixedQuestionReading = questionReading;
            }

            String fixedQuestionWord = questionWord.replace("～", "");
            // rubyWrong is true when the segment's kana text equals the word or its reading with
            // "～" removed; then the segment is blanked directly in the else branch.
            boolean rubyWrong = readingReplacement != null && (readingReplacement.equals(fixedQuestionWord) || readingReplacement.equals(fixedQuestionReading));
            if(readingReplacement != null && !rubyWrong) {
                // The segment is first swapped for its plain kana text, and the range is mapped
                // again on that changed string, since offsets differ from fullSentenceKana.
                // String.replace changes every equal occurrence, not only the one at the range.
                String replacedSentenceKana = fullSentenceKana.replace(testRuby, readingReplacement);
                // replacedSentenceKana to generate blank-filling replacement
                int[] replacementKanjiKanaRange = FuriganaUtils.mapRange(furiganaRanges, replacedSentenceKana);
                String filledKanaPart = replacedSentenceKana.substring(replacementKanjiKanaRange[0], replacementKanjiKanaRange[1]);
                // The blank is always three full-width spaces; showSentenceText relies on that
                // exact string and length both for the marked range and for replacement.
                blankedSentenceKana = replacedSentenceKana.replace(filledKanaPart, "　　　"); // 3 chars to fill, no space
            }
            else {// blank sentence to fill, no space
                blankedSentenceKana = fullSentenceKana.replace(testRuby, "　　　");
            }
            return true;
        }
    }

    private void loadNextQuestion() {
        // With no questions left nothing is loaded and the views keep their state.
        if(getMixRecite().DataSize() == 0) {
            return;
        }

        resultTagView.setVisibility(View.INVISIBLE);

        // Clearing before PrepareQuestion resets the pick fields and choice colors so the new
        // choices start unpicked.
        clearChoices();
        onChoiceCleared();
        NoteBook book = StudyHolder.getNoteBook();

        boolean loadSuccess = getMixRecite().PrepareQuestion();
        if(loadSuccess) {

            choiceWordIds = getMixRecite().GetSentenceChoices();

            // The loop fills at most min(4, number of ids) groups and tags each with its index for
            // the click listener; it also covers a null array through the loop condition.
            int choiceIdx = 0;

            // show the choices
            for (; choiceWordIds != null && choiceIdx < choiceGroups.size() && choiceIdx < choiceWordIds.length; ++ choiceIdx) {
                TextView choiceText = choiceTexts.get(choiceIdx);
                TextView choiceLabel = choiceLabels.get(choiceIdx);
                ViewGroup choiceGroup = choiceGroups.get(choiceIdx);

                // ensure the color
                choiceLabel.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                choiceText.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));

                View choiceLine = choiceLines.get(choiceIdx);

                int choiceWordId = choiceWordIds[choiceIdx];
                String choiceWordItem = book.ReadWord(choiceWordId);
                String choiceReading = AppUtil.getWordKanaPart(choiceWordItem);
                AppUtil.setTextLocaleSafe(choiceText, Locale.JAPANESE);
                choiceText.setText(choiceReading);
                choiceGroup.setTag(choiceIdx);
                choiceGroup.setVisibility(View.VISIBLE);
                choiceLine.setVisibility(View.VISIBLE);
            }
            // hide the rest of choices
            for(; choiceIdx < choiceGroups.size(); ++ choiceIdx){
                // Groups past the last id are hidden while their lines stay visible, so the list
                // outline keeps its shape.
                ViewGroup choiceGroup = choiceGroups.get(choiceIdx);
                View choiceLine = choiceLines.get(choiceIdx);

                choiceGroup.setVisibility(View.INVISIBLE);
                choiceLine.setVisibility(View.VISIBLE);
            }

            // After the groups are updated, a missing or empty choice list shows a toast and ends
            // the activity, so nothing below reads an empty array.
            if(choiceWordIds == null || choiceWordIds.length == 0) {
                AppUtil.showToast("fail to load choice");
                getActivity().finish();
                return;
            }
            final int rightIdx = getMixRecite().GetRightIdx();

            // The right word item is split into a kana part (reading) and kanji part (word); both
            // are used later to find and fill the blank.
            final int rightId = choiceWordIds[rightIdx];
            final String wordItem = book.ReadWord(rightId);
            final String reading = AppUtil.getWordKanaPart(wordItem);
            final String word = AppUtil.getWordKanjiPart(wordItem);
            final String explain = book.ReadDecryptExplain(rightId);

            questionReading = reading;
            questionWord = word;
            questionExplain = explain;
            rightWordId = rightId;

            //use furigana
            hasFurigana = prepareFurigana();
            showSentenceText("");

            // translation
            translationView.setText(getMixRecite().GetQuestionTranslation());

            // answerState is set to pending before showChoices, so grading of the previous
            // question no longer affects the display.
            answerState = ANSWER_PENDING;

            // states
            showChoices();

        }
        else {
            // PrepareQuestion failed: a toast is shown and the activity ends.
            AppUtil.showToast("无法开启例句闯关，可能是找不到例句。");
            getActivity().finish();
        }
    }


    // replace the sentence string to sentenceView
    // if no furigana used, the text is just replaced, be care-ful of string length,
    // otherwise, replace it in furigana replacement.
    private void showSentenceText(String replace_txt) {
        // An empty replace_txt means show the blank. In furigana mode the marked range covers the
        // three blank chars, or the full word range when replace_txt equals questionWord.
        // Otherwise the blank is replaced and the mark runs from the range start for
        // replace_txt.length(). Example: range start 5 and "たべる" mark characters 5 to 8.
        if(hasFurigana) {
            // switch the ui
            sentenceView.setVisibility(View.GONE);
            sentenceFuriganaView.setVisibility(View.VISIBLE);
            sentenceFuriganaView.setStrikeThruText(false);
            if(replace_txt.length() == 0) {
                // use the prepared blanked string
                sentenceFuriganaView.setMarkedText(sentencePaint, blankedSentenceKana, furiganaRanges[0], furiganaRanges[0]+3);
            }
            else {
                if(replace_txt.equals(questionWord)) { // right answer, show the full sentence
                    sentenceFuriganaView.setMarkedText(sentencePaint, fullSentenceKana, furiganaRanges[0], furiganaRanges[1]);
                }
                else { // fill the blank with the given text
                    // explainShown is set true by handleAnswer for a wrong answer before this
                    // runs, so the wrong text is shown struck through.
                    if(getChallengeActivity().explainShown) {
                        sentenceFuriganaView.setStrikeThruText(true);
                    }
                    String kanaSolved = blankedSentenceKana.replace("　　　", replace_txt);
                    sentenceFuriganaView.setMarkedText(sentencePaint, kanaSolved, furiganaRanges[0], furiganaRanges[0]+replace_txt.length());
                }
            }
        }
        else { // do not support furigana view
            sentenceView.setVisibility(View.VISIBLE);
            sentenceFuriganaView.setVisibility(View.GONE);
            // here the sentenceView use the white color for replace part
            final String sentence = getMixRecite().GetQuestionSentence();
            String replacement;
            // split out replacement string if needed
            String regex = "\\[.*?\\]";
            // Looks for the first bracketed segment, non-greedy, so "[ab] x [cd]" gives "[ab]".
            // Only a segment longer than 2 chars, that is one with text inside, is used; "[]" is
            // treated as no match.
            Pattern pat = Pattern.compile(regex);
            Matcher mat = pat.matcher(sentence);
            boolean mat_use = mat.find();

            String rubyString0 = "";
            String rubyString1 = "";
            if(mat_use) {
                rubyString0 = mat.group(0);
                if(rubyString0.length() > 2) {
                    rubyString1 = rubyString0.substring(1, rubyString0.length()-1);
                    mat_use = true;
                }
                else {
                    mat_use = false;
                }
            }
            // prepare the replacement str
            if(replace_txt.length() == 0) {
                // On Lollipop and later the blank is white underscores; earlier versions get
                // underlined full-width spaces instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    replacement = "<font color='#ffffff'>______</font>";
                } else {
                    replacement = "<u>　　　</u>";
                }
            }
            else {
                if(replace_txt.contains("～")){
                    replace_txt = replace_txt.replace("～", "");
                }
                // Each filled text is wrapped in an underlined white font; when the answer is
                // right and the sentence has a bracket segment, the text inside the brackets is
                // shown instead of the passed word.
                switch (answerState) {
                    case ANSWER_PENDING:
                        replacement = "<u><font color='#ffffff'>" + replace_txt + "</font></u>";
                        break;
                    case ANSWER_RIGHT: // answer is right, show the replaced WORD, as correct answer
                        if (mat_use) {// old method by replacing the mat separated string
                            replacement = "<u><font color='#ffffff'>" + rubyString1 + "</font></u>";
                        } else { // new method by replacing the kanji word
                            replacement = "<u><font color='#ffffff'>" + replace_txt + "</font></u>";
                        }
                        break;
                    case ANSWER_WRONG: // answer is wrong, show the replaced READING string
                        replacement = "<u><font color='#ffffff'>" + replace_txt + "</font></u>";
                        break;
                    default:
                        replacement = replace_txt;
                }
            }

            // Without a bracket segment the kanji word (with "～" removed) is replaced in the
            // sentence. If it is absent, the reading is replaced; if neither occurs, a fallback
            // message with the reading and the replacement is shown.
            if(!mat_use) {
                String fixedQuestionWord = questionWord.replace("～", "");

                if(sentence.length() > 0 && fixedQuestionWord.length() > 0 && sentence.contains(fixedQuestionWord)) {
                    // replace by kanji
                    String textToShow = sentence.replace(fixedQuestionWord, replacement);
                    Spanned spanStr_new = Html.fromHtml(textToShow);
                    sentenceView.setText(spanStr_new);
                }
                else { // replace by reading
                    if(sentence.length() > 0 && sentence.contains(questionReading)) {
                        String textToShow = sentence.replace(questionReading, replacement);
                        Spanned spanStr_new = Html.fromHtml(textToShow);
                        sentenceView.setText(spanStr_new);
                    }
                    else{
                        String textToShow = "数据出错，请选择： " + questionReading + ", " + replacement;
                        Spanned spanStr_new = Html.fromHtml(textToShow);
                        sentenceView.setText(spanStr_new);
                    }
                }
            }
            else {// replace mat method that already includes bracket
                // The whole bracket segment, brackets included, is replaced, so the markers never
                // reach the screen.
                String textToShow = sentence.replace(rubyString0, replacement);
                Spanned spanStr_new = Html.fromHtml(textToShow);
                sentenceView.setText(spanStr_new);
            }
        }
    }

    // show the result tag and, for a wrong answer, the error lines
    private void showResultTag(int answer_state) {
        // The tag becomes visible in every case; pending keeps its old text. For a wrong answer in
        // plain mode one error line is shown per rendered line, up to three. getLineCount is 0
        // before layout, and 0 or more than 3 lines leave the error lines as they were.
        resultTagView.setVisibility(View.VISIBLE);
        int lineCount = 0;
        switch (answer_state) {
            case ANSWER_PENDING:
                break;

            case ANSWER_RIGHT: {
                resultTagView.setText("正确");
            }
            break;

            case ANSWER_WRONG: {
                resultTagView.setText("");
                if(!hasFurigana) {
                    lineCount = sentenceView.getLineCount();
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
            break;
        }
    }


    // switch back to the choice state
    private void showChoices() {
        // Error lines are hidden here because showResultTag only ever turns them on; the host FAB
        // gets icon 0 here and icon 2 after grading.
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);
        phase = STATE_SHOW_CHOICES;
        choiceGroup.setVisibility(View.VISIBLE);
        getChallengeActivity().setFabIcon(0);
    }

    /**
     * Resets the pick to none (-1 and "") and shows the blank again, then restores the default
     * background and text color on all four groups, including hidden ones.
     */
    private void clearChoices() {
        chosenWordId = -1;
        chosenReading = "";
        selectedIndex = -1;
        showSentenceText("");

        for(int c = 0; c < choiceGroups.size(); c++) {
            AppUtil.setViewBackground(getActivity(), choiceGroups.get(c), R.drawable.while_line_button_selector);

            //reset the color
            choiceLabels.get(c).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            choiceTexts.get(c).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
        }
    }


    // show the result message, explanation, definition and example
    private void reportAnswer(boolean isRight) {
        // The previous explanation is hidden before the new one is shown; the host receives the
        // right word item, explanation, sentence and translation, with null as the second
        // argument.
        stopTimer();
        final String rightDefinition = StudyHolder.getNoteBook().ReadWord(rightWordId);
        final String explain = questionExplain;

        final String exampleSentence = getMixRecite().GetQuestionSentence();
        final String exampleTranslation = getMixRecite().GetQuestionTranslation();

        getChallengeActivity().showExplanation(isRight, null, rightDefinition, explain, exampleSentence, exampleTranslation);
    }

    /**
     * Only hides the host's explanation panel; removeAnsweredQuestion and reportAnswer rely on
     * that.
     */
    protected void stopTimer() {
        getChallengeActivity().hideExplanation();
    }

    /**
     * "Continue" (positive) only closes the dialog. "End" (negative) logs the abort events, heart
     * count and pass percentage, then saves and closes the activity.
     */
    public void showExitDialog() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束").positiveText("继续").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                Analytics.getInstance().trackLesson("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonIdx);

                // Abort events are split by whether the player had any hearts left, each tagged
                // with the current question type.
                if(getChallengeActivity().heartCount == 0) {
                    Analytics.getInstance().logEvent("z2_challenge_abort_no_heart");
                    Analytics.getInstance().trackTagType("z2_challenge_abort_no_heart_qtype", getMixRecite().CurrentQuestionType());
                }
                else {
                    Analytics.getInstance().trackTagType("z2_challenge_abort_has_heart_qtype", getMixRecite().CurrentQuestionType());
                }

                Analytics.getInstance().logEvent("z1_challenge_abort");
                Analytics.getInstance().stopTimer();
                Analytics.getInstance().logTimeCost("z1_challenge_abort_time_cost", Analytics.getInstance().getElapsedSeconds());
                Analytics.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().heartCount);

                // The float math avoids integer division, and the value counts the questions no
                // longer in DataSize(): 3 of 10 left gives 70. If totalQuestions is 0, the cast
                // gives Integer.MIN_VALUE, or 0 when DataSize() is 0 too.
                int passPercent = (int)(1.0f * (getChallengeActivity().totalQuestions - getMixRecite().DataSize()) / getChallengeActivity().totalQuestions * 100);
                Analytics.getInstance().trackPassedPercent("z1_challenge_abort_passed_percentage", passPercent);
                saveBookAndFinish();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);
        MaterialDialog dia = builder.build();
        dia.show();
    }

    /**
     * The notebook is written only when IfChanged reports changes, then the host finishes with its
     * transition.
     */
    private void saveBookAndFinish() {
        // save the records
        if(StudyHolder.getNoteBook().IfChanged()) {
            StudyHolder.getNoteBook().jBookSave();
        }

        getChallengeActivity().finishWithTransition();
    }

    // reset the question state
    private void resetState() {
        // Clears question and pick fields to "" and -1 and tells the host a new question starts.
        questionReading = "";
        questionWord = "";
        questionExplain = "";
        chosenWordId = -1;
        chosenReading = "";
        selectedIndex = -1;

        getChallengeActivity().onNextQuestion();
    }

    /**
     * Binds every view and listener; it must run before loadNextQuestion or any method that
     * touches views. The progress group starts INVISIBLE. The list order of choice groups, labels
     * and texts sets the choice index used everywhere.
     */
    private void bindViews(View view) {

        choiceGroup = (ViewGroup) view.findViewById(R.id.choiceGroup);

        errorLine2 = view.findViewById(R.id.errorLine2);
        errorLine1 = view.findViewById(R.id.errorLine1);
        errorLine0 = view.findViewById(R.id.errorLine0);

        exitButton = (Button) view.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        extendView = view.findViewById(R.id.extendView);
        resultTagView = (TextView) view.findViewById(R.id.resultTagTextView);
        packmanTargetImage = (ImageView) view.findViewById(R.id.packmanTarget);
        heartGroup = view.findViewById(R.id.heartGroup);

        packmanContainer = (ViewGroup) view.findViewById(R.id.packmanContainer);
        scaleView = view.findViewById(R.id.scaleView);
        progressGroup = (ViewGroup)view.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        sentenceGroup = (ViewGroup) view.findViewById(R.id.sentenceGroup);
        sentenceGroup.setOnClickListener(this);

        mainColorGroup = (ViewGroup) view.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        // lines
        choiceLine0 = view.findViewById(R.id.choiceLine0);
        // choiceLine0 is bound but kept out of choiceLines; see the field comment on choiceLines.
        choiceLine1 = view.findViewById(R.id.choiceLine1);
        choiceLine2 = view.findViewById(R.id.choiceLine2);
        choiceLine3 = view.findViewById(R.id.choiceLine3);
        choiceLine4 = view.findViewById(R.id.choiceLine4);

        choiceLines = new ArrayList<View>();
        choiceLines.add(choiceLine1);
        choiceLines.add(choiceLine2);
        choiceLines.add(choiceLine3);
        choiceLines.add(choiceLine4);

        choiceLabel0 = (TextView)view.findViewById(R.id.choiceLabel0);
        choiceLabel1 = (TextView)view.findViewById(R.id.choiceLabel1);
        choiceLabel2 = (TextView)view.findViewById(R.id.choiceLabel2);
        choiceLabel3 = (TextView)view.findViewById(R.id.choiceLabel3);

        choiceLabels = new ArrayList<>();
        choiceLabels.add(choiceLabel0);
        choiceLabels.add(choiceLabel1);
        choiceLabels.add(choiceLabel2);
        choiceLabels.add(choiceLabel3);

        choiceTextView0 = (TextView)view.findViewById(R.id.choiceTextView0);
        choiceTextView1 = (TextView)view.findViewById(R.id.choiceTextView1);
        choiceTextView2 = (TextView)view.findViewById(R.id.choiceTextView2);
        choiceTextView3 = (TextView)view.findViewById(R.id.choiceTextView3);

        choiceTexts = new ArrayList<TextView>();
        choiceTexts.add(choiceTextView0);
        choiceTexts.add(choiceTextView1);
        choiceTexts.add(choiceTextView2);
        choiceTexts.add(choiceTextView3);

        sentenceChoiceGroup0 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup0);
        sentenceChoiceGroup1 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup1);
        sentenceChoiceGroup2 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup2);
        sentenceChoiceGroup3 = (ViewGroup) view.findViewById(R.id.sentenceChoiceGroup3);

        choiceGroups = new ArrayList<ViewGroup>();
        choiceGroups.add(sentenceChoiceGroup0);
        choiceGroups.add(sentenceChoiceGroup1);
        choiceGroups.add(sentenceChoiceGroup2);
        choiceGroups.add(sentenceChoiceGroup3);

        // All four groups share one listener, which tells them apart by their tag, not by view id.
        for(int c = 0; c < choiceGroups.size(); c++) {
            ViewGroup one = choiceGroups.get(c);
            one.setOnClickListener(choiceClickListener);
        }

        progressLineView = view.findViewById(R.id.progressLineView);
        progressWidthView = view.findViewById(R.id.progressWidthView);

        sentenceView = (TextView)view.findViewById(R.id.sentenceTextView);
        sentenceFuriganaView = (SentenceFuriganaView)view.findViewById(R.id.sentence_furiganaView);
        translationView = (TextView) view.findViewById(R.id.sentenceTranslationTextView);

        // font for japanese
        AppUtil.setTextLocaleSafe(sentenceView, Locale.JAPANESE);


        // themeColor is a color resource id; 0 means none, and the layout's own background colors
        // are kept.
        if(getChallengeActivity().themeColor != 0) {
            extendView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            heartGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            packmanContainer.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            scaleView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
        }
    }


    // color the right choice green
    private void highlightRightChoices() {
        // Colors the right word's label and text green, stopping at the end of choiceWordIds when
        // fewer than four choices exist.
        for (int choiceIdx = 0; choiceIdx < choiceGroups.size(); ++ choiceIdx) {
            if(choiceIdx >= choiceWordIds.length) {
                break;
            }
            if(choiceWordIds[choiceIdx] == rightWordId) {
                choiceLabels.get(choiceIdx).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(choiceIdx).setTextColor(getResources().getColor(R.color.instant_right_green));
            }
        }
    }


    private void highlightChoice(int goodChoiceIdx) {
        // An index outside the four groups changes nothing. Otherwise every other group gets the
        // default background and color, and the chosen one the pressed background and main color.
        if(goodChoiceIdx >= 0 && goodChoiceIdx < choiceGroups.size()) {
            // reset all background to normal
            for(int c = 0; c < choiceGroups.size(); c++) {
                if(c != goodChoiceIdx)
                {
                    AppUtil.setViewBackground(getActivity(), choiceGroups.get(c), R.drawable.while_line_button_selector);

                    //reset the color
                    choiceLabels.get(c).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                    choiceTexts.get(c).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                }
            }
            // highlight chosen one
            final ViewGroup goodChoiceGroup = choiceGroups.get(goodChoiceIdx);
            goodChoiceGroup.setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
            choiceLabels.get(goodChoiceIdx).setTextColor(getResources().getColor(R.color.zz_main_color));
            choiceTexts.get(goodChoiceIdx).setTextColor(getResources().getColor(R.color.zz_main_color));
        }
    }

    //-------

    private void onQuestionReset() {

    }

    private void onChoiceCleared() {

    }


    /**
     * Returns the screen width in pixels minus 136 dp converted to pixels.
     */
    private int getChoiceWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int estimateWidthFromPacman = AppUtil.dpToPx(getChallengeActivity(), 136.0f);
        int dexpected = dm.widthPixels - estimateWidthFromPacman;
        return dexpected;
    }

    private void consumeHeart() {
        // In always-challenge mode no heart is lost; otherwise the count drops by one only when
        // above 0, so it never goes negative.
        if(getChallengeActivity().isAlwaysChallenge())
            return;

        if (getChallengeActivity().heartCount > 0) {
            getChallengeActivity().heartCount--;
            getChallengeActivity().refreshHeartViews();
        }
    }

    private void finishQuestion() {
        // phase is switched before reportAnswer, so choice taps are ignored and the next advance
        // removes the question. The sentence is spoken only for a right answer.
        phase = STATE_SHOW_QUESTION;
        choiceGroup.setVisibility(View.GONE);

        onQuestionReset();

        boolean isRight = answerState == ANSWER_RIGHT;
        reportAnswer(isRight);

        // speak the sentence if the answer is correct
        if(isRight) {
            speakQuestion();
        }

        getChallengeActivity().setFabIcon(2);
    }


    // show only the right choice, with its word filled in
    private void showRightChoice() {
        // Shows the right choice in green with its kanji word and hides every other group. Only
        // the lines around it stay visible. Example: right choice at index 2 shows choiceLines 1
        // and 2 (choiceLine2 and choiceLine3) and hides choiceLine0. With no match the index stays
        // -1 and every line is hidden.
        int rightChoiceIdx = -1;
        for (int choiceIdx = 0; choiceIdx < choiceGroups.size(); ++ choiceIdx) {
            if(choiceIdx >= choiceWordIds.length) {
                break;
            }
            if(choiceWordIds[choiceIdx] == rightWordId) {
                TextView choiceText = choiceTexts.get(choiceIdx);
                choiceLabels.get(choiceIdx).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceText.setTextColor(getResources().getColor(R.color.instant_right_green));
                AppUtil.setTextLocaleSafe(choiceText, Locale.JAPANESE);
                choiceText.setText(questionWord);
                choiceGroups.get(choiceIdx).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                rightChoiceIdx = choiceIdx;
            }
            else { // hide other choices
                choiceGroups.get(choiceIdx).setVisibility(View.INVISIBLE);
            }
        }

        for(int lineIdx = 0; lineIdx < choiceLines.size(); ++ lineIdx) {
            View li = choiceLines.get(lineIdx);
            if(lineIdx == rightChoiceIdx || lineIdx == rightChoiceIdx - 1) {
                li.setVisibility(View.VISIBLE);
            }
            else {
                li.setVisibility(View.INVISIBLE);
            }
        }
        if(rightChoiceIdx == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        }
        else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Reveals the right choice in green with its kanji word, keeps the pick visible with its kanji
     * and pressed background, and hides all other groups. A pick that is the right word gets the
     * main color, overriding the green set earlier. The lines follow the pick as in
     * showRightChoice, and with selectedIndex -1 all lines are hidden.
     */
    private void showSelectedChoice() {
        // set choices
        for (int choiceIdx = 0; choiceIdx < choiceGroups.size(); ++ choiceIdx) { // set all choices
            if(choiceIdx >= choiceWordIds.length) {
                break;
            }
            int cwid = choiceWordIds[choiceIdx];
            if(cwid == rightWordId) {// update the correct string
                // highlight right answer
                ViewGroup rightChoiceGroup = choiceGroups.get(choiceIdx);
                TextView choiceText = choiceTexts.get(choiceIdx);
                TextView choiceLabel = choiceLabels.get(choiceIdx);

                choiceLabel.setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceText.setTextColor(getResources().getColor(R.color.instant_right_green));

                AppUtil.setTextLocaleSafe(choiceText, Locale.JAPANESE);
                choiceText.setText(questionWord);
                if(choiceIdx == selectedIndex) {
                    rightChoiceGroup.setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                }
                else {
                    AppUtil.setViewBackground(getActivity(), rightChoiceGroup, R.drawable.while_line_button_selector);
                }
            }
            else {// correct word is not this one, if it is picked, update the word only!
                if(choiceIdx == selectedIndex) {
                    int wordId = choiceWordIds[choiceIdx];
                    String word = StudyHolder.getNoteBook().ReadWord(wordId);
                    String kanji = AppUtil.getWordKanjiPart(word);

                    TextView choiceText = choiceTexts.get(choiceIdx);
                    AppUtil.setTextLocaleSafe(choiceText, Locale.JAPANESE);
                    choiceText.setText(kanji);
                    ViewGroup withdrawalChoiceGroup = choiceGroups.get(choiceIdx);
                    withdrawalChoiceGroup.setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                }
                else { // hide other choices
                    ViewGroup wrongChoiceGroup = choiceGroups.get(choiceIdx);
                    wrongChoiceGroup.setVisibility(View.INVISIBLE);
                }
            }

            if(selectedIndex == choiceIdx)
            {
                choiceLabels.get(choiceIdx).setTextColor(getResources().getColor(R.color.zz_main_color));
                choiceTexts.get(choiceIdx).setTextColor(getResources().getColor(R.color.zz_main_color));
            }
        }


        // show only the lines around the selected choice
        for(int lineIdx = 0; lineIdx < choiceLines.size(); ++ lineIdx) {
            // Shows the lines above and below the pick: choiceLines index selectedIndex is the
            // line below it and selectedIndex - 1 the line above.
            View li = choiceLines.get(lineIdx);
            if(lineIdx == selectedIndex || lineIdx == selectedIndex - 1) {
                li.setVisibility(View.VISIBLE);
            }
            else {
                li.setVisibility(View.INVISIBLE);
            }
        }
        // the top line belongs to the first choice
        if(selectedIndex == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        }
        else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }


    private void handleAnswer() {

        final int choiceIdx = getMixRecite().GetRightIdx();
        // The right index must lie within choiceWordIds.
        final int choiceWordId = choiceWordIds[choiceIdx];

        // The right branch sets explainShown false before showSentenceText so no strike-through
        // appears. answerState is set before filling, since the plain view switches on it. The
        // result tag comes before finishQuestion, and a RightFlag is posted.
        if(chosenWordId == choiceWordId) {// right answer
            getChallengeActivity().explainShown = false;

            answerState = ANSWER_RIGHT;

            getChallengeActivity().onCorrectProgress();

            String selectedWordItem = StudyHolder.getNoteBook().ReadWord(chosenWordId);
            String chosenKanji = AppUtil.getWordKanjiPart(selectedWordItem);
            showSentenceText(chosenKanji);

            showResultTag(answerState);


            finishQuestion();

            EventModels.RightFlag dis = new EventModels.RightFlag(true);
            EventBus.getDefault().post(dis);
        }
        else {
            // bad answer
            getChallengeActivity().explainShown = true;
            // For a wrong answer a heart is consumed, the wrong kana is shown struck through, and
            // the error is recorded under the right word's item (choiceWordId is the right id)
            // with the current question type.
            consumeHeart();
            answerState = ANSWER_WRONG;

            showSentenceText(chosenReading);
            showResultTag(answerState);
            finishQuestion();

            String wordItem = StudyHolder.getNoteBook().ReadWord(choiceWordId);
            StudyHolder.studyProgress.recordWordError(wordItem, getMixRecite().CurrentQuestionType());

            EventModels.RightFlag dis = new EventModels.RightFlag(false);
            EventBus.getDefault().post(dis);
        }
    }
}
