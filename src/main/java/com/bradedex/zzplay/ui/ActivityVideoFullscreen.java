package com.bradedex.zzplay.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.SettingsHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.play.module.Good;
import com.bradedex.play.module.HostManager;
import com.bradedex.play.module.ItemDetail;
import com.bradedex.zzplay.module.zzv.CacheListener;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.event.EventModels;

import app.network.AppHelper;
import app.network.ErrorMessages;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is its own listener for clicks, touches, player callbacks, gestures, seek-bar
 * changes and cache progress, so every callback shares the fields below and runs on the main
 * thread.
 */
public class ActivityVideoFullscreen extends AppCompatActivity implements View.OnClickListener, CacheListener, View
    .OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener, SeekBar.OnSeekBarChangeListener {

    ViewGroup progressGroup;
    ProgressWheel progressWheel;
    TextView progressText;
    private LinearLayout playOptionsGroup;
    private View dividerView;
    private RelativeLayout playNextLayout;
    private RelativeLayout playAgainLayout;
    Button chooseItemButton;
    ViewGroup playBarGroup;
    Button displayButton;
    private TextView volumeSpeedText;
    private ImageView volumeSpeedImage;
    /**
     * Overlay shared by the seek and volume gestures; it stays null until initViews, so the
     * overlay Handler must not fire before then.
     */
    private View volumeSpeedView = null;
    ViewGroup videoViewContainer;
    VideoView videoView;
    CoordinatorLayout hintContainer;
    SeekBar playSeekBar;
    TextView currentTimeText;
    TextView totalTimeText;
    private Good lessonGroup;
    /**
     * Set once the player reports prepared; setResultData then reads the live position from
     * videoView instead of falling back to startPosition.
     */
    private boolean prepared = false;
    private Snackbar snackBar;
    /**
     * touchDownX/Y are recorded in onDown and touchX/Y in handleTapUp; handleTapMovement compares
     * them with a 5 px tolerance, and all four are zeroed after every finger-up.
     */
    private float touchDownX, touchX;
    private float touchDownY, touchY;
    private boolean resumed = false;
    private GestureDetector gestureDetector = null;
    /**
     * Takes "no", "horizontal" or "vertical"; it is locked on the first scroll event of a gesture
     * and reset to "no" in handleTapUp.
     */
    private String gestureDirection = "no";
    private int scrollCount = 0;
    private AudioManager audioManager = null;
    /**
     * Top index of STREAM_MUSIC, read in initViews; adjustVolume scales drag fractions by it and
     * divides by it to get the shown percentage.
     */
    private int maxVolume;
    private DecimalFormat volumeFormat = null;
    /**
     * The -1 sentinel means no volume drag is in progress; the first vertical scroll captures the
     * stream volume here, so every later step is relative to the volume at gesture start and does
     * not compound.
     */
    private int startVolume = -1;
    /**
     * Millisecond target chosen while dragging horizontally; it is applied only when the finger
     * lifts, and -1 means no seek is pending.
     */
    private long seekTarget = -1;
    /**
     * Millisecond position from the Intent, used for the first seek after loading; loadItem resets
     * it to 0 so a newly chosen item starts from the beginning.
     */
    private int startPosition = 0;
    private int fullscreenDuration = 0;
    /**
     * Seek-bar primary and secondary percents handed over by the caller, so the bar shows the
     * right state before this player is prepared.
     */
    private int initialProgress = 0;
    private int initialSecondaryProgress = 0;
    /**
     * Set when playback finishes and cleared by any seek-bar progress change; while set,
     * onPrepared does not force the controls visible.
     */
    private boolean completed = false;
    /**
     * Captured in onPrepared; until then it is null and speed changes are skipped.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * False while a seek waits for cache data that is not there yet; startPlayback then only
     * records the intent to play, and onCacheAvailable turns it back on and issues the seek.
     */
    private boolean bufferReady = true;
    /**
     * Statistics id from settings; -1 makes savePlaybackState do nothing.
     */
    private int statId = -1;
    private String videoUrl;
    private int groupIndex;
    private int itemIndex;
    private Menu optionsMenu;
    /**
     * Intended play state rather than the player's real state: buffering pauses videoView without
     * clearing it, so buffering-end and seek-complete callbacks know whether to resume.
     */
    boolean playing = false;
    private VideoListPopup itemPopup;
    /**
     * Keeps at most one playback-error dialog open; the dialog's dismiss listener clears it again.
     */
    private boolean errorShowing = false;
    /**
     * URL last given to the VideoView; prepareAndPlay reloads only when videoUrl differs, so
     * emptying both fields forces a full reload.
     */
    String loadedUrl = "";
    private final ProgressUpdateHandler progressUpdater = new ProgressUpdateHandler();
    /**
     * Message 1 hides the gesture overlay; handleTapUp sends it 500 ms after a gesture that showed
     * the overlay.
     */
    private final Handler overlayHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            volumeSpeedView.setVisibility(View.GONE);
        }
    };
    /**
     * Message 2 auto-hides the action bar and play bar and closes the item popup; senders first
     * remove pending copies and use a 3000 ms delay, or 6000 ms while the popup is open or focus
     * is lost.
     */
    private final Handler controlsHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideControls();
            if(itemPopup != null && itemPopup.isShowing()) {
                itemPopup.dismiss();
            }
        }
    };
    /**
     * Despite its name, message 1 shows a snackbar whose action calls switchLine; scheduleHintHide
     * posts it 8000 ms after the loading progress appears, and cancelHintHide removes it and
     * dismisses the bar.
     */
    private final Handler hintHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(snackBar == null) {
                // The snackbar is built once with indefinite length and reused, so it stays up
                // until cancelHintHide dismisses it.
                snackBar = Snackbar.make(hintContainer, "\u7f51\u7edc\u592a\u5dee\uff1f\u6362\u6761\u7ebf\u8def\u8bd5\u8bd5", Snackbar
                    .LENGTH_INDEFINITE).setActionTextColor(getResources().getColor(R.color.zz_main_color)).setAction
                    ("\u5207\u6362\u7ebf\u8def", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchLine();
                        }
                    });
                snackBar.getView().setBackgroundColor(ContextCompat.getColor(ActivityVideoFullscreen.this, R
                    .color.snack_bar_background));
            }
            snackBar.show();
        }
    };

    private void showControls() {
        // The action bar is the toolbar installed in onCreate; a null here would throw, so this
        // must run after setSupportActionBar.
        getSupportActionBar().show();
        playBarGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Offers two actions in a list dialog; the choice is matched by its label text, so each case
     * string must stay identical to the one passed to items().
     */
    private void showOptionsDialog() {
        new MaterialDialog.Builder(ActivityVideoFullscreen.this)
            .items("\u89c6\u9891\u4fee\u590d", "\u5207\u6362\u7ebf\u8def")
            .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence charSequence) {
                    String title = charSequence.toString();
                    switch (title) {
                    case "\u5207\u6362\u7ebf\u8def":
                        switchLine();
                        break;
                    case "\u89c6\u9891\u4fee\u590d":
                        showFixDialog("\u89c6\u9891\u4fee\u590d", "\u5982\u679c\u4f60\u65e0\u6cd5\u64ad\u653e\u5f53\u524d\u89c6\u9891\uff0c\u4e14\u7f51\u7edc\u60c5\u51b5\u53c8\u8f83\u597d\uff0c\u53ef\u4ee5\u5c1d\u8bd5\u4fee\u590d\u89c6\u9891\uff0c\u4ee5\u6b63\u5e38\u89c2\u770b\u3002");
                        break;
                    }
                }
            }).show();
    }

    /**
     * The positive button deletes the cached video and reloads it through repairAndRetry, the
     * neutral button opens the contact dialog, and the negative button only closes.
     */
    private void showFixDialog(String title, String text) {
        new MaterialDialog.Builder(this).title(title)
            .content(text)
            .cancelable(true)
            .positiveText("\u5c1d\u8bd5\u4fee\u590d")
            .negativeText("\u53d6\u6d88")
            .neutralText("\u8054\u7cfb\u5ba2\u670d")
            .callback(
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        repairAndRetry();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        AppUtil.showContactDialog(ActivityVideoFullscreen.this, "VF");
                    }
                }).show();
    }

    private void updateNavButtons(){
        // The next-item button shows only when another item follows; with 5 items, index 3 shows
        // it and index 4 hides it together with its divider.
        if(itemIndex>=0 && itemIndex<lessonGroup.items.size()-1){
            playNextLayout.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }else{
            playNextLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }
        playOptionsGroup.setVisibility(View.VISIBLE);
    }

    private void showProgress(String text) {
        // Acts only when the progress view is hidden, so an already visible message keeps its text
        // and the 8 s hint timer is not restarted.
        if(progressGroup.getVisibility() != View.VISIBLE) {
            progressText.setText(text);
            progressGroup.setVisibility(View.VISIBLE);
            scheduleHintHide();
        }
    }
    private void showPlaybackError(int what, int extra) {
        // Ignores the what -38 with extra 0 pair, and any error while a dialog is already open.
        if( (what == -38 && extra == 0) || errorShowing) {
            return;
        }
        errorShowing = true;
        String videoErrorMessage;
        // MEDIA_ERROR_UNKNOWN with an I/O or Integer.MIN_VALUE extra gets the first message; every
        // other error gets the second, and both then get the two raw codes appended.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && (extra == MediaPlayer.MEDIA_ERROR_IO||extra == Integer.MIN_VALUE)) {
            videoErrorMessage = "\u53ef\u80fd\u662f\u60a8\u5f53\u4e0b\u7684\u7f51\u7edc\u73af\u5883\u53d7\u9650\uff0c\u60a8\u53ef\u4ee5\u5c1d\u8bd5\u5207\u6362\u7ebf\u8def\u65b9\u5f0f\u7684\u89e3\u51b3\u8be5\u9519\u8bef\u3002";
        } else {
            videoErrorMessage = "\u63d0\u793a\uff1a\u7b49\u5f85\u89c6\u9891\u7f13\u51b2\u5b8c\uff0c\u518d\u5207\u6362\u5176\u4ed6\u89c6\u9891\uff0c\u53ef\u4ee5\u907f\u514d\u5927\u90e8\u5206\u9519\u8bef\u3002";
        }
        videoErrorMessage += String.format("\u9519\u8bef\u4fe1\u606f %d, %d", what, extra);
        // The dialog cannot be cancelled by touching outside; the positive button leads to the
        // repair/line-switch options and the neutral one to the contact dialog.
        MaterialDialog dialog = new MaterialDialog.Builder(ActivityVideoFullscreen.this).title("\u65e0\u6cd5\u64ad\u653e\u89c6\u9891")
            .content(videoErrorMessage)
            .cancelable(false)
            .positiveText("\u5c1d\u8bd5\u89e3\u51b3")
            .negativeText("\u53d6\u6d88")
            .neutralText("\u8054\u7cfb\u5ba2\u670d")
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    showOptionsDialog();
                }
                @Override
                public void onNeutral(MaterialDialog dialog) {
                    AppUtil.showContactDialog(ActivityVideoFullscreen.this,"VF");
                }
            }).build();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                errorShowing = false;
            }
        });
        dialog.show();
    }

    private void showItemPopup() {
        // Built lazily with the indices current at first opening and reused afterwards; onDestroy
        // destroys it.
        if (itemPopup == null) {
            itemPopup = new VideoListPopup(this, chooseItemButton, groupIndex, itemIndex);
        }
        itemPopup.show();
        // While playing, the auto-hide is pushed back to 6 s so the open popup is not dismissed
        // too soon.
        if (playing) {
            controlsHideHandler.removeMessages(2);
            controlsHideHandler.sendEmptyMessageDelayed(2, 6000);
        }
        Analytics.getInstance().logEvent("ztk_show_video_list_fullscreen");
    }

    private void scheduleHintHide() {
        // Removes any pending hint before posting, so the snackbar appears 8 s after the latest
        // call rather than the first.
        hintHideHandler.removeMessages(1);
        hintHideHandler.sendEmptyMessageDelayed(1, 8000);
    }

    /**
     * Starts playback of videoUrl and always hides the end-of-video options.
     */
    private void prepareAndPlay() {
        hideOptionsGroup();
        // For a new URL it records it in loadedUrl, shows loading progress, sets the source, seeks
        // to startPosition and starts; for the same URL it only resumes, except on KitKat where
        // the source is set again, and elsewhere the stored speed is re-applied.
        if (!loadedUrl.equals(videoUrl)) {
            loadedUrl = videoUrl;
            showProgress(getResources().getString(R.string.progress_loading_text));
            setVideoSource(videoUrl);
            videoView.seekTo(startPosition);
            startPlayback();
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                setVideoSource(videoUrl);
            } else {
                applyPlaybackSpeed();
            }
            startPlayback();
        }
    }

    /**
     * playing becomes true even when bufferReady is false, so the seek-complete and buffering-end
     * callbacks start the video once the data arrives.
     */
    private void startPlayback() {
        if (bufferReady) {
            videoView.start();
        }
        playing = true;
        updatePlayButton();
    }
    /**
     * Initial load from onCreate: the progress is shown and the seek bar stays disabled until
     * onPrepared, and the player starts only when a stored URL exists for the item's "sd480"
     * resource.
     */
    private void loadVideoUrl() {
        showProgress(getResources().getString(R.string.progress_loading_text));
        playSeekBar.setEnabled(false);
        if (lessonGroup.items.get(itemIndex).resources.containsKey("sd480")) {
            int vdataId = lessonGroup.items.get(itemIndex).resources.get("sd480");
            // A vdata id of 0 counts as missing, the same rule getVdataId applies.
            if (vdataId == 0) {
                AppHelper.showMessageDialog("\u65e0\u6cd5\u83b7\u53d6 vdata_id", "", false, this);
                return;
            } else {
                String url = AppPreferences.getValidCachedVdataUrl(vdataId);
                if(!TextUtils.isEmpty(url)){
                    videoUrl = url;
                    // Both branches prepare the source; prepareAndPlay sets playing to true, so
                    // when the caller passed a paused state pausePlayback immediately restores it.
                    if(playing){
                        prepareAndPlay();
                    }else{
                        prepareAndPlay();
                        pausePlayback();
                    }
                }
            }
        } else {
            AppHelper.showMessageDialog("\u65e0\u6cd5\u83b7\u53d6 vdata_id for " + "sd480", "", false, this);
        }
    }

    private void cancelHintHide() {
        // Removes the pending snackbar message and dismisses a snackbar already shown.
        hintHideHandler.removeMessages(1);
        if(snackBar != null) {
            snackBar.dismiss();
        }
    }

    /**
     * Finds the views, sets up gestures, audio and listeners, and fills the seek bar and time
     * labels from the values read out of the Intent, so onCreate must read those values first.
     */
    private void initViews(){
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            updateTitle();
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        // Marks the activity as resumed, so the first onResume after creation does not apply the
        // pause position stored by an earlier session.
        resumed = true;
        volumeSpeedText = (TextView)findViewById(R.id.volume_speed_text);
        volumeSpeedView = findViewById(R.id.volume_speed_view);
        volumeSpeedImage = (ImageView)findViewById(R.id.volume_speed_image);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        gestureDetector = new GestureDetector(this, this);
        // US symbols keep the decimal separator a dot, which formatVolumePercent splits on.
        volumeFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        playBarGroup = (ViewGroup)findViewById(R.id.playBarGroup);
        hintContainer = (CoordinatorLayout)findViewById(R.id.hintContainer);
        progressGroup = (ViewGroup)findViewById(R.id.progressGroup);
        progressWheel = (ProgressWheel)findViewById(R.id.progress_wheel);
        progressText = (TextView)findViewById(R.id.progress_text);
        videoViewContainer = (ViewGroup)findViewById(R.id.videoViewContainer);
        videoView = (VideoView)findViewById(R.id.videoView);
        displayButton = (Button)findViewById(R.id.displayButton);
        playSeekBar = (SeekBar)findViewById(R.id.playStatSeekbar);
        currentTimeText = (TextView)findViewById(R.id.currentTimeTextView);
        totalTimeText = (TextView)findViewById(R.id.totalTimeTextView);

        chooseItemButton = (Button)findViewById(R.id.chooseVideoItemButton);
        playSeekBar.setProgress(initialProgress);
        playSeekBar.setSecondaryProgress(initialSecondaryProgress);

        // Until prepared, the times come from the caller: startPosition as current and
        // fullscreenDuration as total.
        currentTimeText.setText(AppUtil.formatDuration(startPosition));
        totalTimeText.setText("/" + AppUtil.formatDuration(fullscreenDuration));

        playOptionsGroup = (LinearLayout)findViewById(R.id.playOptionsGroup);
        playAgainLayout = (RelativeLayout)findViewById(R.id.playAgain);
        playNextLayout = (RelativeLayout)findViewById(R.id.playNext);
        dividerView = findViewById(R.id.divider_video);
        // The end-of-video options start hidden.
        playOptionsGroup.setVisibility(View.GONE);

        playAgainLayout.setOnClickListener(this);
        playNextLayout.setOnClickListener(this);
        displayButton.setOnClickListener(this);
        chooseItemButton.setOnClickListener(this);

        // Both the container and the video view forward touches, so gestures work over black bars
        // too.
        videoViewContainer.setOnTouchListener(this);
        videoView.setOnTouchListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        // Returning true marks the error handled, so VideoView shows no dialog of its own and does
        // not go on to the completion listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showPlaybackError(what, extra);
                return true;
            }
        });
        playSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Called every 500 ms by ProgressUpdateHandler; it does nothing while paused or before the
     * duration is known, so the labels and bar keep their last values.
     */
    private void updateProgress() {
        if (videoView.isPlaying() == false) {
            return;
        }
        if(videoView.getDuration()==0){
            return;
        }
        final String totalTimeS = "/" + AppUtil.formatDuration(videoView.getDuration());
        final String currentTimeS = AppUtil.formatDuration(videoView.getCurrentPosition());

        currentTimeText.setText(currentTimeS);
        totalTimeText.setText(totalTimeS);
        // The 0.001 added to the duration avoids division by zero, and the cast truncates: 30000
        // ms of 120000 ms gives 24.99999… and so progress 24.
        playSeekBar.setProgress((int)((double)videoView.getCurrentPosition()*100./
            ((double)videoView.getDuration()+0.001)));
    }

    /**
     * Marks playback as finished, then tries the next item; completed suppresses the forced
     * controls when the next item prepares.
     */
    private void onPlaybackCompleted() {
        completed = true;
        playNext();
    }

    private void showSpeedDialog() {
        // Labels and speeds are parallel arrays indexed by the dialog position; the current speed
        // is marked by exact float comparison with the stored rate, which matches because stored
        // rates come from this same array.
        String[] strings = new String[]{"0.5\u500d", "0.75\u500d", "\u6b63\u5e38", "1.25\u500d", "1.5\u500d", "2\u500d"};
        float[] floats = new float[]{0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
        ArrayList<String> participantList = new ArrayList<>();
        for (int i = 0; i < strings.length; i++) {
            if (currentSpeed() == floats[i]) {
                participantList.add(strings[i] + "\uff08\u5f53\u524d\uff09");
            } else {
                participantList.add(strings[i]);
            }
        }
        new MaterialDialog.Builder(ActivityVideoFullscreen.this).title("\u9009\u62e9\u64ad\u653e\u901f\u5ea6")
            .items(participantList)
            .cancelable(true)
            .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence charSequence) {
                    // Speed selection takes effect only on API 23 and up, where PlaybackParams
                    // exists; the rate is stored even before a player exists, and
                    // applyPlaybackSpeed picks it up later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        float playbackSpeed = floats[which];
                        AppPreferences.setPlaybackRate(playbackSpeed);
                        if(mediaPlayer != null) {
                            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
                            // The play flag and button are set to match the player once the new
                            // speed is applied.
                            playing = true;
                            updatePlayButton();
                        }
                    }
                }
            }).show();
    }
    private void switchLine() {
        // The host chooser receives the current item's stored URL, which may be empty when nothing
        // was stored yet.
        HostManager.showHostChooser(this, AppPreferences.getValidCachedVdataUrl(getVdataId(itemIndex)));
    }
    private void switchToItem(int item_index) {
        // Out-of-range indices and the current index are ignored, and the current video is paused
        // before the new one loads.
        if (item_index >= 0 && item_index < lessonGroup.items.size()) {
            if(item_index != itemIndex) {
                pausePlayback();
                loadItem(item_index);
            }
        }
    }
    /**
     * clearCachedVideo must run before clearVdataId, because it reads the stored URL to find the
     * files to delete; emptying videoUrl and loadedUrl makes the reload take the new-source path.
     */
    private void repairAndRetry(){
        clearCachedVideo();
        videoUrl = "";
        loadedUrl = "";
        clearVdataId();
        AppUtil.showToast("\u89c6\u9891\u4fee\u590d\u5b8c\u6210,\u6b63\u5728\u5c1d\u8bd5\u91cd\u65b0\u64ad\u653e");
        loadItem(itemIndex);
    }
    private void setItemIndex(int item_idx){
        // Posts the new index to other EventBus subscribers, then resets the time labels and title
        // for the new item.
        itemIndex = item_idx;
        EventBus.getDefault().post(new EventModels.ItemIndexA(item_idx));
        resetTimeDisplay();
        updateTitle();
    }
    /**
     * Switches to item_idx: a URL is used directly only when its download has finished, otherwise
     * ItemUrlLoader resolves it in the background.
     */
    private void loadItem(int item_idx){
        showProgress(getResources().getString(R.string.progress_loading_text));
        playSeekBar.setEnabled(false);
        int vdataId = getVdataId(item_idx);
        if(vdataId == -1){
            AppHelper.showMessageDialog("\u65e0\u6cd5\u83b7\u53d6 vdata_id", "", false,this);
            return;
        }
        String url = getCachedUrl(vdataId);
        // The new item plays from the start, and setResultData reports this position if the player
        // never prepares.
        startPosition = 0;
        if(TextUtils.isEmpty(url)){
            new ItemUrlLoader().execute(vdataId, item_idx);
        }else{
            videoUrl = url;
            prepareAndPlay();
            // On the cached path the index changes at once; on the loader path ItemUrlLoader
            // changes it only after the URL arrives.
            if(item_idx != itemIndex){
                setItemIndex(item_idx);
            }
        }
    }

    private void clearCachedVideo() {
        // Nothing is deleted when no URL is stored for the item.
        String cachedUrl = AppPreferences.getValidCachedVdataUrl(getVdataId(itemIndex));
        if(TextUtils.isEmpty(cachedUrl)) {
            return;
        }
        File file = DownloadCache.getFinalFile(cachedUrl);
        // A finished file is deleted on its own; otherwise the partial download and its size file
        // are removed.
        if(file != null && file.exists()) {
            AppUtil.deleteFileIfExists(file);
        }
        else {
            AppUtil.deleteFileIfExists(DownloadCache.getPartialFile(cachedUrl));
            AppUtil.deleteFileIfExists(DownloadCache.getSizeFile(cachedUrl));
        }
    }

    private void clearVdataId() {
        int vdata_id = getVdataId(itemIndex);
        String cachedUrl = AppPreferences.getValidCachedVdataUrl(vdata_id);
        if(!TextUtils.isEmpty(cachedUrl)) {
            // Stores an empty string, which getValidCachedVdataUrl callers treat as no stored URL,
            // so the next load fetches a fresh one.
            AppPreferences.setValidCachedVdataUrl(vdata_id, "");
        }
    }

    /**
     * Resolves a playable URL for the vdata id in args[0]: the stored URL if there is one,
     * otherwise a network fetch, and on success hands it to prepareAndPlay on the main thread.
     */
    public class VideoUrlLoader extends AsyncTask<Integer, String, Boolean> {
        private int vdataId = 0;
        private String resultUrl = null;

        @Override
        protected Boolean doInBackground(final Integer... args) {
            vdataId = args[0];

            String cachedUrl = AppPreferences.getValidCachedVdataUrl(vdataId);

            if (TextUtils.isEmpty(cachedUrl)) {
                // Without a network, error code 86 is recorded, which onPostExecute turns into the
                // offline message.
                if (!AppHelper.isNetworkAvailable(ActivityVideoFullscreen.this)) {
                    ErrorMessages.setError("No internet", 86);
                    return false;
                }
                String[] arg = new String[1];
                // The presenter writes the URL into arg[0] and returns whether the fetch worked.
                boolean result = PresenterHolder.getPresenter().fetchVideoUrl(vdataId, arg);

                // retry once on error code 2
                if(!result && ErrorMessages.getErrorCode() == 2) {
                    result = PresenterHolder.getPresenter().fetchVideoUrl(vdataId, arg);
                }
                // The fetched URL is passed through HostManager and stored for the id before
                // returning.
                resultUrl = HostManager.resolveUrl(arg[0]);
                AppPreferences.setValidCachedVdataUrl(vdataId, resultUrl);
                return result;
            } else {
                resultUrl = cachedUrl;
                return true;
            }
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            // Progress is hidden first, so every outcome below leaves the loading view closed.
            hideLoadingProgress();
            if (succ) {
                // A success with an empty URL still shows a dialog rather than trying to play.
                if (TextUtils.isEmpty(resultUrl)) {
                    AppHelper.showMessageDialog("\u65e0\u6cd5\u83b7\u53d6\u89c6\u9891\u5730\u5740", "",  false,
                        CiDaoApplication.getCurrentActivity());
                } else {
                    videoUrl = resultUrl;
                    prepareAndPlay();
                }
            } else {
                String result = ErrorMessages.getLocalizedError();
                int errorCode = ErrorMessages.getErrorCode();
                // Code 86 is the one set above when no network was available; other codes show the
                // generic message with details built from the code and text.
                if(errorCode == 86) {
                    AppHelper.showMessageDialog("\u89c6\u9891\u65e0\u7f13\u5b58\uff0c\u8bf7\u5148\u8054\u7f51", "", false, CiDaoApplication.getCurrentActivity());
                }
                else {
                    AppHelper.showMessageDialog("\u901a\u4fe1\u9519\u8bef\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5", AppUtil.buildErrorMessage(errorCode, result), false,
                        CiDaoApplication.getCurrentActivity());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // loadItem has usually shown the loading text already, and showProgress only acts on a
            // hidden view, so that text stays.
            showProgress(getResources().getString(R.string.progress_default_text));
        }
    }

    /**
     * Adds the target item index in args[1]; its own itemIndex field hides the activity's field,
     * which is reached through ActivityVideoFullscreen.this.
     */
    public class ItemUrlLoader extends VideoUrlLoader {
        private int itemIndex;

        @Override
        protected Boolean doInBackground(final Integer... args) {
            itemIndex = args[1];
            return super.doInBackground(args);
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            // The parent has already started playback; only a successful, non-empty result moves
            // the activity's current index to the loaded item.
            super.onPostExecute(succ);
            if(succ && !TextUtils.isEmpty(super.resultUrl)) {
                if(itemIndex != ActivityVideoFullscreen.this.itemIndex) {
                    setItemIndex(itemIndex);
                }
            }
        }
    }

    /**
     * A tap means the finger moved at most 5 px on both axes: down at (100,200) and up at
     * (103,198) toggles the controls, while a drag to (120,200) does nothing here.
     */
    private void handleTapMovement() {
        if(playBarGroup.getVisibility() == View.VISIBLE) {
            if(Math.abs(touchDownX-touchX)<=5&&Math.abs(touchDownY-touchY)<=5){
                hideControls();
                if(itemPopup!=null&&itemPopup.isShowing()) {
                    itemPopup.dismiss();
                }
            }
        } else if(playBarGroup.getVisibility() != View.VISIBLE && Math.abs(touchDownX-touchX)<=5&&Math.abs
            (touchDownY-touchY)<=5){
            showControls();
        }
    }

    private void exitWithResult(){
        // The result is set before finish, so the caller gets the current position and state.
        setResultData();
        finish();
    }

    private void updateTitle(){
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // The default title uses the settings name; when the group and item both have names,
            // the item name replaces it.
            String title = "\u8bfe\u5802\uff1a" + SettingsHolder.getSettings().getName();
            Good group =  SettingsHolder.getSettings().getLesson(groupIndex);
            ItemDetail item = group.items.get(itemIndex);

            if(!TextUtils.isEmpty(group.goodName) && !TextUtils.isEmpty(item.itemName)) {
                title = String.format("%s" ,item.itemName);
            }
            actionbar.setTitle(title);
        }
    }

    private void resetTimeDisplay() {
        // The item's listed duration is shown until onPrepared writes the real one.
        ItemDetail item = lessonGroup.items.get(itemIndex);
        currentTimeText.setText("00:00");
        totalTimeText.setText("/" + item.duration);
    }

    private void updatePlayButton() {
        if (playing) {
            AppUtil.setViewBackground(this, displayButton, R.drawable.ic_bar_video_pause_selector);
        } else {
            AppUtil.setViewBackground(this, displayButton, R.drawable.ic_bar_video_play_selector);
        }
    }

    private void updateChooserVisibility(){
        // The chooser is hidden when the group has no items list or only one item.
        ArrayList<ItemDetail> items = SettingsHolder.getSettings().getLesson(groupIndex).items;

        if(items != null && items.size() > 1) {
            chooseItemButton.setVisibility(View.VISIBLE);
        } else {
            chooseItemButton.setVisibility(View.GONE);
        }
    }

    private float currentSpeed() {
        return AppPreferences.getPlaybackRate();
    }

    /**
     * Turns the "0.00"-formatted fraction into a label: "1.00" gives "100%", "0.00" gives "  00%"
     * and "0.73" gives "  73%"; the two leading spaces pad the short form to the width of "100%".
     */
    private String formatVolumePercent(String volumePercent) {
        final String[] digitGroupArray = volumePercent.split("\\.");
        if (digitGroupArray[0].equals("1")) {
            return "100%";
        } else {
            if (digitGroupArray[0].equals("0") & digitGroupArray[1].equals("00")) {
                return "  00%";
            } else {
                return "  " + digitGroupArray[1].concat("%");
            }
        }
    }
    /**
     * Clamps to between 0 and the duration and writes the clamped time into the overlay; with a
     * 600000 ms video, 650000 becomes 600000 and -5000 becomes 0.
     */
    private long clampSeekPosition(long positionAfterScroll){
        if(positionAfterScroll <= 0) {
            positionAfterScroll = 0;
            volumeSpeedText.setText(AppUtil.formatDuration(positionAfterScroll));
        } else if(positionAfterScroll >= videoView.getDuration()) {
            positionAfterScroll = videoView.getDuration();
            volumeSpeedText.setText(AppUtil.formatDuration(videoView.getDuration()));
        } else {
            volumeSpeedText.setText(AppUtil.formatDuration(positionAfterScroll));
        }
        return positionAfterScroll;
    }
    /**
     * Returns -1 when the item has no "sd480" resource or its id is 0, so callers check one
     * sentinel.
     */
    private int getVdataId(int item_idx){
        if (lessonGroup.items.get(item_idx).resources.containsKey("sd480")) {
            int vdataId = lessonGroup.items.get(item_idx).resources.get("sd480");
            if (vdataId == 0) {
                return -1;
            } else {
                return vdataId;
            }
        } else {
            return -1;
        }
    }
    /**
     * Double-tap toggle: pausing cancels the auto-hide so the controls stay, and playing schedules
     * it for 3 s.
     */
    private void togglePlayback(){
        if (playing) {
            controlsHideHandler.removeMessages(2);
            pausePlayback();
        } else {
            controlsHideHandler.removeMessages(2);
            controlsHideHandler.sendEmptyMessageDelayed(2, 3000);
            prepareAndPlay();
        }
    }
    /**
     * Finishes a touch: handleTapMovement must run before the coordinates are zeroed, and the
     * progress updater stopped by seekByGesture is restarted.
     */
    private void handleTapUp(MotionEvent event){
        touchX = event.getX();
        touchY = event.getY();
        handleTapMovement();
        touchDownX = 0;
        touchX = 0;
        touchDownY = 0;
        touchY = 0;
        progressUpdater.start();
        startVolume = -1;
        scrollCount = 0;
        gestureDirection = "no";

        // A pending drag seek is committed here: the seek-bar percent is derived from the target,
        // so 90000 ms of 300000 ms gives 29, which then goes through the same cache gate as a
        // seek-bar drag.
        if (seekTarget != -1) {
            videoView.pause();
            int newPercent = (int)((double)seekTarget*100./(videoView.getDuration()+0.001));
            playSeekBar.setProgress(newPercent);

            // Seek at once if the whole file is cached, or if the target percent is within both the
            // proxy cache (secondary progress) and the player's own buffer.
            if (playSeekBar.getSecondaryProgress() >= 100 || (playSeekBar.getProgress() <= playSeekBar.getSecondaryProgress() && playSeekBar.getProgress() <= videoView.getBufferPercentage())) {
                // The target is covered by cached data, so the seek runs now, and onSeekComplete
                // resumes play when playing is set.
                bufferReady = true;
                hideLoadingProgress();
                videoView.seekTo((int) seekTarget);
            } else {
                // The target is beyond the cached data; onCacheAvailable seeks later once enough
                // is cached, and a toast replaces the progress when there is no network.
                bufferReady = false;
                if(!AppHelper.isNetworkAvailable(getApplicationContext())) {
                    AppUtil.showToast("\u7f51\u7edc\u8fde\u63a5\u8fde\u63a5\u4e0d\u53ef\u7528");
                } else {
                    showProgress(getResources().getString(R.string.progress_downloading_text));
                }
            }
            currentTimeText.setText(AppUtil.formatDuration(seekTarget));

            // Any seek short of the end hides the end-of-video options.
            if(playSeekBar.getProgress() < 100) {
                hideOptionsGroup();
            }
        }
        seekTarget = -1;
        // The overlay is hidden 500 ms after a gesture, so the final value stays readable briefly.
        if (volumeSpeedImage.getVisibility() == View.VISIBLE) {
            overlayHideHandler.removeMessages(1);
            overlayHideHandler.sendEmptyMessageDelayed(1, 500);
        }
        // Touching visible controls while playing pushes their auto-hide back to 3 s.
        if(playing && playBarGroup.getVisibility() == View.VISIBLE) {
            controlsHideHandler.removeMessages(2);
            controlsHideHandler.sendEmptyMessageDelayed(2, 3000);
        }
    }
    private void hideControls() {
        getSupportActionBar().hide();
        playBarGroup.setVisibility(View.GONE);
    }

    /**
     * Codes: 0 fast-forward, 1 rewind, 2 volume up, 3 volume down, 4 mute; other values leave the
     * image unchanged.
     */
    private void setVolumeIcon(int iconKind) {
        switch (iconKind) {
        case 0:
            volumeSpeedImage.setImageResource(R.drawable.ic_fast_forward_white_48dp);
            break;
        case 1:
            volumeSpeedImage.setImageResource(R.drawable.ic_fast_rewind_white_48dp);
            break;
        case 2:
            volumeSpeedImage.setImageResource(R.drawable.ic_volume_up_white_48dp);
            break;
        case 3:
            volumeSpeedImage.setImageResource(R.drawable.ic_volume_down_white_48dp);
            break;
        case 4:
            volumeSpeedImage.setImageResource(R.drawable.ic_mute_white_48dp);
            break;
        }
    }

    private void hideOptionsGroup(){
        playOptionsGroup.setVisibility(View.GONE);
    }
    private void hideLoadingProgress(){
        // Hiding the progress also cancels the pending line-switch snackbar, since loading has
        // ended.
        if(progressGroup.getVisibility() == View.VISIBLE) {
            progressGroup.setVisibility(View.GONE);
            cancelHintHide();
        }
    }
    /**
     * Returns the stored URL only when its download has finished; a partial or missing file gives
     * "", which sends loadItem to the network loader.
     */
    private String getCachedUrl(int vdata_id) {
        String cachedUrl = AppPreferences.getValidCachedVdataUrl(vdata_id);
        if(TextUtils.isEmpty(cachedUrl)) {
            return "";
        }
        File file = DownloadCache.getFinalFile(cachedUrl);
        if(file != null && file.exists()) {
            return cachedUrl;
        }
        return "";
    }

    /**
     * Previews a horizontal drag seek: the target is written to seekTarget and the overlay but is
     * not applied until handleTapUp.
     */
    private void seekByGesture(float distanceX,float percent) {
        // Polling is stopped so updateProgress does not overwrite the seek bar during the drag.
        progressUpdater.stop();
        long currPos;
        // While waiting for the cache, the player's position is stale, so the base position comes
        // from the seek-bar percent instead.
        if(bufferReady) {
            currPos = videoView.getCurrentPosition();
        } else {
            int currPercent = playSeekBar.getProgress();
            currPos = videoView.getDuration()* currPercent/100;
        }
        volumeSpeedView.setVisibility(View.VISIBLE);
        //seek speed: 60s per screen swipe
        final long positionChangePerPercent = (long)(percent*60.0f*1000.0f);
        long positionAfterScroll = currPos + positionChangePerPercent;

        // distanceX is the previous point minus the current one, so a negative value means the
        // finger moved right and shows the forward icon.
        if(distanceX < 0) {
            positionAfterScroll = clampSeekPosition(positionAfterScroll);
            setVolumeIcon(0);
        } else {
            positionAfterScroll = clampSeekPosition(positionAfterScroll);
            setVolumeIcon(1);
        }

        seekTarget = positionAfterScroll;
    }
    /**
     * A vertical drag sets the music volume relative to its value at gesture start, clamped to
     * between 0 and maxVolume.
     */
    private void adjustVolume(float distanceY, float percent) {
        int newVolume;
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume <= 0) {
                startVolume = 0;
            }
        }
        volumeSpeedView.setVisibility(View.VISIBLE);
        // The change is truncated: with maxVolume 15, start 5 and an upward drag of 40% of the
        // height, the change is 6, the new volume 11, and the label 11/15 → "0.73" → "  73%".
        final int volumeChange = (int)(percent * maxVolume);
        newVolume = volumeChange + startVolume;
        if (newVolume > maxVolume) {
            newVolume = maxVolume;
        } else if (newVolume < 0) {
            newVolume = 0;
        }
        final float volumePercentRaw = (float)newVolume / (float)maxVolume;
        final String volumeText = String.valueOf(volumeFormat.format(volumePercentRaw));
        final String newVolumeText = formatVolumePercent(volumeText);
        volumeSpeedText.setText(newVolumeText);
        // Flag 0 changes the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        // distanceY is positive when the finger moves up, so it picks the volume-up icon; at zero
        // the mute icon wins.
        if (newVolume != 0 && distanceY > 0) {
            setVolumeIcon(2);
        } else if (newVolume != 0 && distanceY < 0){
            setVolumeIcon(3);
        } else if (newVolume == 0) {
            setVolumeIcon(4);
        }
    }
    private void pausePlayback(){
        videoView.pause();
        playing = false;
        updatePlayButton();
    }
    /**
     * Play button toggle: pausing also forces the controls visible, and playing schedules their
     * auto-hide in 3 s.
     */
    private void togglePlayPause() {
        if (playing) {
            controlsHideHandler.removeMessages(2);
            showControls();
            pausePlayback();
        } else {
            controlsHideHandler.removeMessages(2);
            controlsHideHandler.sendEmptyMessageDelayed(2, 3000);
            prepareAndPlay();
        }
    }
    /**
     * Tries the following item; the switch itself happens when this activity receives its own
     * ItemIndexC event, and a locked item posts SpacerMarker, which opens the purchase dialog.
     */
    private void playNext() {
        //try play next episode
        final int playIndex = itemIndex + 1;
        if (playIndex >= 0 && playIndex < lessonGroup.items.size()) {
            Good group = SettingsHolder.getSettings().getLesson(groupIndex);
            int goodId = group.goodId;
            int tryType = group.tryType;
            // Access depends on the group index, item index, whether the presenter reports the
            // good as owned, and the group's try type.
            if(AppUtil.isItemAccessible(groupIndex, playIndex, PresenterHolder.getPresenter().hasGood(goodId), tryType)) {
                hideOptionsGroup();
                EventBus.getDefault().post(new EventModels.ItemIndexC(playIndex));
                Analytics.getInstance().logEvent("ztk_video_next_fullscreen");
            } else {
                EventBus.getDefault().post(new EventModels.SpacerMarker());
                Analytics.getInstance().logEvent("ztk_video_popurchase_fullscreen");
            }
        }
        else if(playIndex >= lessonGroup.items.size()) {
            AppUtil.showToast("\u5168\u90e8\u64ad\u653e\u5b8c\u6bd5");
        }
    }
    /**
     * Hides the end-of-video options and delegates to togglePlayPause, so the effect follows the
     * current playing flag.
     */
    private void replay() {
        hideOptionsGroup();
        togglePlayPause();
        Analytics.getInstance().logEvent("ztk_video_replay_fullscreen");
    }
    private void showPurchaseDialog(){
        new MaterialDialog.Builder(ActivityVideoFullscreen.this)
            .title("\u64ad\u653e\u63d0\u793a")
            .content("\u60a8\u672a\u8d2d\u4e70\u672c\u8bfe\u7a0b\uff0c\u4e3a\u4e86\u80fd\u66f4\u597d\u5730\u5b66\u4e60\u65e5\u8bed\uff0c\u8bf7\u5148\u8d2d\u4e70\u672c\u8bfe\u7a0b")
            .negativeText("\u4ee5\u540e\u518d\u8bf4")
            .positiveText("\u7acb\u5373\u8d2d\u4e70")
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    // Buying closes the popup, posts ItemIndexB(0) for the other screens and
                    // leaves the player.
                    if(itemPopup != null) {
                        itemPopup.destroy();
                    }
                    EventBus.getDefault().post(new EventModels.ItemIndexB(0));
                    ActivityVideoFullscreen.this.finish();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();
                }
            }).show();
    }
    /**
     * Pauses and keeps the controls visible by cancelling their auto-hide.
     */
    private void onPurchaseLock() {
        pausePlayback();
        showControls();
        controlsHideHandler.removeMessages(2);
    }

    /**
     * requestWindowFeature and the window flags are set before super.onCreate and setContentView,
     * since a window feature must be requested before content is added.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_fullscreen);
        // When StudyHolder reports idle, the activity closes before reading anything.
        if(StudyHolder.isIdle()) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        // The Intent values are read before initViews, which fills the seek bar and time labels
        // from them, and lessonGroup must be set before loadVideoUrl uses it.
        groupIndex = getIntent().getIntExtra("com.bradedex.zzplay.VAL_GOOD_GROUP_INDEX", 0);
        itemIndex = getIntent().getIntExtra("com.bradedex.zzplay.VAL_GOOD_ITEM_INDEX", 0);
        startPosition = getIntent().getIntExtra("com.bradedex.zzplay.VAL_VIDEO_POSITION", 0);
        fullscreenDuration = getIntent().getIntExtra("com.bradedex.zzplay.VAL_VIDEO_FULLSCREEN_DURATION", 0);
        videoUrl = getIntent().getStringExtra("com.bradedex.zzplay.VAL_VIDEO_VDATA_URL");
        statId = SettingsHolder.getSettings().getCurrentStatId();
        playing = getIntent().getBooleanExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_STAT", false);
        initialProgress = getIntent().getIntExtra("com.bradedex.zzplay.VAL_SEEKBAR_PROGRESS", 0);

        initialSecondaryProgress = getIntent().getIntExtra("com.bradedex.zzplay.VAL_SEEKBAR_SECONDARY_PROGRESS", 0);
        lessonGroup = SettingsHolder.getSettings().getLesson(groupIndex);
        errorShowing = false;
        initViews();
        // Registering here pairs with the unregister in onDestroy; the onEvent methods below
        // receive posts only while registered.
        EventBus.getDefault().register(this);

        DownloadCache.getCache().startDownload(this, "");

        updatePlayButton();
        updateChooserVisibility();
        loadVideoUrl();
        showControls();
        // The controls start visible and hide after 3 s.
        controlsHideHandler.sendEmptyMessageDelayed(2, 3000);
        Analytics.getInstance().logEvent("z5_reach_video_fullscreen", "");
        // The gesture hint toast appears once; the flag is stored before the toast is shown.
        if (!AppPreferences.isHintShown("hint_video_gesture_hint")) {
            AppPreferences.setHintShown(true, "hint_video_gesture_hint");
            AppUtil.showToast("\u6ed1\u52a8\u624b\u6307\uff0c\u5feb\u8fdb\u548c\u8c03\u8282\u97f3\u91cf\u3002\u53cc\u51fb\u6682\u505c\u89c6\u9891\u3002");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_learn_menu, menu);
        // Kept so the menu key in onKeyUp can open the overflow; it is null until this runs.
        this.optionsMenu = menu;

        //Playback rate is supported only in Api >= 23
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            MenuItem item = optionsMenu.findItem(R.id.action_change_playback_rate);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Stops playback, destroys the popup, cancels the snackbar, releases this listener from
        // the cache and unregisters from EventBus.
        super.onDestroy();
        if(videoView != null) {
            videoView.stopPlayback();
        }
        if(itemPopup != null) {
            itemPopup.destroy();
            itemPopup = null;
        }
        cancelHintHide();
        DownloadCache.releaseCache(this);
        EventBus.getDefault().unregister(this);
        AppUtil.onDebugEvent(String.format("VF Exit"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Immersive sticky mode is applied again each time the window regains focus, because the
        // system can clear these flags while focus is elsewhere.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
    }

    @Override
    public void onClick(View view) {
        // Dispatch for the views registered in initViews and for the fullscreen button.
        switch (view.getId()) {
        case R.id.playAgain:
            replay();
            break;
        case R.id.playNext:
            playNext();
            break;
        case R.id.displayButton:
            togglePlayPause();
            break;
        case R.id.chooseVideoItemButton:
            showItemPopup();
            break;
        case R.id.fullScreenButton:
            exitWithResult();
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up navigation behaves like back: the snackbar is cancelled and the result set before
        // finishing.
        case android.R.id.home:
            cancelHintHide();
            setResultData();
            finish();
            return true;
        case R.id.action_change_video_host_node:
            switchLine();
            break;
        case R.id.action_change_playback_rate:
            showSpeedDialog();
            break;
        case R.id.action_rating:
            EventBus.getDefault().post(new EventModels.ReadyMarker());
            break;
        case R.id.action_fix_video:
            showFixDialog("\u89c6\u9891\u4fee\u590d", "\u5982\u679c\u4f60\u65e0\u6cd5\u64ad\u653e\u5f53\u524d\u89c6\u9891\uff0c\u4e14\u7f51\u7edc\u60c5\u51b5\u53c8\u8f83\u597d\uff0c\u53ef\u4ee5\u5c1d\u8bd5\u4fee\u590d\u89c6\u9891\uff0c\u4ee5\u6b63\u5e38\u89c2\u770b\u3002");
            break;
        }
        // Items other than home fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode,  android.view.KeyEvent event) {
        // The hardware menu key opens the overflow item of the menu saved in onCreateOptionsMenu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            optionsMenu.performIdentifierAction(R.id.menu_overflow,0);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses, stores the position for onResume, marks the activity not resumed, stops polling,
        // cancels the snackbar and saves the state for the statistics id.
        pausePlayback();

        if(videoView != null) {
            AppPreferences.setPositionAfterPause(videoView.getCurrentPosition());
        }

        resumed = false;
        progressUpdater.stop();  //Not updating now
        cancelHintHide();
        Analytics.getInstance().onPause(this);
        savePlaybackState();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Stored for the speed controls; prepared lets setResultData trust the live position.
        mediaPlayer = mp;
        prepared = true;

        hideLoadingProgress();
        // The seek bar, disabled while loading, becomes usable only now that the duration is
        // known.
        playSeekBar.setEnabled(true);
        controlsHideHandler.removeMessages(2);

        if(!completed) {
            showControls();
        }
        if(playing) {
            controlsHideHandler.sendEmptyMessageDelayed(2, 3000);
        }
        // After each seek, playback restarts when playing is set; this is how a seek that waited
        // for the cache resumes.
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if(playing){
                    hideLoadingProgress();
                    videoView.start();
                    updatePlayButton();
                }
            }
        });
        // Buffering start shows progress and pauses, and buffering end resumes only if playing;
        // returning false leaves the events unconsumed.
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo( MediaPlayer mp, int what, int extra ) {
                if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    showProgress(getResources().getString(R.string.progress_downloading_text));
                    videoView.pause();
                }
                else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    hideLoadingProgress();
                    if(playing) {
                        videoView.start();
                    }
                }

                return false;
            }
        });

        // Speed is applied right after start, so a stored rate other than 1 takes effect on each
        // newly prepared source.
        if(playing) {
            videoView.start();
            applyPlaybackSpeed();
        } else {
            updatePlayButton();
        }
        // The real duration replaces the caller's value or the item's listed one.
        totalTimeText.setText("/" + AppUtil.formatDuration(videoView.getDuration()));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any progress change clears completed, including the programmatic updates from
        // updateProgress and seeks.
        completed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resumed is false only after onPause, so this restore skips the first resume after
        // onCreate and returns paused at the saved position.
        final int position = AppPreferences.getPositionAfterPause();
        if (position != -1&& resumed == false) {
            playing = false;
            videoView.seekTo(position);
            videoView.pause();
            showControls();
        }

        Analytics.getInstance().onResume(this);
        // Registers this as the top activity, which the loaders' message dialogs target, and
        // restarts progress polling.
        CiDaoApplication.setTopActivity(this);
        progressUpdater.start();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        controlsHideHandler.removeMessages(2);
        if (playing) {
            controlsHideHandler.sendEmptyMessageDelayed(2, 3000);
        }
        // The percent becomes milliseconds: progress 40 of 200000 ms gives 80000; this local hides
        // the field of the same name, which is not changed.
        int startPosition = (videoView.getDuration()* seekBar.getProgress() /100);
        videoView.pause();
        // Seeks at once if the whole file is cached, or if the target percent is within both the
        // proxy cache and the player's own buffer; otherwise the seek waits for onCacheAvailable.
        if (playSeekBar.getSecondaryProgress() >= 100 || (seekBar.getProgress() <= playSeekBar.getSecondaryProgress() && seekBar.getProgress() <= videoView.getBufferPercentage())) {
            bufferReady = true;
            hideLoadingProgress();
            videoView.seekTo(startPosition);
        } else {
            bufferReady = false;
            if(!AppHelper.isNetworkAvailable(getApplicationContext())) {
                AppUtil.showToast("\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528");
            } else {
                showProgress(getResources().getString(R.string.progress_downloading_text));
            }
        }
        currentTimeText.setText(AppUtil.formatDuration(startPosition));

        if(seekBar.getProgress() < 100) {
            hideOptionsGroup();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector consumes taps and scrolls; an ACTION_UP it leaves unconsumed, such as the
        // end of a drag when onFling returns false, goes to onSingleTapConfirmed so the pending
        // seek and volume state are committed.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            onSingleTapConfirmed(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true is needed for GestureDetector to keep delivering scroll and tap callbacks
        // for this gesture.
        touchDownX = e.getX();
        touchDownY = e.getY();
        return true;
    }
    @Override
    public void onShowPress(MotionEvent e) {
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }
    @Override
    public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
        return false;
    }
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        handleTapUp(e);
        return true;
    }
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        togglePlayback();
        return true;
    }
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }
    @Override
    public void onLongPress(MotionEvent e) {
        //Disabled
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
        float percent;
        // The direction locks on the first scroll event whose axes differ; equal magnitudes leave
        // it undecided so the next event tries again.
        if(scrollCount == 0 && gestureDirection.equals("no")){
            if(Math.abs(distanceX)>Math.abs(distanceY)){
                gestureDirection = "horizontal";
                scrollCount += 1;
            }else if(Math.abs(distanceX)<Math.abs(distanceY)){
                gestureDirection = "vertical";
                scrollCount += 1;
            }
        }
        if(gestureDirection.equals("horizontal") == true){
            // Both fractions use total movement since the gesture began: rightward is positive for
            // seeking, and upward is positive for volume.
            percent =  (motionEvent2.getX()-motionEvent1.getX())/(float)videoView.getWidth();
            seekByGesture(distanceX,percent);
        }else if(gestureDirection.equals("vertical") == true){
            percent = (motionEvent1.getY()-motionEvent2.getY())/(float)videoView.getHeight();
            adjustVolume(distanceY,percent);
        }
        return true;
    }

    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
        // Secondary progress is the cache download percent, which the seek gates compare with.
        playSeekBar.setSecondaryProgress(percentsAvailable);
        //recover automatically if cache is available
        if (!bufferReady && playSeekBar.getProgress() < playSeekBar.getSecondaryProgress() && playSeekBar.getProgress() <= videoView.getBufferPercentage()) {
            bufferReady = true;
            final int startPosition = (videoView.getDuration()* playSeekBar.getProgress() /100);
            videoView.seekTo(startPosition);
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the snackbar and sets the result before the default back handling finishes the
        // activity.
        cancelHintHide();
        setResultData();
        super.onBackPressed();
    }

    public void onEvent(EventModels.LessonMarker event) {
        // Locks playback behind a purchase: pauses and keeps the controls up.
        onPurchaseLock();
    }
    public void onEvent(EventModels.PositionEvent e){
        int playIndex = e.position;
        Good group = SettingsHolder.getSettings().getLesson(groupIndex);
        int goodId = group.goodId;
        int tryType = group.tryType;
        // Uses the same access rule as playNext; allowed items go through ItemIndexC, locked ones
        // through SpacerMarker.
        if(AppUtil.isItemAccessible(groupIndex, playIndex, PresenterHolder.getPresenter().hasGood(goodId), tryType)) {
            EventBus.getDefault().post(new EventModels.ItemIndexC(playIndex));
        }
        else {
            EventBus.getDefault().post(new EventModels.SpacerMarker());
        }
    }
    public void onEvent(EventModels.ItemIndexC event) {
        // Every item switch, including this activity's own playNext, arrives here.
        switchToItem(event.index);
    }
    public void onEvent(EventModels.SpacerMarker event) {
        // Logs the lock with group, item and statistics id, then pauses, keeps the controls and
        // asks for purchase.
        AppUtil.onDebugEvent(String.format("VL Lock pop sale %d %d %d", groupIndex, itemIndex, SettingsHolder
            .getSettings().getCurrentStatId()));
        pausePlayback();
        controlsHideHandler.removeMessages(2);
        showPurchaseDialog();
    }
    public void onEvent(EventModels.CloseMarker event) {
        // When the popup or dialog closes during playback, the auto-hide is rescheduled for 3 s.
        if(playing) {
            controlsHideHandler.removeMessages(2);
            controlsHideHandler.sendEmptyMessageDelayed(2, 3000);
        }
    }
    public void onEvent(EventModels.FocusEvent event) {
        // Losing focus while playing hides the controls after 6 s; any other case cancels the
        // auto-hide.
        if(!event.focus && playing) {
            controlsHideHandler.removeMessages(2);
            controlsHideHandler.sendEmptyMessageDelayed(2, 6000);
        } else {
            controlsHideHandler.removeMessages(2);
        }
    }
    private void savePlaybackState() {
        // Nothing is saved without a statistics id or before playback has moved past 0.
        if(statId == -1)
            return;
        int position = -1;
        if((videoView!=null)&& (videoView.getCurrentPosition()>0)) {
            AppPreferences.saveStateBeforeExit(groupIndex, itemIndex, videoView != null ? videoView.getCurrentPosition() : position, statId);
        }
    }
    private void setResultData() {
        Intent resultIntent = new Intent();

        // Once prepared, the live state is returned with the position moved back 200 ms, so 45000
        // becomes 44800; before that the caller's start position and intended state go back
        // unchanged.
        if (prepared) {
            resultIntent.putExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_STAT", videoView.isPlaying());
            resultIntent.putExtra("com.bradedex.zzplay.VAL_VIDEO_POSITION", videoView.getCurrentPosition() - 200);
        } else {
            resultIntent.putExtra("com.bradedex.zzplay.VAL_VIDEO_POSITION", startPosition);
            resultIntent.putExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_STAT", playing);
        }

        // The keys match those read in onCreate, so the caller can feed the result straight into
        // its own player.
        resultIntent.putExtra("com.bradedex.zzplay.VAL_SEEKBAR_PROGRESS", playSeekBar.getProgress());
        resultIntent.putExtra("com.bradedex.zzplay.VAL_VIDEO_FULLSCREEN_DURATION", fullscreenDuration);
        setResult(RESULT_OK, resultIntent);
    }
    private void applyPlaybackSpeed(){
        try {
            // Acts only on API 23 and up with a prepared player, and only when the stored rate is
            // one of the six offered speeds and differs from the current one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mediaPlayer != null) {
                    float currentSpeed = AppPreferences.getPlaybackRate();
                    if (mediaPlayer.getPlaybackParams() != null && mediaPlayer.getPlaybackParams().getSpeed() != currentSpeed &&(currentSpeed == 0.5f || currentSpeed == 0.75f || currentSpeed == 1f || currentSpeed == 1.25f || currentSpeed == 1.5f || currentSpeed == 2f)) {
                        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(currentSpeed));
                    }
                }
            }
        }
        catch (Exception e) {
            // Exceptions from reading or setting the params are printed and ignored, so playback
            // continues at the old speed.
            e.printStackTrace();
        }
    }

    /**
     * Empty URLs are ignored; a finished download sets the secondary progress to 100 so every seek
     * passes the gate, otherwise the download is started, and in both cases the player reads
     * through the cache proxy URL.
     */
    private void setVideoSource(String url) {
        if(!TextUtils.isEmpty(url)) {
            File finalFile = DownloadCache.getFinalFile(url);
            if(finalFile != null && finalFile.exists()) {
                playSeekBar.setSecondaryProgress(100);
            } else {
                DownloadCache.getCache().startDownload(this, url);
            }

            videoView.setVideoPath(DownloadCache.getCache().getProxyUrl(url));
        }
    }

    /**
     * Stores the chosen host URL for the current item and empties both URL fields to force a
     * reload, which starts at once only while playing.
     */
    public void onEvent(EventModels.UrlHolder event) {
        if(!TextUtils.isEmpty(event.url)) {
            AppPreferences.setValidCachedVdataUrl(getVdataId(itemIndex), event.url);
            videoUrl = "";
            loadedUrl = "";
            if(playing) {
                loadItem(itemIndex);
            }
        }
    }

    // refreshes the playback progress every 500 ms while started
    private final class ProgressUpdateHandler extends Handler {
        /**
         * One message starts a self-repeating chain; stop removes the next pending message.
         */
        public void start() {
            sendEmptyMessage(0);
        }

        public void stop() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            // Reschedules after every update, even when updateProgress returned early, so polling
            // continues until stop is called.
            updateProgress();
            sendEmptyMessageDelayed(0, 500);
        }
    }
}
