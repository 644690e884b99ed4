package com.bradedex.zzplay.ui.widget.videoplayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.bradedex.zzplay.R;

/**
 * The video player the layouts place: ZZVideoControlView's controls over ZZVideoView's playback,
 * with nothing extra to do around full-screen changes.
 */
public class ZZBaseVideoPlayer extends ZZVideoControlView {

    public ZZBaseVideoPlayer(Context context) {
        super(context);
    }

    public ZZBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZZBaseVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void beforeEnterFullscreen() {
    }

    @Override
    public void beforeExitFullscreen() {
    }

    /**
     * Starts preparing the path given to setVideoPath without playing it, so a later startPlayback
     * finds it loaded.
     */
    public void openVideo() {
        if (!TextUtils.isEmpty(videoPath) && !videoPath.equals(getVideoViewPath())) {
            openVideo(videoPath);
        }
    }

    /** Puts the control bar on screen, for a player that opens in the middle of a video. */
    public void prepareControls() {
        if (findViewById(R.id.zz_video_bottom_group).getVisibility() != View.VISIBLE) {
            toggleControls();
        }
    }
}
