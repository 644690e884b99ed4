/*
 * Drives hold-to-record from a trigger view. A press schedules a long-press message; when it
 * fires, the recorder starts writing to a temp file beside the path the callback supplies. While
 * recording, a one-second timer counts elapsed time, shows a countdown in the last ten seconds and
 * stops recording at the limit, and a 100 ms loop reports ticks and maps the recorder volume to a
 * hint level. Release or timeout stops the recorder. IdResult and ErrorResult events from the
 * default EventBus then rename the temp file to the output path, or delete it when the user slid
 * up or the touch was cancelled.
 */
package com.bradedex.zzplay.ui.widget.record;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bradedex.zzplay.module.mp3recorder.Mp3Recorder;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.VoicePlayer;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

/**
 * 录音按钮控制器
 * <p>
 * 将录音按钮的录音逻辑独立，录音提示界面独立，并使用回调的方式解藕
 * </p>
 */
public class RecordButtonController {

    public static final int MSG_START_LONG_PRESS = 0;
    /**
     * Recording limit of 300 seconds; the countdown covers the last 10, from 290 to 300.
     */
    private static final int MAX_RECORD_SECONDS = 5 * 60;
    private String outputPath;
    private String tempPath;
    private View triggerView;
    private RecordCallback callback;
    /**
     * Set once the long-press message fires and recording starts; a release before that shows a
     * toast instead of stopping.
     */
    private boolean longPressTriggered = false;
    /**
     * True when the finger was above the view or the touch was cancelled; the IdResult handler
     * uses it to keep or delete the temp file.
     */
    private boolean slideCancel = false;
    /**
     * Set when the time limit stopped recording, so the later release is ignored.
     */
    private boolean timedOut = false;
    private long tickCount = 0;
    private RecordHintDisplay hintView;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Actions other than these four, including those of extra fingers, fall through and
            // are still consumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (callback != null) {
                    callback.onPressDown();
                }

                handlePress();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (callback != null) {
                    callback.onPressUp();
                }
                handleRelease();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (callback != null) {
                    callback.onPressUp();
                }
                // 手势被取消时丢弃本次录音
                slideCancel = true;
                handleRelease();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // 这里的getMaxRecordSeconds()计算剩余的时间
                // 例如录音最长时间是5分钟，剩余10秒的时候显示时间提示
                if (elapsedSeconds > getMaxRecordSeconds()) {
                    hintView.showTimeoutHint();
                } else if (elapsedSeconds >= getMaxRecordSeconds() - 10
                        && elapsedSeconds <= getMaxRecordSeconds()) {
                    int leftTime = getMaxRecordSeconds() - elapsedSeconds; // 剩余录音时间
                    // Touch y is relative to the trigger view, so y < 0 means the finger is above
                    // its top edge. Example: at 295 s elapsed, leftTime is 5 and the hint shows
                    // "5" unless the finger is up there.
                    if (event.getY() < 0) {
                        slideCancel = true;
                        hintView.showCancelHint();
                    } else {
                        slideCancel = false;
                        hintView.showSlideCancelHint(String.valueOf(leftTime));
                    }
                } else {
                    if (event.getY() < 0) {
                        slideCancel = true;
                        hintView.showCancelHint();
                    } else {
                        slideCancel = false;
                        hintView.showSlideCancelHint("");
                    }
                }
            }
            return true;
        }
    };

    /**
     * Bound to the looper of the thread that builds the controller; the delayed message arrives
     * after the long-press timeout.
     */
    private final Handler longPressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_LONG_PRESS) {
                longPressTriggered = true;
                // Recording starts here rather than on the press, so a short tap never opens the
                // recorder.
                finishRecording();
            }
        }
    };

    private Mp3Recorder recorder;
    /**
     * Seconds since recording started, advanced by timerTask and also read by the move handling.
     */
    int elapsedSeconds = 0;
    private boolean timerPaused = false;
    private Handler timerHandler = new Handler();
    /**
     * Receives the recorder volume as the message code and maps it through nested thresholds to a
     * level. Example: 70 is not below 66 but is below 72, giving level 3; 86 or more gives 9.
     * Volumes from 53 to 65 both give level 2. The volume loop's runnables are posted to this same
     * handler.
     */
    private Handler volumeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            (msg.what < 53 ? (Runnable) new Runnable() {
                @Override
                public void run() {
                    hintView.setVolumeLevel(1);
                }
            } : (msg.what < 60 ? (Runnable) new Runnable() {
                @Override
                public void run() {
                    hintView.setVolumeLevel(2);
                }
            } : (msg.what < 66 ? (Runnable) new Runnable() {
                @Override
                public void run() {
                    hintView.setVolumeLevel(2);
                }
            } : (msg.what < 72 ? (Runnable) new Runnable() {
                @Override
                public void run() {
                    hintView.setVolumeLevel(3);
                }
            } : (msg.what < 78 ? (Runnable) new Runnable() {
                @Override
                public void run() {
                    hintView.setVolumeLevel(4);
                }
            } : (msg.what < 80 ? (Runnable) new Runnable() {
                @Override
                public void run() {
                    hintView.setVolumeLevel(5);
                }
            } : (msg.what < 82 ? (Runnable) new Runnable() {
                @Override
                public void run() {
                    hintView.setVolumeLevel(6);
                }
            } : (msg.what < 84 ? (Runnable) new Runnable() {
                @Override
                public void run() {
                    hintView.setVolumeLevel(7);
                }
            } : (msg.what < 86 ? (Runnable) new Runnable() {
                @Override
                public void run() {
                    hintView.setVolumeLevel(8);
                }
            } : (Runnable) new Runnable() {
                @Override
                public void run() {
                    hintView.setVolumeLevel(9);
                }
            })))))))))
                    .run();
        }
    };

    /**
     * Reschedules itself each second until timerPaused is set.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;

            // Outside the last ten seconds, nothing changes except the timeout hint past the
            // limit; inside, at 292 s for example, the countdown shows "8".
            if (elapsedSeconds < getMaxRecordSeconds() - 10
                    || elapsedSeconds > getMaxRecordSeconds()) {
                if (elapsedSeconds > getMaxRecordSeconds()) {
                    // elapsedSeconds超过最大时间后，用户仍然没有做上滑等操作
                    hintView.showTimeoutHint();
                }
            } else {
                // 这里的getMaxRecordSeconds()计算剩余的时间
                // 例如，录音最长时间是5分钟，剩余10秒的时候显示时间提示
                int leftTime = getMaxRecordSeconds() - elapsedSeconds; // 剩余录音时间
                hintView.showCountdown(String.valueOf(leftTime));
            }

            // At 300 s recording stops on its own; timedOut makes the coming release a no-op, and
            // timerPaused stops the rescheduling below.
            if (elapsedSeconds >= getMaxRecordSeconds()) {
                // 录音时间达到上限自动结束
                AppUtil.showToast("录音时间过长");
                timerPaused = true;
                timedOut = true;
                endRecording();
            }
            if (!timerPaused && timerHandler != null) {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    private Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            onVolumeTick();
        }
    };

    public RecordButtonController(@NonNull View triggerView,
                                  @NonNull RecordHintDisplay hintView) {
        this.triggerView = triggerView;
        this.hintView = hintView;
        // Paired with the unregister in release.
        EventBus.getDefault().register(this);
    }

    /**
     * 录音文件改名从temp-x至正式文件名
     */
    private void renameTempToOutput() {
        // Acts only when both paths are set and the temp file exists.
        if (!TextUtils.isEmpty(tempPath) && !TextUtils.isEmpty(outputPath)) {
            File file = new File(tempPath);
            if (file.exists()) {
                file.renameTo(new File(outputPath));
            }
        }
    }

    private void notifyRecordUnavailable() {
        if (callback != null) {
            callback.onRecordUnavailable();
        }
    }

    /**
     * Resets the count and schedules the first tick one second from now.
     */
    private void startTimer() {
        elapsedSeconds = 0;
        timerPaused = false;
        if (timerHandler != null && timerTask != null) {
            timerHandler.postDelayed(timerTask, 1000);
        }
    }

    /**
     * Reports 0 at once, then starts the 100 ms volume loop.
     */
    private void startTickCounter() {
        tickCount = 0;
        if (volumeHandler != null && volumeTask != null) {
            if (callback != null) {
                callback.onRecordTick(0.0f);
            }
            volumeHandler.post(volumeTask);
        }
    }

    private void stopRecorderAndTimers() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
        }
        stopTimer();
        stopVolumeUpdates();
    }

    /**
     * Returns the elapsed seconds at the moment of stopping.
     */
    private int stopTimer() {
        timerPaused = true;
        if (timerHandler != null && timerTask != null) {
            timerHandler.removeCallbacks(timerTask);
        }
        return elapsedSeconds;
    }

    /**
     * Removes both the posted volumeTask runnables and any pending volume messages, which ends the
     * loop.
     */
    private void stopVolumeUpdates() {
        if (volumeHandler != null) {
            volumeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Dividing by 10 turns 100 ms ticks into seconds, so 25 ticks report 2.5. Volume is sampled
     * only while the recorder runs, but the loop keeps reposting until stopVolumeUpdates.
     */
    private void onVolumeTick() {
        if (volumeHandler != null) {
            tickCount++;
            if (callback != null) {
                callback.onRecordTick(tickCount / 10.0f);
            }
            if (recorder != null && recorder.isRecording()) {
                int nVolume = recorder.getVolume();
                volumeHandler.sendEmptyMessage(nVolume);
            }
            volumeHandler.postDelayed(volumeTask, 100);
        }
    }

    /**
     * Notifies onRecordSaved and stops voice playback, then starts the recorder on the temp path;
     * an empty output path leaves nothing recording and shows a toast.
     */
    private void finishRecording() {
        if (callback != null) {
            callback.onRecordSaved();
        }
        // 在录音之前，先停止播放
        VoicePlayer.getInstance().reset();
        resolveTempPath();
        if (!TextUtils.isEmpty(tempPath)) {
            startRecorder(tempPath);
        } else {
            AppUtil.showToast("录音文件保存路径不能为空");
        }
    }

    private void endRecording() {
        stopRecorderAndTimers();
    }

    /**
     * Like renameTempToOutput, this needs both paths non-empty.
     */
    private void deleteTempFile() {
        if (!TextUtils.isEmpty(tempPath) && !TextUtils.isEmpty(outputPath)) {
            File file = new File(tempPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Clears the previous press's flags and restarts the long-press countdown; when recording is
     * disallowed, the callback hears onRecordUnavailable instead.
     */
    private void handlePress() {
        if (canRecord()) {
            slideCancel = false;
            longPressTriggered = false;
            timedOut = false;

            longPressHandler.removeMessages(MSG_START_LONG_PRESS);
            longPressHandler.sendEmptyMessageDelayed(MSG_START_LONG_PRESS,
                    ViewConfiguration.getLongPressTimeout());
        } else {
            notifyRecordUnavailable();
        }
    }

    private void handleRelease() {
        // Returns early after an auto-stop, so a timed-out recording is not stopped twice and no
        // toast appears.
        if (!canRecord() || timedOut) {
            return;
        }

        longPressHandler.removeMessages(MSG_START_LONG_PRESS);
        // A release before the long-press timeout cancels the pending start and only shows a
        // hold-to-record toast.
        if (!longPressTriggered) {
            AppUtil.showToastWithDuration("按住开始录音", Toast.LENGTH_SHORT);
        } else {
            endRecording();
        }
    }

    private boolean canRecord() {
        return callback != null && callback.isRecordingAllowed();
    }

    /**
     * Clears both paths first, so an empty output path leaves tempPath empty. Example:
     * dir/voice.mp3 gives dir/temp-voice.mp3.
     */
    private void resolveTempPath() {
        String saveFileName = "";
        outputPath = "";
        tempPath = "";

        if (callback != null) {
            outputPath = callback.getOutputPath();
            if (!TextUtils.isEmpty(outputPath)) {
                saveFileName = String.format("temp-%s", new File(outputPath).getName());
                tempPath = String.format("%s%s%s", new File(outputPath).getParent(), File.separator, saveFileName);
            }
        }
    }

    private void startRecorder(String recordSavePath) {
        if (TextUtils.isEmpty(recordSavePath)) {
            return;
        }

        // If start throws, the tick counter and timer are not started, the error is printed and
        // the recording is reported as cancelled.
        try {
            // A new recorder replaces the previous one on every start.
            recorder = new Mp3Recorder(new File(recordSavePath));
            recorder.start();
            startTickCounter();
            startTimer();
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onRecordCancelled();
            }
            hintView.hideHint();
        }
    }

    /**
     * Stops everything, drops the recorder and unregisters from the EventBus.
     */
    public void release() {
        cancelRecording();
        recorder = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * On an IdNotice event, tells the callback to reset and shows the hint view in its recording
     * layout.
     */
    public void onEvent(EventModels.IdNotice event) {
        if (null != callback) {
            callback.onRecordReset();
        }

        hintView.showRecordingHint();
    }

    public boolean isRecordingNow() {
        return recorder != null && recorder.isRecording();
    }

    /**
     * Also drops a pending long-press message, so a press in progress cannot start recording
     * afterwards.
     */
    public void cancelRecording() {
        stopRecorderAndTimers();
        if (longPressHandler != null) {
            longPressHandler.removeMessages(MSG_START_LONG_PRESS);
        }
    }

    /**
     * The touch listener is attached only here, so the trigger view ignores touches until a
     * callback is set; a null callback throws.
     */
    public void setCallback(RecordCallback callback) {
        if (callback == null) {
            throw new NullPointerException("RecordCallback cannot be null");
        }
        this.callback = callback;
        triggerView.setOnTouchListener(touchListener);
    }

    /**
     * Keeps the temp file as the output unless cancelled, otherwise deletes it; either way the
     * hint hides and slideCancel resets for the next recording.
     */
    public void onEvent(EventModels.IdResult event) {
        if (!slideCancel) {
            renameTempToOutput();
            if (callback != null) {
                callback.onRecordFinished();
            }
        } else {
            deleteTempFile();
            if (callback != null) {
                callback.onRecordCancelled();
            }
        }
        hintView.hideHint();
        slideCancel = false;
    }

    /**
     * Discards the temp file, stops the recorder and timers, reports cancellation and shows a
     * toast with the event's error code.
     */
    public void onEvent(EventModels.ErrorResult event) {
        deleteTempFile();
        stopRecorderAndTimers();

        if (callback != null) {
            callback.onRecordCancelled();
        }

        hintView.hideHint();
        slideCancel = false;
        String errorMsg = String.format("录音出错 [错误码: %d]", event.errorCode);
        AppUtil.showToast(errorMsg);
    }

    private int getMaxRecordSeconds() {
        return MAX_RECORD_SECONDS;
    }

    public interface RecordCallback {

        boolean isRecordingAllowed();

        void onRecordUnavailable();

        void onRecordFinished();

        void onRecordReset();

        void onRecordSaved();

        void onRecordTick(float seconds);

        String getOutputPath();

        void onPressDown();

        void onPressUp();

        void onRecordCancelled();
    }
}
