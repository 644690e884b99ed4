/*
 * Adds playback controls on top of ZZVideoView: a cover image, play and pause buttons, a seek bar
 * with time labels, a loading hint, and a gesture layer where a horizontal drag seeks and a
 * vertical drag sets the music stream volume. Taps, drags and seek-bar releases all lead into
 * paths that share the flags isPlaying, isPortrait and canSeek, and those flags decide which views
 * to show. A seek aimed past the buffered part is held with canSeek false until onBufferUpdate
 * sees enough buffer. Three Handlers drive timing: a 500 ms progress refresh, a 3 s auto-hide of
 * the controls and a 0.5 s hide of the hint panel.
 */
package com.bradedex.zzplay.ui.widget.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.zzplay.R;
import com.bradedex.player.tool.AppUtil;
import app.network.AppHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 视频控件
 *
 */
public abstract class ZZVideoControlView extends ZZVideoView implements View.OnClickListener,
        View.OnTouchListener, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, SeekBar.OnSeekBarChangeListener,
        ZZVideoView.MediaPlayerListener{

    /**
     * Handed to the player only when startPlayback runs; the overridden setVideoPath just records
     * it here and resets the seek bar.
     */
    protected String videoPath;
    // UI views.
    private ViewGroup playerContainer;
    private ViewGroup videoViewContainer;
    private ImageView coverImage;
    private ImageView playImage;
    private ImageView pauseImage;
    private ViewGroup bottomGroup;
    private ImageView fullscreenButton;
    private ViewGroup fullscreenView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ViewGroup progressGroup;
    private ProgressWheel progressWheel;
    private TextView progressHintText;
    private ImageView volumeSpeedIcon;
    private TextView volumeSpeedHintText;

    /**
     * True in the normal layout and false in fullscreen. isFullscreen returns its inverse, and
     * many show/hide branches and the '/' prefix on the total time depend on it.
     */
    private boolean isPortrait = true;

    /**
     * Requested play state. startPlayback sets it; pausePlayback and onPlaybackEnded clear it.
     * onPrepared, onInfo and onSeekComplete start the video only while it is true.
     */
    private boolean isPlaying = false;
    /**
     * False while a seek target lies beyond the buffered part. The target is then held as seek bar
     * progress, and onBufferUpdate performs the seek once buffering reaches it.
     */
    private boolean canSeek = true;

    private boolean progressChanged = false;
    private boolean scrollEnabled = true; // 是否允许滑动操作

    // 滑动事件处理相关变量
    private GestureDetector gestureDetector = null;
    private float downX; // 手指按下的X坐标
    private float downY; // 手指按下的Y坐标
    private float lastX; // 手指抬起的X坐标
    private float lastY; // 手指抬起的Y坐标
    /**
     * Drag-seek target in ms. -1 means the current gesture had no horizontal drag, so
     * handleTouchUp skips seeking.
     */
    private long seekPosition = -1;
    /**
     * Holds "no", "horizontal" or "vertical". It is fixed by the first onScroll call that picks an
     * axis and is reset to "no" in handleTouchUp.
     */
    private String scrollDirection = "no"; // 当前的滑动方向
    private int scrollAxisCount = 0; // 滑动坐标系轴的次数

    /**
     * Locale.US makes the decimal separator '.', which formatPercent splits on.
     */
    private DecimalFormat percentFormat = null; // 百分比格式

    // 调节音量的相关变量
    private int maxVolume;
    /**
     * Stream volume when the vertical drag began, or -1 before the first volume step of a gesture.
     * Drag offsets are added to this base, not to the live volume.
     */
    private int startVolume = -1;
    private View volumeSpeedGroup = null;
    private AudioManager audioManager = null;

    private VideoPlayStateListener playStateListener;
    /**
     * When set, the fullscreen button calls it instead of toggling fullscreen itself.
     */
    private FullscreenClickListener fullscreenListener;

    /**
     * Every constructor runs initViews after the superclass constructor, so the child views looked
     * up there by id must exist by then.
     */
    public ZZVideoControlView(Context context) {
        super(context);
        initViews(context);
    }

    public ZZVideoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ZZVideoControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @RequiresApi(api = 21)
    public ZZVideoControlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Caches the audio service and the music stream maximum, then binds the child views. It
     * registers this object as click, touch, seek bar and media player listener. It leaves the
     * widgets idle: cover and play button shown, bottom bar gone, seek bar invisible.
     */
    private void initViews(Context context) {
        percentFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        playerContainer = findViewById(R.id.zz_video_player_container);
        videoViewContainer = findViewById(R.id.zz_video_view_container);
        coverImage = findViewById(R.id.zz_video_cover_ImageView);
        playImage = findViewById(R.id.zz_video_play_ImageView);
        pauseImage = findViewById(R.id.zz_video_pause_ImageView);
        bottomGroup = findViewById(R.id.zz_video_bottom_group);
        fullscreenButton = findViewById(R.id.zz_video_fullscreen_Button);
        fullscreenView = findViewById(R.id.zz_video_fullscreen_view);
        seekBar = findViewById(R.id.zz_video_seek_bar);
        currentTimeText = findViewById(R.id.zz_video_current_time_TextView);
        totalTimeText = findViewById(R.id.zz_video_total_time_TextView);
        progressGroup = findViewById(R.id.zz_video_progress_group);
        progressWheel = findViewById(R.id.zz_video_progress_wheel);
        progressHintText = findViewById(R.id.zz_video_progress_hint_TextView);
        volumeSpeedIcon = findViewById(R.id.zz_video_volume_speed_ImageView);
        volumeSpeedHintText = findViewById(R.id.zz_video_volume_speed_hint_TextView);
        volumeSpeedGroup = (RelativeLayout)findViewById(R.id.zz_video_operation_volume_speed_group);

        // This object gets both gesture and double-tap callbacks, because GestureDetector also
        // registers a listener as its double-tap listener when it implements that interface.
        gestureDetector = new GestureDetector(context, this);

        coverImage.setVisibility(View.VISIBLE);
        coverImage.setBackground(new ColorDrawable(Color.TRANSPARENT));
        bottomGroup.setVisibility(View.GONE);

        playImage.setVisibility(View.VISIBLE);
        pauseImage.setVisibility(View.GONE);
        progressGroup.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the seek bar's space in the layout until playback first
        // shows it.
        seekBar.setVisibility(View.INVISIBLE);
        playImage.setOnClickListener(this);
        pauseImage.setOnClickListener(this);
        fullscreenView.setOnClickListener(this);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setOnSeekBarChangeListener(this);
        // Touches on the video area go to onTouch and from there to the gesture detector.
        videoViewContainer.setOnTouchListener(this);
        // Player events come back through onPrepared, onInfo, onBufferUpdate, onSeekComplete,
        // onError and onPlaybackEnded below.
        setMediaPlayerListener(this);

        /**
         * When the seek bar height is fractional, add a bottom margin
         * to the video view container.
         */
        adjustSeekBarLayout();
    }

    /**
     * Math.round is larger than the truncated value only when the fraction is 0.5 or more. A
     * height of 3.5 px gives 4 > 3 and applies the margin; 3.2 px gives 3 == 3 and leaves the
     * layout alone. The margin itself is rounded up with ceil.
     */
    private void adjustSeekBarLayout(){
        float seekBarHeight = getResources().getDimension(R.dimen.video_seek_bar_height);

        if(Math.round(seekBarHeight) > (int)seekBarHeight){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoViewContainer.getLayoutParams();
            layoutParams.bottomMargin = (int)Math.ceil(
                    getResources().getDimension(R.dimen.video_seek_bar_bottom_margin));
            videoViewContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Stores the path and zeroes both progress values without loading anything. The player gets
     * the path later in startPlayback, which compares it with the path already loaded.
     */
    @Override
    public void setVideoPath(String url){
        videoPath = url;

        if(seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
        }
    }

    /**
     * Use image file path.
     *
     * @param imageFilePath
     */
    public void setVideoCoverImage(String imageFilePath){
        if(coverImage == null)
            return;

        // A null or empty path hides the cover rather than showing a blank image.
        if(!TextUtils.isEmpty(imageFilePath)){
            coverImage.setVisibility(View.VISIBLE);
            Drawable d = Drawable.createFromPath(imageFilePath);
            coverImage.setImageDrawable(d);
        }
        else{
            coverImage.setVisibility(View.GONE);
        }
    }

    /**
     * A null drawable hides the cover; any other drawable is shown in it.
     */
    public void setVideoCoverImage(Drawable drawable){
        if(coverImage == null)
            return;

        if(drawable != null){
            coverImage.setVisibility(View.VISIBLE);
            coverImage.setImageDrawable(drawable);
        }
        else coverImage.setVisibility(View.GONE);
    }

    public boolean isFullscreen(){
        return !isPortrait;
    }

    /**
     * isPortrait is cleared before beforeEnterFullscreen and refreshTotalTime run, so both see the
     * fullscreen state; for example, the total time loses its '/' prefix. The margins saved here
     * are the ones exitFullscreen restores. setPortraitScreen calls this only when the state
     * really changes.
     */
    public void enterFullscreen(){
        isPortrait = false;
        beforeEnterFullscreen();

        // 把videoViewContainer置为横屏显示
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams)videoViewContainer.getLayoutParams();
        // 先保存videoViewContainer的margin值，退出全屏时恢复
        savedLeftMargin = layoutParams.leftMargin;
        savedTopMargin = layoutParams.topMargin;
        savedRightMargin = layoutParams.rightMargin;
        savedBottomMargin = layoutParams.bottomMargin;
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoViewContainer.setLayoutParams(layoutParams);

        // 设置右下角总时间显示
        RelativeLayout.LayoutParams totalTimeTextLayoutParams =
                (RelativeLayout.LayoutParams)totalTimeText.getLayoutParams();
        // Passing 0 removes the portrait RIGHT_OF rule before the text is anchored left of the
        // fullscreen button.
        totalTimeTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        totalTimeTextLayoutParams.addRule(RelativeLayout.LEFT_OF,
                R.id.zz_video_fullscreen_view);
        totalTimeTextLayoutParams.rightMargin =
                (int)getResources().getDimension(R.dimen.video_fullscreen_total_time_right_margin);
        totalTimeText.setLayoutParams(totalTimeTextLayoutParams);
        refreshTotalTime();

        // 设置进度条
        final RelativeLayout.LayoutParams seekBarParams =
                (RelativeLayout.LayoutParams)seekBar.getLayoutParams();
        seekBarParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                R.id.zz_video_view_container);
        seekBarParams.bottomMargin =
                (int)getResources().getDimension(R.dimen.video_fullscreen_seek_bar_bottom_margin);
        // The seek bar's side margins depend on the measured widths of the time texts and the
        // button, which are known only after layout, so they are set in a posted runnable. The
        // setLayoutParams call right after applies the bottom alignment at once.
        bottomGroup.post(new Runnable() {
            @Override
            public void run() {
                seekBarParams.leftMargin = currentTimeText.getWidth() +
                        (int)getResources().getDimension(R.dimen.video_current_time_left_margin) +
                        (int)getResources().getDimension(R.dimen.video_fullscreen_seek_bar_left_margin);
                seekBarParams.rightMargin = totalTimeText.getWidth() +
                        fullscreenButton.getWidth() +
                        (int)getResources().getDimension(R.dimen.video_fullscreen_seek_bar_right_margin) +
                        (int)getResources().getDimension(R.dimen.video_fullscreen_total_time_right_margin) +
                        (int)getResources().getDimension(
                                R.dimen.video_exit_fullscreen_btn_right_margin);
                seekBar.setLayoutParams(seekBarParams);
            }
        });
        seekBar.setLayoutParams(seekBarParams);
        // With the bottom bar hidden the thumb is made opaque again, because portrait mode may
        // have set its alpha to 0. mutate keeps the alpha change from reaching other users of the
        // same drawable.
        if(bottomGroup.getVisibility() == View.GONE){
            seekBar.getThumb().mutate().setAlpha(0xFF);
        }

        // 设置播放按钮图标
        RelativeLayout.LayoutParams playImageLayoutParams =
                (RelativeLayout.LayoutParams)playImage.getLayoutParams();
        playImageLayoutParams.width =
                (int)getResources().getDimension(R.dimen.video_fullscreen_play_btn_size);
        playImageLayoutParams.height =
                (int)getResources().getDimension(R.dimen.video_fullscreen_play_btn_size);
        playImage.setLayoutParams(playImageLayoutParams);

        RelativeLayout.LayoutParams pauseImageLayoutParams =
                (RelativeLayout.LayoutParams)pauseImage.getLayoutParams();
        pauseImageLayoutParams.width =
                (int)getResources().getDimension(R.dimen.video_fullscreen_play_btn_size);
        pauseImageLayoutParams.height =
                (int)getResources().getDimension(R.dimen.video_fullscreen_play_btn_size);
        pauseImage.setLayoutParams(pauseImageLayoutParams);

        // 设置退出全屏图标
        AppUtil.setViewBackground(getContext(), fullscreenButton,
                R.drawable.ic_zz_video_exit_fullscreen);
        RelativeLayout.LayoutParams exitFullscreenLayoutParams =
                (RelativeLayout.LayoutParams)fullscreenButton.getLayoutParams();
        exitFullscreenLayoutParams.width =
                (int)getResources().getDimension(R.dimen.video_exit_fullscreen_btn_size);
        exitFullscreenLayoutParams.height =
                (int)getResources().getDimension(R.dimen.video_exit_fullscreen_btn_size);
        exitFullscreenLayoutParams.rightMargin =
                (int)getResources().getDimension(R.dimen.video_exit_fullscreen_btn_right_margin);
        fullscreenButton.setLayoutParams(exitFullscreenLayoutParams);

        // 隐藏状态栏
        ((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 设置为横屏
        ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if(playStateListener != null)
            playStateListener.onEnterFullscreen();
    }

    public abstract void beforeEnterFullscreen();

    /**
     * Mirrors enterFullscreen. It restores the saved margins, puts the total time back right of
     * the current time with a '/' prefix, clears the seek bar's alignment and margins and restores
     * the portrait button sizes. Only then does it show the status bar and request portrait.
     */
    public void exitFullscreen(){
        isPortrait = true;
        beforeExitFullscreen();

        // 把videoViewContainer设置为竖屏显示
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams)videoViewContainer.getLayoutParams();
        // 恢复保存的margin值
        layoutParams.setMargins(savedLeftMargin, savedTopMargin, savedRightMargin, savedBottomMargin);
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoViewContainer.setLayoutParams(layoutParams);

        // 设置右下角总时间显示
        RelativeLayout.LayoutParams totalTimeTextLayoutParams =
                (RelativeLayout.LayoutParams)totalTimeText.getLayoutParams();
        totalTimeTextLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
        totalTimeTextLayoutParams.addRule(RelativeLayout.RIGHT_OF,
                R.id.zz_video_current_time_TextView);
        totalTimeText.setLayoutParams(totalTimeTextLayoutParams);
        refreshTotalTime();

        // 设置进度条
        RelativeLayout.LayoutParams seekBarParams =
                (RelativeLayout.LayoutParams)seekBar.getLayoutParams();
        // 0 removes the ALIGN_BOTTOM rule added when entering fullscreen.
        seekBarParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        seekBarParams.bottomMargin = 0;
        seekBarParams.topMargin = 0;
        seekBarParams.leftMargin = 0;
        seekBarParams.rightMargin = 0;
        seekBar.setLayoutParams(seekBarParams);
        seekBar.setVisibility(View.VISIBLE);
        // In portrait, a hidden bottom bar leaves a thin seek bar with no thumb; with the controls
        // visible the thumb is shown.
        if(bottomGroup.getVisibility() == View.GONE) {
            seekBar.getThumb().mutate().setAlpha(0);
        }
        else{
            seekBar.getThumb().mutate().setAlpha(0xFF);
        }

        // 设置播放按钮图标
        RelativeLayout.LayoutParams playImageLayoutParams =
                (RelativeLayout.LayoutParams)playImage.getLayoutParams();
        playImageLayoutParams.width =
                (int)getResources().getDimension(R.dimen.video_play_btn_size);
        playImageLayoutParams.height =
                (int)getResources().getDimension(R.dimen.video_play_btn_size);
        playImage.setLayoutParams(playImageLayoutParams);

        RelativeLayout.LayoutParams pauseImageLayoutParams =
                (RelativeLayout.LayoutParams)pauseImage.getLayoutParams();
        pauseImageLayoutParams.width =
                (int)getResources().getDimension(R.dimen.video_play_btn_size);
        pauseImageLayoutParams.height =
                (int)getResources().getDimension(R.dimen.video_play_btn_size);
        pauseImage.setLayoutParams(pauseImageLayoutParams);

        // 设置进入全屏图标
        AppUtil.setViewBackground(getContext(), fullscreenButton,
                R.drawable.ic_zz_video_enter_fullscreen);
        RelativeLayout.LayoutParams enterFullscreenLayoutParams =
                (RelativeLayout.LayoutParams)fullscreenButton.getLayoutParams();
        enterFullscreenLayoutParams.width =
                (int)getResources().getDimension(R.dimen.video_enter_fullscreen_btn_size);
        enterFullscreenLayoutParams.height =
                (int)getResources().getDimension(R.dimen.video_enter_fullscreen_btn_size);
        fullscreenButton.setLayoutParams(enterFullscreenLayoutParams);

        // 显示状态栏
        ((Activity)getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 设置为竖屏
        ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(playStateListener != null)
            playStateListener.onExitFullscreen();
    }

    public abstract void beforeExitFullscreen();

    /**
     * Does nothing when already in the requested state, so enterFullscreen cannot overwrite the
     * saved portrait margins with its own zeros.
     */
    public void setPortraitScreen(boolean isPortrait){
        if(this.isPortrait == isPortrait)
            return;

        if(isPortrait)
            exitFullscreen();
        else enterFullscreen();
    }

    /**
     * Removes all queued progress messages, then runs the normal pause path.
     */
    public void onHostPause(){
        progressHandler.stopUpdates();
        pausePlayback();
    }

    public void setVideoPlayStateListener(VideoPlayStateListener listener){
        playStateListener = listener;
    }

    /**
     * 暂停播放器。
     */
    public void pausePlayback(){
        stopProgressUpdateForSeek();
        // Cleared so that later prepared, buffering-end or seek-complete callbacks do not start
        // the video again.
        isPlaying = false;
        updateControlsVisibility();

        if(playStateListener != null)
            playStateListener.onPlayPaused();
    }

    /**
     * 开始播放。
     */
    public void startPlayback(){
        // With no path it only shows a toast; isPlaying and the listener are left untouched.
        if(TextUtils.isEmpty(videoPath)) {
            AppUtil.showToast("出错啦，无视频地址");
            return;
        }

        // Resumes when the player already holds this path; otherwise the superclass loads it.
        // onPrepared starts playback only while isPlaying is set, which happens a few lines below.
        if(videoPath.equals(getVideoViewPath())){
            // The path is not changed. Just play.
            startVideo();
        }
        else{
            // The path is changed. Call play method.
            super.setVideoPath(videoPath);
        }

        progressHandler.startUpdates();
        isPlaying = true;
        updateControlsVisibility();

        if(playStateListener != null)
            playStateListener.onPlayStarted();
    }

    /**
     * Call this method to start the process of updating progress to media controller.
     */
    public void startProgressUpdate(){
        progressHandler.startUpdates();
    }

    /**
     * Touches only the buttons, cover and seek bar, never the bottom bar. On the first call while
     * playing in portrait it hides the cover and shows a seek bar with no thumb; in fullscreen it
     * leaves the seek bar alone. When stopped it shows only the play button.
     */
    private void updateControlsVisibility(){
        if(isPlaying){
            playImage.setVisibility(View.GONE);
            pauseImage.setVisibility(View.GONE);
            if(isPortrait) {
                if(coverImage.getVisibility() == View.VISIBLE) {
                    coverImage.setVisibility(View.GONE);
                    seekBar.getThumb().mutate().setAlpha(0);
                }
                seekBar.setVisibility(View.VISIBLE);
            }
            else if(coverImage.getVisibility() == View.VISIBLE)
                    coverImage.setVisibility(View.GONE);
        }
        else{
            // Show play button
            playImage.setVisibility(View.VISIBLE);
            pauseImage.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the bottom bar. Hiding keeps the play button only when stopped. In portrait the seek
     * bar stays as a thin line with no thumb, or turns invisible while the cover is still up; in
     * fullscreen it is removed. Showing reveals the button that matches isPlaying and a seek bar
     * with its thumb.
     */
    public void toggleControls(){
        if(bottomGroup.getVisibility() == View.VISIBLE){
            // Only need hide bottom group
            if(isPlaying) {
                playImage.setVisibility(View.GONE);
            }
            else {
                playImage.setVisibility(View.VISIBLE);
            }
            pauseImage.setVisibility(View.GONE);
            if(isPortrait) {
                if(coverImage.getVisibility() == View.VISIBLE) {
                    seekBar.setVisibility(View.INVISIBLE);
                }
                else{
                    seekBar.setVisibility(View.VISIBLE);
                    seekBar.getThumb().mutate().setAlpha(0);
                }
            }
            else {
                seekBar.setVisibility(View.GONE);
            }
            bottomGroup.setVisibility(View.GONE);

            if(playStateListener != null)
                playStateListener.onControllerHidden();
        }
        else{
            // Need show bottom group
            if(isPlaying) {
                playImage.setVisibility(View.GONE);
                pauseImage.setVisibility(View.VISIBLE);
            }
            else {
                playImage.setVisibility(View.VISIBLE);
                pauseImage.setVisibility(View.GONE);
            }
            seekBar.setVisibility(View.VISIBLE);
            seekBar.getThumb().mutate().setAlpha(255);
            bottomGroup.setVisibility(View.VISIBLE);

            if(playStateListener != null)
                playStateListener.onControllerShown();
        }
    }

    private void refreshTotalTime(){
        String totalTimeStr;
        if(isPortrait)
            totalTimeStr = "/" + AppUtil.formatDuration(getDuration());
        else totalTimeStr = AppUtil.formatDuration(getDuration());
        totalTimeText.setText(totalTimeStr);
    }

    /**
     * The hint text changes only when the group is not already visible, so a second call during
     * loading keeps the first text.
     */
    private void showProgressHint(String hint){
        if(progressGroup.getVisibility() != View.VISIBLE) {
            progressHintText.setText(hint);
            progressGroup.setVisibility(View.VISIBLE);
        }
        playImage.setVisibility(View.GONE);
        pauseImage.setVisibility(View.GONE);
    }

    private void setCurrentTimeText(int position){
        String currentTimeStr = AppUtil.formatDuration(position);
        currentTimeText.setText(currentTimeStr);
    }

    private void setTotalTimeText(int duration){
        String totalTimeStr;
        if(isPortrait)
            totalTimeStr = "/" + AppUtil.formatDuration(duration);
        else totalTimeStr = AppUtil.formatDuration(duration);
        totalTimeText.setText(totalTimeStr);
    }

    /**
     * The play button comes back only when stopped; while playing the centre stays clear.
     */
    private void hideProgressGroup(){
        progressGroup.setVisibility(View.GONE);
        if(!isPlaying)
            playImage.setVisibility(View.VISIBLE);
    }

    /**
     * Lets a caller push a position from outside. For example, 45000 of 120000 ms gives 4500000 /
     * 120000.001 ≈ 37.5, which is truncated to progress 37. The added 0.001 keeps the divisor
     * non-zero when duration is 0.
     */
    public void updatePlaybackProgress(int currentPosition, int duration) {
        setCurrentTimeText(currentPosition);
        setTotalTimeText(duration);
        int progress = (int)(currentPosition * 100d/(duration + 0.001));
        seekBar.setProgress(progress);
    }

    /**
     * Built when the field is initialised; the no-argument Handler constructor binds it to the
     * Looper of the thread that creates the view.
     */
    private final ProgressHandler progressHandler = new ProgressHandler();

    // 根据当前位置更新播放进度
    private void refreshProgress(){
        // Skips the refresh while the superclass disallows updates or while the duration is still
        // 0, so an unprepared player does not move the seek bar.
        if(!startProgressUpdateAllowed())
            return;

        if(getDuration() == 0)
            return;

        setCurrentTimeText(getCurrentPosition());
        refreshTotalTime();
        // Same percentage formula as updatePlaybackProgress, using the player's own position and
        // duration.
        int progress = (int)(getCurrentPosition() * 100d/(getDuration() + 0.001));
        seekBar.setProgress(progress);
    }

    /**
     * A loop on message 0 that reschedules itself: each handled message refreshes once and posts
     * the next one 500 ms later. stopUpdates removes every queued 0 message, which breaks the
     * chain.
     */
    private final class ProgressHandler extends Handler{
        public void startUpdates(){
            sendEmptyMessage(0);
        }
        public void stopUpdates(){
            removeMessages(0);
        }
        @Override
        public void handleMessage(Message msg) {
            refreshProgress();
            sendEmptyMessageDelayed(0, 500);
        }
    }

    @Override
    public void onBufferUpdate(int percent) {
        // The buffer is stored as secondary progress. If a seek was held back and both the seek
        // bar and the player's buffer percentage now cover the target, the seek runs: duration
        // 200000 ms at progress 60 seeks to 200000 * 60 / 100 = 120000.
        seekBar.setSecondaryProgress(percent);
        if(!canSeek
                && seekBar.getProgress() < seekBar.getSecondaryProgress()
                && seekBar.getProgress() <= getBufferPercentage()){
            canSeek = true;
            int seekPosition = getDuration() * seekBar.getProgress()/100;
            seekVideoTo(seekPosition);
        }

        if(playStateListener != null)
            playStateListener.onBufferingUpdate(percent);
    }

    @Override
    public void onError(int what, int extra) {
        if(playStateListener != null)
            playStateListener.onPlayError(what, extra);
    }

    @Override
    public void onPrepared() {
        // Starts only when playback was requested, and hides the loading hint.
        if(isPlaying) {
            startVideo();
            hideProgressGroup();
        }
    }

    @Override
    public void onPlaybackEnded() {
        // Any pending auto-hide is cancelled, so the controls shown here stay up after the end of
        // playback.
        isPlaying = false;
        hideControlsHandler.removeMessages(HIDE_CONTROLS_WHAT);
        showControls();

        if(playStateListener != null)
            playStateListener.onPlayCompleted();
    }

    @Override
    public void onInfo(int what, int extra) {
        // Buffering start shows the loading hint and stops progress updates. Buffering end hides
        // the hint and resumes the player only when isPlaying is set.
        switch(what){
            case MediaPlayer.MEDIA_INFO_BUFFERING_START : {
                showProgressHint("加载中...");
                stopProgressUpdateForSeek();
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_END : {
                hideProgressGroup();
                if(isPlaying)
                    startVideo();
                break;
            }
        }
    }

    @Override
    public void onSeekComplete() {
        // Re-enables the seek bar and cancels the auto-hide, then restarts through the superclass
        // only while isPlaying is set.
        hideProgressGroup();
        seekBar.setEnabled(true);
        hideControlsHandler.removeMessages(HIDE_CONTROLS_WHAT);
        if(isPlaying)
            super.startVideo();
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Pausing from a button also shows the controls, while starting schedules them to hide after 3
     * s. Any earlier hide message is removed first, so at most one is pending.
     */
    private void onPlayPauseClick(){
        if(TextUtils.isEmpty(videoPath))
            return;

        if(isPlaying) {
            hideControlsHandler.removeMessages(HIDE_CONTROLS_WHAT);
            pausePlayback();
            showControls();
        }
        else{
            hideControlsHandler.removeMessages(HIDE_CONTROLS_WHAT);
            hideControlsHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_WHAT, HIDE_CONTROLS_DELAY);
            startPlayback();
        }
    }

    /**
     * Message code and 3000 ms delay for auto-hiding the controls. Only hideControlsHandler uses
     * them, so removeMessages there leaves the other handlers alone.
     */
    private final static int HIDE_CONTROLS_WHAT = 2;
    private final static int HIDE_CONTROLS_DELAY = 3000;
    private final Handler hideControlsHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hideControls();
        }
    };

    /**
     * Gives the same result as the hide branch of toggleControls, except that in portrait the seek
     * bar is always made visible, even while the cover is up.
     */
    private void hideControls(){
        bottomGroup.setVisibility(View.GONE);
        if(isPlaying){
            playImage.setVisibility(View.GONE);
        }
        else{
            playImage.setVisibility(View.VISIBLE);
        }
        pauseImage.setVisibility(View.GONE);
        if(isPortrait) {
            seekBar.setVisibility(View.VISIBLE);
            seekBar.getThumb().mutate().setAlpha(0);
        }
        else {
            seekBar.setVisibility(View.GONE);
        }

        if(playStateListener != null)
            playStateListener.onControllerHidden();
    }

    /**
     * Shows the bottom bar, the button that matches isPlaying, and a seek bar with an opaque
     * thumb.
     */
    private void showControls(){
        if(isPlaying) {
            playImage.setVisibility(View.GONE);
            pauseImage.setVisibility(View.VISIBLE);
        }
        else {
            playImage.setVisibility(View.VISIBLE);
            pauseImage.setVisibility(View.GONE);
        }
        bottomGroup.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        seekBar.getThumb().mutate().setAlpha(255);

        if(playStateListener != null)
            playStateListener.onControllerShown();
    }

    /**
     * Margins of videoViewContainer saved by enterFullscreen and restored by exitFullscreen; they
     * stay 0 until fullscreen is first entered.
     */
    private int savedLeftMargin = 0;
    private int savedTopMargin = 0;
    private int savedRightMargin = 0;
    private int savedBottomMargin = 0;

    /**
     * 核对时间的合法性，如果当前时间小于0或大于当前视频总时间都需要重置。
     *
     * @param position
     */
    private long clampSeekPosition(long position){
        // Clamps to [0, duration] and also writes the clamped time into the hint text. For
        // example, -5000 becomes 0, and 130000 with a duration of 120000 becomes 120000.
        if(position <= 0){
            position = 0;
            volumeSpeedHintText.setText(AppUtil.formatDuration(0L));
        }
        else if(position >= getDuration()){
            position = getDuration();
            volumeSpeedHintText.setText(AppUtil.formatDuration(getDuration()));
        }
        else{
            volumeSpeedHintText.setText(AppUtil.formatDuration(position));
        }

        return position;
    }

    /**
     * 根据滑动手势的X轴距离校正播放时间。
     *
     * @param currentX
     * @param distanceModifier
     */
    private void seekByScroll(float currentX, float distanceModifier){
        // Progress updates stay stopped until handleTouchUp restarts them, so the bar does not
        // jump during the drag. The base is the live position when no seek is held back, and
        // otherwise the held target read back from the seek bar.
        progressHandler.stopUpdates();
        long current = canSeek ? getCurrentPosition() :
                getDuration() * seekBar.getProgress()/100;

        volumeSpeedGroup.setVisibility(View.VISIBLE);
        // The drag fraction is scaled to 60 s. Dragging 270 px right on a 1080 px container gives
        // 0.25 and adds 15000 ms. The fraction is measured from the down point, so each call
        // recomputes the target instead of adding to the last one.
        current = current + (long)(distanceModifier * 60.0f * 1000.0f);
        // A negative distanceX means the finger moved right since the last callback, and that
        // picks icon mode 0.
        if(currentX < 0) {
            current = clampSeekPosition(current);
            setVolumeSpeedIcon(0);
        }
        else {
            current = clampSeekPosition(current);
            setVolumeSpeedIcon(1);
        }

        seekPosition = current;
    }

    /**
     * 根据滑动手势的Y轴距离校正音量。
     *
     * @param currentY
     * @param distanceModifier
     */
    private void adjustVolume(float currentY, float distanceModifier){
        // Record the start volume
        if(startVolume == -1){
            // Read once per gesture; handleTouchUp resets startVolume to -1.
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if(startVolume <= 0)
                startVolume = 0;
        }

        volumeSpeedGroup.setVisibility(View.VISIBLE);

        // The drag fraction is scaled to the full volume range and the result is clamped to [0,
        // maxVolume]. With maxVolume 15, a start of 5 and an upward drag of one third of the
        // height, volume becomes 10.
        int volume = startVolume + (int)(distanceModifier * maxVolume);
        if(volume > maxVolume)
            volume = maxVolume;
        else if(volume < 0)
            volume = 0;

        // Format and clamp volume hint percent
        String realModifier = percentFormat.format((float)volume/maxVolume);
        // For that example 10/15 formats as "0.67", which formatPercent turns into "  67%".
        String clamoedModifier = formatPercent(String.valueOf(realModifier));
        volumeSpeedHintText.setText(clamoedModifier);

        // The flag 0 asks for no system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                volume, 0);
        // A positive distanceY means the finger moved up since the last callback, which gives the
        // up icon; a negative one gives the down icon. Volume 0 always shows the mute icon.
        if(volume != 0 && currentY > 0){
            // Volume up
            setVolumeSpeedIcon(2);
        }
        else if(volume != 0 && currentY < 0){
            // Volume down
            setVolumeSpeedIcon(3);
        }
        else if(volume == 0){
            // Mute
            setVolumeSpeedIcon(4);
        }
    }

    /**
     * Modes 0 to 4 pick the fast-forward, rewind, volume-up, volume-down and mute icons; any other
     * value leaves the icon unchanged.
     */
    private void setVolumeSpeedIcon(int mode){
        switch (mode){
            case 0 : {
                volumeSpeedIcon.setImageResource(R.drawable.ic_fast_forward_white_48dp);
                break;
            }
            case 1 : {
                volumeSpeedIcon.setImageResource(R.drawable.ic_fast_rewind_white_48dp);
                break;
            }
            case 2 : {
                volumeSpeedIcon.setImageResource(R.drawable.ic_volume_up_white_48dp);
                break;
            }
            case 3 : {
                volumeSpeedIcon.setImageResource(R.drawable.ic_volume_down_white_48dp);
                break;
            }
            case 4 : {
                volumeSpeedIcon.setImageResource(R.drawable.ic_mute_white_48dp);
                break;
            }
            default : break;
        }
    }

    /*
    +----------------------------------------------------+
    | Control events callbacks
    +----------------------------------------------------+
    */
    @Override
    public void onClick(View view) {
        // The play and pause buttons share one handler that decides by isPlaying. The fullscreen
        // view calls fullscreenListener when one is set, and otherwise toggles by isPortrait.
        switch(view.getId()){
            case R.id.zz_video_play_ImageView : {
                onPlayPauseClick();
                break;
            }
            case R.id.zz_video_pause_ImageView : {
                onPlayPauseClick();
                break;
            }
            case R.id.zz_video_fullscreen_view : {
                if(fullscreenListener != null)
                    fullscreenListener.onFullscreenClick();
                else {
                    if (isPortrait)
                        enterFullscreen();
                    else
                        exitFullscreen();
                }
                break;
            }
            default : break;
        }
    }

    public void setListener(FullscreenClickListener listener){
        fullscreenListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Records the start point for the tap test in handleTouchUp. Returning true lets onTouch
        // consume ACTION_DOWN, so the rest of the gesture reaches this listener.
        downX = motionEvent.getX();
        downY = motionEvent.getY();

        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        // When scrolling is disabled it returns false and neither seeks nor changes the volume.
        if(!scrollEnabled)
            return false;

        // The axis is chosen on the first call whose distances differ and is kept for the whole
        // gesture. Equal distances leave it "no", and the next call tries again.
        if(scrollAxisCount == 0 && scrollDirection.equals("no")){
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                //只有当水平滑动的距离大于竖直滑动的距离时才响应水平滑动手势
                scrollDirection = "horizontal";
                scrollAxisCount++;
            } else if (Math.abs(distanceX) < Math.abs(distanceY)) {
                scrollDirection = "vertical";
                scrollAxisCount++;
            }
        }

        if(scrollDirection.equals("horizontal")){
            // Horizontal drags seek by the X offset from the down point as a fraction of the
            // container width. Vertical drags set the volume by the upward Y offset as a fraction
            // of its height.
            seekByScroll(distanceX, (moveEvent.getX() - downEvent.getX())/playerContainer.getWidth());
        }
        else if(scrollDirection.equals("vertical")){
            adjustVolume(distanceY, (downEvent.getY() - moveEvent.getY()) / playerContainer.getHeight());
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // If the detector does not consume the event, an ACTION_UP is taken as the end of a
        // gesture. That is the path after a scroll, because onFling returns false. A plain tap is
        // consumed by the detector and reaches handleTouchUp later through onSingleTapConfirmed.
        if (gestureDetector.onTouchEvent(motionEvent))
            return true;

        // 处理手势结束
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                onSingleTapConfirmed(motionEvent);
                break;
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        handleTouchUp(motionEvent);
        return true;
    }

    private void handleTouchUp(MotionEvent motionEvent){
        // A release within 5 px of the down point on both axes counts as a tap and toggles the
        // controls. After that all gesture state is reset and progress updates restart.
        lastX = motionEvent.getX();
        lastY = motionEvent.getY();
        if (Math.abs(downX - lastX) <= 5 & Math.abs(downY - lastY) <= 5) {
            toggleControls();
        }

        // Reset value
        downX = 0;
        lastX = 0;
        downY = 0;
        lastY = 0;
        progressHandler.startUpdates();
        startVolume = -1;
        scrollAxisCount = 0;
        scrollDirection = "no";

        // 滑动结束后，跳转到目标位置或等待缓冲
        if(seekPosition != -1){
            stopProgressUpdateForSeek();
            // Progress is the target as a percentage; 120000 of 200000 ms gives 60. If both the
            // seek bar's buffered value and the player's buffer percentage reach it, the seek runs
            // now. Otherwise canSeek is cleared, onBufferUpdate seeks later, and the user sees a
            // loading hint or a no-network toast.
            seekBar.setProgress((int)(seekPosition * 100f/(getDuration() + 0.001)));
            if(seekBar.getProgress() <= seekBar.getSecondaryProgress()
                    && seekBar.getProgress() <= getBufferPercentage()){
                canSeek = true;
                hideProgressGroup();
                seekVideoTo((int)seekPosition);
            }
            else {
                canSeek = false;
                if (!AppHelper.isNetworkAvailable(getContext()))
                    AppUtil.showToast("网络连接不可用");
                else showProgressHint("加载中...");
            }

            // Shows the target time at once, whether the seek ran or was held back.
            currentTimeText.setText(AppUtil.formatDuration(seekPosition));
        }
        // Cleared so that a later gesture without a horizontal drag does not seek again.
        seekPosition = -1;

        // Any earlier hide of the hint panel is replaced, and the panel goes away 500 ms after
        // release.
        if(volumeSpeedIcon.getVisibility() == View.VISIBLE){
            hideVolumeHandler.removeMessages(HIDE_VOLUME_WHAT);
            hideVolumeHandler.sendEmptyMessageDelayed(HIDE_VOLUME_WHAT,
                    HIDE_VOLUME_DELAY);
        }

        // The auto-hide restarts only while playing with the controls showing, so a paused player
        // keeps its controls.
        if(isPlaying && bottomGroup.getVisibility() == View.VISIBLE){
            hideControlsHandler.removeMessages(HIDE_CONTROLS_WHAT);
            hideControlsHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_WHAT,
                    HIDE_CONTROLS_DELAY);
        }
    }

    /**
     * Message code and 500 ms delay for hiding the volume/seek hint panel.
     */
    private final static int HIDE_VOLUME_WHAT = 1;
    private final static int HIDE_VOLUME_DELAY = 500;
    private final Handler hideVolumeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            volumeSpeedGroup.setVisibility(View.GONE);
        }
    };

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // Toggles playback like the buttons do, but unlike onPlayPauseClick it does not show the
        // controls on pause.
        togglePlayPause();

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return true;
    }

    private void togglePlayPause(){
        // Ignored while no path is set.
        if(TextUtils.isEmpty(videoPath))
            return;

        if(isPlaying) {
            hideControlsHandler.removeMessages(HIDE_CONTROLS_WHAT);
            pausePlayback();
        }
        else{
            hideControlsHandler.removeMessages(HIDE_CONTROLS_WHAT);
            hideControlsHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_WHAT, HIDE_CONTROLS_DELAY);
            startPlayback();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        progressChanged = false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Progress refresh and auto-hide stop while the user drags the thumb, so neither one moves
        // the bar or hides it during the drag.
        progressHandler.stopUpdates();
        hideControlsHandler.removeMessages(HIDE_CONTROLS_WHAT);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        progressHandler.startUpdates();
        hideControlsHandler.removeMessages(HIDE_CONTROLS_WHAT);
        if(isPlaying)
            hideControlsHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_WHAT, HIDE_CONTROLS_DELAY);
        // The target is duration times progress over 100; 90000 ms at progress 25 gives 22500. As
        // in handleTouchUp, the seek runs at once only inside the buffered range; otherwise
        // canSeek is cleared and onBufferUpdate seeks later.
        int seekPosition = getDuration() * seekBar.getProgress()/100;

        stopProgressUpdateForSeek();
        if(seekBar.getProgress() <= this.seekBar.getSecondaryProgress()
                && seekBar.getProgress() <= getBufferPercentage()){
            canSeek = true;
            hideProgressGroup();
            seekVideoTo(seekPosition);
        }
        else {
            canSeek = false;
            if (!AppHelper.isNetworkAvailable(getContext()))
                AppUtil.showToast("网络连接不可用");
            else showProgressHint("加载中...");
        }
        currentTimeText.setText(AppUtil.formatDuration(seekPosition));
    }

    /**
     * Turns off both drag-to-seek and drag-to-volume; taps and double taps still work.
     */
    public void setScrollControlEnable(boolean enable){
        scrollEnabled = enable;
    }

    /**
     * When registered through setListener, it replaces the built-in fullscreen toggle.
     */
    public interface FullscreenClickListener{
        void onFullscreenClick();
    }

    /**
     * Each callback fires from this class right after the matching state change: play start, pause
     * or end, buffering percent, player errors, controller shown or hidden, and fullscreen entered
     * or left.
     */
    public interface VideoPlayStateListener{
        /**
         * 视图开始播放了
         * 1. 点击播放按钮
         * 2. 双击屏幕
         */
        void onPlayStarted();

        void onPlayCompleted();

        /**
         * 视频暂停播放了
         */
        void onPlayPaused();

        void onBufferingUpdate(int percent);

        void onPlayError(int what, int extra);

        /**
         * 视频控制器的UI显示出来了。
         */
        void onControllerShown();

        /**
         * 视频控制器的UI隐藏了。
         */
        void onControllerHidden();

        /**
         * 视频切换到了全屏状态。
         */
        void onEnterFullscreen();

        /**
         * 视频切换到了竖屏状态。
         */
        void onExitFullscreen();
    }

    /**
     * Only changes the button's visibility; enterFullscreen and exitFullscreen can still be called
     * directly.
     */
    public void setSupportFullscreen(boolean supportFullscreen){
        if(fullscreenView != null) {
            if (supportFullscreen)
                fullscreenView.setVisibility(View.VISIBLE);
            else fullscreenView.setVisibility(View.GONE);
        }
    }

    /**
     * Expects the "0.00" output of percentFormat. "0.57" gives "  57%", "1.00" gives "100%" and
     * "0.00" gives "  00%".
     */
    private String formatPercent(String percent){
        String[] components = percent.split("\\.");

        if(components[0].equals("1"))
            return "100%";
        else if(components[0].equals("0") & components[1].equals("00"))
            return "  00%";
        else return "  " + components[1].concat("%");
    }
}
