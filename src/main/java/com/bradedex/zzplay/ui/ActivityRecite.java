/*
 * Runs one recite session for a word list: it builds a Recite session over every shown entry of
 * the study notebook, then loops through turns until the session reports no data left. Each turn
 * follows updateWordTurn → initWordTurnData → updateWordTurnUi → setupKnowUi. From there the
 * learner either goes "know" → two-way choice → checkAnswer, or "don't know" → answer shown →
 * next, while kana words with a stroke entry use a handwriting turn instead. Outcomes go back
 * through ChooseRight or ChooseWrong, which shrinks or keeps the session's remaining data.
 * reciteFinish or reciteHalt then saves the notebook, logs analytics and returns lesson index and
 * completion flag to the caller. Most handlers read the shared fields (reciteSession, the two
 * right flags, stage, step, answerLocked), so they assume onCreate has set up the session and
 * views first.
 */
package com.bradedex.zzplay.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import cimi.com.easeinterpolator.EaseQuadInOutInterpolator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.liulishuo.filedownloader.FileDownloader;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.Libary;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.Recite;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.NoteBookHolder;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.ExpEncodeHolder;
import com.bradedex.zzplay.data.SettingsHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.handwriting.HandWritingView;
import com.bradedex.zzplay.module.handwriting.KanaDictionary;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.CardElevationHelper;
import com.bradedex.player.tool.NetworkChecker;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.event.RecitePosition;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.furigana.SentenceFuriganaView;
import app.network.AppHelper;
import app.player.VocabListHolder;
import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.Random;

/**
 * Serves as the single click listener for every interactive view and routes clicks by view id in
 * onClick; it also receives EventBus events once onCreate has registered it.
 */
public class ActivityRecite extends Activity implements View.OnClickListener
{

    /**
     * Created and Set in onCreate and disposed in onDestroy. Every turn reads the current right
     * word and explanations from it, and GetDataSize reaching 0 is what ends the session.
     */
    private Recite reciteSession = null;
    /**
     * Opened on the sentence library path in onCreate; fetchExplain reads each word's example
     * sentence and translation from it.
     */
    private Libary dictLibrary = null;

    //common ui
    protected ActionButton collectButton;
    protected Button exitButton;
    protected ProgressBar progressBar;
    protected View mainColorView;
    protected Random random;

    //first screen
    protected CardView wordCard;
    protected TextView wordText;
    protected TextView kanjiText;
    protected TextView explanationText;
    protected ImageView toneOneImage;
    protected ImageView toneTwoImage;
    protected TextView sentenceText;
    protected TextView sentenceTranslationText;
    protected SentenceFuriganaView furiganaView;
    protected ViewGroup sentenceGroup;
    protected ViewGroup sentenceGroupContainer;
    protected ViewGroup teacherVideoHint;
    protected TextView teacherVideoHintText;

    protected HandWritingView handWritingView;
    protected ImageView handwritingBackgroundImage;
    protected ViewGroup handwritingGroup;

    protected ViewGroup wordGroup;

    //recite control
    protected ViewGroup knowGroup;
    protected ViewGroup choiceGroup;
    protected ViewGroup nextGroup;

    protected TextView firstExplanation;
    protected TextView secondExplanation;
    protected ViewGroup firstGroup;
    protected ViewGroup secondGroup;
    protected View explainContentArea;

    protected TextView expLabelText;
    protected TextView knowLabelText;
    protected TextView choiceLabelText;
    protected TextView nextLabelText;
    protected TextView sentenceLabel;

    protected TextView firstChoiceTag;
    protected TextView secondChoiceTag;

    protected TextView dontKnowText;
    protected TextView iknowText;
    protected TextView nextText;
    protected ScrollView explainScrollView;
    protected ViewGroup explanationGroup;

    protected ImageView firstMark;
    protected ImageView secondMark;

    protected ActionButton revealButton;
    protected ViewGroup revealGroup;

    /**
     * Holds the kana/display part of the current entry. initWordTurnData first sets it to the
     * whole raw entry, then updateWordTurnUi overwrites it with the part before '|'.
     */
    protected String word;
    protected String wordExplain;
    protected String firstExplanationText;
    protected String secondExplanationText;
    /**
     * Example sentence of the current word, and translation below; both are reset to "" by
     * fetchExplain each turn when the library has no two-line entry.
     */
    protected String basicExplain;
    protected String sentenceTranslation;

    private boolean isStarred;
    /**
     * Set per turn in initWordTurnData. In kana mode both flags can be true when both choices have
     * the right romaji, and the click handlers pass the flag of the tapped group straight to
     * checkAnswer.
     */
    protected boolean firstIsRight;
    protected boolean secondIsRight;

    protected int lessonIndex;
    protected int colorRes = 0;

    /**
     * Both quest indices are overwritten from the intent with default -1; reciteFinish treats any
     * -1 as "not launched from a quest" and shows a dialog instead of posting ItemPosition.
     */
    protected int questIndex = 0;
    protected int questStepItemIndex = 0;

    protected int sceneIndex;
    protected int mode;

    /**
     * 0 shows the choice buttons, 1 reveals kanji and explanation with the next button, 2 reveals
     * the explanation with the next button; only setStage writes it besides resetState.
     */
    protected int stage;
    protected boolean reciteFinished;
    /**
     * Session size captured right after Set, before any answer; progress percentages divide by it,
     * and onCreate finishes early when it is 0 so no division by zero happens later.
     */
    protected int totalCount;
    protected int step;

    protected boolean isKanaMode = false;
    protected boolean handwritingEnabled = false;
    protected boolean isHandwriting = false;
    /**
     * True while a delayed advance from checkAnswer or a stroke result is pending; checkAnswer
     * returns at once while set, so a second tap can't record a second outcome for the same turn.
     */
    protected boolean answerLocked;
    /**
     * Set by learnAgain just before finishing so onPause and onDestroy skip stopVoice.
     */
    protected boolean leaving;
    protected boolean choiceHintOn;

    /**
     * Restarts a handwriting attempt: wipes the drawn strokes and replays the word so the learner
     * hears it again before retrying.
     */
    private void hwRedo()
    {
        handWritingView.clear();
        pronounceRightWord();
    }

    /**
     * Counts a handwriting turn as right without stroke checking, then either finishes the session
     * or loads the next word.
     */
    private void hwNext()
    {
        reciteSession.ChooseRight();
        // ChooseRight must run before this check, because it is what removes the word and can
        // bring the remaining size to 0.
        if (reciteSession.GetDataSize() == 0) {
            reciteFinish();
            return;
        }
        updateWordTurn();
    }

