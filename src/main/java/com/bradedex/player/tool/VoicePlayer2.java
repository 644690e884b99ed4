/*
 * Plays voice files through one MediaPlayer, either in full or over a range from rangeStart to
 * rangeEnd milliseconds. startPlayback picks the mode from those fields; range mode seeks to the
 * start, begins playing in the seek callback and polls the position every 10 ms on a Timer,
 * posting to a Handler once the end is reached. Completion in both modes goes through
 * completionRunnable on that Handler, which stops the player and posts StopCodeEvent. The download
 * entry points store the range and code before an AsyncTask fetches the file into an MD5-named
 * cache file, and the result is then played in full or range mode.
 */
package com.bradedex.player.tool;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import app.network.ErrorMessages;
import app.network.FileTransfer;
import com.bradedex.zzplay.ui.event.EventModels;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 带范围的语音播放类
 */
public class VoicePlayer2 {
    // --------------------------------
    // 单例模式
    // --------------------------------
    private static VoicePlayer2 instance = null;

    protected boolean paused = false;

    /**
     * Bound to the looper of the thread that first builds the instance; completion and
     * end-of-range stops run there.
     */
    Handler handler = new Handler();
    /**
     * Shared by both modes and by the range timer, so every stop goes through stopPlayer and posts
     * the current code.
     */
    private Runnable completionRunnable = new Runnable() {
        @Override
        public void run() {
            stopPlayer();
            EventBus.getDefault().post(new EventModels.StopCodeEvent(currentCode));
        }
    };

    Timer progressTimer = null;

    /**
     * Range bounds in milliseconds; a range is active only while rangeEnd is greater than
     * rangeStart, and zero for both means full playback.
     */
    private int rangeStart = 0;
    private int rangeEnd = 0;
    /**
     * Range-relative values are reported only for code 0, and other codes get the full duration
     * and position. Example: range 1000 to 4000 with code 0 gives a duration of 3000 and, at
     * position 2500, a playback position of 1500. Both methods return 0 when nothing is playing,
     * including while paused.
     */
    public int getPlaybackDuration() {
        if(player != null && player.isPlaying()) {
            if(currentCode == 0 && rangeStart < rangeEnd) {
                return rangeEnd - rangeStart;
            }
            return player.getDuration();
        }

        return 0;
    }

    public int getPlaybackPosition() {
        if(player != null && player.isPlaying()) {
            if(currentCode == 0 && rangeStart < rangeEnd) {
                return player.getCurrentPosition() - rangeStart;
            }
            return player.getCurrentPosition();
        }

        return 0;
    }

    private VoicePlayer2() {
    }

