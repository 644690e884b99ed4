/*
 * Runs one assignment as a pager of question pages in one of three modes held in pageType. Normal
 * mode allows free paging and ends with a submit page. In page_submit mode paging is locked and
 * each page is submitted on its own from the bottom bar, with a hold-to-record voice answer for
 * input-type pages when submitRequire is read_answer. Answered mode allows free paging with the
 * bottom bar hidden. Answers live in the shared AnswerSession singleton, which is saved to
 * AppPreferences as JSON and sent by two AsyncTasks: VoiceUploadTask grades or submits the current
 * page and uploads its recording, and SubmitAnswersTask sends the whole paper. EventBus carries
 * recorder, player and page events between the activity, its fragments and the voice player,
 * matched on getRecordId(), and onCreate must read the intent and validate the session before
 * building the pager and registering for events.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.ui.widget.HorizontalLockViewPager;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.play.module.AnswerSession;
import com.bradedex.play.module.Quest;
import com.bradedex.play.module.QuestionPage;
import com.bradedex.play.module.SubmitForm;
import com.bradedex.zzplay.module.mp3recorder.Mp3Recorder;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.PermissionHelper;
import com.bradedex.player.tool.SimpleVoicePlayer;
import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;
import app.player.VocabListHolder;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ActivityQuestionPageV2 extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * Values of pageType. TYPE_PAGE_SUBMIT locks paging and submits page by page. STATE_ANSWERED
	 * is set once the paper is graded, and initPager also sends any type it does not know into
	 * answered mode.
	 */
	public static final String TYPE_NORMAL = "normal";
	public static final String TYPE_PAGE_SUBMIT = "page_submit";
	public static final String STATE_ANSWERED = "answered";
	public static final String STATE_NONE = "none";
	public static final String SUBMIT_REQUIRE_READ_ANSWER = "read_answer";
	public static final int REQUEST_NONE = 0;

	/**
	 * Upper bound for one recording. timerRunnable shows a countdown over the last ten seconds,
	 * 590 to 600, and stops the recorder when it reaches the bound.
	 */
	private static final int RECORD_LIMIT_SECONDS = 600;

	private HorizontalLockViewPager questionViewPager;

	private LinearLayout optionsGroup;
	private FrameLayout actionGroup;
	private TextView actionHint;

	private LinearLayout recordGroup;
	private ActionButton recordButton;
	private ActionButton playRecordButton;
	private ProgressWheel playRecordProgress;
	private ActionButton submitButton;
	private ViewGroup recordStateHintGroup;
	private ImageView recordVoiceHint;
	private ImageView recordVolumeHint;
	private ImageView cancelSendVoiceHint;
	private TextView recordHintText;
	private TextView recordTimerHint;
	private TextView recordTimeoutHint;

	private QuestionPagerAdapter pagerAdapter;
	/**
	 * questionIdx indexes the presenter's quest list and stepItemIdx is the step, both taken from
	 * the intent. Both must be non-negative or onCreate finishes, and SubmitAnswersTask copies
	 * them to pick the quest the answers belong to.
	 */
	private int questionIdx;
	private int stepItemIdx = -1;
	/**
	 * Must equal AnswerSession.getPageId() for checkTaskData to accept the session. It is also
	 * part of the recording file name and the key for saved progress.
	 */
	private int questionPageId;
	/**
	 * Holds the current mode, not only the launch type. initPager, checkTaskData and the mode
	 * setters rewrite it, while updateMenuItems, getCount and canSubmit read it.
	 */
	private String pageType = TYPE_NORMAL;
	/**
	 * Stays null when the intent omits it and the type is not page_submit. The read-answer checks
	 * call equals on the constant, so null just yields false.
	 */
	private String submitRequire = SUBMIT_REQUIRE_READ_ANSWER;

	/**
	 * The AnswerSession singleton, fetched in checkTaskData; the methods below assume it is set.
	 */
	private AnswerSession questionPaper;

	private Menu optionsMenu;
	private String toolbarTitle = "本次作业";

	/**
	 * longPressTriggered marks that the long-press delay passed and recording began, so an earlier
	 * release only shows a hint. recordCancelled is set when the time limit ended recording, so
	 * the later release does not stop it again.
	 */
	private boolean longPressTriggered = false;
	private boolean recordCancelled = false;
	/**
	 * onRecordPressed posts message 0 after the system long-press timeout, and release or destroy
	 * removes it. If it is delivered, the finger is still down and recording starts.
	 */
	private final Handler longPressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				longPressTriggered = true;
				startRecording();
			}
		}
	};

	private Mp3Recorder voiceRecorder;
	/**
	 * Receives the recorder volume as the message code and maps it to image levels 1 to 9. For
	 * example, 70 falls under 72 and gives level 3, and any value of 86 or more gives 9.
	 */
	private Handler volumeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what < 53) {
				recordVolumeHint.setImageLevel(1);
			} else if (msg.what < 60) {
				recordVolumeHint.setImageLevel(2);
			} else if (msg.what < 66) {
				recordVolumeHint.setImageLevel(2);
			} else if (msg.what < 72) {
				recordVolumeHint.setImageLevel(3);
			} else if (msg.what < 78) {
				recordVolumeHint.setImageLevel(4);
			} else if (msg.what < 80) {
				recordVolumeHint.setImageLevel(5);
			} else if (msg.what < 82) {
				recordVolumeHint.setImageLevel(6);
			} else if (msg.what < 84) {
				recordVolumeHint.setImageLevel(7);
			} else if (msg.what < 86) {
				recordVolumeHint.setImageLevel(8);
			} else {
				recordVolumeHint.setImageLevel(9);
			}
		}
	};
	/**
	 * startVolumeUpdates posts it once, and updateVolumeHint reposts it every 100 ms until
	 * stopVolumeUpdates clears the handler.
	 */
	private Runnable volumeRunnable = new Runnable() {
		@Override
		public void run() {
			updateVolumeHint();
		}
	};

	// Timer fields
	int elapsedSeconds = 0;
	/**
	 * Set by stopTimer or by the limit check, so timerRunnable stops rescheduling itself.
	 */
	private boolean timerStopped = false;
	private Handler timerHandler = new Handler();
	/**
	 * Ticks once a second while recording and counts elapsedSeconds, which the record button's
	 * touch listener also reads to choose its hint.
	 */
	private Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			elapsedSeconds++;

			// Countdown window: with the 600-second limit it spans 590 to 600, so at 595 the timer
			// text reads 5. The number is hidden while the cancel icon shows, so the two do not
			// overlap.
			if (elapsedSeconds >= getRecordLimit() - 10 && elapsedSeconds <= getRecordLimit()) {
				int remaining = getRecordLimit() - elapsedSeconds;
				recordVoiceHint.setVisibility(View.GONE);
				recordVolumeHint.setVisibility(View.GONE);
				recordTimerHint.setText(String.valueOf(remaining));
				if (cancelSendVoiceHint.getVisibility() != View.VISIBLE) {
					recordTimerHint.setVisibility(View.VISIBLE);
				} else {
					recordTimerHint.setVisibility(View.GONE);
				}
			} else if (elapsedSeconds > getRecordLimit()) {
				recordVoiceHint.setVisibility(View.GONE);
				recordVolumeHint.setVisibility(View.GONE);
				recordHintText.setVisibility(View.GONE);
				recordTimerHint.setVisibility(View.GONE);
				cancelSendVoiceHint.setVisibility(View.GONE);
				recordTimeoutHint.setVisibility(View.VISIBLE);
			}
			// Reaching the limit stops the recording here rather than on release. recordCancelled
			// makes onRecordReleased return early, and whether the file is kept then depends on
			// the IdResult handler and the hint text left on screen.
			if (elapsedSeconds >= getRecordLimit()) {
				AppUtil.showToast("录音时间过长");
				timerStopped = true;
				recordCancelled = true;
				stopRecording();
			}

			// Rescheduling only while not stopped keeps a single chain of ticks; stopTimer also
			// removes any pending tick.
			if (!timerStopped) {
				timerHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_page_v2);

		// Both indices default to -1 when the extra is missing, which triggers the early finish
		// below.
		questionIdx = getIntent().getIntExtra("com.bradedex.zzplay.VAL_QUEST_IDX", -1);
		stepItemIdx = getIntent().getIntExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", -1);
		questionPageId = getIntent().getIntExtra("com.bradedex.zzplay.VAL_QUESTION_PAGE_ID", -1);
		pageType = getIntent().getStringExtra("com.bradedex.zzplay.VAL_QUESTION_PAGE_TYPE");
		submitRequire = getIntent().getStringExtra("com.bradedex.zzplay.VAL_QUESTION_PAGE_SUBMIT_REQUIRE");
		toolbarTitle = getIntent().getStringExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE");
		// A blank title or page type falls back to the default, but submitRequire gets its default
		// only for page_submit pages.
		if (TextUtils.isEmpty(toolbarTitle)) {
			toolbarTitle = "本次作业";
		}
		if (TextUtils.isEmpty(pageType)) {
			pageType = TYPE_NORMAL;
		}
		if (TYPE_PAGE_SUBMIT.equals(pageType) && TextUtils.isEmpty(submitRequire)) {
			submitRequire = SUBMIT_REQUIRE_READ_ANSWER;
		}

		boolean noQuestionPage = (questionIdx < 0) || (stepItemIdx < 0);
		if (noQuestionPage) {
			AppUtil.showToast("任务信息错误");
			finish();
			return;
		}

		// checkTaskData runs before the pager is built because it can switch pageType to answered,
		// and initPager uses pageType to pick the mode.
		checkTaskData();
		initViews();
		initPager();

		// Registration comes last, so no event handler runs before the views exist.
		EventBus.getDefault().register(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.question_page_v2_menu, menu);
		// Kept so updateMenuItems can change the jump item later, after submission; until then
		// updateMenuItems does nothing.
		this.optionsMenu = menu;
		updateMenuItems();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The toolbar up arrow goes through the same exit confirmation as the back key.
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (itemId == R.id.action_navigation_to) {
			showJumpDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back always goes through confirmExit, which finishes at once only for a graded paper and
		// asks first otherwise.
		confirmExit();
	}

	@Override
	protected void onDestroy() {
		// Drops a pending long-press start, so recording cannot begin after destruction, then
		// stops the recorder, timer and volume polling.
		longPressHandler.removeMessages(0);
		releaseRecorderAndStop();
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unsubmitted answers are written to preferences on each pause, so they survive leaving
		// the screen.
		if (questionPaper != null && !questionPaper.isSubmitted()) {
			saveProgress();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.recordActionButton:
				if (voiceRecorder != null && voiceRecorder.isRecording()) {
					stopRecording();
				} else {
					startRecording();
				}
				break;
			case R.id.submitActionButton:
				this.submitAnswer();
				break;
			case R.id.playRecordVoice_ActionButton:
				this.togglePlayVoice();
				break;
			// This branch is for a page that is already submitted: it moves to the next position or,
			// on the last one, submits the paper. Otherwise the current page is submitted if it is
			// complete.
			case R.id.questionPageActionGroup:
				hideKeyboard();
				if (isPageSubmitted()) {
					if (questionViewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
						questionViewPager.setCurrentItem(questionViewPager.getCurrentItem() + 1, true);
					} else {
						submitAnswers(false);
					}
				} else {
					if (canSubmit()) {
						uploadSubmitVoice();
					} else {
						AppUtil.showToastWithDuration("请完成作业后提交哦~", Toast.LENGTH_SHORT);
					}
				}
				break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Posts the id of the newly shown question, which QuestionSubmitFragment uses to redraw.
		// Only page_submit mode goes on to refresh the bottom bar.
		EventBus.getDefault().post(new EventModels.PageId(getCurrentQuestionId()));
		if (!isPageSubmitType()) {
			return;
		}
		updateSubmitBar();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}


	public boolean hasRecordPermission() {
		return PermissionHelper.hasAudioPermission(this);
	}

	/**
	 * A press only starts the long-press wait. Without audio permission it requests it and records
	 * nothing, so the user has to press again after granting.
	 */
	public void onRecordPressed() {
		if (!hasRecordPermission()) {
			requestRecordPermission();
			return;
		}
		longPressTriggered = false;
		recordCancelled = false;
		longPressHandler.removeMessages(0);
		// Removing first keeps at most one pending start message, even after repeated presses.
		longPressHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
	}

	public void onRecordReleased() {
		// Returns early when the time limit already ended the recording.
		if (!hasRecordPermission() || recordCancelled) {
			return;
		}
		longPressHandler.removeMessages(0);
		// A release before the timeout cancels the pending start and only shows the hold-to-record
		// hint.
		if (!longPressTriggered) {
			AppUtil.showToastWithDuration("按住开始录音", Toast.LENGTH_SHORT);
			return;
		}
		stopRecording();
	}

	public void requestRecordPermission() {
		PermissionHelper.requestAudioPermission(this);
	}


	/**
	 * The same code, getRecordId(), is used for playing and for matching player events, so only
	 * this page's own playback is toggled. Stopping resets the shared player and hides the
	 * progress wheel.
	 */
	public void togglePlayVoice() {
		String voicePath = getVoicePath();
		if (TextUtils.isEmpty(voicePath)) {
			AppUtil.showToast("录音文件不存在");
			return;
		}
		if (SimpleVoicePlayer.getInstance().isPlayingCode(getRecordId())) {
			SimpleVoicePlayer.getInstance().reset();
			stopPlayback();
		} else {
			SimpleVoicePlayer.getInstance().playWithCode(voicePath, getRecordId());
		}
	}

	/**
	 * Stops vocabulary audio and this page's playback first, so the recorder is the only audio
	 * source. startPlayback then records into the current question's file.
	 */
	public void startRecording() {
		VocabListHolder.getInstance().stopAndReset();
		SimpleVoicePlayer.getInstance().reset();
		stopPlayback();
		startPlayback(getVoicePath());
	}

	private void stopRecording() {
		releaseRecorderAndStop();
	}

	/**
	 * Upload step for a recorded answer. It stops that answer's playback, takes the first put URL
	 * of the current form, and runs a VoiceUploadTask that skips regrading, uploads the file and,
	 * on success, marks the page submitted without posting SelectionIndex.
	 */
	public void submitAnswer() {
		if (SimpleVoicePlayer.getInstance().isPlayingCode(getRecordId())) {
			SimpleVoicePlayer.getInstance().reset();
			stopPlayback();
		}

		SubmitForm questionItem = getQuestionItem(questionViewPager.getCurrentItem());
		String url;
		// A form with no put URLs leaves url empty, which leads only to a toast and no upload.
		if (questionItem != null && !questionItem.getVoicePutUrls().isEmpty()) {
			url = questionItem.getVoicePutUrls().get(0);
		} else {
			url = "";
		}

		if (!TextUtils.isEmpty(url)) {
			EventBus.getDefault().post(new EventModels.ChoiceIndex(getCurrentQuestionId()));
			VoiceUploadTask voiceUploadTask = new VoiceUploadTask();
			voiceUploadTask.clearRemote = false;
			voiceUploadTask.uploadVoice = true;
			voiceUploadTask.notifyOnSuccess = false;
			voiceUploadTask.voicePath = getVoicePath();
			voiceUploadTask.voiceUrl = url;
			voiceUploadTask.execute();
		} else {
			AppUtil.showToast("获取上传链接出错，请联系客服。");
		}
	}

	/**
	 * Creates and starts an Mp3Recorder that writes to voicePath with this page's record id, then
	 * starts volume polling and the one-second timer. An IOException leaves both stopped and shows
	 * a toast.
	 */
	public void startPlayback(String voicePath) {
		if (TextUtils.isEmpty(voicePath)) {
			return;
		}
		try {
			voiceRecorder = new Mp3Recorder(new File(voicePath), getRecordId());
			voiceRecorder.start();
			startVolumeUpdates();
			startTimer();
		} catch (IOException e) {
			e.printStackTrace();
			AppUtil.showToast("录音功能启动失败");
		}
	}

	/**
	 * Only hides the progress wheel. Callers that want the sound stopped reset SimpleVoicePlayer
	 * first.
	 */
	public void stopPlayback() {
		if (playRecordProgress != null && playRecordProgress.getVisibility() == View.VISIBLE) {
			playRecordProgress.stopSpinning();
			playRecordProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets the overlay to its recording state: mic icon, volume level 1 and the slide-up text,
	 * with the timer, cancel and timeout hints hidden. The IdResult handler later compares this
	 * text to decide whether to keep the file.
	 */
	private void showRecordHints() {
		recordVoiceHint.setVisibility(View.VISIBLE);
		recordVolumeHint.setVisibility(View.VISIBLE);
		recordVolumeHint.setImageLevel(1);
		recordHintText.setVisibility(View.VISIBLE);
		recordHintText.setText("上滑取消");
		cancelSendVoiceHint.setVisibility(View.GONE);
		recordTimerHint.setVisibility(View.GONE);
		recordTimeoutHint.setVisibility(View.GONE);
		recordStateHintGroup.setVisibility(View.VISIBLE);
	}

	private void hideRecordHint() {
		recordStateHintGroup.setVisibility(View.GONE);
	}

	/**
	 * Resets the count to 0 before the first tick one second later, so each recording gets the
	 * full limit.
	 */
	private void startTimer() {
		elapsedSeconds = 0;
		timerStopped = false;
		timerHandler.postDelayed(timerRunnable, 1000);
	}

	private void startVolumeUpdates() {
		if (volumeHandler != null && volumeRunnable != null) {
			volumeHandler.post(volumeRunnable);
		}
	}

	/**
	 * Sends the volume only while the recorder runs, but the poll keeps rescheduling every 100 ms
	 * until stopVolumeUpdates removes it.
	 */
	private void updateVolumeHint() {
		if (volumeHandler == null) {
			return;
		}
		if (voiceRecorder != null && voiceRecorder.isRecording()) {
			int db = voiceRecorder.getVolume();
			volumeHandler.sendEmptyMessage(db);
		}
		volumeHandler.postDelayed(volumeRunnable, 100);
	}

	/**
	 * Returns the seconds counted so far, for example 12 after a 12-second take.
	 */
	private int stopTimer() {
		timerStopped = true;
		if (timerHandler != null && timerRunnable != null) {
			timerHandler.removeCallbacks(timerRunnable);
		}
		return elapsedSeconds;
	}

	/**
	 * A null token removes both pending poll runnables and queued volume messages.
	 */
	private void stopVolumeUpdates() {
		if (volumeHandler != null) {
			volumeHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * True only when the current question's recording exists on disk; updateRecordButtons uses it
	 * to enable play and submit.
	 */
	private boolean hasVoiceFile() {
		String voicePath = getVoicePath();
		if (TextUtils.isEmpty(voicePath)) {
			return false;
		}
		return new File(voicePath).exists();
	}

	private boolean isPageSubmitType() {
		return TYPE_PAGE_SUBMIT.equals(pageType);
	}
	/**
	 * Removes every page-change listener, so onPageSelected stops firing and this activity no
	 * longer posts PageId events on page changes.
	 */
	private void setAnsweredMode() {
		questionViewPager.setScrollable(true);
		questionViewPager.clearOnPageChangeListeners();
		optionsGroup.setVisibility(View.GONE);
		pageType = STATE_ANSWERED;
	}

	/**
	 * Removing before adding keeps this activity registered only once if a mode is set again.
	 */
	private void setNormalMode() {
		questionViewPager.setScrollable(true);
		questionViewPager.removeOnPageChangeListener(this);
		questionViewPager.addOnPageChangeListener(this);
		optionsGroup.setVisibility(View.GONE);
		pageType = TYPE_NORMAL;
	}

	/**
	 * Locks paging, so the bottom bar and record buttons become the only way forward. When called
	 * from initPager, pageType already equals page_submit before updateSubmitBar runs.
	 */
	private void setPageSubmitMode() {
		questionViewPager.setScrollable(false);
		questionViewPager.removeOnPageChangeListener(this);
		questionViewPager.addOnPageChangeListener(this);

		actionGroup.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		playRecordButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);

		updateSubmitBar();
		pageType = TYPE_PAGE_SUBMIT;

		// Hold-to-record gesture: down starts the long-press wait, up or cancel releases, and move
		// updates the overlay. Returning true consumes every event on the button.
		recordButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN){
					recordButton.setState(ActionButton.State.PRESSED);
					onRecordPressed();
				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					recordButton.setState(ActionButton.State.NORMAL);
					onRecordReleased();
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){

					// Past the limit only the timeout hint stays visible.
					if(elapsedSeconds > getRecordLimit()){
						recordVoiceHint.setVisibility(View.GONE);
						recordVolumeHint.setVisibility(View.GONE);
						recordHintText.setVisibility(View.GONE);
						recordTimerHint.setVisibility(View.GONE);
						cancelSendVoiceHint.setVisibility(View.GONE);
						recordTimeoutHint.setVisibility(View.VISIBLE);

					}
					else if (elapsedSeconds >= getRecordLimit() - 10 && elapsedSeconds <= getRecordLimit()) {
						int remaining = getRecordLimit() - elapsedSeconds;

						// A negative y means the finger is above the button's top edge. The hint
						// switches to the release-to-cancel text, which is what makes the IdResult
						// handler delete the file.
						if (event.getY() < 0) {
							recordHintText.setText("松开取消");
							recordVoiceHint.setVisibility(View.GONE);
							recordVolumeHint.setVisibility(View.GONE);
							recordTimerHint.setVisibility(View.GONE);
							cancelSendVoiceHint.setVisibility(View.VISIBLE);
						} else {

							recordHintText.setText("上滑取消");
							recordVoiceHint.setVisibility(View.GONE);
							recordVolumeHint.setVisibility(View.GONE);
							recordTimerHint.setVisibility(View.VISIBLE);
							recordTimerHint.setText(String.valueOf(remaining));
							cancelSendVoiceHint.setVisibility(View.GONE);
						}
					}
					else if (event.getY() < 0){

						recordHintText.setText("松开取消");
						recordVoiceHint.setVisibility(View.GONE);
						recordVolumeHint.setVisibility(View.GONE);
						recordTimerHint.setVisibility(View.GONE);
						cancelSendVoiceHint.setVisibility(View.VISIBLE);

					} else {
						recordHintText.setText("上滑取消");
						recordVoiceHint.setVisibility(View.VISIBLE);
						recordVolumeHint.setVisibility(View.VISIBLE);
						recordTimerHint.setVisibility(View.GONE);
						cancelSendVoiceHint.setVisibility(View.GONE);

					}
				}
				return true;
			}
		}         );
	}

	private void initViews() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(toolbarTitle);
		}
		View shadowView = findViewById(R.id.toolbar_shadow);
		shadowView.setVisibility(View.GONE);
		// The shadow view is shown only below Lollipop.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			shadowView.setVisibility(View.VISIBLE);
		} else {
			shadowView.setVisibility(View.GONE);
		}
		questionViewPager = (HorizontalLockViewPager) findViewById(R.id.questionPage_ViewPager);
		optionsGroup = (LinearLayout) findViewById(R.id.questionPageOptionsGroup);
		actionGroup = (FrameLayout) findViewById(R.id.questionPageActionGroup);
		actionHint =(TextView) findViewById(R.id.questionPageActionHint);
		recordGroup = (LinearLayout) findViewById(R.id.recordGroup);
		recordButton = (ActionButton) findViewById(R.id.recordActionButton);
		playRecordButton = (ActionButton) findViewById(R.id.playRecordVoice_ActionButton);
		playRecordProgress = (ProgressWheel) findViewById(R.id.playRecord_ProgressWheel);
		submitButton = (ActionButton) findViewById(R.id.submitActionButton);
		recordStateHintGroup = (ViewGroup) findViewById(R.id.recordStateHintGroup);
		recordVoiceHint = (ImageView) findViewById(R.id.record_voice_hint_ImageView);
		recordVolumeHint = (ImageView) findViewById(R.id.record_volume_hint_ImageView);
		cancelSendVoiceHint = (ImageView) findViewById(R.id.cancel_send_voice_ImageView);
		recordHintText = (TextView) findViewById(R.id.record_hint_TextView);
		recordTimerHint = (TextView) findViewById(R.id.record_timer_hint_TextView);
		recordTimeoutHint = (TextView) findViewById(R.id.record_timeout_hint_TextView);
		// The overlay starts hidden; showRecordHints reveals it when a recording starts.
		recordStateHintGroup.setVisibility(View.GONE);
	}

	private void initPager() {
		pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
		questionViewPager.setAdapter(pagerAdapter);
		// Keeps up to two pages on each side of the current one created.
		questionViewPager.setOffscreenPageLimit(2);
		// Any value other than normal or page_submit, including answered, goes to answered mode.
		switch (pageType) {
			case TYPE_NORMAL:
				setNormalMode();
				break;
			case TYPE_PAGE_SUBMIT:
				setPageSubmitMode();
				break;
			default:
				setAnsweredMode();
				break;
		}
	}

	private void showJumpDialog() {
		// Lists one entry per question page, plus a score or submit entry when the adapter has an
		// extra page. For example, 3 pages in normal mode give three page entries and a submit
		// entry at index 3, which maps straight to pager position 3.
		int qpCount = questionPaper.getQuestionPageCount();

		List<String> itemList = new ArrayList<>();
		for (int i = 0; i < qpCount; ++i) {
			itemList.add(String.format("第%d页", i + 1));
		}
		if (pagerAdapter.getCount() > qpCount) {
			if (questionPaper.isSubmitted()) {
				itemList.add("得分页面");
			} else {
				itemList.add("提交页面");
			}
		}
		new MaterialDialog.Builder(this)
			.title("跳转到")
				.items(itemList)
				.cancelable(true)
			.itemsCallback(new MaterialDialog.ListCallback() {
				@Override
				public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
					if (i >= 0 && i < pagerAdapter.getCount()) {
						questionViewPager.setCurrentItem(i);
					}
				}
			})
			.show();
	}

	/**
	 * Builds the bottom bar for page_submit mode from the current page's state, and the order of
	 * checks matters. A graded paper hides the bar. A page neither graded nor submitted shows the
	 * submit action, coloured by canSubmit. A submitted page shows next or finish. A graded but
	 * unsubmitted read-answer input page shows the recorder.
	 */
	public void updateSubmitBar() {
		if (!isPageSubmitType() || (getQuestionItem(getCurrentQuestionId()) == null)) {
			optionsGroup.setVisibility(View.GONE);
			return;
		}

		if (isGraded()) {
			optionsGroup.setVisibility(View.GONE);
		} else {
			optionsGroup.setVisibility(View.VISIBLE);
			if (!isPageGradedOrSubmitted()) {
				recordGroup.setVisibility(View.GONE);
				actionHint.setText("提交本题");
				if (canSubmit()) {
					actionGroup.setVisibility(View.VISIBLE);
					actionGroup.setBackgroundColor(getResources().getColor(R.color.question_page_submit_enable_bg_color));
				} else {
					actionGroup.setVisibility(View.VISIBLE);
					actionGroup.setBackgroundColor(getResources().getColor(R.color.question_page_submit_disable_bg_color));
				}
			} else if (isPageSubmitted()){
				// On the last position the action reads as finishing the assignment, and onClick
				// then calls submitAnswers.
				if (questionViewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
					actionHint.setText("下一题");
				} else {
					actionHint.setText("完成本次作业");
				}
				actionGroup.setVisibility(View.VISIBLE);
				actionGroup.setBackgroundColor(getResources().getColor(R.color.question_page_submit_enable_bg_color));
				recordGroup.setVisibility(View.GONE);
			} else {
				if (isReadAnswerInput()) {
					actionGroup.setVisibility(View.GONE);
					recordGroup.setVisibility(View.VISIBLE);
					playRecordProgress.setVisibility(View.GONE);
					updateRecordButtons();
					// Posted each time the recorder bar is shown, carrying the current question
					// id.
					EventBus.getDefault().post(new EventModels.ItemIndex(getCurrentQuestionId()));
				}
			}
		}
	}

	private void updateMenuItems() {
		if (optionsMenu == null) {
			return;
		}
		// The jump item shows only in modes where paging is free, so it is hidden in page_submit
		// mode.
		if (STATE_ANSWERED.equals(pageType) || TYPE_NORMAL.equals(pageType)) {
			optionsMenu.findItem(R.id.action_navigation_to).setVisible(true);
		} else {
			optionsMenu.findItem(R.id.action_navigation_to).setVisible(false);
		}
	}

	/**
	 * Play and submit are enabled only when a recording exists on disk, and the record icon
	 * switches to re-record at the same time.
	 */
	private void updateRecordButtons() {
		if (hasVoiceFile()) {
			playRecordButton.setImageResource(R.drawable.ic_question_page_play_voice);
			recordButton.setImageResource(R.drawable.ic_question_page_rerecord);
			submitButton.setImageResource(R.drawable.ic_question_page_submit);
			playRecordButton.setEnabled(true);
			submitButton.setEnabled(true);
			playRecordButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
			submitButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
		} else {
			playRecordButton.setImageResource(R.drawable.ic_question_page_play_voice_disable);
			recordButton.setImageResource(R.drawable.ic_question_page_record);
			submitButton.setImageResource(R.drawable.ic_question_page_submit_disable);
			playRecordButton.setEnabled(false);
			submitButton.setEnabled(false);
			playRecordButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
			submitButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
		}
	}

	/**
	 * Rejects the session if its page id differs from the intent's or it has no pages. A graded
	 * session forces answered mode before the pager is built.
	 */
	private void checkTaskData() {
		questionPaper = AnswerSession.getInstance();
		boolean validPage = questionPaper.getPageId() == questionPageId &&
				questionPaper.getQuestionPageCount() != 0;
		if (!validPage) {
			AppUtil.showToast("答题数据解析错误");
			finish();
			return;
		}

		if (isGraded()) {
			pageType = STATE_ANSWERED;
		}
	}


	/**
	 * Example: duration 4000 and position 1000 give an instant progress of 0.25 and a spin speed
	 * of 0.25, after which setProgress(1.0f) sets the target to full. A zero or negative duration
	 * is ignored, which avoids dividing by it.
	 */
	public void updatePlaybackProgress(int duration, int currentPosition) {
		if (playRecordProgress == null || duration <= 0) {
			return;
		}

		playRecordProgress.setVisibility(View.VISIBLE);
		playRecordProgress.spin();
		playRecordProgress.setInstantProgress(currentPosition * 1.0f / duration);
		playRecordProgress.setSpinSpeed(1000f / duration);
		playRecordProgress.setProgress(1.0f);
	}

	/**
	 * Returns the index stored on the form at the pager position, or -1 when there is none, so the
	 * result is a question id rather than a pager position.
	 */
	public int getCurrentQuestionId() {
		SubmitForm questionItem = getQuestionItem(questionViewPager.getCurrentItem());
		if (questionItem != null) {
			return questionItem.getIndex();
		}
		return -1;
	}

	// Player and recorder code used for this page's voice answer
	private int getRecordId() {
		// Example: 4 pages give 10. The same value is passed to Mp3Recorder and SimpleVoicePlayer
		// and compared with every event code below.
		return questionPaper.getQuestionPageCount() + 6;
	}

	private String getVoicePath() {
		// Example: page id 12 and question id 3 give "<prefix>-qp-sv-12-3.mp3.zz" in the voice
		// cache dir. The name follows the current page, so each question has its own file.
		String fileName = String.format("%s-qp-sv-%d-%d.mp3.zz", AppPreferences.getUserTagPrefix(), questionPageId, getCurrentQuestionId());
		return AppUtil.getVoiceCacheDir() + fileName;
	}

	private int getRecordLimit() {
		return RECORD_LIMIT_SECONDS;
	}

	public boolean isPageSubmitted() {
		return questionPaper.isPageSubmitted(getCurrentQuestionId());
	}

	private boolean isGraded() {
		return questionPaper != null && questionPaper.isSubmitted();
	}

	/**
	 * Stops the recorder only while it is recording, but always stops the timer and volume
	 * polling, so it also works from onDestroy when nothing was recorded.
	 */
	public void releaseRecorderAndStop() {
		if (voiceRecorder != null && voiceRecorder.isRecording()) {
			voiceRecorder.stop();
		}
		this.stopTimer();
		this.stopVolumeUpdates();
	}

	private void confirmExit() {
		// A graded paper leaves without asking; otherwise a dialog asks first, and only its
		// positive button finishes.
		if (isGraded()) {
			finish();
			return;
		}
		new MaterialDialog.Builder(this)
			.content(String.format("要退出答题吗？"))
			.positiveText("退出").negativeText("取消")
			.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onNegative(MaterialDialog dialog) {
					dialog.dismiss();
				}

				@Override
				public void onPositive(MaterialDialog materialDialog) {
					materialDialog.dismiss();
					finish();
				}
			}
			).show();
	}

	/**
	 * Checks the whole paper in normal mode and only the current page in page_submit mode; the
	 * bar, the action group and QuestionSubmitFragment all rely on it.
	 */
	public boolean canSubmit() {
		if (!isPageSubmitType()) {
			return questionPaper.isAllAnswered();
		}
		return questionPaper.isPageComplete(getCurrentQuestionId());
	}

	/**
	 * QuestionSubmitFragment shows the smallest key plus one as the first unfinished page.
	 */
	public TreeMap<Integer, List<Integer>> getUnfinishedPages() {
		return questionPaper.getUnansweredByPage();
	}

	/**
	 * True once the current page is submitted or graded. Until then updateSubmitBar shows the
	 * per-question submit action; a graded read-aloud page then shows the recorder.
	 */
	public boolean isPageGradedOrSubmitted() {
		int itemId = getCurrentQuestionId();
		return questionPaper.isPageGraded(itemId) || questionPaper.isPageSubmitted(itemId);
	}

	/**
	 * The total shown in the result text is the question count, and 0 without a session.
	 */
	public int getTotalScore() {
		return (questionPaper != null) ? questionPaper.countQuestions() : 0;
	}

	public int getScore() {
		return (questionPaper != null) ? questionPaper.getGradePoint() : 0;
	}

	public QuestionPage getQuestionPaperItem(int idx) {
		return questionPaper.createPageAnswer(idx);
	}

	/**
	 * page_submit mode reports the stat of the given page, and other modes the stat of the whole
	 * paper.
	 */
	public String getPageTypeName(int idx) {
		if (isPageSubmitType()) {
			return questionPaper.getPageStat(idx);
		} else {
			return questionPaper.getStat();
		}
	}

	public QuestionPage getQuestionView(int idx) {
		return questionPaper.getPageAnswer(idx);
	}

	/**
	 * True only for input-type forms when submitRequire is read_answer. uploadSubmitVoice then
	 * skips the upload and only grades the page.
	 */
	public boolean isReadAnswerInputMode() {
		if (!SUBMIT_REQUIRE_READ_ANSWER.equals(submitRequire)) {
			return false;
		}
		SubmitForm item = getQuestionItem(questionViewPager.getCurrentItem());
		return (item != null) && "input".equals(item.getType());
	}
	public boolean isReadAnswerInput() {
		if (!SUBMIT_REQUIRE_READ_ANSWER.equals(submitRequire)) {
			return false;
		}
		SubmitForm item = getQuestionItem(questionViewPager.getCurrentItem());
		return (item != null) && "input".equals(item.getType());
	}

	/**
	 * First step of submitting a page from the action bar: the task grades the current page in the
	 * background. For read-answer input it stops there, and the recording comes later through
	 * submitAnswer. Otherwise it saves and marks the page submitted, because with no path or URL
	 * set the task counts the upload as done after a one-second wait.
	 */
	public void uploadSubmitVoice() {
		if (isPageSubmitType()) {
			EventBus.getDefault().post(new EventModels.ChoiceIndex(this.getCurrentQuestionId()));
			VoiceUploadTask voiceUploadTask = new VoiceUploadTask();
			voiceUploadTask.clearRemote = true;
			voiceUploadTask.uploadVoice = !isReadAnswerInputMode();
			voiceUploadTask.notifyOnSuccess = true;
			voiceUploadTask.execute();
		}
	}

	public void saveProgress() {
		String json = questionPaper.toJson();
		AppPreferences.setQuestionPageUserAnswer(json, questionPageId);
	}

	/**
	 * The submit button on the final page passes true, so every page is graded first. The last
	 * page's finish action passes false and sends the paper without regrading.
	 */
	public void submitAnswers(boolean manualSubmit) {
		if (manualSubmit && questionPaper != null) {
			questionPaper.gradeAll();
		}
		SubmitAnswersTask task = new SubmitAnswersTask();
		task.questionIdx = questionIdx;
		task.stepItemIdx = stepItemIdx;
		task.execute();
	}

	public SubmitForm getQuestionItem(int idx) {
		return questionPaper.getQuestionPage(idx);
	}

	/**
	 * In page_submit mode paging stays locked whatever the caller asks.
	 */
	public void setPagerScrollable(boolean scrollable) {
		if (questionViewPager != null) {
			if (isPageSubmitType()) {
				questionViewPager.setScrollable(false);
			} else {
				questionViewPager.setScrollable(scrollable);
			}
		}
	}

	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void onEvent(EventModels.IdNotice event) {
		// A notice for this page's record id shows the recording overlay and disables play and
		// submit until updateRecordButtons runs again.
		if (event.id == getRecordId()) {
			showRecordHints();
			playRecordButton.setEnabled(false);
			submitButton.setEnabled(false);
			playRecordButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
			submitButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
		}
	}

	/**
	 * Recording finished for this page. The buttons refresh only if the hint still shows the
	 * slide-up text, meaning the finger was not above the button at its last move. A kept file is
	 * then played back through togglePlayVoice, and a cancelled one is deleted.
	 */
	public void onEvent(EventModels.IdResult event) {
		if (event.id == getRecordId()) {
			if (recordHintText.getText().equals("上滑取消")) {
				updateRecordButtons();
				hideRecordHint();
				togglePlayVoice();
			} else {
				new File(getVoicePath()).delete();
				hideRecordHint();
			}
		}
	}

	public void onEvent(EventModels.PlayProgress event) {
		if (event.code == getRecordId()) {
			updatePlaybackProgress(event.duration, event.currentPosition);
		}
	}

	public void onEvent(EventModels.StopCodeEvent event) {
		if (event.code == getRecordId()) {
			this.stopPlayback();
		}
	}

	public void onEvent(EventModels.PauseCodeEvent event) {
		if (event.code == getRecordId()) {
			this.stopPlayback();
			AppUtil.showToast("音频播放出错");
		}
	}

	public void onEvent(EventModels.TextRecord event) {
		// An active record stores its URL, with the query stripped, as the image path at the given
		// index. The full URL is removed from the page in either case.
		QuestionPage view = getQuestionView(event.code);
		if (view != null) {
			if (event.active) {
				String fileName = AppUtil.stripUrlQuery(event.body);
				view.updateImagePath(event.index, event.title, fileName, true);
			}
			view.removeImageUrl(event.body);
		}
	}

	public void onEvent(EventModels.ReviewRecord record) {
		QuestionPage view = getQuestionView(record.code);
		if (view != null) {
			// Only active records set a voice answer, using the text with its query stripped.
			if (record.active) {
				String fileName = AppUtil.stripUrlQuery(record.text);
				view.setVoiceAnswer(record.index, fileName, true);
			}
		}
	}

	/**
	 * The extra last page. It shows the score once graded, a submit button when canSubmit allows,
	 * or the first unfinished page otherwise, and redraws on PageId and SelectionIndex events.
	 */
	public static class QuestionSubmitFragment extends Fragment implements View.OnClickListener {
		private ImageView statusImage;
		private TextView hintText1;
		private TextView hintText2;
		private Button submitButton;

		@Override
		@Nullable
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_question_page_submit, container, false);
			statusImage = (ImageView) view.findViewById(R.id.finishStateImageView);
			hintText1 = (TextView) view.findViewById(R.id.hint1_TextView);
			hintText2 = (TextView) view.findViewById(R.id.hint2_TextView);
			submitButton = (Button) view.findViewById(R.id.submitButton);

			hintText1.setVisibility(View.GONE);
			hintText2.setVisibility(View.GONE);
			submitButton.setVisibility(View.GONE);

			refreshResultView();
			// Registered here and unregistered in onDestroyView, so events arrive only while the
			// views they update exist.
			EventBus.getDefault().register(this);
			return view;
		}

		private void refreshResultView() {
			if (((ActivityQuestionPageV2)getActivity()).isGraded()) {
				statusImage.setImageResource(R.drawable.ic_question_page_graded);
				hintText1.setVisibility(View.VISIBLE);
				hintText2.setVisibility(View.VISIBLE);
				int totalScore = ((ActivityQuestionPageV2)getActivity()).getTotalScore();
				int score = ((ActivityQuestionPageV2)getActivity()).getScore();
				hintText1.setText(String.format("总分%d分，得分%d分", totalScore, score));
				hintText2.setText("继续加油努力哦~");
				submitButton.setVisibility(View.GONE);
			} else if (((ActivityQuestionPageV2)getActivity()).canSubmit()) {
				statusImage.setImageResource(R.drawable.ic_question_page_finished);
				hintText1.setVisibility(View.GONE);
				hintText2.setText("");
				hintText2.setVisibility(View.GONE);
				submitButton.setVisibility(View.VISIBLE);
				submitButton.setOnClickListener(this);
			} else {
				statusImage.setImageResource(R.drawable.ic_question_page_unfinished);
				hintText1.setText("请完成作业后提交哦~");
				hintText1.setVisibility(View.VISIBLE);

				TreeMap<Integer, List<Integer>> unanswered = ((ActivityQuestionPageV2)getActivity()).getUnfinishedPages();
				if (unanswered != null && unanswered.size() >= 1) {
					hintText2.setVisibility(View.VISIBLE);
					// Example: a first unfinished key of 2 shows page 3.
					String hint = String.format("第%d页未完成", unanswered.firstKey() + 1);
					hintText2.setText(hint);
				}
				submitButton.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.submitButton:
					if (((ActivityQuestionPageV2)getActivity()).canSubmit()) {
						((ActivityQuestionPageV2)getActivity()).submitAnswers(true);
					} else {
						AppUtil.showToastWithDuration("请完成作业后提交哦~", Toast.LENGTH_SHORT);
					}
					break;
			}
		}

		public void onEvent(EventModels.PageId event) {
			refreshResultView();
		}

		public void onEvent(EventModels.SelectionIndex index) {
			refreshResultView();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			EventBus.getDefault().unregister(this);
		}
	}

	private class QuestionPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

		public QuestionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Example with 5 pages: 6 positions once submitted or in normal mode, with
			// QuestionSubmitFragment last, and 5 positions in page_submit mode before submission.
			if (questionPaper.isSubmitted()) {
				return questionPaper.getQuestionPageCount() + 1;
			} else if (isPageSubmitType()) {
				return questionPaper.getQuestionPageCount();
			} else {
				return questionPaper.getQuestionPageCount() + 1;
			}
		}

		@Override
		public Fragment getItem(int position) {
			if (position < questionPaper.getQuestionPageCount()) {
				return QuestionPageFragment.newInstance(getQuestionItem(position), questionPageId, position, isPageSubmitType());
			} else {
				return new QuestionSubmitFragment();
			}
		}

		// -2: pages are always recreated on a data change
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE lets SubmitAnswersTask's notifyDataSetChanged add the score
			// page after a page_submit paper is submitted.
			return -2;
		}
	}

	/**
	 * The caller sets the fields before execute. clearRemote grades the current page and saves
	 * first; uploadVoice uploads voicePath to voiceUrl and marks the page submitted on success;
	 * notifyOnSuccess posts SelectionIndex afterwards.
	 */
	public class VoiceUploadTask extends AsyncTask<String, String, Boolean> {
		private ProgressDialog progressDialog;
		public boolean clearRemote = false;
		public boolean uploadVoice = false;
		public boolean notifyOnSuccess = true;
		public String voicePath;
		public String voiceUrl;

		public VoiceUploadTask() {
			progressDialog = new ProgressDialog(ActivityQuestionPageV2.this);
			progressDialog.setMessage("提交中...");
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				// The dialog is shown only when the application's current activity is this screen.
				if (CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2) {
					progressDialog.show();
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (clearRemote) {
				questionPaper.gradePage(getCurrentQuestionId());
				// Read-answer path: the page is graded but not submitted, and true is returned
				// after a one-second pause so the bar then shows the recorder.
				if (!uploadVoice) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return true;
				}
				saveProgress();
			}
			boolean success = false;
			if (uploadVoice) {
				boolean fileOK = false;
				// A missing path or URL counts as a successful upload after a one-second pause;
				// uploadSubmitVoice relies on this to submit pages that need no recording.
				if (voicePath == null || voicePath.isEmpty()
						|| voiceUrl == null || voiceUrl.isEmpty()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					fileOK = true;
				}
				else {
					// Makes up to three attempts and stops early on success or on an error code of
					// 404 or 403.
					for(int tries = 3; tries > 0; tries--) {
						fileOK = FileTransfer.uploadFile(this.voiceUrl, voicePath);
						if (ErrorMessages.getErrorCode() == 404
								|| ErrorMessages.getErrorCode() == 403
								|| (fileOK)) {
							break;
						}
					}
				}
				success = fileOK;

				if (success) {
					questionPaper.submitPage(getCurrentQuestionId());
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			AppUtil.dismissDialogSafely(progressDialog);

			// On success the session is saved and the bar refreshed, and the uploaded local file
			// is deleted. Paths left unset by uploadSubmitVoice delete nothing.
			if (success) {
				saveProgress();
				if (notifyOnSuccess) {
					EventBus.getDefault().post(new EventModels.SelectionIndex(getCurrentQuestionId()));
				}
				updateSubmitBar();
				if(uploadVoice && !TextUtils.isEmpty(voicePath)) {
					File file = new File(voicePath);
					if(file.exists()) {
						file.delete();
					}
				}
			}
			else {
				// Error codes 110 and 403 each get their own dialog; any other code shows a retry
				// dialog built from the code and message.
				String msg = ErrorMessages.getLocalizedError();
				int code = ErrorMessages.getErrorCode();
				if(code == 110) {
					AppHelper.showMessageDialog("任务状态错误",
							"重新启动最最日语，同步完成后。皆可解决此问题",
							true, ActivityQuestionPageV2.this);
				}
				else if (code == 403) {
				    AppHelper.showMessageDialog("答题时间过长，请重新进入",
								"", true, ActivityQuestionPageV2.this);
                }
				else
				{
					AppHelper.showMessageDialog("通信错误，请稍候重试",
							AppUtil.buildErrorMessage(code, msg),false, ActivityQuestionPageV2.this);
				}
			}
		}
	}
	/**
	 * Sends the whole paper for the quest at questionIdx and step stepItemIdx, then switches the
	 * screen to answered mode on success.
	 */
	public class SubmitAnswersTask extends AsyncTask<String, String, Boolean> {
		private ProgressDialog progressDialog;
		private Quest answerRecord = null;
		public int questionIdx = 0;
		public int stepItemIdx = 0;

		public SubmitAnswersTask() {
			progressDialog = new ProgressDialog(ActivityQuestionPageV2.this);
			progressDialog.setMessage("上传数据中...");
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				if (CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2) {
					progressDialog.show();
				}
			}
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			boolean success = true;
			// The status is set to submitted before the JSON is built, so the copy sent carries
			// it. onPostExecute sets it back to answering and saves on failure.
			questionPaper.setStat("submitted");

			answerRecord = PresenterHolder.getPresenter().getQuestList().get(questionIdx);
			success = PresenterHolder.getPresenter().submitQuestAnswer(answerRecord,
					stepItemIdx,
					questionPageId,
					questionPaper.toJson(),
					questionPaper.getGradePoint());
			// Error code 2 gets exactly one more attempt.
			if(!success && ErrorMessages.getErrorCode() == 2) {
				success = PresenterHolder.getPresenter().submitQuestAnswer(answerRecord,
						stepItemIdx,
						questionPageId,
						questionPaper.toJson(),
						questionPaper.getGradePoint());
			}
			return success;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			AppUtil.dismissDialogSafely(progressDialog);

			if (success) {
				saveProgress();
				// A submitted page_submit paper gains its score page through notifyDataSetChanged;
				// otherwise SelectionIndex makes the existing final page redraw.
				if (isPageSubmitType() && questionPaper.isSubmitted()) {
					pagerAdapter.notifyDataSetChanged();
				} else {
					EventBus.getDefault().post(new EventModels.SelectionIndex());
				}
				// Switches to answered mode, shows the jump item again and returns to the first
				// page.
				setAnsweredMode();
				updateMenuItems();
				questionViewPager.setCurrentItem(0, true);

				// Only a positive grade posts PositionIndexC with both indices, plays tag 5 and
				// shows a reward toast with that grade.
				if (questionPaper.getGradePoint() > 0) {
					EventBus.getDefault().post(new EventModels.PositionIndexC(ActivityQuestionPageV2.this.questionIdx,
							ActivityQuestionPageV2.this.stepItemIdx));
					int gradePoint = questionPaper.getGradePoint();
					LibraryHolder.getLibrary().playTag(5);
					AppUtil.showToast(String.format("试卷完成奖励\n我的金币+%d，任务奖池+%d", gradePoint, gradePoint));
				}
				// Replaces the progress just saved for this page with an empty string.
				AppPreferences.setQuestionPageUserAnswer("", questionPageId);
			}
			else {
				questionPaper.setStat("answering");
				saveProgress();
				String msg = ErrorMessages.getLocalizedError();
				int code = ErrorMessages.getErrorCode();
				if(code == 110) {
					AppHelper.showMessageDialog("任务状态错误",
							"重新启动最最日语，同步完成后。皆可解决此问题",
							true, ActivityQuestionPageV2.this);
				}
				else
				{
					AppHelper.showMessageDialog("通信错误，请稍候重试",
							AppUtil.buildErrorMessage(code, msg),false, ActivityQuestionPageV2.this);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// For request code 1, an empty or denied result shows a toast explaining where to grant
		// the permission.
		if (requestCode == 1) {
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				AppUtil.showToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity with the application on each resume; both tasks check the
		// application's current activity before showing their dialogs.
		CiDaoApplication.setTopActivity(this);
	}
}
