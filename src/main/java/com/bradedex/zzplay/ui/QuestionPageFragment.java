/*
 * Shows one question page inside the host ActivityQuestionPageV2 as a RecyclerView driven by
 * QuestionPageAdapter, and turns what the user enters into edits on the page's answer object:
 * text, choices, photos or a voice recording. The host activity supplies the question (by
 * position), its answer state and its answer page (by page index), so most methods cast
 * getActivity() and need the fragment to be attached. A voice answer is recorded by pressing and
 * holding: a delayed handler message starts an Mp3Recorder, while two more handlers refresh the
 * volume image every 100 ms and count seconds up to a 600 second limit. Photos and finished
 * recordings are uploaded by AsyncTask subclasses to presigned URLs from the question page, with
 * up to three tries. EventBus events drive the playback icons, the recording hints and view
 * refreshes, and when pageSubmit is set each answer change asks the activity to refresh its submit
 * bar.
 */
package com.bradedex.zzplay.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.software.shell.fab.ActionButton;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.play.module.QuestionPage;
import com.bradedex.play.module.SubmitForm;
import com.bradedex.zzplay.module.mp3recorder.Mp3Recorder;
import com.bradedex.play.module.Question;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.PermissionHelper;
import com.bradedex.player.tool.SimpleVoicePlayer;
import com.bradedex.zzplay.ui.adapter.QuestionPageAdapter;
import com.bradedex.zzplay.ui.adapter.QuestionPageAdapter.PhotoInputViewHolder;
import com.bradedex.zzplay.ui.adapter.QuestionPageAdapter.TitleViewHolder;
import com.bradedex.zzplay.ui.adapter.QuestionPageAdapter.VoiceRecordViewHolder;
import com.bradedex.zzplay.ui.event.EventModels.ChoiceIndex;
import com.bradedex.zzplay.ui.event.EventModels.IdNotice;
import com.bradedex.zzplay.ui.event.EventModels.IdResult;
import com.bradedex.zzplay.ui.event.EventModels.PageId;
import com.bradedex.zzplay.ui.event.EventModels.PauseCodeEvent;
import com.bradedex.zzplay.ui.event.EventModels.PlayProgress;
import com.bradedex.zzplay.ui.event.EventModels.ReviewRecord;
import com.bradedex.zzplay.ui.event.EventModels.ItemIndex;
import com.bradedex.zzplay.ui.event.EventModels.SelectionIndex;
import com.bradedex.zzplay.ui.event.EventModels.StopCodeEvent;
import com.bradedex.zzplay.ui.event.EventModels.TextRecord;

import app.player.VocabListHolder;
import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Acts as the adapter's UserInputListener, so list rows report edits, photo actions and voice taps
 * back here, where they are applied to the answer page from getOrCreateAnswer.
 */
public class QuestionPageFragment extends Fragment implements QuestionPageAdapter.UserInputListener {
    /* ----- control key section ----- */
    private static final String KEY_QUESTION_PAGE_ID = "question_page_id";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_POSITION = "position";
    private static final String KEY_PAGE_SUBMIT = "page_submit";
    /* ----- control key section ----- */

    /* ----- static variable section ----- */
    private static final int DEFAULT_STATE = 0;
    //camera
    public static final int REQUEST_CAPTURE_IMAGE = 0;
    /**
     * Read only through getMaxRecordSeconds. The timer shows a countdown over the last ten seconds
     * (590 to 600) and stops the recording when the count reaches 600.
     */
    private static final int MAX_RECORD_SECONDS = 600;
    /* ----- static variable section ----- */

    /* ----- bundle section ----- */
    public int questionPageId = -1;
    /**
     * Both stay -1 until onCreate reads the arguments. position selects the question through the
     * activity's getQuestionItem; questionPageId appears only in the voice file name built by
     * buildVoicePath.
     */
    public int position = -1;
    /* ----- bundle section ----- */

    /* ----- data section ----- */
    private SubmitForm questionPage;
    /**
     * When true, every answer edit calls notifyAnswerChanged. The questionPage field above is only
     * filled in onCreateView by loadQuestionPage, so it is null before the view exists.
     */
    public boolean pageSubmit;
    /* ----- data section ----- */

    /* ----- instance variable section ----- */
    private RecyclerView recyclerView;
    private QuestionPageAdapter adapter;
    private ActionButton recordButton;
    private ViewGroup recordStateHintGroup;
    /**
     * Index of the question the camera is capturing for. It is set in onAddPhotoRequested and read
     * in onActivityResult, because the camera result carries no question index.
     */
    private int questionIdx = -1;

    //save file instance
    private File tempImageFile;
    /**
     * A new recorder is made for every recording in startRecording; stopRecording only stops it
     * while isRecording reports true.
     */
    private Mp3Recorder recorder;
    //record gesture state
    private boolean longPressed = false;
    /**
     * longPressed becomes true when the delayed long-press message fires, and onRecordReleased
     * uses it to tell a short tap (hint toast) from a hold (end the recording). recordLimitReached
     * is set by the timer when the limit is hit, so the later release does not finish the
     * recording a second time; both flags are reset on each press.
     */
    private boolean recordLimitReached = false;

