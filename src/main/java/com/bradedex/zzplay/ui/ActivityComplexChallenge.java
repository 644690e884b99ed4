/*
 * Runs one vocabulary challenge session. onCreate reads intent extras and a config string, opens a
 * sentence library and a MixRecite, arranges questions from the study notebook, and then shows one
 * fragment per question type in the challengeArea container. The activity and its fragments talk
 * over the EventBus: submitting posts a marker chosen by the question type, and the ExitMarker,
 * ForgetMarker and SwipeMarker handlers track submission and move to the next question. Hardware
 * keys, or a capture text field when capture mode is on, become calls on inputController. The
 * heart count, which starts at 4, decides whether the run ends in recordResult and
 * onChallengeFinish or in onChallengeFail.
 */
package com.bradedex.zzplay.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import cimi.com.easeinterpolator.EaseQuadInOutInterpolator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.liulishuo.filedownloader.FileDownloader;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.Libary;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.NoteBookHolder;
import com.bradedex.zzplay.data.ExpEncodeHolder;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.keyboard.KeyboardControlListener;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.SyncTask;
import com.bradedex.player.tool.ViewWidthAccessor;
import com.bradedex.player.tool.NetworkChecker;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.CaptureKeyboardInputEditText;
import com.bradedex.zzplay.ui.widget.GifView;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.furigana.SentenceFuriganaView;

import de.greenrobot.event.EventBus;

import app.network.AppHelper;
import app.network.ErrorMessages;
import app.player.VocabListHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Implements CaptureListener so that, in capture mode, the hidden CaptureKeyboardInputEditText
 * passes typed text to onCapture instead of the key overrides handling it.
 */
public class ActivityComplexChallenge extends FragmentActivity implements View.OnClickListener, KeyEvent.Callback, CaptureKeyboardInputEditText.CaptureListener {

	/**
	 * One field per fragment class. Each is reassigned whenever its question type is shown again,
	 * so it holds only the latest instance.
	 */
	protected ChallengeChoiceFragment sortFragment;
	protected SpellChallengeFragment challengeFragment;
	protected ComplexChallengeFragment keyboardFragment;
	protected CombineSentenceFragment listenFragment;
	protected MeaningSpellFragment handwriteFragment;
	protected RomajiSpellFragment matchFragment;
	protected SentenceChallengeFragment reciteFragment;

	protected ActionButton challengeActionButton = null;
	/**
	 * Created and prepared in onCreate and disposed in onDestroy. Nearly every method reads the
	 * current question type from it.
	 */
	public MixRecite recite = null;
	/**
	 * Opened on the sentence library path in onCreate. If opening fails, the activity finishes
	 * before any question is shown.
	 */
	public Libary dict = null;
	/**
	 * resetState sets this to 4. addHeart and GainHeartTask only raise it while it is below 4. At
	 * the end of a run, zero means failure in onQuestionReady.
	 */
	public int heartCount;
	public int clearedCount = 0;
	/**
	 * Captured once from recite.DataSize() right after arrangement. It is the denominator for the
	 * progress bar and the analytics percentages.
	 */
	public int totalQuestions;
	public int lessonIdx;
	/**
	 * 0, 1 or 2 from the intent. recordResult branches on it, and 2 also sets wordsModeFlag and
	 * keeps wrong answers in the recite.
	 */
	public int wordsMode;
	protected int sceneIdx;
    public boolean isJapanese50Book;
	/**
	 * Dereferenced without a null check by the key and capture handlers, so it has to be assigned
	 * before any input reaches the activity.
	 */
	public KeyboardControlListener inputController;
	/**
	 * resetState sets this to true. The ForgetMarker handler acts only while it is false, and
	 * SwipeMarker sets it back to true.
	 */
	public boolean canEnterNext;
	public CaptureKeyboardInputEditText captureInput;
	/**
	 * Chosen in initViews. When true, dispatchKeyEvent, onKeyUp and onKeyDown hand keys to the
	 * default path so the capture field receives them.
	 */
	private boolean captureEnabled = false;
    /**
     * Set by the ExitMarker handler and cleared by clearInputFlag and resetState. isSubmittable
     * returns false while it is set.
     */
    public boolean answerSubmitted;
	private GifView packmanGif;
	private ImageView packmanTarget;
	private View heartGroup;
	private ViewGroup packmanContainer;
	private View scaleView;
    protected View progressWidthView;
    protected View progressLineView;
	private int progressWidth;
	protected View extendView;
	protected Button exitButton;
	/**
	 * A color resource id, not a color value. 0 means no theme, so layout colors and the status
	 * bar are left alone.
	 */
	public int themeColor = 0;
	/**
	 * Counts hearts gained through GainHeartTask. addHeart refuses new purchases once it reaches
	 * 3.
	 */
	public int heartsBoughtCount;
	protected ViewGroup mainLayout;
	protected ActionButton actionButton;
	protected ViewGroup explainGroup;
	protected ScrollView explainScrollView;
	protected ViewGroup wordGroup;
	protected TextView wordTextView;
	protected TextView kanjiTextView;
	protected TextView expLabelTextView;
    protected TextView sentenceLabelTextView;
	protected TextView explanationTextView;
	protected ViewGroup sentenceGroup;
	protected ViewGroup sentenceContainer;
	protected TextView sentenceTextView;
    protected SentenceFuriganaView sentenceFuriganaView;
	protected TextView sentenceTranslationTextView;
	protected TextView collectTextView;
	protected View explainContentArea;
	protected View hintNextTextView;
    protected ImageView toneOneView;
    protected ImageView toneTwoView;

	protected String word;
	protected String explanation;
	protected String sentence;

	/**
	 * Both default to -1 when the intent has no quest. Both must differ from -1 before an
	 * ItemPosition event is posted at the end of a run.
	 */
	protected int questIdx = 0;
	protected int questStepItemIdx = 0;
    /**
     * The value 2 makes finishWithTransition play the scale-and-fade exit animation.
     */
    private int transitionType;
	/**
	 * The flags below are parsed from the config string in onCreate and default to off.
	 */
	private boolean keyboardMode = false;
	private boolean fullStarMode = false;
	private boolean challengeSuccMode = false;
	/**
	 * 0 unless the config names lock_succ_star3, 2 or 1. When positive, it replaces heartCount at
	 * a successful end of the run.
	 */
	private int lockSuccStars = 0;
	private boolean methodSpecify = false;
	private boolean alwaysChallengeSucc = false;
	private boolean wordsModeFlag = false;

	public boolean extraFlag = false;

	/**
	 * Durations in milliseconds. The progress bar animates for the total, and the pulse grows for
	 * the part and shrinks for the remainder.
	 */
	public final int animTotalDuration = 300;
	public final int animPartDuration = 120;

	/**
	 * Makes sure the end-of-run runnable in onQuestionReady is posted only once, even if
	 * onQuestionReady runs again during its 300 ms delay.
	 */
	private boolean retryPosted = false;
	private boolean finishRequested = false;

    protected boolean answerCorrect = false;
    protected int correctStreak = 0;

	private ShowcaseView showcaseView = null;

	/**
	 * refreshHeartViews animates the heart bar only while this is true. onQuestionReady clears it
	 * for each new question.
	 */
	public boolean explainShown = false;

	/**
	 * Duration in milliseconds of the circular enter reveal.
	 */
	private static final int ANIMATION_DURATION = 375;

