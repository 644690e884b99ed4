/*
 * Runs one spell-by-meaning question inside the ActivityComplexChallenge host: it shows the
 * meaning of the current word from the host's MixRecite and lets the learner build the word,
 * either by tapping up to eight character cards or by typing on a full keyboard or a nine-key
 * Japanese keyboard. Card taps and keyboard callbacks all end in setInputText, and evaluateAnswer
 * then compares that text with the recite, takes hearts, records errors and opens the result. Two
 * int fields drive the flow: answerState (0 input, 1 result) blocks taps and decides whether
 * handleEnter checks the answer or moves on, while resultState tells enterResultState and
 * nextQuestion whether the answer was right. onCreateView must bind views before startRound fills
 * them, and between onStart and onStop an EventBus MuteMarker acts as an enter press.
 */
package com.bradedex.zzplay.ui;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.JpKeyboard.JpIOKeyboardView;
import com.bradedex.zzplay.module.keyboard.KeyBoardView;
import com.bradedex.zzplay.module.keyboard.KeyboardActionListener;
import com.bradedex.zzplay.module.keyboard.KeyboardControlListener;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaView;
import com.wefika.flowlayout.FlowLayout;

import app.player.VocabListHolder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The keyboard listener interfaces route every keyboard callback into this fragment, while the
 * onClick switch acts only on the exit and clear button ids.
 */
public class MeaningSpellFragment extends Fragment implements View.OnClickListener, KeyboardActionListener,KeyboardControlListener, JpIOKeyboardView.JpIOListener {
    protected ViewGroup mainColorGroup;
    private android.widget.TextView resultTagView;

    private Button romajiKeyboardButton;
    protected android.widget.TextView answerTextView;
    private KeyBoardView keyboardView;
    private RelativeLayout keyboardContainer;

    private JpIOKeyboardView jpKeyboardView;

    // 错误计数
    protected int errorCount = 0;

