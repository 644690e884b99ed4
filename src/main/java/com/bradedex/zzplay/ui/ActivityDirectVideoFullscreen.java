/*
 * Plays the videos of a playlist passed in the launching intent full screen, one item at a time,
 * streaming each item's URL through a download cache's proxy URL into a VideoView. An item loads
 * either at once from a stored URL whose cache file is complete, or through an AsyncTask that
 * resolves the URL in the background; on success both paths reach startPlayback, which sets the
 * video source once per new URL. Touches on the video go through a GestureDetector: horizontal
 * drags preview a seek, vertical drags change the music-stream volume, double taps toggle
 * playback, and the finger lift applies the previewed seek. A seek past the cached or buffered
 * share pauses playback and waits for onCacheAvailable to seek once data arrives, while several
 * main-thread Handlers auto-hide the controls, hide the volume overlay and raise a network hint.
 * Other screens talk to it over EventBus, which it registers in onCreate and unregisters in
 * onDestroy.
 */
package com.bradedex.zzplay.ui;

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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.play.module.HostManager;
import com.bradedex.play.module.Quest;
import com.bradedex.play.module.VideoItem;
import com.bradedex.play.module.VideoPlayList;
import com.bradedex.zzplay.module.zzv.CacheListener;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.HttpDnsHelper;
import app.network.AppHelper;
import app.network.ErrorMessages;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is itself the listener for clicks, touches, player completion and preparation,
 * gestures, double taps and seekbar changes, so every input lands in methods of this one object
 * and they all share its fields.
 */
public class ActivityDirectVideoFullscreen extends AppCompatActivity implements View.OnClickListener, CacheListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, SeekBar.OnSeekBarChangeListener {

    /**
     * HIDE_VOLUME_MESSAGE and NETWORK_HINT_MESSAGE share the value 1 without clashing because each
     * one is sent to its own Handler.
     */
    private static final int HIDE_VOLUME_MESSAGE = 1;
    private static final int HIDE_CONTROLS_MESSAGE = 2;
    private static final int NETWORK_HINT_MESSAGE = 1;
    /**
     * Controls hide 3 s after the last interaction; showVideoList and an unfocused FocusEvent
     * double this to 6 s.
     */
    private static final long HIDE_CONTROLS_DELAY_MS = 3000L;
    /**
     * The network hint snackbar appears if the progress overlay stays up this long without
     * hideProgress or cancelHideProgress.
     */
    private static final long NETWORK_HINT_DELAY_MS = 8000L;
    /**
     * ProgressUpdater refreshes the time labels and the seekbar at this period while it runs.
     */
    private static final long UPDATE_PROGRESS_INTERVAL = 500L;

    /**
     * Parceled in through the intent; onCreate finishes the activity when it is missing or empty,
     * so the rest of the code treats it as present.
     */
    private VideoPlayList playList;
    /**
     * Created on the first showVideoList and reused after that; onDestroy destroys it and drops
     * the reference.
     */
    private VideoListPopup videoListPopup;

    ImageView volumeSpeedImage;
    ViewGroup progressGroup;
    ProgressWheel progressWheel;
    TextView progressText;
    ViewGroup playBarGroup;
    CoordinatorLayout hintContainer;
    ViewGroup videoViewContainer;
    VideoView videoView;
    Button displayButton;

    TextView volumeSpeedText;
    SeekBar playStatSeekbar;
    TextView currentTimeText;
    TextView totalTimeText;
    Button chooseVideoItemButton;

    private LinearLayout playOptionsGroup;
    private RelativeLayout playAgainLayout;
    private RelativeLayout playNextLayout;
    private View divider;

    /**
     * Built on the first hint and reused; cancelHideProgress dismisses it.
     */
    private Snackbar networkSnackbar;

    /**
     * Set true in initViews and false in onPause; onResume restores the saved position only while
     * it is false, which skips the first resume after creation.
     */
    private boolean isVisible = false;

    /**
     * onDown records the down point and handleSingleTap the up point; a pair within 5 px on both
     * axes counts as a tap that toggles the controls. handleSingleTap zeroes all four after each
     * gesture.
     */
    private float touchDownX, touchDownY, touchUpX, touchUpY;
    private GestureDetector gestureDetector = null;
    /**
     * One of "no", "horizontal" or "vertical"; together with scrollStep it locks a drag to the
     * axis chosen by its first scroll event until handleSingleTap resets both.
     */
    private String scrollDirection = "no";
    private int scrollStep = 0;
    private View volumeSpeedView = null;
    private AudioManager audioManager = null;
    private DecimalFormat volumeFormat = null;
    /**
     * Music-stream volume captured at the first vertical scroll of a gesture, -1 meaning not yet
     * captured; each scroll adds its offset to this base, not to the volume it last set.
     */
    private int startVolume = -1;
    /**
     * Number of volume steps of the music stream, read in initViews; it scales vertical drags.
     */
    private int maxVolume;
    /**
     * Seek target in milliseconds built by horizontal drags, -1 meaning none; handleSingleTap
     * applies it and then resets it.
     */
    private long pendingSeekPosition = -1;

    /**
     * videoUrl is the URL to play; loadedUrl is the one last handed to the VideoView, so
     * startPlayback sets the source only when they differ. Clearing both forces the next URL to be
     * treated as new.
     */
    private String videoUrl = "";
    private String loadedUrl = "";
    /**
     * Read from the intent; 1 and 2 make the URL loader fetch by quest, and reportLearningResult
     * logs a result for 1 and sets an activity result for 2.
     */
    private int videoType = 0;
    private int directQuestItemIdx = 0;
    private int questListPosition = 0;
    /**
     * Index of the playing item, copied from playList by syncIndexFromList; loaders compare
     * requested indices against it.
     */
    private int currentItemIdx=0;

    /**
     * False while a seek target lies past the cached or buffered data; resumePlayback then only
     * marks the state as playing, and onCacheAvailable performs the deferred seek.
     */
    private boolean inBufferArea = true;
    /**
     * Latest percentage from the player's buffering listener, 0 until onPrepared installs that
     * listener.
     */
    private int bufferPercent = 0;
    /**
     * Set when a video reaches its end and cleared by any seekbar progress change; onPrepared does
     * not show the play bar while it is set.
     */
    private boolean completed = false;

    /**
     * The player handed to onPrepared, null before that; speed changes go through it because they
     * need PlaybackParams on the MediaPlayer itself.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Intended state rather than the player's: true means play when possible, so buffering and
     * seek callbacks restart the video only while it is set.
     */
    boolean isPlaying = false;

    /**
     * Keeps handlePlayerError to one dialog at a time; the dialog's dismiss listener resets it.
     */
    private boolean errorDialogShowing = false;

