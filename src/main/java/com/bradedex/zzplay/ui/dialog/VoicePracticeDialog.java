/*
 * Runs a practice dialog over a list of kana entries. It shows one entry at a time with its
 * related text and guide, plays a reference sound, records the learner's voice while the record
 * wheel is held down, and plays that recording back. Each entry's recording is a file in the voice
 * cache directory, named from the quest, day and step given to setQuestInfo, and an entry counts
 * as done when that file exists. The done flags live in mKanaDone, which the list adapter shares
 * by reference. show builds the views once and registers for EventBus events that report recording
 * and playback outcomes; closing either posts a completion event, offers to give up and delete
 * every recording, or just dismisses, and then releases players, recorder and data.
 */
package com.bradedex.zzplay.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.module.handwriting.KanaDictionary;
import com.bradedex.zzplay.module.mp3recorder.Mp3Recorder;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.PermissionHelper;
import com.bradedex.player.tool.SimpleVoicePlayer;
import com.bradedex.player.tool.VoiceRecorder;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.ItemClickHolder;

import app.player.VocabListHolder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 单音练习弹窗图层
 */
public class VoicePracticeDialog implements View.OnClickListener, View.OnTouchListener {
    public static final int STATE_IDLE = 0;


    /**
     * Position in mKanaDatas of the kana on screen; it starts at 0, matching the adapter's initial
     * selected position, and changes only through a list item click.
     */
    private int mCurrentIndex = 0;
    /**
     * Set when the long-press message fires; on finger up it decides between stopping a recording
     * and showing the hold-to-record hint.
     */
    private boolean mLongPressTriggered = false;

    /**
     * When true, an IdResult event plays the new recording back automatically; a ViewMarker event
     * clears it and a successful recording start sets it again.
     */
    private boolean mRecordingEnabled = true;

    /**
     * Quest, day and step numbers that go into recording file names; while any is negative, as
     * before setQuestInfo, every kana falls back to the single default file name.
     */
    private int mQuestId = -1;
    private int mDayCount = -1;
    private int mStepIndex = -1;
    /**
     * Only sent out with the completion event once every kana has a recording.
     */
    private int mQuestPosition;

    //控件定义
    private Context mContext;
    private Dialog mDialog;
    private FrameLayout mCloseButton;
    private TextView mHiraganaText, mKatakanaText, mGuideText;
    private RecyclerView mKanaList;
    private KanaListAdapter mAdapter;
    private ProgressWheel mVoicePlayWheel;
    private TextView mRecordStateHint;
    private ProgressWheel mRecordWheel;
    private ProgressWheel mPlayBackWheel;
    private ImageView mPlayBackButton;

    //实际数据定义
    private List<KanaDictionary.KanaEntry> mKanaDatas;
    /**
     * One flag per kana, true when its recording file was found at the last check; the same array
     * object is handed to the adapter, so its colors follow these flags after a refresh.
     */
    private boolean[] mKanaDone;
    private static final String DEFAULT_FILE_NAME = "fifty-svp-" + "default.mp3" + ".zz";

