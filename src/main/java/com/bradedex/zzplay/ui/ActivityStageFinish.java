/*
 * Shows the result screen after a stage is finished: it reads the lesson, heart count, scene,
 * words mode and transition type from the launching Intent, colours the buttons and badge by a
 * success level of 1 to 3, and offers finish, share, video-lesson and comment actions. onCreate
 * sets the fields that initViews reads, and initViews assigns the reveal views only when
 * useRevealTransition() holds, which is why every call to exitWithReveal is guarded by that same
 * check. Sharing first needs a network; it then either reuses a topic that was already fetched or
 * runs TopicDownloadTask, which always ends by opening the share dialog.
 */
package com.bradedex.zzplay.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import com.software.shell.fab.ActionButton;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.SettingsHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.play.presenter.UserSyncManager;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.SyncTask;
import com.bradedex.zzplay.ui.event.EventModels;
import de.greenrobot.event.EventBus;
import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStageFinish extends AppCompatActivity implements View.OnClickListener {


    /**
     * Assigned only in initViews when useRevealTransition() is true, so it is null on every other
     * path.
     */
    protected ActionButton actionButton;
    protected TextView hintTextView;
    protected Button finishButton;
    protected Button shareButton;
    protected ViewGroup teacherGroup;
    protected Button callLessonButton;
    protected ImageView redBotImageView;
    protected ImageView extraImageView;
    protected ImageView succImageView;
    protected ImageView decorImageView;
    /**
     * Clamped in onCreate to at most 3 from the heart count; 1, 2 and 3 select the colour
     * resources, and other values keep the layout defaults.
     */
    protected int succLevel;
    protected int lessonIndex;
    public int wordsMode;
    protected Random random;
    /**
     * Like actionButton, this is assigned only for the reveal transition.
     */
    protected ViewGroup mainLayout;
    protected TextView commentTextView;
    private ResultPagerAdapter pagerAdapter;
    private ViewPager finishPager;
    /**
     * Makes LibraryHolder play the tag only on the first onResume of this instance, not again each
     * time the screen returns to the foreground.
     */
    private boolean libraryStarted;
    private int sceneIndex;
    // 0 when a video lesson is available for this scene
    private int callLessonState;
    /**
     * Stays false after a failed download, so the next share() tries to fetch the topic again.
     */
    private boolean topicLoaded;
    /**
     * 1 selects the circular reveal exit on LOLLIPOP and later, and 2 selects the scale/alpha exit
     * animation in finish().
     */
    private int transitionType;
    private String shareTopic;
    private String weiboLink;
    private String wechatLink;
    /**
     * Keeps the last text checked by a share button, so reopening the dialog restores the user's
     * draft.
     */
    private String shareText = "";

    /**
     * Plays a shrinking circular reveal from the full layout down to the action button's size,
     * centred on the button, and finishes the activity when it ends. Callers must check
     * useRevealTransition() first, because mainLayout and actionButton are null otherwise.
     */
    private void exitWithReveal() {
        int[] location = new int[2];
        mainLayout.getLocationOnScreen(location);
        int top = location[1];

        // The diagonal covers the whole layout from any centre; for example, 1080x1920 px gives a
        // start radius of about 2203 px.
        float finalRadius = (float) Math.hypot(mainLayout.getWidth(), mainLayout.getHeight());

        float initialRadius = AppUtil.dpToPx(this, 28.0F); // button's default radius
        int[] downTouchPosition = new int[2];
        actionButton.getLocationOnScreen(downTouchPosition);
        int cx = downTouchPosition[0];
        cx += actionButton.getWidth() / 2;
        int cy = downTouchPosition[1];
        // createCircularReveal takes coordinates relative to mainLayout, so the layout's top on
        // screen is subtracted from the button's screen y.
        cy += actionButton.getHeight() / 2 - top;
        // The start and end radii are passed in reverse order, so the circle shrinks from
        // finalRadius down to initialRadius instead of growing.
        Animator anim = ViewAnimationUtils.createCircularReveal(mainLayout, cx, cy,
                finalRadius, initialRadius);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                mainLayout.setElevation(0);
                mainLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mainLayout.setVisibility(View.GONE);
                // Zero enter/exit animations after finish() stop the system from playing a second
                // transition on top of the reveal. The type-2 branch in finish() does not apply
                // here, because the reveal needs type 1.
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Raises the layout while it shrinks so that it draws above the content
                // underneath, and the elevation is reset to 0 when the animation ends.
                mainLayout.setElevation(20);
                actionButton.show();
            }

        });

        anim.setInterpolator(new LinearOutSlowInInterpolator());
        anim.setDuration(350);
        anim.start();
    }

    /**
     * Marks the red-dot hint as seen, so onCreate hides it on later launches, and opens
     * ActivityVideoLearn at the scene's lesson, starting from item 0.
     */
    private void callLesson() {
        AppPreferences.setHintShown(true, "redBotImageView");
        redBotImageView.setVisibility(View.INVISIBLE);
        if (callLessonState == 0) {
            int nGoodGroupIdx = SettingsHolder.getSettings().findLessonOfScene(sceneIndex);
            // Checks the lesson index again against the lesson count and shows a toast instead of
            // launching when it is out of range; for example, -1 (no lesson found) is rejected
            // here.
            if (nGoodGroupIdx < 0 || nGoodGroupIdx >= SettingsHolder.getSettings().getLessonCount()) {
                // show a toast
                AppUtil.showToast("Invalid good_group_idx: " + nGoodGroupIdx);
                return;
            }

            String espBook = StudyHolder.getNoteBook().GetBookName();
            String svBook = AppHelper.getFileBaseName(espBook);
            // bookId is used only in the debug event below.
            int bookId = AppUtil.getBookId(svBook);
            AppUtil.onDebugEvent(String.format("SFH C VL %d %d", nGoodGroupIdx, bookId));

            Intent intent = new Intent(this, ActivityVideoLearn.class);
            intent.putExtra("com.bradedex.zzplay.VAL_GOOD_GROUP_INDEX", nGoodGroupIdx);
            intent.putExtra("com.bradedex.zzplay.VAL_GOOD_ITEM_INDEX", 0);
            startActivity(intent);

        }
    }

    /**
     * Needs a network first; with one, it opens the dialog straight away from the cached topic, or
     * fetches the topic first, and the task then opens the dialog itself.
     */
    private void share() {
        if (!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppHelper.showMessageDialog("您需要先联网", "", false, this);
            return;
        }
        if (topicLoaded) {
            showTopicShareDialog();
        } else {
            new TopicDownloadTask().execute();
        }
    }


    private boolean useRevealTransition() {
        // Circular reveal needs API 21, so type 1 on older devices falls back to the plain finish.
        return transitionType == 1 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    private void openComment() {
        Intent intent = new Intent(this, ActivityComment.class);
        startActivity(intent);
    }

    private void showTopicShareDialog() {
        // Uses the application's current activity as the dialog context; onResume registers this
        // activity as that top activity.
        final Dialog dlg = new Dialog(CiDaoApplication.getCurrentActivity());

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_topic_share);

        // decide the color by succ level.
        final TextView topicTextView = (TextView) dlg
                .findViewById(R.id.topicContentTextView);
        final EditText shareEditText = (EditText) dlg
                .findViewById(R.id.shareEditText);
        final TextView shareTextView = (TextView) dlg
                .findViewById(R.id.shareTitle);
        final TextView shareWeiboTextView = (TextView) dlg
                .findViewById(R.id.shareToWeiboButton);
        final TextView shareWechatTextView = (TextView) dlg
                .findViewById(R.id.shareToWechatButton);
        final TextView closeBtn = (TextView) dlg.findViewById(R.id.close_btn);
        final TextView lengthTextView = (TextView) dlg
                .findViewById(R.id.leftLengthTextView);

        // 设置字体颜色
        int nColorId = R.color.challenge_succ1_color;
        // Levels 1 and 0, and any other value, keep the succ1 colour; only 2 and 3 switch it.
        switch (succLevel) {
            case 1:
                break;
            case 2:
                nColorId = R.color.challenge_succ2_color;
                break;
            case 3:
                nColorId = R.color.challenge_succ3_color;
                break;
        }
        topicTextView.setTextColor(getResources().getColor(nColorId));
        shareTextView.setTextColor(getResources().getColor(nColorId));
        shareWeiboTextView.setTextColor(getResources().getColor(nColorId));
        shareWechatTextView.setTextColor(getResources().getColor(nColorId));

        topicTextView.setText(shareTopic);
        // show text length:
        shareEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                final int nTextLength = shareEditText.getText().toString()
                        .trim().length();
                lengthTextView.setText(String.format("%d/%d", nTextLength,
                        120));

                if (nTextLength > 120) {
                    lengthTextView.setTextColor(getResources().getColor(
                            R.color.topic_dlg_error_color));
                } else {
                    lengthTextView.setTextColor(getResources().getColor(
                            R.color.topic_dlg_hint_color));
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }

        });
        // Setting the saved draft fires the watcher, but the counter is still set explicitly below
        // so that its text and colour are right even when the draft is unchanged.
        shareEditText.setText(shareText);

        final int nTextLength = shareEditText.getText().toString().trim()
                .length();
        lengthTextView.setText(String.format("%d/%d", nTextLength,
                120));

        if (nTextLength > 120) {
            lengthTextView.setTextColor(getResources().getColor(
                    R.color.topic_dlg_error_color));
        } else {
            lengthTextView.setTextColor(getResources().getColor(
                    R.color.topic_dlg_hint_color));
        }

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        shareWeiboTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both share buttons apply the same rule: trimmed text must be non-empty and at
                // most 120 characters, the same limit the counter uses. Only valid text dismisses
                // the dialog and goes on to share.
                shareText = shareEditText.getText().toString().trim();
                if (TextUtils.isEmpty(shareText)) {
                    AppUtil.showToast("写下一些你想说的话吧。");
                } else if (shareText.length() > 120) {
                    AppUtil.showToast("太多了，简短些吧。");
                } else {
                    dlg.dismiss();
                    shareToWeibo();
                }
            }
        });

        shareWechatTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareText = shareEditText.getText().toString().trim();
                if (TextUtils.isEmpty(shareText)) {
                    AppUtil.showToast("写下一些你想说的话吧。");
                } else if (shareText.length() > 120) {
                    AppUtil.showToast("太多了，简短些吧。");
                } else {
                    dlg.dismiss();
                    shareToWechat();
                }
            }
        });
        // With setCancelable(false), the back key and outside taps do not close the dialog, so the
        // close button is the only way out.
        dlg.setCancelable(false);
        dlg.show();

        Analytics.getInstance().logEvent(
                "z1_share_popup_share_dialog");
    }

    private void initHints() {
    }

    private void initRandom() {

        random = new Random();

    }

    private void shareToWechat() {
    }

    private void shareToWeibo() {
    }

    private void initViews() {
        finishButton = (Button) findViewById(R.id.stageFinishButton);

        shareButton = (Button) findViewById(R.id.shareButton);
        teacherGroup = (ViewGroup) findViewById(R.id.teacherGroup);
        callLessonButton = (Button) findViewById(R.id.stageCallLessonButton);
        callLessonButton.setOnClickListener(this);

        redBotImageView = (ImageView) findViewById(R.id.redBotImageView);
        commentTextView = (TextView) findViewById(R.id.commentTextView);
        succImageView = (ImageView) findViewById(R.id.img_succ);
        finishButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        commentTextView.setOnClickListener(this);

        String sStageName = "";
        // Words mode 2, or lesson 0, gets a fixed stage name instead of the name the notebook
        // looks up from lessonIndex.
        if (wordsMode == 2 || lessonIndex == 0) {
            sStageName = "模拟关";
        } else {
            sStageName = StudyHolder.getNoteBook().ScheduleLessonName(lessonIndex);
        }

        finishPager = (ViewPager) findViewById(R.id.finishPager);
        // setResult reads succLevel and the stage name, so onCreate must set succLevel, wordsMode
        // and lessonIndex before calling initViews.
        pagerAdapter = new ResultPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setResult(true, sStageName, succLevel);
        finishPager.setAdapter(pagerAdapter);
        finishPager.setOffscreenPageLimit(1);
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to px, rounding to the nearest pixel; at density 2.0, 2dp gives (int)4.5 = 4
        // px and 20dp gives (int)40.5 = 40 px.
        int pageMargin = (int) ((density * 2) + 0.5f);// distance between two displayed pages
        int padding = (int) ((density * 20) + 0.5f);
        finishPager.setPadding(padding, 0, padding, 0);
        finishPager.setPageMargin(pageMargin);
        // Side padding with clipping turned off lets the pages next to the current one show at the
        // edges of the pager.
        finishPager.setClipToPadding(false);
        finishPager.setCurrentItem(0);

        // Each level applies one matching selector to all three buttons and sets the badge image;
        // setBackground exists only from JELLY_BEAN, so older devices use setBackgroundDrawable.
        switch (succLevel) {
            case 1:
                // set the color...
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    shareButton.setBackgroundDrawable(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ1_selector));
                    finishButton.setBackgroundDrawable(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ1_selector));
                    callLessonButton.setBackgroundDrawable(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ1_selector));
                } else {
                    shareButton.setBackground(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ1_selector));
                    finishButton.setBackground(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ1_selector));
                    callLessonButton.setBackground(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ1_selector));
                }
                succImageView.setImageDrawable(ContextCompat.getDrawable(this,
                        R.drawable.ic_challenge_succ1_text));
            }
            break;
            case 2:
                // set the color...
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    shareButton.setBackgroundDrawable(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ2_selector));
                    finishButton.setBackgroundDrawable(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ2_selector));
                    callLessonButton.setBackgroundDrawable(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ2_selector));
                } else {
                    shareButton.setBackground(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ2_selector));
                    finishButton.setBackground(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ2_selector));
                    callLessonButton.setBackground(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ2_selector));
                }
                succImageView.setImageDrawable(ContextCompat.getDrawable(this,
                        R.drawable.ic_challenge_succ2_text));

            }
            break;
            case 3:
                // set the color
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    shareButton.setBackgroundDrawable(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ3_selector));
                    finishButton.setBackgroundDrawable(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ3_selector));
                    callLessonButton.setBackgroundDrawable(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ3_selector));
                } else {
                    shareButton.setBackground(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ3_selector));
                    finishButton.setBackground(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ3_selector));
                    callLessonButton.setBackground(ContextCompat.getDrawable(this,
                            R.drawable.finish_button_succ3_selector));
                }
                succImageView.setImageDrawable(ContextCompat.getDrawable(this,
                        R.drawable.ic_challenge_succ3_text));

            }
            break;
        }

        // The reveal views are looked up only for the reveal transition, which is why
        // exitWithReveal must not run on any other path.
        if (useRevealTransition()) {

            mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
            actionButton = (ActionButton) findViewById(R.id.shared_basementActionButton);
            // The button stays hidden until onAnimationStart in exitWithReveal calls show(), which
            // plays the scale_in animation.
            actionButton.setVisibility(View.INVISIBLE);
            actionButton.hide();
            actionButton.setShowAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.scale_in));
        }

    }

    private void initState() {
        // This default is always replaced in onCreate by the clamped heart count.
        succLevel = 3;
        libraryStarted = false;
    }

    /**
     * Logs the share event, then, if the daily check is not yet done today, saves the date and
     * starts a SyncTask with argument 5. If it was already done today, a one-time toast is shown,
     * guarded by its own hint flag so it appears only once ever.
     */
    public void rewardShare() {
        Analytics.getInstance().trackLesson(
                "z2_challenge_finish_share_lesson_distribute",
                lessonIndex);
        UserSyncManager userSyncManager = PresenterHolder.getPresenter();
        if (userSyncManager.isDailyCheckToday()) {
            if (!AppPreferences.isHintShown("one_share_reward_tag")) {
                AppPreferences.setHintShown(true, "one_share_reward_tag");
                AppUtil.showToast("一天只有一次分享挣金币的机会哦。");
            }
        } else {
            userSyncManager.saveHeartDate();
            SyncTask task = new SyncTask();
            task.execute(5);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Type 2 swaps the default close animation for a scale/alpha exit; other types keep the
        // system default, and the reveal path overrides it with 0, 0 after calling finish().
        if (transitionType == 2) {
            overridePendingTransition((R.anim.activity_none),
                    (R.anim.activity_scale_alpha_out));
        }
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // The back key follows the same exit path as the finish button, so both animate the same
        // way.
        if (useRevealTransition()) {

            exitWithReveal();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.stageFinishButton:
                // Words mode 0 posts GoMarker on the default EventBus before leaving, so
                // subscribers can react to the stage ending.
                if (wordsMode == 0) {
                    EventBus.getDefault().post(
                            new EventModels.GoMarker());
                }
                if (useRevealTransition()) {
                    exitWithReveal();
                } else {
                    finish();
                }
                break;
            case R.id.shareButton:
                share();
                break;
            case R.id.stageCallLessonButton:
                callLesson();
                break;
            case R.id.commentTextView:
                openComment();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage_finish_u2);


        // Leaves at once when no study session is active; this happens before initViews, so none
        // of the view fields are set on this path.
        if (StudyHolder.isIdle()) {
            finish();
            return;
        }

        initState();

        int nLesson = getIntent().getIntExtra("com.bradedex.zzplay.VAL_LESSON",
                0);

        int nHeartNum = getIntent().getIntExtra(
                "com.bradedex.zzplay.VAL_HEART_NUM", 0);

        int nSceneIdx = getIntent().getIntExtra(
                "com.bradedex.zzplay.VAL_SCENE_IDX", 0);
        int nWordsMode = getIntent().getIntExtra(
                "com.bradedex.zzplay.VAL_WORDS_MODE", 0);

        transitionType = getIntent().getIntExtra(
                "com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE",
                0);

        sceneIndex = nSceneIdx;

        lessonIndex = nLesson;
        // Clamps the heart count to at most 3; for example, 5 hearts give level 3, 2 give 2, and a
        // missing extra gives 0.
        int nSuccHeart = 3;
        if (nHeartNum >= nSuccHeart) {
            succLevel = nSuccHeart;
        } else {
            succLevel = nHeartNum;
        }

        wordsMode = nWordsMode;

        initViews();
        initRandom();

        initHints();

        Analytics.getInstance().logEvent("z1_share_enter_scene");

        QuestSyncPresenter.markElementSeen(2001);
        callLessonState = 1;


        final String svBook = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());
        // The teacher group, and with it callLesson, is offered only for an owned book whose scene
        // maps to a lesson (index 0 or more) with at least one item.
        if (SettingsHolder.getSettings().isBookOwned(svBook)) {
            final int nGoodGroupIndex = SettingsHolder.getSettings().findLessonOfScene(sceneIndex);
            if ((nGoodGroupIndex >= 0)
                    && (SettingsHolder.getSettings().getLesson(nGoodGroupIndex).items.size() != 0)) {
                callLessonState = 0;
            }
        }


        if (AppPreferences.isHintShown("redBotImageView")) {
            redBotImageView.setVisibility(View.INVISIBLE);
        } else {
            redBotImageView.setVisibility(View.VISIBLE);
        }
        if (callLessonState == 0) {
            teacherGroup.setVisibility(View.VISIBLE);
        } else {
            teacherGroup.setVisibility(View.GONE);
        }

        // One review for wrong words
        if (wordsMode == 0
                && !AppPreferences.isHintShown("hint_user_wrong_words_review")) {
            AppPreferences.setHintShown(true, "hint_user_wrong_words_review");
            AppUtil.showToast("在自学复习，可以看到答错的词。");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setTopActivity(this);
        Analytics.getInstance().onActivityResume(this);

        if (!libraryStarted) {
            libraryStarted = true;
            LibraryHolder.getLibrary().playTag(3);
        }
    }

    /**
     * Fetches the day's topic JSON into a temp file, reads and deletes the file, and parses it on
     * a background thread. The result then updates the activity's share fields on the UI thread
     * and opens the dialog, whether the fetch worked or not.
     */
    public class TopicDownloadTask extends
            AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        private String talkTopic;
        private String weiboTopicLink;
        private String wechatTopicLink;

        public TopicDownloadTask() {
            this.progressDialog = new ProgressDialog(
                    ActivityStageFinish.this);
            this.progressDialog.setMessage("服务器通信中...");
            this.progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(final Integer... params) {
            String serverTopicFile = "http://203.0.113.10/zzplay/public/today_json_topic.txt";
            String localLoadTopicFile = AppHelper.createTempFilePath();

            // Any failure (download, empty file or JSON) returns false, and onPostExecute shows a
            // toast and logs the stored error.
            boolean bSucc = FileTransfer.downloadFile(serverTopicFile,
                    localLoadTopicFile);
            if (!bSucc) {
                AppUtil.logDebug("Fail to download topic file");
                return false;
            }

            String fileText = AppUtil.readFileText(localLoadTopicFile);
            // delete the file.
            AppHelper.deleteFile(localLoadTopicFile);

            if (TextUtils.isEmpty(fileText)) {
                AppUtil.logDebug("read file fail");
                return false;
            }

            //  parse the json object
            try {
                JSONObject jsonObject = new JSONObject(fileText);
                // getString throws JSONException when a key is missing, so all three keys must be
                // present for the fetch to count as a success.
                talkTopic = jsonObject.getString("talk_topic");
                weiboTopicLink = jsonObject.getString("weibo_topic_link");
                wechatTopicLink = jsonObject.getString("wechat_topic_link");
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            boolean bSucc = succ;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // parse the message and show the topic for user..
            if (bSucc) {
                // Only non-empty values replace the activity's fields, so an empty value leaves
                // the earlier topic or link in place.
                if (!TextUtils.isEmpty(talkTopic)) {
                    shareTopic = talkTopic;
                }
                if (!TextUtils.isEmpty(weiboTopicLink)) {
                    weiboLink = weiboTopicLink;
                }
                if (!TextUtils.isEmpty(wechatTopicLink)) {
                    wechatLink = wechatTopicLink;
                }
                topicLoaded = true;
            } else {
                AppUtil.showToast("无法获得最新话题");
                String errorDesc = ErrorMessages.getLocalizedError();
                AppUtil.logDebug(String.format("通信错误，请稍候重试: %s",
                        AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), errorDesc)));
            }

            // The dialog opens on failure too, showing whatever topic was there before, which is
            // null on the first attempt.
            showTopicShareDialog();
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPreExecute() {
            // The dialog made in the constructor is shown before the background work starts and
            // dismissed in onPostExecute.
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

    }

}
