/*
 * Plays the words of a notebook one after another through one shared MediaPlayer, driven by a
 * Handler loop. scheduleNextPlayback posts playbackRunnable, which calls playCurrentWord. When the
 * audio ends, onCompletion replays the word, plays its split part, or calls advance, which moves
 * the index or stops. Voice bytes come from the study notebook and are written to a cache file;
 * when they are absent, VoiceFetchTask downloads them in the background and continues the loop
 * from onPostExecute. playState, playingIndex, segmentIndex and repeatCounter are shared by all
 * these paths, and pausing or stopping clears pending Handler messages so the loop ends.
 */
package com.bradedex.zzplay.module.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.data.DictionaryHolder;
import com.bradedex.zzplay.data.NoteBookHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.player.tool.AppUtil;
import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 播放器（单例）
 */
public class Player implements MediaPlayer.OnCompletionListener {

    /**
     * The mode only matters in hasNext: LIST stops after the last word, while LOOP wraps to the
     * first; moveToNextIndex treats both the same.
     */
    public enum PlayMode {
        LOOP("循环播放"), LIST("列表播放");
        private String text;
        private PlayMode(String text) {
            this.text = text;
        }
        public static PlayMode getDefault() {
            return LOOP;
        }
        /**
         * Toggles between the two modes; null or any other value falls back to LOOP.
         */
        public static PlayMode switchToNextMode(PlayMode current) {
            if (current == null) {
                return getDefault();
            } else {
                switch (current) {
                    case LOOP:
                        return LIST;
                    case LIST:
                        return LOOP;
                    default:
                        return getDefault();
                }
            }
        }
        public String getText() {
            return text;
        }
    }

    /* playState */
    public static final int STATE_STOPPED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;

    /**
     * Pause in milliseconds before each scheduled play; getPlayDelay applies it only while the
     * state is playing.
     */
    private static final long DEFAULT_INTERVAL = 850l;

    private static final int UNSET = 0;
    private static final int DEFAULT_REPEAT = 1;

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile Player instance = null;

    private NoteBook noteBook;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private Handler handler;
    private PlayMode playMode;

    private List<PlaybackListener> callbacks;

    private boolean sorted;
    private int playState = STATE_STOPPED;
    private int playingIndex = 0;
    /**
     * Number of segments per word: 1 plays only the word, 2 also plays the first explain entry;
     * setWordSplitEnabled keeps it in step with wordSplitEnabled.
     */
    private int segmentModulo = 1;
    private int segmentIndex = 0;
    /**
     * repeatCount is how many full plays a word gets before advance; repeatCounter counts the
     * plays already finished for the current word.
     */
    private int repeatCount = DEFAULT_REPEAT;
    private int repeatCounter = 0;
    private long interval = DEFAULT_INTERVAL;
    private boolean wordSplitEnabled = false;

    public static interface PlaybackListener {
        void onPlayModeChanged(PlayMode mode);
        void onSortChanged(boolean sorted);
        void onWordChanged(int index, String word);
        void onPlayStateChanged(int state);
    }