    /**
     * Maps a scene index and challenge type to a band from 0 to 3, which ArrangeData receives as
     * its scene type. With type 2 the result is 1 for scenes 0–3 and 2 otherwise. With type 0 it
     * is 0 for scene 0, 1 for scenes 1–3 and 2 otherwise. Any other type uses the table below: for
     * example scene 8 gives 1 and scene 20 gives 3.
     */
    private int computeSceneType(int determin_scene, int challengeType) {
        int score = 0;
        if (challengeType == 2) {
            if (determin_scene == 0 || determin_scene == 1 || determin_scene == 2 || determin_scene == 3) {
                score = 1;
            } else {
                score = 2;
            }
        } else {
            if (challengeType == 0) {
                if (determin_scene == 0) {
                    score = 0;
                } else if (determin_scene == 1 || determin_scene == 2 || determin_scene == 3) {
                    score = 1;
                } else {
                    score = 2;
                }
            } else {
                switch (determin_scene) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        score = 0;
                        break;
                    case 7:
                    case 8:
                    case 9:
                        score = 1;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        score = 2;
                        break;
                    default:
                        score = 3;
                        break;
                }
            }
        }
        // Checked after the band is computed, so when this preference holds it overrides every
        // mapping above with band 3.
        if (AppPreferences.alwaysDisabled()) {
            return 3;
        }
        return score;
    }

	public boolean canGoBackward(){
		return true;
	}

	public void prepareChallenge() {
	}

    /**
     * showcase() builds a ShowcaseView only on Honeycomb and later. Older devices get a toast
     * instead, so there is nothing to hide on them.
     */
    private void hideShowcase() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (showcaseView != null) {
                showcaseView.hide();
            }
        }
    }

	/**
	 * Without capture mode, only key-up events of Enter, Delete, Space, Minus, Back and Escape are
	 * handled and consumed here. Every other event, including all key-down events, goes on to
	 * super, which reaches onKeyUp for letters and digits.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(captureEnabled)
			return super.dispatchKeyEvent(event);

		if (event.getAction() == KeyEvent.ACTION_UP) {
			// True when there is no explanation panel or it is not visible. While the explanation
			// shows, Delete and Minus are ignored, but Enter, Space and Back still act.
			boolean isText = (explainGroup == null || explainGroup.getVisibility() != View.VISIBLE);

            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                hideShowcase();
                // Enter hides any showcase first, so the tip does not stay on screen over the
                // submitted answer.
                inputController.onShown();
                return true;
            }
            if (isText && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                inputController.onHidden();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_SPACE) {
                inputController.onLetterSelected(" ");
                return true;
            }
            if (isText && event.getKeyCode() == KeyEvent.KEYCODE_MINUS) {
                inputController.onLetterSelected("-");
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                showAbortDialog();
                return true;
            }
		}

		return super.dispatchKeyEvent(event);

	}

	/**
	 * Always returns false, so letters and digits are forwarded to inputController but never
	 * reported as handled. Keys pressed while the explanation is visible are dropped.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(captureEnabled)
			return super.onKeyUp(keyCode, event);

		if (explainGroup != null && explainGroup.getVisibility() == View.VISIBLE) {
			return false;
		}

		// letters a-z, digits 1-9 and numpad digits 1-9
		if(29 <= keyCode  &&  keyCode <= 54 ){
			// KEYCODE_A is 29 and the letter codes run in order, so for example code 31 gives 'a'
			// + 2 = 'c'.
			inputController.onLetterSelected(String.valueOf((char)('a' +(keyCode-KeyEvent.KEYCODE_A))));
		}

		else if(8 <= keyCode && keyCode <= 16){
			// KEYCODE_0 is 7, so code 12 gives '0' + 5 = '5'. Code 7 itself is outside the range,
			// so the 0 key is not forwarded.
			inputController.onLetterSelected(String.valueOf((char)('0' +(keyCode-KeyEvent.KEYCODE_0))));
		}

		else if(145 <= keyCode && keyCode <= 153){
			// KEYCODE_NUMPAD_0 is 144, so code 150 gives '6'. Numpad 0 at 144 is also outside the
			// range.
			inputController.onLetterSelected(String.valueOf((char)('0' +(keyCode-KeyEvent.KEYCODE_NUMPAD_0))));
		}

		return false;
	}

	/**
	 * True only when no answer has been submitted yet, the book is the fixed kana book detected in
	 * initViews, and the current question is type 0. setSubmitIcon uses it to pick the help icon.
	 */
	public boolean isSubmittable(){
		if( answerSubmitted){
			return false;
		}

		if(isJapanese50Book){
			if(recite.CurrentQuestionType() == 0)
					return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * True when the config asked for keyboard mode or when AppPreferences.isNotAvailable() holds.
	 * It changes the FAB icon for question types 3 and 4.
	 */
	public boolean hasKeyboardHint(){
		return		( keyboardMode || AppPreferences.isNotAvailable());
	}

	public MixRecite getRecite() {
		return recite;
	}

	public boolean isAnswerCorrect(){
		return answerCorrect;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// if capture keyboard, let keyboard pop up immediately
		if(hasFocus && captureEnabled && captureInput != null){
			captureInput.showSoftKeyboard();
		}
	}

	/**
	 * Must run after recite has a current question, because it reads CurrentQuestionType to choose
	 * the first fragment. It also decides capture mode and the book flag, which the input handlers
	 * read afterwards.
	 */
	private void initViews() {

		hintNextTextView = (TextView)findViewById(R.id.hintNextTextView);
		hintNextTextView.setOnClickListener(this);

		challengeActionButton = (ActionButton)findViewById(R.id.challengeActionButton);
		challengeActionButton.setOnClickListener(this);
		challengeActionButton.setVisibility(View.VISIBLE);
		challengeActionButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
		challengeActionButton.setShowAnimation(ActionButton.Animations.SCALE_UP);

		explainContentArea = findViewById(R.id.explainContentArea);
		explainGroup = (ViewGroup)findViewById(R.id.explainGroup);
		explainScrollView = (ScrollView)findViewById(R.id.explainScrollView);
		wordGroup = (ViewGroup)findViewById(R.id.wordGroup);
		wordTextView = (TextView)findViewById(R.id.wordTextView);
		kanjiTextView = (TextView)findViewById(R.id.kanjiTextView);
		expLabelTextView = (TextView)findViewById(R.id.expLabelTextView);
        sentenceLabelTextView = (TextView)findViewById(R.id.label_sentence);
		explanationTextView = (TextView)findViewById(R.id.explanationTextView);
		sentenceGroup = (ViewGroup)findViewById(R.id.sentenceGroup);
		sentenceContainer = (ViewGroup)findViewById(R.id.sentence_group);
		sentenceTextView = (TextView)findViewById(R.id.sentenceTextView);
        sentenceFuriganaView = (SentenceFuriganaView) findViewById(R.id.sentence_furiganaView);
		sentenceTranslationTextView = (TextView)findViewById(R.id.sentenceTranslationTextView);
		collectTextView = (TextView)findViewById(R.id.collectTextView);
        toneOneView = (ImageView)findViewById(R.id.word_toneOne);
        toneTwoView = (ImageView)findViewById(R.id.word_toneTwo);
		packmanGif = (GifView)findViewById(R.id.packmanGifView);
		packmanTarget = (ImageView) findViewById(R.id.packmanTarget);
		heartGroup = findViewById(R.id.heartGroup);
		packmanContainer =  (ViewGroup)findViewById(R.id.packmanContainer);
		scaleView = findViewById(R.id.scaleView);
        extendView = findViewById(R.id.extendView);
		progressLineView = findViewById(R.id.progressLineView);
		progressWidthView = findViewById(R.id.progressWidthView);
		mainLayout = (ViewGroup)findViewById(R.id.mainLayout);

		// themeColor is resolved as a resource each time, so the five views get the same themed
		// background as the status bar below.
		if(themeColor != 0){
			extendView.setBackgroundColor(getResources().getColor(themeColor));
			heartGroup.setBackgroundColor(getResources().getColor(themeColor));
			packmanContainer.setBackgroundColor(getResources().getColor(themeColor));
			scaleView.setBackgroundColor(getResources().getColor(themeColor));
			mainLayout.setBackgroundColor(getResources().getColor(themeColor));
		}

		exitButton = (Button)findViewById(R.id.exit_button);
		exitButton.setOnClickListener(this);

		// Tagging these views as Japanese lets shared CJK characters render with Japanese glyph
		// forms.
		AppUtil.setTextLocaleSafe(wordTextView, Locale.JAPANESE);
		AppUtil.setTextLocaleSafe(kanjiTextView, Locale.JAPANESE);
		AppUtil.setTextLocaleSafe(sentenceTextView, Locale.JAPANESE);


		wordTextView.setOnClickListener(this);
	    kanjiTextView.setOnClickListener(this);
		wordGroup.setOnClickListener(this);
		explainContentArea.setOnClickListener(this);
		explainGroup.setOnClickListener(this);
		collectTextView.setOnClickListener(this);
		sentenceGroup.setOnClickListener(this);

	 	// Same type-to-fragment table as onQuestionReady. For a type outside 0–6, nothing is
	 	// replaced but the empty transaction is still committed.
	 	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    switch(recite.CurrentQuestionType()){
	    	case 0:
        		challengeFragment = SpellChallengeFragment.newInstance();
                ft.replace(R.id.challengeArea, challengeFragment);
	    		break;
	    	case 1:
                sortFragment = ChallengeChoiceFragment.newInstance();
                ft.replace(R.id.challengeArea, sortFragment);
	    		break;
	    	case 2:
	        	keyboardFragment = ComplexChallengeFragment.newInstance();
	            ft.replace(R.id.challengeArea, keyboardFragment);
	        	break;
	    	case 3:
                handwriteFragment = MeaningSpellFragment.newInstance();
                ft.replace(R.id.challengeArea, handwriteFragment);
	    		break;
	    	case 4:
	    		matchFragment  = RomajiSpellFragment.newInstance();
	            ft.replace(R.id.challengeArea, matchFragment);
	    		break;
	    	case 5:
                listenFragment = CombineSentenceFragment.newInstance();
                ft.replace(R.id.challengeArea, listenFragment);
	    		break;
	    	case 6:
                reciteFragment = SentenceChallengeFragment.newInstance();
                ft.replace(R.id.challengeArea, reciteFragment);
                break;
	    	default:
	    		break;
	    }

        ft.commit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Looks up the theme's selectableItemBackground. Only when that is a RippleDrawable
            // are the sentence container ripple and the darker status bar applied.
            TypedArray ta = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});

            if (ta.getDrawable(0) instanceof RippleDrawable) {

                RippleDrawable rippleDrawable = (RippleDrawable) ta.getDrawable(0);

                if (themeColor != 0) {
                    // The status bar gets a darkened version of the theme color, resolved through
                    // ContextCompat.
                    int darkerColor = AppUtil.darkenColor(ContextCompat.getColor(this, themeColor));
                    getWindow().setStatusBarColor(darkerColor);
                }

                this.sentenceContainer.setBackground(rippleDrawable);
            }

            // A TypedArray from obtainStyledAttributes must be recycled once read.
            ta.recycle();

        }

        // The explanation and the next hint stay hidden until showExplanation fills and reveals
        // the explanation.
        explainGroup.setVisibility(View.GONE);
        hintNextTextView.setVisibility(View.GONE);


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            packmanGif.setPaused(true);
        }

        // Compared against a fixed book base name. resetState cleared this flag earlier in
        // onCreate, so this is where its value for the session is set.
        isJapanese50Book = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()).equals("日语五十音");

        captureInput = (CaptureKeyboardInputEditText) findViewById(R.id.captureKeyboardInputEditText);
        // Capture mode is forced on in an emulator, and the result is written back to preferences
        // so later sessions start the same way.
        captureEnabled = AppPreferences.isCaptureKeyboardEnabled() || AppUtil.isEmulator();
        AppPreferences.setCaptureKeyboardEnabled(captureEnabled);

        if (captureEnabled) {
            captureInput.setCaptureListener(this);
            captureInput.setCaptureEnabled(true);
        } else {
            captureInput.setCaptureEnabled(false);
        }
	}

	/**
	 * Taps on the word views replay the word, and taps on the sentence replay the sentence. The
	 * explanation area, the FAB and the next hint all submit through postSubmitEvent.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.wordTextView:
		case R.id.kanjiTextView:
		case R.id.wordGroup:   //speak word
			speakWord();
			break;
		case R.id.explainContentArea:	//next question
		case R.id.challengeActionButton:
		case R.id.hintNextTextView:

            postSubmitEvent();
			break;
		case R.id.sentenceGroup:  //speak sentence
			speakSentence();
			break;
		case R.id.collectTextView: //collected word
			toggleCollectWord(word, explanation);
			break;
		case R.id.exit_button:
			showAbortDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Asks before ending the run. Only the positive button logs abort analytics and then saves and
	 * exits. Back, Escape, the exit button and ESC capture all lead here.
	 */
	private void showAbortDialog(){

		MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityComplexChallenge.this);
		builder.content("结束闯关");
        builder.negativeText("取消").positiveText("结束").callback(new MaterialDialog.ButtonCallback() {

			@Override
			public void onPositive(final MaterialDialog dialog) {
				dialog.dismiss();

				Analytics.getInstance().trackLesson("z2_challenge_abort_lesson_distribute", lessonIdx);

				// A run abandoned with no hearts left is tracked under a separate event name from
				// one abandoned with hearts to spare.
				if(heartCount == 0){
					Analytics.getInstance().logEvent("z2_challenge_abort_no_heart");
					Analytics.getInstance().trackTagType("z2_challenge_abort_no_heart_qtype", recite.CurrentQuestionType());
				}
				else
					Analytics.getInstance().trackTagType("z2_challenge_abort_has_heart_qtype", recite.CurrentQuestionType());

				Analytics.getInstance().logEvent("z1_challenge_abort");
				Analytics.getInstance().stopTimer();
				Analytics.getInstance().logTimeCost("z1_challenge_abort_time_cost", Analytics.getInstance().getElapsedSeconds());
				Analytics.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", heartCount);
				// The percentage is the answered part of the starting total. For example, 5 of 20
				// left gives 75.
				int passedPerc = (int)((totalQuestions - recite.DataSize()) * 1.0f / totalQuestions * 100.0f );
				Analytics.getInstance().trackPassedPercent("z1_challenge_abort_passed_percentage", passedPerc);

				saveAndExit();
				return;
			}

			@Override
			public void onNegative(final MaterialDialog dialog) {
				dialog.dismiss();
				return;
			}
		});

		builder.cancelable(true);
		MaterialDialog dialog = builder.build();
		dialog.show();

	}

    /**
     * Writes the study notebook only when it reports changes, then leaves through
     * finishWithTransition so the configured exit animation plays.
     */
    public void saveAndExit() {
        if (StudyHolder.getNoteBook().IfChanged()) {
            StudyHolder.getNoteBook().jBookSave();
        }

        finishWithTransition();
    }

	/**
	 * Back never closes the challenge directly. It always goes through the confirmation dialog.
	 */
	@Override
	public void onBackPressed() {
		showAbortDialog();
	}

	/**
	 * Both read the word or sentence saved by the latest showExplanation call.
	 */
	private void speakSentence() {
		VocabListHolder.getInstance().playOnce(sentence);

	}
	private void speakWord() {
        VocabListHolder.getInstance().playOnce(word);
	}

	@Override
    protected void onResume() {
		super.onResume();
		// Registers this activity as the top activity each time it returns to the foreground.
		CiDaoApplication.setTopActivity(this);
        Analytics.getInstance().onResume(this);
    }

	@Override
    public void onPause() {
		super.onPause();
        Analytics.getInstance().onPause(this);
	}

	/**
	 * The order matters: extras and config first, then the study-progress checks, then resetState,
	 * library and recite setup, question arrangement, voice download, views and EventBus
	 * registration. Any failed step finishes the activity before the later steps run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_complex_challenge);

		// Volume keys adjust the music stream, which word and sentence playback use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if(StudyHolder.isIdle()){
			finish();
			return;
		}

		// Extras fall back to lesson 0, scene 0, mode 0 and transition 0. The quest indices fall
		// back to -1.
		lessonIdx = getIntent().getIntExtra("com.bradedex.zzplay.VAL_LESSON", 0);
		sceneIdx = getIntent().getIntExtra("com.bradedex.zzplay.VAL_SCENE_IDX", 0);
		wordsMode = getIntent().getIntExtra("com.bradedex.zzplay.VAL_WORDS_MODE", 0);
		ArrayList<Integer> challengeMethodList = getIntent().getIntegerArrayListExtra("com.bradedex.zzplay.VAL_METHOD_LIST");
		questIdx = getIntent().getIntExtra("com.bradedex.zzplay.VAL_QUEST_IDX", -1);
		questStepItemIdx = getIntent().getIntExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", -1);
		transitionType = getIntent().getIntExtra("com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE", 0);

		// The share of notebook items used by the method-list path. The default 1.0 takes all of
		// them.
		double setenceRatio = getIntent().getDoubleExtra("com.bradedex.zzplay.VAL_SETENCE_RATIO", 1.0);

		// config flags: keyboard, full_star, challenge_succ, lock_succ_star3/2/1,
		// method_specify, always_challenge_succ
		String configCode = getIntent().getStringExtra("com.bradedex.zzplay.VAL_REQUIRE_CHALLENGE_CONFIG");

		lockSuccStars = 0;
		methodSpecify = false;

		// Each flag is a substring test, so the order and separators in the config string do not
		// matter. always_challenge_succ also contains challenge_succ, so it turns that flag on
		// too.
		if(!TextUtils.isEmpty(configCode)){

			keyboardMode = configCode.contains("keyboard");
			fullStarMode = configCode.contains("full_star");
			challengeSuccMode = configCode.contains("challenge_succ");

			// The highest star lock wins. A string naming both star3 and star1 locks to 3.
			if(configCode.contains("lock_succ_star3")){
				lockSuccStars = 3;
			}
			else if(configCode.contains("lock_succ_star2")){
				lockSuccStars = 2;
			}
			else if(configCode.contains("lock_succ_star1")){
				lockSuccStars = 1;
			}
			methodSpecify = configCode.contains("method_specify");
			alwaysChallengeSucc = configCode.contains("always_challenge_succ");

		}

		// This check and the challenge-type lookup below read studyProgress before resetState()
		// calls studyProgress.resetErrorStats(). Moving resetState() above them would change what they see.
		if (StudyHolder.studyProgress.modified == false) {
			AppUtil.logDebug("incorrect stat finish");
			finish();
			return;
		}

		// A negative scene index gives challenge type 0. Lesson 0 gives 2 for the fixed kana book
		// and 1 for other books. Any other lesson takes the difficulty stored for the scene.
		int theColor = 0;
		int challenge_type = 0;
		theColor = getIntent().getIntExtra("com.bradedex.zzplay.VAL_COLOR", 0);
		if (sceneIdx >= 0) {
			if(lessonIdx == 0){
				challenge_type = (AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()).equals("日语五十音"))? 2 : 1;
			} else {
                challenge_type = StudyHolder.studyProgress.getDifficulty(sceneIdx);
            }
		} else {
			challenge_type = 0;
		}

		int scene_idx = sceneIdx;
		// In lesson 0, the band is computed from the highest unlocked scene instead of the scene
		// passed in.
		if(lessonIdx == 0){
			scene_idx = StudyHolder.studyProgress.getMaxUnlockedScene();
		}

		int computedSceneType = computeSceneType(scene_idx, challenge_type);

		if (theColor != 0) {
			themeColor = theColor;
		}

		resetState();

		// Any earlier instance is disposed before it is replaced. The same pattern is used for
		// recite below.
		if (dict != null)
			dict.Dispose();

		dict = new Libary();
		dict.Initial();
		if (dict.OpenDict(AppUtil.getSentenceLibPath()) == false) {
			Toast.makeText(CiDaoApplication.getAppContext(), "语句数据读取错误!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		if (recite != null)
			recite.Dispose();

		recite = new MixRecite();
		recite.Initial();


		// PrepareData loads the kanji vocabulary, the sentence library and the sentence-combine
		// directory. Failure shows a toast and finishes.
		if (recite.PrepareData(AppUtil.getKanjiVocLibPath(), AppUtil.getSentenceLibPath(),
				AppUtil.getSentenceCombineDir()) == false) {
			Toast.makeText(CiDaoApplication.getAppContext(), "Mix Recite Prepare Fail!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		wordsModeFlag = (wordsMode == 2);

		// Wrong answers are removed from the recite in every mode except 2.
		recite.SetRemoveWrong(!wordsModeFlag);

		NoteBook notebook = StudyHolder.getNoteBook();
		// Identity index array 0..ShowSize-1. Both arrangement paths receive it as the full set of
		// notebook positions.
		int iarr[] = new int[notebook.ShowSize()];

		for(int i=0;i<notebook.ShowSize();i++){
			iarr[i] = i;
		}

		double fullSize;
		fullSize = notebook.ShowSize();

		// Truncated toward zero. For example, 40 items with a ratio of 0.5 give 20 and 0.33 gives
		// 13.
		int slicedIndex = (int)(fullSize *  setenceRatio);

		ArrayList<Integer> slicedIndexList = new ArrayList<Integer>();

		for(int i=0;i<notebook.ShowSize();i++){
			slicedIndexList.add(i);
		}

		// Shuffling and then taking the first slicedIndex entries picks a random subset with no
		// repeated index.
		Collections.shuffle(slicedIndexList);

		int[] slicedIndexArray = new int[slicedIndex];

		for(int i=0;i<slicedIndex;i++){
			// If the ratio is above 1, slicedIndex exceeds the list size and the slots past the
			// list keep their initial 0.
			if(i<slicedIndexList.size()){
				slicedIndexArray[i] = slicedIndexList.get(i);
			}
		}

		boolean arrange_ok = false;
		// The method-list path is taken for method_specify and for any non-zero words mode. It
		// reads the method list extra without a null check, and an empty list leaves arrange_ok
		// false so the run ends.
		if (methodSpecify || wordsMode != 0) {

			if (challengeMethodList.size() > 0) {
				int quest_types[] = new int[challengeMethodList.size()];
				for (int i = 0; i < challengeMethodList.size(); i++) {
					quest_types[i] = challengeMethodList.get(i);
				}
				arrange_ok = recite.ArrangeDataWithMethodsV2(notebook.GetPnb(),
						iarr, slicedIndexArray, quest_types);
			}
		} else {
			// The default path arranges all notebook positions by challenge type and scene band.
			// The sliced subset is used only by the method-list path.
			arrange_ok = recite.ArrangeData(notebook.GetPnb(),
				iarr, challenge_type, computedSceneType);
		}

		if (arrange_ok  == false) {

			AppUtil.showToast("无法开始闯关，可能是例句不足。");
			finish();
			return;
		}

		// Read before any question is answered, so it is the starting total that later progress
		// and percentages divide by.
		totalQuestions = recite.DataSize();


		// This first call picks the first question. initViews depends on it through
		// CurrentQuestionType.
		if (recite.GenerageQuestionType() == false) {
			AppUtil.showToast("无法开始闯关，可能是例句不足。");
			finish();
			return;
		}

		// Runs before the views are built. The download itself is only requested through an event,
		// so onCreate does not wait for it.
		downloadOfflineVoice();

		initViews();


		// Registration makes the onEvent handlers below receive markers from the fragments.
		// onDestroy unregisters.
		EventBus.getDefault().register(this);

		Analytics.getInstance().logEvent("z1_first_learn");
		Analytics.getInstance().logEventWithLabel("z3_reach_learn", "");
		Analytics.getInstance().logConversion("z4_newuser_reach_learn", "");

		Analytics.getInstance().logEvent("z1_challenge_start");
		Analytics.getInstance().trackLesson("z2_challenge_start_lesson_distribute", lessonIdx);
		Analytics.getInstance().startTimer();

		AppUtil.onDebugEvent(String.format("Challenge Bookname %s, Lesson %d, Mode %d",
				AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()), lessonIdx, wordsMode));

		QuestSyncPresenter.markElementSeen(2012);
	}

	/**
	 * Downloads are paused and the recite and library disposed on every destroy. The null checks
	 * cover an onCreate that finished before creating them.
	 */
	@Override
	protected void onDestroy() {
		FileDownloader.getImpl().pauseAll();
		EventBus.getDefault().unregister(this);
		if (recite != null)
			recite.Dispose();
		if (dict != null)
			dict.Dispose();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Combines the recite's words and then its sentences into one array, asks the notebook which
	 * of them still lack audio, and, if conditions allow, posts the list as a WordList event. Each
	 * failed condition shows a toast and skips the request.
	 */
	private void downloadOfflineVoice() {

		String notebook_words[] = recite.GetToReciteWords();
		String notebook_sentences[] = recite.GetToReciteSentences();
		String notebook_sounds[] = new String[notebook_words.length + notebook_sentences.length];
		System.arraycopy(notebook_words, 0, notebook_sounds, 0, notebook_words.length);
		System.arraycopy(notebook_sentences, 0, notebook_sounds, notebook_words.length, notebook_sentences.length);

		String []needs_download_file_list = StudyHolder.getNoteBook().PureWordListThoseNeedVoice(notebook_sounds);

		if( needs_download_file_list.length == 0){
			return;
		}

		if (AppHelper.isNetworkAvailable(this) == false) {
			AppUtil.showToast("离线语音不足，建议联网后再尝试闯关！");
			return;
		}

		if (NetworkChecker.isFastNetworkConnected(this) == false) {
			AppUtil.showToast("离线语音不足，建议连上WiFi或3G、4G后再尝试闯关！");
			return;
		}

		// Usable bytes divided by 1024 twice gives whole megabytes, truncated. For example, 9.5 MB
		// counts as 9 and is below the 10 MB minimum.
		int available_size_mb_int = (int)(AppUtil.getExternalFilesRoot().getUsableSpace() / 1024 / 1024) ;
		if(available_size_mb_int < 10 /* 10MB */)
		{
			AppUtil.showToast("磁盘空间不足，放弃下载离线语音");
			return;
		}

		// The background-download hint appears at most once per install, and only when the missing
		// items are at least as many as the recite's words.
		if(notebook_words.length <= needs_download_file_list.length
				&& AppPreferences.isHintShown("hint_background_download_voice") == false)
		{
			AppPreferences.setHintShown(true,  "hint_background_download_voice");
			AppUtil.showToast("正在后台为您准备闯关语音。");
		}

		EventBus.getDefault().post(new EventModels.WordList(needs_download_file_list));

	}

	private void startHeartRequest(){
		new GainHeartTask().execute();
	}

    /**
     * Asks the presenter for one more heart off the UI thread, with a modal, non-cancelable
     * progress dialog. heartGained records whether the server granted it, separate from whether
     * the call itself succeeded.
     */
    public class GainHeartTask extends AsyncTask<String, String, Boolean> {

        protected boolean heartGained;
        private ProgressDialog progressDialog = null;

        public GainHeartTask() {
            progressDialog = new ProgressDialog(ActivityComplexChallenge.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(final String... args) {

            boolean interact_succ = false;
            // A one-element array used as an out parameter so increaseHeart can report whether a
            // heart was granted.
            boolean[] heart_pay = new boolean[1];
            interact_succ = PresenterHolder.getPresenter().increaseHeart(heart_pay);

            // retry once on error code 2
        	if (interact_succ == false && ErrorMessages.getErrorCode() == 2) {
        		interact_succ = PresenterHolder.getPresenter().increaseHeart(heart_pay);
            }

            // If the call was retried, the flag comes from the second call.
            heartGained = heart_pay[0];

            return interact_succ;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A successful call that grants no heart shows a failure dialog. A granted heart is
            // applied only while the count is below 4, so a full bar stays at 4 and the purchase
            // count does not grow.
            if (succ) {

                if(heartGained){

                	if( heartCount < 4){
                		LibraryHolder.getLibrary().playTag(7);
                		heartsBoughtCount++;
                		heartCount++;
                		updateHeartLayout();
                		Analytics.getInstance().logEvent("z3_use_get_heart_increase");
                	}
                }else{
                    AppHelper.showMessageDialog("加血失败", "", false, ActivityComplexChallenge.this);
                }

            } else {
                String errorMsg = ErrorMessages.getLocalizedError();
                AppHelper.showMessageDialog(
                		"通信错误，请稍候重试",
                        AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), errorMsg),
                        false, ActivityComplexChallenge.this);
            }

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    private void updateHeartLayout(){
    	refreshHeartViews();
    }

	/**
	 * Resets the bar to the full board width, then animates it from its previous width to the
	 * width for the current number of answered questions. The bar gets shorter as questions are
	 * answered, and while hearts remain a short pulse plays on scaleView.
	 */
	public void updateProgressBar(){
		progressWidth = computeBoardWidth();

		progressWidthView.setLayoutParams(new LinearLayout.LayoutParams(progressWidth, -1));
		double remainingCount = totalQuestions - getRecite().DataSize();
		// With 20 questions and 15 left, 5 are answered, so endWidth = width × (1 − 5/20) = 0.75
		// of the board.
		int endWidth = (int)(progressWidth * (1.0f - (float)(remainingCount * 1.0 / totalQuestions)));

		// Nothing is animated before the first question is consumed. The bar then keeps the full
		// width set above.
		if(getRecite().DataSize() < totalQuestions){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				// The previous state has one more question left. With 15 left of 20 it is 4/20
				// answered, so the animation runs from 0.8 to 0.75 of the board.
				double remainingCountBefore = totalQuestions - (getRecite().DataSize() + 1);
				int startWidth = (int)(progressWidth * (1.0f - (float)(remainingCountBefore * 1.0 / totalQuestions)));
				progressWidthView.setLayoutParams(new LinearLayout.LayoutParams(startWidth, -1));

				final ValueAnimator progressAnimator = ObjectAnimator.ofInt(new ViewWidthAccessor(progressWidthView), "width", startWidth, endWidth);
				progressAnimator.setDuration(animTotalDuration);
				progressAnimator.setInterpolator(null);


				if (heartCount > 0) {
					// The width change scaled to the first 120 of 300 ms. For example, going from
					// 480 to 450 px gives a 12 px pulse.
					int pulseWidth = (int) ((startWidth - endWidth) * 1.0f / animTotalDuration * animPartDuration);
					final ValueAnimator pulseAnimatorA = ObjectAnimator.ofInt(new ViewWidthAccessor(scaleView), "width", 0, pulseWidth);
					pulseAnimatorA.setDuration(animPartDuration);
					pulseAnimatorA.setInterpolator(null);

					final ValueAnimator pulseAnimatorB = ObjectAnimator.ofInt(new ViewWidthAccessor(scaleView), "width", pulseWidth, 0);
					// Both pulse animators start together when the bar starts. The 120 ms delay
					// makes B shrink the pulse back to 0 over the remaining 180 ms, just as A
					// finishes.
					pulseAnimatorB.setStartDelay(animPartDuration);
					pulseAnimatorB.setInterpolator(null);
					pulseAnimatorB.setDuration(animTotalDuration - animPartDuration);

					progressAnimator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							pulseAnimatorA.start();
							pulseAnimatorB.start();
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// The listener removes itself at the end so a reused animator would
							// not start the pulses again.
							progressAnimator.removeListener(this);
						}
					});
				}

				progressAnimator.start();
			} else {
				progressWidthView.setLayoutParams(new LinearLayout.LayoutParams(endWidth, -1));
			}
		}
	}

	/**
	 * Returns false, so the end-of-run and exit paths take their second branches: the regular
	 * finish screens and a plain finish.
	 */
	private boolean useStageTwoScreens(){
		return false;
	}

	/**
	 * Screen width in pixels minus 136 dp. For example, 1080 px at density 3 gives 1080 − 408 =
	 * 672 px.
	 */
	private int computeBoardWidth(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthScreen = dm.widthPixels;

		return widthScreen - AppUtil.dpToPx(this, 136.0f);
	}

    /**
     * Hides any previous explanation, stores word, explanation and sentence for the speak and
     * collect taps, then fills the card. It shows kana and kanji parts, up to two tone images, and
     * the example sentence either as ruby text or as highlighted HTML, then reveals the panel.
     */
    public void showExplanation(boolean right, View answerDivider, final String word, final String exp, final String sentence, String sentence_translation) {

        hideExplanation();

		this.word = word;
		this.explanation = exp;
		this.sentence = sentence;

		if (NoteBookHolder.getNoteBook().WordExist(word)) {
			collectTextView.setText("已添加");
		} else {
			collectTextView.setText("添加生词");
		}


		String kanaPart = AppUtil.getWordKanaPart(word);
		String kanjiPart = AppUtil.getWordKanjiPart(word);

		// A word with no kana part would otherwise appear in both text views, so the kanji view is
		// left empty.
		if (kanjiPart.equals(word)) {
			kanjiPart = "";
		}

		String toneStr = StudyHolder.getToneLib().ReadTone(word);
		if (TextUtils.isEmpty(toneStr)) {
			this.toneOneView.setVisibility(View.GONE);
			this.toneTwoView.setVisibility(View.GONE);
		} else {
			// parseToneColors returns drawable resource ids. None hides both tone views, one shows
			// the first view, and two or more show the first two.
			int toneColorArray[] = AppUtil.parseToneColors(toneStr, 1);
			if (toneColorArray.length == 0) {
				this.toneOneView.setVisibility(View.GONE);
				this.toneTwoView.setVisibility(View.GONE);
			} else if (toneColorArray.length == 1) {
				this.toneOneView.setVisibility(View.VISIBLE);
				this.toneTwoView.setVisibility(View.GONE);
				this.toneOneView.setImageResource(toneColorArray[0]);
			} else {
				this.toneOneView.setVisibility(View.VISIBLE);
				this.toneTwoView.setVisibility(View.VISIBLE);
				this.toneOneView.setImageResource(toneColorArray[0]);
				this.toneTwoView.setImageResource(toneColorArray[1]);
			}
		}

		wordTextView.setText(kanaPart);
		kanjiTextView.setText(kanjiPart);

		explanationTextView.setText(exp);

		// An empty sentence or the "=" placeholder counts as no sentence. INVISIBLE keeps the
		// sentence group's space in the layout while hiding it.
		if (sentence.length() == 0 || sentence.equals("=")) {
			sentenceGroup.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) expLabelTextView.getLayoutParams();
            int topMargin = (int) expLabelTextView.getPaint().descent();
            params.topMargin = topMargin;
            expLabelTextView.setLayoutParams(params);
		}
		else {
			sentenceGroup.setVisibility(View.VISIBLE);

            String sentenceFurigana = ExpEncodeHolder.lookupSentence(sentence);
            // Ruby display is used only when the lookup returns valid markup. The normalized form
            // is preferred, and the raw markup is the fallback if normalizing leaves it invalid.
            if (FuriganaUtils.isValidFuriganaMarkup(sentenceFurigana)) {
                sentenceTextView.setVisibility(View.GONE);
                sentenceFuriganaView.setVisibility(View.VISIBLE);

                String normalizedFurigana = FuriganaUtils.normalizeFurigana(sentenceFurigana);
                TextPaint textPaint = sentenceTextView.getPaint();
                int[] range = FuriganaUtils.findHighlightRange(kanaPart, kanjiPart, sentence, sentenceFurigana);

                if (FuriganaUtils.isValidFuriganaMarkup(normalizedFurigana)) {
                    sentenceFuriganaView.setMarkedText(textPaint, normalizedFurigana, range[0], range[1]);
                } else {
                    sentenceFuriganaView.setMarkedText(textPaint, sentenceFurigana, range[0], range[1]);
                }

                // The sentence label is pushed down by the ruby line height plus the label font's
                // descent, so it clears the readings drawn above the sentence.
                int yIncr = (int) (sentenceFuriganaView.getFuriganaHeight() + sentenceLabelTextView.getPaint().descent());

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sentenceLabelTextView.getLayoutParams();
                params.topMargin = yIncr;
                sentenceLabelTextView.setLayoutParams(params);

				RelativeLayout.LayoutParams params_explain = (RelativeLayout.LayoutParams) expLabelTextView.getLayoutParams();
				int margin_explain = (int) expLabelTextView.getPaint().descent();
				params_explain.topMargin = margin_explain;
				expLabelTextView.setLayoutParams(params_explain);

            } else {
                sentenceTextView.setVisibility(View.VISIBLE);
                sentenceFuriganaView.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sentenceLabelTextView.getLayoutParams();
                int marginY = (int) sentenceLabelTextView.getPaint().descent();
                params.topMargin = marginY;
                sentenceLabelTextView.setLayoutParams(params);

				RelativeLayout.LayoutParams params_explain = (RelativeLayout.LayoutParams) expLabelTextView.getLayoutParams();
				int margin_explain = (int) expLabelTextView.getPaint().descent();
				params_explain.topMargin = margin_explain;
				expLabelTextView.setLayoutParams(params_explain);

                // Without valid ruby markup, the plain view shows the sentence as HTML with the
                // word's kana or kanji form highlighted.
                String sentenceHighLight = AppUtil.highlightWord(kanaPart, kanjiPart, sentence);
                sentenceTextView.setText(Html.fromHtml(sentenceHighLight));
            }
            sentenceTranslationTextView.setText(sentence_translation);
		}

		explainGroup.setVisibility(View.VISIBLE);

	}

	/**
	 * Checks for null because it can run before initViews has bound the panel.
	 */
	public void hideExplanation() {
		if (explainGroup != null) {
            explainGroup.setVisibility(View.GONE);
        }
	}

    /**
     * Adds the word to the vocabulary notebook, or removes it if present, and saves the notebook
     * after each tap. The label and a toast reflect the new state.
     */
    private void toggleCollectWord(String word, String exp) {
        if (NoteBookHolder.getNoteBook().WordExist(word)) {
            NoteBookHolder.getNoteBook().EraseWord(word);
            NoteBookHolder.getNoteBook().jBookSave();

            collectTextView.setText("添加生词");
            AppUtil.showToast("已移出生词本");
        } else {
			QuestSyncPresenter.markElementSeen(2005);
            NoteBookHolder.getNoteBook().Add(word, exp);
            NoteBookHolder.getNoteBook().jBookSave();

            collectTextView.setText("已添加");
            AppUtil.showToast("已加入生词本");
        }
    }

    private void showWeChatDialog() {

    	final String wechat1 = getString(R.string.contact_wechat);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        StringBuilder strBuilderOne = new StringBuilder("");
        strBuilderOne.append("用户您好，有些时候，我们需要您的配合，才能解决一部分的闪退问题。希望您能够");
        strBuilderOne.append("，加客服微信 ");
        strBuilderOne.append(wechat1);
        strBuilderOne.append("，加入我们的测试群。协助我们解决问题。");
        strBuilderOne.append("\n\n");
        strBuilderOne.append("如果您更倾向于通过文字的方式告诉我们问题，也请您一定要描述清楚，发生闪退前后您做了什么。");
        strBuilderOne.append("\n\n");
        strBuilderOne.append("最后，协助我们解决bug，会有小小的奖励哦。加微信的验证码是：闪退。");


        builder.title("监测到闪退，需要您的协助");
        builder.content(strBuilderOne.toString());
        builder.neutralText("复制微信").positiveText("文字反馈")
                .negativeText("以后再说")
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(final MaterialDialog dialog) {
                        AppUtil.copyToClipboard(wechat1);
                        AppUtil.showToast("客服微信已复制: " + wechat1);
                    }

                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(ActivityComplexChallenge.this, ActivityComment.class);
                        // Builds a crash tag from the session indices. For example, lesson 3,
                        // scene 2, mode 0 with no quest gives "crash,challenge-l3,s2,w0,-1,-1;".
                        intent.putExtra("com.bradedex.zzplay.VAL_COMMENT_EXTRA", String.format("crash,challenge-l%d,s%d,w%d,%d,%d;",
                                lessonIdx, sceneIdx, wordsMode, questIdx, questStepItemIdx));
                        startActivity(intent);
                    }
                });


        // With auto-dismiss off, only the negative and positive callbacks close the dialog.
        // Copying the contact leaves it open, and a tap outside does nothing.
        builder.cancelable(false);
        builder.autoDismiss(false);

        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    private void postSubmitEvent() {
        // Each question type posts the marker its fragment (onQuestionReady) subscribes to. Types
        // outside 0–6 post nothing, and only the showcase is hidden.
        switch (recite.CurrentQuestionType()) {
            case 0:
                EventBus.getDefault().post(new EventModels.SkipMarker());
                break;
            case 1:
                EventBus.getDefault().post(new EventModels.WaitMarker());
                break;
            case 2:
                EventBus.getDefault().post(new EventModels.UnmuteMarker());
                break;
            case 3:
                EventBus.getDefault().post(new EventModels.MuteMarker());
                break;
            case 4:
                EventBus.getDefault().post(new EventModels.ReplayMarker());
                break;
            case 5:
                EventBus.getDefault().post(new EventModels.SeekMarker());
                break;
            case 6:
                EventBus.getDefault().post(new EventModels.PauseMarker());
                break;
            default:
                break;
        }

        // The showcase is hidden after every submit, whatever the question type.
        hideShowcase();
    }

    /**
     * 4 is the ceiling set by resetState and enforced by the heart purchase paths.
     */
    public boolean isHeartsFull() {
		return this.heartCount == 4;
	}

    /**
     * Types 0 and 4 always take keyboard input. Every other type takes it only when the config
     * asked for keyboard mode.
     */
    public boolean needsKeyboardInput() {
        int type = recite.CurrentQuestionType();
        if (type == 0
                || type == 4) {
            return true;
        }
        if (type == 3) {
            return keyboardMode;
        }
        return keyboardMode;
    }

    /**
     * True only in words mode 2, since onCreate derives wordsModeFlag from that mode.
     */
    public boolean isAlwaysChallenge() {
        return wordsModeFlag;
    }

    /**
     * The checks run in order: a full bar of 4, an empty bar (no revival from 0), guest login,
     * network, and a limit of 3 purchases. Only after all of them pass is the 10-coin dialog
     * shown.
     */
    public void addHeart() {
        if (heartCount == 4) {
            return;
        }

        if (heartCount == 0) {
            return;
        }

        if (PresenterHolder.getPresenter().isGuest()) {
            AppUtil.showToast("登录之后才能加血");
            return;
        }

        if (!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppUtil.showToast("加血需要联网");
            return;
        }

        if (heartsBoughtCount >= 3) {
            AppUtil.showToast("您已经用完三次加血的机会");
            return;
        }

        Analytics.getInstance().logEvent("z3_use_pop_heart_quest");

        MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityComplexChallenge.this);

        // The coin balance is read once when the dialog is built. The positive button compares
        // this snapshot against the price of 10.
        final int coins = PresenterHolder.getPresenter().getCurrentPoint();

        if (coins > 0) {
            builder.content(String.format("您拥有%d金币", coins));
        }

        builder.title(String.format("增加一点血需要%d金币", 10));
        builder.negativeText("取消").positiveText("加血")
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        dialog.dismiss();
                        if (coins < 10) {
                            AppHelper.showMessageDialog(getResources().getString(R.string.s_your_need_more_money), "", false, ActivityComplexChallenge.this);
                            return;
                        }
                        startHeartRequest();
                    }
                });

        builder.cancelable(true);
        MaterialDialog dialog_down = builder.build();
        dialog_down.show();



	}


	public void markFinishRequested(){
		finishRequested = true;
	}

	/**
	 * Reorders the notebook by timing, logs failure analytics, then opens the failure screen with
	 * the lesson, scene and mode.
	 */
	public void onChallengeFail(){
		arrangeWrongAfterTime();

		Analytics.getInstance().trackLesson("z2_challenge_fail_lesson_distribute", lessonIdx);

		Analytics.getInstance().logEvent("z1_challenge_fail");
		Analytics.getInstance().stopTimer();
		Analytics.getInstance().logTimeCost("z1_challenge_fail_time_cost", Analytics.getInstance().getElapsedSeconds());
		Analytics.getInstance().trackHeartNumber("z1_challenge_fail_heart_number", heartCount);

		//sync group question record
        Analytics.getInstance().logEvent("ztk_challenge_finish");
        Analytics.getInstance().trackNoArg();

        String bookName = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());

        Analytics.getInstance().trackLessonScene(bookName, sceneIdx, lessonIdx);

		int passedPerc = (int)(recite.DataSize() * 1.0f / totalQuestions * 100.0f );
		Analytics.getInstance().trackPassedPercent("z1_challenge_fail_passed_percentage", passedPerc);

		// A failed run still posts the quest item position unless the config asked for
		// challenge_succ.
		if(questIdx != -1 && questStepItemIdx != -1 && challengeSuccMode == false){
			EventBus.getDefault().post(new EventModels.ItemPosition(questIdx, questStepItemIdx));
		}

		Intent intent;
		if(useStageTwoScreens()) {
            intent = new Intent(ActivityComplexChallenge.this, ActivityStageFinishFailT2.class);
            intent.putExtra("com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE", 1);
        }
		else  {
            intent = new Intent(ActivityComplexChallenge.this, ActivityStageFinishFail.class);
            intent.putExtra("com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE", 2);
        }

		intent.putExtra("com.bradedex.zzplay.VAL_LESSON", lessonIdx);
		intent.putExtra("com.bradedex.zzplay.VAL_SCENE_IDX", sceneIdx);
		intent.putExtra("com.bradedex.zzplay.VAL_WORDS_MODE", wordsMode);
		startActivity(intent);
        // Called right after startActivity, so the scale-and-fade animation applies to opening the
        // result screen.
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
	}

	/**
	 * Like onChallengeFail, but it passes the heart count to the finish screen and posts the quest
	 * item position unconditionally, or, in full_star mode, only with at least 3 hearts left.
	 */
	public void onChallengeFinish(){

		arrangeWrongAfterTime();
		Analytics.getInstance().trackLesson("z2_challenge_finish_lesson_distribute", lessonIdx);

		Analytics.getInstance().logEvent("z1_challenge_finish");
		Analytics.getInstance().stopTimer();
		Analytics.getInstance().logTimeCost("z1_challenge_finish_time_cost", Analytics.getInstance().getElapsedSeconds());
		Analytics.getInstance().trackHeartNumber("z1_challenge_finish_heart_number", heartCount);

        //sync group question record
        Analytics.getInstance().logEvent("ztk_challenge_finish");
        Analytics.getInstance().trackNoArg();

        String bookName = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());

		Analytics.getInstance().trackLessonScene(bookName, sceneIdx, lessonIdx);

		if(questIdx != -1 && questStepItemIdx != -1){
			if(fullStarMode){
				if(heartCount >= 3)
					EventBus.getDefault().post(new EventModels.ItemPosition(questIdx, questStepItemIdx));
			}
			else{
				EventBus.getDefault().post(new EventModels.ItemPosition(questIdx, questStepItemIdx));
			}
		}

		Intent intent;
		if(useStageTwoScreens()) {
            intent = new Intent(ActivityComplexChallenge.this, ActivityStageFinishT2.class);
            intent.putExtra("com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE", 1);
        }
		else
        {
            intent = new Intent(ActivityComplexChallenge.this, ActivityStageFinish.class);
            intent.putExtra("com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE", 2);
        }
		intent.putExtra("com.bradedex.zzplay.VAL_LESSON", lessonIdx);
		intent.putExtra("com.bradedex.zzplay.VAL_HEART_NUM", heartCount);
		intent.putExtra("com.bradedex.zzplay.VAL_SCENE_IDX", sceneIdx);
		intent.putExtra("com.bradedex.zzplay.VAL_WORDS_MODE", wordsMode);
		startActivity(intent);

        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);

		return;
	}


	private void finishActivity(){
        finish();
	}

	/**
	 * Caps the star level at 3. A full bar of 4 hearts scores 3 stars.
	 */
	private int maxHeartsShown() {
		return heartCount > 3 ? 3 : heartCount;
	}

    public void onCorrectProgress() {
        if (answerCorrect) {
            correctStreak++;
            resetCorrectStreak();
        }
    }

    public void loadAlwaysCorrectPreference() {
        answerCorrect = AppPreferences.alwaysEnabled();
        if (answerCorrect) {
            View view = challengeActionButton;
            if (view != null) {
                view.getVisibility();
            }
        }
    }

	/**
	 * Mode 0 raises the lesson's schedule turn and metal level when earned, saves, and syncs: code
	 * 4 when both rose, 1 for the turn only, and 2 for the level only. Mode 1 advances the review
	 * turn and posts ListMarker. Mode 2 syncs with code 9 for runs of at least 10 questions.
	 */
	public void recordResult() {

		if (wordsMode == 0) {
			int currentStarLevel = maxHeartsShown();

			int turn_index = StudyHolder.getNoteBook().LessonToIndex(lessonIdx);
			int curTurn = StudyHolder.getNoteBook().ScheduleTurn(turn_index);
			boolean scheduleUpgraded = false;

			// The turn only moves up. For example, with turn 1 and 4 hearts the star level is 3 >
			// 1, so the turn becomes 3, while a later 2-star run leaves it at 3.
			if (currentStarLevel > curTurn) {
				StudyHolder.getNoteBook().ScheduleSetTurn(
						turn_index, currentStarLevel);
				scheduleUpgraded = true;
			}


			int previousStage = StudyHolder.studyProgress.getMetalLevel(sceneIdx);
			// The stage is read before and after updateMetalLevel, so a stage change can be detected
			// from the difference.
			StudyHolder.studyProgress.updateMetalLevel(sceneIdx);
			int currentStage = StudyHolder.studyProgress.getMetalLevel(sceneIdx);

			boolean groupUpgraded = (currentStage > previousStage);

			EventBus.getDefault().post(new EventModels.LessonIdHolder(lessonIdx));

			if (StudyHolder.getNoteBook().IfChanged()) {
				StudyHolder.getNoteBook().jBookSave();
			}

			if (scheduleUpgraded && groupUpgraded) {
				SyncTask syncTask = new SyncTask();
				// stageId carries the turn from before the upgrade and levelId the new star level.
				// For example, 1 → 3 with metal level 0 → 1 sends stage 1, level 3, group 0, sub
				// 1.
				syncTask.stageId = curTurn;
				syncTask.levelId = currentStarLevel;
				syncTask.groupId = previousStage;
				syncTask.subId = currentStage;
				syncTask.execute(4);
			} else if (scheduleUpgraded) {
				SyncTask syncTask = new SyncTask();
				syncTask.stageId = curTurn;
				syncTask.levelId = currentStarLevel;
				syncTask.execute(1);
			} else if (groupUpgraded) {
				SyncTask syncTask = new SyncTask();
				syncTask.groupId = previousStage;
				syncTask.subId = currentStage;
				syncTask.execute(2);
			}

			if(currentStarLevel >= 3 && scheduleUpgraded){
				QuestSyncPresenter.markElementSeen(2003);
			}
		} else if (wordsMode == 1) {
			recite.IncreaseReviewTurn();
			if (StudyHolder.getNoteBook().IfChanged()) {
				StudyHolder.getNoteBook().jBookSave();
			}
			EventBus.getDefault().post(new EventModels.ListMarker());
		} else if (wordsMode == 2) {
			if (isAlwaysChallenge() && totalQuestions >= 10) {
				new SyncTask().execute(9);
			}
			if (StudyHolder.getNoteBook().IfChanged()) {
				StudyHolder.getNoteBook().jBookSave();
			}
		}
	}

    public void clearInputFlag() {
        answerSubmitted = false;
    }

	/**
	 * Clears the per-question answer state, shows the FAB again if it was hidden, and sets the
	 * done icon for types 1, 2, 5 and 6. Types 3 and 4 get it only without a keyboard hint, and
	 * type 0 keeps its current icon.
	 */
	public void onNextQuestion() {
        answerCorrect = false;
        correctStreak = 0;
        resetCorrectStreak();

		if (challengeActionButton.getVisibility() != View.VISIBLE) {
			challengeActionButton.show();
		}

        switch (recite.CurrentQuestionType()) {
            case 1:
            case 2:
            case 5:
            case 6:
                setFabIcon(1);
                break;
            case 3:
            case 4:
                if (!hasKeyboardHint()) {
                    setFabIcon(1);
                }
                break;
            default:
                break;
			}
	}

	// fabIconState
    // 0 : handwriting help
    // 1 : done
    // 2 : arrow icon
	public void setFabIcon(int fab_stat) {
		// Values other than 0, 1 and 2 leave the icon unchanged.
		switch (fab_stat) {
		case 2:
			challengeActionButton.setImageDrawable(ContextCompat.getDrawable(
					ActivityComplexChallenge.this,
					R.drawable.ic_arrow_forward_red_48dp_v2));
            break;
        case 1:
            challengeActionButton.setImageDrawable(ContextCompat.getDrawable(
                    ActivityComplexChallenge.this,
                    R.drawable.ic_done_red_48dp_pure_v5));
            break;
		case 0:
			challengeActionButton.setImageDrawable(ContextCompat.getDrawable(
					ActivityComplexChallenge.this,
					R.drawable.ic_handwriting_help));
			break;
		}
	}

    /**
     * false means the answer is in, so an arrow shows. true picks the done icon, except that types
     * 0, 3 and 4 show the handwriting-help icon when a keyboard hint applies or the answer is
     * submittable.
     */
    public void setSubmitIcon(boolean is_submit) {
        if (is_submit) {
            int questType = recite.CurrentQuestionType();
            if (questType == 0
                    || questType == 3
                    || questType == 4) {
                if (hasKeyboardHint() || isSubmittable()) {
                    challengeActionButton.setImageDrawable(ContextCompat.getDrawable(
                            ActivityComplexChallenge.this,
                            R.drawable.ic_handwriting_help));
                } else {
                    challengeActionButton.setImageDrawable(ContextCompat.getDrawable(
                            ActivityComplexChallenge.this,
                            R.drawable.ic_done_red_48dp_pure_v5));
                }
            } else {
                challengeActionButton.setImageDrawable(ContextCompat.getDrawable(
                        ActivityComplexChallenge.this,
                        R.drawable.ic_done_red_48dp_pure_v5));
            }
        } else {
            challengeActionButton.setImageDrawable(ContextCompat.getDrawable(
                    ActivityComplexChallenge.this,
                    R.drawable.ic_arrow_forward_red_48dp_v2));
        }
    }

	/**
	 * Asks the recite for the next question and swaps in its fragment. When none is left, it ends
	 * the run after 300 ms. In mode 0 a run that reaches this point with no hearts fails
	 * immediately.
	 */
	public void onQuestionReady() {
		if(recite.GenerageQuestionType() == false){
			if(retryPosted)
				return;

			retryPosted = true;
			// new Handler() binds to the calling thread's looper, so the end-of-run steps run
			// there 300 ms later.
			new Handler().postDelayed(new Runnable(){
				@Override
                public void run() {
					// always_challenge_succ forces 3 hearts, so the run always ends in success.
					if(alwaysChallengeSucc){
						heartCount = 3;
					}
                    if (heartCount > 0) {
                        // The star lock replaces the real count before recording. For example, 1
                        // heart with lock_succ_star3 records and reports 3.
                        if (lockSuccStars > 0) {
                            heartCount = lockSuccStars;
                        }
                        // recordResult runs before onChallengeFinish so that progress is saved and
                        // synced before the finish screen starts.
                        recordResult();
                        onChallengeFinish();
                        finishActivity();
                    } else {
                        onChallengeFail();
                        finishActivity();
                    }
                }
            }, 300);

			return;
		}

		// Only mode 0 ends on zero hearts here. The other modes keep asking questions until the
		// recite runs out.
		if (wordsMode == 0 && heartCount <= 0) {
			onChallengeFail();
			finishActivity();
			return;
		}

		explainShown = false;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

	    switch(recite.CurrentQuestionType()){
	    	case 0:
        		challengeFragment = SpellChallengeFragment.newInstance();
                ft.replace(R.id.challengeArea, challengeFragment);
	    		break;
	    	case 1:
                sortFragment = ChallengeChoiceFragment.newInstance();
                ft.replace(R.id.challengeArea, sortFragment);
	    		break;
	    	case 2:
	        	keyboardFragment = ComplexChallengeFragment.newInstance();
	            ft.replace(R.id.challengeArea, keyboardFragment);
	        	break;
	    	case 3:
                handwriteFragment = MeaningSpellFragment.newInstance();
                ft.replace(R.id.challengeArea, handwriteFragment);
	    		break;
	    	case 4:
	    		matchFragment  = RomajiSpellFragment.newInstance();
	            ft.replace(R.id.challengeArea, matchFragment);
	    		break;
	    	case 5:
                listenFragment = CombineSentenceFragment.newInstance();
                ft.replace(R.id.challengeArea, listenFragment);
	    		break;
	    	case 6:
                reciteFragment = SentenceChallengeFragment.newInstance();
                ft.replace(R.id.challengeArea, reciteFragment);
				break;
	    	default:
	    		break;
	    }

        ft.commit();
	}

	/**
	 * Sets the heart bar width to (hearts − 1) × 16 dp. For example, 3 hearts give 32 dp. While
	 * the explanation shows, counts of 1 to 3 animate from hearts × 16 dp down to that width over
	 * 300 ms. A count of 4 is not animated, and the target image is hidden only at zero hearts.
	 */
	public void refreshHeartViews(){
		int heart_num = heartCount;
		int defaultHeartWidth = AppUtil.dpToPx(this, 16.0f);

		if (explainShown) {
            switch (heart_num) {
			case 0:
				packmanTarget.setVisibility(View.GONE);
				break;
			case 3:
			case 2:
			case 1:

				int widthEnd = defaultHeartWidth * (heart_num - 1);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    heartGroup.setLayoutParams(new LinearLayout.LayoutParams(heart_num * defaultHeartWidth, -1));
					final ValueAnimator heartFocusAnimator = ObjectAnimator.ofInt(new ViewWidthAccessor(heartGroup), "width", widthEnd);
					heartFocusAnimator.setDuration(300);
					heartFocusAnimator.start();
				} else {
					heartGroup.setLayoutParams(new LinearLayout.LayoutParams(widthEnd, -1));
				}
				break;

			default:
				break;
			}
		}
		else {
			if (heart_num > 0) {
                heartGroup.setLayoutParams(new LinearLayout.LayoutParams(defaultHeartWidth * (heart_num - 1), -1));
            } else {
                heartGroup.setLayoutParams(new LinearLayout.LayoutParams(0, -1));
            }
		}
        if (heart_num != 0) {
			packmanTarget.setVisibility(View.VISIBLE);
        } else {
			packmanTarget.setVisibility(View.GONE);
        }
    }

	/**
	 * Receives text from the capture field. Space, three dash forms, and the DEL, ENTER and ESC
	 * tokens are mapped like the hardware keys. Any other run of ASCII letters or the digits 1–9
	 * is forwarded whole, and only while the explanation is hidden.
	 */
	@Override
	public void onCapture(String captureStr) {

		if(TextUtils.isEmpty(captureStr)){
			return;
		}

		boolean isText = (explainGroup == null || explainGroup.getVisibility() != View.VISIBLE);

		if(captureStr.equals(" ")){
			inputController.onLetterSelected(" ");
		}
		else if(isText && (captureStr.equals("－") || captureStr.equals("——") || captureStr.equals("-"))){
			inputController.onLetterSelected("-");
		}
		else if(isText && captureStr.equals("DEL")){
			inputController.onHidden();
		}
		else if(captureStr.equals("ENTER")){
            hideShowcase();
			inputController.onShown();
		} else if (captureStr.equals("ESC")) {
			showAbortDialog();
		} else {
			if (isText && captureStr.matches("[a-zA-Z1-9]+")) {
				inputController.onLetterSelected(captureStr);
			}
		}
	}

	/**
	 * Without capture mode, every key-down is reported as not handled here, and handling happens
	 * on key-up instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if(captureEnabled)
			return super.onKeyDown(keyCode ,event);
		else
			return false;
	}

	/**
	 * In capture mode, every finger lift brings the soft keyboard back. The touch is still
	 * dispatched normally.
	 */
	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (captureEnabled) {
				if (captureInput != null) {
					captureInput.showSoftKeyboard();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Sent when an answer is submitted. It blocks further submission and marks the answer correct,
	 * and the FAB switches to the help icon.
	 */
	public void onEvent(final EventModels.ExitMarker event){
		answerSubmitted = true;
		setFabIcon(0);
		answerCorrect = true;
	}

	public void onEvent(final EventModels.RightFlag event) {
        // do nothing
    }

    /**
     * Acts once per question: it returns if canEnterNext is already true, otherwise sets it. For
     * types other than 0 and 6, it plays the first "|" field of the answer's notebook entry,
     * unless that field is empty or the "=" placeholder.
     */
    public void onEvent(final EventModels.ForgetMarker event) {
        if (canEnterNext) {
            return;
        }
        canEnterNext = true;
        int questType = recite.CurrentQuestionType();
        if (questType != 0 && questType != 6) {
            String[] strVector = StudyHolder.getNoteBook().ReadWord(recite.GetRightNoteBookIdx()).split("\\|");
            if (strVector != null) {
                String wordText = strVector[0];
                if (wordText.length() > 0 && !wordText.equals("=")) {
                    VocabListHolder.getInstance().playOnce(wordText);
                }
            }
        }
    }

    /**
     * Reopens the gate and loads the next question, or ends the run if none is left.
     */
    public void onEvent(final EventModels.SwipeMarker event) {
        canEnterNext = true;
        onQuestionReady();
    }

    /**
     * Highlights the next hint view with a one-button tip. Before Honeycomb, a toast gives the
     * same tip.
     */
    public void showcase() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            showcaseView = new ShowcaseView.Builder(ActivityComplexChallenge.this)
                    .withMaterialShowcase()
                    .setTarget(new ViewTarget(hintNextTextView))
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .replaceEndButton(R.layout.showcase_button)
                    .build();
            showcaseView.setButtonText("了解");
            showcaseView.show();
		} else {
			AppUtil.showToast("小技巧：点击卡片上部直接跳下一个。");
		}
	}

    /**
     * Restores the session defaults before questions are arranged. The book flag reset here is set
     * again by initViews.
     */
    private void resetState(){
		heartCount = 4;
		canEnterNext = true;
        heartsBoughtCount = 0;
		clearedCount = 0;
        answerCorrect = false;
        correctStreak = 0;
        answerSubmitted = false;
        isJapanese50Book = false;

		StudyHolder.studyProgress.resetErrorStats();
    }


	/**
	 * Hands the notebook the session start time so it can reorder right and wrong items. Both
	 * end-of-run paths call this first.
	 */
	private void arrangeWrongAfterTime(){
		StudyHolder.getNoteBook().ArrangeRightWrongAfterTime(
				StudyHolder.studyProgress.getStartTime());
		return;
	}

    /**
     * With the regular screens, it finishes and, for transition type 2, replaces the default exit
     * with the scale-and-fade animation. This must follow finish to take effect.
     */
    public void finishWithTransition() {
        if (useStageTwoScreens()) {
			revealExitAnimation();
		} else {
			finish();
            if (transitionType == 2) {
                overridePendingTransition(R.anim.activity_none, R.anim.activity_scale_alpha_out);
            }
		}
	}

	private void revealEnterAnimation ()
	{
		final int[] rect = new int[2];
		mainLayout.getLocationOnScreen(rect);
		final int statsBarHeight = rect[1];

		float startRadius = AppUtil.dpToPx(this, 28.0f);
		float endRadius = (float) Math.hypot(mainLayout.getWidth(),
				mainLayout.getHeight() );


		int [] rect2 = new int[2];
		actionButton.getLocationOnScreen(rect2);

		int centerX = rect2[0] + actionButton.getWidth() / 2;
		int centerY = rect2[1] + actionButton.getHeight() / 2 - statsBarHeight;

		Animator reveal = ViewAnimationUtils.createCircularReveal(mainLayout,
				centerX,
				centerY,
				startRadius,
				endRadius);
		reveal.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				mainLayout.setVisibility(View.VISIBLE);
				mainLayout.setElevation(20);
				actionButton.hide();
			}


			@Override
			public void onAnimationEnd(Animator animation) {
				mainLayout.setElevation(0);
			}
		});

		reveal.setInterpolator(new EaseQuadInOutInterpolator());
		reveal.setDuration(ANIMATION_DURATION);
		reveal.start();
	}

	/**
	 * Shrinks mainLayout in a circle centered on the action button, from the layout's diagonal
	 * down to 28 dp, then hides the layout and finishes without a further transition.
	 */
	private void revealExitAnimation () {
		final int[] rect = new int[2];
		mainLayout.getLocationOnScreen(rect);
		// The layout's screen y offset. Subtracting it turns the button's screen position into
		// layout coordinates for the reveal center.
		final int statsBarHeight = rect[1];

		// The diagonal covers the whole layout from any center. For example, 1080 × 1920 gives
		// about 2203 px.
		float endRadius = (float) Math.hypot(mainLayout.getWidth(),
				mainLayout.getHeight() );
		float startRadius = AppUtil.dpToPx(this, 28.0f);

		int [] rect2 = new int[2];
		actionButton.getLocationOnScreen(rect2);

		int centerX = rect2[0] + actionButton.getWidth() / 2;
		int centerY = rect2[1] + actionButton.getHeight() / 2 - statsBarHeight;


		Animator unreveal = ViewAnimationUtils.createCircularReveal(mainLayout,
                centerX,
                centerY,
                endRadius, startRadius );

        unreveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                mainLayout.setElevation(20);
                actionButton.show();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mainLayout.setElevation(0);
                mainLayout.setBackgroundColor(getResources()
                        .getColor(android.R.color.transparent));
                mainLayout.setVisibility(View.GONE);
                // The circle has already hidden the layout, so the window finishes with no extra
                // animation.
                finish();
                overridePendingTransition(0, 0);
            }


        });

        unreveal.setInterpolator(new LinearOutSlowInInterpolator());
        unreveal.setDuration(350L);
        unreveal.start();
	}

    private void resetCorrectStreak() {
    }

}
