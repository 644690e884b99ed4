/*
 * Plays one local audio file at a time through a single MediaPlayer, labelling each playback with
 * an integer code that is echoed in the PlayProgress, PauseCodeEvent and StopCodeEvent posts on
 * EventBus. Remote audio is first fetched by an AsyncTask into a voice cache file named by the MD5
 * hex of its URL, then handed to playWithCode. The fields player, currentFile, currentCode and
 * paused are shared by every path: pause sets paused, playWithCode resumes when code and file
 * match, and currentCode lets a finished download see whether a newer request has replaced it.
 */
package com.bradedex.player.tool;

import android.media.MediaPlayer;
import android.os.AsyncTask;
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

public class SimpleVoicePlayer {
    private static SimpleVoicePlayer instance = null;

    protected boolean paused = false;

    private SimpleVoicePlayer() {
    }

    /**
     * Each byte becomes two lowercase hex digits, and %02x formats a negative byte as its unsigned
     * value, so -1 gives ff and 10 gives 0a.
     */
    static String toHex(byte[] buffer) {
        StringBuffer strBuf = new StringBuffer();
        for (byte b : buffer) {
            strBuf.append(String.format("%02x", b));
        }
        return strBuf.toString();
    }
    /**
     * Returns the 32-character hex MD5 of the string's bytes in the platform default charset; MD5
     * is required on every Java platform, so the catch is not expected to run.
     */
    static String md5Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(str.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static SimpleVoicePlayer getInstance() {
        if(instance == null) {
            instance = new SimpleVoicePlayer();
        }

        return instance;
    }

    protected MediaPlayer player = null;
    protected String currentFile = "";
    protected int  currentCode = -1;

    /**
     * Stops, resets and releases the player and clears the field, so isPlaying and the resume
     * check in playWithCode see no player afterwards.
     */
    private void releasePlayer() {
        if(player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Uses the same MD5 name as getCachePath, so it removes exactly the file a download for this
     * URL would write.
     */
    public static void deleteCache(String voice_url) {
        String fileName = md5Hex(voice_url);
        File cacheFile  = new File(AppUtil.getVoiceCacheDir(), fileName);
        if(cacheFile.exists()) {
            cacheFile.delete();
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

    /**
     * Pauses only when this code owns a playing player; paused then lets a later playWithCode with
     * the same file and code resume at the current position instead of restarting.
     */
    public void pause(int voiceCode) {
        if(player != null && currentCode == voiceCode) {
            if(player.isPlaying()) {
                player.pause();
                paused = true;
                EventBus.getDefault().post(new EventModels.PauseCodeEvent(currentCode));
            }
        }
    }

    public void play(String playItem) {
        playWithCode(playItem, -1);
    }

    public void playWithCode(String playItem, int code) {
        // Resume needs an existing player, the same code, the paused flag and the same file.
        // Example: pause(7) then playWithCode(f, 7) continues, while playWithCode(g, 7) restarts
        // with g.
        if(player != null && currentCode == code) {
            boolean isPaused = paused;

            if(isPaused && playItem.equals(currentFile)) {
                paused = false;
                player.start();
                EventBus.getDefault().post(new EventModels.PlayProgress(currentCode, player.getDuration(), player.getCurrentPosition()));
                return;
            }
        }

        // Every other case records the new file and code and rebuilds the player.
        currentFile = playItem;
        currentCode = code;
        paused = false;
        startPlayback();
    }

    /**
     * An empty path returns before releasing, so the current sound keeps playing.
     * FileNotFoundException must precede IOException, its superclass; a missing file also drops
     * the unprepared player.
     */
    protected void startPlayback() {
        if(TextUtils.isEmpty(currentFile)){
            return;
        }

        releasePlayer();

        player = new MediaPlayer();
        try {
            // MediaPlayer allows the descriptor to be closed once setDataSource returns, so the
            // stream is closed in finally before prepare.
            FileInputStream fis = new FileInputStream(currentFile);
            try {
                player.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            player.prepare();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer pMediaPlayer) {
                    // currentCode is read when playback ends, so the stop event carries the code
                    // that is current at that moment.
                    releasePlayer();
                    EventBus.getDefault().post(new EventModels.StopCodeEvent(currentCode));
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

    public void downloadAndPlay(String voice_url) {
        downloadAndPlayWithCode(voice_url, -1);
    }

    /**
     * currentCode is set before the download starts, so onPostExecute can tell whether this
     * request is still the latest one.
     */
    public void downloadAndPlayWithCode(String voice_url, int code) {
        currentCode = code;

        SimpleDownloadTask task = new SimpleDownloadTask(currentCode, false);
        task.execute(voice_url);
    }

    public void downloadAndPlayWithEvent(String voice_url, int code, boolean postFinishEvent) {
        currentCode = code;

        SimpleDownloadTask task = new SimpleDownloadTask(currentCode, postFinishEvent);
        task.execute(voice_url);
    }

    /**
     * Setting the code to -1 makes pending tasks started with any other code skip playback; tasks
     * from downloadAndPlay use -1 and still play.
     */
    public void reset() {
        releasePlayer();
        currentCode = -1;
        paused = false;
    }

    /**
     * Downloads one URL to its cache path on a background thread, then on the main thread plays it
     * only if its code is still current.
     */
    private class SimpleDownloadTask extends AsyncTask<String, Void, Boolean> {
        protected int voiceCode;
        protected String path;
        protected boolean postFinishEvent = false;

        public SimpleDownloadTask(int voice_code, boolean _postFinishEvent) {
            voiceCode = voice_code;
            postFinishEvent = _postFinishEvent;
        }

        @Override
        protected Boolean doInBackground(String... s) {
            String voice_url = s[0];

            // This local shadows the field, which is set only once the outcome is known.
            String path = getCachePath(voice_url);

            if(FileTransfer.downloadFile(voice_url, path)) {
                this.path = path;
                return true;
            }

            // A failed download deletes whatever was written at the cache path and leaves path
            // null, so onPostExecute reports a pause.
            this.path = null;
            File cacheFile = new File(path);
            AppUtil.deleteFileIfExists(cacheFile);
            AppUtil.logDebug(ErrorMessages.getErrorMessage());

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            // Posted before the code check, so it fires even for a superseded request.
            if (postFinishEvent) {
                EventBus.getDefault().post(new EventModels.SuccessEvent(succ));
            }

            // Example: requests with codes 3 then 5; when the code-3 download ends, currentCode is
            // 5, so nothing plays.
            if(currentCode != voiceCode) {
                return;
            }

            if(!TextUtils.isEmpty(path)) {
                playWithCode(path, voiceCode);
            } else {
                EventBus.getDefault().post(new EventModels.PauseCodeEvent(voiceCode));
            }
        }
    }
}
