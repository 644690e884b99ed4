/*
 * Plays audio, whole or as a millisecond segment, from a local file or from a URL first downloaded
 * to a cache path, using one MediaPlayer owned by a lazily created singleton. Each request stores
 * currentPath, voiceCode and the segment bounds, and startCurrent then chooses segment or
 * whole-file playback from those bounds. Download callbacks compare the task's tag-1 code and path
 * with the current request before playing. State changes go out on the EventBus as PlayProgress,
 * PauseCodeEvent and StopCodeEvent carrying the voice code, and stopPlayback tears down handler
 * callbacks, timer and player.
 */
package com.bradedex.player.tool;

import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.zzplay.ui.event.EventModels;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadList;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import de.greenrobot.event.EventBus;

import app.network.AppHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VoicePlayer {
    /**
     * playResolved uses this code for all segment requests, and it is the only code for which
     * getSegmentDuration and getSegmentPosition report segment-relative values.
     */
    private static final int SEGMENT_CODE = 0;
    private static final int WHOLE_CODE = 1;
    
    private static final String DOWNLOAD_TAG = "VOICE_PLAYER_DOWNLOAD";
    
    protected MediaPlayer player = null;
    protected boolean paused = false;
    protected String currentPath = "";
    /**
     * Identifies the current request; playPath, playUrl and reset use -1. Every posted event
     * carries it so listeners can tell which item a state belongs to.
     */
    protected int voiceCode = -1; //different time thread play code;
    
    /**
     * Created without an explicit Looper, so it is bound to the thread that builds the singleton;
     * completion work is posted here instead of running on the MediaPlayer or Timer thread.
     */
    Handler handler = new Handler();
    /**
     * Reads voiceCode when it runs, not when it is posted, so the StopCodeEvent carries whatever
     * code is current at that moment.
     */
    private Runnable completionTask = new Runnable() {
        public void run() {
            stopPlayback();
            EventBus.getDefault().post(new EventModels.StopCodeEvent(voiceCode));
        }
    };
    
    /**
     * Exists only during segment playback; it polls to stop at segmentEnd because MediaPlayer
     * alone would play to the end of the file.
     */
    Timer progressTimer = null;
    /**
     * Bounds in milliseconds; segmentEnd > segmentStart selects segment mode, while both 0 means
     * the whole file.
     */
    private int segmentStart = 0, segmentEnd = 0;
    
    /**
     * One listener is shared by every download, with tag 0 set to DOWNLOAD_TAG and tag 1 to the
     * voice code. Each callback drops the event when the code or the path differs from the current
     * request, so a superseded download neither plays nor reports.
     */
    private FileDownloadListener downloadListener = new FileDownloadListener() {
        
        @Override
        protected void pending( BaseDownloadTask task, int soFarBytes, int totalBytes ) {
        }
        
        @Override
        protected void paused( BaseDownloadTask task, int soFarBytes, int totalBytes ) {
            // A paused download for the current request is reported to listeners as a paused
            // voice.
            final int _voiceCode = (int) task.getTag(1);
            if (VoicePlayer.this.voiceCode != _voiceCode) {
                return;
            }
            
            if (!VoicePlayer.this.currentPath.equals(task.getPath())) {
                return;
            }
            
            final int _voiceCodeFinal = _voiceCode;
            EventBus.getDefault().post(new EventModels.PauseCodeEvent(_voiceCodeFinal));
        }
        
        @Override
        protected void warn( BaseDownloadTask task ) {
        }
        
        @Override
        protected void error( BaseDownloadTask task, Throwable e ) {
            // A failed download for the current request also appears to listeners as a pause, not
            // as a separate error event.
            final int _voiceCode = (int) task.getTag(1);
            if (VoicePlayer.this.voiceCode != _voiceCode) {
                return;
            }
            
            if (!VoicePlayer.this.currentPath.equals(task.getPath())) {
                return;
            }
            
            final int _voiceCodeFinal = _voiceCode;
            EventBus.getDefault().post(new EventModels.PauseCodeEvent(_voiceCodeFinal));
        }
        
        @Override
        protected void completed( BaseDownloadTask task ) {
            final int _voiceCode = (int) task.getTag(1);
            final String _tag = (String) task.getTag(0);
            if (VoicePlayer.this.voiceCode != _voiceCode) {
                return;
            }
            
            if (!VoicePlayer.this.currentPath.equals(task.getPath())) {
                return;
            }
            
            final String localUrl = task.getPath();
            if (!TextUtils.isEmpty(localUrl)) {
                // The bounds are read at completion time, so they come from the latest
                // playUrlSegment or playUrlWithCode call, which also set currentPath to this
                // task's path.
                if ( segmentEnd > segmentStart ) {
                    playFileSegment( localUrl, segmentStart, segmentEnd, _voiceCode );
                }
                else {
                    playFile( localUrl, _voiceCode );
                }
            }
            else {
                EventBus.getDefault().post(new EventModels.PauseCodeEvent(_voiceCode));
            }
        }
        
        @Override
        protected void progress( BaseDownloadTask task, int soFarBytes, int totalBytes ) {
        }
    };

    
    private static VoicePlayer instance = null;
    private VoicePlayer() { 
        
    }
    
    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static VoicePlayer getInstance() {
        if(instance == null) {
            instance = new VoicePlayer();
        }
        
        return instance;
    }
    
    /**
     * Stops playback and drops the singleton; the next getInstance builds a new instance with
     * fresh state.
     */
    public static void release() {
        if(instance != null) {
            instance.stopPlayback();
            instance = null;
        }
    }
    
    /**
     * Queued completion posts are removed and the timer is cancelled before the player is released
     * and nulled, so no queued completion or later tick runs against the old player. The request
     * fields (path, code, bounds) are left untouched.
     */
    private void stopPlayback() {
        if ( handler != null ) {
            handler.removeCallbacksAndMessages(null);
        }
        
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }
    
    /**
     * Returns 0 unless the player is playing, so a paused clip reports 0. A SEGMENT_CODE segment
     * from 2000 to 5000 gives 3000; anything else gives the full duration.
     */
    public int getSegmentDuration() {
        if (player == null || !player.isPlaying()) {
            return 0;
        }

        if ( voiceCode == SEGMENT_CODE && segmentStart < segmentEnd ) {
            return segmentEnd - segmentStart;
        }

        return player.getDuration();
    }
    
    public int getSegmentPosition() {
        if (player == null || !player.isPlaying()) {
            return 0;
        }

        // Measured from segmentStart: at 3500 ms in the 2000–5000 segment this returns 1500.
        if ( voiceCode == SEGMENT_CODE && segmentStart < segmentEnd ) {
            return player.getCurrentPosition() - segmentStart;
        }

        return player.getCurrentPosition();
    }
    
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }
    
    public boolean isPlayingCode(int code) {
        return player != null && player.isPlaying() && voiceCode == code;
    }
    
    /**
     * Pauses only when the code matches and the player is actually playing; setting paused lets
     * the next playFile with the same code and path resume instead of restarting.
     */
    public void pause2(int code) {
        if (player != null && voiceCode == code) {
            if (player.isPlaying()) {
                player.pause();
                paused = true;
                
                EventBus.getDefault().post(new EventModels.PauseCodeEvent(code));
            }
        }
    }
    
    /**
     * Chooses the mode only from the stored bounds, so callers set segmentStart, segmentEnd and
     * currentPath before calling.
     */
    public void startCurrent() {
        if ( segmentEnd > segmentStart ) {
            startSegmentPlayback();
        }
        else {
            startLocalPlayback();
        }
    }
    // try to play this url
    public void playWithCode(String url, int code) {
        // Empty from and to make playResolved take a whole-clip branch.
        playResolved("", url, "", "", code);
    }

    /**
     * Unlike playResolved, this passes the caller's code through to segment playback. A cached
     * file plays at once; otherwise, with no network, a toast is shown and nothing plays.
     */
    public void playSegmentUrl(String url, String from, String to, int code) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
            return;
        }

        int segmentStart, segmentEnd;
        segmentStart = AppUtil.parseTimeMillis(from);
        segmentEnd = AppUtil.parseTimeMillis(to);

        File voiceFile = new File(PlayPresenter.getCachePath(url));
        if ( voiceFile.exists() ) {
            playFileSegment( voiceFile.getAbsolutePath(), segmentStart, segmentEnd, code );
        }
        else {
            if (!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                AppUtil.showToast("检测到当前无网络连接");
                return;
            }
            
            playUrlSegment( url, segmentStart, segmentEnd, code );
        }
    }
    
    /**
     * An explicit path takes precedence, then a cached copy of url, then a download. In every
     * branch segment requests use SEGMENT_CODE in place of code, while whole plays keep code.
     */
    public void playResolved(String path, String url, String from, String to, int code) {
        if (!TextUtils.isEmpty(path)) {
            if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
                playFile(path, code);
            } else {
                playFileSegment(path,
                        AppUtil.parseTimeMillis(from),
                        AppUtil.parseTimeMillis(to), SEGMENT_CODE);
            }
        } else if (!TextUtils.isEmpty(url)) {
            File voiceFile = new File( PlayPresenter.getCachePath(url) );
            if ( voiceFile.exists() ) {
                if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
                    playFile( voiceFile.getAbsolutePath(), code);
                } else {
                    playFileSegment( voiceFile.getAbsolutePath(),
                            AppUtil.parseTimeMillis(from),
                            AppUtil.parseTimeMillis(to), SEGMENT_CODE);
                }
            }
            else {
                // A null application context is treated like having no network.
                if (CiDaoApplication.getAppContext() == null || !AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                    AppUtil.showToast("检测到当前无网络连接");
                    return;
                }
                
                if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
                    playUrlWithCode(url, code);
                } else {
                    playUrlSegment(url,
                            AppUtil.parseTimeMillis(from),
                            AppUtil.parseTimeMillis(to), SEGMENT_CODE);
                }
            }
        }
    }
    
    public void playPath(String path) {
        playFile(path, -1);
    }
    
    /**
     * The bounds are zeroed first so startCurrent chooses whole-file mode. Resume happens only
     * when the same player, code and path were left paused by pause2; otherwise playback restarts
     * from the beginning.
     */
    public void playFile(String path, int code) {
        segmentStart = 0;
        segmentEnd = 0;
        if ( player != null && voiceCode == code && paused && path.equals( currentPath ) ) {
            paused = false;
            // Any timer left over from a segment is cancelled before resuming.
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            
            player.start();

            // Reports the position where playback resumed, not 0.
            EventBus.getDefault().post(new EventModels.PlayProgress(voiceCode, player.getDuration(), player.getCurrentPosition()));
        } else {
            currentPath = path;
            voiceCode = code;
            paused = false;

            startCurrent();
        }
    }
    
    /**
     * There is no resume branch here: a segment request always restarts at its start, even after
     * pause2.
     */
    public void playFileSegment(String path, int from, int to, int code) {
        segmentStart = from;
        segmentEnd = to;
        currentPath = path;
        voiceCode = code;
        paused = false;

        startCurrent();
    }
    
    /**
     * prepare() runs synchronously, so the calling thread blocks until the file is ready. The
     * stream can be closed right after setDataSource because MediaPlayer keeps its own descriptor.
     */
    protected void startLocalPlayback() {
        if (TextUtils.isEmpty(currentPath)) {
            return;
        }
        
        // The previous player, timer and queued completion are torn down before a new player is
        // built.
        stopPlayback();
        player = new MediaPlayer();

        try {
            FileInputStream localFis = new FileInputStream(currentPath);
            
            try {
                player.reset();
                player.setDataSource(localFis.getFD());
            } finally {
                localFis.close();
            }
            player.prepare();
            player.setLooping(false);
            
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion( MediaPlayer mp ) {
                    // Completion is posted to the handler, not run here, so stopPlayback can still
                    // cancel it and the teardown runs on the handler's thread.
                    handler.post(completionTask);
                }
            });
            
            player.start();
            
            EventBus.getDefault().post(new EventModels.PlayProgress(voiceCode, player.getDuration(), player.getCurrentPosition()));
        } catch (FileNotFoundException e) {
            // A missing file releases the new player and reports a pause for the current code.
            e.printStackTrace();
            player.release();
            player = null;
            EventBus.getDefault().post(new EventModels.PauseCodeEvent(voiceCode));
        } catch (IOException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new EventModels.PauseCodeEvent(voiceCode));
        }
    }
    
    /**
     * Nothing plays until the seek to segmentStart completes; the seek-complete listener then
     * starts the player, posts the first progress and starts the polling timer.
     */
    protected void startSegmentPlayback() {
        if (TextUtils.isEmpty(currentPath)) {
            return;
        }
        
        if ( segmentEnd <= segmentStart ) {
            return;
        }
        
        stopPlayback();
        player = new MediaPlayer();

        try {
            FileInputStream localFis = new FileInputStream(currentPath);
            
            try {
                player.reset();
                player.setDataSource(localFis.getFD());
            } finally {
                localFis.close();
            }
            player.prepare();
            player.setLooping(false);
            
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion( MediaPlayer mp ) {
                    handler.post(completionTask);
                }
            });
            
            player.setOnSeekCompleteListener( new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete( final MediaPlayer mp ) {
                    player.start();
                    
                    
                    // Progress is relative to the segment: duration is segmentEnd - segmentStart
                    // and position is measured from segmentStart.
                    EventBus.getDefault().post(new EventModels.PlayProgress(voiceCode, segmentEnd - segmentStart, player.getCurrentPosition() - segmentStart));
                    
                    // begin check progress
                    if ( segmentEnd > segmentStart ) {
                        if ( progressTimer != null ) {
                            progressTimer.cancel();
                            progressTimer = null;
                        }
                        
                        progressTimer = new Timer();
                        // Runs on the Timer's own thread every 10 ms with no initial delay;
                        // reaching segmentEnd posts the stop to the handler's thread.
                        progressTimer.scheduleAtFixedRate( new TimerTask() {
                            @Override
                            public void run() {
                                // An exception from querying the player, for example after it was
                                // released meanwhile, is printed and that tick is skipped.
                                try {
	                                    if ( player.getCurrentPosition() >= segmentEnd ) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                // Stops only if this is still the player whose seek
                                                // started the timer, so a late tick from an older
                                                // segment cannot stop a newer playback.
                                                if ( player == mp ) {
                                                    completionTask.run();
                                                }
                                            }
                                        });
                                    }                                }
                                catch ( Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 0, 10 );
                    }
                }
            } );
            
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false makes MediaPlayer call the completion listener after an
                    // error, so playback ends through completionTask.
                    return false;
                }
            });
        
            // seekTo is asynchronous, and the seek-complete listener above starts playback.
            player.seekTo( segmentStart );
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
            player = null;
            EventBus.getDefault().post(new EventModels.PauseCodeEvent(voiceCode));
        }
    }
    
    public void playUrl(String url) {
        playUrlWithCode(url, -1);
    }
    
    /**
     * currentPath is set to the cache path before the download starts, so the listener's path
     * check matches only this url's task.
     */
    public void playUrlWithCode(String url, int code) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        segmentStart = 0;
        segmentEnd = 0;
        currentPath = PlayPresenter.getCachePath(url);
        voiceCode = code;

        downloadVoice( url, code );
    }
    
    public void playUrlSegment( String url, int segStart, int segEnd, int code ) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        segmentStart = segStart;
        segmentEnd = segEnd;
        currentPath = PlayPresenter.getCachePath(url);
        voiceCode = code;
        
        downloadVoice( url, code );
    }
    
    private void downloadVoice( String url, final int code ) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        
        // With a live task for the same url and path: if isIng(status) is false the task is paused
        // and a new one started. Otherwise our listener and tags are attached. With no task,
        // nothing starts when isIng(status) holds.
        byte status = FileDownloader.getImpl().getStatus(url, PlayPresenter.getCachePath(url));

        // look up an existing task for this url and path
        BaseDownloadTask.IRunningTask _targetTask = FileDownloadList.getImpl().get(FileDownloadUtils.generateId(url, PlayPresenter.getCachePath(url)));
        if (_targetTask != null && _targetTask.getOrigin() != null) {
            if (!FileDownloadStatus.isIng(status)) {
                _targetTask.getOrigin().pause();
                FileDownloader.getImpl().create(url)
                        .setPath(PlayPresenter.getCachePath(url))
                        .setListener(downloadListener)
                        .setTag(0, DOWNLOAD_TAG)
                        // voiceCode
                        .setTag(1, code)
                        .start();
            } else {
                // add new listener of this task
                if (!_targetTask.is(downloadListener)) {
                    // Attaches the shared listener and tags to a running task that does not yet
                    // have this listener, so its completion can start playback here.
                    _targetTask.getOrigin()
                            .setListener(downloadListener)
                            .setTag(0, DOWNLOAD_TAG)
                            .setTag(1, code);
                }
            }
        } else {
            if (!FileDownloadStatus.isIng(status)) {
                FileDownloader.getImpl().create(url)
                        .setPath(PlayPresenter.getCachePath(url))
                        .setListener(downloadListener)
                        .setTag(0, DOWNLOAD_TAG)
                        .setTag(1, code)
                        .start();
            }
        }
    }

    /**
     * Unlike stopPlayback, this also forgets the current code, path and pause flag; the segment
     * bounds are kept.
     */
    public void reset() {
        stopPlayback();
        voiceCode = -1;
        currentPath = "";
        paused = false;
    }
}
