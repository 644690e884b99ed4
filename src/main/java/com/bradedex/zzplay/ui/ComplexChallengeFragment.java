/*
 * Runs one sentence-assembly question at a time for the hosting ActivityComplexChallenge: it shows
 * a translation and up to eight word cards, and the learner taps the cards in order to build the
 * sentence. Each tap updates selectedIndices, which feeds both the plain answer string used for
 * checking and a furigana display string shown in the sentence view. submitOrNext is the single
 * entry for moving on: in answer state it grades the answer, and in result state it advances the
 * recite and posts a SwipeMarker. It can be reached from the space key, the onShown callback or an
 * EventBus UnmuteMarker. The question data and the challenge state (hearts, progress, the
 * explanation panel and the FAB icon) live in the activity and its MixRecite, which this fragment
 * reads and updates.
 */
package com.bradedex.zzplay.ui;

import android.animation.LayoutTransition;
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
import android.widget.ScrollView;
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
import com.bradedex.zzplay.data.ExpEncodeHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.keyboard.KeyboardControlListener;
import com.bradedex.player.tool.AppPreferences;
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

public class ComplexChallengeFragment extends Fragment implements View.OnClickListener, KeyboardControlListener {

    /**
     * Backing area whose click replays the answer audio, and only does so once the result page is
     * showing.
     */
    protected ViewGroup colorGroup;
    /**
     * Holds the text views of the eight cards, filled by bindViews in order 0 to 7, so that list
     * position, card index and the card's tag all line up.
     */
    protected ArrayList<TextView> choiceTexts;
    protected ArrayList<CardView> choiceCards;
    /**
     * Matches the eight card views bound in bindViews; setupQuestion rejects more than eight
     * choices for the same reason.
     */
    protected static int maxChoices = 8;

    protected int answerState;//0=none,1=right,2=wrong
    protected int questionState;//0=none,1=result page
    /**
     * Receives the value returned by the audio playOnce call in loadAnswerStat and is reset to 0
     * when each question starts.
     */
    protected int answerStat = 0;
    private TextView answerStatView;
    private TextView resultTagView;
    private View errorLine2;
    private View errorLine1;
    private View errorLine0;
    private ImageView packmanTargetView;
    private View heartGroup;
    private ViewGroup packmanContainer;
    private View scaleView;
    private ViewGroup progressGroup;
    protected View progressLineView;
    protected View progressWidthView;
    protected TextView choiceText0;
    protected TextView choiceText1;
    protected TextView choiceText2;
    protected TextView choiceText3;
    protected TextView choiceText4;
    protected TextView choiceText5;
    protected TextView choiceText6;
    protected TextView choiceText7;
    protected CardView choiceCard0;
    protected CardView choiceCard1;
    protected CardView choiceCard2;
    protected CardView choiceCard3;
    protected CardView choiceCard4;
    protected CardView choiceCard5;
    protected CardView choiceCard6;
    protected CardView choiceCard7;

    protected ViewGroup listenButtonGroup;
    protected ViewGroup clearButtonGroup;
    protected FlowLayout choiceFlowLayout;
    protected ViewGroup choicesSpellGroup;
    protected TextView answerTextView;
    protected SentenceFuriganaView sentenceFuriganaView;
    private ScrollView sentenceScrollView;
    /**
     * Card indices in the order they were tapped. The click listener toggles membership, so no
     * index appears twice, and the order decides the assembled sentence.
     */
    protected ArrayList<Integer> selectedIndices;
    /**
     * Plain choice strings for the current question, used for matching, and indexed by card tag.
     */
    protected String[] choiceAnswers;
    /**
     * Display form of each choice, possibly with furigana markup, with the same length and order
     * as choiceAnswers.
     */
    protected String[] shownChoices;
    private String selectedAnswer;
    private int unusedCounter;
    /**
     * Last text passed to showSentence; highlightFurigana checks its highlight range against this
     * length.
     */
    private String sentenceText;