    //long click handler
    private final Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 is queued by onRecordPressed with the system long-press timeout and
            // removed on release and in onDestroyView, so it only arrives while the finger is
            // still down.
            if (msg.what == 0) {
                //long pressed
                longPressed = true;
                startRecordingAfterLongPress();
            }
        }
    };
    /* ----- instance variable section ----- */

    /* ----- record & volume variable section ----- */
    //record animation
    private ImageView recordVoiceHint;
    //volume animation
    private ImageView volumeHintImage;
    private ImageView cancelSendImage;
    private TextView recordHintText;
    private TextView timerHintText;
    private TextView timeoutHintText;
    //volume handler
    private Handler volumeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the volume level sent by updateVolumeLevel through
            // sendEmptyMessage; it is not a message type.
            int volumeLevel = msg.what;

            // Maps the level onto image levels 1 to 9 by thresholds. For example 70 fails the
            // tests for below 53, 60 and 66 and passes below 72, giving level 3; 75 gives 4 and 90
            // gives 9. Both 53 to 59 and 60 to 65 map to level 2.
            if (volumeLevel < 53) {
                volumeHintImage.setImageLevel(1);
            } else if (volumeLevel < 60) {
                volumeHintImage.setImageLevel(2);
            } else if (volumeLevel < 66) {
                volumeHintImage.setImageLevel(2);
            } else if (volumeLevel < 72) {
                volumeHintImage.setImageLevel(3);
            } else if (volumeLevel < 78) {
                volumeHintImage.setImageLevel(4);
            } else if (volumeLevel < 80) {
                volumeHintImage.setImageLevel(5);
            } else if (volumeLevel < 82) {
                volumeHintImage.setImageLevel(6);
            } else if (volumeLevel < 84) {
                volumeHintImage.setImageLevel(7);
            } else if (volumeLevel < 86) {
                volumeHintImage.setImageLevel(8);
            } else {
                volumeHintImage.setImageLevel(9);
            }
        }
    };
    /**
     * Each run calls updateVolumeLevel, which posts this runnable again after 100 ms. The loop
     * ends only when stopVolumeUpdates clears the handler queue.
     */
    private Runnable volumeRunnable = new Runnable() {
        @Override
        public void run() {
            updateVolumeLevel();
        }
    };

    //recording timer
    int recordElapsed = 0;
    /**
     * recordElapsed counts whole seconds since startRecordTimer reset it, and the touch listener
     * also reads it to choose hints. timerStopped keeps the runnable from posting itself again.
     */
    private boolean timerStopped = false;
    private Handler timerHandler = new Handler();
    /**
     * Runs once a second after startRecordTimer posts it, counting one second before updating the
     * hint overlay.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Example with the 600 second limit: at 590 the countdown shows 10; at 600 it shows 0
            // and the stop branch below also runs.
            recordElapsed++;
            // In the final ten seconds, inclusive of the limit, the mic and volume images give way
            // to the seconds left. The countdown stays hidden while the cancel image is visible,
            // which the touch listener shows when the finger has slid above the button.
            if ((recordElapsed >= getMaxRecordSeconds() - 10) && recordElapsed <= getMaxRecordSeconds()) {
                int timeToLeft = getMaxRecordSeconds() - recordElapsed;
                recordVoiceHint.setVisibility(View.GONE);
                volumeHintImage.setVisibility(View.GONE);

                timerHintText.setText(String.valueOf(timeToLeft));

                if (cancelSendImage.getVisibility() != View.VISIBLE) {
                    timerHintText.setVisibility(View.VISIBLE);
                } else {
                    timerHintText.setVisibility(View.GONE);
                }
            } else if (recordElapsed > getMaxRecordSeconds()) {
                recordVoiceHint.setVisibility(View.GONE);
                volumeHintImage.setVisibility(View.GONE);

                recordHintText.setVisibility(View.GONE);

                timerHintText.setVisibility(View.GONE);

                cancelSendImage.setVisibility(View.GONE);

                timeoutHintText.setVisibility(View.VISIBLE);
            }

            // At the limit: timerStopped blocks the repost, and recordLimitReached makes
            // onRecordReleased skip finishRecording, since the recording is already stopped here.
            if (recordElapsed >= getMaxRecordSeconds()) {
                AppUtil.showToast("录音时间过长");
                timerStopped = true;
                recordLimitReached = true;

                finishRecording();
            }

            // The next tick is scheduled one second later only while the timer has not been
            // stopped.
            if (!timerStopped) {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };
    /* ----- record & volume variable section ----- */

    public QuestionPageFragment() {
        // Required empty public constructor
    }

    /**
     * Shared end point for both the finger release after a long press and the timer hitting the
     * limit.
     */
    private void finishRecording() {
        stopRecording();
    }

    /**
     * Decodes in two passes. The first pass, with inJustDecodeBounds, reads only the image size;
     * the second decodes the pixels with a power-of-two inSampleSize. Returns null when the file
     * is null or missing or an IOException occurs.
     */
    private Bitmap decodeScaledBitmap(File pictureFile) {

        if (pictureFile != null && pictureFile.exists()) {
            Bitmap bitmap = null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;  //这个只获取属性
            try {
                try (FileInputStream boundsStream = new FileInputStream(pictureFile)) {
                    bitmap = BitmapFactory.decodeStream(boundsStream, null, opts);
                }
                //获取屏幕大小
                int rqsW = AppUtil.getScreenWidth(getActivity());
                int scaleFactor = 2;
                //计算缩放倍数
                int scale = 1;
                // Doubles the sample size while halving the image once more would still leave it
                // at least as wide as the screen. So the decoded width stays at or above the
                // screen width unless the photo was already narrower. Example: width 4000 and
                // screen 1080: 4000/2 = 2000 ≥ 1080 gives scale 2, then 4000/4 = 1000 < 1080
                // stops, so the bitmap is decoded about 2000 wide.
                while (opts.outWidth / scaleFactor >= rqsW) {
                    scale *= 2;
                    scaleFactor = scale * 2;
                }
                //生成缩减的Bitmap图片
                opts = new BitmapFactory.Options();
                opts.inSampleSize = scale;
                try (FileInputStream pixelStream = new FileInputStream(pictureFile)) {
                    bitmap = BitmapFactory.decodeStream(pixelStream, null, opts);
                }
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns null for a null form or for any type other than the five listed. The form is only
     * used to choose; the fragment itself loads its question later through the host activity, by
     * position.
     */
    public static QuestionPageFragment newInstance(SubmitForm form, int qpid, int position, boolean pageSubmit) {
        QuestionPageFragment fragment = null;
        if (form == null) {
            return null;
        }
        // A switch on a String calls hashCode on it, so a null type throws NullPointerException
        // here.
        switch (form.getType()) {

            case "input":
            case "record":
            case "single_choice":
            case "multi_choice":
            case "take_photo":
                fragment = new QuestionPageFragment();
                break;
        }

        if (fragment != null) {
            Bundle args = new Bundle();
            args.putInt(KEY_QUESTION_PAGE_ID, qpid);
            args.putInt(KEY_POSITION, position);
            args.putBoolean(KEY_PAGE_SUBMIT, pageSubmit);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Shows the button, choosing the record icon when the answer has no voice path in slot 0 and
     * the re-record icon when it does.
     */
    private void updateRecordButtonIcon() {
        recordButton.setVisibility(View.VISIBLE);
        String voicePath = getRecordedVoicePath();
        if (TextUtils.isEmpty(voicePath)) {
            recordButton.setImageResource(R.drawable.ic_question_page_record);
        } else {
            recordButton.setImageResource(R.drawable.ic_question_page_rerecord);
        }
    }

    /**
     * equals is called on the literal, so a null state name gives false.
     */
    public boolean isAnsweringState() {
        String state = getAnswerState();
        return "answering".equals(state);
    }

    /**
     * Only record pages in the answering state get a visible button with the hold-to-record
     * gesture; every other page hides it.
     */
    private void setupRecordTouchListener() {
        if ("record".equals(getQuestionPage().getType()) && isAnsweringState()) {
            updateRecordButtonIcon();
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Pager scrolling is turned off while the finger is down so a sideways drag
                    // cannot change page during a recording; UP or CANCEL turns it back on.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ActivityQuestionPageV2) getActivity()).setPagerScrollable(false);
                        recordButton.setState(ActionButton.State.PRESSED);
                        onRecordPressed();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ActivityQuestionPageV2) getActivity()).setPagerScrollable(true);
                        recordButton.setState(ActionButton.State.NORMAL);
                        onRecordReleased();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (recordElapsed > getMaxRecordSeconds()) {
                            recordVoiceHint.setVisibility(View.GONE);
                            volumeHintImage.setVisibility(View.GONE);

                            recordHintText.setVisibility(View.GONE);

                            timerHintText.setVisibility(View.GONE);

                            cancelSendImage.setVisibility(View.GONE);

                            timeoutHintText.setVisibility(View.VISIBLE);
                        } else if ((recordElapsed >= getMaxRecordSeconds() - 10) && recordElapsed <= getMaxRecordSeconds()) {
                            int timeToLeft = getMaxRecordSeconds() - recordElapsed;
                            if (event.getY() < 0) {
                                recordHintText.setText("松开取消");

                                recordVoiceHint.setVisibility(View.GONE);
                                volumeHintImage.setVisibility(View.GONE);

                                timerHintText.setVisibility(View.GONE);
                                cancelSendImage.setVisibility(View.VISIBLE);
                            } else {
                                recordHintText.setText("上滑取消");

                                recordVoiceHint.setVisibility(View.GONE);
                                volumeHintImage.setVisibility(View.GONE);

                                timerHintText.setVisibility(View.VISIBLE);
                                timerHintText.setText(String.valueOf(timeToLeft));
                                cancelSendImage.setVisibility(View.GONE);
                            }
                        } else if (event.getY() < 0) {
                            recordHintText.setText("松开取消");

                            recordVoiceHint.setVisibility(View.GONE);
                            volumeHintImage.setVisibility(View.GONE);

                            timerHintText.setVisibility(View.GONE);
                            cancelSendImage.setVisibility(View.VISIBLE);
                        } else {
                            recordHintText.setText("上滑取消");

                            recordVoiceHint.setVisibility(View.VISIBLE);
                            volumeHintImage.setVisibility(View.VISIBLE);

                            timerHintText.setVisibility(View.GONE);
                            cancelSendImage.setVisibility(View.GONE);
                        }
                    }
                    // Consuming every event keeps the whole gesture, including MOVE and UP, on
                    // this button.
                    return true;
                }
            });
        } else {
            recordButton.setVisibility(View.GONE);
        }
    }

    // maps the answer state to the adapter's show type
    private int getRecordStateCode() {
        int answerCode = -1;
        String answerState = getAnswerState();
        // Switching on a null String throws NullPointerException, so getAnswerState must not
        // return null. answering maps to SHOW_TYPE_EDITABLE, submitted or graded to
        // SHOW_TYPE_CHECKING, answered or any other state to SHOW_TYPE_REVIEW.
        switch (answerState) {
            case "answering":
                answerCode = 0;
                break;
            case "submitted":
                answerCode = 2;
                break;
            case "graded":
                answerCode = 1;
                break;
            case "answered":
                answerCode = 3;
                break;
        }
        switch (answerCode) {
            case 0:
                return QuestionPageAdapter.SHOW_TYPE_EDITABLE;
            case 1:
            case 2:
                return QuestionPageAdapter.SHOW_TYPE_CHECKING;
        }
        return QuestionPageAdapter.SHOW_TYPE_REVIEW;
    }

    /**
     * Picks the first presigned image PUT URL from the question page that is not in use. A URL is
     * in use if its query-stripped form is among the answer's local image paths or the full URL is
     * among the answer's image URLs. The chosen URL is claimed by adding it to the answer's image
     * URL list, and ImageUploadTask removes it again when it finishes. Example: [A?sig, B?sig]
     * with stripped A already in the paths gives B. Returns null when the list is empty or every
     * URL is taken.
     */
    private String nextUnuploadedVoice() {
        List<String> mSendPhotos = questionPage.getImagePutUrls();
        if (mSendPhotos.isEmpty()) {
            return null;
        }

        QuestionPage answerPage = getOrCreateAnswer();
        List<String> localImages = answerPage.collectImagePaths();
        List<String> answerImageUrls = answerPage.getImageUrls();
        for (String url : mSendPhotos) {
            String putUrl = AppUtil.stripUrlQuery(url);
            if (!localImages.contains(putUrl) && !answerImageUrls.contains(url)) {
                answerPage.addImageUrl(url);
                return url;
            }
        }
        return null;
    }

    /**
     * Voice uploads always use the first URL, matching the single voice answer kept at answer slot
     * 0.
     */
    private String getFirstPendingVoice() {
        List<String> voicePutUrls = questionPage.getVoicePutUrls();
        if (voicePutUrls.isEmpty()) {
            return null;
        }
        return voicePutUrls.get(0);
    }

    /**
     * Uses a fixed file name in the voice cache directory, so each capture reuses one file. A
     * failed createNewFile is only logged and the file is returned anyway; startCameraCapture
     * checks exists before using it.
     */
    private File createTempImageFile() {
        File tempFile = new File(AppUtil.getVoiceCacheDir(), "QP_IMG_TEMP.png");
        try {
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    /**
     * If the host has no answer for this page yet, one is fetched with getQuestionPaperItem and
     * handed to the adapter so the rows render it. This needs the adapter, so it only works after
     * initViews.
     */
    private QuestionPage getOrCreateAnswer() {
        QuestionPage answerPage = getAnswerOrNull();
        if (answerPage == null) {
            answerPage = getAnswerForPage();
            adapter.setUserAnswerPage(answerPage);
        }
        return answerPage;
    }

    /**
     * Returns the path in answer slot 0, or an empty string when there is none or the slot is not
     * a voice answer. After a successful upload it holds the stripped remote URL set by
     * VoiceUploadTask, which is why onVoiceClick falls back to playVoiceUrl when no file exists at
     * that path.
     */
    private String getRecordedVoicePath() {
        QuestionPage answer = getAnswerOrNull();
        if (answer != null && answer.getAnswer(0) != null && answer.getAnswer(0) instanceof Question.VoiceQuestion) {
            Question.VoiceQuestion answerQuestion = (Question.VoiceQuestion) answer.getAnswer(0);
            return answerQuestion.getVoicePath();
        }

        return "";
    }

    private void hideRecordHint() {
        recordStateHintGroup.setVisibility(View.GONE);
    }

    /**
     * Tries the player's cached file for the URL first and downloads only if the device is online.
     * code tags the playback so PlayProgress, StopCodeEvent and PauseCodeEvent can be matched to
     * this page's index.
     */
    private void playVoiceUrl(String url, int code) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String savePath = SimpleVoicePlayer.getCachePath(url);
        File localFile = new File(savePath);
        if (localFile.exists()) {
            SimpleVoicePlayer.getInstance().playWithCode(localFile.getAbsolutePath(), code);
            return;
        }
        if (!AppHelper.isNetworkAvailable(getActivity())) {
            AppUtil.showToast("检测到当前无网络连接");
            return;
        }
        SimpleVoicePlayer.getInstance().downloadAndPlayWithCode(url, code);
    }

    /**
     * Inserts the bitmap into MediaStore, resolves the returned content URI to a file path, and
     * broadcasts a media scan for it. It returns an empty string on failure, which setImageAnswer
     * ignores.
     */
    private String saveBitmapToGallery(Bitmap bitmap) {
        String imgUri = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "", "");
        if (TextUtils.isEmpty(imgUri)) {
            AppUtil.showToast("图片保存失败，请重新拍照");
            return "";
        }

        String realPath = getPathFromUri(Uri.parse(imgUri));
        scanMediaFile(realPath);
        return realPath;
    }

    /**
     * idx is a question index; its row sits at adapter position idx + 1 because row 0 is the
     * title. If no free URL is found or the file is missing or empty, no task starts and the row
     * is marked unsent right away.
     */
    private void uploadImage(int idx, String realPath) {
        boolean started = false;

        // The returned URL is already claimed in the answer's URL list, so a second call does not
        // pick it again.
        String mPresignedPhotoUrl = nextUnuploadedVoice();
        if (!TextUtils.isEmpty(mPresignedPhotoUrl)) {
            File avatarFile = new File(realPath);
            if (avatarFile.exists() && avatarFile.length() > 0) {
                ImageUploadTask uploadTask = new ImageUploadTask();
                uploadTask.questionPageId = questionPage.getIndex();
                uploadTask.questionIdx = idx;
                uploadTask.localPath = realPath;
                uploadTask.remoteUrl = mPresignedPhotoUrl;
                uploadTask.execute();
                started = true;
            } else {
                AppUtil.showToast("加载图片失败");
            }
        } else {
            AppUtil.showToast("获取上传链接出错，请联系客服。");
        }

        if (!started) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(idx + 1);
            if (holder != null && holder instanceof PhotoInputViewHolder) {
                PhotoInputViewHolder photoHolder = (PhotoInputViewHolder) holder;
                photoHolder.updatePhotoSendState(realPath, false);
            }
            if (pageSubmit) {
                notifyAnswerChanged();
            }
        }
    }

    /**
     * Asks the media scanner to index the saved file; an empty path does nothing.
     */
    private void scanMediaFile(String realPath) {
        if (TextUtils.isEmpty(realPath)) {
            return;
        }
        File file = new File(realPath);
        Uri uri = Uri.fromFile(file);
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(uri);
        getActivity().sendBroadcast(scanIntent);
    }

    /**
     * uploadVoice: the local voice file goes to the first voice URL.
     */
    private void uploadVoice(String voicePath) {
        String mPresignedVoiceUrl = getFirstPendingVoice();
        if (!TextUtils.isEmpty(mPresignedVoiceUrl)) {
            // The cached copy is keyed by the stripped URL that the answer will hold after a
            // successful upload. Deleting it keeps playback from finding an older recording cached
            // under that same key.
            String putUrl = AppUtil.stripUrlQuery(mPresignedVoiceUrl);
            // drop the cached copy stored under the upload url
            File localVoiceFile = new File(SimpleVoicePlayer.getCachePath(putUrl));
            if (localVoiceFile.exists()) {
                localVoiceFile.delete();
            }
            VoiceUploadTask uploadTask = new VoiceUploadTask();
            uploadTask.localPath = voicePath;
            uploadTask.remoteUrl = mPresignedVoiceUrl;
            uploadTask.execute();
        } else {
            AppUtil.showToast("获取上传链接出错，请联系客服。");
            adapter.notifyItemChanged(1);
            if (pageSubmit) {
                notifyAnswerChanged();
            }
        }
    }

    /**
     * Starts the recorder first, then the volume loop and the timer. If starting throws
     * IOException, neither loop is started and a toast is shown.
     */
    public void startRecording(String voicePath) {
        if (TextUtils.isEmpty(voicePath)) {
            return;
        }
        try {
            recorder = new Mp3Recorder(new File(voicePath), questionPage.getIndex());
            recorder.start();

            // start volume updates
            postVolumeUpdates();

            //start timer
            startRecordTimer();
        } catch (IOException e) {
            e.printStackTrace();
            AppUtil.showToast("录音功能启动失败");
        }
    }

    /**
     * Can be called when nothing is recording: the recorder stop is guarded, and both loops are
     * cleared either way. onDestroyView and the timer limit rely on this.
     */
    public void stopRecording() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
        }

        //stop timer
        stopRecordTimer();

        //stop volume updates
        stopVolumeUpdates();
    }

    /**
     * Retries the upload from the same page-specific file path that startRecordingAfterLongPress
     * recorded to.
     */
    @Override
    public void onSendErrorClick() {
        uploadVoice(buildVoicePath(questionPage.getIndex()));
    }

    /**
     * Only the page whose index matches scrolls, 500 ms later, to its last row.
     */
    public void onEvent(ItemIndex event) {
        if (event.index == questionPage.getIndex() && recyclerView != null && adapter != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }
            }, 500);
        }
    }

    /**
     * Cancels any pending long press and stops recording before the views go away, so the handlers
     * don't update views after that point. It also undoes the EventBus registration made in
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        longPressHandler.removeMessages(0);
        stopRecording();
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every fragment reacts: it hides the keyboard, refreshes the show type and scrolls to the
     * top. Only the page whose index matches resets the shared player and both play icons.
     */
    public void onEvent(PageId event) {
        // hide keyboard
        ((ActivityQuestionPageV2) getActivity()).hideKeyboard();
        if (adapter != null) {
            adapter.setShowType(getRecordStateCode());
        }
        if (questionPage != null && event.pageId == questionPage.getIndex()) {
            SimpleVoicePlayer.getInstance().reset();
            updateRecordItemPlayState(false);
            updateVoicePlayState(false);
        }

        if (recyclerView != null && adapter != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Index -1 applies to every page.
     */
    public void onEvent(ChoiceIndex event) {
        if (event.index == -1 || event.index == questionPage.getIndex()) {
            stopPlaybackOnPause();
        }
    }

    /**
     * Choice, input and photo pages get their show type refreshed and are redrawn from the top.
     * Record pages hide the button once the state is no longer answering.
     */
    public void onEvent(SelectionIndex event) {
        if (null == questionPage) {
            return;
        }
        if (event.index == -1 || event.index == questionPage.getIndex()) {
            String pageType = questionPage.getType();
            if ("single_choice".equals(pageType) || "multi_choice".equals(pageType)
                    || "input".equals(pageType)
                    || "take_photo".equals(pageType)
                    ) {
                if (adapter != null) {
                    adapter.setShowType(getRecordStateCode());
                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(0);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else if ("record".equals(pageType)) {
                if (!isAnsweringState()) {
                    recordButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * event.code is the code passed to the player, which is the page index. Record pages update
     * the recording row, and other pages update the title's audio icon only if they have a voice
     * URL.
     */
    public void onEvent(PlayProgress event) {
        if (event.code == questionPage.getIndex()) {
            if ("record".equals(questionPage.getType())) {
                updateRecordItemPlayState(true);
            } else {
                if (!TextUtils.isEmpty(questionPage.getVoiceUrl())) {
                    updateVoicePlayState(true);
                }
            }
        }
    }

    public void onEvent(StopCodeEvent event) {
        if (event.code == questionPage.getIndex()) {
            if ("record".equals(questionPage.getType())) {
                updateRecordItemPlayState(false);
            } else {
                if (!TextUtils.isEmpty(questionPage.getVoiceUrl())) {
                    updateVoicePlayState(false);
                }
            }
        }
    }

    /**
     * Same icon handling as StopCodeEvent, plus an error toast for the matching page.
     */
    public void onEvent(PauseCodeEvent event) {
        if (event.code == questionPage.getIndex()) {
            if ("record".equals(questionPage.getType())) {
                updateRecordItemPlayState(false);
            } else {
                if (!TextUtils.isEmpty(questionPage.getVoiceUrl())) {
                    updateVoicePlayState(false);
                }
            }
            AppUtil.showToast("音频播放出错");
        }
    }

    /**
     * Shows the recording overlay for the page whose index matches.
     */
    public void onEvent(IdNotice event) {
        if (event.id == questionPage.getIndex()) {
            showRecordingHint();
        }
    }

    /**
     * Keeps the recording only if the hint text is still the non-cancel text, meaning the finger
     * was not above the button at release. The file path and its duration go into answer slot 0,
     * then the row, the button icon and the submit bar are refreshed and the upload starts. The
     * overlay is hidden in both cases.
     */
    public void onEvent(IdResult event) {
        if (event.id == questionPage.getIndex()) {
            if (recordHintText.getText().equals("上滑取消")) {
                String voicePath = buildVoicePath(questionPage.getIndex());
                QuestionPage answerPage = getOrCreateAnswer();
                answerPage.setVoiceAnswer(0, voicePath, false);
                int duration = AppUtil.getAudioDurationSeconds(voicePath);
                answerPage.setVoiceLength(0, duration);

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(1);
                if (holder != null && holder instanceof VoiceRecordViewHolder) {
                    VoiceRecordViewHolder voiceHolder = (VoiceRecordViewHolder) holder;
                    voiceHolder.setVoiceDuration(duration);
                }
                // update icon to re-record once there's path
                updateRecordButtonIcon();

                if (pageSubmit) {
                    notifyAnswerChanged();
                }
                uploadVoice(voicePath);
            }
            hideRecordHint();
        }
    }

    private int getMaxRecordSeconds() {
        return MAX_RECORD_SECONDS;
    }

    /**
     * Puts the overlay into its opening state: mic and volume images at level 1, the non-cancel
     * hint text, and no cancel, countdown or timeout views.
     */
    private void showRecordingHint() {
        recordVoiceHint.setVisibility(View.VISIBLE);
        volumeHintImage.setVisibility(View.VISIBLE);
        volumeHintImage.setImageLevel(1);

        recordHintText.setVisibility(View.VISIBLE);
        recordHintText.setText("上滑取消");

        cancelSendImage.setVisibility(View.GONE);

        timerHintText.setVisibility(View.GONE);

        timeoutHintText.setVisibility(View.GONE);

        recordStateHintGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Row 1 is the voice record row. findViewHolderForAdapterPosition returns null for rows not
     * currently laid out, and then nothing changes.
     */
    private void updateRecordItemPlayState(boolean play) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(1);
        if (holder != null && holder instanceof VoiceRecordViewHolder) {
            VoiceRecordViewHolder voiceHolder = (VoiceRecordViewHolder) holder;
            if (play) {
                voiceHolder.resumePlayback();
            } else {
                voiceHolder.pausePlayback();
            }
        }
    }

    /**
     * Row 0 is the title. When it is not bound, the flag goes to the adapter instead, so the icon
     * is right once the row is bound again.
     */
    private void updateVoicePlayState(boolean play) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
        if (holder != null && holder instanceof TitleViewHolder) {
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            titleHolder.setPlaying(play);
        } else if (adapter != null) {
            adapter.setPlaying(play);
        }
    }

    /**
     * Called from onResume and onEvent(ChoiceIndex). Resets the shared player and clears whichever
     * play icon this page type uses.
     */
    private void stopPlaybackOnPause() {
        if (questionPage == null) {
            return;
        }
        SimpleVoicePlayer.getInstance().reset();
        if ("record".equals(questionPage.getType())) {
            updateRecordItemPlayState(false);
        } else if (!TextUtils.isEmpty(questionPage.getVoiceUrl())) {
            updateVoicePlayState(false);
        }
    }

    /**
     * The first volume update runs at once; later ones follow every 100 ms from updateVolumeLevel.
     */
    private void postVolumeUpdates() {
        if (volumeHandler != null && volumeRunnable != null) {
            volumeHandler.post(volumeRunnable);
        }
    }

    /**
     * Resets the count and the stop flag before the first tick, which comes one second later.
     */
    private void startRecordTimer() {
        recordElapsed = 0;
        timerStopped = false;
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    /**
     * Returns the elapsed seconds; stopRecording ignores the value.
     */
    private int stopRecordTimer() {
        timerStopped = true;
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        return recordElapsed;
    }

    /**
     * A null token removes both the pending volumeRunnable and any volume messages not yet
     * handled.
     */
    private void stopVolumeUpdates() {
        if (volumeHandler != null) {
            volumeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Must run after loadQuestionPage, because the adapter is built from questionPage and from the
     * answer the host holds now, which may be null.
     */
    private void initViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.questionList_RecyclerView);
        recordButton = (ActionButton) rootView.findViewById(R.id.recordActionButton);
        recordStateHintGroup = (ViewGroup) rootView.findViewById(R.id.recordStateHintGroup);
        recordVoiceHint = (ImageView) rootView.findViewById(R.id.record_voice_hint_ImageView);
        volumeHintImage = (ImageView) rootView.findViewById(R.id.record_volume_hint_ImageView);
        cancelSendImage = (ImageView) rootView.findViewById(R.id.cancel_send_voice_ImageView);
        recordHintText = (TextView) rootView.findViewById(R.id.record_hint_TextView);
        timerHintText = (TextView) rootView.findViewById(R.id.record_timer_hint_TextView);
        timeoutHintText = (TextView) rootView.findViewById(R.id.record_timeout_hint_TextView);
        recordStateHintGroup.setVisibility(View.GONE);

        //init recycler view layout
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new QuestionPageAdapter(getActivity(), questionPage, getAnswerOrNull());
        adapter.setShowType(getRecordStateCode());
        adapter.setUserInputListener(this);
        recyclerView.setAdapter(adapter);


    }

    /**
     * Sends the level as message what only while recording, but posts itself again every 100 ms
     * either way until stopVolumeUpdates.
     */
    private void updateVolumeLevel() {
        if (volumeHandler != null) {
            if (recorder != null && recorder.isRecording()) {
                int level = recorder.getVolumeLevel();
                volumeHandler.sendEmptyMessage(level);
            }
            volumeHandler.postDelayed(volumeRunnable, 100);
        }
    }

    /**
     * Caches the host's question for this position; the event handlers and uploads read this
     * field.
     */
    private void loadQuestionPage() {
        questionPage = getQuestionPage();
    }

    /**
     * Stops other audio (the vocab list and the shared player) and clears the record row's play
     * icon before recording to this page's file.
     */
    private void startRecordingAfterLongPress() {
        VocabListHolder.getInstance().stopAndReset();
        SimpleVoicePlayer.getInstance().reset();
        updateRecordItemPlayState(false);

        startRecording(buildVoicePath(questionPage.getIndex()));
    }

    /**
     * Only reports a denial with a toast; the user is not asked again here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == PermissionHelper.CODE_CAMERA) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtil.showToast("拍照权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
            }
        } else if (requestCode == PermissionHelper.CODE_RECORD_AUDIO) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtil.showToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
            }
        }
    }

    /**
     * The limit comes from questionPage.maxPhotoCount. The answer slot must be null or an
     * ImageQuestion, or the cast throws ClassCastException.
     */
    @Override
    public void onAddPhotoRequested(int index) {
        questionIdx = index;
        QuestionPage answerPage = getOrCreateAnswer();
        Question.ImageQuestion imgQue = (Question.ImageQuestion) answerPage.getAnswer(index);
        if (imgQue != null && imgQue.getImageCount() >= questionPage.maxPhotoCount) {
            AppUtil.showToast("图片最多只能上传9张哦~");
            return;
        }
        startCameraCapture();
    }

    public QuestionPage getAnswerForPage() {
        return ((ActivityQuestionPageV2) getActivity()).getQuestionPaperItem(getQuestionPage().getIndex());
    }

    /**
     * Returns a path only when the query yields exactly one row, read from the DATA column. The
     * cursor is closed in finally, even if the column is missing and getColumnIndexOrThrow throws.
     */
    public String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            String path = null;
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            return path;
        } finally {
            cursor.close();
        }

    }

    /**
     * This and the next two getters ask the host activity each time, so they fail when the
     * fragment is detached. State and answer are keyed by the page's index.
     */
    public SubmitForm getQuestionPage() {
        return ((ActivityQuestionPageV2) getActivity()).getQuestionItem(position);
    }

    public String getAnswerState() {
        return ((ActivityQuestionPageV2) getActivity()).getPageTypeName(getQuestionPage().getIndex());
    }

    public QuestionPage getAnswerOrNull() {
        return ((ActivityQuestionPageV2) getActivity()).getQuestionView(getQuestionPage().getIndex());
    }

    /**
     * Example: prefix u, questionPageId 12, idx 3 gives u-qp-12-3.mp3.zz. It is appended to the
     * cache directory string with no separator added. Each new recording of the page uses the same
     * name, so it replaces the previous file.
     */
    public String buildVoicePath(int idx) {
        String fileName = String.format("%s-qp-%d-%d.mp3.zz",
                AppPreferences.getUserTagPrefix(), questionPageId, idx);
        return AppUtil.getVoiceCacheDir() + fileName;
    }

    /**
     * Any earlier long-press message is removed before a new one is queued, so repeated presses
     * never stack. Without permission, the permission is requested and no timer starts.
     */
    public void onRecordPressed() {
        if (hasRecordPermission()) {
            longPressed = false;
            recordLimitReached = false;
            longPressHandler.removeMessages(0);
            longPressHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
        } else {
            requestRecordPermission();
        }
    }

    /**
     * After the limit was hit, a release does nothing, because the recording already stopped.
     * Removing the message before it fires is what turns a short tap into just the hint toast.
     */
    public void onRecordReleased() {
        if (hasRecordPermission() && !recordLimitReached) {
            longPressHandler.removeMessages(0);
            if (!longPressed) {
                AppUtil.showToastWithDuration("按住开始录音", Toast.LENGTH_SHORT);
            } else {
                //long press is triggered
                finishRecording();
            }
        }
    }

    public boolean hasRecordPermission() {
        return PermissionHelper.hasAudioPermission(getActivity());
    }

    /**
     * An empty path, as returned by a failed gallery save, is ignored. The photo row is at
     * position idx + 1.
     */
    public void setImageAnswer(int idx, String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }

        getOrCreateAnswer().saveImageAnswer(idx, imagePath, false);
        if (pageSubmit) {
            notifyAnswerChanged();
        }

        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(idx + 1);
        if (holder != null && holder instanceof PhotoInputViewHolder) {
            PhotoInputViewHolder photoHolder = (PhotoInputViewHolder) holder;
            photoHolder.addPhoto(imagePath);
        }
    }

    public void notifyAnswerChanged() {
        ((ActivityQuestionPageV2) getActivity()).updateSubmitBar();
    }

    public void requestRecordPermission() {
        PermissionHelper.requestAudioPermission(getActivity());
    }

    /**
     * On success the scaled bitmap is decoded before the temp file is deleted, then saved to the
     * gallery and stored for questionIdx. On cancel the temp file is deleted and the field is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                if (tempImageFile != null) {
                    Bitmap bitmap = decodeScaledBitmap(tempImageFile);
                    if (tempImageFile.exists()) {
                        tempImageFile.delete();
                    }
                    String realPath = saveBitmapToGallery(bitmap);
                    setImageAnswer(questionIdx, realPath);
                }
            } else {//如果用户点了取消拍照则删除临时文件
                while (tempImageFile != null && tempImageFile.exists()) {
                    if (tempImageFile.delete()) {//只有此文件被成功删除此处才结束循环
                        tempImageFile = null;
                    }
                }
            }
        }
    }

    /**
     * On API 24 and above a FileProvider content URI is used, since passing a file URI to another
     * app there throws FileUriExposedException. The camera writes the photo into tempImageFile.
     */
    public void startCameraCapture() {
        if (!PermissionHelper.hasCameraPermission(getActivity())) {
            PermissionHelper.requestCameraPermission(getActivity());
            return;
        }

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePhotoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            tempImageFile = createTempImageFile();
            Uri savePath;
            if (tempImageFile != null && tempImageFile.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    savePath = FileProvider.getUriForFile(getActivity(), AppUtil.getFileProviderAuthority(), tempImageFile);
                } else {
                    savePath = Uri.fromFile(tempImageFile);
                }

                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, savePath);

                startActivityForResult(takePhotoIntent, REQUEST_CAPTURE_IMAGE);
            } else {
                AppUtil.showToastWithDuration("图片错误", Toast.LENGTH_SHORT);
            }
        } else {
            AppUtil.showToastWithDuration("没有发现相机应用", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Without arguments the fields keep -1 and false.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            questionPageId = getArguments().getInt(KEY_QUESTION_PAGE_ID);
            position = getArguments().getInt(KEY_POSITION);
            pageSubmit = getArguments().getBoolean(KEY_PAGE_SUBMIT);
        }
    }

    /**
     * Each text edit goes straight into the answer page.
     */
    @Override
    public void onAnswerChanged(int pos, int viewType, String answer) {
        getOrCreateAnswer().setArrayAnswer(pos, viewType, answer);
        if (pageSubmit) {
            notifyAnswerChanged();
        }
    }

    /**
     * The order matters: the question is loaded before initViews builds the adapter, the touch
     * listener needs the views, and the EventBus registration is undone in onDestroyView.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle b) {
        View view = inflater.inflate(R.layout.fragment_question_page, container, false);
        loadQuestionPage();
        initViews(view);
        setupRecordTouchListener();
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * A tap while this page's code is playing stops it. Otherwise an existing file with a duration
     * above zero plays locally. A path with no file behind it is treated as the uploaded URL and
     * streamed, with the icon set to playing first.
     */
    @Override
    public void onVoiceClick() {
        if (SimpleVoicePlayer.getInstance().isPlayingCode(questionPage.getIndex())) {
            SimpleVoicePlayer.getInstance().reset();
            updateRecordItemPlayState(false);
        } else {
            String voicePath = getRecordedVoicePath();
            if (TextUtils.isEmpty(voicePath)) {
                AppUtil.showToast("请先长按录音按钮进行录音");
                return;
            }
            File voiceFile = new File(voicePath);
            if (voiceFile.exists()) {
                if (AppUtil.getAudioDurationSeconds(voicePath) <= 0) {
                    AppUtil.showToast("请先长按录音按钮进行录音");
                    return;
                }
                SimpleVoicePlayer.getInstance().playWithCode(voicePath, questionPage.getIndex());
            } else {
                updateRecordItemPlayState(true);
                playVoiceUrl(voicePath, questionPage.getIndex());
            }
        }
    }

    /**
     * The answer page records the choice; the flags are passed on unchanged.
     */
    @Override
    public void onChoiceChanged(int pos, int viewType, boolean saved, boolean shouldNotifyAnswer) {
        getOrCreateAnswer().setChoice(pos, viewType, saved, shouldNotifyAnswer);
        if (pageSubmit) {
            notifyAnswerChanged();
        }
    }

    /**
     * Uploads the photo at pos again if it is not marked as sent; a pos out of range is ignored.
     */
    @Override
    public void onPhotoDeleted(int viewType, int pos) {
        QuestionPage answerPage = getOrCreateAnswer();
        Question.ImageQuestion imgQue = (Question.ImageQuestion) answerPage.getAnswer(viewType);
        if (imgQue != null) {
            List<String> images = imgQue.getImagePaths();
            if (pos >= 0 && pos < images.size()) {
                if (!imgQue.isSendStatAt(pos)) {
                    uploadImage(viewType, images.get(pos));
                }
            }
        }
    }

    /**
     * A non-empty path starts an upload for that question's row.
     */
    @Override
    public void onPhotoCaptured(int pos, String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            uploadImage(pos, imagePath);
        }
    }

    /**
     * Toggles the title audio; pages without a voice URL only get a toast.
     */
    @Override
    public void onTitleClick() {
        if (questionPage == null) {
            return;
        }
        String voiceUrl = questionPage.getVoiceUrl();
        if (TextUtils.isEmpty(voiceUrl)) {
            AppUtil.showToast("音频链接不存在，请联系客服。");
            return;
        }
        if (SimpleVoicePlayer.getInstance().isPlayingCode(questionPage.getIndex())) {
            SimpleVoicePlayer.getInstance().reset();
            updateVoicePlayState(false);
        } else {
            updateVoicePlayState(true);
            playVoiceUrl(questionPage.getVoiceUrl(), questionPage.getIndex());
        }
    }

    /**
     * Evicts the image from Fresco's cache and removes it from the row; the submit bar refreshes
     * when pageSubmit is set.
     */
    @Override
    public void onPhotoActionRequested(int viewType, int pos, PhotoInputViewHolder holder) {
        QuestionPage answerPage = getOrCreateAnswer();
        String path = answerPage.getImagePath(viewType, pos);
        Fresco.getImagePipeline().evictFromCache(Uri.parse(path));

        if (holder != null) {
            holder.removePhotoAt(pos);
        }

        if (pageSubmit) {
            notifyAnswerChanged();
        }
    }

    /**
     * Any playback left from before the pause is stopped on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        stopPlaybackOnPause();
    }

    /**
     * questionPageId here carries the page index, set by uploadImage from questionPage.getIndex(),
     * not the fragment's field of the same name. As an inner class the task keeps the fragment and
     * uses getActivity() == null to tell if it was detached.
     */
    public class ImageUploadTask extends RetryUploadTask {
        int questionPageId, questionIdx;

        @Override
        protected Boolean doInBackground(String... args) {
            return super.doInBackground(args);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // When detached, the result is posted as a TextRecord only if the current activity is
            // the question activity. When attached, a success stores the stripped URL as the
            // photo's path, marked sent. Either way the URL claimed in nextUnuploadedVoice is
            // released.
            super.onPostExecute(success);

            if (getActivity() == null) {
                if (CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2) {
                    TextRecord data = new TextRecord();
                    data.active = success;
                    data.title = localPath;
                    data.body = remoteUrl;
                    data.code = questionPageId;
                    data.index = questionIdx;
                    EventBus.getDefault().post(data);
                }
                return;
            }

            QuestionPage answerPage = getOrCreateAnswer();
            if (success) {
                String strippedUrl = AppUtil.stripUrlQuery(remoteUrl);
                answerPage.updateImagePath(questionIdx, localPath, strippedUrl, true);
            } else {
                String errorMessage = ErrorMessages.getLocalizedError();
                int errorCode = ErrorMessages.getErrorCode();
                // 403 gets its own dialog, which passes true to showMessageDialog; every other
                // failure shows the code and message with false.
                if (errorCode == 403) {
                    AppHelper.showMessageDialog("答题时间过长，请重新进入", "", true, getActivity());
                } else {
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errorCode, errorMessage), false, getActivity());
                }
            }
            answerPage.removeImageUrl(remoteUrl);
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(questionIdx + 1);
            if (holder != null && holder instanceof PhotoInputViewHolder) {
                PhotoInputViewHolder photoHolder = (PhotoInputViewHolder) holder;
                photoHolder.updatePhotoSendState(localPath, success);
            }
            if (pageSubmit) {
                notifyAnswerChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(questionIdx + 1);
            if (holder != null && holder instanceof PhotoInputViewHolder) {
                PhotoInputViewHolder photoHolder = (PhotoInputViewHolder) holder;
                photoHolder.markPhotoSendFailed(localPath);
            }
        }
    }

    /**
     * uploadVoice sets only localPath and remoteUrl, so questionPageId and questionIdx keep the
     * int default 0 in the posted ReviewRecord.
     */
    public class VoiceUploadTask extends RetryUploadTask {
        int questionPageId, questionIdx;

        @Override
        protected Boolean doInBackground(String... args) {
            return super.doInBackground(args);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (getActivity() == null) {
                if (CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2) {
                    ReviewRecord data = new ReviewRecord();
                    data.active = success;
                    data.text = remoteUrl;
                    data.code = questionPageId;
                    data.index = questionIdx;
                    EventBus.getDefault().post(data);
                }
                return;
            }

            // A success stores the stripped URL in answer slot 0, marked sent; that is what
            // getRecordedVoicePath returns from then on. Row 1 is redrawn whatever the outcome.
            if (success) {
                remoteUrl = AppUtil.stripUrlQuery(remoteUrl);
                getOrCreateAnswer().setVoiceAnswer(0, remoteUrl, true);
            } else {
                String errorMessage = ErrorMessages.getLocalizedError();
                int errorCode = ErrorMessages.getErrorCode();
                if (errorCode == 403) {
                    AppHelper.showMessageDialog("答题时间过长，请重新进入", "", true, getActivity());
                } else {
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errorCode, errorMessage), false, getActivity());
                }
            }
            adapter.notifyItemChanged(1);
            if (pageSubmit) {
                notifyAnswerChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows send progress on the voice row if it is bound.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(1);
            if (holder != null && holder instanceof VoiceRecordViewHolder) {
                VoiceRecordViewHolder voiceHolder = (VoiceRecordViewHolder) holder;
                voiceHolder.showSendProgress();
            }
        }
    }

    /**
     * Base upload task: the subclasses set localPath and remoteUrl before execute, and the result
     * reaches onPostExecute on the main thread.
     */
    public class RetryUploadTask extends AsyncTask<String, String, Boolean> {
        public String localPath, remoteUrl;

        @Override
        protected Boolean doInBackground(final String... args) {
            // Up to three attempts. Example: fail, fail, success returns true on the third; three
            // failures return false.
            int attemptsLeft = 3;
            while (attemptsLeft > 0) {
                --attemptsLeft;
                boolean success = FileTransfer.uploadFile(remoteUrl, localPath);
                // A 404 or 403 reported by ErrorMessages after an attempt ends the loop with no
                // further tries.
                if (ErrorMessages.getErrorCode() == 404
                        || ErrorMessages.getErrorCode() == 403) {
                    break;
                }
                if (success) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
        }
    }
}
