/*
 * Plays a finished video and offers ways to pass it on: recommending it to the list, saving it to
 * the device gallery, copying a share code, or sending a link to a social channel. Intent extras
 * read in onCreate decide which options appear, and the player's state listener shows or hides the
 * share panel along with the player controls. It also finishes a save once buffering reaches 100
 * percent. Sharing either uploads the video first through a retrying three-step task, or asks the
 * server for a share code directly, and every server path shows and dismisses one shared waiting
 * dialog. Saving copies a local or cached file into the public DCIM folder and then asks the media
 * scanner to index it.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.model.CastInfo;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.zzplay.module.social.Utils.UMAdapt;
import com.bradedex.zzplay.module.social.Utils.UMAdapt.SHARE_MEDIA;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.play.presenter.RemoteSyncPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.PermissionHelper;
import com.bradedex.player.tool.RetryingTask;
import com.bradedex.zzplay.ui.adapter.CastListAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.videoplayer.ZZVideoControlView.VideoPlayStateListener;
import com.bradedex.zzplay.ui.widget.videoplayer.ZZBaseVideoPlayer;
import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * One click handler serves every button wired in initViews, dispatching on the view id.
 */
public class ActivityVideoShare extends AppCompatActivity implements View.OnClickListener{
    private ZZBaseVideoPlayer videoPlayer = null;
    private TextView titleTextView;
    private FrameLayout closeButton;
    private RelativeLayout messageContainer;
    private TextView messageTextView;
    private ScrollView shareContentGroup;

    private LinearLayout playDetailButton;
    private ImageView playDetailIcon;
    private RecyclerView userListView;
    private CastListAdapter userAdapter;

    private LinearLayout recommendGroup;
    private LinearLayout saveVideoGroup;
    private LinearLayout copyVideoCodeGroup;
    private LinearLayout wechatGroup;
    private LinearLayout wechatCircleGroup;
    private LinearLayout qqGroup;
    private LinearLayout qzoneGroup;
    private LinearLayout sinaWeiboGroup;

    private LinearLayout cancelShareGroup;
    private TextView cancelShareButton;

    /**
     * Written in onPause and read in onResume, so playback continues from where the screen was
     * left.
     */
    private int playbackPosition;
    private ProgressDialog waitingDialog;
    private ProgressDialog downloadDialog;
    /**
     * Last buffering percent the player reported. A save that has to download starts its progress
     * bar from this value instead of from zero.
     */
    private int downloadPercent = 0;
    /**
     * True while a save is waiting for the player to buffer the whole video. It is cleared when
     * the save runs or when the user presses the abort button on the download dialog.
     */
    private boolean downloading = false;
    /**
     * Limits the volume hint to one showing per activity instance, on top of the counter kept in
     * preferences.
     */
    private boolean volumeTipShown = false;

    /**
     * Receives player events. Buffering progress drives the download-then-save path, and
     * controller visibility drives the share panel.
     */
    private VideoPlayStateListener videoPlayStateListener = new VideoPlayStateListener() {
        @Override
        public void onBufferingUpdate(final int percent) {
            // Stored even when no save is pending, so a save started later shows the progress
            // already reached.
            downloadPercent = percent;
            // At 100 the dialog closes, but the save only runs if the local or cached file is
            // already there. Otherwise downloading stays true, and a later update at 100 tries
            // again.
            if(percent >= 100) {
                dismissDownloadDialog();
                if(downloading){
                    File file = getVideoFile();
                    if(file!=null && file.isFile() && file.exists()) {
                        downloading = false;
                        saveVideoToAlbum(file);
                    }
                }
            } else if(downloading){
                // For example, percent 40 shows the bar at 40 of 100. The number text is hidden by
                // ensureDownloadDialog.
                showDownloadProgress("视频下载中", percent, 100);
            }
        }

        @Override
        public void onPlayError(int what, int extra) {
            showPlayError(what, extra);
        }

        @Override
        public void onControllerHidden() {
            // The share panel and the cancel row hide and show together with the player controls,
            // so the video is not covered while the controls are gone.
            shareContentGroup.setVisibility(GONE);
            cancelShareGroup.setVisibility(GONE);
        }

        @Override
        public void onControllerShown() {
            shareContentGroup.setVisibility(VISIBLE);
            cancelShareGroup.setVisibility(VISIBLE);
        }

        @Override
        public void onPlayStarted() {
            // The hint only applies to non-original videos that can be recommended, and only while
            // the preference counter allows it. Each showing uses up one count.
            if(!volumeTipShown && !originalMaterial && supportRecommend && AppPreferences.isCreateVideoVolumeHintAvailable()) {
                volumeTipShown = true;
                AppPreferences.decrementCreateVideoVolumeHint();
                showMessage("若声音过大，可在设置中关闭“视频人声自动调节”");
            }
        }

        // The share screen has nothing to do on these.
        @Override
        public void onPlayCompleted() {
        }

        @Override
        public void onPlayPaused() {
        }

        @Override
        public void onEnterFullscreen() {
        }

        @Override
        public void onExitFullscreen() {
        }
    };