    /**
     * Created without a Looper argument, so it delivers on the thread that builds the dialog;
     * message 0 is posted on touch down and, if not removed, fires after the long-press timeout to
     * begin recording.
     */
    private final Handler mLongPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mLongPressTriggered = true;
            startLongPressRecording();
        }
    };
    /**
     * Recorder for the current press-and-hold; null before the first recording, after a failed
     * start and after release.
     */
    private Mp3Recorder mRecorder;
    /**
     * Comes from the constructor's completed flag; when true, closing skips both the give-up
     * prompt and the completion event.
     */
    private boolean mFinished = false;

    //构造函数
    public VoicePracticeDialog(Context context, List<KanaDictionary.KanaEntry> kanaDatas, boolean completed) {
        // Keeps the caller's list object itself, so releaseAndDismiss later empties that same
        // list; every done flag starts false until setQuestInfo scans the files.
        this.mContext = context;
        this.mKanaDatas = kanaDatas;
        this.mFinished = completed;
        this.mKanaDone = new boolean[kanaDatas.size()];
        mCurrentIndex = 0;
    }

    /**
     * For quest 3, day 2, step 1 and kana あ this gives prefix-svp-3-2-1-あ.mp3.zz, the prefix
     * coming from AppPreferences; an empty kana or any negative quest field gives the shared
     * default name instead.
     */
    private String buildVoiceFileName(String kanaModel) {
        if (TextUtils.isEmpty(kanaModel) || mQuestId < 0 || mDayCount < 0 || mStepIndex < 0) {
            return DEFAULT_FILE_NAME;
        }

        return String.format("%s-svp-%d-%d-%d-%s.mp3.zz",
                AppPreferences.getUserTagPrefix(), mQuestId, mDayCount, mStepIndex, kanaModel);
    }

    /**
     * String form of the recording path, used when a recording starts and when one is played back.
     */
    private String buildVoicePath(String kanaModel) {
        String saveFileName = buildVoiceFileName(kanaModel);
        return AppUtil.getVoiceCacheDir() + saveFileName;
    }


    private void hideRecordHint() {
        mRecordStateHint.setVisibility(View.GONE);
    }

    /**
     * Recomputes every done flag from disk; an index with no entry is marked not done.
     */
    private void refreshKanaDone() {
        for (int index = 0; index < mKanaDone.length; index++) {
            KanaDictionary.KanaEntry kanaEntry = getKanaAt(index);
            if (kanaEntry == null) {
                mKanaDone[index] = false;
            } else {
                boolean hasFile = hasVoiceFile(kanaEntry.kana);
                mKanaDone[index] = hasFile;
            }
        }
    }

    /**
     * An empty kana never counts as recorded.
     */
    private boolean hasVoiceFile(String kanaModel) {
        if (TextUtils.isEmpty(kanaModel)) {
            return false;
        }

        File voiceFile = getVoiceFile(kanaModel);
        return voiceFile.exists();
    }

    private File getVoiceFile(String kanaModel) {
        String saveFileName = buildVoiceFileName(kanaModel);
        return new File(AppUtil.getVoiceCacheDir(), saveFileName);
    }

    /**
     * Plays only when the file is on disk; the code goes to SimpleVoicePlayer unchanged, 5 for the
     * automatic play on selection and -1 for playback after recording or on a tap.
     */
    private void playVoiceFile(String voicePath, int voiceCode) {
        if (TextUtils.isEmpty(voicePath)) {
            return;
        }

        File voiceFile = new File(voicePath);
        if (voiceFile.exists()) {
            SimpleVoicePlayer.getInstance().playWithCode(voicePath, voiceCode);
        } else {
            AppUtil.showToast("音频文件不存在");
        }
    }

    /**
     * Plays the reference sound through VocabListHolder with a key of the form kana|romaji; a
     * romaji of ji_di or zu_du is shortened, so an entry with romaji zu_du is played with the key
     * kana|zu. Only the first matching replacement is applied.
     */
    private void logCurrentKana() {
        KanaDictionary.KanaEntry currentKana = getCurrentKana();
        if (currentKana == null) {
            return;
        }
        String playString = String.format("%s|%s", currentKana.kana, currentKana.romaji);
        if (TextUtils.isEmpty(playString)) {
            return;
        }

        if (playString.contains("ji_di")) {
            playString = playString.replace("ji_di", "ji");
        } else if (playString.contains("zu_du")) {
            playString = playString.replace("zu_du", "zu");
        }

        VocabListHolder.getInstance().playOnce(playString);
    }

    /**
     * mRecordingEnabled is set back to true only when the recorder starts without an IOException.
     * On failure it prints a stack trace, shows a message and drops the unstarted recorder.
     */
    public void startRecording(String voicePath) {
        if (TextUtils.isEmpty(voicePath)) {
            AppUtil.showToast("录音存储路径不能为空");
            return;
        }

        try {
            mRecorder = new Mp3Recorder(new File(voicePath));
            mRecorder.start();
            mRecordingEnabled = true;
            return;
        } catch (IOException e) {
            e.printStackTrace();
            mRecorder = null;
            AppUtil.showToast("录音功能启动失败");
        }
    }

    /**
     * Records through the shared VoiceRecorder rather than an Mp3Recorder; stopVoiceRecord ends
     * such a recording.
     */
    private void startVoiceRecord(String voicePath) {
        if (TextUtils.isEmpty(voicePath)) {
            AppUtil.showToast("录音存储路径不能为空");
            return;
        }
        mRecordingEnabled = true;
        VoiceRecorder.getInstance().startRecording(voicePath);
    }

    private void setWheelSpinning(ProgressWheel wheel, boolean spinning) {
        if (spinning) {
            wheel.spin();
        } else {
            wheel.stopSpinning();
        }
    }

    private void showRecordHint() {
        mRecordStateHint.setVisibility(View.VISIBLE);
    }

    /**
     * mCurrentIndex must lie inside mKanaDone, which has one slot per kana given to the
     * constructor.
     */
    private void setCurrentKanaDone(boolean done) {
        mKanaDone[mCurrentIndex] = done;
    }

    private void setupKanaList() {
        // The adapter gets both the same data list and the same done array, so changes made here
        // show up once it is notified.
        mAdapter = new KanaListAdapter(mContext, mKanaDatas);
        mAdapter.setKanaStates(mKanaDone);
        mAdapter.setItemClickListener(new ItemClickHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter has already moved its selection to this position; notifying redraws
                // the old and new items, and then the kana is played.
                mCurrentIndex = position;
                showCurrentKana();
                mAdapter.notifyDataSetChanged();
                playOrPrepareKana();
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mKanaList.setLayoutManager(manager);
        mKanaList.setAdapter(mAdapter);
    }

    private void setupViews() {
        setupKanaList();
        // Lets a long guide text scroll inside its box; showCurrentKana scrolls it back to the top
        // on each change.
        mGuideText.setMovementMethod(ScrollingMovementMethod.getInstance());
        mVoicePlayWheel.setSpinSpeed(2.0f);
        mRecordWheel.setSpinSpeed(2.0f);
        mPlayBackWheel.setSpinSpeed(2.0f);
        resetWheels();
    }

    /**
     * Acts only on a recorder that is running, so a release after a failed start does nothing; the
     * done flag then follows whether the file now exists.
     */
    private void stopRecorder() {
        if (mRecorder != null && mRecorder.isRecording()) {
            mRecorder.stop();
            updateKanaDoneFromFile();
        }
    }

    private void stopVoiceRecord() {
        VoiceRecorder.getInstance().stopRecording();
        updateKanaDoneFromFile();
    }

    /**
     * Returns all three wheels to rest; each show...Progress method below spins exactly one of
     * them.
     */
    private void resetWheels() {
        setWheelSpinning(mVoicePlayWheel, false);
        setWheelSpinning(mRecordWheel, false);
        setWheelSpinning(mPlayBackWheel, false);
    }

    private void showVoicePlayProgress() {
        setWheelSpinning(mVoicePlayWheel, true);
        setWheelSpinning(mRecordWheel, false);
        setWheelSpinning(mPlayBackWheel, false);
    }

    private void showPlayBackProgress() {
        setWheelSpinning(mPlayBackWheel, true);
        setWheelSpinning(mVoicePlayWheel, false);
        setWheelSpinning(mRecordWheel, false);
    }

    /**
     * Also resets the shared player, so nothing plays while the microphone records.
     */
    private void showRecordProgress() {
        setWheelSpinning(mRecordWheel, true);
        setWheelSpinning(mVoicePlayWheel, false);
        setWheelSpinning(mPlayBackWheel, false);
        SimpleVoicePlayer.getInstance().reset();
    }

    /**
     * The prompt shows how many kana still lack a recording. Continuing only closes the prompt;
     * giving up deletes every kana's recording and closes the practice dialog.
     */
    private void showGiveUpDialog() {
        int remaining = countUnfinished();
        new MaterialDialog.Builder(mContext)
                .title("放弃任务")
                .content(String.format("还差%d个就完成了，是否放弃当前任务？", remaining))
                .positiveText("继续任务")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                        deleteAllVoiceFiles();
                        releaseAndDismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Checks for the current kana's file before building its path; a missing file gives a short
     * toast and leaves the wheels as they are.
     */
    private void playRecording(int voiceCode) {
        if (!hasCurrentVoiceFile()) {
            AppUtil.showToastWithDuration("没有录音文件", Toast.LENGTH_SHORT);
            return;
        }

        KanaDictionary.KanaEntry currentKana = getCurrentKana();
        if (currentKana == null) {
            return;
        }


        String voicePath = buildVoicePath(currentKana.kana);
        if (!TextUtils.isEmpty(voicePath)) {
            showPlayBackProgress();
            playVoiceFile(voicePath, voiceCode);
        } else {
            AppUtil.showToast("文件路径不存在");
        }
    }

    private void logAndStartVoicePlay() {
        logCurrentKana();
        showVoicePlayProgress();
    }

    /**
     * Spins the record wheel first, then records to the current kana's file; if the start fails,
     * startRecording leaves mRecorder null and the wheels are reset.
     */
    private void startLongPressRecording() {
        showRecordProgress();
        KanaDictionary.KanaEntry currentKana = getCurrentKana();
        if (currentKana == null) {
            return;
        }

        String voicePath = buildVoicePath(currentKana.kana);
        if (!TextUtils.isEmpty(voicePath)) {
            startRecording(voicePath);
            if (mRecorder == null) {
                resetWheels();
            }
        } else {
            AppUtil.showToast("录音文件路径为空");
        }
    }

    /**
     * Called on finger up or cancel once the long press has fired.
     */
    private void onRecordReleased() {
        stopRecorder();
    }

    /**
     * A kana that already has a recording plays it back with code 5; otherwise its reference sound
     * plays. The entry is read without a null check, so mKanaDatas must still hold an entry at
     * mCurrentIndex.
     */
    private void playOrPrepareKana() {
        KanaDictionary.KanaEntry currentKana = getCurrentKana();
        boolean hasFile = hasVoiceFile(currentKana.kana);
        if (hasFile) {
            playRecording(5);
        } else {
            logAndStartVoicePlay();
        }
    }

    /**
     * Removes every kana's recording for this quest; empty kana are skipped by deleteVoiceFile.
     */
    private void deleteAllVoiceFiles() {
        for (KanaDictionary.KanaEntry kanaEntry : mKanaDatas) {
            deleteVoiceFile(kanaEntry.kana);
        }
    }

    private boolean hasCurrentVoiceFile() {
        KanaDictionary.KanaEntry currentKana = getCurrentKana();
        if (currentKana == null) {
            return false;
        }
        return hasVoiceFile(currentKana.kana);
    }

    private void deleteVoiceFile(String kanaModel) {
        if (TextUtils.isEmpty(kanaModel)) {
            return;
        }

        File voiceFile = getVoiceFile(kanaModel);
        AppUtil.deleteFileIfExists(voiceFile);
    }

    /**
     * Unregisters from EventBus so no further events reach this object, stops the players and any
     * recorder, then dismisses. Afterwards mKanaDatas is null, so getKanaAt returns null for every
     * index, and the list passed to the constructor has been emptied too.
     */
    private void releaseAndDismiss() {
        EventBus.getDefault().unregister(this);
        SimpleVoicePlayer.getInstance().reset();
        VocabListHolder.getInstance().stopAndReset();
        mKanaDatas.clear();
        mKanaDatas = null;
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Sets the current kana's flag to whether its recording file exists, after a recording stops
     * or is deleted.
     */
    private void updateKanaDoneFromFile() {
        boolean hasFile = hasCurrentVoiceFile();
        if (hasFile) {
            setCurrentKanaDone(true);
        } else {
            setCurrentKanaDone(false);
        }
    }

    /**
     * The playback button looks enabled, with a light rim, only when the current kana has a
     * recording; otherwise the button and rim turn gray.
     */
    private void updateRecordButtonImage() {
        boolean hasFile = hasCurrentVoiceFile();
        if (hasFile) {
            mPlayBackButton.setImageResource(R.drawable.ic_recorder_enable);
            mPlayBackWheel.setRimColor(mContext.getResources().getColor(R.color.voice_play_progress_wheel_main_color_light));
        } else {
            mPlayBackButton.setImageResource(R.drawable.ic_recorder_disable);
            mPlayBackWheel.setRimColor(mContext.getResources().getColor(R.color.voice_practice_gray_color));
        }
    }

    /**
     * Nothing changes when there is no data, for instance after releaseAndDismiss.
     */
    private void showCurrentKana() {
        if (mKanaDatas == null || mKanaDatas.size() <= 0) {
            return;
        }

        KanaDictionary.KanaEntry currentKana = getCurrentKana();
        if (currentKana == null) {
            return;
        }

        mHiraganaText.setText(currentKana.kana);
        mKatakanaText.setText(currentKana.related);
        mGuideText.setText(currentKana.voiceGuide);
        // Clears the scroll position left over from the previous kana's guide.
        mGuideText.scrollTo(0, 0);
        updateRecordButtonImage();
    }

    private KanaDictionary.KanaEntry getCurrentKana() {
        return getKanaAt(mCurrentIndex);
    }

    /**
     * Returns null for a negative or too-large index, and for every index once the data is
     * released.
     */
    private KanaDictionary.KanaEntry getKanaAt(int index) {
        if (mKanaDatas != null && index >= 0 && index < mKanaDatas.size()) {
            return mKanaDatas.get(index);
        }
        return null;
    }

    /**
     * With five kana of which three are recorded this returns 2; only 0 lets closing post the
     * completion event.
     */
    private int countUnfinished() {
        int remaining = 0;
        for (int index = 0; index < mKanaDone.length; index++) {
            if (mKanaDone[index] == false) {
                remaining++;
            }
        }
        return remaining;
    }

    /**
     * Fixes the names of the recording files and rescans them, so it belongs before show;
     * questPosition is only echoed back in the completion event.
     */
    public void setQuestInfo(final int questPosition, final int questId, final int dayCount, final int stepIndex) {
        mQuestPosition = questPosition;
        mQuestId = questId;
        mDayCount = dayCount;
        mStepIndex = stepIndex;
        refreshKanaDone();
    }

    /**
     * Views, listeners and the EventBus registration are set up only on the first call; later
     * calls show the same dialog again. Back and outside touches can't cancel it, so leaving goes
     * through finishOrGiveUp.
     */
    public void show() {
        if (mDialog == null) {
            mDialog = new Dialog(mContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setCancelable(false);
            mDialog.setContentView(R.layout.dialog_fifty_voice_practice);
            mCloseButton = (FrameLayout) mDialog.findViewById(R.id.closeButton_FrameLayout);
            mHiraganaText = (TextView) mDialog.findViewById(R.id.hiragana_TextView);
            mKatakanaText = (TextView) mDialog.findViewById(R.id.katakana_TextView);
            mGuideText = (TextView) mDialog.findViewById(R.id.guide_TextView);
            mKanaList = (RecyclerView) mDialog.findViewById(R.id.kanaList_RecyclerView);
            mVoicePlayWheel = (ProgressWheel) mDialog.findViewById(R.id.voicePlayProgress_wheel);
            mRecordWheel = (ProgressWheel) mDialog.findViewById(R.id.recordProgress_wheel);
            mPlayBackWheel = (ProgressWheel) mDialog.findViewById(R.id.playBackProgress_wheel);
            mPlayBackButton = (ImageView) mDialog.findViewById(R.id.playBackButton_ImageView);
            mRecordStateHint = (TextView) mDialog.findViewById(R.id.recordStateHint_TextView);
            mRecordStateHint.setVisibility(View.GONE);
            mCloseButton.setOnClickListener(this);
            mVoicePlayWheel.setOnClickListener(this);
            mRecordWheel.setOnTouchListener(this);
            mPlayBackWheel.setOnClickListener(this);
            setupViews();
            // Shows the first kana and at once plays its recording or its reference sound.
            showCurrentKana();
            playOrPrepareKana();
            EventBus.getDefault().register(this);
        }
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeButton_FrameLayout: {
                finishOrGiveUp();
            }
            break;
            case R.id.voicePlayProgress_wheel: {
                logAndStartVoicePlay();
            }
            break;
            case R.id.playBackProgress_wheel: {
                // A one-time volume hint before the first manual playback, remembered in
                // AppPreferences.
                if (!AppPreferences.isHintShown("hint_first_play_record_voice_hint")) {
                    AppUtil.showToast("可以通过侧边栏音量按钮调节音量哟");
                    AppPreferences.setHintShown(true, "hint_first_play_record_voice_hint");
                }
                playRecording(-1);
            }
            break;
        }
    }

    /**
     * Runs on the main thread: clears the recording hint and the wheels, redraws the list and
     * playback button from the current done flags, then plays the new recording if recording is
     * still enabled.
     */
    public void onEventMainThread(final EventModels.IdResult event) {
        hideRecordHint();
        resetWheels();
        mAdapter.notifyDataSetChanged();
        updateRecordButtonImage();
        if (mRecordingEnabled) {
            playRecording(-1);
        }
    }

    /**
     * IdNotice makes the recording state hint visible; IdResult hides it again.
     */
    public void onEventMainThread(final EventModels.IdNotice event) {
        showRecordHint();
    }

    /**
     * Shows a too-short toast, deletes the current kana's file and marks that kana not done.
     */
    public void onEvent(final EventModels.DetachMarker event) {
        AppUtil.showToast("录音时间太短");
        KanaDictionary.KanaEntry currentKana = getCurrentKana();
        if (currentKana == null) {
            return;
        }
        deleteVoiceFile(currentKana.kana);
        updateKanaDoneFromFile();
    }

    /**
     * RegisterMarker and PauseCodeEvent both stop the wheels and report failed playback;
     * StopCodeEvent and ForgetMarker only stop the wheels.
     */
    public void onEvent(final EventModels.RegisterMarker event) {
        resetWheels();
        AppUtil.showToastWithDuration("音频播放失败", Toast.LENGTH_SHORT);
    }

    public void onEvent(final EventModels.StopCodeEvent event) {
        resetWheels();
    }

    public void onEvent(final EventModels.PauseCodeEvent event) {
        resetWheels();
        AppUtil.showToastWithDuration("音频播放失败", Toast.LENGTH_SHORT);
    }

    public void onEvent(final EventModels.ForgetMarker event) {
        resetWheels();
    }

    /**
     * Reports that recording could not start and turns off the automatic playback in the IdResult
     * handler.
     */
    public void onEvent(final EventModels.ViewMarker event) {
        AppUtil.showToast("录音功能启动失败");
        mRecordingEnabled = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        if (v.getId() != R.id.recordProgress_wheel) {
            return true;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!PermissionHelper.hasAudioPermission(mContext)) {
                    PermissionHelper.requestAudioPermission(mContext);
                    break;
                }

                mLongPressTriggered = false;
                // Removing first keeps at most one long-press message pending.
                mLongPressHandler.removeMessages(0);
                mLongPressHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!PermissionHelper.hasAudioPermission(mContext)) {
                    return true;
                }

                mLongPressHandler.removeMessages(0);
                if (!mLongPressTriggered) {
                    AppUtil.showToastWithDuration("按住开始录音", Toast.LENGTH_SHORT);
                } else {
                    onRecordReleased();
                }
                break;
        }

        return true;
    }

    /**
     * Horizontal list of romaji labels: recorded kana are drawn in the main color, others in gray,
     * and a border marks the selected item.
     */
    class KanaListAdapter extends RecyclerView.Adapter<KanaListAdapter.KanaViewHolder> {

        private Context mContext;
        private LayoutInflater mInflater;
        private List<KanaDictionary.KanaEntry> mKanas;
        private ItemClickHolder.OnItemClickListener mItemClickListener;
        private boolean[] mKanaStates;

        /**
         * Kept in step with mCurrentIndex: both start at 0 and both are set from the same click.
         */
        private int mSelectedPosition = 0;

        public KanaListAdapter(Context context, List<KanaDictionary.KanaEntry> datas) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mKanas = datas;
        }

        @Override
        public void onBindViewHolder(final KanaViewHolder holder, final int position) {
            String kanaString = mKanas.get(position).romaji;
            // The same ji_di and zu_du shortening as the spoken key, here for display.
            if (kanaString.equals("ji_di")) {
                kanaString = "ji";
            } else if (kanaString.equals("zu_du")) {
                kanaString = "zu";
            }
            holder.mKanaText.setText(kanaString);
            // The length check keeps any position past the done array gray.
            if (position < mKanaStates.length && mKanaStates[position]) {
                holder.mKanaText.setTextColor(mContext.getResources().getColor(R.color.voice_practice_main_color));
            } else {
                holder.mKanaText.setTextColor(mContext.getResources().getColor(R.color.voice_practice_gray_color));
            }
            if (mSelectedPosition == position) {
                holder.mBorderImage.setVisibility(View.VISIBLE);
            } else {
                holder.mBorderImage.setVisibility(View.GONE);
            }

            // The listener captures the position at bind time; notifyDataSetChanged rebinds every
            // visible item, so it stays current.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedPosition = position;

                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(v, position);
                    }
                }
            });
        }

        @Override
        public KanaViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = mInflater.inflate(R.layout.item_kana_list, parent, false);
            KanaViewHolder vh = new KanaViewHolder(view);

            return vh;
        }

        class KanaViewHolder extends RecyclerView.ViewHolder {
            TextView mKanaText;
            ImageView mBorderImage;

            public KanaViewHolder(View itemView) {
                super(itemView);
                mKanaText = (TextView) itemView.findViewById(R.id.kana_TextView);
                mBorderImage = (ImageView) itemView.findViewById(R.id.border_ImageView);
            }
        }

        public void setKanaStates(boolean[] kanaStates) {
            this.mKanaStates = kanaStates;
        }

        public void setItemClickListener(ItemClickHolder.OnItemClickListener itemClickListener) {
            this.mItemClickListener = itemClickListener;
        }

        @Override
        public int getItemCount() {
            return mKanas.size();
        }
    }

    /**
     * An already completed set just closes; with kana left it asks whether to give up; with every
     * kana recorded it posts PositionIndexC with the quest position and step, then closes.
     */
    public void finishOrGiveUp() {
        if (mFinished) {
            releaseAndDismiss();
        } else if (countUnfinished() != 0) {
            showGiveUpDialog();
        } else {
            EventBus.getDefault().post(new EventModels.PositionIndexC(mQuestPosition, mStepIndex));
            releaseAndDismiss();
        }
    }
}