    /**
     * Every kind of focus loss pauses playback; a permanent loss also abandons focus, and
     * playCurrentWord requests it again before the next play.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener
            = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pausePlayback();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.abandonAudioFocus(audioFocusListener);
                pausePlayback();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                pausePlayback();
            }
        }
    };

    /**
     * new Handler() binds to the calling thread's Looper, so the first getInstance call must come
     * from a thread that has one, such as the main thread.
     */
    private Player(Context context) {
        mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnCompletionListener(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // 初始化
        playMode = PlayMode.getDefault();

        callbacks = new ArrayList<PlaybackListener>();
        handler = new Handler();
    }

    /**
     * Only the first caller's context is used; later contexts are ignored until release clears the
     * instance.
     */
    public static Player getInstance(Context context) {
        if (instance == null) {
            synchronized (Player.class) {
                if (instance == null) {
                    instance = new Player(context);
                }
            }
        }
        return instance;
    }

    public static Player getExistingInstance() {
        return instance;
    }

    /**
     * clear up state and references
     */
    public void release() {
        // After this the MediaPlayer is null, so this object can no longer play; clearing instance
        // makes the next getInstance build a fresh Player.
        playState = STATE_STOPPED;
        segmentIndex = 0;
        playingIndex = 0;
        repeatCounter = 0;
        repeatCount = DEFAULT_REPEAT;
        interval = DEFAULT_INTERVAL;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        if (handler != null) {
            // remove all the delayed messages
            handler.removeCallbacksAndMessages(null);
        }

        instance = null;
    }

    /**
     * True when the dictionary has at least one explain entry for the word; onCompletion uses this
     * to decide whether a split part can be played.
     */
    private boolean hasSplittableWords(String word) {
        if (TextUtils.isEmpty(word))
            return false;

        String[] explain = DictionaryHolder.lookupExplain(word);
        if (explain == null || explain.length == 0) {
            return false;
        }
        return true;
    }

    public void addCallback(PlaybackListener callback) {
        callbacks.add(callback);
    }

    private void notifyWordChanged(int index, String word) {
        for (PlaybackListener callback: callbacks) {
            callback.onWordChanged(index, word);
        }
    }

    private void notifySortChanged(boolean sorted) {
        for (PlaybackListener callback: callbacks) {
            callback.onSortChanged(sorted);
        }
    }

    private void notifyPlayModeChanged(PlayMode mode) {
        for (PlaybackListener callback: callbacks) {
            callback.onPlayModeChanged(mode);
        }
    }

    private void notifyPlayStateChanged(int state) {
        for (PlaybackListener callback: callbacks) {
            callback.onPlayStateChanged(state);
        }
    }

    /**
     * Listeners hear only real transitions, so repeated pause calls notify once.
     */
    private void setPlayState(int state) {
        if (state != playState) {
            playState = state;
            notifyPlayStateChanged(state);
        }
    }

    /**
     * 恢复排序视图
     */
    private void resetSortedView() {
        // The reference comparison decides which holder's notebook is loaded. For NoteBookHolder
        // the full range is re-sorted. For StudyHolder the saved order list is reapplied, but only
        // if its file exists and loads.
        if (this.noteBook == NoteBookHolder.getNoteBook()) {
            noteBook.RestartShowEnd();
            noteBook.SortReverse(0, noteBook.Size(), 9);
        } else if (this.noteBook == StudyHolder.getNoteBook()) {
            String orderListFile = AppUtil.getOrderListPath(
                    AppHelper.getFileBaseName(noteBook.GetBookName()));
            if (AppHelper.fileExists(orderListFile) &&
                    noteBook.SelectWithHashOrderList(orderListFile)) {
                noteBook.RetreatShowLevel();
            }
        }

    }

    private void shuffleNoteBook() {
        noteBook.BookShuffle();
    }

    /**
     * 下载单词读音，下载成功后继续播放
     */
    private class VoiceFetchTask extends AsyncTask<String, Void, String> {
        /**
         * These fields carry the downloaded path from doInBackground to onPostExecute, because
         * only the word is returned.
         */
        protected String word;
        protected String localPath;

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread. It builds the voice URL from the study notebook's note
            // type and hashed word path plus the presenter's display user id, then downloads it
            // into a temp file. It returns the word on success and null on failure, and
            // onPostExecute branches on that.
            String word = params[0];
            String voicePath = StudyHolder.getNoteBook().WordToHashPath(word);
            String voiceUrl = "http://voice.example/basic/"
                    + StudyHolder.getNoteBook().NoteType()
                    + "/" + voicePath
                    + "v.mp3?tool=vp&display_id="
                    + PresenterHolder.getPresenter().getDisplayUserId();
            String description = "PlayWords voice of " + word;
            String tempFile = AppHelper.createTempFilePath();
            this.word = word;
            if (FileTransfer.downloadFileSimple(voiceUrl, tempFile)) {
                this.localPath = tempFile;
                return word;
            } else {
                this.localPath = null;
                Log.e("StudyApp", ErrorMessages.getErrorMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected void onPostExecute(String word) {
            if (word != null) {
                String path = localPath;
                boolean result = StudyHolder.getNoteBook()
                        .AddVoiceData(path, word);
                // The temp file is deleted before the state check, so it is removed even when
                // playback was paused or stopped during the download.
                AppHelper.deleteFile(path);
                if (isStopped() || isPaused()) {
                    return;
                }
                if (!result) {
                    String description = "Fail to AddVoiceData: "
                            + path + ", word " + word;
                } else {
                    // only reschedule for the currently playing word
                    String segment = getCurrentSegment();
                    // Playback resumes only if the downloaded word is still the current segment;
                    // otherwise the player advances unless it is paused or stopped.
                    if (segment != null && segment.equals(word)) {
                        scheduleNextPlayback();
                        return;
                    }
                }
            }
            // Reached after a failed download, a failed store, or when the current segment has
            // moved on; a running loop then skips to the next word.
            if (isStopped() || isPaused()) {
                return;
            }
            advance();
        }
    }

    /**
     * reset puts the MediaPlayer back into the idle state needed for setDataSource. prepare and
     * start run synchronously, and any IOException returns false so the runnable advances.
     */
    private boolean playFile(String path) {
        if (TextUtils.isEmpty(path))
            return false;

        try {
            FileInputStream fs = new FileInputStream(path);
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(fs.getFD());
            } finally {
                fs.close();
            }
            mediaPlayer.prepare();
            mediaPlayer.start();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * False when there is no notebook or nothing is shown. Otherwise an out-of-range index is
     * clamped to 0: index 7 in a 5-word list becomes 0.
     */
    private boolean ensureValidIndex() {
        if (noteBook == null || noteBook.ShowSize() <= 0)
            return false;

        if (playingIndex < 0 || playingIndex >= getNoteBookSize())
            playingIndex = 0;

        return true;
    }

    /**
     * 播放当前单词；本地没有读音时联网下载
     *
     * @return 停止或暂停时，以及已开始播放或下载时返回 true
     */
    public boolean playCurrentWord() {
        // Returns true so that playbackRunnable does not call advance for a loop that was halted.
        if (isStopped() || isPaused())
            return true;

        // Without focus this returns false, and the runnable then advances to the next word.
        if (audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }

        if (!ensureValidIndex())
            return false;

        String word = getCurrentSegment();
        if (TextUtils.isEmpty(word))
            return false;

        // Listeners learn of the word before any audio loads, even if loading later fails.
        notifyWordChanged(getPlayingIndex(), word);

        // Voice bytes are always read from StudyHolder's notebook, whichever notebook the player
        // is iterating.
        byte[] vocData = StudyHolder.getNoteBook().GetVocData(word);

        // Stored bytes overwrite one shared voice.mp3 in the cache directory on every play.
        if (vocData.length != 0) {
            try {
                // obtain temporary file path
                String targetFile = AppHelper.getCacheDirPath() + "/" + "voice.mp3";

                // create/clean up the target file
                File file = new File(targetFile);
                file.createNewFile();
                FileOutputStream fout = new FileOutputStream(file.getPath());
                fout.write(vocData);
                fout.close();

                new File(targetFile).exists();

                return playFile(targetFile);
            } catch (IOException e) {
                e.printStackTrace();
                String msg = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else {
            // A download starts only when the network is up and the notebook lists data for the
            // word. Returning true keeps the runnable from advancing, because VoiceFetchTask
            // continues the loop. Every other case returns false, so the word is skipped.
            if (AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                if (StudyHolder.getNoteBook().VocDataExistInList(word)) {
                    // 联网获取单词的读音，下载完成后在 onPostExecute 中继续播放
                    new VoiceFetchTask().execute(word);
                    return true;
                }
            } else {
                AppUtil.showToast("当前网络不可用，请检查网络");
            }
        }
        // terminal
        return false;
    }

    /**
     * Pending runnables are cleared first so nothing queued plays after the stop. Repeat count and
     * interval also revert to their defaults.
     */
    public void stopPlayback() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        setPlayingIndex(0); // reset to the default position
        segmentIndex = 0;
        repeatCounter = 0;
        repeatCount = DEFAULT_REPEAT;
        interval = DEFAULT_INTERVAL;

        setPlayState(STATE_STOPPED);

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Always wraps after the last word: with 3 words, index 2 becomes 0. Stopping at the end in
     * LIST mode is left to hasNext, which advance checks before calling this.
     */
    public int moveToNextIndex() {
        switch (playMode) {
            case LOOP:
            case LIST:
            default:
                int index = playingIndex + 1;
                setPlayingIndex(index >= getNoteBookSize() ? 0 : index);
        }
        return playingIndex;
    }

    public void switchPlayMode() {
        PlayMode newMode = PlayMode.switchToNextMode(getPlayMode());
        setPlayMode(newMode);
    }

    public void toggleSorted() {
        setSorted(!sorted);
    }

    public void setNoteBook(NoteBook noteBook) {
        this.noteBook = noteBook;
    }
    /**
     * Unlike setNoteBook, this rewinds to the first word.
     */
    public void changeNoteBook(NoteBook noteBook) {
        this.noteBook = noteBook;
        playingIndex = 0;
    }
    /**
     * true restores order through resetSortedView and false shuffles; nothing happens and nobody
     * is notified when the value is unchanged.
     */
    public void setSorted(boolean sorted) {
        if (this.sorted != sorted) {
            this.sorted = sorted;
            if (sorted) {
                resetSortedView();
                notifySortChanged(true);
            } else {
                shuffleNoteBook();
                notifySortChanged(false);
            }
        }
    }
    public void removeCallback(PlaybackListener callback) {
        callbacks.remove(callback);
    }
    public void setInterval(int interval) {
        this.interval = interval;
    }
    public int getNoteBookSize() {
        if (noteBook == null)
            return 0;
        return noteBook.ShowSize();
    }
    public boolean hasWordsInBook() {
        return getNoteBookSize() > 0;
    }
    /**
     * Any new index starts the word fresh, with the first segment and zero repeats.
     */
    public void setPlayingIndex(int index) {
        playingIndex = index;
        segmentIndex = 0;
        repeatCounter = 0;
    }
    /**
     * Enabling gives two segments, so onCompletion alternates segmentIndex 0, 1, 0.
     */
    public void setWordSplitEnabled(boolean enabled) {
        wordSplitEnabled = enabled;
        segmentModulo = enabled ? 2 : 1;
    }

    /**
     * Empty when there is no notebook or the index is out of range.
     */
    public String getCurrentWord() {
        String word = "";
        if (playingIndex >= 0 && playingIndex < getNoteBookSize()) {
            word = noteBook.ReadWord(playingIndex);
        }
        return word;
    }

    /**
     * 当前要播放的片段：单词本身，或拆分后的第一个部分
     */
    public String getCurrentSegment() {
        // segmentIndex 1 yields null when splitting is off or there is no explain entry;
        // playCurrentWord then returns false.
        String word = getCurrentWord();
        String segment = null;

        if (segmentIndex == 0) {
            segment = word;
        } else if (segmentIndex == 1 && wordSplitEnabled) {
            String[] explain = DictionaryHolder.lookupExplain(word);
            if (explain != null && explain.length != 0) {
                segment = explain[0];
            }
        }
        return segment;
    }

    public void setPlayMode(PlayMode mode) {
        if (mode != getPlayMode()) {
            this.playMode = mode;
            notifyPlayModeChanged(mode);
        }
    }
    public void setRepeatCount(int count) {
        repeatCount = count;
    }
    /**
     * scheduleNextPlayback sets the playing state before reading this, so every scheduled play
     * waits the full interval.
     */
    public long getPlayDelay() {
        return isPlaying() ? interval : 0;
    }
    public boolean isSorted() {
        return sorted;
    }
    public PlayMode getPlayMode() {
        return playMode;
    }
    public int getPlayingIndex() {
        return playingIndex;
    }

    /**
     * 是否还有下一个单词可播放
     */
    public boolean hasNext() {
        // LOOP has a next word whenever the list is non-empty. LIST has one only before the last
        // index: with 4 words, index 2 gives true and index 3 gives false.
        return getNoteBookSize() > 0 &&
                (PlayMode.LIST != getPlayMode() || (playingIndex + 1 < getNoteBookSize()));
    }

    public boolean isPlaying() {
        return playState == STATE_PLAYING;
    }
    public boolean isStopped() {
        return playState == STATE_STOPPED;
    }
    public boolean isPaused() {
        return playState == STATE_PAUSED;
    }

    /**
     * The state changes first so that onCompletion and VoiceFetchTask see it and stop; playback
     * resumes through scheduleNextPlayback.
     */
    public void pausePlayback() {
        setPlayState(STATE_PAUSED);

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** callback on the end of media playback. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (isStopped() || isPaused()) {
            return;
        }
        // Trace with splitting on and repeatCount 2. After the word, segmentIndex becomes 1 and
        // the split part plays. After that, it wraps to 0 and repeatCounter becomes 1, so the word
        // replays. After its split part, repeatCounter becomes 2 and advance runs. With splitting
        // off, the modulo of 1 keeps segmentIndex at 0.
        segmentIndex = (segmentIndex + 1) % segmentModulo;
        if (wordSplitEnabled && segmentIndex == 1
                && hasSplittableWords(getCurrentWord())) {
            scheduleNextPlayback();
        } else if (++repeatCounter < repeatCount) {
            segmentIndex = 0;
            scheduleNextPlayback();
        } else {
            advance();
        }
    }

    private Runnable playbackRunnable = new Runnable() {
        @Override
        public void run() {
            // A failed play advances, so unplayable words are skipped instead of stalling the
            // loop.
            if (!playCurrentWord()) {
                advance();
            }
        }
    };

    /**
     * Schedule the playback of the current segment after the play delay
     */
    public void scheduleNextPlayback() {
        // Also starts or resumes playback. Clearing the queue first keeps at most one pending run.
        setPlayState(STATE_PLAYING);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(playbackRunnable, getPlayDelay());
    }

    /**
     * move to the next word, or stop at the end of the list
     */
    public void advance() {
        // In LOOP mode this stops only when the notebook is empty; in LIST mode it also stops
        // after the last word.
        segmentIndex = 0;
        repeatCounter = 0;

        if (!hasNext()) {
            stopPlayback();
        } else {
            moveToNextIndex();
            scheduleNextPlayback();
        }
    }
}
