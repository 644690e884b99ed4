/*
 * Plays a word's stored voice clip through one MediaPlayer, either once or repeatedly with a
 * silent gap, and fetches the clip in the background when it is not stored yet. playOnce,
 * playWithNotify and playRepeat clear earlier state, set the mode flags and call playWord.
 * playWord either writes the clip bytes to a cache file for startPlayback or starts a
 * VoiceDownloader. The completion listener either drives the repeat loop or posts a ForgetMarker
 * event. The player and the word, path, repeat and download fields are shared by these calls, the
 * completion callback, delayed runnables and the downloader's onPostExecute.
 */
package app.network;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wraps MediaPlayer to play the short voice clip of a word, once or repeatedly.
 */
public class VoicePlayer {
    protected boolean notifyEnabled = true;
    protected MediaPlayer player = null;
    protected String currentWord = "";
    protected boolean downloading = false;
    protected boolean repeating = false;
    protected int silentMs;
    /**
     * playWord and playFromCache overwrite this cache file with each clip. playFile points the
     * field elsewhere, so both methods reset it before writing.
     */
    protected String filePath = AppHelper.getCacheDirPath() + "/voice.mp3";
    protected int repeatCount = 0;
    /**
     * Caps the number of plays in repeat mode; onPlaybackComplete applies the cap.
     */
    protected final int maxRepeat = 30;

    public VoicePlayer() {
        // Gap between repeats in milliseconds, read once here. setSilentMs changes it for gaps
        // scheduled afterwards.
        silentMs = AppSettings.getLoopInterval();
    }

    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public int getSilentMs() {
        return silentMs;
    }