    private final ProgressUpdater progressUpdater = new ProgressUpdater();
    /**
     * Hides the seek/volume overlay; handleSingleTap posts it 500 ms after a gesture ends.
     */
    private final Handler hideVolumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            volumeSpeedView.setVisibility(View.GONE);
        }
    };
    /**
     * Auto-hide of the play bar and action bar that also closes the item popup; callers remove any
     * pending message before posting so only one countdown runs.
     */
    private final Handler controlsHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideControls();
            if (videoListPopup!=null && videoListPopup.isShowing()) {
                videoListPopup.dismiss();
            }
        }
    };
    /**
     * Fires when the progress overlay has been up for NETWORK_HINT_DELAY_MS; it shows an
     * indefinite snackbar whose action calls switchLine.
     */
    private final Handler networkHintHandler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (networkSnackbar ==null) {
                networkSnackbar = Snackbar.make(hintContainer, "网络太差？换条线路试试", Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(getResources().getColor(R.color.zz_main_color))
                        .setAction("切换线路", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchLine();
                            }
                        });
                networkSnackbar.getView().setBackgroundColor(ContextCompat.getColor(ActivityDirectVideoFullscreen.this, R.color.snack_bar_background));
            }
            networkSnackbar.show();
        }
    };

    /**
     * Handler of the replay option: hides the end options, then togglePlayback starts playback
     * because isPlaying is false at that point.
     */
    private void replayVideo() {
        hideOptionsGroup();
        togglePlayback();
        Analytics.getInstance().logEvent("ztk_video_replay_fullscreen");
    }
    private void setBufferPercent(int value) {
        this.bufferPercent = value;
    }
    /**
     * Applies the stored rate on API 23 and later, only when it differs from the player's current
     * speed and equals one of the six rates offered by showSpeedDialog. Any exception thrown by
     * the player is printed and otherwise ignored.
     */
    private void applyPlaybackSpeed() {
        try {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (mediaPlayer != null) {
                    float playbackRate = AppPreferences.getPlaybackRate();
                    if (mediaPlayer.getPlaybackParams() != null && mediaPlayer.getPlaybackParams().getSpeed() != playbackRate) {
                        if (playbackRate == 0.5f || playbackRate == 0.75f || playbackRate==1.0f || playbackRate==1.25f || playbackRate == 1.5f || playbackRate == 2.0f) {
                            //This method allow changing of 'pitch' and/or 'speed' of the media.
                            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackRate));
                        }
                    }

                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Called by back and up navigation before the activity finishes, so the setResult here is
     * delivered. For type 1 it opens the marker on the first run, tracked by a hint flag, and logs
     * the learning time for the quest at questListPosition.
     */
    private void reportLearningResult() {
        if (videoType == 1) {
            if (!AppPreferences.isHintShown("hint_quest_patient_learning")) {
                AppPreferences.setHintShown(true, "hint_quest_patient_learning");
                EventBus.getDefault().post(new EventModels.OpenMarker());
            }

            QuestSyncPresenter presenter = PresenterHolder.getPresenter();
            Quest quest = presenter.getQuestList().get(questListPosition);
            int quest_id = quest.getId();
            Analytics.getInstance().pauseTimer();
            int duration = Analytics.getInstance().getDurationSeconds();
            // Whole minutes by integer division: 150 s gives "2min" and anything under 60 s gives
            // "0min".
            int min = duration/60;
            String duration_string = String.format("%dmin",min);
            Analytics.getInstance().logLearnResult(quest_id, directQuestItemIdx, duration_string);

        } else if (videoType == 2) {
            // Result code 5 for the caller in the type 2 case.
            setResult(5);
        }
    }
    private void setInBufferArea(boolean value) {
        inBufferArea = value;
    }
    /**
     * Out-of-range positions are ignored; otherwise the playlist's index changes and
     * currentItemIdx is re-read from it, so the two stay equal.
     */
    private void selectPlayItem(int position) {
        if (position>=0 && position < playList.getItems().size()) {
            playList.setPlayingItemIndex(position);
            syncIndexFromList();
        }
    }
    /**
     * Plays through the cache's proxy URL in both branches. A missing final file starts a download
     * first; an existing one sets secondary progress to 100, and since the seek checks only defer
     * when secondary progress is below 100, every position then counts as available.
     */
    private void loadVideoSource(final String url) {
        if (!TextUtils.isEmpty(url)) {
            File cachedFile = DownloadCache.getFinalFile(url);
            if (cachedFile==null || !cachedFile.exists()) {
                // not cached, use cache player
                DownloadCache.getCache().startDownload(this, url);
            } else {
                // there is cache available
                playStatSeekbar.setSecondaryProgress(100);
            }
            videoView.setVideoPath(DownloadCache.getCache().getProxyUrl(url));
        }
    }

    /**
     * Selects the item, tells EventBus subscribers the new index, then retitles; updateTitle reads
     * currentItemIdx, so it has to come after selectPlayItem.
     */
    private void playItemAt(int position) {
        selectPlayItem(position);
        EventBus.getDefault().post(new EventModels.PlayIndexEvent(position));
        updateTitle();
    }

    /**
     * Shows the overlay with whatever text it holds and arms the network hint; it does nothing
     * when the overlay is already up, so the hint timer is not restarted.
     */
    private void showProgress(){
        if (progressGroup.getVisibility()!=View.VISIBLE){
            progressGroup.setVisibility(View.VISIBLE);
            scheduleHideProgress();
        }
    }

    /**
     * The text changes only while the overlay is hidden, so the first text shown stays up; for
     * example the default text from VideoUrlLoadTask.onPreExecute does not replace the loading
     * text that loadItem already showed.
     */
    private void showProgressText(String text){
        if (progressGroup.getVisibility()!=View.VISIBLE){
            progressText.setText(text);
            progressGroup.setVisibility(View.VISIBLE);
            scheduleHideProgress();
        }
    }

    /**
     * Shows the action bar and the play bar together; hideControls reverses both.
     */
    private void showPlayBar(){
        getSupportActionBar().show();
        playBarGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Two-item chooser reached from the error dialog: the first item opens the repair dialog and
     * the second calls switchLine. The callback matches on the item text, so the case labels must
     * stay equal to the item strings.
     */
    private void showVideoOptionsDialog(){
        MaterialDialog dialog;
        dialog = new MaterialDialog.Builder(this)
                .items("视频修复", "切换线路")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        String option = text.toString();
                        switch (option) {
                            case "视频修复":
                                showRepairDialog("视频修复", "如果你无法播放当前视频，且网络情况又较好，可以尝试修复视频，以正常观看。");
                                break;
                            case "切换线路":
                                switchLine();
                                break;
                        }
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * The positive button runs repairVideo and the neutral one opens the contact dialog; the
     * negative button only dismisses.
     */
    private void showRepairDialog(String title, String message) {
        MaterialDialog dialog;
        dialog = new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .cancelable(true)
                .positiveText("尝试修复")
                .negativeText("取消")
                .neutralText("联系客服")
                .callback(new MaterialDialog.ButtonCallback(){
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        repairVideo();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        AppUtil.showContactDialog(ActivityDirectVideoFullscreen.this, "DVF");
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Shows the next option and its divider only when a later item exists: with 3 items, index 1
     * shows them and index 2 hides them. The options group itself becomes visible either way.
     */
    private void updateNextButtons() {
        if (currentItemIdx>=0 && currentItemIdx < playList.getItems().size() - 1) {
            playNextLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }else{
            playNextLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        playOptionsGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a blocking error dialog. The pair (-38, 0) is skipped outright, and while a dialog is
     * up further errors are dropped until its dismissal clears errorDialogShowing.
     */
    private void handlePlayerError(int what, int extra) {
        if (what == -38 && extra==0) {
            // error (-38, 0) is ignored
            return;
        }
        if (errorDialogShowing) {
            return;
        }
        errorDialogShowing = true;

        MaterialDialog dialog;

        String message = "提示：等待视频缓冲完，再切换其他视频，可以避免大部分错误。";
        // An unknown error with an IO or Integer.MIN_VALUE extra gets the line-switching hint
        // instead of the default tip; the two codes are appended in both cases.
        if (what==MediaPlayer.MEDIA_ERROR_UNKNOWN &&
                (extra == MediaPlayer.MEDIA_ERROR_IO || extra == Integer.MIN_VALUE)) {
            message = "可能是您当下的网络环境受限，您可以尝试切换线路方式的解决该错误。";
        }
        message += String.format("错误信息 %d, %d。", what, extra);
        dialog = new MaterialDialog.Builder(this).title("无法播放视频")
                .content(message)
                .cancelable(false)
                .positiveText("尝试解决").negativeText("取消")
                .neutralText("联系客服")
                .callback(new MaterialDialog.ButtonCallback(){
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Leads on to the repair and line-switching chooser.
                        showVideoOptionsDialog();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        AppUtil.showContactDialog(ActivityDirectVideoFullscreen.this, "DVF");
                    }
                })
                .build();
        // Set on the built dialog so that every way of closing it, buttons included, resets the
        // guard.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                errorDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * With one item or fewer there is nothing to pick, so a toast replaces the popup. While
     * playing, the auto-hide is pushed out to 6 s so the popup stays usable.
     */
    private void showVideoList() {
        if (playList.getItems() !=null && playList.getItems().size()<=1) {
            AppUtil.showToast("没有更多视频了");
            return;
        }
        if (videoListPopup==null) {
            videoListPopup = new VideoListPopup(this, chooseVideoItemButton, playList);
        }
        videoListPopup.show();
        if (isPlaying) {
            controlsHideHandler.removeMessages(HIDE_CONTROLS_MESSAGE);
            controlsHideHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_MESSAGE, HIDE_CONTROLS_DELAY_MS*2);
        }
        Analytics.getInstance().logEvent("ztk_show_video_list_fullscreen");
    }

    /**
     * Restarts the 8 s countdown to the network hint snackbar; removing first leaves a single
     * pending message.
     */
    private void scheduleHideProgress() {
        networkHintHandler.removeMessages(NETWORK_HINT_MESSAGE);
        networkHintHandler.sendEmptyMessageDelayed(NETWORK_HINT_MESSAGE, NETWORK_HINT_DELAY_MS);
    }

    /**
     * Loads another item by index. A stored URL with a complete cache file plays at once and the
     * item is selected afterwards; otherwise ItemLoadTask gets the vdata id and the index as
     * execute arguments and selects the item after success. An index with no item yields id -1 and
     * an error dialog.
     */
    private void loadItem(final int item_index) {
        showProgressText(getResources().getString(R.string.progress_loading_text));
        // Seeking stays disabled until onPrepared enables it again.
        playStatSeekbar.setEnabled(false);

        int vdata_id = getVdataId(item_index);
        String preset_url = getItemUrl(item_index);

        if (vdata_id == -1) {
            // show error message box
            AppHelper.showMessageDialog("无法获取 vdata_id", "", false, this);
        } else {
            String cachedUrl = getCachedUrl(vdata_id);

            if (TextUtils.isEmpty(cachedUrl)) {
                // cache url not found, load url from server or local data
                VideoUrlLoadTask task = new ItemLoadTask();
                task.presetUrl = preset_url;
                task.execute(vdata_id, item_index);
            } else {
                // use cached url
                videoUrl = cachedUrl;
                startPlayback();
                // Only a different index is re-selected, which avoids a redundant PlayIndexEvent.
                if (item_index!=currentItemIdx) {
                    playItemAt(item_index);
                }
            }
        }
    }

    /**
     * Hides the end options and plays videoUrl. A new non-empty URL is recorded in loadedUrl and
     * set as the source behind a loading text; an unchanged or empty URL keeps the current source,
     * except on API 19 where the source is set again, and elsewhere only the speed is reapplied.
     */
    private void startPlayback() {
        hideOptionsGroup();
        if (!TextUtils.isEmpty(videoUrl) && !loadedUrl.equals(videoUrl)){
            loadedUrl = videoUrl;
            showProgressText(getResources().getString(R.string.progress_loading_text));
            loadVideoSource(videoUrl);
            resumePlayback();
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                loadVideoSource(videoUrl);
            } else {
                applyPlaybackSpeed();
            }
            resumePlayback();
        }
    }

    /**
     * Reached from onCompletion; the flag keeps onPrepared from showing the play bar for the next
     * item until the seekbar moves.
     */
    private void onPlaybackCompleted() {
        completed = true;
        playNextItem();
    }

    /**
     * Deletes the final cache file for videoUrl, then, for the URL stored under the current vdata
     * id, its final file or, when none exists, its partial and size files. It must run while both
     * URLs are still known, as repairVideo arranges.
     */
    private void deleteCachedFiles() {
        // delete current item file
        String url = videoUrl;
        if (!TextUtils.isEmpty(url)) {
            File f = DownloadCache.getFinalFile(url);
            if (f!=null && f.exists()) {
                AppUtil.deleteFileIfExists(f);
            }
        }

        // delete additional url's file
        url = AppPreferences.getValidCachedVdataUrl(getVdataId(currentItemIdx));
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File f = DownloadCache.getFinalFile(url);
        if (f!=null && f.exists()) {
            AppUtil.deleteFileIfExists(f);
        } else {
            AppUtil.deleteFileIfExists(DownloadCache.getPartialFile(url));
            AppUtil.deleteFileIfExists(DownloadCache.getSizeFile(url));
        }
    }

    /**
     * Blanks the URL stored for the current item's vdata id so getCachedUrl misses and the next
     * load resolves the URL again.
     */
    private void clearVideoUrl() {
        int vdataId = getVdataId(currentItemIdx);
        String startUrl = AppPreferences.getValidCachedVdataUrl(vdataId);
        if (!TextUtils.isEmpty(startUrl)) {
            AppPreferences.setValidCachedVdataUrl(vdataId, "");
        }
    }

    /**
     * Marks the state as playing in every case but starts the view only inside the buffered area;
     * outside it, onCacheAvailable seeks later and onSeekComplete starts playback.
     */
    private void resumePlayback(){
        if (isInBufferArea()) {
            videoView.start();
        }
        isPlaying = true;
        updatePlayButton();
    }

    /**
     * Lists the six rates with the current one marked. On API 23 and later a pick is stored and,
     * when a player exists, applied at once with the play flag and button set to playing; below
     * API 23 a pick does nothing.
     */
    private void showSpeedDialog() {
        MaterialDialog dialog;
        final String[] speeds = {
                "0.5倍",
                "0.75倍",
                "正常",
                "1.25倍",
                "1.5倍",
                "2倍"};
        final float[] speed_values = {
                0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f
        };
        List<String> options = new ArrayList<String>();
        for (int i=0; i<speeds.length; i++) {
            // Exact float comparison matches rates that this dialog stored, since it stores values
            // copied from speed_values.
            if (getPlaybackSpeed() == speed_values[i]) {
                options.add(speeds[i]+"（当前）");
            } else {
                options.add(speeds[i]);
            }
        }
        dialog =  new MaterialDialog.Builder(this)
                .title("选择播放速度")
                .items(options)
                .cancelable(true)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            float current_speed = speed_values[position];

                            AppPreferences.setPlaybackRate(current_speed);

                            if (mediaPlayer != null) {
                                PlaybackParams pp = new PlaybackParams();
                                mediaPlayer.setPlaybackParams(pp.setSpeed(current_speed));
                                isPlaying = true;
                                updatePlayButton();
                            }
                        }
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Removes the pending network hint and dismisses a shown snackbar; used by hideProgress and on
     * every exit path.
     */
    private void cancelHideProgress() {
        networkHintHandler.removeMessages(NETWORK_HINT_MESSAGE);
        if (networkSnackbar !=null) {
            networkSnackbar.dismiss();
        }
    }

    /**
     * Opens the host chooser for the URL stored under the current vdata id, or for videoUrl when
     * none is stored.
     */
    private void switchLine() {
        String startUrl = AppPreferences.getValidCachedVdataUrl(getVdataId(currentItemIdx));
        if (!TextUtils.isEmpty(startUrl)) {
            HostManager.showHostChooser(this, startUrl);
        } else {
            HostManager.showHostChooser(this, videoUrl);
        }
    }

    /**
     * Binds views and listeners. The title is set right after the toolbar, once currentItemIdx has
     * been synced, and isVisible is set true so the first onResume does not restore a saved
     * position.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            syncIndexFromList();
            updateTitle();
            ab.setDisplayHomeAsUpEnabled(true);
        }
        isVisible=true;
        //Volume and Speed
        volumeSpeedText = (TextView) findViewById(R.id.volume_speed_text);
        volumeSpeedView = findViewById(R.id.volume_speed_view);
        volumeSpeedImage = (ImageView) findViewById(R.id.volume_speed_image);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        //Touch event listener
        gestureDetector = new GestureDetector(this, this);
        //Decimals format for the volume , used to display the percentage value
        volumeFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

        // Vertical drags scale against this step count; setVolumeControlStream makes the hardware
        // keys drive the same stream.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        playBarGroup = (ViewGroup)findViewById(R.id.playBarGroup);
        hintContainer = (CoordinatorLayout)findViewById(R.id.hintContainer);
        progressGroup = (ViewGroup) findViewById(R.id.progressGroup);
        progressWheel = (ProgressWheel)findViewById(R.id.progress_wheel);
        progressText = (TextView)findViewById(R.id.progress_text);

        videoViewContainer = (ViewGroup)findViewById(R.id.videoViewContainer);
        videoView = (VideoView)findViewById(R.id.videoView);
        displayButton = (Button)findViewById(R.id.displayButton);
        playStatSeekbar = (SeekBar)findViewById(R.id.playStatSeekbar);
        currentTimeText = (TextView)findViewById(R.id.currentTimeTextView);
        totalTimeText = (TextView)findViewById(R.id.totalTimeTextView);
        chooseVideoItemButton = (Button) findViewById(R.id.chooseVideoItemButton);

        playStatSeekbar.setProgress(0);
        playStatSeekbar.setSecondaryProgress(0);

        playOptionsGroup = (LinearLayout)findViewById(R.id.playOptionsGroup);
        playAgainLayout = (RelativeLayout)findViewById(R.id.playAgain);
        playNextLayout = (RelativeLayout)findViewById(R.id.playNext);
        divider = findViewById(R.id.divider_video);

        // The end options stay hidden until updateNextButtons shows them.
        playOptionsGroup.setVisibility(View.GONE);

        playAgainLayout.setOnClickListener(this);
        playNextLayout.setOnClickListener(this);

        displayButton.setOnClickListener(this);
        chooseVideoItemButton.setOnClickListener(this);
        // The container and the video view both feed onTouch, so gestures work over the whole
        // area.
        videoViewContainer.setOnTouchListener(this);
        videoView.setOnTouchListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);

        // Returning true marks the error as handled, so VideoView neither shows its own dialog nor
        // calls onCompletion, which would otherwise move to the next item.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                handlePlayerError(what, extra);
                return true;
            }
        });
        playStatSeekbar.setOnSeekBarChangeListener(this);
    }

    /**
     * Order matters: files are deleted while videoUrl and the stored URL are still set, both URL
     * fields are cleared so startPlayback treats the next URL as new, and the stored URL is
     * cleared so loadCurrentItem resolves a fresh one through CurrentItemLoadTask.
     */
    private void repairVideo() {
        deleteCachedFiles();
        videoUrl = "";
        loadedUrl = "";
        clearVideoUrl();
        AppUtil.showToast("视频修复完成,正在尝试重新播放");
        loadCurrentItem();
    }


    /**
     * Self-rescheduling loop on message 0: each message refreshes the UI and posts the next one
     * 500 ms later, so it runs until stopUpdates removes the pending message. startUpdates posts
     * the first message at once.
     */
    private final class ProgressUpdater extends Handler {
        public void startUpdates() {
            sendEmptyMessage(0);
        }

        public void stopUpdates() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            updateProgressUi();
            sendEmptyMessageDelayed(0, UPDATE_PROGRESS_INTERVAL);
        }
    }


    /**
     * Runs only while the view is playing and reports a duration. Example: 30 s into a 120 s video
     * gives 30000*100/120000.001 = 24.99..., truncated to 24; the added 0.001 keeps the divisor
     * non-zero and makes exact fractions round down.
     */
    private void updateProgressUi() {

        if (!videoView.isPlaying()) {
            return;
        }
        if (videoView.getDuration()==0) {
            return;
        }
        String totalTimeString = "/" + AppUtil.formatDuration(videoView.getDuration());
        String currentTimeString = AppUtil.formatDuration(videoView.getCurrentPosition());

        currentTimeText.setText(currentTimeString);
        totalTimeText.setText(totalTimeString);

        int progress_in_percent = (int)((double)videoView.getCurrentPosition()*100.0/((double)videoView.getDuration()+0.001));
        playStatSeekbar.setProgress(progress_in_percent);

    }

    /**
     * Loader for an item picked by index: the second execute argument is the requested index,
     * recorded in the background and read in onPostExecute. After the base class starts playback,
     * the item is selected when it differs from the current one.
     */
    public class ItemLoadTask extends VideoUrlLoadTask {
        private int requestedIdx;

        @Override
        protected Boolean doInBackground(final Integer... values) {
            requestedIdx = values[1];
            return super.doInBackground(values);
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            // send play event
            if (succ && !TextUtils.isEmpty(super.resolvedUrl) && requestedIdx != currentItemIdx) {
                playItemAt(requestedIdx);
            }
        }
    }

    /**
     * Loader for currentItemIdx; its onPostExecute performs the same steps as the base class
     * without calling it.
     */
    public class CurrentItemLoadTask extends VideoUrlLoadTask {

        @Override
        protected void onPostExecute(final Boolean succ) {
            if (isDestroyed()) {
                return;
            }
            hideProgress();
            if (succ) {
                if (TextUtils.isEmpty(super.resolvedUrl)) {
                    AppHelper.showMessageDialog("无法获取视频地址", "", false,
                            CiDaoApplication.getCurrentActivity());
                } else {
                    videoUrl = super.resolvedUrl;
                    startPlayback();
                }
            } else {
                String msg = ErrorMessages.getLocalizedError();
                int err = ErrorMessages.getErrorCode();

                if (err == 86)
                    AppHelper.showMessageDialog("视频无缓存，请先联网", "", false,
                            CiDaoApplication.getCurrentActivity());
                else
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(err, msg), false,
                            CiDaoApplication.getCurrentActivity());
            }
        }
    }

    /**
     * Same flow as loadItem but for currentItemIdx with only the vdata id passed, so no item
     * selection follows the load.
     */
    private void loadCurrentItem() {
        showProgressText(getResources().getString(R.string.progress_loading_text));
        playStatSeekbar.setEnabled(false);

        int vdata_id = getVdataId(currentItemIdx);
        String preset_url = getItemUrl(currentItemIdx);

        if (vdata_id == -1) {
            // show error message box
            AppHelper.showMessageDialog("无法获取 vdata_id", "", false, this);
        } else {
            String cachedUrl = getCachedUrl(vdata_id);

            if (TextUtils.isEmpty(cachedUrl)) {
                // cache url not found, load url from server or local data
                VideoUrlLoadTask task = new CurrentItemLoadTask();
                task.presetUrl = preset_url;
                task.execute(vdata_id);
            } else {
                // use cached url
                videoUrl = cachedUrl;
                startPlayback();
            }
        }
    }

    private VideoItem getCurrentItem() {
        return getItemAt(currentItemIdx);
    }

    /**
     * Returns null for a null list or an out-of-range position, which gives getVdataId, getItemUrl
     * and updateTitle their defaults.
     */
    private VideoItem getItemAt(int position) {
        if (playList.getItems()==null) {
            return null;
        }
        if (position>=0&& position< playList.getItems().size()) {
            VideoItem item = playList.getItems().get(position);
            return item;
        }
        return null;
    }

    /**
     * Falls back to a fixed title when no current item exists.
     */
    private void updateTitle() {
        ActionBar ab = getSupportActionBar();
        if (ab!=null) {
            VideoItem item = getCurrentItem();
            String title = "课堂";
            if (item!=null) {
                title=item.getName();
            }
            ab.setTitle(title);
        }
    }

    /**
     * -1 means no item at pos; both loaders show an error dialog for it.
     */
    private int getVdataId(int pos) {
        int id = -1;
        VideoItem item = getItemAt(pos);
        if (item!=null) {
            id = item.getId();
        }
        return id;
    }

    private String getItemUrl(int pos) {
        String url = null;
        VideoItem item = getItemAt(pos);
        if (item!=null) {
            url = item.getUrl();
        }
        return url;
    }

    /**
     * The pause icon shows while the intended state is playing, the play icon otherwise.
     */
    private void updatePlayButton() {
        if (isPlaying) {
            AppUtil.setViewBackground(this,
                    displayButton, R.drawable.ic_bar_video_pause_selector);
        } else {
            AppUtil.setViewBackground(this,
                    displayButton, R.drawable.ic_bar_video_play_selector);
        }
    }

    /**
     * Double-tap handler: pausing cancels the auto-hide and starting arms it for 3 s. Unlike
     * togglePlayback, it does not show the play bar on pause.
     */
    private void togglePlayPause() {
        if (isPlaying) {
            controlsHideHandler.removeMessages(HIDE_CONTROLS_MESSAGE);
            pausePlayback();
        } else {
            controlsHideHandler.removeMessages(HIDE_CONTROLS_MESSAGE);
            controlsHideHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_MESSAGE, HIDE_CONTROLS_DELAY_MS);

            startPlayback();
        }
    }





    /**
     * A movement of at most 5 px on both axes counts as a tap: it hides visible controls and the
     * popup, or shows the hidden play bar. Example: down at (100,200) and up at (103,198) is a
     * tap, up at (140,200) is not.
     */
    private void toggleControlsIfTap() {
        if (playBarGroup.getVisibility()==View.VISIBLE) {   // Hide option when there is show touch down
            if ((Math.abs(touchDownX - touchUpX) <= 5) & (Math.abs(touchDownY - touchUpY) <= 5)) {
                hideControls();
                if (videoListPopup!=null && videoListPopup.isShowing()) {
                    videoListPopup.dismiss();
                }
            }
        } else {  // Show options when there are no options showing and the touch down is performed.
            if ((Math.abs(touchDownX - touchUpX) <= 5) & (Math.abs(touchDownY - touchUpY) <= 5)) {
                if (playBarGroup.getVisibility() != View.VISIBLE) {
                    showPlayBar();
                }
            }
        }
    }
    /**
     * Ends every touch sequence that reaches onSingleTapConfirmed, both real taps and the
     * ACTION_UP that onTouch forwards when the detector does not consume it. It toggles controls
     * for taps, resets gesture state, restarts the progress loop that seekByGesture stopped,
     * applies a pending seek, hides the overlay and restarts the auto-hide.
     */
    private void handleSingleTap(MotionEvent e) {
        touchUpX = e.getX();
        touchUpY = e.getY();
        toggleControlsIfTap();
        touchDownX=0;touchUpX=0;touchDownY=0;touchUpY=0;
        progressUpdater.startUpdates();
        startVolume = -1;
        scrollStep = 0;
        scrollDirection = "no";

        // While the file is still caching, a target past the cached or buffered percentage is not
        // sought now. inBufferArea is cleared and onCacheAvailable seeks when the data is there.
        if (pendingSeekPosition != -1) {
            // Paused first: an in-buffer seek restarts through onSeekComplete, a deferred one
            // through onCacheAvailable and then onSeekComplete. Example: a 100 s target in a 200 s
            // video gives progress 49; with secondary progress 60 and buffer 55 it is sought now,
            // with buffer 40 it is deferred.
            videoView.pause();

            // update progress
            playStatSeekbar.setProgress((int)((double)pendingSeekPosition*100.0/((double)videoView.getDuration()+0.001)));

            // check buffer position
            if (playStatSeekbar.getSecondaryProgress() < 100 && (playStatSeekbar.getProgress()>playStatSeekbar.getSecondaryProgress() ||
                    playStatSeekbar.getProgress()>getBufferPercent())) {
                // next position is in un-buffered area
                setInBufferArea(false);
                if (!AppHelper.isNetworkAvailable(getApplicationContext())) {
                    AppUtil.showToast("网络连接连接不可用");
                } else {
                    showProgressText(getResources().getString(R.string.progress_downloading_text));
                }

            } else {
                // next position is in buffered area
                setInBufferArea(true);
                hideProgress();
                videoView.seekTo((int)pendingSeekPosition);
            }

            currentTimeText.setText(AppUtil.formatDuration(pendingSeekPosition));

            // At 100% the end options stay visible.
            if (playStatSeekbar.getProgress()<100) {
                hideOptionsGroup();
            }
        }
        pendingSeekPosition = -1;   // set seek position to an invalid value

        // Hides the overlay 500 ms after a drag has shown it.
        if (volumeSpeedImage.getVisibility() == View.VISIBLE) {
            hideVolumeHandler.removeMessages(HIDE_VOLUME_MESSAGE);
            hideVolumeHandler.sendEmptyMessageDelayed(HIDE_VOLUME_MESSAGE, 500);
        }

        // Restarts the 3 s auto-hide only when the controls are visible during playback.
        if (isPlaying) {
            if (playBarGroup.getVisibility()==View.VISIBLE) {
                controlsHideHandler.removeMessages(HIDE_CONTROLS_MESSAGE);
                controlsHideHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_MESSAGE, HIDE_CONTROLS_DELAY_MS);
            }
        }
    }


    /**
     * Clamps to the range from 0 to the duration and writes the result into the overlay. Example:
     * 10 s minus an 18 s drag gives -8 s, clamped to 0.
     */
    private long clampSeekPosition(long pos) {
        if (pos <= 0) {
            pos = 0;
            volumeSpeedText.setText(AppUtil.formatDuration(pos));
        } else if (pos >= (long) videoView.getDuration()) {
            pos = (long) videoView.getDuration();
            volumeSpeedText.setText(AppUtil.formatDuration(videoView.getDuration()));
        } else {
            volumeSpeedText.setText(AppUtil.formatDuration(pos));
        }
        return pos;
    }

    /**
     * 0 and 1 are the seek forward and back icons, 2 and 3 volume up and down, 4 mute; other
     * values leave the icon as it is.
     */
    private void setVolumeIcon(int which) {
        switch (which) {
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
            default:
                break;
        }
    }

    /**
     * Preview only: it stops the progress loop so the seekbar is not overwritten, and sets
     * pendingSeekPosition to a base plus the drag's width fraction times 60 s. The base is the
     * player position inside the buffer, else the seekbar's share of the duration. Example: at 40
     * s, a drag right across a quarter of the width gives 55 s.
     */
    private void seekByGesture(float distanceX, float distanceY) {
        progressUpdater.stopUpdates();

        long currentPosition = isInBufferArea()?
              videoView.getCurrentPosition(): (videoView.getDuration()*playStatSeekbar.getProgress())/100;
        volumeSpeedView.setVisibility(View.VISIBLE);
        // distanceX is the last scroll step, previous minus current x, so a move to the right is
        // negative and shows fast forward; it only picks the icon.
        if (distanceX < 0) {
            pendingSeekPosition = clampSeekPosition(currentPosition + (long) (distanceY * 60 * 1000));
            setVolumeIcon(0);
        } else {
            pendingSeekPosition = clampSeekPosition(currentPosition + (long) (distanceY * 60 * 1000));
            setVolumeIcon(1);
        }

    }

    /**
     * Sets the volume from the captured start volume plus the drag's height fraction times
     * maxVolume, clamped to the stream's range.
     */
    private void adjustVolume(float distanceX, float distanceY) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume <= 0) {
                startVolume = 0;
            }
        }

        volumeSpeedView.setVisibility(View.VISIBLE);

        // Truncates toward zero. Example: maxVolume 15, start 5, a drag up 0.4 of the height gives
        // delta 6 and volume 11, shown as "  73%".
        int deltaVolume = (int) (distanceY * maxVolume);
        int newVolume = startVolume + deltaVolume;

        if (newVolume > maxVolume) {
            newVolume = maxVolume;
        } else if (newVolume < 0) {
            newVolume = 0;
        }
        volumeSpeedText.setText(formatVolumePercent(String.valueOf(volumeFormat.format((float) newVolume / maxVolume))));

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

        // distanceX here is onScroll's distanceY, positive for an upward step, so it picks the up
        // or down icon; zero volume shows mute.
        if (newVolume != 0 && distanceX > 0) {
            setVolumeIcon(2);
        } else if (newVolume != 0 && distanceX < 0) {
            setVolumeIcon(3);
        } else if (newVolume == 0) {
            setVolumeIcon(4);
        }
    }

    /**
     * Expects text like "0.73" from volumeFormat, whose US symbols give the '.' that the split
     * needs. "1.00" gives "100%", "0.00" gives "  00%" and "0.73" gives "  73%".
     */
    private String formatVolumePercent(String volume) {
        String[] volumeString = volume.split("\\.");

        if (volumeString[0].equals("1")) {
            volume = ("100%");
        } else {
            if(volumeString[0].equals("0") & volumeString[1].equals("00")){
                volume = ("  00%");
            }
            else {
                volume = ("  ".concat(volumeString[1]).concat("%"));
            }
        }
        return volume;
    }


    /**
     * Pauses the view and clears the intended state, so buffering and seek callbacks do not
     * restart it.
     */
    private void pausePlayback() {
        videoView.pause();
        isPlaying = false;
        updatePlayButton();
    }

    /**
     * Hides the action bar and the play bar; showPlayBar brings both back.
     */
    private void hideControls() {
        getSupportActionBar().hide();
        playBarGroup.setVisibility(View.GONE);
    }

    /**
     * Hides the overlay and cancels the network hint only when the overlay was visible.
     */
    private void hideProgress() {
        if (progressGroup.getVisibility()==View.VISIBLE) {
            progressGroup.setVisibility(View.GONE);
            cancelHideProgress();
        }
    }

    private void hideOptionsGroup() {
        playOptionsGroup.setVisibility(View.GONE);
    }


    /**
     * Play button and replay handler: pausing also shows the play bar so it stays visible, while
     * starting arms the 3 s auto-hide.
     */
    private void togglePlayback() {
        if (isPlaying) {
            controlsHideHandler.removeMessages(HIDE_CONTROLS_MESSAGE);
            showPlayBar();
            pausePlayback();
        } else {
            controlsHideHandler.removeMessages(HIDE_CONTROLS_MESSAGE);
            controlsHideHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_MESSAGE, HIDE_CONTROLS_DELAY_MS);
            startPlayback();
        }
    }

    /**
     * Loads the following item or, after the last one, shows a toast. Example: with 4 items at
     * index 3, new_idx 4 reaches the toast branch.
     */
    private void playNextItem() {
        int new_idx = currentItemIdx+1;
        if (new_idx>=0 && new_idx<playList.getItems().size()) {
            hideOptionsGroup();
            loadItem(new_idx);
        } else if (new_idx>= playList.getItems().size()){
            AppUtil.showToast("全部播放完毕");
        }
    }

    /**
     * Cache progress callback: shows the cached share as secondary progress and completes a
     * deferred seek once the target lies below the cached share and within the player's buffered
     * share. Example: a target at 50 waits through a report of 45 and is sought at a report of 51
     * if bufferPercent is at least 50.
     */
    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
        playStatSeekbar.setSecondaryProgress(percentsAvailable);
        // update playbar if needed
        if ((!isInBufferArea())&&(playStatSeekbar.getProgress()<playStatSeekbar.getSecondaryProgress()) && (playStatSeekbar.getProgress() <= getBufferPercent())) {
            setInBufferArea(true);
            // Percent back to milliseconds: 50% of 200000 ms gives 100000; the seek restarts
            // playback through onSeekComplete.
            int seekPos = (videoView.getDuration()*playStatSeekbar.getProgress())/100;
            videoView.seekTo(seekPos);
        }
    }

    /**
     * Cancels the hint and reports before super finishes the activity, so the result set in
     * reportLearningResult is delivered.
     */
    @Override
    public void onBackPressed() {
        cancelHideProgress();
        reportLearningResult();
        super.onBackPressed();
    }

    /**
     * Routes the play button, item chooser, replay and next options.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.displayButton: {
                togglePlayback();
                break;
            }
            case R.id.chooseVideoItemButton: {
                showVideoList();
                break;
            }
            case R.id.playAgain: {
                replayVideo();
                break;
            }
            case R.id.playNext: {
                playNextItem();
                break;
            }
        }
    }


    /**
     * Called by VideoView at the end of a video; errors do not get here because the error listener
     * returns true.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
    }

    /**
     * Window features and flags come before setContentView, which requestWindowFeature requires.
     * The cache service is started before anything else, and an IllegalStateException there ends
     * the activity with a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_fullscreen);

        try{
            HttpDnsHelper.getHttpDnsService(this);
            DownloadCache.getCache();
            DownloadCache.getCache().startDownload(this, "");
        }catch (IllegalStateException exception) {
            AppUtil.showToast("无法启动缓存服务");
            finish();
            return;
        }

        // A missing or empty playlist ends the activity before any view setup or EventBus
        // registration.
        Intent intent = getIntent();
        playList = intent.getParcelableExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_LIST");
        if (playList==null || playList.getItems()==null || playList.getItems().size()==0) {
            this.finish();
            return;
        }

        videoType = intent.getIntExtra("com.bradedex.zzplay.VAL_VIDEO_TYPE", 0);
        directQuestItemIdx = intent.getIntExtra("com.bradedex.zzplay.VAL_VL_DIRECT_QUEST_ITEM_IDX", 0);
        questListPosition = intent.getIntExtra("com.bradedex.zzplay.VAL_QUEST_LIST_POSITION", 0);

        errorDialogShowing = false;

        // initViews has to run before updatePlayButton and loadCurrentItem, which both use its
        // views.
        initViews();
        EventBus.getDefault().register(this);

        updatePlayButton();
        updateChooseButtonVisibility();
        loadCurrentItem();

        // Controls start visible and hide 3 s later.
        showPlayBar();
        controlsHideHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_MESSAGE, HIDE_CONTROLS_DELAY_MS);

        Analytics.getInstance().logEventWithLabel("z5_reach_video_fullscreen", "");
        // The gesture hint toast appears only until the hint flag is set.
        if (!AppPreferences.isHintShown("hint_video_gesture_hint")){
            AppPreferences.setHintShown(true, "hint_video_gesture_hint");
            AppUtil.showToast("滑动手指，快进和调节音量。双击暂停视频。");
        }

        if (videoType==1) {
            Analytics.getInstance().logFullscreenVideo();
        }

    }

    /**
     * The rating item is hidden, and the speed item is hidden below API 23, where PlaybackParams
     * are not available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_learn_menu, menu);
        menu.findItem(R.id.action_rating).setVisible(false);
        if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M){
            menu.findItem(R.id.action_change_playback_rate).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Also runs after onCreate ended early, when videoView is still null. It stops playback,
     * destroys the popup, cancels the hint, releases the cache and removes the EventBus
     * subscription.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (videoView!=null) {
            videoView.stopPlayback();
        }
        if (videoListPopup!=null) {
            videoListPopup.destroy();
            videoListPopup = null;
        }
        cancelHideProgress();

        DownloadCache.releaseCache(this);
        EventBus.getDefault().unregister(this);
        AppUtil.onDebugEvent(String.format("DVF Exit"));

    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        togglePlayPause();
        return true;
    }

    /**
     * Consumes every event of a double-tap sequence.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    /**
     * Returning true makes onTouch return true for ACTION_DOWN, so the views keep receiving the
     * rest of the gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        touchDownX = e.getX();
        touchDownY = e.getY();
        return true;
    }

    /**
     * Item picked elsewhere, for example in the popup: out-of-range or current positions are
     * ignored; otherwise playback pauses and the item loads.
     */
    public void onEvent(EventModels.PositionEvent event) {
        int position = event.position;
        if (position>=0 && playList.getItems()!=null&& position < playList.getItems().size() && position!=currentItemIdx) {
            pausePlayback();
            loadItem(position);
        }
    }

    /**
     * Returning false leaves a fast drag's ACTION_UP unconsumed, so onTouch forwards it to the tap
     * handler, which applies the pending seek.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_change_playback_rate:{
                showSpeedDialog();
                break;
            }
            case R.id.action_change_video_host_node:{
                switchLine();
                break;
            }
            case R.id.action_fix_video:{
                showRepairDialog("视频修复", "如果你无法播放当前视频，且网络情况又较好，可以尝试修复视频，以正常观看。");
                break;
            }
            // Same exit steps as onBackPressed, then finish; returning true stops further handling
            // of the item.
            case android.R.id.home: {
                cancelHideProgress();
                reportLearningResult();
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses, saves the position for onResume, stops the progress loop and cancels the hint.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
        if (videoView!=null) {
            AppPreferences.setPositionAfterPause(videoView.getCurrentPosition());
        }
        isVisible = false;
        progressUpdater.stopUpdates();
        cancelHideProgress();
        Analytics.getInstance().pauseSession(this);

    }

    /**
     * Stores the player for speed changes, re-enables seeking and installs the seek, info and
     * buffering listeners on it.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        final MediaPlayer mp = mediaPlayer;

        hideProgress();
        playStatSeekbar.setEnabled(true);

        controlsHideHandler.removeMessages(HIDE_CONTROLS_MESSAGE);
        // Right after a video completed, the next item prepares without showing the play bar.
        if (!completed) {
            showPlayBar();
        }
        if (isPlaying) {
            controlsHideHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_MESSAGE, HIDE_CONTROLS_DELAY_MS);
        }


        // A finished seek restarts the view and hides the overlay only while the intended state is
        // playing.
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (isPlaying) {
                    hideProgress();
                    videoView.start();
                    updatePlayButton();
                }
            }
        });

        // Buffering start pauses behind a downloading text; buffering end hides it and restarts
        // only while playing. Returning false leaves the info unconsumed.
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                        showProgressText(getResources().getString(R.string.progress_downloading_text));
                        videoView.pause();
                        break;
                    }
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                        hideProgress();
                        if (isPlaying) {
                            videoView.start();
                        }
                        break;
                    }
                }
                return false;
            }
        });
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                setBufferPercent(percent);
            }
        });

        // The speed is applied after start; when not playing, only the button is refreshed.
        if (isPlaying) {
            videoView.start();
            applyPlaybackSpeed();
        } else {
            updatePlayButton();
        }
        totalTimeText.setText("/" + AppUtil.formatDuration(videoView.getDuration()));
    }

    /**
     * Any progress change, including the updater's, means the video is no longer at its end.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        completed = false;
    }

    /**
     * Restores the position saved in onPause, paused with the play bar shown, once isVisible is
     * false, then restarts the progress loop.
     */
    @Override
    protected void onResume() {
        super.onResume();

        int seek_pos = AppPreferences.getPositionAfterPause();
        if (seek_pos!=-1 && !isVisible) {
            isPlaying = false;
            videoView.seekTo(seek_pos);
            videoView.pause();
            showPlayBar();
        }
        Analytics.getInstance().resumeSession(this);
        CiDaoApplication.setTopActivity(this);

        progressUpdater.startUpdates();
    }

    /**
     * Passes fractions of the view size measured from the gesture start e1, so a drag across half
     * the width gives 0.5. If the first event has equal movement on both axes, the direction stays
     * undecided for the next event.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        if (scrollStep==0 && scrollDirection.equals("no")){
            if(Math.abs(distanceX)>Math.abs(distanceY)){
                scrollDirection="horizontal";
                scrollStep++;
            } else if(Math.abs(distanceX)<Math.abs(distanceY)){
                scrollDirection="vertical";
                scrollStep++;
            }
        }

        if(scrollDirection.equals("horizontal")){
            // Horizontal drags seek: the last step picks the icon and the width fraction gives the
            // offset.
            seekByGesture(distanceX, (e2.getX() - e1.getX()) / videoView.getWidth());
        } else if (scrollDirection.equals("vertical")) {
            // Vertical drags set the volume; e1.y minus e2.y makes an upward drag positive.
            adjustVolume(distanceY, (e1.getY() - e2.getY()) / videoView.getHeight());
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Fired by the detector after a tap that did not turn into a double tap, and called directly
     * by onTouch for unconsumed ACTION_UP events.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        handleSingleTap(e);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Applies a seekbar drag as a seek or defers it, like handleSingleTap. Example: a 200000 ms
     * video at progress 40 gives seek_pos 80000; with secondary progress 30 it is deferred, with
     * 100 it is sought at once.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        controlsHideHandler.removeMessages(HIDE_CONTROLS_MESSAGE);
        if (isPlaying) {
            controlsHideHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_MESSAGE, HIDE_CONTROLS_DELAY_MS);
        }
        // Do seek
        int seek_pos = (videoView.getDuration()*seekBar.getProgress())/100;
        videoView.pause();

        if (playStatSeekbar.getSecondaryProgress() < 100 && ((seekBar.getProgress()>playStatSeekbar.getSecondaryProgress()) || (seekBar.getProgress() > getBufferPercent()))) {
            setInBufferArea(false);
            if (!AppHelper.isNetworkAvailable(getApplicationContext())) {
                AppUtil.showToast("网络连接不可用");
            } else {
                showProgressText(getResources().getString(R.string.progress_downloading_text));
            }
        } else {
            setInBufferArea(true);
            hideProgress();
            videoView.seekTo(seek_pos);
        }

        currentTimeText.setText(AppUtil.formatDuration(seek_pos));
        if (seekBar.getProgress()<100) {
            hideOptionsGroup();
        }
    }

    /**
     * Feeds every event to the detector; an ACTION_UP the detector leaves unconsumed still reaches
     * the tap handler so the gesture is finished.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)){
            return true;
        } else{
            if(event.getAction() == MotionEvent.ACTION_UP) {
                onSingleTapConfirmed(event);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Immersive full-screen flags are set again each time the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * When the marker closes during playback, the 3 s auto-hide restarts.
     */
    public void onEvent(EventModels.CloseMarker event) {
        if (isPlaying) {
            controlsHideHandler.removeMessages(HIDE_CONTROLS_MESSAGE);
            controlsHideHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_MESSAGE, HIDE_CONTROLS_DELAY_MS);
        }
    }

    /**
     * Losing focus during playback arms a 6 s auto-hide; gaining focus, or any event while paused,
     * cancels it so the controls stay up.
     */
    public void onEvent(EventModels.FocusEvent event) {
        if (!event.focus && isPlaying) {
            controlsHideHandler.removeMessages(HIDE_CONTROLS_MESSAGE);
            controlsHideHandler.sendEmptyMessageDelayed(HIDE_CONTROLS_MESSAGE, HIDE_CONTROLS_DELAY_MS*2);
        } else {
            controlsHideHandler.removeMessages(HIDE_CONTROLS_MESSAGE);
        }
    }

    /**
     * A new URL for the current item: stored under its vdata id unless that id is 0, both URL
     * fields are cleared so it counts as new, and while playing the item reloads at once.
     */
    public void onEvent(EventModels.UrlHolder urlHolder) {
        String url = urlHolder.url;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        int vdata_id= getVdataId(currentItemIdx);
        if (vdata_id!=0) {
            AppPreferences.setValidCachedVdataUrl(vdata_id, urlHolder.url);
        }
        videoUrl="";
        loadedUrl="";
        if (isPlaying) {
            loadCurrentItem();
        }
    }

    /**
     * The item chooser shows only when there is more than one item.
     */
    private void updateChooseButtonVisibility() {
        if (playList.getItems()!=null && playList.getItems().size()>1) {
            chooseVideoItemButton.setVisibility(View.VISIBLE);
        } else {
            chooseVideoItemButton.setVisibility(View.GONE);
        }
    }
    private boolean isInBufferArea() {
        return inBufferArea;
    }
    private int getBufferPercent() {
        return bufferPercent;
    }

    private float getPlaybackSpeed(){
        return AppPreferences.getPlaybackRate();
    }
    /**
     * Returns the stored URL only when its final cache file exists, otherwise an empty string,
     * which sends the loaders to the URL task.
     */
    private String getCachedUrl(final int vdata_id) {
        String cachedUrl = AppPreferences.getValidCachedVdataUrl(vdata_id);

        if (TextUtils.isEmpty(cachedUrl))
            return "";

        // check if we have cache url available
        File cacheFile = DownloadCache.getFinalFile(cachedUrl);

        if (cacheFile!=null && cacheFile.exists()) {
            return cachedUrl;
        }

        return "";
    }

    /**
     * Makes currentItemIdx follow the playlist's playing index.
     */
    private void syncIndexFromList() {
        if (playList!=null) {
            currentItemIdx = playList.getPlayingItemIndex();
        }
    }

    /**
     * Resolves a playable URL on a background thread and starts playback with it on the main
     * thread. Its fields are written in doInBackground and read in onPostExecute, which AsyncTask
     * runs after the background step.
     */
    public class VideoUrlLoadTask extends AsyncTask<Integer, String, Boolean> {

        /**
         * Holds the first execute argument; both callers pass a vdata id there, and it keys the
         * stored URL and the presenter calls.
         */
        private int itemIndex = 0;
        private String resolvedUrl = null;
        /**
         * Item URL set by the caller before execute; when non-empty it is resolved directly and no
         * stored or server lookup happens.
         */
        public String presetUrl = null;

        /**
         * Shown only if the overlay is hidden, because showProgressText keeps an already visible
         * text.
         */
        @Override
        protected void onPreExecute() {
            showProgressText(getResources().getString(R.string.progress_default_text));
        }

        @Override
        protected Boolean doInBackground(final Integer... values) {
            // Order of sources: the preset URL, then the URL stored under the id, then the
            // presenter, by quest for types 1 and 2 and by id otherwise.
            boolean succ = true;
            // resolve the video url, from the server if it is not cached
            if (!TextUtils.isEmpty(presetUrl)) {
                resolvedUrl = HostManager.resolveUrl(presetUrl);
            } else {
                itemIndex = values[0];
                String url = AppPreferences.getValidCachedVdataUrl(itemIndex);
                if (TextUtils.isEmpty(url)) {
                    if (!AppHelper.isNetworkAvailable(ActivityDirectVideoFullscreen.this)) {
                        // Code 86 marks the offline case for onPostExecute, which shows its own
                        // message for it.
                        ErrorMessages.setError("No internet", 86);
                        succ = false;
                    } else {

                        // get server for video url
                        if (videoType==1 || videoType==2) {
                            QuestSyncPresenter presenter = PresenterHolder.getPresenter();
                            Quest quest = presenter.getQuestList().get(questListPosition);

                            String[] urls = new String[1];
                            succ = presenter.getVideoUrlByQuest(quest, itemIndex, urls);
                            // Error code 2 gets exactly one retry with the same arguments.
                            if (!succ && ErrorMessages.getErrorCode()==2) {
                                succ = PresenterHolder.getPresenter().getVideoUrlByQuest(quest, itemIndex, urls);
                            }
                            resolvedUrl = HostManager.resolveUrl(urls[0]);
                            // The resolved URL is stored under the id, where getCachedUrl,
                            // switchLine and deleteCachedFiles look it up.
                            AppPreferences.setValidCachedVdataUrl(itemIndex, resolvedUrl);
                        } else {
                            String[] urls = new String[1];
                            succ = PresenterHolder.getPresenter().fetchVideoUrl(itemIndex, urls);
                            if (!succ && ErrorMessages.getErrorCode()==2) {
                                succ = PresenterHolder.getPresenter().fetchVideoUrl(itemIndex, urls);
                            }
                            resolvedUrl = HostManager.resolveUrl(urls[0]);
                            AppPreferences.setValidCachedVdataUrl(itemIndex, resolvedUrl);

                        }
                    }
                } else {
                    resolvedUrl = url;
                }
            }
            return succ;
        }

        /**
         * Skips all UI work once the activity is destroyed. Success with an empty URL shows a
         * dialog; otherwise the URL becomes videoUrl and playback starts. Failure shows the
         * offline message for code 86 and a message built from the code and text otherwise.
         */
        @Override
        protected void onPostExecute(final Boolean succ) {
            if (isDestroyed()) {
                return;
            }

            hideProgress();
            if (succ) {
                if (TextUtils.isEmpty(resolvedUrl)) {
                    AppHelper.showMessageDialog("无法获取视频地址", "", false,
                            CiDaoApplication.getCurrentActivity());
                } else {
                    videoUrl = resolvedUrl;
                    startPlayback();

                }
            } else {
                String msg = ErrorMessages.getLocalizedError();
                int err = ErrorMessages.getErrorCode();

                if (err == 86)
                    AppHelper.showMessageDialog("视频无缓存，请先联网", "", false,
                            CiDaoApplication.getCurrentActivity());
                else
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(err, msg), false,
                            CiDaoApplication.getCurrentActivity());
            }
        }
    }
}