    /**
     * Aborts the session after the exit dialog: commits session changes, saves the notebook only
     * if it changed, stops audio, logs abort analytics and returns RESULT_CANCELED with the lesson
     * index and completion flag.
     */
    private void reciteHalt()
    {
        reciteSession.ApplyChange();
        if (StudyHolder.getNoteBook().IfChanged())
            StudyHolder.getNoteBook().jBookSave();

        stopVoice();

        Analytics.getInstance().logEvent("z1_learn_abort");
        Analytics.getInstance().stopTimer();
        Analytics.getInstance().trackTimeCost("z1_learn_abort_time_cost", Analytics.getInstance().getElapsedSeconds());

        // Computes the share of items still left, not done: 3 remaining of 12 gives (int)(0.25 ×
        // 100) = 25.
        int progressPercent = (int) (reciteSession.GetDataSize() * 1.0f / totalCount * 100.0f);

        Analytics.getInstance().trackPercent(progressPercent);

        Intent intent = new Intent();
        intent.putExtra("com.bradedex.zzplay.VAL_LESSON", lessonIndex);
        intent.putExtra("com.bradedex.zzplay.VAL_RECITE_IS_END", reciteFinished);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Shows the first turn, then sets the player's silent time to 400 ms.
     */
    private void startVocabScene()
    {
        updateWordTurn();
        VocabListHolder.getInstance().setSilentMs(400);
    }

    // only the right explanation stays visible
    private void showNorm()
    {
        if (firstIsRight) {
            firstExplanation.setVisibility(View.VISIBLE);
            secondExplanation.setVisibility(View.INVISIBLE);
        }
        else {
            firstExplanation.setVisibility(View.INVISIBLE);
            secondExplanation.setVisibility(View.VISIBLE);
        }

        firstGroup.invalidate();
        secondGroup.invalidate();
    }

    private void pronounceRightWord()
    {
        VocabListHolder.getInstance().playOnce(reciteSession.RightWordGet());
    }

    /**
     * Shows the beginner dialog; the click-triggered and automatic paths differ only in the title.
     * It can't be dismissed by back or outside tap, and the positive button opens the teacher
     * video through showHint.
     */
    private void showTip(boolean triggerByClick)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        if (triggerByClick) {
            builder.title("这是什么？");
        }
        else {
            builder.title("初学者注意");
        }

        builder.content("如果您是第一次接触日语，建议您先跟着ゆい先生学习日语入门知识。再记忆练习假名，这样才能学好。");
        builder.negativeText("不学").positiveText("跟老师学").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                showHint();
            }
        });

        builder.cancelable(false);
        builder.build().show();
    }

    /**
     * Asks for background download of the session words that still lack audio. It returns without
     * a request when none are missing, when there is no network, or when the connection is not
     * fast, with a toast in the last two cases.
     */
    private void prepareVoices()
    {
        System.currentTimeMillis();
        String[] words = reciteSession.GetToReciteWords();
        String[] voiceWords = StudyHolder.getNoteBook().PureWordListThoseNeedVoice(words);
        // An empty list means every word already has audio, so no toast and no event.
        if (voiceWords.length == 0)
            return;

        if (!AppHelper.isNetworkAvailable(this)) {
            AppUtil.showToast("离线语音不足，建议联网后再尝试闯关！");
            return;
        }

        if (!NetworkChecker.isFastNetworkConnected(this)) {
            AppUtil.showToast("离线语音不足，建议连上WiFi或3G、4G后再尝试闯关！");
            return;
        }

        // The one-time toast shows only when every session word still needs audio, and the
        // preference key keeps it from ever showing again.
        if (words.length <= voiceWords.length && !AppPreferences.isHintShown("hint_background_download_voice")) {
            AppPreferences.setHintShown(true, "hint_background_download_voice");
            AppUtil.showToast("正在后台为您准备闯关语音。");
        }

        // The download itself happens in whatever subscribes to WordList; this method only posts
        // the list.
        EventBus.getDefault().post(new EventModels.WordList(voiceWords));
    }

    /**
     * Resets the answer area for a new turn and updates progress from words already taken off the
     * session. Example: 12 total with 9 remaining gives (12 − 9) / 12 × 100 = 25.
     */
    private void setupKnowUi()
    {
        double done = totalCount - reciteSession.GetDataSize();
        double total = totalCount;
        progressBar.setProgress((int) (done * 1.0 / total * 100.0));

        knowGroup.setVisibility(View.VISIBLE);
        nextGroup.setVisibility(View.GONE);

        choiceGroup.setVisibility(View.GONE);

        firstChoiceTag.setVisibility(View.VISIBLE);
        secondChoiceTag.setVisibility(View.VISIBLE);

        firstExplanation.setVisibility(View.VISIBLE);
        secondExplanation.setVisibility(View.VISIBLE);
        firstGroup.setVisibility(View.VISIBLE);
        secondGroup.setVisibility(View.VISIBLE);

        firstMark.setVisibility(View.INVISIBLE);
        secondMark.setVisibility(View.INVISIBLE);

        explanationGroup.setVisibility(View.GONE);

        // A handwriting turn skips the know/choice phase: step 2 and stage 1 go straight to the
        // next button with kanji and explanation visible, and the collect button turns into a redo
        // button (onClick sends it to hwRedo).
        if (isHandwriting) {
            handWritingView.setVisibility(View.VISIBLE);
            explainScrollView.setVisibility(View.GONE);

            step = 2;
            setStage(1);

            collectButton.setImageResource(R.drawable.ic_handwriting_refresh);
        }
        else {
            handWritingView.setVisibility(View.GONE);
            explainScrollView.setVisibility(View.VISIBLE);

            collectButton.setImageResource(R.drawable.ic_add_black_48dp_grey);
        }
    }

    /**
     * Runs a full turn refresh. Explanation text locales go back to the default because
     * checkAnswer switches them to Japanese when it writes the kana answer in. Data must load
     * before the UI, since updateWordTurnUi reads the texts and flags initWordTurnData sets.
     */
    private void updateWordTurn()
    {
        AppUtil.setTextLocaleSafe(firstExplanation, Locale.getDefault());
        AppUtil.setTextLocaleSafe(secondExplanation, Locale.getDefault());

        step = 0;

        initWordTurnData();
        updateWordTurnUi();
        setupKnowUi();

        // Kana-mode turns stay silent at first; the word is voiced later on choice, reveal, a
        // right answer or a tap.
        if (!isKanaMode)
            pronounceRightWord();
    }

    private void challengeQuestion()
    {
        explanationGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the collect button between starred and plain icon and colors. The early return
     * means the button is only restyled when the state really flips, and isStarred starts false
     * after resetState.
     */
    private void setStarred(boolean isStar)
    {
        if (isStar == isStarred)
            return;

        isStarred = isStar;

        if (isStar) {
            collectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_white_48dp));
            int normal = getResources().getColor(R.color.zz_main_color);
            int pressed = getResources().getColor(R.color.fab_material_deep_orange_900);
            collectButton.setButtonColor(normal);
            collectButton.setButtonColorPressed(pressed);
        }
        else {
            collectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_black_48dp_grey));
            int normal = getResources().getColor(R.color.white);
            int pressed = getResources().getColor(R.color.fab_white_pressed_color);
            collectButton.setButtonColor(normal);
            collectButton.setButtonColorPressed(pressed);
        }
    }

    /**
     * Fills the word card for the current entry. It splits the entry on '|' into display word and
     * kanji part, picks up to two tone images, shows the example sentence as furigana or as
     * highlighted HTML, and decides whether this turn is a handwriting turn.
     */
    private void updateWordTurnUi()
    {
        String rightWord = reciteSession.RightWordGet();
        // Only exactly two parts count as word plus kanji: "a|b" gives word "a" and kanji "b",
        // while "a" or "a|b|c" keeps the whole entry as the word with an empty kanji part.
        String[] words = rightWord.split("\\|");

        if (words.length == 2) {
            word = words[0];
            wordExplain = words[1];
        } else {
            word = rightWord;
            wordExplain = "";
        }

        String pronounceRomaji = "【" + ToolKit.kanatoromaji(ToolKit.pure_voice_split(word)).toLowerCase() + "】";

        String explain = reciteSession.RightExplainGet();

        if (wordExplain.length() != 0) {
            String.format("(%s) %s", wordExplain, explain);
        }

        // The tone lookup uses the raw entry, including any '|' part. An empty result hides both
        // tone images, and a result with more than two parsed images shows only the first two.
        String tone = StudyHolder.getToneLib().ReadTone(rightWord);
        if (TextUtils.isEmpty(tone)) {
            toneOneImage.setVisibility(View.GONE);
            toneTwoImage.setVisibility(View.GONE);
        } else {
            int[] toneImages = AppUtil.parseToneColors(tone, 1);

            if (toneImages.length == 0) {
                toneOneImage.setVisibility(View.GONE);
                toneTwoImage.setVisibility(View.GONE);
            } else if (toneImages.length == 1) {
                toneOneImage.setVisibility(View.VISIBLE);
                toneTwoImage.setVisibility(View.GONE);
                toneOneImage.setImageResource(toneImages[0]);
            } else {
                toneOneImage.setVisibility(View.VISIBLE);
                toneTwoImage.setVisibility(View.VISIBLE);
                toneOneImage.setImageResource(toneImages[0]);
                toneTwoImage.setImageResource(toneImages[1]);
            }
        }

        this.wordText.setText(word);
        this.kanjiText.setText(this.wordExplain);
        this.explanationText.setText(explain);
        this.kanjiText.setVisibility(View.INVISIBLE);
        this.explanationGroup.setVisibility(View.INVISIBLE);

        firstExplanation.setText(firstExplanationText);
        secondExplanation.setText(secondExplanationText);

        // Sentence handling only runs when fetchExplain found a real sentence; "=" or "" hides the
        // sentence group and just resets the explanation label margin.
        if (isWebPattern(basicExplain)) {
            String furiganaText = ExpEncodeHolder.lookupSentence(basicExplain);

            // Raw markup is checked first, and the normalized form is used only if it also checks
            // out; otherwise the raw markup is drawn. The highlight range marks the word's place
            // in the sentence.
            if (FuriganaUtils.isValidFuriganaMarkup(furiganaText)) {
                this.sentenceText.setVisibility(View.GONE);
                furiganaView.setVisibility(View.VISIBLE);
                String furigana = FuriganaUtils.normalizeFurigana(furiganaText);
                TextPaint textPaint = this.sentenceText.getPaint();
                int[] highlight = FuriganaUtils.findHighlightRange(word, this.wordExplain, basicExplain, furiganaText);
                if (FuriganaUtils.isValidFuriganaMarkup(furigana))
                    furiganaView.setMarkedText(textPaint, furigana, highlight[0], highlight[1]);
                else
                    furiganaView.setMarkedText(textPaint, furiganaText, highlight[0], highlight[1]);

                // Pushes the sentence label down by the furigana line height plus the label's font
                // descent so it clears the reading line above the sentence.
                int labelMargin = (int) (furiganaView.getFuriganaHeight() + sentenceLabel.getPaint().descent());
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sentenceLabel.getLayoutParams();
                layoutParams.topMargin = labelMargin;
                sentenceLabel.setLayoutParams(layoutParams);
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) expLabelText.getLayoutParams();
                layoutParams2.topMargin = (int) (this.expLabelText.getPaint().descent());
                expLabelText.setLayoutParams(layoutParams2);
            } else {
                this.sentenceText.setVisibility(View.VISIBLE);
                furiganaView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sentenceLabel.getLayoutParams();
                layoutParams.topMargin = (int) (this.sentenceLabel.getPaint().descent());
                sentenceLabel.setLayoutParams(layoutParams);
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) expLabelText.getLayoutParams();
                layoutParams2.topMargin = (int) (this.expLabelText.getPaint().descent());
                expLabelText.setLayoutParams(layoutParams2);
                this.sentenceText.setText(Html.fromHtml(AppUtil.highlightWord(word, this.wordExplain, basicExplain)));
            }

            this.sentenceTranslationText.setText(sentenceTranslation);
            sentenceGroup.setVisibility(View.VISIBLE);
        } else {
            this.sentenceText.setText("");
            this.sentenceTranslationText.setText("");
            sentenceGroup.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) expLabelText.getLayoutParams();
            layoutParams.topMargin = (int) (this.expLabelText.getPaint().descent());
            expLabelText.setLayoutParams(layoutParams);
        }

        // A handwriting turn needs handwriting to be enabled, a dictionary entry for the word's
        // kana part, and setKana to accept it; if any of these fails, the turn is a normal reading
        // turn.
        if (handwritingEnabled) {
            String kanaPart = AppUtil.getWordKanaPart(reciteSession.RightWordGet());
            KanaDictionary.KanaEntry entry = KanaDictionary.getInstance().findKana(kanaPart);

            handWritingView.clear();

            if (entry != null && handWritingView.setKana(entry)) {
                isHandwriting = true;
                handwritingBackgroundImage.setImageDrawable(ContextCompat.getDrawable(this, handWritingView.getKanaImageId()));
                handwritingGroup.setVisibility(View.VISIBLE);
                explainScrollView.setVisibility(View.INVISIBLE);
                nextLabelText.setText("请按照笔顺书写假名");
            } else {
                isHandwriting = false;
                handwritingGroup.setVisibility(View.GONE);
                explainScrollView.setVisibility(View.VISIBLE);
                nextLabelText.setText("请阅读罗马音和假名");
            }
        } else {
            isHandwriting = false;
            handwritingGroup.setVisibility(View.GONE);
            explainScrollView.setVisibility(View.VISIBLE);
            nextLabelText.setText("请阅读罗马音和假名");
        }
    }

    private void handleWrongAtStage()
    {
        if (stage == 1) {
            reciteSession.ChooseWrong();
            updateWordTurn();
        }
    }

    /**
     * Swaps the know/don't-know row for the two-choice row; the explanations were already filled
     * in by updateWordTurnUi.
     */
    private void setupChoiceUi()
    {
        knowGroup.setVisibility(View.GONE);
        choiceGroup.setVisibility(View.VISIBLE);
    }

    private void stopVoice()
    {
        VocabListHolder.getInstance().stopAndReset();
    }

    /**
     * Toggles the current word in the notebook held by NoteBookHolder and saves at once, so the
     * star state survives an abort. The star is then set from the action taken, not read back.
     */
    private void toggleCollect()
    {
        String rightWord = reciteSession.RightWordGet();
        String rightExplain = reciteSession.RightExplainGet();

        if (NoteBookHolder.getNoteBook().WordExist(rightWord)) {
            NoteBookHolder.getNoteBook().EraseWord(rightWord);
            NoteBookHolder.getNoteBook().jBookSave();
            setStarred(false);
            AppUtil.showToast("已移出生词本");
        }
        else {
            QuestSyncPresenter.markElementSeen(2005);
            NoteBookHolder.getNoteBook().Add(rightWord, rightExplain);
            NoteBookHolder.getNoteBook().jBookSave();
            setStarred(true);
            AppUtil.showToast("已加入生词本");
        }
    }

    /**
     * Binds views, hooks each clickable view to onClick, and clears the texts. Kana-book labels
     * and the theme color depend on the notebook's book name and colorRes, so onCreate has to set
     * colorRes before this runs.
     */
    private void initUi()
    {
        handWritingView = (HandWritingView) findViewById(R.id.handwritingView);
        handwritingBackgroundImage = (ImageView) findViewById(R.id.handwritingBackgroundImageView);
        teacherVideoHint = (ViewGroup) findViewById(R.id.teacherVideoHintGroup);
        teacherVideoHintText = (TextView) findViewById(R.id.teacherVideoHintTextView);
        teacherVideoHint.setOnClickListener(this);

        handwritingGroup = (ViewGroup) findViewById(R.id.handwritingGroup);

        sentenceText = (TextView) findViewById(R.id.sentenceTextView);
        furiganaView = (SentenceFuriganaView) findViewById(R.id.sentence_furiganaView);
        sentenceTranslationText = (TextView) findViewById(R.id.sentenceTranslationTextView);
        explainScrollView = (ScrollView) findViewById(R.id.explainScrollView);
        sentenceGroup = (ViewGroup) findViewById(R.id.sentenceGroup);
        sentenceGroupContainer = (ViewGroup) findViewById(R.id.sentence_group);
        explainScrollView.setOnClickListener(this);
        sentenceGroup.setOnClickListener(this);

        collectButton = (ActionButton) findViewById(R.id.collectFloatButton);
        collectButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.reciteProgressBar);
        explanationGroup = (ViewGroup) findViewById(R.id.explanationGroup);
        exitButton = (Button) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        firstMark = (ImageView) findViewById(R.id.firstMark);
        secondMark = (ImageView) findViewById(R.id.secondMark);

        firstGroup = (ViewGroup) findViewById(R.id.firstGroup);
        secondGroup = (ViewGroup) findViewById(R.id.secondGroup);

        kanjiText = (TextView) findViewById(R.id.kanjiTextView);
        explanationText = (TextView) findViewById(R.id.explanationTextView);

        wordGroup = (ViewGroup) findViewById(R.id.wordGroup);

        firstExplanation = (TextView) findViewById(R.id.firstExplanation);
        secondExplanation = (TextView) findViewById(R.id.secondExplanation);

        wordText = (TextView) findViewById(R.id.wordTextView);
        toneOneImage = (ImageView) findViewById(R.id.word_toneOne);
        toneTwoImage = (ImageView) findViewById(R.id.word_toneTwo);

        choiceGroup = (ViewGroup) findViewById(R.id.choiceGroup);
        knowGroup = (ViewGroup) findViewById(R.id.knowGroup);
        nextGroup = (ViewGroup) findViewById(R.id.nextGroup);

        firstChoiceTag = (TextView) findViewById(R.id.firstChoiceTag);
        secondChoiceTag = (TextView) findViewById(R.id.secondChoiceTag);

        mainColorView = findViewById(R.id.mainColorView);

        dontKnowText = (TextView) findViewById(R.id.idontknowTextView);
        iknowText = (TextView) findViewById(R.id.iknowTextView);
        nextText = (TextView) findViewById(R.id.nextTextView);

        expLabelText = (TextView) findViewById(R.id.expLabelTextView);
        sentenceLabel = (TextView) findViewById(R.id.label_sentence);
        knowLabelText = (TextView) findViewById(R.id.knowLabelTextView);
        choiceLabelText = (TextView) findViewById(R.id.choiceLabelTextView);
        nextLabelText = (TextView) findViewById(R.id.nextLabelTextView);

        choiceLabelText.setOnClickListener(this);

        explainContentArea = findViewById(R.id.explainContentArea);
        explainContentArea.setOnClickListener(this);

        wordCard = (CardView) findViewById(R.id.wordCard);
        wordCard.setOnClickListener(this);

        dontKnowText.setOnClickListener(this);
        iknowText.setOnClickListener(this);
        nextText.setOnClickListener(this);

        wordGroup.setOnClickListener(this);
        firstGroup.setOnClickListener(this);
        secondGroup.setOnClickListener(this);

        AppUtil.setTextLocaleSafe(wordText, Locale.JAPANESE);
        AppUtil.setTextLocaleSafe(kanjiText, Locale.JAPANESE);
        AppUtil.setTextLocaleSafe(sentenceText, Locale.JAPANESE);

        wordText.setText("");
        kanjiText.setText("");
        explanationText.setText("");
        sentenceText.setText("");
        sentenceTranslationText.setText("");

        // Label texts are switched here by comparing the book base name to the fixed kana book
        // name; isKanaMode itself is only set later in onCreate with the same comparison.
        if (AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()).equals("日语五十音")) {
            expLabelText.setText("假名");
            knowLabelText.setText("请回忆假名并判断是否认识");
            choiceLabelText.setText("我不知道选哪个假名");
            nextLabelText.setText("请阅读罗马音和假名");
        }

        if (colorRes != 0)
            mainColorView.setBackgroundColor(ContextCompat.getColor(this, colorRes));

        // On API 21+ the word text and sentence container get the theme's selectable background,
        // but only when it is a RippleDrawable. When a color resource is set, the status bar also
        // gets a darker shade of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[] atts = {android.R.attr.selectableItemBackground};
            TypedArray ta = obtainStyledAttributes(atts);
            if (ta.getDrawable(0) instanceof RippleDrawable) {
                RippleDrawable selectableDrawable = (RippleDrawable) ta.getDrawable(0); //for words
                RippleDrawable selectableDrawable2 = (RippleDrawable) ta.getDrawable(0); //for sentence
                if (colorRes != 0) {
                    int color = AppUtil.darkenColor(ContextCompat.getColor(this, colorRes));

                    getWindow().setStatusBarColor(color);
                }

                wordText.setBackground(selectableDrawable);
                sentenceGroupContainer.setBackground(selectableDrawable2);
            }

            ta.recycle();
        }
    }

    /**
     * Clears per-session flags; onCreate calls it before any turn is built.
     */
    private void resetState()
    {
        isStarred = false;
        choiceHintOn = false;
        isKanaMode = false;
        handwritingEnabled = false;
        isHandwriting = false;
        leaving = false;
        answerLocked = false;
        stage = 0;
        step = 0;
    }

    /**
     * "Don't know" path: goes straight to stage 1 with the explanation shown and voices the word.
     * The next tap then lands in handleForget, which records it as wrong.
     */
    private void showAnswer()
    {
        knowGroup.setVisibility(View.GONE);
        nextGroup.setVisibility(View.VISIBLE);
        step = 2;
        setStage(1);
        challengeQuestion();
        choiceHintOn = false;
        pronounceRightWord();
    }

    private void enterChoice()
    {
        step = 1;
        setupChoiceUi();
        pronounceRightWord();
    }

    /**
     * Records the revealed word as not known; ChooseWrong doesn't shrink the session the way
     * ChooseRight does, so the session does not finish here.
     */
    private void handleForget()
    {
        reciteSession.ChooseWrong();
        updateWordTurn();
    }

    /**
     * Ends a completed session: fills progress to 100, commits session changes, saves the notebook
     * if changed and logs analytics. It then picks the return path by mode: 1 reviews, 2 shows an
     * info dialog, and anything else returns to the quest or offers a repeat.
     */
    private void reciteFinish()
    {
        progressBar.setProgress(100);

        reciteFinished = true;
        reciteSession.ApplyChange();
        stopVoice();
        if (StudyHolder.getNoteBook().IfChanged())
            StudyHolder.getNoteBook().jBookSave();

        Analytics.getInstance().logEvent("z1_learn_finish");
        Analytics.getInstance().stopTimer();
        Analytics.getInstance().trackTimeCost("z1_learn_finish_time_cost", Analytics.getInstance().getElapsedSeconds());
        Analytics.getInstance().logEvent("ztk_learn_finish");
        Analytics.getInstance().trackNoArg();

        String bookName = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());
        Analytics.getInstance().trackLessonScene(bookName, sceneIndex, lessonIndex);

        QuestSyncPresenter.markElementSeen(2002);

        // mode was limited to 0, 1 or 2 in onCreate, so default in practice handles mode 0.
        switch (mode) {
            // Review mode moves the review turn forward, so the notebook is checked for changes
            // and saved a second time after it.
            case 1: {
                EventBus.getDefault().post(new EventModels.ListMarker());

                reciteSession.IncreaseReviewTurn();
                if (StudyHolder.getNoteBook().IfChanged())
                    StudyHolder.getNoteBook().jBookSave();

                AppUtil.showToast("复习完成");
                returnResult();
            }
            break;

            // Both the button and a cancel by back or outside tap return RESULT_OK through
            // returnResult.
            case 2: {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                if (isKanaMode)
                    builder.content("假名已记完");
                else
                    builder.content("单词已学完");

                builder.positiveText("返回").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        returnResult();
                    }
                });
                MaterialDialog dialog = builder.build();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        returnResult();
                    }
                });
                dialog.show();
            }
            break;

            default: {
                if (StudyHolder.getNoteBook().IfChanged())
                    StudyHolder.getNoteBook().jBookSave();

                // Both quest indices must be present (not the -1 default) to post the quest
                // position and return; otherwise the learner gets a choice between repeating the
                // lesson and going back.
                if (questIndex != -1 && questStepItemIndex != -1) {
                    EventBus.getDefault().post(new EventModels.ItemPosition(questIndex, questStepItemIndex));
                    AppUtil.showToast("学习完成");
                    returnResult();
                }
                else {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    if (isKanaMode)
                        builder.content("假名已记完");
                    else
                        builder.content("单词已记完");

                    builder.positiveText("再学一遍").negativeText("返回").callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                            returnResult();
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                            learnAgain();
                        }
                    });
                    builder.cancelable(false);
                    MaterialDialog dialog = builder.build();
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            returnResult();
                        }
                    });
                    dialog.show();
                }
            }
            break;
        }
    }

    /**
     * Gives the word card a short elevation pulse on API 21+: 3→6 dp over 150 ms, then, when that
     * ends, 6→3 dp over 120 ms.
     */
    private void launchRevealAnimation()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        CardElevationHelper cardHelper = new CardElevationHelper(wordCard);

        ValueAnimator animation = ObjectAnimator.ofFloat(cardHelper, "cardElevation",
                AppUtil.dpToPx(this, 3.0f), AppUtil.dpToPx(this, 6.0f));
        final ValueAnimator animation2 = ObjectAnimator.ofFloat(cardHelper, "cardElevation",
                AppUtil.dpToPx(this, 6.0f), AppUtil.dpToPx(this, 3.0f));
        animation.setDuration(150);
        animation2.setDuration(120);
        animation.start();

        // The listener is added right after start(); this works because the end callback only
        // fires on a later frame.
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                animation2.start();
            }
        });
    }

    private void revealIntoChatLauncher()
    {
        int[] screenLocation = new int[2];
        revealGroup.getLocationOnScreen(screenLocation);
        int offset = screenLocation[1];

        float startRadius = AppUtil.dpToPx(this, 28.0f);
        float finalRadius = (float) Math.hypot(revealGroup.getWidth(), revealGroup.getHeight());
        int[] fabLauncherLocation = new int[2];

        revealButton.getLocationOnScreen(fabLauncherLocation);
        fabLauncherLocation[0] += revealButton.getWidth() / 2;
        fabLauncherLocation[1] += revealButton.getHeight() / 2 - offset;

        Animator animation = ViewAnimationUtils.createCircularReveal(revealGroup, fabLauncherLocation[0], fabLauncherLocation[1], startRadius, finalRadius);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                revealGroup.setElevation(0.0f);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                revealGroup.setVisibility(View.VISIBLE);
                revealGroup.setElevation(20.0f);

                revealButton.hide();
            }
        });

        animation.setInterpolator(new EaseQuadInOutInterpolator());
        animation.setDuration(375);
        animation.start();
    }

    private void hideIntoFab()
    {
        int[] screenLocation = new int[2];
        revealGroup.getLocationOnScreen(screenLocation);
        int offset = screenLocation[1];

        float finalRadius = (float) Math.hypot(revealGroup.getWidth(), revealGroup.getHeight());
        float startRadius = AppUtil.dpToPx(this, 28.0f);
        int[] fabLauncherLocation = new int[2];

        revealButton.getLocationOnScreen(fabLauncherLocation);
        fabLauncherLocation[0] += revealButton.getWidth() / 2;
        fabLauncherLocation[1] += revealButton.getHeight() / 2 - offset;

        Animator animation = ViewAnimationUtils.createCircularReveal(revealGroup, fabLauncherLocation[0], fabLauncherLocation[1], finalRadius, startRadius);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                revealGroup.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                revealGroup.setVisibility(View.GONE);
                revealGroup.setElevation(0.0f);
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                revealGroup.setElevation(20.0f);

                revealButton.show();
            }
        });

        animation.setInterpolator(new LinearOutSlowInInterpolator());
        animation.setDuration(350);
        animation.start();
    }

    /**
     * Opens the teacher video only while the hint group is visible, and only for a lesson group
     * index inside the settings' lesson count; otherwise it shows a toast with the bad index.
     */
    private void showHint()
    {
        if (teacherVideoHint.getVisibility() == View.VISIBLE) {
            int groupIndex = SettingsHolder.getSettings().findLessonOfScene(sceneIndex);
            if (groupIndex >= 0 && groupIndex < SettingsHolder.getSettings().getLessonCount()) {
                int bookIndex = AppUtil.getBookId(AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()));
                AppUtil.logDebug(String.format("RC C VL %d %d", groupIndex, bookIndex));

                Intent view = new Intent(this, ActivityVideoLearn.class);
                view.putExtra("com.bradedex.zzplay.VAL_GOOD_GROUP_INDEX", groupIndex);
                view.putExtra("com.bradedex.zzplay.VAL_GOOD_ITEM_INDEX", 0);
                view.putExtra("com.bradedex.zzplay.VAL_IS_DISPLAY_WORDS", true);
                startActivity(view);
            }
            else {
                AppUtil.showToast("Invalid good_group_idx: " + groupIndex);
            }
        }
    }

    /**
     * Sets group visibility for the given stage and stores it. An unknown value changes no views
     * but is still stored in stage.
     */
    private void setStage(int newStage)
    {
        switch (newStage) {
            case 0:
                choiceGroup.setVisibility(View.VISIBLE);
                knowGroup.setVisibility(View.GONE);
                nextGroup.setVisibility(View.GONE);
                explanationGroup.setVisibility(View.INVISIBLE);
                break;
            case 1:
                choiceGroup.setVisibility(View.GONE);
                knowGroup.setVisibility(View.GONE);
                nextGroup.setVisibility(View.VISIBLE);
                kanjiText.setVisibility(View.VISIBLE);
                explanationGroup.setVisibility(View.VISIBLE);
                break;
            case 2:
                choiceGroup.setVisibility(View.GONE);
                knowGroup.setVisibility(View.GONE);
                nextGroup.setVisibility(View.VISIBLE);
                explanationGroup.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        stage = newStage;
    }

    /**
     * Grades a tapped choice. It marks the tapped or right option, writes the word's kana part
     * into the right option's text, and then, after a delay, records ChooseRight or ChooseWrong
     * and moves to the next turn or finishes. answerLocked keeps the delay from being entered
     * twice.
     */
    private void checkAnswer(boolean isRight)
    {
        if (answerLocked)
            return;

        String rightWord = reciteSession.RightWordGet();
        String kanaPart = AppUtil.getWordKanaPart(rightWord);
        String goodPart = AppUtil.getWordKanaPart(rightWord);
        // Both parts come from the same call, so the answer is always the kana part plus a
        // trailing space.
        String answer = (goodPart.equals(rightWord) ? goodPart : kanaPart) + " ";

        // identical choices count as right whichever is picked
        if (firstExplanationText.equals(secondExplanationText)) {
            isRight = true;
        }

        // On a right answer the check mark goes on the option flagged right, with the first option
        // winning when both flags are set in kana mode.
        if (isRight) {
            if (firstIsRight) {
                firstChoiceTag.setVisibility(View.INVISIBLE);
                secondChoiceTag.setVisibility(View.INVISIBLE);
                firstMark.setVisibility(View.VISIBLE);
                firstMark.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp));
                AppUtil.setTextLocaleSafe(firstExplanation, Locale.JAPANESE);
                firstExplanation.setText(answer);
            } else {
                firstChoiceTag.setVisibility(View.INVISIBLE);
                secondChoiceTag.setVisibility(View.INVISIBLE);
                secondMark.setVisibility(View.VISIBLE);
                secondMark.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp));
                AppUtil.setTextLocaleSafe(secondExplanation, Locale.JAPANESE);
                secondExplanation.setText(answer);
            }
        } else if (firstIsRight) {
            secondChoiceTag.setVisibility(View.INVISIBLE);
            secondMark.setVisibility(View.VISIBLE);
            secondMark.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_clear_red_48dp));
            AppUtil.setTextLocaleSafe(firstExplanation, Locale.JAPANESE);
            firstExplanation.setText(answer);
        } else {
            firstChoiceTag.setVisibility(View.INVISIBLE);
            firstMark.setVisibility(View.VISIBLE);
            firstMark.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_clear_red_48dp));
            AppUtil.setTextLocaleSafe(secondExplanation, Locale.JAPANESE);
            secondExplanation.setText(answer);
        }

        kanjiText.setVisibility(View.VISIBLE);

        firstExplanation.invalidate();
        secondExplanation.invalidate();
        kanjiText.invalidate();

        firstMark.invalidate();
        secondMark.invalidate();

        // showNorm then hides the wrong option's text, leaving only the right one visible; the
        // mark views stay visible on their own.
        if (isRight) {
            showNorm();

            // Kana turns wait 800 ms instead of 500 ms, giving the word audio started below time
            // to play before the next turn.
            int payload = isKanaMode ? 800 : 500;

            // The lock is set before posting and only cleared inside the runnable, so taps during
            // the delay are ignored. The session is only changed once the delay ends.
            answerLocked = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    answerLocked = false;

                    reciteSession.ChooseRight();
                    if (reciteSession.GetDataSize() == 0) {
                        reciteFinish();
                        return;
                    }
                    updateWordTurn();
                }
            }, payload);

            // Kana mode plays the word; other modes play library tag 1 instead.
            if (isKanaMode)
                pronounceRightWord();
            else
                LibraryHolder.getLibrary().playTag(1);
        }
        else {
            showNorm();

            // Wrong answers always wait 500 ms and then re-show the turn through ChooseWrong.
            answerLocked = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    answerLocked = false;

                    reciteSession.ChooseWrong();
                    updateWordTurn();
                }
            }, 500L);
        }
    }

    /**
     * Normal exit: same extras as reciteHalt, but RESULT_OK, so the caller can tell completion
     * from an abort.
     */
    private void returnResult()
    {
        Intent intent = new Intent();
        intent.putExtra("com.bradedex.zzplay.VAL_LESSON", lessonIndex);
        intent.putExtra("com.bradedex.zzplay.VAL_RECITE_IS_END", reciteFinished);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onIKnow()
    {
        enterChoice();
    }

    /**
     * Loads the turn's choice texts and places the right explanation first or second at random.
     * nextInt() % 2 is 0 for any even value, negatives included, so each order has about even
     * odds. It then also loads the sentence and star state.
     */
    private void initWordTurnData()
    {
        word = reciteSession.RightWordGet();

        if (random.nextInt() % 2 == 0) {
            firstExplanationText = reciteSession.RightExplainGet();
            secondExplanationText = reciteSession.WrongExplainGet();

            firstIsRight = true;
            secondIsRight = false;
        }
        else {
            secondExplanationText = reciteSession.RightExplainGet();
            firstExplanationText = reciteSession.WrongExplainGet();

            secondIsRight = true;
            firstIsRight = false;
        }

        // in kana mode a choice also counts as right when its romaji matches the word
        if (isKanaMode) {
            String goodResponse = ToolKit.kanatoromaji(AppUtil.getWordKanaPart(reciteSession.RightWordGet()));

            String[] leftKanas = firstExplanationText.split(" ");
            String[] rightKanas = secondExplanationText.split(" ");

            // Only the first space-separated token of each choice is turned into romaji; split
            // always returns at least one element for a non-empty string, so this guard mostly
            // protects against odd input.
            if (leftKanas.length != 0 && rightKanas.length != 0) {
                String leftRomaji = ToolKit.kanatoromaji(leftKanas[0]);
                String rightRomaji = ToolKit.kanatoromaji(rightKanas[0]);

                if (leftRomaji.equals(goodResponse)) {
                    firstIsRight = true;
                }

                if (rightRomaji.equals(goodResponse)) {
                    secondIsRight = true;
                }
            }
        }

        // fetchExplain must run before updateWordTurnUi, which reads basicExplain and
        // sentenceTranslation.
        fetchExplain();
        refreshStar();
    }

    /**
     * Reads the word's library entry, expected as sentence and translation on two lines; both are
     * trimmed.
     */
    private void fetchExplain()
    {
        basicExplain = "";
        sentenceTranslation = "";

        String sentence = dictLibrary.GetExplainBasic(reciteSession.RightWordGet());
        if (sentence.length() > 0) {
            String[] lines = sentence.split("\n");
            // Any other line count leaves both fields empty, so "s\nt" gives sentence "s" and
            // translation "t" while "s\nt\nu" shows no sentence.
            if (lines.length == 2) {
                basicExplain = lines[0].trim();
                sentenceTranslation = lines[1].trim();
            }
        }
    }

    /**
     * Only lesson 1 in kana mode gets the teacher hint. The hint group stays until the learner
     * taps it once, and the beginner dialog pops up automatically only the first time ever.
     */
    private void setupTeacherVideoHint()
    {
        if (lessonIndex == 1 && isKanaMode) {
            if (!AppPreferences.isHintShown("hint_video_pop_click")) {
                teacherVideoHintText.setText(getResources().getString(R.string.recite_first_hint));
                teacherVideoHint.setVisibility(View.VISIBLE);
            }
            else {
                teacherVideoHint.setVisibility(View.GONE);
            }

            if (!AppPreferences.isHintShown("hint_video_available")) {
                AppPreferences.setHintShown(true, "hint_video_available");
                showTip(false);
            }
            return;
        }

        teacherVideoHint.setVisibility(View.GONE);
    }

    /**
     * Cancelable confirmation; only the positive button aborts through reciteHalt, while cancel or
     * the negative button keep the session going.
     */
    private void confirmExit()
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("结束单词学习");
        builder.negativeText("取消").positiveText("结束").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                reciteHalt();
            }
        });
        builder.cancelable(true);
        builder.build().show();
    }

    private void exitToLesson()
    {
        stopVoice();

        leaving = true;
        finish();

        if (mode == 0)
            overridePendingTransition(0, 0);

        EventBus.getDefault().post(new RecitePosition(lessonIndex));
    }

    /**
     * Closes this screen and asks, by event, for the same lesson to be loaded again. leaving is
     * set before finish so onPause and onDestroy don't stop audio again.
     */
    private void learnAgain()
    {
        stopVoice();

        leaving = true;
        finish();

        // Called after finish, so for mode 0 it replaces the scale-out transition set in the
        // overridden finish with no animation.
        if (mode == 0)
            overridePendingTransition(0, 0);

        EventBus.getDefault().post(new EventModels.GetLessonEvent(lessonIndex));
    }

    /**
     * Syncs the star with the notebook held by NoteBookHolder, which is a different holder from
     * the StudyHolder notebook used for the word list.
     */
    protected void refreshStar()
    {
        String rightWord = reciteSession.RightWordGet();
        setStarred(NoteBookHolder.getNoteBook().WordExist(rightWord));
    }

    /**
     * Treats "" and "=" as "no sentence"; any other text counts as a sentence to show and play.
     */
    public boolean isWebPattern(String sentence)
    {
        return sentence.length() != 0 && !sentence.equals("=");
    }

    /**
     * Plays the sentence text through the same player as words; does nothing when the turn has no
     * sentence.
     */
    public void playSentence()
    {
        if (!isWebPattern(basicExplain))
            return;

        VocabListHolder.getInstance().playOnce(basicExplain);
    }

    /**
     * Every finish, error exits in onCreate included, uses the scale-and-fade-out exit transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_none, R.anim.activity_scale_alpha_out);
    }

    /**
     * Back never leaves at once; it always goes through the exit confirmation.
     */
    @Override
    public void onBackPressed()
    {
        confirmExit();
    }

    /**
     * Routes clicks by id. Several controls change meaning on handwriting turns: the collect
     * button redoes strokes instead of starring, and next records a right answer instead of a
     * forgotten one.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.choiceLabelTextView:
                showAnswer();
                break;

            case R.id.collectFloatButton:
                if (isHandwriting) {
                    hwRedo();
                    break;
                }
                toggleCollect();
                break;

            case R.id.exit_button:
                confirmExit();
                break;

            // The content area, the card and the word group all replay the word and pulse the
            // card.
            case R.id.explainContentArea:
            case R.id.wordCard:
            case R.id.wordGroup:
                pronounceRightWord();
                launchRevealAnimation();
                break;

            // Passes the tapped group's own flag, so a tap is graded right exactly when that
            // option was flagged right for this turn.
            case R.id.firstGroup:
                checkAnswer(firstIsRight);
                break;

            case R.id.idontknowTextView:
                showAnswer();
                break;

            case R.id.iknowTextView:
                onIKnow();
                break;

            case R.id.nextTextView:
                if (isHandwriting) {
                    hwNext();
                    break;
                }
                handleForget();
                break;

            case R.id.secondGroup:
                checkAnswer(secondIsRight);
                break;

            case R.id.sentenceGroup:
                playSentence();
                break;

            case R.id.teacherVideoHintGroup:
                AppPreferences.setHintShown(true, "hint_video_pop_click");
                showTip(true);
                break;

            default:
                break;
        }
    }

    /**
     * Sets up a session in strict order: state checks, intent extras, state reset and views,
     * dictionary and session objects, sentence library, then session data. Any failure finishes
     * the activity before EventBus registration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recite_u2);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A study holder with nothing loaded, or progress not flagged as modified, ends the screen
        // at once with no result set.
        if (StudyHolder.isIdle()) {
            finish();
            return;
        }

        if (!StudyHolder.studyProgress.modified) {
            AppUtil.onDebugEvent("recite incorrect stat finish");

            finish();
            return;
        }

        Intent intent = getIntent();
        int lessonIndex = intent.getIntExtra("com.bradedex.zzplay.VAL_LESSON", 0);
        int colorRes = intent.getIntExtra("com.bradedex.zzplay.VAL_COLOR", 0);
        int mode = intent.getIntExtra("com.bradedex.zzplay.VAL_WORDS_MODE", 0);
        int wordTimes = intent.getIntExtra("com.bradedex.zzplay.VAL_RECITE_REPEAT_TIMES", 1);

        sceneIndex = intent.getIntExtra("com.bradedex.zzplay.VAL_SCENE_IDX", 0);

        questIndex = intent.getIntExtra("com.bradedex.zzplay.VAL_QUEST_IDX", -1);
        questStepItemIndex = intent.getIntExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", -1);

        this.lessonIndex = lessonIndex;

        if (colorRes != 0)
            this.colorRes = colorRes;

        // Any mode outside 0, 1 and 2 is treated as 0.
        if (mode != 0 && mode != 1 && mode != 2)
            this.mode = 0;
        else
            this.mode = mode;

        resetState();
        initUi();

        random = new Random();

        if (dictLibrary != null)
            dictLibrary.Dispose();
        dictLibrary = new Libary();

        dictLibrary.Initial();

        // Kana mode and handwriting are both switched on only for the kana book.
        handwritingEnabled = isKanaMode = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()).equals("日语五十音");

        if (reciteSession != null)
            reciteSession.Dispose();
        reciteSession = new Recite();

        reciteSession.Initial();

        // Without the sentence library the session can't show sentences, so the activity closes
        // with a toast.
        if (!dictLibrary.OpenDict(AppUtil.getSentenceLibPath())) {
            AppUtil.showToast("获取语句数据失败");
            finish();
            return;
        }

        NoteBook nb = StudyHolder.getNoteBook();
        if (nb.ShowSize() == 0) {
            AppUtil.showToast("出错啦！没有找到单词。请重新选择。");
            finish();
            return;
        }

        // Selects every shown notebook index, so 5 shown entries give {0, 1, 2, 3, 4}.
        int[] selection = new int[nb.ShowSize()];
        for (int p = 0; p < nb.ShowSize(); p++)
            selection[p] = p;

        int[] selectedLessons;
        // Lesson index 0 passes an empty lesson filter; any other index filters to that single
        // lesson.
        if (lessonIndex != 0) {
            selectedLessons = new int[] {lessonIndex};
        }
        else {
            selectedLessons = new int[0];
        }

        // Repeat count is raised to at least 2 when the preference returns true, then held to at
        // least 1 in any case.
        if (AppPreferences.alwaysDisabled() && wordTimes < 2)
            wordTimes = 2;

        if (wordTimes < 1)
            wordTimes = 1;

        // The handwriting book's session is built with the "repeat_three" argument; other books
        // pass an empty string.
        if (handwritingEnabled) {
            reciteSession.Set(nb.GetPnb(), selection, wordTimes, 10, "repeat_three", selectedLessons);
        }
        else {
            reciteSession.Set(nb.GetPnb(), selection, wordTimes, 10, "", selectedLessons);
        }

        // Taken before any answer, so it stays the denominator for every later progress figure.
        totalCount = reciteSession.GetDataSize();

        if (totalCount == 0) {
            AppUtil.showToast("出错啦！数据准备错误。请重新选择。");
            finish();
            return;
        }

        prepareVoices();

        reciteFinished = false;

        // The first turn is built before EventBus registration, so a StrokeResult can only come in
        // once the first turn is on screen.
        startVocabScene();

        Analytics.getInstance().logEvent("z1_first_learn");
        Analytics.getInstance().logEventWithLabel("z3_reach_learn", "");
        Analytics.getInstance().logConversion("z4_newuser_reach_learn", "");
        Analytics.getInstance().logEvent("z1_learn_start");
        Analytics.getInstance().startTimer();
        EventBus.getDefault().register(this);

        AppUtil.logInfo(String.format("Learn Bookname %s, Lesson %d, Mode %d",
                AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()), this.lessonIndex, this.mode));

        if (!AppPreferences.isHintShown("hint_stage_learn")) {
            AppPreferences.setHintShown(true, "hint_stage_learn");
        }

        setupTeacherVideoHint();

        QuestSyncPresenter.markElementSeen(2011);
    }

    /**
     * Pauses all running downloads, stops audio unless the screen is leaving through learnAgain,
     * and disposes the native-backed session and dictionary objects.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        FileDownloader.getImpl().pauseAll();

        if (!leaving)
            stopVoice();

        if (reciteSession != null)
            reciteSession.Dispose();

        if (dictLibrary != null)
            dictLibrary.Dispose();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles a finished handwriting attempt. A right one plays the word and, after 800 ms,
     * records ChooseRight and advances or finishes; a wrong one plays library tag 2 and, after 500
     * ms, clears the canvas for another try.
     */
    public void onEvent(EventModels.StrokeResult result) {
        if (result.correct) {
            pronounceRightWord();
            answerLocked = true;
            // Unlike checkAnswer, this handler does not check answerLocked first; it only sets the
            // lock while its delayed step is pending.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    answerLocked = false;
                    reciteSession.ChooseRight();
                    if (reciteSession.GetDataSize() == 0) {
                        reciteFinish();
                        return;
                    }
                    updateWordTurn();
                }
            }, 800);
        }
        else {
            LibraryHolder.getLibrary().playTag(2);
            answerLocked = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    answerLocked = false;
                    hwRedo();
                }
            }, 500L);
        }
    }

    /**
     * Audio stops when the screen goes to the background, unless learnAgain already stopped it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        Analytics.getInstance().onPagePause(this);

        if (!leaving)
            stopVoice();
    }

    @Override
    public void onResume() {
        super.onResume();

        CiDaoApplication.setTopActivity(this);
        Analytics.getInstance().onPageResume(this);
    }

    public void onEvent(EventModels.ForgetMarker forgetMarker) {
    }
}