    protected Button exitButton;
     /**
      * Gives choice cards a press effect: 1dp elevation while the finger is down, 2dp again on
      * release or cancel. Returning false lets the click listener still receive the tap.
      */
     private View.OnTouchListener touchListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // In result state touches are ignored but still not consumed.
            if(answerState==1)
                return false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    // The cast holds because bindViews attaches this listener only to the eight
                    // choice cards.
                    androidx.cardview.widget.CardView view = (androidx.cardview.widget.CardView)v;
                    ViewCompat.setElevation(v, AppUtil.dpToPx(getActivity(), 1));
                    view.invalidate();
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    androidx.cardview.widget.CardView view = (androidx.cardview.widget.CardView)v;
                    // The click that follows this up event calls setCardPressed, so a card being
                    // selected ends at elevation 0 rather than the 2dp set here.
                    ViewCompat.setElevation(v, AppUtil.dpToPx(getActivity(), 2));
                    view.invalidate();
                    break;
            }
            return false;
        }
    };

    /**
     * Taken from answerTextView in bindViews and passed to every setMarkedText call, so the
     * furigana view draws with that text style.
     */
    private android.text.TextPaint textPaint;
    private FuriganaView furiganaView;
    /**
     * The current answer text. It is "" after onCreate and clearInput, and evaluateAnswer,
     * checkChoiceAnswer and highlightMistakes all read it.
     */
    private String inputText;

    /**
     * After any card change the input is rebuilt from the selected cards, so tapped cards replace
     * whatever text was there.
     */
    private void updateSelectedInput() {

        setInputText(buildSelectedText());
        measureInput();
    }
    // 其他按钮
    protected ViewGroup clearButton;

    // 结果面板
    private TextView answerStatView;
    /**
     * Hides the previous explanation, then asks the host to show the correct word, its meaning and
     * up to two basic dictionary lines.
     */
    private void showAnswerResult(boolean isCorrect) {

        notifyWordChanged();

        String[] result;

        // 显示对错
        String mainText = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
        String subText =getRecite().GetRightExplainM();

        String basic1 = "";
        String basic2 = "";

        String word = mainText;
        String explain = subText;

        // 读词典
        String basic = this.getChallengeActivity().dict.GetExplainBasic(word);
        // Only a dictionary entry that splits into exactly two lines fills basic1 and basic2, e.g.
        // "x\ny" gives "x" and "y"; an empty entry, one line or three lines leaves both empty.
        if( basic.length()>0) {

            result= basic.split("\n");
            if( result.length == 2) {
                basic1 = result[0].trim();
                basic2 = result[1].trim();
            }
        }

        this.getChallengeActivity().showExplanation(isCorrect, null, word, explain, basic1, basic2 );
    }

    // 已选中选项的下标，按选择顺序
    protected ArrayList<Integer> selectedIndices;
    /**
     * Choices of the current question: index i matches card i and that card's tag. It starts as an
     * empty array from initState and is replaced only by setupQuestion when there are at most
     * eight choices.
     */
    protected String[] choiceWords;
    /**
     * Joins the chosen card texts in tap order, e.g. choices {"ta","be","ru"} with selection
     * [1,0,2] give "betaru". An empty selection gives "".
     */
    private String buildSelectedText() {

        String selected = "";

        for (int idx = 0; idx < selectedIndices.size(); idx++) {
            int selectedIdx = selectedIndices.get(idx);
            selected += choiceWords[selectedIdx];
        }
        return selected;
    }
    /**
     * True when the host reports a keyboard hint. It picks keyboard or card layout in
     * setupQuestion and the wrong-answer branch in evaluateAnswer.
     */
    private boolean isSpellMode() {

        return this.getChallengeActivity().hasKeyboardHint();
    }

    /**
     * Switches from a keyboard back to the cards. It does nothing in result state or when the host
     * still requires keyboard input, and it stores that the keyboard is no longer enabled.
     */
    private void showKeyboardPanel() {

        if( answerState == 1)
            return;

        if (getChallengeActivity().needsKeyboardInput()) {
            return;
        }
        clearAllSelections();
        keyboardView.clearInput();

        AppPreferences.setKeyboardEnabled(false);
        this.getChallengeActivity().onNextQuestion();

        // The Handler binds to the calling thread's looper, so the icon reset runs 400 ms later on
        // that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                getChallengeActivity().setFabIcon(0);
            }
        }, 400);

        // 隐藏键盘，显示选项
        keyboardContainer.setVisibility(View.GONE);
        jpKeyboardView.setVisibility(View.GONE);
        spellGroup.setVisibility(View.VISIBLE);
        romajiKeyboardButton.setVisibility(View.VISIBLE);
    }

    private View heartGroup;
    private View extendView;
    private ViewGroup packmanContainer;
    private View scaleView;
    private ImageView packmanTarget;
    private ViewGroup progressGroup;
    protected View progressLineView;
    protected View progressWidthView;

    // -- 选择题字母表
    protected TextView choiceText0;
    protected TextView choiceText1;
    protected TextView choiceText2;
    protected TextView choiceText3;
    protected TextView choiceText4;
    protected TextView choiceText5;
    protected TextView choiceText6;
    protected TextView choiceText7;
    /**
     * choiceTexts and choiceCards are filled in the same order in bindViews, so text i always
     * belongs to card i.
     */
    protected ArrayList<TextView> choiceTexts;

    // -- 选择题按钮表
    protected CardView choiceCard0;
    protected CardView choiceCard1;
    protected CardView choiceCard2;
    protected CardView choiceCard3;
    protected CardView choiceCard4;
    protected CardView choiceCard5;
    protected CardView choiceCard6;
    protected CardView choiceCard7;
    protected ArrayList<CardView> choiceCards;
    /**
     * Eight matches the card and text views bound in bindViews and the limit checked in
     * setupQuestion and showOrderedChoices.
     */
    protected static int maxChoiceCount = 8;

    // 拼写框
    protected FlowLayout choiceFlowGroup;
    /**
     * Holds the cards. It is VISIBLE in card mode and GONE while showKeyboardInput shows a
     * keyboard. It is INVISIBLE in spell mode and after answering, so its layout space is kept.
     */
    protected ViewGroup spellGroup;
    /**
     * Toggles one card. A selected card is unpressed and removed from selectedIndices, and the
     * host is told via onNextQuestion. An unselected card is pressed and appended, then
     * checkAnswerIfReady runs. E.g. selection [3,1], tap card 3 gives [1]; tap card 5 gives [1,5].
     */
    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {

            if(answerState==1)
                return ;

            androidx.cardview.widget.CardView card = (androidx.cardview.widget.CardView)v;

            // The tag is the card's position, set in setupQuestion or showOrderedChoices; it must
            // be set before the first tap or the unboxing cast fails.
            int index = (int) card.getTag();
            boolean found = false;
            int foundIndex = 0;

            // 检查是否找到
            int len = selectedIndices.size();
            // Because a tap removes an index that is already there, each index appears at most
            // once, so this search finds the only match.
            for (foundIndex=len-1; foundIndex>=0; foundIndex--) {
                if (selectedIndices.get(foundIndex) == index) {
                    found = true;
                    break;
                }
            }

            if (found) {

                setCardPressed(card, false);
                selectedIndices.remove(foundIndex);
                updateSelectedInput();

                getChallengeActivity().onNextQuestion();
                updateClearButton();
            }
            else {

                setCardPressed(card, true);
                selectedIndices.add(index);

                updateSelectedInput();

                checkAnswerIfReady();
            }
        }
    };

    /**
     * The clear button shows only in input state, with a non-empty choice array, once every choice
     * is selected. E.g. with 4 choices it shows at 4 selected and hides at 3.
     */
    private void updateClearButton() {

        String[] choices = choiceWords;

        if ( answerState == 1 ) {
            clearButton.setVisibility(View.GONE);
        }

       else if ( choices.length==0 ) {
            this.clearButton.setVisibility(View.GONE);
        }
       else if (choices.length == selectedIndices.size()) {
            this.clearButton.setVisibility(View.VISIBLE);
        }
        else {
            this.clearButton.setVisibility(View.GONE);
        }
    }

    protected ViewGroup listenButton;

    /**
     * Set to 1 by enterResultState and by the first-miss hint branch of evaluateAnswer;
     * enterInputState sets it back to 0 from startRound.
     */
    protected int answerState; // 0 选择中 1 显示结果
    protected int resultState; // 0 还未选择 1 选择正确 2 选择错误

    /**
     * The host's recite; onCreateView checks it for null before binding anything.
     */
    public MixRecite getRecite() { return this.getChallengeActivity().recite; }
    public static MeaningSpellFragment newInstance() {

        MeaningSpellFragment f = new MeaningSpellFragment();
        Bundle args = new Bundle();

        f.setArguments(args);
        return f;
    }

    /**
     * The reverse of showKeyboardPanel: it clears card selections, stores that the keyboard is
     * enabled and opens the nine-key or full keyboard according to the last saved choice.
     */
    private void showKeyboardInput() {

        if (answerState == 1)
            return;

        clearAllSelections();
        AppPreferences.setKeyboardEnabled(true);
        getChallengeActivity().setFabIcon(0);

        if(AppPreferences.isLastKeyboardNine()) {
            keyboardContainer.setVisibility(View.GONE);
            jpKeyboardView.setVisibility(View.VISIBLE);

        }
        else {
            keyboardContainer.setVisibility(View.VISIBLE);
            jpKeyboardView.setVisibility(View.GONE);
        }

        spellGroup.setVisibility(View.GONE);
        romajiKeyboardButton.setVisibility(View.GONE);
    }

    /**
     * Returns with views only bound when the recite has no data. setupQuestion must run before
     * updateClearButton, because it sets the choiceWords that the button check reads.
     */
    private void startRound() {
        if(getRecite().DataSize()==0)
            return;

        hideAnswerStat();

        resultState = 0;

        enterInputState();

        this.errorCount = 0;

        this.setupQuestion();

        // 清除按钮
        updateClearButton();

    }
    /**
     * Empty input is always wrong. A right answer goes straight to the result. A wrong answer in
     * spell mode first shows a keyboard hint and only ends the question on a second miss; a wrong
     * answer in card mode ends it at once.
     */
    private void evaluateAnswer() {

        String input = getInputText();
        boolean isRight = !TextUtils.isEmpty(input) && getRecite().CheckChoiceMatchM(input);
        // The host's explainShown is true after any wrong check, including the first-miss hint
        // branch.
        getChallengeActivity().explainShown = !isRight;
        if (isRight) {

            getChallengeActivity().onCorrectProgress();
            this.resultState = 1;
            showResultTag(1);
            enterResultState();
            loadErrorCount(); // 恢复错误计数
            EventBus.getDefault().post(new EventModels.RightFlag(true));
        }
        else  if( isSpellMode()) {

            // The hint was already on, so this is a second miss in spell mode: another heart is
            // taken and the question ends as wrong.
            if(this.keyboardView.getHintVisible()) {

                this.loseHeart();
                this.resultState = 2;
                showResultTag(2);
                enterResultState();
                // 记录错误记忆单词
                String word = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
                StudyHolder.studyProgress.recordWordError(word, getRecite().CurrentQuestionType());

                EventBus.getDefault().post(new EventModels.RightFlag(false));

            }
            else {

                // 失去心
                this.loseHeart();
                // 切换状态
                this.answerState = 1;
                // First miss in spell mode: unlike the other wrong branches it neither calls
                // enterResultState nor records the word error, so the result panel stays closed.
                // Keyboard submits still reach evaluateAnswer through handleTextInput, while an
                // enter press now goes to nextQuestion.
                getChallengeActivity().setFabIcon(2);

                // Turns on the full keyboard's hint, resets its input and shows the nine-key hint
                // only if that keyboard is on screen.
                this.keyboardView.setHintVisible(true);
                keyboardView.resetInput();
                if(jpKeyboardView.getVisibility() == View.VISIBLE) {
                    jpKeyboardView.showHint();
                }

                this.resultState = 2;
                showResultTag(2);

                // 显示答案
                String correctAnswer = getRecite().GetSpellAnswerM();
                answerStatView.setText("答案为：\n" + correctAnswer);
            }
        }
        else
        {
            // 失去心
            this.loseHeart();
            this.resultState = 2;
            showResultTag(2);
            enterResultState();
            // 记录错误记忆单词
            String word = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
            StudyHolder.studyProgress.recordWordError(word, getRecite().CurrentQuestionType());
            EventBus.getDefault().post(new EventModels.RightFlag(false));
        }
    }

    // 扣除一颗心
    private void loseHeart() {
        // In always-challenge mode no heart is taken. Otherwise the count drops by one but never
        // below zero: 1 becomes 0, 0 stays 0.
        if( this.getChallengeActivity().isAlwaysChallenge() )
        {
            return;
        }
        if( this.getChallengeActivity().heartCount > 0 ){

            this.getChallengeActivity().heartCount--;
            this.getChallengeActivity().refreshHeartViews();

        }
    }

    /**
     * Moves the recite on with the right or wrong outcome. The host's extraFlag forces it to
     * wrong, so an answer typed correctly after a hint still counts as a miss.
     */
    private void nextQuestion() {

        boolean isRight = (resultState==1);
        if (getChallengeActivity().extraFlag) {

            isRight = false;
        }
        // 移到下一题
        getRecite().MoveToNextQuestionM(isRight);

        // In free mode a wrong answer does not call updateProgressBar unless the recite has run out
        // of data. Outside free mode it is always called.
        boolean isNewWord = isRight || !this.getChallengeActivity().isAlwaysChallenge();

        // With the recite empty the explanation is left as is, but the progress bar is still
        // updated. E.g. in always-challenge mode a wrong answer with data left skips the update,
        // while the same answer on the last word makes it.
        if( getRecite().DataSize() == 0 ) {
            isNewWord = true;

        }
        else {
            notifyWordChanged();
        }
        if( isNewWord ) {
            this.getChallengeActivity().updateProgressBar();
        }

        EventBus.getDefault().post(new EventModels.SwipeMarker());

    }

    /**
     * INVISIBLE, not GONE, so the cards' space stays in the layout.
     */
    private void hideSpellGroup() {

        spellGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows only cards whose elevation is about zero, which setCardPressed gives to selected
     * cards, and hides the 2dp unselected ones. The flow layout's transition runs for 175 ms on
     * API 11 and up.
     */
    private void showChoiceCards() {

        // 动画
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.choiceFlowGroup.getLayoutTransition().setDuration(175);
        }

        String[] Choices = getRecite().GetSpellChoicesM();
        // 设置按钮
        for(int idx=0; idx< Choices.length ; idx++)
        {
            CardView cardView =  this.choiceCards.get(idx);
            // Elevation serves as selection state here: a selected card has exactly 0, an
            // unselected one 2dp.
            if(cardView.getCardElevation()<0.001) {

                cardView.setVisibility(View.VISIBLE);
            }
            else {
                cardView.setVisibility(View.INVISIBLE);
            }
        }
    }

    // 按答案顺序排列选项，已选中的保持按下状态
    private void showOrderedChoices() {

        // Valid for 1 to 8 ordered choices; any other length is only logged. A single choice
        // leaves visible only the card whose word matches it.
        String[] orderedChoices = getRecite().GetOrderedChoicesM();
        if (orderedChoices.length > 0 && orderedChoices.length <= 8) {

            if (orderedChoices.length == 1) {
                for (int idx = 0; idx < choiceWords.length; idx++) {
                    CardView cardView = this.choiceCards.get(idx);
                    if (choiceWords[idx].equals(orderedChoices[0])) {
                        cardView.setVisibility(View.VISIBLE);
                    }
                    else {
                        cardView.setVisibility(View.INVISIBLE);
                    }
                }
                return;
            }

            // 动画
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.choiceFlowGroup.getLayoutTransition().setDuration(175);
            }
            // All cards are detached and re-added in answer order, so the flow layout shows them
            // in that order with its transition.
            choiceFlowGroup.removeAllViews();

            ArrayList<String> selectedWords = new ArrayList<>();
            for (int idx = 0; idx < selectedIndices.size(); idx++) {
                int selectedIdx = selectedIndices.get(idx);
                selectedWords.add(choiceWords[selectedIdx]);
            }
            // binarySearch needs a sorted list, and removing a found word keeps it sorted. Each
            // selected word presses only one card: ordered {"a","b","a"} with selected ["a"]
            // presses the first "a" card only.
            Collections.sort(selectedWords);

            for (int idx = 0; idx < orderedChoices.length; idx++) {
                CardView cardView = this.choiceCards.get(idx);
                TextView textView = this.choiceTexts.get(idx);
                AppUtil.setTextLocaleSafe(textView, Locale.JAPANESE);
                int foundIdx = Collections.binarySearch(selectedWords, orderedChoices[idx]);
                if (foundIdx >= 0) {
                    selectedWords.remove(foundIdx);
                    setCardPressed(cardView, true);
                }
                else {
                    setCardPressed(cardView, false);
                }
                textView.setText(orderedChoices[idx]);
                cardView.setTag(idx);
                choiceFlowGroup.addView(cardView);
            }
            return;
        }
        AppUtil.logDebug("error length");
    }

    /**
     * Keeps inputText and the furigana view in step. It passes -1 for both range ends, whereas
     * highlightMistakes passes a start and end within the text.
     */
    protected void setInputText(String str) {
        inputText = str;
        furiganaView.setMarkedText(textPaint, str, -1, -1);

    }

    protected String getInputText(){
        return inputText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();

        // Runs after the fragment is attached, so initState can reach the host activity; no views
        // exist yet.
        inputText = "";
        initState();
    }


    @Override
    public void onStart(){
        super.onStart();
        // Registration here is paired with unregistration in onStop. onEvent(MuteMarker) only arrives
        // between the two.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop(){
        EventBus.getDefault().unregister(this);
        super.onStop();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,@Nullable  Bundle savedInstanceState) {

        // 加载布局
        View v = inflater.inflate(R.layout.fragment_meaning_spell, container, false);

        // Without a recite the inflated layout is returned unbound, every view field stays null
        // and no round starts.
        if (getRecite() == null)
            return v;

        // 绑定
        bindViews(v);

        // 设置数据
        startRound();

        this.getChallengeActivity().loadAlwaysCorrectPreference();
        // Registers this fragment with the host as its input controller.
        this.getChallengeActivity().inputController = this;

        // The flag is stored before the toast, so the hint appears only once per stored
        // preferences.
        if(!AppPreferences.isHintShown("meaning_spell_hint")) {
            AppPreferences.setHintShown(true, "meaning_spell_hint");
            AppUtil.showToast("现在，请根据词义拼写单词。");
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the exit and clear ids act. The other views given this listener in bindViews fall
        // through with no effect.
        switch (v.getId()) {


            case R.id.exit_button:
                showExitDialog();
                break;

            case R.id.clearButton:
                clearAllSelections();
                break;

        }
    }

    @SuppressWarnings("unused")
    public void onEvent (EventModels.MuteMarker event){

        handleEnter();

    }

    /**
     * answerState 0 checks the answer and 1 moves to the next question; any other value does
     * nothing.
     */
    public void handleEnter() {

        switch (answerState)
        {
            case  0:
                evaluateAnswer();
                break;

            case  1:
                nextQuestion();
                break;
        }
    }

    @Override
    public void onInputDelete(String special, String value) {

        // Maps the special key name to a code, then acts on it. "back" shows the new text,
        // "finish" and "textview" submit it, "nine_key" switches keyboards, and "help" opens the
        // menu; "space", "hide" and unknown names do nothing.
        int index = -1;
        switch(special) {

            case "back":
                index = 0;
                break;

            case "finish":
                index = 1;
                break;

            case "textview":
                index = 2;
                break;

            case "nine_key":
                index = 3;

                break;

            case "hide":
                index = 6;
                break;

            case "help":
                index=4;
                break;

            case "space":
                index = 5;
                break;


        }

        switch(index)
        {
            case 0: { // delete

                setDisplayText(value);
                break;
            }
            // Switching to the nine-key keyboard is refused with a toast while the hint shows.
            // Otherwise the choice is saved, so setupQuestion and showKeyboardInput open the
            // nine-key keyboard next time.
            case 3: {
                 if (keyboardView.getHintVisible()) {
                     Toast.makeText(getContext(), "无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                 }
                 else {
                     AppPreferences.setLastKeyboardNine(true);
                     keyboardView.clearInput();
                     answerTextView.setText("");
                     keyboardContainer.setVisibility(View.GONE);
                     jpKeyboardView.setVisibility(View.VISIBLE);
                 }
             }
             break;

            case 1:
            case 2: {
                // E.g. "finish" maps to 1 and "textview" to 2; both reach handleTextInput, which
                // checks the answer.
                handleTextInput(value);
                break;
            }
            case 4: {

                keyboardView.showHelpMenu(getActivity());
                break;
            }
        }

    }

    @Override
    public void onInputCommit(String type, String showntext) {
        // Only a "back" commit changes the shown text; other types are ignored.
        switch (type) {
            case "back":
                setDisplayText(showntext);
                break;
        }
    }

    @Override
    public void onInputUpdated(boolean isOnOpenHelpMode, String txt) {
        // Updates made while the help mode is open are not shown as input.
        if (!isOnOpenHelpMode) {
            setDisplayText(txt);
        }
    }

    @Override
    public void onHidden() {
        // Forwarded to the full keyboard as an empty-value "back" key click.
        keyboardView.onKeyClick("", "back");
    }

    @Override
    public void onLetterSelected(String str) {
        // A space acts as enter and letters go to the full keyboard as a key release. A fullwidth
        // hyphen-minus, a double em dash or an ASCII hyphen becomes the katakana long vowel mark
        // U+30FC.
        if (str.equals(" ")) {
            handleEnter();
        }
        else if (str.matches("[a-zA-Z]+")) {
            keyboardView.onKeyRelease(str);
        }
        else if (str.equals("\uff0d") || str.equals("\u2014\u2014") || str.equals("-")) {
            keyboardView.onKeyRelease("\u30fc");
        }
    }

    @Override
    public void onShown() {
        handleEnter();
    }

    @Override
    public void onAnswerSubmitted(boolean success, String text) {
        // The text is shown before handleEnter, so evaluateAnswer reads the submitted text; the
        // success flag is not consulted.
        setDisplayText(text);
        handleEnter();
    }

    private void setDisplayText(String newText) {
        setInputText(newText);
    }

    // 显示
    private void showResultTag(int flag) {

        switch(flag){

            case 1: // 对
                this.answerStatView.setVisibility(View.VISIBLE);
                this.answerStatView.setText("正确");
                // 为汉字加注假名
                String answer = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
                String displayText = AppUtil.getWordKanjiPart(answer);
                String subText = AppUtil.getWordKanaPart(answer);
                // When the kanji part equals the whole word there is no separate reading, and the
                // furigana view keeps the input text.
                if( !displayText.equals(answer)) {

                    // The weight is the ratio of two dimension resources truncated to an int, e.g.
                    // 45 over 24 gives 1.
                    String displayRuby = FuriganaUtils.buildFuriganaWithWeight((int)(getChallengeActivity().getResources().getDimension(R.dimen.zz_material_display2_45) / getChallengeActivity().getResources().getDimension(R.dimen.zz_material_headline_24)), subText, displayText);

                    // Fallback markup in the form {kanji;kana}, used when the builder returns
                    // empty or invalid markup.
                    String defaultRuby = "{" + displayText + ";" + subText + "}";
                    if(TextUtils.isEmpty(displayRuby) || !FuriganaUtils.isValidFuriganaMarkup(displayRuby)) {
                        displayRuby = defaultRuby;
                    }
                    furiganaView.setMarkedText(textPaint, displayRuby, -1, -1);
                }
                break;

            case 2: // 错
            {
                this.answerStatView.setVisibility(View.VISIBLE);
                this.answerStatView.setText("");
                highlightMistakes();
                break;
            }
        }
    }

    /**
     * Resets input, selection, cards and input box before filling the new question, so nothing
     * from the last word carries over. It then shows the meaning and fills one card per choice.
     */
    protected void setupQuestion() {

        // 重置
        clearInput();
        selectedIndices.clear();

        // reset all cards
        resetChoiceCards();

        // reset input box
        updateSelectedInput();

        // 显示中文解释
        this.resultTagView.setText(this.getRecite().GetRightExplainM());

        // 设置选项
       String[] choices = getRecite().GetSpellChoicesM();

        int length = choices.length;
        // Eight cards cannot hold more choices, so the challenge is saved and closed. choiceWords
        // then still holds the previous question's array.
        if(length> 8)
        {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Spell Choice", Toast.LENGTH_LONG).show();
            saveProgress();
            return;
        }

        int idx;
        for(idx=0; idx<length;idx++) {
            CardView cardView =  this.choiceCards.get(idx);
            TextView textView = this.choiceTexts.get(idx);
            AppUtil.setTextLocaleSafe(textView, Locale.JAPANESE);
            textView.setText(choices[idx]);
            cardView.setTag(idx);
            cardView.setVisibility(View.VISIBLE);
        }

        this.choiceWords = choices;
        // Cards beyond the choice count get empty text and are set GONE, so they take no space in
        // the flow layout.
        for(; idx< this.choiceCards.size();idx++) {
            CardView btn = this.choiceCards.get(idx);
            TextView textView = this.choiceTexts.get(idx);
            textView.setText("");
            btn.setVisibility(View.GONE);
        }


        // In spell mode a keyboard opens according to the saved nine-key choice and the cards stay
        // invisible. In card mode both keyboards are hidden and the cards shown. Both paths give
        // the keyboards the right answer.
        if(isSpellMode()) {


            this.getChallengeActivity().setFabIcon(0);
            this.getChallengeActivity().onNextQuestion();

            showCorrectAnswer();

            if(AppPreferences.isLastKeyboardNine()) {

                keyboardContainer.setVisibility(View.GONE);
                jpKeyboardView.setVisibility(View.VISIBLE);

            }
            else {
                keyboardContainer.setVisibility(View.VISIBLE);
                jpKeyboardView.setVisibility(View.GONE);
            }

            spellGroup.setVisibility(View.INVISIBLE);
            romajiKeyboardButton.setVisibility(View.GONE);

        }
        else{

            showCorrectAnswer();

            keyboardContainer.setVisibility(View.GONE);
            jpKeyboardView.setVisibility(View.GONE);

            spellGroup.setVisibility(View.VISIBLE);
            romajiKeyboardButton.setVisibility(View.GONE);

        }


    }



    private void handleTextInput(String newText) {
        // extraFlag records whether the hint was visible at submit time, and nextQuestion reads it.
        if(this.keyboardView.getHintVisible()) {
            // The flag is written on every keyboard submit, so a submit without the hint clears it
            // again.
            this.getChallengeActivity().extraFlag = true;
        }
        else {
            this.getChallengeActivity().extraFlag = false;
        }
        setDisplayText(newText);

        // 检查答案
        evaluateAnswer();

    }

    protected void notifyWordChanged() {

        this.getChallengeActivity().hideExplanation();
    }

    private int unusedCounter;
    private void measureInput() {

        getInputText().length();
    }

    /**
     * The host must be ActivityComplexChallenge for this cast; getActivity returns null once the
     * fragment is detached.
     */
    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge)getActivity();
    }


    @Override
    public void onInputReplace(String special, String output) {

        // The replacement text becomes the shown input.
        setDisplayText(output);

        if( special!=null){
            special.equals("submit");
        }

    }



    /**
     * Full display width in pixels minus the pixel value AppUtil.dpToPx gives for 136dp.
     */
    private int getAvailableWidth(){

        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels - AppUtil.dpToPx(getChallengeActivity(), 136);
    }

    /**
     * Sets result state first, so taps, touches and clearAllSelections stop at once. It then hides
     * the cards, asks the host for the explanation and sets the fab icon to 2.
     */
    private void enterResultState() {
        this.answerState = 1;

        hideSpellGroup();
        boolean correct = false;
        if( this.resultState == 1) {
            correct = true;
        }
        showAnswerResult(correct);
        this.getChallengeActivity().setFabIcon(2);

    }

    /**
     * Back to input state with the fab icon at 0; startRound calls it before setupQuestion.
     */
    private void enterInputState() {
        this.answerState = 0;
        this.getChallengeActivity().setFabIcon(0);
    }

    /**
     * The same reset steps that open setupQuestion, without loading a new question.
     */
    private void resetSelection() {
        clearInput();
        selectedIndices.clear();
        resetChoiceCards();
        updateSelectedInput();
    }


    /**
     * Does nothing in result state. Only visible cards are unpressed before the selection empties,
     * and the rebuilt input is then "".
     */
    private void clearAllSelections() {
       if(answerState==1)
            return ;

       // 清空键盘输入
        this.keyboardView.clearInput();
        this.jpKeyboardView.clearInput();
        int idx;
        for(idx=0; idx< this.choiceCards.size();idx++) {
            CardView btn = this.choiceCards.get(idx);
            if(btn.getVisibility()==View.VISIBLE)
                setCardPressed(btn, false);
        }
        selectedIndices.clear();

        updateSelectedInput();
        this.getChallengeActivity().onNextQuestion();

        updateClearButton();
    }

    /**
     * Empties the input and the furigana view directly rather than through setInputText.
     */
    protected void clearInput() {

        inputText = "";
        furiganaView.setMarkedText(textPaint, "", -1,-1);
    }

    /**
     * Stops the audio, saves the notebook only if it changed, then closes the activity without the
     * transition that saveProgress uses.
     */
    private void saveAndExit() {

        saveRecords();

        if(StudyHolder.getNoteBook().IfChanged())
            StudyHolder.getNoteBook().jBookSave();

        getActivity().finish();
    }

    /**
     * Runs from onCreate before any view exists, so it touches only data fields and the host.
     */
    private void initState() {

         selectedIndices = new ArrayList<>();

         choiceWords = new String [0];

        if(!isSpellMode())
            this.getChallengeActivity().onNextQuestion();

    }

    /**
     * Finds every view, links card i with text i, attaches the card listeners and, when the host
     * has a theme color, paints the header views with it. The keyboards are set up last.
     */
    private void bindViews(View v) {

        answerStatView = (android.widget.TextView) v.findViewById(R.id.answerStatTextView);
        resultTagView = (android.widget.TextView) v.findViewById(R.id.resultTagTextView);

        // 退出按钮
        exitButton = (Button)v.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        extendView = v.findViewById(R.id.extendView);

        mainColorGroup = (ViewGroup)v.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);
        answerTextView = (android.widget.TextView) v.findViewById(R.id.answerTextView);
        furiganaView = (FuriganaView) v.findViewById(R.id.challenge_answerFuriganaView);
        packmanTarget = (ImageView)v.findViewById(R.id.packmanTarget);

        heartGroup =  v.findViewById(R.id.heartGroup);
        packmanContainer = (ViewGroup)v.findViewById(R.id.packmanContainer);
        scaleView = v.findViewById(R.id.scaleView);
        progressGroup = (ViewGroup)v.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        // --选择题
        choiceText0=(TextView)v.findViewById(R.id.choiceTextView0);
        choiceText1=(TextView)v.findViewById(R.id.choiceTextView1);
        choiceText2=(TextView)v.findViewById(R.id.choiceTextView2);
        choiceText3=(TextView)v.findViewById(R.id.choiceTextView3);
        choiceText4=(TextView)v.findViewById(R.id.choiceTextView4);
        choiceText5=(TextView)v.findViewById(R.id.choiceTextView5);
        choiceText6=(TextView)v.findViewById(R.id.choiceTextView6);
        choiceText7=(TextView)v.findViewById(R.id.choiceTextView7);
        this.choiceTexts = new ArrayList<>(this.maxChoiceCount);
        choiceTexts.add(choiceText0);
        choiceTexts.add(choiceText1);
        choiceTexts.add(choiceText2);
        choiceTexts.add(choiceText3);
        choiceTexts.add(choiceText4);
        choiceTexts.add(choiceText5);
        choiceTexts.add(choiceText6);
        choiceTexts.add(choiceText7);

        choiceCard0=(CardView)v.findViewById(R.id.choiceButton0);
        choiceCard1=(CardView)v.findViewById(R.id.choiceButton1);
        choiceCard2=(CardView)v.findViewById(R.id.choiceButton2);
        choiceCard3=(CardView)v.findViewById(R.id.choiceButton3);
        choiceCard4=(CardView)v.findViewById(R.id.choiceButton4);
        choiceCard5=(CardView)v.findViewById(R.id.choiceButton5);
        choiceCard6=(CardView)v.findViewById(R.id.choiceButton6);
        choiceCard7=(CardView)v.findViewById(R.id.choiceButton7);
        this.choiceCards = new ArrayList<>(this.maxChoiceCount);
        choiceCards.add(choiceCard0);
        choiceCards.add(choiceCard1);
        choiceCards.add(choiceCard2);
        choiceCards.add(choiceCard3);
        choiceCards.add(choiceCard4);
        choiceCards.add(choiceCard5);
        choiceCards.add(choiceCard6);
        choiceCards.add(choiceCard7);

        for(int i=0; i<choiceCards.size(); i++) {
            choiceCards.get(i).setOnClickListener(clickListener);
            choiceCards.get(i).setOnTouchListener(touchListener);
        }

        progressLineView = v.findViewById(R.id.progressLineView);
        progressWidthView = v.findViewById(R.id.progressWidthView);

        spellGroup =  (ViewGroup) v.findViewById(R.id.choicesSpellGroup);
        choiceFlowGroup = (FlowLayout)v.findViewById(R.id.choiceFlowGroup);

        listenButton = (ViewGroup)v.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);

            // 清除按钮
        clearButton = (ViewGroup)v.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);

        spellGroup.setVisibility(View.VISIBLE);

        // 键盘
        romajiKeyboardButton = (Button)v.findViewById(R.id.showRomajiKeyboardButton);
        romajiKeyboardButton.setOnClickListener(this);

        // 颜色
        if (getChallengeActivity().themeColor != 0) {

            extendView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            heartGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            packmanContainer.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));
            scaleView.setBackgroundColor(getResources().getColor(getChallengeActivity().themeColor));

        }

        // The paint is read before answerTextView is hidden. The view is used only for its paint,
        // and the furigana view shows the text.
        textPaint = answerTextView.getPaint();
        answerTextView.setVisibility(View.GONE);
        initKeyboard(v);
    }

    private void configureKeyboardHeight() {

        Rect keyboardRect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(keyboardRect);
        // The top of the visible frame is taken as the status bar height. It must reach the
        // keyboard before the key labels are adjusted.
        int statusBarHeight = keyboardRect.top;
        int barsHeight = statusBarHeight;
        keyboardView.setKeyBroadParams(barsHeight);
        keyboardView.hideSpaceText();
        keyboardView.hideSpaceText();
    }

    private void initKeyboard(View v){

        keyboardContainer = (RelativeLayout) v.findViewById(R.id.keyboard);
        keyboardView = (KeyBoardView) v.findViewById(R.id.keyboard_layout);
        // The listener is set before the keyboard height is set, and the nine-key keyboard gets
        // this fragment as its listener too.
        keyboardView.setKeyboardViewListener(this);
        configureKeyboardHeight();

        jpKeyboardView = (JpIOKeyboardView)v.findViewById(R.id.keyboard_jp_nine_key);
        jpKeyboardView.setJpIOKeyboardViewListener(this);

    }
    /**
     * "End" logs the abort to analytics and then saves and closes through saveProgress. "Continue"
     * or a cancel only closes the dialog.
     */
    public void showExitDialog() {

        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .content("结束闯关")
                .negativeText("结束")
                .positiveText("继续")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {

                        dialog.dismiss();

                        Analytics.getInstance().trackLesson("z2_challenge_abort_lesson_distribute",getChallengeActivity().lessonIdx);
                        // Analytics splits aborts by whether any hearts are left, each tagged with
                        // the current question type.
                        if( getChallengeActivity().heartCount == 0 ) {


                            Analytics.getInstance().logEvent("z2_challenge_abort_no_heart");
                            Analytics.getInstance().trackTagType("z2_challenge_abort_no_heart_qtype", getRecite().CurrentQuestionType());
                        }
                        else {

                            Analytics.getInstance().trackTagType("z2_challenge_abort_has_heart_qtype", getRecite().CurrentQuestionType());
                        }

                        Analytics.getInstance().logEvent("z1_challenge_abort");
                        Analytics.getInstance().stopTimer();
                        Analytics.getInstance().logDuration("z1_challenge_abort_time_cost",Analytics.getInstance().getElapsedSeconds());

                        Analytics.getInstance().trackHeartNumber("z1_challenge_abort_heart_number",getChallengeActivity().heartCount);

                        // This is the percentage of words no longer in the recite out of the total.
                        // For example, 15 of 60 left gives 75.
                        int ratio = (int)((getChallengeActivity().totalQuestions-getRecite().DataSize())*1.0f/getChallengeActivity().totalQuestions*100);
                        Analytics.getInstance().trackPassedPercent("z1_challenge_abort_passed_percentage",ratio);

                        saveProgress();

                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();

                    }

                })
                .cancelable(true)
                .build();

        dialog.show();
    }

    /**
     * Like saveAndExit, but it closes with the host's finishWithTransition; setupQuestion and the
     * exit dialog use it.
     */
    private void saveProgress() {

        saveRecords();
        if(StudyHolder.getNoteBook().IfChanged())
            StudyHolder.getNoteBook().jBookSave();
        this.getChallengeActivity().finishWithTransition();
    }

    // 读记录
    private void loadErrorCount() {

        String correctWord = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
        // After a right answer the correct word is spoken; errorCount keeps playOnce's result.
        this.errorCount = VocabListHolder.getInstance().playOnce(correctWord);
    }

    private void touchWordRecord() {

        // Plays the correct word once and ignores the returned value.
        String correctWord = StudyHolder.getNoteBook().ReadWord(getRecite().GetRightNoteBookIdxM());
        VocabListHolder.getInstance().playOnce(correctWord);
    }

    /**
     * Clears and hides the nine-key keyboard, shows the full keyboard and stores that the nine-key
     * keyboard is no longer the last choice.
     */
    @Override
    public void onSpeakRequested(String txt) {

        // 切换回全键盘
        AppPreferences.setLastKeyboardNine(false);
        jpKeyboardView.clearInput();
        answerTextView.setText("");
        keyboardContainer.setVisibility(View.VISIBLE);
        jpKeyboardView.setVisibility(View.GONE);
    }

    private void saveRecords() {

        // Stops and resets the vocabulary audio player; both exit paths call this before saving
        // the notebook.
        VocabListHolder.getInstance().stopAndReset();
    }

    // 检查已拼写的内容：完全匹配则延时提交，不再是答案前缀则重置提示

    private void checkChoiceAnswer() {

        // 延时提交
        final String input = getInputText();
        getRecite().GetSpellAnswerM();

        if( getRecite().CheckChoiceMatchM(input)) {

            // 禁用键盘列表
            keyboardView.setKeyboardInteractive(false);
            jpKeyboardView.setKeyboardInteractive(false);// 将键盘设置为无响应
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                    // If the answer was taken or the fragment detached during the delay, the
                    // deferred submit is dropped.
                    if (answerState != 0 || getActivity() == null)
                        return;
                    final String input = getInputText();
                    getRecite().GetSpellAnswerM();
                    if( getRecite().CheckChoiceMatchM(input)) {

                        evaluateAnswer();
                        keyboardView.setKeyboardInteractive(false);// 将键盘设置为无响应
                        jpKeyboardView.setKeyboardInteractive(false); // 将键盘设置为无响应
                    }
                    else {
                        // The input changed during the delay and no longer matches, so both
                        // keyboards respond again.
                        keyboardView.setKeyboardInteractive(true);// 恢复键盘响应
                        jpKeyboardView.setKeyboardInteractive(true); // 恢复键盘响应
                    }
                }
            }, 200);
        }
        // 输入已不是答案的前缀
         else if(!getRecite().AnswerStartWithM2(input)) {
            getChallengeActivity().onNextQuestion();
            updateClearButton();
            }
    }

    /**
     * Cards are checked against the answer only when the host's isAnswerCorrect is true; otherwise
     * only the clear button is updated.
     */
    private void checkAnswerIfReady() {

        if (getChallengeActivity().isAnswerCorrect()) {

            checkChoiceAnswer();
        }
        else {
            updateClearButton();
        }
    }

    /**
     * Unpresses all eight cards, hidden ones included, so elevation-based checks start from 2dp.
     */
    private void resetChoiceCards() {

        for(int idx=0; idx< choiceCards.size();idx++) {
            CardView btn = this.choiceCards.get(idx);
            setCardPressed(btn, false);
        }
    }

    private void hideAnswerStat(){
        this.answerStatView.setVisibility(View.INVISIBLE);
    }

    /**
     * Both keyboards get the answer the recite expects for this question.
     */
    private void showCorrectAnswer(){
        String answer = getRecite().GetSpellAnswerM();
        keyboardView.setRightAnswer(answer);
        jpKeyboardView.setAnswerText(answer);
    }

    /**
     * Pressed means the pressed color and elevation 0, which showChoiceCards reads as selected;
     * unpressed means white and 2dp.
     */
    private void setCardPressed(CardView card, boolean toSelect){

        if(toSelect){
            card.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            card.setCardElevation(0);
        }
        else {
            card.setCardBackgroundColor(getResources().getColor(R.color.white));
            card.setCardElevation(AppUtil.dpToPx(getActivity(),2));
            }
    }

    /**
     * Asks FuriganaUtils for the wrong range of the input and marks it. A null or out-of-bounds
     * range marks the whole input. E.g. input "abcd" with {1,3} marks 1 to 3; {2,1} or {0,9} marks
     * 0 to 4, and an empty input marks 0 to 0.
     */
    private void highlightMistakes(){

        int[] result = null;
        String[] choices = choiceWords;
        String correctAnswer = getRecite().GetSpellAnswerM();
        String answer = getInputText();
        result = FuriganaUtils.compareAnswerRange(choices, selectedIndices,correctAnswer, answer);
        if (result == null || result[0] < 0 || result[1] < 0 || result[0] > result[1] || result[1] > answer.length() || result[0] > answer.length()) {
            furiganaView.setMarkedText(this.textPaint, answer, 0, answer.length());
        }else {
            furiganaView.setMarkedText(this.textPaint, answer, result[0], result[1]);
        }
    }

}
