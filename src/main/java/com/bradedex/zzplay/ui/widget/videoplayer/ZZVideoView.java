package com.bradedex.zzplay.ui.widget.videoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.bradedex.zzplay.R;

import java.io.IOException;

/**
 * The playing half of the video player: inflates the player layout, shows the picture in a
 * TextureView inside zz_video_view_container, and drives one MediaPlayer for the current path. The
 * MediaPlayer's events go to one MediaPlayerListener, which is the control view on top of this.
 */
public abstract class ZZVideoView extends RelativeLayout implements TextureView.SurfaceTextureListener {

    /** The MediaPlayer events a player's controls react to. */
    public interface MediaPlayerListener {
        void onBufferUpdate(int percent);

        void onError(int what, int extra);

        void onInfo(int what, int extra);

        void onPlaybackEnded();

        void onPrepared();

        void onSeekComplete();
    }

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String videoViewPath;
    private boolean prepared;
    private int bufferPercent;
    /** A seek asked for before the source was prepared; -1 for none. */
    private int pendingSeek = -1;
    private MediaPlayerListener mediaPlayerListener;

    public ZZVideoView(Context context) {
        super(context);
        initPlayerView(context);
    }

    public ZZVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayerView(context);
    }

    public ZZVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPlayerView(context);
    }

    @RequiresApi(api = 21)
    public ZZVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPlayerView(context);
    }

    private void initPlayerView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.zz_video_control_view, this, true);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        ViewGroup container = findViewById(R.id.zz_video_view_container);
        container.addView(textureView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMediaPlayerListener(MediaPlayerListener listener) {
        mediaPlayerListener = listener;
    }

    /** Loads a new source; it prepares in the background and reports onPrepared. */
    public void setVideoPath(String path) {
        openVideo(path);
    }

    /** The path the MediaPlayer holds, or null before any load and after release. */
    public String getVideoViewPath() {
        return videoViewPath;
    }

    protected void openVideo(String path) {
        // A seek asked for before this load is meant for the source being loaded.
        int seekOnPrepare = pendingSeek;
        release();
        pendingSeek = seekOnPrepare;
        videoViewPath = path;
        bufferPercent = path != null && path.startsWith("http") ? 0 : 100;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeek >= 0) {
                    mp.seekTo(pendingSeek);
                    pendingSeek = -1;
                }
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onPrepared();
                }
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercent = percent;
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onBufferUpdate(percent);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onPlaybackEnded();
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onSeekComplete();
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onInfo(what, extra);
                }
                return true;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onError(what, extra);
                }
                return true;
            }
        });
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            if (mediaPlayerListener != null) {
                mediaPlayerListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    /** Starts or resumes once the source is prepared; before that onPrepared is the place to start. */
    public void startVideo() {
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * Holds the picture still, for a pause or while a seek or buffering is pending, so the progress
     * does not run on meanwhile.
     */
    public void stopProgressUpdateForSeek() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** Progress is only worth showing while the source actually plays. */
    public boolean startProgressUpdateAllowed() {
        return isPlaying();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    /** Before the source is prepared the position is kept and applied once it is. */
    public void seekVideoTo(int position) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(position);
        } else {
            pendingSeek = position;
        }
    }

    public int getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getBufferPercentage() {
        return bufferPercent;
    }

    /** Frees the MediaPlayer; a later start loads the path again. */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        pendingSeek = -1;
        videoViewPath = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