    /**
     * Two lowercase hex digits per byte, used to build the cache file name.
     */
    static String toHex(byte[] buffer) {
        StringBuffer strBuf = new StringBuffer();
        for (byte b : buffer) {
            strBuf.append(String.format("%02x", b));
        }
        return strBuf.toString();
    }
    static String md5Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(str.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static VoicePlayer2 getInstance() {
        if(instance == null) {
            instance = new VoicePlayer2();
        }

        return instance;
    }

    protected MediaPlayer player = null;
    protected String currentFile = "";
    protected int  currentCode = -1;

    /**
     * Clears every pending Handler post, including completion or end-of-range runnables queued for
     * the old player, so they cannot stop the next one; then it cancels the timer and releases the
     * player.
     */
    private void stopPlayer() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if(player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }

    public static String getCachePath(String voice_url) {
        String fileName = md5Hex(voice_url);
        File cacheFile  = new File(AppUtil.getVoiceCacheDir(), fileName);
        return cacheFile.getAbsolutePath();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isPlayingCode(int voice_code) {
        return player != null
                && player.isPlaying()
                && currentCode == voice_code;
    }

    public void pauseCode(int voiceCode) {
        if(player != null && currentCode == voiceCode) {
            if(player.isPlaying()) {
                player.pause();
                paused = true;
                EventBus.getDefault().post(new EventModels.PauseCodeEvent(currentCode));
            }
        }
    }

    public void startPlayback() {
        // Equal or reversed bounds, such as 0 and 0, mean full playback.
        if (rangeEnd > rangeStart) {
            startRangePlayback();
        } else {
            startFullPlayback();
        }
    }

    public void play(String playItem) {
        playWithCode(playItem, -1);
    }

    public void playWithCode(String playItem, int code) {
        // Clearing the range first means neither the resume path nor full playback is limited by
        // an earlier playRange call.
        rangeStart = rangeEnd = 0;
        if(player != null && currentCode == code) {
            boolean isPaused = paused;

            if(isPaused && playItem.equals(currentFile)) {
                paused = false;
                // A resumed playback runs without the end-of-range timer.
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer = null;
                }
                player.start();
                EventBus.getDefault().post(new EventModels.PlayProgress(currentCode, player.getDuration(), player.getCurrentPosition()));
                return;
            }
        }

        currentFile = playItem;
        currentCode = code;
        paused = false;
        startPlayback();
    }

    /**
     * Always starts a fresh player from the range start; there is no resume path here.
     */
    public void playRange(String playItem, int start, int end, int code) {
        rangeStart = start;
        rangeEnd = end;
        currentFile = playItem;
        currentCode = code;
        paused = false;
        startPlayback();
    }

    /**
     * An empty path returns before stopPlayer, so the current sound keeps going.
     * FileNotFoundException is a subclass of IOException and must be caught first; a missing file
     * also drops the unprepared player.
     */
    protected void startFullPlayback() {
        if(TextUtils.isEmpty(currentFile)){
            return;
        }

        stopPlayer();

        player = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(currentFile);
            try {
                player.reset();
                player.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            player.prepare();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer pMediaPlayer) {
                    // Completion is handed to the Handler so the stop runs on its thread.
                    handler.post(completionRunnable);
                }
            });
            player.start();
            EventBus.getDefault().post(new EventModels.PlayProgress(currentCode, player.getDuration(), player.getCurrentPosition()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            player.release();
            player = null;
            EventBus.getDefault().post(new EventModels.PauseCodeEvent(currentCode));
        } catch (IOException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new EventModels.PauseCodeEvent(currentCode));
        }
    }

    protected void startRangePlayback() {
        if(TextUtils.isEmpty(currentFile)){
            return;
        }

        // Guards direct calls; startPlayback already checks this before choosing range mode.
        if (rangeEnd <= rangeStart) {
            return;
        }

        stopPlayer();

        player = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(currentFile);
            try {
                player.reset();
                player.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            player.prepare();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer pMediaPlayer) {
                    handler.post(completionRunnable);
                }
            });

            // Playback starts only once the seek to rangeStart finishes. Example: range 2000 to
            // 5000 starts near 2000, reports a duration of 3000 and a position near 0, and the
            // timer stops playback once the position reaches 5000.
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
                @Override
                public void onSeekComplete(final MediaPlayer p) {
                    player.start();
                    EventBus.getDefault().post(new EventModels.PlayProgress(currentCode, rangeEnd - rangeStart, player.getCurrentPosition() - rangeStart));
                    if (rangeEnd > rangeStart) {
                        if (progressTimer != null) {
                            progressTimer.cancel();
                            progressTimer = null;
                        }
                        // Any earlier timer is cancelled first so only one poll runs.
                        progressTimer = new Timer();
                        // Runs on the timer thread every 10 ms, starting at once; it only reads
                        // the position and hands the stop to the Handler.
                        progressTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    int position = player.getCurrentPosition();
                                    // Several polls may pass rangeEnd before the stop runs;
                                    // stopPlayer drops queued posts, and the player check below
                                    // ignores late ones.
                                    if (position >= rangeEnd) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Compares against the player that started this
                                                // range, so a post left by a replaced or released
                                                // player does nothing.
                                                if (player == p) {
                                                    completionRunnable.run();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // A released or cleared player makes getCurrentPosition throw;
                                    // the error is printed and the timer keeps running until
                                    // stopPlayer cancels it.
                                    e.printStackTrace();
                                }
                            }
                        }, 0, 10);
                    }
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false makes MediaPlayer call the completion listener, so an error
                    // ends like a normal finish, with StopCodeEvent.
                    return false;
                }
            });

            // The seek is asynchronous; a failure up to this call, such as a missing file, goes to
            // the catch below.
            player.seekTo(rangeStart);
        } catch (Exception e) {
            // Any such failure releases the player and reports a pause for the current code.
            e.printStackTrace();
            player.release();
            player = null;
            EventBus.getDefault().post(new EventModels.PauseCodeEvent(currentCode));
        }
    }

    public void downloadAndPlay(String voice_url) {
        downloadAndPlayWithCode(voice_url, -1);
    }

    /**
     * The range is cleared and currentCode is set before the task starts, so the file plays in
     * full, and a later request with another code makes this task skip playback.
     */
    public void downloadAndPlayWithCode(String voice_url, int code) {
        rangeStart = rangeEnd = 0;
        currentCode = code;

        VoiceDownloadTask task = new VoiceDownloadTask(currentCode, false);
        task.execute(voice_url);
    }

    /**
     * The range stays in the shared fields, and onPostExecute reads them when the download ends,
     * so a later call that changes them also changes this playback.
     */
    public void downloadAndPlayRange(String voice_url, int start, int end, int code) {
        rangeStart = start;
        rangeEnd = end;
        currentCode = code;

        VoiceDownloadTask task = new VoiceDownloadTask(currentCode, false);
        task.execute(voice_url);
    }

    public void downloadAndPlayRangeWithEvent(String voice_url, int start, int end, int code, boolean postFinishEvent) {
        rangeStart = start;
        rangeEnd = end;
        currentCode = code;

        VoiceDownloadTask task = new VoiceDownloadTask(currentCode, postFinishEvent);
        task.execute(voice_url);
    }

    public void downloadAndPlayWithEvent(String voice_url, int code, boolean postFinishEvent) {
        rangeStart = rangeEnd = 0;
        currentCode = code;

        VoiceDownloadTask task = new VoiceDownloadTask(currentCode, postFinishEvent);
        task.execute(voice_url);
    }

    public void reset() {
        stopPlayer();
        currentCode = -1;
        paused = false;
    }

    /**
     * Fetches one URL in the background and, on the main thread, plays it only if its code is
     * still current.
     */
    private class VoiceDownloadTask extends AsyncTask<String, Void, Boolean> {
        protected int voiceCode;
        protected String path;
        protected boolean postFinishEvent = false;

        public VoiceDownloadTask(int voice_code, boolean _postFinishEvent) {
            voiceCode = voice_code;
            postFinishEvent = _postFinishEvent;
        }

        @Override
        protected Boolean doInBackground(String... s) {
            String voice_url = s[0];

            String path = getCachePath(voice_url);

            if(FileTransfer.downloadFile(voice_url, path)) {
                this.path = path;
                return true;
            }

            // Failure removes any partial file and leaves path null, so onPostExecute posts a
            // pause.
            this.path = null;
            File cacheFile = new File(path);
            AppUtil.deleteFileIfExists(cacheFile);
            AppUtil.logDebug(ErrorMessages.getErrorMessage());

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            // Posted before the code check, so it fires for superseded requests too.
            if (postFinishEvent) {
                EventBus.getDefault().post(new EventModels.SuccessEvent(succ));
            }

            if(currentCode != voiceCode) {
                return;
            }

            if(!TextUtils.isEmpty(path)) {
                // Range or full playback follows the range fields as they stand at completion
                // time.
                if (rangeEnd > rangeStart) {
                    playRange(path, rangeStart, rangeEnd, voiceCode);
                } else {
                    playWithCode(path, voiceCode);
                }
            } else {
                EventBus.getDefault().post(new EventModels.PauseCodeEvent(voiceCode));
            }
        }
    }
}