    protected void onPlaybackComplete() {
        if (repeating) {
            ++repeatCount;
            // With maxRepeat at 30, the first completion sets repeatCount to 1 and schedules a
            // replay, and so on. The thirtieth completion sets it to 30 and ends the loop, after
            // 30 plays in all.
            if (repeatCount < maxRepeat) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // stopAndReset during the gap clears repeating and repeatCount. This check
                        // then drops the pending replay instead of restarting a stopped clip.
                        if (repeating && repeatCount != 0) {
                            startPlayback();
                        }
                    }
                }, silentMs);
            } else {
                repeatCount = 0;
                repeating = false;
            }
        } else {
            if (notifyEnabled) {
                EventModels.ForgetMarker forget = new EventModels.ForgetMarker();
                EventBus.getDefault().post(forget);
            }
        }
    }

    /**
     * Returns 1 when the clip was written and playback attempted, since startPlayback reports its
     * own failures. Returns 2 when a download was started, 3 when one is already running, and 0
     * otherwise. Write failures here post RegisterMarker.
     */
    protected int playWord(String word) {
        currentWord = word;
        byte[] soundBytes = StudyHolder.getNoteBook().GetVocData(word);
        if (soundBytes.length != 0) {
            try {
                try {
                    // The path is reset here because playFile may have left filePath pointing at
                    // another file.
                    filePath = AppHelper.getCacheDirPath() + "/voice.mp3";
                    final File vocTmpFile = new File(filePath);
                    vocTmpFile.createNewFile();
                    final FileOutputStream fos = new FileOutputStream(vocTmpFile.getPath());
                    try {
                        fos.write(soundBytes);
                    } finally {
                        fos.close();
                    }
                    boolean exist = new File(filePath).exists();
                    startPlayback();
                    return 1;
                } catch (IOException ie) {
                    ie.printStackTrace();
                    String message = ie.getMessage();
                    EventBus.getDefault().post(new EventModels.RegisterMarker());
                    return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new EventModels.RegisterMarker());
                    return 0;
                }
            } finally {
            }
        } else {
            if (AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext()) &&
                    StudyHolder.getNoteBook().VocDataExistInList(word)) {
                // Only one download runs at a time; onPostExecute clears this flag.
                if (downloading) {
                    return 3;
                }
                downloading = true;
                new VoiceDownloader().execute(word);
                return 2;
            }
            return 0;
        }
    }

    public int playRepeat(String word) {
        // stopAndReset clears repeating, so the flag must be set after this call.
        stopAndReset();
        repeating = true;
        repeatCount = 0;
        return playWord(word);
    }

    /**
     * Works like playWord but never starts a download and posts no event on failure. onPostExecute
     * uses it, so a clip that is still missing after being stored cannot start another download.
     */
    protected int playFromCache(String word) {
        currentWord = word;
        byte[] soundBytes = StudyHolder.getNoteBook().GetVocData(word);
        if (soundBytes.length != 0) {
            try {
                try {
                    filePath = AppHelper.getCacheDirPath() + "/voice.mp3";
                    final File vocTmpFile = new File(filePath);
                    vocTmpFile.createNewFile();
                    final FileOutputStream fos = new FileOutputStream(vocTmpFile.getPath());
                    try {
                        fos.write(soundBytes);
                    } finally {
                        fos.close();
                    }
                    boolean exist = new File(filePath).exists();
                    startPlayback();
                    return 1;
                } catch (IOException ie) {
                    ie.printStackTrace();
                    String message = ie.getMessage();
                    return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            } finally {
            }
        } else {
            AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext());
            return 0;
        }
    }

    public void playFile(String file) {
        currentWord = file;
        // startPlayback returns early when currentWord is empty, so the file path also serves as
        // the current word and lets playback go ahead.
        filePath = file;
        startPlayback();
    }

    protected void startPlayback() {
        if (TextUtils.isEmpty(currentWord)) {
            return;
        }
        // Each play uses a new MediaPlayer; the previous one is stopped and released first.
        releasePlayer();
        player = new MediaPlayer();
        try {
            FileInputStream fin = new FileInputStream(filePath);
            try {
                player.setDataSource(fin.getFD());
            } finally {
                // The descriptor may be closed once setDataSource returns, so the stream is closed
                // before prepare.
                fin.close();
            }
            player.prepare();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Releasing here leaves player null, so a later stopAndReset does not stop a
                    // finished player. The next repeat builds a new one in startPlayback.
                    releasePlayer();
                    onPlaybackComplete();
                }
            });
            player.start();
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            EventBus.getDefault().post(new EventModels.RegisterMarker());
        } catch (IOException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new EventModels.RegisterMarker());
        }
    }

    public int playOnce(String word) {
        stopAndReset();
        repeating = false;
        repeatCount = 0;
        notifyEnabled = true;
        return playWord(word);
    }

    public int playWithNotify(String word, boolean notify) {
        stopAndReset();
        repeating = false;
        repeatCount = 0;
        // When notify is false, a single play that completes posts no ForgetMarker.
        notifyEnabled = notify;
        return playWord(word);
    }

    public void setSilentMs(int silent_ms) {
        silentMs = silent_ms;
    }

    public void stopAndReset() {
        releasePlayer();
        repeating = false;
        // An empty currentWord also stops a pending replay in startPlayback and keeps a finished
        // download from playing automatically in onPostExecute.
        currentWord = "";
        repeatCount = 0;
    }

    private class VoiceDownloader extends AsyncTask<String, Void, String> {
        protected String word;
        /**
         * Temporary download path, separate from the outer filePath cache file.
         */
        protected String filePath;

        @Override
        protected void onPreExecute() {
            downloading = true;
        }

        @Override
        protected String doInBackground(String... word) {
            String w = word[0];
            final String voltPath = StudyHolder.getNoteBook().WordToHashPath(w);
            String link = "http://voice.example/basic/" + StudyHolder.getNoteBook().NoteType() + "/" +
                    voltPath + "v.mp3?tool=vp&display_id=" +
                    PresenterHolder.getPresenter().getDisplayUserId();
            String vname = "Quest voice of " + w;
            String path = AppHelper.createTempFilePath();
            this.word = w;
            // On failure, the error is logged and null is returned, so onPostExecute skips storing
            // the clip. On success, the word is returned and filePath holds the downloaded file.
            if (!FileTransfer.downloadFileSimple(link, path)) {
                this.filePath = null;
                Log.e("VoicePlayer",
                        ErrorMessages.getErrorMessage());
                w = null;
            } else {
                this.filePath = path;
            }
            return w;
        }

        @Override
        protected void onPostExecute(String word) {
            downloading = false;
            if (word != null) {
                String path = this.filePath;
                String error = "";
                // The downloaded file is stored in the notebook and then deleted, so playback
                // reads the clip back through playFromCache.
                boolean result = StudyHolder.getNoteBook().AddVoiceData(path, word);
                AppHelper.deleteFile(path);
                if (!result) {
                    error = "Fail to AddVoiceData: " + path + ", word " + word;
                }
                if (result) {
                    // Plays automatically only if the user is still on this word. The repeat and
                    // notify flags are still those set by the call that started the download.
                    if (currentWord.equals(word)) {
                        playFromCache(word);
                    }
                }
            }
        }
    }

}