    /**
     * Shows at most one error dialog at a time. The dialog offers a contact action and cannot be
     * cancelled by tapping outside it.
     */
    private void showPlayError(int what, int extra) {
        // The pair (-38, 0) is dropped without any dialog.
        if(what == -38 && extra == 0)
            return;
        // Set here and cleared by the dismiss listener below, so repeated errors while a dialog is
        // open do not stack up more dialogs.
        if(errorDialogShowing)
            return;
        errorDialogShowing = true;

        String text = "提示：等待视频缓冲完，再操作，可以避免大部分错误。";
        // An unknown error whose extra is the IO code or Integer.MIN_VALUE swaps the general
        // buffering hint for the network hint.
        if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN && (extra == MediaPlayer.MEDIA_ERROR_IO
                || extra == Integer.MIN_VALUE)){
            text = "可能是您当下的网络环境受限，您可以切换网络尝试解决该错误。";
        }

        // The raw codes are appended to the hint text, e.g. what 1 and extra -1004 end the message
        // with "1, -1004".
        String message = text + String.format("错误信息 %d, %d", what, extra);
        MaterialDialog playErrorDialog = new MaterialDialog.Builder(this)
                .title("无法播放视频")
                .content(message)
                .cancelable(false)
                .positiveText("联系客服")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        AppUtil.showContactDialog(ActivityVideoShare.this, "VS");
                    }
                }).build();
        // Resetting the flag on dismiss lets the next error show a fresh dialog.
        playErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                errorDialogShowing = false;
            }
        });
        playErrorDialog.show();
    }

    private boolean errorDialogShowing = false;
    private String shareMessage;
    private String videoTitle;
    private String recommendName;
    private String coverUrl;

    /**
     * Default false. When set, the recommend, save and copy-code options are hidden and channel
     * shares go through fetchCodeAndShare with no upload.
     */
    private boolean originalMaterial;
    private boolean supportRecommend;
    /**
     * Default true from the intent. A successful upload clears it, so later shares reuse the
     * uploaded video. A failed upload sets it back to true.
     */
    private boolean needUpload;
    private boolean closeShareChannel;
    /**
     * Never null after onCreate returns normally, because onCreate finishes the activity when it
     * is missing or has no playable URL.
     */
    private VideoShareInfo shareInfo;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeBtn:
                hideMessage();
                break;
            case R.id.playDetailBtn:
                // The expanded state lives in shareInfo rather than in the view, so the toggle
                // reads the same flag that expand and collapse write.
                if(shareInfo.isDetailExpanded())
                    collapsePlayDetail();
                else
                    expandPlayDetail();
                break;
            case R.id.recommendGroup:
                showRecommendDialog();
                break;
            case R.id.saveVideoGroup:
                // A local or cached copy is saved at once. If there is none, the player is pointed
                // at the URL so it fetches the video, and onBufferingUpdate finishes the save once
                // it reaches 100.
                File file = getVideoFile();
                if(file!=null && file.isFile() && file.exists()) {
                    downloading = false;
                    saveVideoToAlbum(file);
                } else {
                    // With no local or cached file, the player is pointed at the URL so it fetches
                    // the video. onBufferingUpdate finishes the save once it reaches 100.
                    downloading = true;
                    videoPlayer.setVideoPath(shareInfo.getPlayableUrl());
                    showDownloadProgress("视频下载中", downloadPercent, 100);
                }
                break;
            case R.id.copyVideoCodeGroup:
                copyVideoCode();
                break;
            case R.id.wechatGroup:
                shareByChannel(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.wechatCircleGroup:
                shareByChannel(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.qqGroup:
                shareByChannel(SHARE_MEDIA.QQ);
                break;
            case R.id.qzoneGroup:
                shareByChannel(SHARE_MEDIA.QZONE);
                break;
            case R.id.sinaWeiboGroup:
                shareByChannel(SHARE_MEDIA.SINA);
                break;
            // Goes through onBackPressed so that a fullscreen player leaves fullscreen instead of
            // closing the screen.
            case R.id.cancelShareButton:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(videoPlayer != null){
            // The position is read before pausing so onResume can seek back to it.
            playbackPosition = videoPlayer.getCurrentPosition();
            videoPlayer.pausePlayback();
        }
        // Also cancels the pending auto-hide message, so nothing fires while the screen is paused.
        hideMessage();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_share);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Intent defaults: supportRecommend and needUpload are true, while originalMaterial and
        // closeShareChannel are false. Title and cover URL may be null.
        originalMaterial = this.getIntent().getBooleanExtra("com.bradedex.zzplay.VAL_SHARE_ORIGINAL_MATERIAL", false);
        supportRecommend = this.getIntent().getBooleanExtra("com.bradedex.zzplay.VAL_SHARE_SUPPORT_RECOMMEND", true);
        videoTitle = this.getIntent().getStringExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_TITLE");
        coverUrl = this.getIntent().getStringExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_COVER_URL");
        needUpload = this.getIntent().getBooleanExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_NEED_UPLOAD", true);
        shareInfo = this.getIntent().getParcelableExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_INFO");
        closeShareChannel = this.getIntent().getBooleanExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_CLOSE_SHARE_CHANNEL", false);

        // Finishing here returns before initViews, so videoPlayer stays null. onPause, onResume
        // and onDestroy check for null because of this.
        if(shareInfo==null || TextUtils.isEmpty(shareInfo.getPlayableUrl())) {
            AppUtil.showToast("视频信息错误");
            this.finish();
            return;
        }
        // initShareContent only needs shareInfo. initViews must run before updateVisibility, which
        // sets up the views it finds.
        initShareContent();
        initViews();

        updateVisibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(videoPlayer!=null)
            videoPlayer.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the top activity. uploadAndShare reads that through
        // getCurrentActivity for its error dialog.
        CiDaoApplication.setTopActivity(this);
        if(videoPlayer != null) {
            // Seeks to the position saved in onPause before starting, so playback continues rather
            // than restarting.
            videoPlayer.seekVideoTo(playbackPosition);
            videoPlayer.startPlayback();
            videoPlayer.prepareControls();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to the social auth helper so login and share flows started from
        // this screen can complete.
        UMAdapt.AuthAction.create(this).onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, and only a second press closes the screen.
        if(videoPlayer.isFullscreen()){
            videoPlayer.exitFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Used only for original material. It asks for a share code by play id and shares it to the
     * given platform. A failed request just closes the waiting dialog, and an empty code shows a
     * toast.
     */
    private void fetchCodeAndShare(final SHARE_MEDIA platform) {
        showWaitingDialog("通信中...");
        RemoteSyncPresenter.fetchShareCode(
                shareInfo.getPlayId(),
                new RemoteSyncPresenter.DataCallback<String>() {
                    @Override
                    public void onResult(boolean success, String zzmShareCode) {
                        dismissWaitingDialog();
                        if (success) {
                            if (!TextUtils.isEmpty(zzmShareCode)) {
                                shareToPlatform(zzmShareCode, platform);
                            } else {
                                AppUtil.showToast("分享码获取失败");
                            }
                        }
                    }
                });
    }

    /**
     * Builds the text that goes with a share from the roles the current user played, and settles
     * who counts as the recommender.
     */
    private void initShareContent(){
        shareMessage = "";
        List<String> castNames = new ArrayList<>();
        List<CastInfo> castInfoList = shareInfo.getCastList();
        if(castInfoList!=null && castInfoList.size()>0) {
            for (CastInfo castInfo : castInfoList) {
                // Matches cast entries by user id against the signed-in user and skips null
                // entries, so only the user's own roles are named.
                if (castInfo != null && castInfo.getUserId() == PresenterHolder.getPresenter().getUserNumber()) {
                    castNames.add(castInfo.getRoleName());
                }
            }
        }
        // One role gives its name, two give "A、B", and three or more give the first two plus the
        // count, e.g. roles A, B, C give "A、B等3个角色". The size <= 2 branch can only see exactly
        // two.
        if(castNames.size() > 0) {
            shareMessage = String.format("干嘛呢？我在最最剧场饰演了角色：%s，很有意思，过来捧个场呗？(～￣▽￣)～", castNames.size()==1?castNames.get(0)
                    :(castNames.size() <= 2 ? String.format("%s、%s", castNames.get(0), castNames.get(1))
                    : String.format("%s、%s等%d个角色", castNames.get(0), castNames.get(1), castNames.size())));
        } else {
            shareMessage = "干嘛呢？我在最最剧场发现了一段对话，很有意思，你看吗？(～￣▽￣)～";
        }
        // The signed-in user as a message item. The zeros and empty string fill fields this screen
        // does not use.
        GroupMessageItem currentUser = new GroupMessageItem(
                PresenterHolder.getPresenter().getStoredUserName(),
                PresenterHolder.getPresenter().getUserGender(),
                0,
                PresenterHolder.getPresenter().getUserNumber(),
                0, "", 0);
        // recommendName comes from the incoming recommender when there is one, otherwise from the
        // current user. Afterwards shareInfo carries the current user as recommender for any later
        // upload.
        GroupMessageItem recommendUser = currentUser;
        if(shareInfo.getRecommendUser()!=null)
            recommendUser = shareInfo.getRecommendUser();
        shareInfo.setRecommendUser(currentUser);
        // When the name is empty, recommendName stays null and buildSavePath leaves the
        // recommender out of the file name.
        if(!TextUtils.isEmpty(recommendUser.userName))
            recommendName = recommendUser.userName;
        // For original material this message replaces whichever one was built above.
        if(originalMaterial) {
            shareMessage = "小伙伴们！这个日语素材我在剧本模式下反复训练了好久~你有兴趣挑战一下吗？？";
        }
    }

    /**
     * Empty text is ignored. Removing the pending message first means each new message gets a full
     * 10 seconds before it hides.
     */
    private void showMessage(String message){
        if(!TextUtils.isEmpty(message)) {
            messageContainer.setVisibility(VISIBLE);
            messageTextView.setText(message);
            messageHandler.removeMessages(0);
            messageHandler.sendEmptyMessageDelayed(0, 10000);
        }
    }

    private void hideMessage(){
        messageContainer.setVisibility(GONE);
        messageHandler.removeMessages(0);
    }
    /**
     * What 0 is the auto-hide message. The no-argument Handler binds to the looper of the thread
     * that creates the activity, which is the main thread.
     */
    private final Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hideMessage();
        }
    };

    /**
     * The arrow icon, the list visibility and the shareInfo flag are always changed together so
     * they stay in step.
     */
    private void expandPlayDetail(){
        playDetailIcon.setImageResource(R.drawable.ic_arrow_gray_up);
        userListView.setVisibility(VISIBLE);
        shareInfo.setDetailExpanded(true);
    }

    private void collapsePlayDetail(){
        playDetailIcon.setImageResource(R.drawable.ic_arrow_gray_down);
        userListView.setVisibility(GONE);
        shareInfo.setDetailExpanded(false);
    }

    /**
     * Finds the views, gives the cast list adapter the cast entries from shareInfo, and registers
     * this activity for every clickable group. The message box starts hidden.
     */
    private void initViews(){
        videoPlayer = (ZZBaseVideoPlayer)findViewById(R.id.videoPlayer);

        titleTextView = (TextView)findViewById(R.id.videoTitle);
        messageContainer = (RelativeLayout)findViewById(R.id.messageContainer);
        closeButton = (FrameLayout)findViewById(R.id.closeBtn);
        messageTextView = (TextView)findViewById(R.id.messageTextView);
        messageContainer.setVisibility(GONE);

        shareContentGroup = (ScrollView)findViewById(R.id.shareContentGroup);
        playDetailButton = (LinearLayout)findViewById(R.id.playDetailBtn);
        playDetailIcon = (ImageView)findViewById(R.id.playDetailIcon);
        userListView = (RecyclerView)findViewById(R.id.userListView);

        recommendGroup = (LinearLayout)findViewById(R.id.recommendGroup);
        saveVideoGroup = (LinearLayout)findViewById(R.id.saveVideoGroup);
        copyVideoCodeGroup = (LinearLayout)findViewById(R.id.copyVideoCodeGroup);
        wechatGroup = (LinearLayout)findViewById(R.id.wechatGroup);
        wechatCircleGroup = (LinearLayout)findViewById(R.id.wechatCircleGroup);
        qqGroup = (LinearLayout)findViewById(R.id.qqGroup);
        qzoneGroup = (LinearLayout)findViewById(R.id.qzoneGroup);
        sinaWeiboGroup = (LinearLayout)findViewById(R.id.sinaWeiboGroup);

        cancelShareGroup = (LinearLayout)findViewById(R.id.cancelShareGroup);
        cancelShareButton = (TextView)findViewById(R.id.cancelShareButton);

        userListView.setLayoutManager(new LinearLayoutManager(this));
        userAdapter = new CastListAdapter(this, null, shareInfo.getCastList());
        userListView.setAdapter(userAdapter);

        closeButton.setOnClickListener(this);
        playDetailButton.setOnClickListener(this);
        recommendGroup.setOnClickListener(this);
        saveVideoGroup.setOnClickListener(this);
        copyVideoCodeGroup.setOnClickListener(this);
        wechatGroup.setOnClickListener(this);
        wechatCircleGroup.setOnClickListener(this);
        qqGroup.setOnClickListener(this);
        qzoneGroup.setOnClickListener(this);
        sinaWeiboGroup.setOnClickListener(this);
        cancelShareButton.setOnClickListener(this);
    }

    /**
     * Original material hides recommend, save and copy code, and leaves the channel groups as the
     * layout has them. Otherwise recommend shows only when allowed and channels are open. Copy
     * code is GONE when recommend shows and INVISIBLE otherwise, so it keeps its space.
     * closeShareChannel hides four channel groups; the weibo group is not changed here.
     */
    private void updateVisibility(){
        if(originalMaterial) {
            recommendGroup.setVisibility(GONE);
            saveVideoGroup.setVisibility(GONE);
            copyVideoCodeGroup.setVisibility(GONE);
        } else {
            if(supportRecommend && !closeShareChannel) {
                recommendGroup.setVisibility(VISIBLE);
                copyVideoCodeGroup.setVisibility(View.GONE);
            } else {
                recommendGroup.setVisibility(GONE);
                copyVideoCodeGroup.setVisibility(View.INVISIBLE);
            }

            saveVideoGroup.setVisibility(VISIBLE);

            if(closeShareChannel) {
                wechatGroup.setVisibility(GONE);
                wechatCircleGroup.setVisibility(GONE);
                qqGroup.setVisibility(GONE);
                qzoneGroup.setVisibility(GONE);
            } else {
                wechatGroup.setVisibility(VISIBLE);
                wechatCircleGroup.setVisibility(VISIBLE);
                qqGroup.setVisibility(VISIBLE);
                qzoneGroup.setVisibility(VISIBLE);
            }
        }
        // The player is set up after the option visibility. The cover comes from the local cache
        // path for the cover URL, and the listener is attached before playback starts in onResume.
        videoPlayer.setSupportFullscreen(true);
        videoPlayer.setVideoPath(shareInfo.getPlayableUrl());
        videoPlayer.setVideoCoverImage(PlayPresenter.getCachePath(coverUrl));
        videoPlayer.setVideoPlayStateListener(videoPlayStateListener);
        titleTextView.setText(videoTitle);
        // The cast list always starts collapsed, whatever the flag in the incoming shareInfo says.
        collapsePlayDetail();
    }

    /**
     * Progress flags for the upload task. They are fields rather than locals, so every retry of
     * the task sees which steps have already finished.
     */
    private boolean stepFailed = false;
    private boolean uploadPathReady = false;
    private boolean uploadDone = false;
    private boolean submitDone = false;
    private String uploadedVideoUrl;
    /**
     * Three steps in order: get an upload path and URL from the server, upload the file, then
     * report the share as a recommendation or a channel share. Each failing server call is
     * repeated once at once when the error code is 2. The outcome is handled in onResult on the
     * callback.
     */
    private void uploadAndShare(final boolean isRecommend,
                                final String recommendReason,
                                final String filePath,
                                final SHARE_MEDIA platform) {
        final Map<String, String> pathInfo = new HashMap<>();
        final VideoShareInfo shareFormData = new VideoShareInfo();

        new RetryingTask(new RetryingTask.RetryCallback() {

            // finished steps are skipped, so a retry resumes at the step that failed
            @Override
            public boolean attempt() {
                if(!uploadPathReady) {
                    // The server fills pathInfo with the upload URL and path.
                    uploadPathReady = PresenterHolder.getPresenter().requestShareVideoUploadAuth(shareInfo.getPlayId(), shareInfo.getMsgIdList(), pathInfo);
                    if (!uploadPathReady && ErrorMessages.getErrorCode()==2)
                        uploadPathReady = PresenterHolder.getPresenter().requestShareVideoUploadAuth(shareInfo.getPlayId(), shareInfo.getMsgIdList(), pathInfo);
                    stepFailed = !uploadPathReady;
                    if(uploadPathReady) {
                        // If the server succeeds but leaves out the URL or the path, the step
                        // counts as not ready while stepFailed stays false. onResult then shows
                        // the path toast instead of the server error dialog.
                        uploadedVideoUrl = pathInfo.containsKey("upload_video_url") ? pathInfo.get("upload_video_url") : "";
                        final String uploadPath = pathInfo.containsKey("upload_video_path") ? pathInfo.get("upload_video_path") : "";
                        if (TextUtils.isEmpty(uploadedVideoUrl) || TextUtils.isEmpty(uploadPath))
                            uploadPathReady = false;
                        shareInfo.setVideoUploadPath(uploadPath);
                    }
                }
                if(!uploadPathReady)
                    return false;

                if(!uploadDone) {
                    // Uploads whatever is at filePath to the URL returned in the first step.
                    uploadDone = FileTransfer.uploadFile(uploadedVideoUrl, filePath);
                    stepFailed = !uploadDone;
                }
                if(!uploadDone)
                    return false;

                if(!submitDone) {
                    // A recommendation sends the publish JSON with the reason set. A channel share
                    // sends the channel JSON named after the platform.
                    if(isRecommend) {
                        shareInfo.setRecommendReason(recommendReason);
                        String shareJson = shareInfo.toPublishJson();
                        if (!(submitDone = PresenterHolder.getPresenter().reportNewVideoShare(shareJson, shareFormData))
                                && ErrorMessages.getErrorCode()==2)
                            submitDone = PresenterHolder.getPresenter().reportNewVideoShare(shareJson, shareFormData);
                    } else {
                        String shareJson = shareInfo.toUploadChannelJson(getPlatformName(platform));
                        if (!(submitDone = PresenterHolder.getPresenter().reportChannelShareVideo(shareJson, shareFormData))
                                && ErrorMessages.getErrorCode()==2)
                            submitDone = PresenterHolder.getPresenter().reportChannelShareVideo(shareJson, shareFormData);
                    }
                    stepFailed = !submitDone;
                }

                // False reports this attempt as failed to RetryingTask.
                return submitDone;
            }

            @Override
            public void onStart() {
                showWaitingDialog("视频上传中...");
            }

            @Override
            public void onResult(boolean success) {
                dismissWaitingDialog();
                if (success) {
                    needUpload = false;
                    shareInfo.setShareVideoId(shareFormData.getShareVideoId());
                    shareInfo.setShareVideoCode(shareFormData.getShareVideoCode());
                    shareInfo.setShareVideoPath(shareFormData.getShareVideoPath());
                    if(isRecommend) {
                        AppUtil.showToast("推荐上榜成功");
                        // Tells other screens through EventBus that a recommendation was made.
                        EventBus.getDefault().post(new EventModels.ShareEmptyEvent());
                    } else {
                        if(platform!=null) {
                            shareToPlatform(shareInfo.getShareVideoCode(), platform);
                        } else {
                            copyShareCode(shareInfo.getShareVideoCode());
                        }
                    }
                } else {
                    // When a server call reported failure, a dialog shows the error code and
                    // message. Otherwise the toast names the first step that did not finish.
                    needUpload = true;
                    if(stepFailed) {
                        String errorMessage = ErrorMessages.getLocalizedError();
                        AppHelper.showMessageDialog("通信错误，请稍候重试",
                                AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), errorMessage), false, CiDaoApplication.getCurrentActivity());
                    } else if(!uploadPathReady) {
                        AppUtil.showToast("上传路径获取失败，请重试");
                    } else if(!uploadDone) {
                        AppUtil.showToast("上传失败，请重试");
                    } else if (isRecommend) {
                        AppUtil.showToast("推荐上榜失败，请重试");
                    } else {
                        AppUtil.showToast("分享失败，请重试");
                    }
                }
            }
        }).execute();
    }

    /**
     * Before the first successful upload, recommending goes through the full upload. After that,
     * only the reason is submitted.
     */
    private void recommendVideo(final String recommendReason) {
        if(needUpload) {
            uploadAndShare(true, recommendReason, shareInfo.getPlayableUrl(), null);
        } else {
            submitRecommendation(recommendReason);
        }
    }

    /**
     * Sends the comment JSON, which includes the reason, and stores the returned code. A refresh
     * event is posted only when shareInfo reports itself as recommended.
     */
    private void submitRecommendation(final String recommendReason) {
        showWaitingDialog("通信中...");
        shareInfo.setRecommendReason(recommendReason);
        RemoteSyncPresenter.fetchShareCodeByVideoId(
                shareInfo.toCommentJson(),
                new RemoteSyncPresenter.DataCallback<String>() {
                    @Override
                    public void onResult(boolean success, String zzmShareCode) {
                        dismissWaitingDialog();
                        if (success) {
                            if (!TextUtils.isEmpty(zzmShareCode)) {
                                shareInfo.setShareVideoCode(zzmShareCode);

                                if(shareInfo.isRecommended()){
                                    EventBus.getDefault().post(new EventModels.VideoShareHolder(shareInfo));
                                }

                                AppUtil.showToast("推荐上榜成功");
                            } else {
                                AppUtil.showToast("推荐上榜失败");
                            }
                        }
                    }
                });
    }

    /**
     * Requests a code for the given channel. With a null platform the code is copied to the
     * clipboard instead of shared. A failed request just closes the waiting dialog.
     */
    private void shareVideoCodeByMedia(final SHARE_MEDIA platform) {

        showWaitingDialog("通信中...");
        RemoteSyncPresenter.fetchShareCodeByPlayKey(
                shareInfo.toShareChannelJson(getPlatformName(platform)),
                new RemoteSyncPresenter.DataCallback<String>() {
                    @Override
                    public void onResult(boolean success, String shareVideoCode) {
                        dismissWaitingDialog();
                        if (success) {
                            if (!TextUtils.isEmpty(shareVideoCode)) {
                                shareInfo.setShareVideoCode(shareVideoCode);
                                if (platform != null) {
                                    shareToPlatform(shareVideoCode, platform);
                                } else {
                                    copyShareCode(shareVideoCode);
                                }
                            } else {
                                AppUtil.showToast("分享码获取失败");
                            }
                        }
                    }
                });
    }

    /**
     * Maps a platform to the channel name put into the share JSON. null gives "VideoShareCode",
     * and any platform not listed gives "SocialShare".
     */
    private String getPlatformName(SHARE_MEDIA shareMedia) {
        String channelName = "VideoShareCode";
        if(shareMedia == null)
            channelName = "VideoShareCode";
        else if(shareMedia == SHARE_MEDIA.WEIXIN)
            channelName = "WechatSession";
        else if(shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE)
            channelName = "WechatTimeLine";
        else if(shareMedia == SHARE_MEDIA.QQ)
            channelName = "QQ";
        else if(shareMedia == SHARE_MEDIA.QZONE)
            channelName = "Qzone";
        else if(shareMedia == SHARE_MEDIA.SINA)
            channelName = "Sina";
        else
            channelName = "SocialShare";
        return channelName;
    }

    /**
     * Builds a web link from the code, titled with the video title, with the cover URL as
     * thumbnail and the share message as text. Results come back to shareListener.
     */
    private void shareToPlatform(final String shareCode, SHARE_MEDIA shareChannel) {

        String shareUrl = buildShareUrl(shareCode);
        UMAdapt.WebObject webObject = new UMAdapt.WebObject(shareUrl);
        webObject.setTitle(videoTitle);
        webObject.setThumbImage(new UMAdapt.ImageObject2(ActivityVideoShare.this,
                coverUrl));
        webObject.setDescription(shareMessage);

        new UMAdapt.ShareAction(ActivityVideoShare.this)
                .setPlatform(shareChannel)
                .setText(shareMessage)
                .setMedia(webObject).setCallback(shareListener).share();
    }

    /**
     * Only errors and cancels give feedback. Start and success are silent.
     */
    private UMAdapt.ShareCallback shareListener = new UMAdapt.ShareCallback() {
        @Override
        public void onStart(SHARE_MEDIA shareMedia) {
        }

        @Override
        public void onResult(SHARE_MEDIA shareMedia) {
        }

        @Override
        public void onError(SHARE_MEDIA shareMedia, Throwable throwable) {
            AppUtil.showToastWithDuration("分享失败", Toast.LENGTH_SHORT);
        }

        @Override
        public void onCancel(SHARE_MEDIA shareMedia) {
            AppUtil.showToastWithDuration("分享被取消", Toast.LENGTH_SHORT);
        }
    };

    // 是否显示键盘
    private void toggleKeyboard() {
        // Toggles rather than shows, so it relies on the keyboard being hidden when the recommend
        // dialog opens.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null)
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void hideKeyboard(View v) {
        // A null view is ignored, since its window token is needed.
        if(v == null)
            return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * autoDismiss is off, so invalid input keeps the dialog open with a toast. Only a valid reason
     * closes it and starts the recommendation.
     */
    private void showRecommendDialog() {
        View reasonView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_video_share_recommend_reason, null, false);
        final AppCompatEditText recommendEditText = (AppCompatEditText)reasonView.findViewById(R.id.videoRecommendReasonEditText);

        new MaterialDialog.Builder(this)
                .title("推荐上榜")
                .cancelable(false)
                .autoDismiss(false)
                .customView(reasonView, false)
                .positiveText("确定")
                .negativeText("取消")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The reason is trimmed, then newlines are removed, then it is checked. It
                        // must not be empty and must be at most 50 characters, so 50 passes and 51
                        // is rejected.
                        String recommendReason = recommendEditText.getText().toString();
                        if (!TextUtils.isEmpty(recommendReason))
                            recommendReason = AppUtil.trimWhitespace(recommendReason);
                        if (!TextUtils.isEmpty(recommendReason))
                            recommendReason = recommendReason.replaceAll("\n", "");
                        if (TextUtils.isEmpty(recommendReason))
                            AppUtil.showToast("推荐语不能为空");
                        else if (recommendReason.length() > 50)
                            AppUtil.showToast("推荐语不能超过50字");
                        else {
                            // The keyboard is hidden while the edit text still has its window
                            // token, before the dialog is dismissed.
                            hideKeyboard(recommendEditText);
                            dialog.dismiss();
                            recommendVideo(recommendReason);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Raises the keyboard when the dialog appears, so the user can type the
                        // reason at once.
                        toggleKeyboard();
                    }
                })
                .show();
    }

    /**
     * One waiting dialog is shared by all server calls. A dialog already showing is closed and
     * shown again with the new message.
     */
    public void showWaitingDialog(String message) {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
        ensureWaitingDialog();
        waitingDialog.setMessage(message);
        waitingDialog.show();
    }

    public void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Creates the dialog on first use, then updates the title, maximum and progress on each call.
     */
    public void showDownloadProgress(String title, int progress, int maxProgress) {
        ensureDownloadDialog();
        downloadDialog.setTitle(title);
        downloadDialog.setMax(maxProgress);
        downloadDialog.show();
        downloadDialog.setProgress(progress);
    }

    public void dismissDownloadDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }

    /**
     * Built once. Hiding the number format leaves only the percent. The abort button closes the
     * dialog and clears downloading, so a later update at 100 does not save, although the player
     * keeps buffering.
     */
    private void ensureDownloadDialog() {
        if (downloadDialog == null) {
            downloadDialog = new ProgressDialog(this);
            downloadDialog.setCancelable(false);
            downloadDialog.setIndeterminate(false);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setProgressNumberFormat(null);
            downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "中止", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    downloading = false;
                }
            });
        }
    }

    private void ensureWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog(this);
            // Not cancelable, so only dismissWaitingDialog closes it when the matching callback
            // arrives.
            waitingDialog.setCancelable(false);
        }
    }

    /**
     * The file is checked again after permission is granted, since it may have disappeared while
     * the request was pending.
     */
    private void saveVideoToAlbum(final File videoFile) {
        PermissionHelper.requestStoragePermission(this, false, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                if(videoFile==null || !videoFile.isFile() || !videoFile.exists()) {
                    AppUtil.showToast("视频文件不存在，请退出重试");
                    return;
                }

                final String path = buildSavePath();
                 /* output file object */
                final File outputFile = new File(path);

                // path shown to the user: last directory and file name
                String shortPath = "DCIM目录";
                // Builds the short path shown to the user from the parent folder and file name,
                // e.g. ".../DCIM/clip.mp4" gives "DCIM/clip.mp4". The default text stays when
                // there are not two separators.
                int lastSeparator = path.lastIndexOf(File.separator);
                if(lastSeparator>=0 && lastSeparator < path.length()) {
                    String parentPath = path.substring(0, lastSeparator);
                    int parentSeparator = !TextUtils.isEmpty(parentPath) ? parentPath.lastIndexOf(File.separator) : -1;
                    if(parentSeparator>=0 && parentSeparator + 1 < path.length())
                        shortPath = path.substring(parentSeparator + 1);
                }

                // A file already at this path, meaning the same title, recommender and minute, is
                // reported as saved without copying again.
                if (outputFile.isFile() && outputFile.exists()) {
                    AppUtil.showToast("已保存到系统相册\n保存路径：" + shortPath);
                    return;
                }

                    /* start coping the video file*/
                if (AppUtil.copyFile(videoFile, outputFile)) {
                    // notify the media library
                    scanMediaFile(outputFile.getAbsolutePath());
                    AppUtil.showToast("已保存到系统相册\n保存路径：" + shortPath);
                } else {
                    AppUtil.showToast("保存失败，请重试");
                }
            }
        });
    }

    /**
     * Adds a video row to the external media store. DATE_TAKEN is in milliseconds, duration is
     * added only when positive, and width and height only when positive and above API 16. The MIME
     * type is always mp4.
     */
    public static void insertVideoToMediaStore(
            Context context, final String path,
            long createTime,
            int width, int height, long duration) {
        createTime  = resolveTime(createTime);
        ContentValues values = buildVideoContentValues(path, createTime);
        values.put(MediaStore.Video.Media.DATE_TAKEN, createTime);
        if (duration > 0) {
            values.put(MediaStore.Video.Media.DURATION, duration);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (width > 0) {
                values.put(MediaStore.Video.Media.WIDTH, width);
            }
            if (height > 0) {
                values.put(MediaStore.Video.Media.HEIGHT, height);
            }
        }
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Zero or negative times become the current time, so callers can pass 0 to mean now.
     */
    private static long resolveTime(long time) {
        if(time <= 0) time = System.currentTimeMillis();
        return time;
    }

    /**
     * Title and display name are the file name. The modified and added dates are in seconds,
     * unlike DATE_TAKEN, and the size is read from the file on disk.
     */
    private static ContentValues buildVideoContentValues(
            final String path, long createTime) {
        ContentValues values = new ContentValues();
        File file = new File(path);

        createTime  = resolveTime(createTime);
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.DATE_MODIFIED, createTime / 1000);
        values.put(MediaStore.Video.Media.DATE_ADDED, createTime / 1000);
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, file.length());
        return values;
    }

    /**
     * The name is the title, then the recommender when known, then a minute timestamp. A name that
     * fails the validity check drops the recommender part.
     */
    private String buildSavePath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_DCIM).getAbsolutePath();
        Date date = new Date();
        // Minute precision means two saves in the same minute give the same path, which
        // saveVideoToAlbum treats as already saved.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");
        String dateString = simpleDateFormat.format(date);

        String fileName = TextUtils.isEmpty(recommendName)
                ? String.format("%s-%s", videoTitle, dateString)
                : String.format("%s-%s推荐-%s", videoTitle, recommendName, dateString);

        if(!AppUtil.isValidName(fileName))
            fileName = String.format("%s-%s", videoTitle, dateString);
        // keep the whole path, including the ".mp4" suffix, within 255 characters
        final int suffixLength = ".mp4".length();
        // The whole path, including the ".mp4" suffix, is kept within 255 characters. For example,
        // a 25-character DCIM path leaves 255-25-1-4 = 225, so a 230-character name is cut to 225
        // and the full path is exactly 255.
        int length = 255 - path.length() - File.separator.length() - suffixLength;
        if(fileName.length() >= length)
            fileName = fileName.substring(0, length);
        path = path + File.separator + fileName + ".mp4";

        return path;
    }

    private void scanMediaFile(String path) {
        // An empty path is ignored. Otherwise a scan broadcast asks the media scanner to index the
        // file so it appears in the gallery.
        if (TextUtils.isEmpty(path)) return;
        Uri uri = Uri.fromFile(new File(path));
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(scanFileIntent);
    }

    private String buildShareUrl(final String code) {
        // The code is appended to the fixed share page address exactly as given.
        return String.format("%s%s", "http://share.example/public/share.php?code=", code);
    }

    private void copyVideoCode() {
        // A code from an earlier upload or request is copied right away. Otherwise
        // shareByChannel(null) fetches one, and for non-original videos a null platform ends in
        // copyShareCode.
        String shareCode = shareInfo.getShareVideoCode();
        if(!TextUtils.isEmpty(shareCode))
            copyShareCode(shareCode);
        else
            shareByChannel(null);
    }

    private void copyShareCode(final String shareCode) {
        // The copied code is also stored in preferences as the user's latest share code. An empty
        // code only shows a toast.
        if(!TextUtils.isEmpty(shareCode)) {
            AppUtil.copyToClipboard(shareCode);
            AppUtil.showToast("分享码已复制");
            AppPreferences.setMyShareCode(shareCode);
        } else {
            AppUtil.showToast("分享码不存在");
        }
    }

    /**
     * Original material only needs a code by play id. Other videos are uploaded first until one
     * upload has succeeded, and after that a code is requested for the channel.
     */
    private void shareByChannel(SHARE_MEDIA platform) {
        if(originalMaterial) {
            fetchCodeAndShare(platform);
        } else if(needUpload) {
            uploadAndShare(false, "", shareInfo.getPlayableUrl(), platform);
        } else {
            shareVideoCodeByMedia(platform);
        }
    }

    private File getVideoFile(){
        // The playable URL is first tried as a local file path. If that fails, the player cache
        // path for it is returned whether or not that file exists, so callers check before using
        // it.
        String videoPath = shareInfo.getPlayableUrl();
        File videoFile = new File(videoPath);
        if(videoFile.isFile() && videoFile.exists())
            return videoFile;

        return new File(PlayPresenter.getCachePath(videoPath));
    }
}