    protected Button exitButton;
    protected View extendView;

    public static ComplexChallengeFragment newInstance() {
        ComplexChallengeFragment fragment = new ComplexChallengeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    protected String getSelectedAnswer(){
        return selectedAnswer;
    }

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

    public MixRecite getMixRecite(){
        return getChallengeActivity().recite;
    }

    public ActivityComplexChallenge getChallengeActivity(){
        return (ActivityComplexChallenge)getActivity();
    }

    /**
     * Also resets the selection and notifies the activity through initState, which needs the
     * activity attached; in a Fragment that is already true by onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        selectedAnswer = "";
        initState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // When the activity has no recite, the inflated layout is returned without binding views
        // or starting a question.
        View v = inflater.inflate(R.layout.fragment_meaning_combine_sentecne_challenge, container, false);
        if(getMixRecite() == null){
            return v;
        }
        bindViews(v);
        startQuestion();
        // inputController is set to this fragment so the activity can route keyboard input to
        // onLetterSelected and onHidden.
        getChallengeActivity().loadAlwaysCorrectPreference();
        getChallengeActivity().inputController = this;

        // The hint toast appears only the first time, because the preference is set before the
        // toast is shown.
        if(!AppPreferences.isHintShown("sentence_meaning_spell_hint")){
            AppPreferences.setHintShown(true,"sentence_meaning_spell_hint");
            AppUtil.showToast("现在，请根据翻译组合句子。");
        }
        return v;
    }

    private void initState(){
        selectedIndices = new ArrayList<>();
        choiceAnswers = new String[]{};
        getChallengeActivity().onNextQuestion();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void measureAnswer(){
        String str = getSelectedAnswer();
        int len = str.length();
    }

    @Override
    public void onHidden() {
        //nothing to do
    }

    @Override
    public void onLetterSelected(String letter) {
        // Only the space key acts here, and it submits or advances just like the other
        // submitOrNext triggers.
        if(letter.equals(" ")){
            submitOrNext();
        }
    }

    public void onEvent(EventModels.UnmuteMarker event){
        submitOrNext();
    }

    /**
     * A tag of 1 shows the correct label. A tag of 2 leaves the label empty but marks the span of
     * the sentence the learner got wrong, and any other value does nothing.
     */
    private void showResultTag(int result_tag){
        if(result_tag == 1){
            answerStatView.setVisibility(View.VISIBLE);
            answerStatView.setText("正确");
        }else if(result_tag == 2){
            answerStatView.setVisibility(View.VISIBLE);
            answerStatView.setText("");
            highlightFurigana();
        }
    }

    private void playAudio(){
        String answer = getMixRecite().GetCombineAnswerM();
        app.player.VocabListHolder.getInstance().playOnce(answer);
    }

    private void releaseCache(){
        app.player.VocabListHolder.getInstance().stopAndReset();
    }

    private void hideAnswerStat(){
        answerStatView.setVisibility(View.INVISIBLE);
    }

    private void loadAnswerStat(){
        // Only acts on the result page, so callers must set questionState to 1 first; submitAnswer
        // therefore calls enterResultState before this.
        if(questionState != 1) return;
        answerStat = app.player.VocabListHolder.getInstance().playOnce(getMixRecite().GetCombineAnswerM());
    }

    /**
     * Same saving rule as saveAndExit: the notebook is written only when it reports a change. This
     * version finishes the activity directly, with no transition.
     */
    private void exitWithSave(){
        releaseCache();
        if(StudyHolder.getNoteBook().IfChanged()) {
            StudyHolder.getNoteBook().jBookSave();
        }
        getActivity().finish();
    }

    private void startQuestion(){
        // An empty recite leaves the view as it is, while a failed PrepareQuestion ends the
        // activity with a toast.
        if(getMixRecite().DataSize() == 0){
            return;
        }
        hideAnswerStat();
        answerState = 0;
        answerStat = 0;
        boolean success = getMixRecite().PrepareQuestion();
        if(success){
            resetQuestionView();

            setupQuestion();

            showClearButton();
        }else{
            AppUtil.showToast("无法开启例句闯关，可能是找不到例句。");
            getActivity().finish();
        }
    }

    /**
     * Clearing the selection before refreshAnswerViews makes the displayed answer empty. That is
     * why shownChoices can still be stale here and only be rebuilt after the cards are filled.
     */
    protected void setupQuestion(){
        selectedIndices.clear();
        resetChoiceCards();
        refreshAnswerViews();
        resultTagView.setText(getMixRecite().GetCombineAnswerTranslationM());
        String[] choices = getMixRecite().GetCombineChoicesM();
        // More than eight choices cannot be shown on the eight cards, so the challenge is saved
        // and closed.
        if(choices.length > 8){
            Toast.makeText(CiDaoApplication.getAppContext(),"Error Combine Choice",Toast.LENGTH_LONG).show();
            saveAndExit();
            return;
        }
        int i=0;
        for(;i< choices.length; i++){
            CardView card = choiceCards.get(i);
            TextView tv = choiceTexts.get(i);
            AppUtil.setTextLocaleSafe(tv, Locale.JAPANESE);
            tv.setText(choices[i]);
            // The tag stores the choice index the click listener uses to look up choiceAnswers and
            // shownChoices.
            card.setTag(i);
            card.setVisibility(View.VISIBLE);
        }

        choiceAnswers = choices;
        buildShownChoices(choices);

        // Continues from the first unused index and hides the extra cards; for example, five
        // choices leave cards 5 to 7 GONE.
        for(;i<choiceCards.size(); i++){
            CardView card = choiceCards.get(i);
            TextView tv = choiceTexts.get(i);
            tv.setText("");
            card.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a display string per choice by finding its reading in the furigana-marked example
     * sentence. Kana or symbol-only choices, and choices with no reading found, stay plain. If the
     * sentence has no valid markup or yields no segments, the plain choices array is reused as is.
     */
    private void buildShownChoices(String[] choices){
        String answer = getMixRecite().GetCombineAnswerM();
        String sentence = ExpEncodeHolder.lookupSentence(answer);
        if(FuriganaUtils.isValidFuriganaMarkup(sentence)){
            String furiganaText = FuriganaUtils.normalizeFurigana(sentence);
            ArrayList<FuriganaSegment> segments = null;
            // The normalized markup is used only when it still validates; otherwise the original
            // sentence is parsed.
            if(FuriganaUtils.isValidFuriganaMarkup(furiganaText)){
                segments = FuriganaUtils.parseFuriganaPairs(furiganaText);
            }else{
                segments = FuriganaUtils.parseFuriganaPairs(sentence);
            }
            if(segments != null && segments.size() > 0) {
                shownChoices = new String[choices.length];
                for (int i = 0; i < choices.length; i++) {
                    if(FuriganaUtils.isKanaOrSymbolText(choices[i])){
                        shownChoices[i] = choices[i];
                    }else {
                        String shownChoice = FuriganaUtils.buildFuriganaForWord(choices[i], segments);
                        if (TextUtils.isEmpty(shownChoice)) {
                            shownChoices[i] = choices[i];
                        } else {
                            shownChoices[i] = shownChoice;
                        }
                    }
                }
            } else {
                shownChoices = choices;
            }
        } else {
            shownChoices = choices;
        }
    }

    /**
     * Does nothing on the result page. Otherwise it unpresses visible cards, empties the selection
     * and tells the activity, as a card deselect does.
     */
    private void clearAnswer(){
        if(questionState == 1){
            return;
        }
        if(choiceCards.size() == 0){
            return;
        }
        for(int i=0; i<choiceCards.size(); i++){
            CardView card = choiceCards.get(i);
            if(card.getVisibility() == View.VISIBLE){
                setCardPressed(card, false);
            }
        }
        selectedIndices.clear();
        refreshAnswerViews();
        getChallengeActivity().onNextQuestion();
        showClearButton();
    }

    /**
     * Unlike clearAnswer, this resets all eight cards and does not notify the activity.
     */
    private void clearSelection(){
        selectedIndices.clear();
        resetChoiceCards();
        refreshAnswerViews();
    }

    private void resetQuestionView(){
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);

        questionState = 0;
        choicesSpellGroup.setVisibility(View.VISIBLE);
        // FAB icon 0 is set while answering, and enterResultState switches it to 2 for the result
        // page.
        getChallengeActivity().setFabIcon(0);
    }

    private void enterResultState(){
        questionState = 1;
        hideSpellGroup();
        showResultPage(answerState == 1);
        getChallengeActivity().setFabIcon(2);
    }

    /**
     * Grading uses the plain concatenated choices, not the furigana display text. The explanation
     * flag is set for wrong answers only. A correct answer plays the sentence audio, while a wrong
     * one costs a heart and records an error for the question's word and type.
     */
    private void submitAnswer(){
        String answer = getSelectedAnswer();
        boolean right = getMixRecite().CheckCombineChoiceMatchM(answer);
        getChallengeActivity().explainShown = !right;
        if(right){
            //correct
            getChallengeActivity().onCorrectProgress();
            answerState = 1;
            showResultTag(1);
            enterResultState();
            loadAnswerStat();
            EventBus.getDefault().post(new EventModels.RightFlag(true));
        }else{
            //wrong
            loseHeart();
            answerState = 2;
            showResultTag(2);
            enterResultState();
            String word = StudyHolder.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxCombineM());
            StudyHolder.studyProgress.recordWordError(word, getMixRecite().CurrentQuestionType());
            EventBus.getDefault().post(new EventModels.RightFlag(false));
        }
    }

    private void hideSpellGroup(){
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Screen width in pixels minus 136 dp; for example, 1080 px at 3x density gives 1080 − 408 =
     * 672.
     */
    private int computeSentenceWidth(){
        DisplayMetrics metrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (metrics.widthPixels - AppUtil.dpToPx(getChallengeActivity(),136));
    }

    private void showClearButton(){
        listenButtonGroup.setVisibility(View.GONE);
        clearButtonGroup.setVisibility(View.VISIBLE);
    }

    private void resetChoiceCards(){
        for(int i=0; i<choiceCards.size(); i++){
            CardView card = choiceCards.get(i);
            setCardPressed(card,false);
        }
    }

    /**
     * A pressed card is drawn with zero elevation. showVisibleChoices relies on this to tell
     * selected cards apart.
     */
    private void setCardPressed(CardView card, boolean pressed){
        if(pressed){
            card.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            card.setCardElevation(0);
        }else{
            card.setCardBackgroundColor(getResources().getColor(R.color.white));
            card.setCardElevation(AppUtil.dpToPx(getActivity(),2.f));
        }
    }

    private void loseHeart(){
        // In always-challenge mode a wrong answer costs nothing. Otherwise the count stops at zero
        // and never goes negative.
        if(getChallengeActivity().isAlwaysChallenge()){
            return;
        }
        if(getChallengeActivity().heartCount > 0) {
            getChallengeActivity().heartCount--;
            getChallengeActivity().refreshHeartViews();
        }
    }

    private void saveAndExit(){
        releaseCache();
        if(StudyHolder.getNoteBook().IfChanged()) {
            StudyHolder.getNoteBook().jBookSave();
        }
        getChallengeActivity().finishWithTransition();
    }

    protected void resetActivityState(){
        getChallengeActivity().hideExplanation();
    }

    public void submitOrNext(){
        if(questionState == 0){
            submitAnswer();
        }else if(questionState == 1) {
            advanceQuestion();
        }
    }

    private void advanceQuestion(){
        // The recite is told whether the answer was right before the remaining count is read.
        getMixRecite().MoveToNextQuestionCombineM(answerState == 1);
        // In always-challenge mode a wrong answer does not move the bar. When no questions remain,
        // the bar is refreshed anyway and the explanation is not hidden.
        boolean updateProgress = (answerState == 1 || !getChallengeActivity().isAlwaysChallenge());
        if(getMixRecite().DataSize() != 0){
            resetActivityState();
        }else{
            // no questions left: the progress bar is always refreshed
            updateProgress = true;
        }
        if(updateProgress){
            getChallengeActivity().updateProgressBar();
        }
        EventBus.getDefault().post(new EventModels.SwipeMarker());
    }

    /**
     * With the activity's isAnswerCorrect on, a full match is submitted automatically, and a
     * selection that is no longer a prefix of the answer notifies the activity. With it off, only
     * the clear button is shown.
     */
    private void checkAnswerOnSelect(){
        if(getChallengeActivity().isAnswerCorrect()){
            String answer = getSelectedAnswer();
            if(getMixRecite().CheckCombineChoiceMatchM(answer)){
                // The 200 ms delay lets the pressed card render first. The check runs again when
                // the delay ends because the learner may have changed the selection, the question
                // may already be graded, or the fragment may be detached by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String answer = getSelectedAnswer();
                        if(questionState == 0 && getActivity() != null && getMixRecite().CheckCombineChoiceMatchM(answer)){
                            submitAnswer();
                        }
                    }
                },200);
            }else{
                if(!getMixRecite().AnswerStartWithM(answer)){
                    getChallengeActivity().onNextQuestion();
                    showClearButton();
                }
            }
        }else{
            showClearButton();
        }
    }

    /**
     * Lowers the card to 1 dp while pressed and restores 2 dp on release or cancel. It returns
     * false so the click listener still receives the tap.
     */
    private View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(questionState == 1){ //disable when in result
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    CardView card1 = (CardView)v;
                    ViewCompat.setElevation(v,AppUtil.dpToPx(getActivity(),1));
                    card1.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    CardView card = (CardView)v;
                    ViewCompat.setElevation(v,AppUtil.dpToPx(getActivity(),2));
                    card.invalidate();
                    break;
            }
            return false;
        }
    };

    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(questionState == 1){
                //disable button in result state:
                return;
            }
            CardView card = (CardView) v;
            int tag = (Integer)card.getTag();
            boolean found = false;
            int foundIndex = -1;
            // Searches from the end, but because indices are unique the result is the same as
            // searching from the front.
            for(int i=selectedIndices.size()-1; i>=0; i--){
                int index = selectedIndices.get(i);
                if(index == tag){
                    found = true;
                    foundIndex = i;
                    break;
                }
            }
            // Toggling keeps tap order: with [2, 0, 5] selected, tapping card 0 gives [2, 5] and
            // the answer choiceAnswers[2] + choiceAnswers[5].
            if(found){
                //remove from selected:
                setCardPressed(card, false);
                selectedIndices.remove(foundIndex);
                refreshAnswerViews();
                getChallengeActivity().onNextQuestion();
                showClearButton();
            }else{
                //add to target:
                setCardPressed(card, true);
                selectedIndices.add(tag);
                refreshAnswerViews();
                checkAnswerOnSelect();
            }
        }
    };

    @Override
    public void onShown() {
        submitOrNext();
    }

    /**
     * Marks the part of the displayed sentence given by compareAnswerRange. A null, negative,
     * reversed or too-long range marks the whole sentence instead; for example, [3, 12] on a
     * 10-character text marks 0 to 10.
     */
    private void highlightFurigana(){
        TextPaint paint = answerTextView.getPaint();
        String sentence = getMixRecite().GetCombineAnswerM();
        String answer = getSelectedAnswer();
        int[] boundary = FuriganaUtils.compareAnswerRange(choiceAnswers, selectedIndices, sentence, answer);
        if(boundary == null || boundary[0] < 0 || boundary[1] < 0 || boundary[0] > boundary[1] || boundary[1] > sentenceText.length() || boundary[0] > sentenceText.length()){
            sentenceFuriganaView.setMarkedText(paint, sentenceText, 0, sentenceText.length());
        }else{
            sentenceFuriganaView.setMarkedText(paint, sentenceText, boundary[0], boundary[1]);
        }
    }

    /**
     * Shows only cards drawn at zero elevation, which setCardPressed uses for selected cards, and
     * makes the rest invisible while keeping their space.
     */
    private void showVisibleChoices(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition transition = choiceFlowLayout.getLayoutTransition();
            transition.setDuration(175);
        }

        String[] orderedChoices = getMixRecite().GetCombineChoicesM();
        for(int i=0; i<orderedChoices.length; i++){
            CardView card = choiceCards.get(i);
            if(card.getCardElevation() < 0.001){
                card.setVisibility(View.VISIBLE);
            }else{
                card.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Concatenates with no separator; for example, choices ["私", "は"] selected as [0, 1] give
     * "私は".
     */
    private String joinSelectedAnswers(){
        String answer = "";
        for(int i=0; i<selectedIndices.size(); i++){
            int sidx = selectedIndices.get(i);
            answer += choiceAnswers[sidx];
        }
        return answer;
    }

    private String joinSelectedShown(){
        String answer = "";
        for(int i=0; i<selectedIndices.size(); i++){
            int sidx = selectedIndices.get(i);
            answer += shownChoices[sidx];
        }
        return answer;
    }

    /**
     * The plain string is kept for grading and the furigana string is shown. The scroll is posted
     * so it runs after the new text has been laid out.
     */
    private void refreshAnswerViews(){
        selectedAnswer = joinSelectedAnswers();
        showSentence(joinSelectedShown());
        measureAnswer();
        if(sentenceScrollView != null){
            sentenceScrollView.post(new Runnable() {
                @Override
                public void run() {
                    sentenceScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Rebuilds the flow layout in the recite's order for the remaining choices and marks as
     * pressed each card whose text is still selected. Lengths outside 1 to 8 are only logged. A
     * single remaining choice just hides every other card without rebuilding.
     */
    private void renderChoices(){
        String[] remainingChoices = getMixRecite().GetOrderedCombineChoicesM();
        if(remainingChoices.length <= 0 || remainingChoices.length > 8){
            AppUtil.logDebug("error length");
            return;
        }
        if(remainingChoices.length == 1){
            for(int i=0; i<choiceAnswers.length; i++){
                CardView cardView = choiceCards.get(i);
                if(choiceAnswers[i].equals(remainingChoices[0])){
                    cardView.setVisibility(View.VISIBLE);
                }else{
                    cardView.setVisibility(View.INVISIBLE);
                }
            }
            return;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition transition = choiceFlowLayout.getLayoutTransition();
            transition.setDuration(175);
        }
        choiceFlowLayout.removeAllViews();
        ArrayList<String> selectedAnswers = new ArrayList<>();
        for(int i=0; i<selectedIndices.size(); i++){
            int sidx = selectedIndices.get(i);
            selectedAnswers.add(choiceAnswers[sidx]);
        }
        // Sorting lets binarySearch find each match, and removing a matched entry pairs duplicates
        // count for count. For example, selected ["a", "a"] and remaining ["a", "b", "a"] press
        // cards 0 and 2 but not 1.
        Collections.sort(selectedAnswers);
        for(int i=0; i<remainingChoices.length; i++){
            CardView card = choiceCards.get(i);
            TextView tv = choiceTexts.get(i);
            AppUtil.setTextLocaleSafe(tv, Locale.JAPANESE);
            int index = Collections.binarySearch(selectedAnswers,remainingChoices[i]);
            if( index >= 0){
                selectedAnswers.remove(index);
                setCardPressed(card,true);
            }else{
                setCardPressed(card,false);
            }
            tv.setText(remainingChoices[i]);
            // Tags are reassigned to the new positions, so they follow this order instead of the
            // original choiceAnswers order.
            card.setTag(i);
            choiceFlowLayout.addView(card);
        }
    }

    /**
     * Hides the plain answer view and shows the furigana view, using the plain view's paint for
     * text metrics, and stores the text for later range checks.
     */
    private void showSentence(String answer){
        sentenceText = answer;
        answerTextView.setVisibility(View.GONE);
        sentenceFuriganaView.setVisibility(View.VISIBLE);
        TextPaint paint = answerTextView.getPaint();
        sentenceFuriganaView.setMarkedText(paint,answer,-1,-1);
    }

    private void bindViews(View v){
        answerStatView = (TextView)v.findViewById(R.id.answerStatTextView);
        resultTagView = (TextView)v.findViewById(R.id.resultTagTextView);
        exitButton = (Button)v.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        extendView = v.findViewById(R.id.extendView);
        colorGroup = (ViewGroup)v.findViewById(R.id.mainColorGroup);
        colorGroup.setOnClickListener(this);
        errorLine2 = v.findViewById(R.id.errorLine2);
        errorLine1 = v.findViewById(R.id.errorLine1);
        errorLine0 = v.findViewById(R.id.errorLine0);
        answerTextView = (TextView)v.findViewById(R.id.answerTextView);
        sentenceFuriganaView = (SentenceFuriganaView) v.findViewById(R.id.sentence_furiganaView);
        sentenceScrollView = (ScrollView) v.findViewById(R.id.sentence_scrollView);
        // With no focus, the scroll view cannot take keyboard input away from the activity's key
        // handling.
        sentenceScrollView.setFocusableInTouchMode(false);
        sentenceScrollView.setFocusable(false);

        packmanTargetView = (ImageView)v.findViewById(R.id.packmanTarget);
        heartGroup = v.findViewById(R.id.heartGroup);
        packmanContainer = (ViewGroup) v.findViewById(R.id.packmanContainer);
        scaleView = v.findViewById(R.id.scaleView);

        progressGroup = (ViewGroup)v.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        choiceText0 = (TextView)v.findViewById(R.id.choiceTextView0);
        choiceText1 = (TextView)v.findViewById(R.id.choiceTextView1);
        choiceText2 = (TextView)v.findViewById(R.id.choiceTextView2);
        choiceText3 = (TextView)v.findViewById(R.id.choiceTextView3);
        choiceText4 = (TextView)v.findViewById(R.id.choiceTextView4);
        choiceText5 = (TextView)v.findViewById(R.id.choiceTextView5);
        choiceText6 = (TextView)v.findViewById(R.id.choiceTextView6);
        choiceText7 = (TextView)v.findViewById(R.id.choiceTextView7);

        choiceTexts = new ArrayList<>(maxChoices);
        choiceTexts.add(choiceText0);
        choiceTexts.add(choiceText1);
        choiceTexts.add(choiceText2);
        choiceTexts.add(choiceText3);
        choiceTexts.add(choiceText4);
        choiceTexts.add(choiceText5);
        choiceTexts.add(choiceText6);
        choiceTexts.add(choiceText7);

        choiceCard0 = (CardView)v.findViewById(R.id.choiceButton0);
        choiceCard1 = (CardView)v.findViewById(R.id.choiceButton1);
        choiceCard2 = (CardView)v.findViewById(R.id.choiceButton2);
        choiceCard3 = (CardView)v.findViewById(R.id.choiceButton3);
        choiceCard4 = (CardView)v.findViewById(R.id.choiceButton4);
        choiceCard5 = (CardView)v.findViewById(R.id.choiceButton5);
        choiceCard6 = (CardView)v.findViewById(R.id.choiceButton6);
        choiceCard7 = (CardView)v.findViewById(R.id.choiceButton7);

        choiceCards = new ArrayList<>(maxChoices);
        choiceCards.add(choiceCard0);
        choiceCards.add(choiceCard1);
        choiceCards.add(choiceCard2);
        choiceCards.add(choiceCard3);
        choiceCards.add(choiceCard4);
        choiceCards.add(choiceCard5);
        choiceCards.add(choiceCard6);
        choiceCards.add(choiceCard7);

        for(int i=0; i<choiceCards.size(); i++){
            choiceCards.get(i).setOnClickListener(choiceClickListener);
            choiceCards.get(i).setOnTouchListener(choiceTouchListener);
        }

        progressLineView = v.findViewById(R.id.progressLineView);
        progressWidthView = v.findViewById(R.id.progressWidthView);
        choicesSpellGroup = (ViewGroup) v.findViewById(R.id.choicesSpellGroup);
        choiceFlowLayout = (FlowLayout) v.findViewById(R.id.choiceFlowGroup);

        listenButtonGroup = (ViewGroup)v.findViewById(R.id.listenButton);
        listenButtonGroup.setOnClickListener(this);

        clearButtonGroup = (ViewGroup)v.findViewById(R.id.clearButton);
        clearButtonGroup.setOnClickListener(this);

        choicesSpellGroup.setVisibility(View.VISIBLE);

        // A themeColor of 0 keeps the layout's own backgrounds; any other value is used as a color
        // resource id for the themed areas.
        if(getChallengeActivity().themeColor != 0) {
            extendView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            heartGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            colorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            packmanContainer.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            scaleView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.mainColorGroup:
                loadAnswerStat();
                break;
            case R.id.listenButton:
                playAudio();
                break;
            case R.id.clearButton:
                clearAnswer();
                break;
        }
    }

    /**
     * Hides any earlier explanation, then shows the word, its explanation, the answer sentence and
     * its translation, with no example view.
     */
    private void showResultPage(boolean result){
        resetActivityState();
        String word = StudyHolder.getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxCombineM());
        View example = null;
        String meaning = getMixRecite().GetRightExplainCombineM();
        String answer = getMixRecite().GetCombineAnswerM();
        String meaning_translation = getMixRecite().GetCombineAnswerTranslationM();
        getChallengeActivity().showExplanation(result, example, word, meaning, answer, meaning_translation);
    }

    public void showExitDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        // The negative button ends the challenge and the positive one only closes the dialog.
        builder.negativeText("结束").positiveText("继续").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                Analytics.getInstance().trackLesson("z2_challenge_abort_lesson_distribute",getChallengeActivity().lessonIdx);
                if(getChallengeActivity().heartCount == 0){
                    Analytics.getInstance().logEvent("z2_challenge_abort_no_heart");
                    Analytics.getInstance().trackTagType("z2_challenge_abort_no_heart_qtype",getMixRecite().CurrentQuestionType());
                } else{
                    Analytics.getInstance().trackTagType("z2_challenge_abort_has_heart_qtype",getMixRecite().CurrentQuestionType());
                }
                Analytics.getInstance().logEvent("z1_challenge_abort");
                Analytics.getInstance().stopTimer();
                Analytics.getInstance().logTimeCost("z1_challenge_abort_time_cost",Analytics.getInstance().getElapsedSeconds());
                Analytics.getInstance().trackHeartNumber("z1_challenge_abort_heart_number",getChallengeActivity().heartCount);
                // Progress is total minus remaining; for example, 20 total with 5 left gives 15
                // passed and 75 percent. With a total of 0 and nothing passed, the float 0/0 is
                // NaN, which the int cast turns into 0.
                int passed = getChallengeActivity().totalQuestions - getMixRecite().DataSize();
                int total = getChallengeActivity().totalQuestions;
                int percent = (int)((float)passed * 1.f/total * 100);
                Analytics.getInstance().trackPassedPercent("z1_challenge_abort_passed_percentage",percent);
                saveAndExit();
            }
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);
        builder.build().show();
    }
}
