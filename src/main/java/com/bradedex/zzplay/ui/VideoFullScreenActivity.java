/*
 * Plays a video full screen, continuing from the path, position, duration and playing state passed
 * in intent extras. onCreate opens the video, starts it and seeks to the position; if it was
 * paused, it pauses and redraws the progress. Leaving with back or the fullscreen button calls
 * publishResult, which returns the player's current state to the caller under result code 1000.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.ui.widget.videoplayer.ZZBaseVideoPlayer;
import com.bradedex.zzplay.ui.widget.videoplayer.ZZVideoControlView;

public class VideoFullScreenActivity extends AppCompatActivity {

    private int duration;
    private boolean isPlaying;
    private int position;
    private String videoPath;
    private ZZBaseVideoPlayer player;

    /**
     * Reads the live values from the player, not the fields copied in onCreate, so the caller
     * resumes from where playback ended here.
     */
    private void publishResult() {
        Intent intent = new Intent();
        intent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_PATH", this.player.getVideoPath());
        intent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_POSITION", this.player.getCurrentPosition());
        intent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_IS_PLAYING", this.player.isPlaying());
        intent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_DURATION", this.player.getDuration());
        // The caller must check for code 1000, not RESULT_OK.
        setResult(1000, intent);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        publishResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_full_screen);
        this.videoPath = getIntent().getStringExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_PATH");
        this.position = getIntent().getIntExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_POSITION", 0);
        this.duration = getIntent().getIntExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_DURATION", 0);
        this.isPlaying = getIntent().getBooleanExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_IS_PLAYING", false);
        this.player = (ZZBaseVideoPlayer) findViewById(R.id.full_screen);
        this.player.setSupportFullscreen(true);
        this.player.setScrollControlEnable(true);
        this.player.setVideoPath(this.videoPath);
        this.player.openVideo();
        this.player.prepareControls();
        // Playback is started before seeking. A paused source is then paused, and the saved
        // position and duration are applied to the progress display.
        this.player.startPlayback();
        this.player.seekVideoTo(this.position);
        if (!this.isPlaying) {
            this.player.pausePlayback();
            this.player.updatePlaybackProgress(this.position, this.duration);
        }
        this.player.setListener(new ZZVideoControlView.FullscreenClickListener() {
            @Override
            public void onFullscreenClick() {
                VideoFullScreenActivity.this.publishResult();
                VideoFullScreenActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
