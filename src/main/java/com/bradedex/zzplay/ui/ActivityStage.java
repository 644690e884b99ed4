/*
 * Shows one scene of the current study book as a horizontally paged list of lesson cards, and
 * starts the challenge, recite, word-play, video and talk-room activities for a chosen lesson.
 * Each launch path first prepares the shared NoteBook from StudyHolder (schedule, selection,
 * shuffle) and only then starts the next activity, so the order of those calls matters. Challenge
 * and recite screens are started with request code 2; their result is posted back to this activity
 * as a LessonIdHolder event, which redraws star and lock views and saves the book. A GoMarker
 * event sets a flag that onResume consumes to slide the pager to the next lesson after a short
 * delay.
 */
package com.bradedex.zzplay.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.network.AppHelper;

import cimi.com.easeinterpolator.EaseQuadInOutInterpolator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.SettingsHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.TouchDistanceCalc;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.event.LessonIndex;
import com.bradedex.zzplay.ui.event.LessonRecord;
import com.bradedex.zzplay.ui.event.RecitePosition;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Subscribes itself to the default EventBus in onCreate and unsubscribes in onDestroy, so every
 * public onEvent method below is reached through posted events rather than direct calls.
 */
public class ActivityStage extends AppCompatActivity {
    /**
     * Bundle key under which onSaveInstanceState stores sceneIndex, read back in onCreate when the
     * activity is recreated.
     */
    protected static final String KEY_SCENE_IDX = "SCENE_IDX";
    /**
     * Bundle key for the screen point the shared-element transition starts from, saved and
     * restored alongside the scene index.
     */
    protected static final String KEY_START_LOCATION = "START_LOCATION";

    /**
     * Scene shown by this activity; it comes from the intent on a fresh start and from the saved
     * bundle on recreation, and every StudyHolder lookup here is keyed by it.
     */
    private int sceneIndex;
    /**
     * Two-element screen position handed over by the previous activity; computeTransitionDuration
     * measures from it to the centre of the main image.
     */
    private int[] startLocation;
    private TextView infoTextView;
    private TextView titleTextView;
    private Button returnButton;
    private ViewGroup mainLayout;
    private ImageView stageMainImageView;

    /**
     * Holds a color resource id, not a color value: onCreate resolves it with
     * getResources().getColor, and the raw id is passed to child activities as VAL_COLOR.
     */
    private int themeColor = 0;
    /**
     * 0 makes the lesson label open the video lesson, and 1 opens the scene's word list; onCreate
     * picks the value and onLessonTextClicked acts on it.
     */
    private int lessonLabelMode;
    private TextView lessonTextView;
    /**
     * Lesson cards live in this pager, and several views inside its pages are found by string tag
     * in onEvent(LessonIdHolder).
     */
    private ViewPager stagePager;
    private StagePagerAdapter pagerAdapter;


    // 从书名映射到 dialog data 的名字
    private final static Map<String, String> DIALOG_DATA_PATHS;

    static {
        // Keys are exact book titles as returned by getBookName().
        DIALOG_DATA_PATHS = new HashMap<String, String>();

        // Six books are listed, and startTalkRoom reads this map with the book name exactly as
        // studyProgress.getBookName returns it; a name not listed yields null from HashMap.get.
        DIALOG_DATA_PATHS.put("新版标准日本语初级上", "v1_brcj1_dialog_data");
        DIALOG_DATA_PATHS.put("新版标准日本语初级下", "v1_brcj2_dialog_data");
        DIALOG_DATA_PATHS.put("新版标准日本语中级上", "v1_brzj1_dialog_data");
        DIALOG_DATA_PATHS.put("新版标准日本语中级下", "v1_brzj2_dialog_data");
        DIALOG_DATA_PATHS.put("大家日本语1", "v1_dajia1_dialog_data");
        DIALOG_DATA_PATHS.put("大家日本语2", "v1_dajia2_dialog_data");
    }

    // 从书名和关卡序号映射到对话组标签
    private final static Map<String, String> TALK_GROUP_TAGS;

    static {
        // Keys are "<book name>-<zero-based lesson index>", the same format startTalkRoom builds
        // with String.format("%s-%d").
        TALK_GROUP_TAGS = new HashMap<String, String>();

        // Each tag ends in the lesson index plus one, padded to two digits: index 0 gives suffix
        // 01 and index 23 gives 24. The six books have 24, 24, 16, 16, 25 and 25 entries, 130 in
        // all.
        TALK_GROUP_TAGS.put("新版标准日本语初级上-0", "QB05_dialog_talk_group_v1_01");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-1", "QB05_dialog_talk_group_v1_02");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-2", "QB05_dialog_talk_group_v1_03");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-3", "QB05_dialog_talk_group_v1_04");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-4", "QB05_dialog_talk_group_v1_05");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-5", "QB05_dialog_talk_group_v1_06");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-6", "QB05_dialog_talk_group_v1_07");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-7", "QB05_dialog_talk_group_v1_08");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-8", "QB05_dialog_talk_group_v1_09");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-9", "QB05_dialog_talk_group_v1_10");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-10", "QB05_dialog_talk_group_v1_11");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-11", "QB05_dialog_talk_group_v1_12");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-12", "QB05_dialog_talk_group_v1_13");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-13", "QB05_dialog_talk_group_v1_14");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-14", "QB05_dialog_talk_group_v1_15");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-15", "QB05_dialog_talk_group_v1_16");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-16", "QB05_dialog_talk_group_v1_17");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-17", "QB05_dialog_talk_group_v1_18");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-18", "QB05_dialog_talk_group_v1_19");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-19", "QB05_dialog_talk_group_v1_20");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-20", "QB05_dialog_talk_group_v1_21");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-21", "QB05_dialog_talk_group_v1_22");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-22", "QB05_dialog_talk_group_v1_23");
        TALK_GROUP_TAGS.put("新版标准日本语初级上-23", "QB05_dialog_talk_group_v1_24");

        TALK_GROUP_TAGS.put("新版标准日本语初级下-0", "QB06_dialog_talk_group_v1_01");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-1", "QB06_dialog_talk_group_v1_02");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-2", "QB06_dialog_talk_group_v1_03");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-3", "QB06_dialog_talk_group_v1_04");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-4", "QB06_dialog_talk_group_v1_05");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-5", "QB06_dialog_talk_group_v1_06");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-6", "QB06_dialog_talk_group_v1_07");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-7", "QB06_dialog_talk_group_v1_08");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-8", "QB06_dialog_talk_group_v1_09");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-9", "QB06_dialog_talk_group_v1_10");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-10", "QB06_dialog_talk_group_v1_11");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-11", "QB06_dialog_talk_group_v1_12");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-12", "QB06_dialog_talk_group_v1_13");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-13", "QB06_dialog_talk_group_v1_14");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-14", "QB06_dialog_talk_group_v1_15");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-15", "QB06_dialog_talk_group_v1_16");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-16", "QB06_dialog_talk_group_v1_17");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-17", "QB06_dialog_talk_group_v1_18");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-18", "QB06_dialog_talk_group_v1_19");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-19", "QB06_dialog_talk_group_v1_20");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-20", "QB06_dialog_talk_group_v1_21");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-21", "QB06_dialog_talk_group_v1_22");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-22", "QB06_dialog_talk_group_v1_23");
        TALK_GROUP_TAGS.put("新版标准日本语初级下-23", "QB06_dialog_talk_group_v1_24");

        TALK_GROUP_TAGS.put("新版标准日本语中级上-0", "QB03_dialog_talk_group_v1_01");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-1", "QB03_dialog_talk_group_v1_02");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-2", "QB03_dialog_talk_group_v1_03");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-3", "QB03_dialog_talk_group_v1_04");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-4", "QB03_dialog_talk_group_v1_05");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-5", "QB03_dialog_talk_group_v1_06");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-6", "QB03_dialog_talk_group_v1_07");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-7", "QB03_dialog_talk_group_v1_08");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-8", "QB03_dialog_talk_group_v1_09");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-9", "QB03_dialog_talk_group_v1_10");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-10", "QB03_dialog_talk_group_v1_11");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-11", "QB03_dialog_talk_group_v1_12");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-12", "QB03_dialog_talk_group_v1_13");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-13", "QB03_dialog_talk_group_v1_14");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-14", "QB03_dialog_talk_group_v1_15");
        TALK_GROUP_TAGS.put("新版标准日本语中级上-15", "QB03_dialog_talk_group_v1_16");

        TALK_GROUP_TAGS.put("新版标准日本语中级下-0", "QB04_dialog_talk_group_v1_01");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-1", "QB04_dialog_talk_group_v1_02");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-2", "QB04_dialog_talk_group_v1_03");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-3", "QB04_dialog_talk_group_v1_04");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-4", "QB04_dialog_talk_group_v1_05");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-5", "QB04_dialog_talk_group_v1_06");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-6", "QB04_dialog_talk_group_v1_07");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-7", "QB04_dialog_talk_group_v1_08");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-8", "QB04_dialog_talk_group_v1_09");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-9", "QB04_dialog_talk_group_v1_10");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-10", "QB04_dialog_talk_group_v1_11");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-11", "QB04_dialog_talk_group_v1_12");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-12", "QB04_dialog_talk_group_v1_13");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-13", "QB04_dialog_talk_group_v1_14");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-14", "QB04_dialog_talk_group_v1_15");
        TALK_GROUP_TAGS.put("新版标准日本语中级下-15", "QB04_dialog_talk_group_v1_16");

        TALK_GROUP_TAGS.put("大家日本语1-0", "QB01_dialog_talk_group_v1_01");
        TALK_GROUP_TAGS.put("大家日本语1-1", "QB01_dialog_talk_group_v1_02");
        TALK_GROUP_TAGS.put("大家日本语1-2", "QB01_dialog_talk_group_v1_03");
        TALK_GROUP_TAGS.put("大家日本语1-3", "QB01_dialog_talk_group_v1_04");
        TALK_GROUP_TAGS.put("大家日本语1-4", "QB01_dialog_talk_group_v1_05");
        TALK_GROUP_TAGS.put("大家日本语1-5", "QB01_dialog_talk_group_v1_06");
        TALK_GROUP_TAGS.put("大家日本语1-6", "QB01_dialog_talk_group_v1_07");
        TALK_GROUP_TAGS.put("大家日本语1-7", "QB01_dialog_talk_group_v1_08");
        TALK_GROUP_TAGS.put("大家日本语1-8", "QB01_dialog_talk_group_v1_09");
        TALK_GROUP_TAGS.put("大家日本语1-9", "QB01_dialog_talk_group_v1_10");
        TALK_GROUP_TAGS.put("大家日本语1-10", "QB01_dialog_talk_group_v1_11");
        TALK_GROUP_TAGS.put("大家日本语1-11", "QB01_dialog_talk_group_v1_12");
        TALK_GROUP_TAGS.put("大家日本语1-12", "QB01_dialog_talk_group_v1_13");
        TALK_GROUP_TAGS.put("大家日本语1-13", "QB01_dialog_talk_group_v1_14");
        TALK_GROUP_TAGS.put("大家日本语1-14", "QB01_dialog_talk_group_v1_15");
        TALK_GROUP_TAGS.put("大家日本语1-15", "QB01_dialog_talk_group_v1_16");
        TALK_GROUP_TAGS.put("大家日本语1-16", "QB01_dialog_talk_group_v1_17");
        TALK_GROUP_TAGS.put("大家日本语1-17", "QB01_dialog_talk_group_v1_18");
        TALK_GROUP_TAGS.put("大家日本语1-18", "QB01_dialog_talk_group_v1_19");
        TALK_GROUP_TAGS.put("大家日本语1-19", "QB01_dialog_talk_group_v1_20");
        TALK_GROUP_TAGS.put("大家日本语1-20", "QB01_dialog_talk_group_v1_21");
        TALK_GROUP_TAGS.put("大家日本语1-21", "QB01_dialog_talk_group_v1_22");
        TALK_GROUP_TAGS.put("大家日本语1-22", "QB01_dialog_talk_group_v1_23");
        TALK_GROUP_TAGS.put("大家日本语1-23", "QB01_dialog_talk_group_v1_24");
        TALK_GROUP_TAGS.put("大家日本语1-24", "QB01_dialog_talk_group_v1_25");

        TALK_GROUP_TAGS.put("大家日本语2-0", "QB02_dialog_talk_group_v1_01");
        TALK_GROUP_TAGS.put("大家日本语2-1", "QB02_dialog_talk_group_v1_02");
        TALK_GROUP_TAGS.put("大家日本语2-2", "QB02_dialog_talk_group_v1_03");
        TALK_GROUP_TAGS.put("大家日本语2-3", "QB02_dialog_talk_group_v1_04");
        TALK_GROUP_TAGS.put("大家日本语2-4", "QB02_dialog_talk_group_v1_05");
        TALK_GROUP_TAGS.put("大家日本语2-5", "QB02_dialog_talk_group_v1_06");
        TALK_GROUP_TAGS.put("大家日本语2-6", "QB02_dialog_talk_group_v1_07");
        TALK_GROUP_TAGS.put("大家日本语2-7", "QB02_dialog_talk_group_v1_08");
        TALK_GROUP_TAGS.put("大家日本语2-8", "QB02_dialog_talk_group_v1_09");
        TALK_GROUP_TAGS.put("大家日本语2-9", "QB02_dialog_talk_group_v1_10");
        TALK_GROUP_TAGS.put("大家日本语2-10", "QB02_dialog_talk_group_v1_11");
        TALK_GROUP_TAGS.put("大家日本语2-11", "QB02_dialog_talk_group_v1_12");
        TALK_GROUP_TAGS.put("大家日本语2-12", "QB02_dialog_talk_group_v1_13");
        TALK_GROUP_TAGS.put("大家日本语2-13", "QB02_dialog_talk_group_v1_14");
        TALK_GROUP_TAGS.put("大家日本语2-14", "QB02_dialog_talk_group_v1_15");
        TALK_GROUP_TAGS.put("大家日本语2-15", "QB02_dialog_talk_group_v1_16");
        TALK_GROUP_TAGS.put("大家日本语2-16", "QB02_dialog_talk_group_v1_17");
        TALK_GROUP_TAGS.put("大家日本语2-17", "QB02_dialog_talk_group_v1_18");
        TALK_GROUP_TAGS.put("大家日本语2-18", "QB02_dialog_talk_group_v1_19");
        TALK_GROUP_TAGS.put("大家日本语2-19", "QB02_dialog_talk_group_v1_20");
        TALK_GROUP_TAGS.put("大家日本语2-20", "QB02_dialog_talk_group_v1_21");
        TALK_GROUP_TAGS.put("大家日本语2-21", "QB02_dialog_talk_group_v1_22");
        TALK_GROUP_TAGS.put("大家日本语2-22", "QB02_dialog_talk_group_v1_23");
        TALK_GROUP_TAGS.put("大家日本语2-23", "QB02_dialog_talk_group_v1_24");
        TALK_GROUP_TAGS.put("大家日本语2-24", "QB02_dialog_talk_group_v1_25");

    }

    /**
     * Scrolls the pager by a simulated finger drag; the caller must already have called
     * beginFakeDrag, because both listeners return early when no fake drag is in progress.
     */
    private void animateSwipe(final int targetItem) {
        // The animated value runs from 0 to half the pager's full width; on a 1000-pixel-wide
        // pager the drag covers 500 pixels in total.
        ValueAnimator animator = ValueAnimator.ofInt(0, stagePager.getWidth() / 2);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ViewPager.endFakeDrag throws IllegalStateException when no fake drag is active,
                // so this check keeps the end callback from failing after the drag has already
                // stopped.
                if (!stagePager.isFakeDragging()) {
                    return;
                }

                // 终止假拖拽
                stagePager.endFakeDrag();

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // 动画取消时同样终止假拖拽
                if (!stagePager.isFakeDragging()) {
                    return;
                }
                stagePager.endFakeDrag();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // AccelerateInterpolator makes the per-frame steps grow toward the end, so the drag starts
        // slowly and is fastest when endFakeDrag releases it.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Remembers the previous animated value so that each frame sends only the difference;
            // it starts at 0 to match the first value of ofInt(0, ...).
            private int lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (stagePager == null) return;

                if (!stagePager.isFakeDragging()) {
                    return;
                }

                // Example: if the previous frame was at 20 and this one is at 80, dragPosition is
                // 60 and fakeDragBy(-60) moves the content 60 pixels left, toward the next page.
                int currentValue = (Integer)animation.getAnimatedValue();
                int dragPosition = currentValue - lastValue;
                lastValue = currentValue;
                try {
                    // The sign flip turns a growing value into a leftward drag; on any exception
                    // the fallback jumps to targetItem with the pager's own smooth scroll.
                    stagePager.fakeDragBy(dragPosition * -1);
                } catch (Exception ex) {
                    // 拖拽失败时直接切换至目标页
                    stagePager.setCurrentItem(targetItem, true);
                }
            }
        });
        // 350 ms covers the whole drag; endFakeDrag then runs in onAnimationEnd or
        // onAnimationCancel.
        animator.setDuration(350);

        animator.start();
    }


    /**
     * Keeps the last confirmed checks of the challenge-type dialog for as long as this activity
     * instance lives, so reopening the dialog shows the previous choice.
     */
    private Integer[] challengeMethods = null;     // Require methods, default null

    private void showChallengeTypeDialog(final int lessonIndex, final boolean is_simulate) {
        // On first use the first three of the six items are pre-checked.
        if (challengeMethods == null) challengeMethods = new Integer[] { 0, 1, 2 };   // First time show this dialog, use the default setting

        CharSequence[] challengeTypes = new CharSequence [] {
                "输入法听写", "输入法默写",
                "单词四选一", "例句四选一",
                "有声例句拼接", "无声例句拼接" };       // Matched with IDs 0~5
        // Item positions 0 to 5 here are dialog positions, not method ids; the positive callback
        // maps them to method ids before starting.
        new MaterialDialog.Builder(this)
                .title("闯关题型设置")
                .items(challengeTypes)
                .positiveText("开始闯关").negativeText("取消")
                .itemsCallbackMultiChoice(challengeMethods, new MaterialDialog.ListCallbackMultiChoice() {
                    // Called on every check change because of alwaysCallMultiChoiceCallback;
                    // returning true accepts each change.
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Returning false here would reject the user's change and keep the
                        // previous checks.
                        return true;
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Only the positive button stores the new selection; cancelling leaves
                        // challengeMethods as it was.
                        Integer[] methods = dialog.getSelectedIndices();     // Save the changed selections

                        challengeMethods = methods;
                        ArrayList<Integer> methodList = new ArrayList<Integer>();
                        ArrayList<String> optionList = new ArrayList<>();
                        for (int i = 0; i < methods.length; i ++) {
                            // Maps dialog position to method id by skipping id 1: positions
                            // 0,1,2,3,4,5 become ids 0,2,3,4,5,6. Checking positions 1 and 4, for
                            // example, yields methodList [2, 5].
                            switch (methods[i]) {
                                case 0:
                                    methodList.add(0);
                                    break;
                                case 1:
                                    methodList.add(2);
                                    break;
                                case 2:
                                    methodList.add(3);
                                    break;
                                case 3:
                                    methodList.add(4);
                                    break;
                                case 4:
                                    methodList.add(5);
                                    break;
                                case 5:
                                    methodList.add(6);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The custom path always adds the keyboard option, whatever types were
                        // checked.
                        optionList.add("keyboard");
                        startChallenge(lessonIndex, methodList, optionList, is_simulate);
                        dialog.dismiss();
                    }
                }).cancelable(false).show();
    }

    /**
     * Turns a difficulty level into a fixed method list and option list, then hands both to
     * startChallenge.
     */
    private void startChallengeByLevel(int target_lesson, int hard_level, boolean is_simulate) {
        ArrayList<Integer> methodList = new ArrayList<>();
        ArrayList<String> optionList = new ArrayList<>();

        // Level 1 uses method 3 alone, level 2 uses methods 2 and 4, and any other value,
        // including 3, 0 or a negative number, falls through to the level-3 set of methods 0 and 2
        // with the keyboard option.
        if (hard_level == 1) {
            methodList.add(3);
            optionList.add("lock_succ_star1");
        } else if (hard_level == 2 ) {
            methodList.add(2);
            methodList.add(4);

            optionList.add("lock_succ_star2");
        } else {
            methodList.add(0);
            methodList.add(2);
            optionList.add("keyboard");
            optionList.add("lock_succ_star3");
        }

        startChallenge(target_lesson, methodList, optionList, is_simulate);
    }

    /**
     * Schedules one lesson in the shared NoteBook and starts the complex challenge with an
     * explicit method list and an option string; a simulated run differs only in words mode and
     * one extra option.
     */
    private void startChallenge(int target_lesson,
                                ArrayList<Integer> methodList, ArrayList<String> optionList, boolean is_simulate) {
        // Only the custom dialog can produce an empty list here, for example when every item is
        // unchecked; the level presets always add at least one method.
        if (methodList.size() == 0) {
            AppUtil.showToast("您至少要选择一种题型");
            return;
        }
        // Words mode 2 marks a simulated run and 0 a real one; the value goes to the challenge
        // activity as VAL_WORDS_MODE.
        int wordsMode = is_simulate ? 2 : 0;

        // 生成配置字串
        String configs = "";
        // Every option is followed by "|". Level 3 simulated gives
        // "keyboard|lock_succ_star3|method_specify|always_challenge_succ|", and level 1 real gives
        // "lock_succ_star1|method_specify|".
        for (int idx = 0; idx < optionList.size(); idx ++) {
            configs += optionList.get(idx) + "|";
        }
        // method_specify is always appended, so every run started from here carries it, whatever
        // the options.
        configs += "method_specify|";
        if (is_simulate) {
            configs += "always_challenge_succ|";
        }

        // 生成_method_list
        Set<Integer> methodSet = new HashSet<Integer>();
        // The HashSet removes duplicate ids and the sort fixes their order, so [2, 0, 2] is sent
        // as [0, 2].
        methodSet.addAll(methodList);
        ArrayList<Integer> methodArray = new ArrayList<Integer>();
        methodArray.addAll(methodSet);
        Collections.sort(methodArray);

        // A single-element array: only the target lesson is scheduled.
        int[] schedule_lessons = new int[]{ target_lesson };

        // Same three NoteBook calls, in the same order, as startPlayWords and startWordsForScene,
        // run before ShowSize is checked.
        int timeZone = AppPreferences.getZeroValue();
        NoteBook compats = StudyHolder.getNoteBook();
        compats.RestartShowEnd();
        compats.SelectString(10, "C", false);
        compats.ScheduleAct(schedule_lessons, timeZone);

        // A size of zero means the schedule produced nothing to show; the user then gets a toast
        // and no activity is started.
        if (StudyHolder.getNoteBook().ShowSize() != 0) {
            NoteBook studyBook = compats;
            // Shuffle comes before AllTmpToRockAndUpdateModifiedTime, the same order
            // startComplexChallenge uses.
            studyBook.BookShuffle();
            studyBook.AllTmpToRockAndUpdateModifiedTime();

            StudyHolder.studyProgress.modified = true;  // Mark as there is still study record
            // Every extra key uses the com.bradedex.zzplay.VAL_ prefix, and the challenge activity
            // reads them by these exact strings.
            Intent intent = new Intent(this, ActivityComplexChallenge.class);
            intent.putExtra("com.bradedex.zzplay.VAL_LESSON", target_lesson);
            intent.putExtra("com.bradedex.zzplay.VAL_SCENE_IDX", sceneIndex);
            intent.putExtra("com.bradedex.zzplay.VAL_COLOR", themeColor);
            intent.putExtra("com.bradedex.zzplay.VAL_WORDS_MODE", wordsMode);
            intent.putExtra("com.bradedex.zzplay.VAL_REQUIRE_CHALLENGE_CONFIG", configs);
            intent.putIntegerArrayListExtra("com.bradedex.zzplay.VAL_METHOD_LIST", methodArray);

            // Transition type 2 is passed as a plain number, paired with the scale-alpha enter
            // animation set below.
            intent.putExtra("com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE", 2);

            // Request code 2 routes the result to the case 2 branch of onActivityResult, which
            // redraws the lesson's stars.
            startActivityForResult(intent, 2);
            overridePendingTransition(R.anim.activity_scale_alpha_in,
                    R.anim.activity_none);
        } else {
            AppUtil.showToast("无单词可用");
        }
    }

    /**
     * Information-only dialog with a single dismiss button; it changes no state.
     */
    private void showAddWordDialog() {
        new MaterialDialog.Builder(this)
                .title("学习指导（自定义闯关）")
                .content("当您从零开始学习一个单词的时候，建议先通过“单词初记”，进行简单的单词学习记忆。\n" +
                        "“单词初记”的学习原理就是“不断听，不断重复”。并不是测试您是否记住单词。\n" +
                        "遇到一个新的单词，先回忆，问自己是否认识。不认识就点不认识，认识就点认识。这样最最日语会给你安排新的循环，直到您认识。\n" +
                        "“认识”的二选一，只是简单的测试。觉得您真正记住的话，就去闯关吧。\n" +
                        "\n" +
                        "闯关有三个难度等级，各有益处。尤其难度三，可以加强您对日语语音特点的理解（长音，促音，音变等等）。日语文字本质是表音文字，掌握语音特点，才能最有效率的记忆单词。\n" +
                        "\n" +
                        "全部三星才能获得S评级，只要获得一个S评级，“自选复习”就会开启。加油吧！（有任何意见建议，欢迎通过“意见反馈”告诉我们。）")
                .positiveText("知道了")
                .show();
    }

    /**
     * Set in onCreate from the book's base file name; when true, star clicks and lesson options
     * skip every dialog and go straight to a lesson or a recite run.
     */
    boolean isKanaBook = true;

    /**
     * Acts on lessonLabelMode, which onCreate fixes before the label is wired up.
     */
    private void onLessonTextClicked() {
        if (lessonLabelMode == 0) {     // 跟老师学
            // Returns the video group index for this scene; negative or out-of-range values are
            // rejected below with a toast that shows the bad index.
            int good_group_idx = SettingsHolder.getSettings().findLessonOfScene(sceneIndex);
            if (good_group_idx >= 0 && good_group_idx < SettingsHolder.getSettings().getLessonCount()) {
                // The book id is computed only for the debug event string; it is not sent to the
                // video activity.
                int bookId = AppUtil.getBookId(AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()));
                // Debug event fields are the group index and the book id, space-separated after a
                // fixed prefix.
                AppUtil.onDebugEvent(String.format("S C VL %d %d", good_group_idx, bookId));

                // The video screen always opens at item 0 of the group with the word list
                // displayed, and no result is expected back.
                Intent intentVideoLearn = new Intent(this, ActivityVideoLearn.class);
                intentVideoLearn.putExtra("com.bradedex.zzplay.VAL_GOOD_GROUP_INDEX", good_group_idx);
                intentVideoLearn.putExtra("com.bradedex.zzplay.VAL_GOOD_ITEM_INDEX", 0);
                intentVideoLearn.putExtra("com.bradedex.zzplay.VAL_IS_DISPLAY_WORDS", true);
                startActivity(intentVideoLearn);
            } else {
                AppUtil.showToast("Invalid good_group_idx: " + good_group_idx);
            }
        } else {    // 先记单词
            // Schedules all of this scene's lessons at once rather than a single lesson.
            startWordsForScene(sceneIndex);
        }
    }

    /**
     * Builds the talk-room intent from the two static maps; a book or lesson missing from them
     * produces a null tag or path extra rather than an error here.
     */
    private void startTalkRoom(int lesson_index) {
        // Example: lesson_index 3 gives key "<book name>-3", whose tag ends in 04.
        String key = String.format("%s-%d", StudyHolder.studyProgress.getBookName(), lesson_index);
        String talkGroupTag = TALK_GROUP_TAGS.get(key);

        String toolbarTitle = String.format("语音室：%s", StudyHolder.studyProgress.getSceneName(sceneIndex));
        // The data path depends only on the book, so every lesson of one book gets the same path,
        // and the lesson number is passed separately below.
        String dialogDataPath = DIALOG_DATA_PATHS.get(StudyHolder.studyProgress.getBookName());
        Intent intentDialog = new Intent(this, ActivityTalkRoomDialog.class);
        intentDialog.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_TYPE", ActivityTalkRoomDialog.ROOM_TYPE_PRACTICE);
        intentDialog.putExtra("com.bradedex.zzplay.VAL_TALK_GROUP_TAG", talkGroupTag);
        intentDialog.putExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE", toolbarTitle);

        intentDialog.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_THEME", "请根据提示进行对话练习。");
        // The extra key ends with a space after PATH, and the receiving activity must use exactly
        // that key.
        intentDialog.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_DIALOG_DATA_PATH ", dialogDataPath);
        intentDialog.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_DIALOG_LESSON_NO", lesson_index);

        startActivity(intentDialog);
    }

    /**
     * 找到第一个应当要学习的关卡，前一关未满三星时返回前一关；
     * 如果全部关卡都已通过，返回模拟关卡位置或最后一关
     */
    private int findFirstUnlearnedIndex() {
        // Finds which page the pager should open on. Turn values come from the NoteBook's
        // schedule: 0 means the lesson has no stars yet, and 3 is the full count.
        ArrayList<Integer> lessonList = StudyHolder.studyProgress.getLessonIds(sceneIndex);

        NoteBook studyBook = StudyHolder.getNoteBook();
        // Because the loop returns at the first zero, lastTurn always holds the turn of lesson i-1
        // when it is read.
        int lastTurn = 0;
        // Example: turns [3, 2, 0, 0] return 1, since the previous lesson has only two stars; [3,
        // 3, 0] return 2; a zero at position 0 returns 0.
        for (int i = 0; i < lessonList.size(); i++) {
            int id = lessonList.get(i);
            int turn = studyBook.ScheduleTurn(studyBook.LessonToIndex(id));

            if (turn != 0) {
                lastTurn = turn;
            } else {
                // Sends the user back to a lesson that is started but not yet at three stars,
                // instead of to the first unstarted one.
                if (lastTurn < 3 && i > 0) {
                    // 前一关未满三星，返回前一关
                    return i - 1;
                } else {
                    return i;
                }
            }
        }

        // Reached only when every lesson has a nonzero turn. With an empty lesson list and no
        // special book the result is -1.
        if (StudyHolder.studyProgress.isSpecialBook()) {
            // 如果有模拟关卡，返回模拟关卡位置
            return lessonList.size();
        } else {
            // 如果没有模拟关卡，返回最后一关
            return lessonList.size() - 1;
        }
    }

    /**
     * Measures the distance from the screen point passed in by the previous activity to the main
     * image's centre and uses it as the shared-element duration in milliseconds.
     */
    private int computeTransitionDuration() {
        int[] mainBackLocation;
        mainBackLocation = new int[2];
        // Fills the top-left corner of the image in screen coordinates; the next two lines shift
        // it to the centre.
        stageMainImageView.getLocationOnScreen(mainBackLocation);

        // relocate startPoint to the center of the view
        mainBackLocation[0] += stageMainImageView.getMeasuredWidth() / 2;
        mainBackLocation[1] += stageMainImageView.getMeasuredHeight() / 2;

        // compute duration
        int duration = TouchDistanceCalc.computeDistanceUnits(this, startLocation, mainBackLocation);
        // The unit count from TouchDistanceCalc is passed unchanged to TransitionSet.setDuration,
        // which takes milliseconds.
        return duration;
    }

    /**
     * 返回指定页的关卡是否尚未获得星级
     * @param nextPageIdx 页序号
     */
    private boolean isPageReady(int nextPageIdx) {
        // True only for an index inside the lesson list whose lesson has turn 0; the simulation
        // page at index size() is always false.
        NoteBook studyBook = StudyHolder.getNoteBook();
        ArrayList<Integer> lessonList = StudyHolder.studyProgress.getLessonIds(sceneIndex);

        // Indices at or past the list size skip the lookup and return false.
        if (nextPageIdx < lessonList.size()) {
            int id = lessonList.get(nextPageIdx);
            int turn = studyBook.ScheduleTurn(studyBook.LessonToIndex(id));

            if (turn == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * beginFakeDrag must succeed before animateSwipe runs, because every animator callback checks
     * isFakeDragging.
     */
    private void scrollToPageAnimated(int index) {
        // When beginFakeDrag() is false nothing moves, and the index is used only by the fallback inside
        // animateSwipe.
        if(stagePager.beginFakeDrag()) {
            animateSwipe(index);
        }
    }


    // 选择难度及闯关
    private void showSimulateDialog(final int lessonIndex) {
        // All four choices start a simulated run; only the custom item goes through the type
        // dialog first.
        new MaterialDialog.Builder(this)
                .title("模拟闯关")
                .items(new String[] {
                        "一星闯关（难度一）",
                        "二星闯关（难度二）",
                        "三星闯关（难度三）",
                        "自定义闯关"})
                .itemsCallback(
                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                // Positions 0 to 2 map to difficulty levels 1 to 3 with
                                // is_simulate true.
                                switch (position) {
                                    case 0:
                                        startChallengeByLevel(lessonIndex, 1, true);
                                        break;
                                    case 1:
                                        startChallengeByLevel(lessonIndex, 2, true);
                                        break;
                                    case 2:
                                        startChallengeByLevel(lessonIndex, 3, true);
                                        break;
                                    default:
                                        // Any other position, in practice the fourth item, opens
                                        // the custom type dialog in simulate mode.
                                        showChallengeTypeDialog(lessonIndex, true);
                                }
                            }
                        }
                )
                .show();

    }

    /**
     * Blocking notice with only a back button: cancelable(false) stops dismissal by back press or
     * outside touch, so the negative button is the way out.
     */
    private void showNeedSStarDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("需要S评级")
                .content("您需要获得S评级，才能使用口语练习功能");
        builder.negativeText("返回")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });

        // Must be set on the builder before build(); setting it on the dialog afterwards would
        // need a different call.
        builder.cancelable(false);
        MaterialDialog dialog = builder.build();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        dialog.show();

    }

    /**
     * 开始闯关
     * @param target_lesson 关卡
     */
    public void startLesson(int target_lesson) {
        // Star and lesson-index events both reach the challenge through here, which adds nothing
        // before startComplexChallenge.
        startComplexChallenge(target_lesson);
    }

    // 开始关卡、模拟闯关或自定义闯关
    public void onLessonStarClick(final int lessonIndex, final int starLevel) {

        // For this book the star level is ignored and no difficulty dialog is shown.
        if (isKanaBook) {
            startLesson(lessonIndex);
            return;
        }

        // Star levels 0, 1 and 2 open difficulty 1, 2 and 3. onNeutral starts a simulated run and
        // onPositive a real one. Any other level opens the simulate menu.
        switch (starLevel) {
            // Each of the three cases builds the same dialog shape with its own title and text and
            // only changes the level number passed on.
            case 0:
                new MaterialDialog.Builder(this)
                        .title("一星闯关（难度一）")
                        .content("本难度下，将简单考察您对单词语音及词义的掌握。通关后可以获得一星评价。")
                        .positiveText("开始闯关").neutralText("模拟训练").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();
                        // Dismiss happens before the new activity starts, so the dialog is not
                        // left behind on return.
                        startChallengeByLevel(lessonIndex, 1, true);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        // The positive button is the only path here that starts a real,
                        // non-simulated run from a star dialog.
                        startChallengeByLevel(lessonIndex, 1, false);
                    }
                })
                        .show();
                break;
            case 1:
                new MaterialDialog.Builder(this)
                        .title("二星闯关（难度二）")
                        .content("本难度下，将集中考察您对单词词义的掌握。通关后可以获得二星评价。")
                        .positiveText("开始闯关").neutralText("模拟训练").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();
                        startChallengeByLevel(lessonIndex, 2, true);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        startChallengeByLevel(lessonIndex, 2, false);
                    }
                })
                        .show();
                break;
            case 2:
                new MaterialDialog.Builder(this)
                        .title("三星闯关（难度三）")
                        .content("本难度下，将无任何提示，您需要借助无任何辅助的罗马音输入法，接受严格的，关于单词语音及词义的考察。通关后可以获得三星评价。")
                        .positiveText("开始闯关").neutralText("模拟训练").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();
                        startChallengeByLevel(lessonIndex, 3, true);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        startChallengeByLevel(lessonIndex, 3, false);
                    }
                })
                        .show();
                break;
            // Star levels outside 0 to 2, for example 3 or -1, open the four-item simulate menu.
            default:
                showSimulateDialog(lessonIndex);
                break;
        }
    }

    /**
     * 直接进入闯关
     * @param target_lesson 关卡，负数表示过滤条件
     */
    public void startComplexChallenge(int target_lesson) {

        // Checked before any scheduling: with an empty schedule the method stops with a long toast
        // and changes nothing.
        if (StudyHolder.getNoteBook().ScheduleSize() == 0) {
            Toast.makeText(CiDaoApplication.getAppContext(), "No schedule found", Toast.LENGTH_LONG).show();
            return;
        }

        // Zero leaves whatever the NoteBook already has scheduled and shows it as is; unlike
        // startChallenge, no RestartShowEnd or SelectString call runs first.
        if (target_lesson != 0) {
            if (target_lesson > 0) {
                int[] schedule_lessons = new int[]{ target_lesson };

                int timeZone = AppPreferences.getZeroValue();
                StudyHolder.getNoteBook().ScheduleAct(schedule_lessons, timeZone);

            } else {    // negative  target_lesson

                // Negative values are treated as filter codes by StudyHolder rather than as lesson
                // ids.
                StudyHolder.applyFilter(target_lesson);
            }
        }

        // The rest mirrors startChallenge, but with no method list or option string, and with
        // words mode fixed at 0.
        if (StudyHolder.getNoteBook().ShowSize() != 0) {
            NoteBook studyBook = StudyHolder.getNoteBook();
            studyBook.BookShuffle();
            studyBook.AllTmpToRockAndUpdateModifiedTime();

            StudyHolder.studyProgress.modified = true;  // Mark as there is still study record
            Intent intent = new Intent(this, ActivityComplexChallenge.class);
            // The original target_lesson goes out unchanged, so 0 or a negative filter code can
            // come back in the result.
            intent.putExtra("com.bradedex.zzplay.VAL_LESSON", target_lesson);
            intent.putExtra("com.bradedex.zzplay.VAL_SCENE_IDX", sceneIndex);
            intent.putExtra("com.bradedex.zzplay.VAL_COLOR", themeColor);
            intent.putExtra("com.bradedex.zzplay.VAL_WORDS_MODE", 0);

            intent.putExtra("com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE", 2);


            // Request code 2 again, so the result is handled the same way as a custom or level
            // challenge.
            startActivityForResult(intent, 2);
            overridePendingTransition(R.anim.activity_scale_alpha_in,
                    R.anim.activity_none);
        } else {
            Toast.makeText(CiDaoApplication.getAppContext(), "No words", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 开始某一场景的单词学习
     * @param sceneIdx 场景序号
     */
    public void startWordsForScene(int sceneIdx) {
        // Example: with a page count of 3 and lesson ids [11, 12, 13, 14], lessons 11, 12 and 13
        // are scheduled.
        int rcGood = StudyHolder.studyProgress.getPageCount(sceneIdx);
        ArrayList<Integer> idList = StudyHolder.studyProgress.getLessonIds(sceneIdx);
        // The first getPageCount() ids of the scene's lesson list are copied, so that list must
        // hold at least that many entries.
        int[] scheduleLessons = new int[rcGood];
        // Copies into an int array because ScheduleAct takes int[] rather than the boxed list.
        for (int idx = 0; idx < rcGood; idx++) {
            scheduleLessons[idx] = idList.get(idx);
        }

        // Same NoteBook preparation order as startPlayWords, applied to several lessons.
        int timeZone = AppPreferences.getZeroValue();
        NoteBook compats = StudyHolder.getNoteBook();
        compats.RestartShowEnd();
        compats.SelectString(10, "C", false);
        compats.ScheduleAct(scheduleLessons, timeZone);

        // Started without a request code, so finishing the word player does not trigger the star
        // refresh in onActivityResult.
        Intent intentPlayWords = new Intent(this, ActivityPlayWords.class);
        startActivity(intentPlayWords);
    }

    /**
     * 直接学习单词
     * @param target_lesson 关卡
     */
    public void startPlayWords(int target_lesson) {
        // Single-lesson version of startWordsForScene: same three NoteBook calls, then the word
        // player, with no result expected.
        int[] schedule_lessons = new int[]{ target_lesson };

        int timeZone = AppPreferences.getZeroValue();
        NoteBook compats = StudyHolder.getNoteBook();
        // RestartShowEnd runs before SelectString and ScheduleAct, the same order as every other
        // scheduling path in this activity.
        compats.RestartShowEnd();
        compats.SelectString(10, "C", false);
        compats.ScheduleAct(schedule_lessons, timeZone);

        // Nothing is shuffled or marked modified here, unlike the challenge and recite paths.
        Intent intentPlayWords = new Intent(this, ActivityPlayWords.class);
        startActivity(intentPlayWords);
    }

    // 选择本关单词、单词初记、模拟闯关或学习指导
    public void showLessonOptions(final int lessonIndex, final int starLevel) {
        // starLevel is not read on either path of this method.
        if (isKanaBook) {
            startRecite(lessonIndex);
            return;
        }

        // Four-item menu with no title; the item position alone picks the action.
        new MaterialDialog.Builder(this)
                .items(new String[] {
                        "本关单词",
                        "单词初记",
                        "模拟闯关",
                        "学习指导"})
                .itemsCallback(
                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                // 0 plays the lesson's words, 1 starts recite, 2 opens the
                                // simulate menu, and any other position shows the guidance text.
                                switch (position) {
                                    case 0:
                                        startPlayWords(lessonIndex);
                                        break;
                                    case 1:
                                        startRecite(lessonIndex);
                                        break;
                                    case 2:
                                        showSimulateDialog(lessonIndex);
                                        break;
                                    default:
                                        showAddWordDialog();
                                }
                            }
                        }
                )
                .show();
    }

    // 直接开始复习模式
    public void startRecite(int target_lesson) {
        // Rejects zero and negative values with a toast that shows the value, so only positive
        // lesson ids reach the scheduling branch.
        if (target_lesson <= 0) {
            AppUtil.showToast(String.format("关卡数据错误: %d", target_lesson));
        } else if (StudyHolder.getNoteBook().ScheduleSize() == 0) {
            // The return only ends this branch; the outer if-else already skips the rest.
            Toast.makeText(CiDaoApplication.getAppContext(), "No schedule found", Toast.LENGTH_LONG).show();
            return;
        } else {
            // Always true here, because non-positive values were handled by the first branch.
            if (target_lesson > 0) {
                int[] schedule_lessons = new int[]{ target_lesson };

                int timeZone = AppPreferences.getZeroValue();
                StudyHolder.getNoteBook().ScheduleAct(schedule_lessons, timeZone);

            } else {    // negative  target_lesson

                StudyHolder.applyFilter(target_lesson);
            }
            // Unlike the challenge paths this one skips BookShuffle, but it still calls
            // AllTmpToRockAndUpdateModifiedTime and marks progress modified.
            if (StudyHolder.getNoteBook().ShowSize() != 0) {
                NoteBook studyBook = StudyHolder.getNoteBook();
                // Called only when the schedule produced something to show; an empty result gets
                // the "No words" toast instead.
                studyBook.AllTmpToRockAndUpdateModifiedTime();

                StudyHolder.studyProgress.modified = true;  // Mark as there is still study record

                // Receives the same lesson, scene, color and words-mode extras as the challenge
                // screen, but no transition type.
                Intent intent = new Intent(this, ActivityRecite.class);
                intent.putExtra("com.bradedex.zzplay.VAL_LESSON", target_lesson);
                intent.putExtra("com.bradedex.zzplay.VAL_SCENE_IDX", sceneIndex);
                intent.putExtra("com.bradedex.zzplay.VAL_COLOR", themeColor);
                intent.putExtra("com.bradedex.zzplay.VAL_WORDS_MODE", 0);

                // Request code 2 makes a finished recite run refresh stars like a challenge.
                startActivityForResult(intent, 2);
                overridePendingTransition(R.anim.activity_scale_alpha_in,
                        R.anim.activity_none);
            } else {
                Toast.makeText(CiDaoApplication.getAppContext(), "No words", Toast.LENGTH_LONG).show();
            }
        }
    }

    // 开始某关的语音对话练习
    public void openTalkRoomDialog(int target_lesson) {
        // Public entry point that only delegates to the private intent builder.
        startTalkRoom(target_lesson);
    }

    public void refreshStageState() {
        // The level must be recomputed before it is read, otherwise getMetalLevel could return a
        // value from before the latest result.
        StudyHolder.studyProgress.updateMetalLevel(sceneIndex);
        int level = StudyHolder.studyProgress.getMetalLevel(sceneIndex);
        // applyLevel receives the refreshed level.
        applyLevel(level);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 2, used by the challenge and recite launches, is handled; other codes
        // only reach super.
        switch(requestCode){
            case 2:
            {
                if (intent != null) {   // Check if valid
                    // A result without an intent is ignored; a result without the lesson extra
                    // defaults to lesson 1.
                    int targetLesson = intent.getIntExtra("com.bradedex.zzplay.VAL_LESSON", 1);

                    // The event goes through the default EventBus and reaches
                    // onEvent(LessonIdHolder) in this activity, which redraws stars and lock
                    // layouts and saves the book.
                    EventBus.getDefault().post(new EventModels.LessonIdHolder(targetLesson));
                    // Makes the lesson label visible after any returned run, including when
                    // onCreate had hidden it.
                    if (lessonTextView.getVisibility() != View.VISIBLE) {
                        lessonTextView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout is set before the idle check, so even the early-finish path has content
        // attached.
        setContentView(R.layout.activity_stage_u3);

        // When study data is idle there is nothing to show, so the activity finishes before
        // reading any scene data or registering for events.
        if (StudyHolder.isIdle()) {
            // 空闲状态时直接结束
            AppUtil.showToast("欢迎回到最最日语");
            finish();
            return;
        }

        // 场景数据从前一个Activity传来
        if (savedInstanceState == null) {
            // Scene index defaults to 0 when the extra is missing; the location array may be
            // absent, in which case getIntArrayExtra returns null.
            Intent intent = getIntent();
            sceneIndex = intent.getIntExtra("com.bradedex.zzplay.VAL_SCENE_IDX", 0);
            startLocation = intent.getIntArrayExtra("com.bradedex.zzplay.VAL_SHARE_VIEW_LOCATION");

            // Bounds are checked only on a fresh start; a restored scene index is used without
            // this check.
            if (sceneIndex >= StudyHolder.studyProgress.getSceneCount()) {
                AppUtil.showToast("Invalid scene");
                finish();
                return;
            }
        } else {
            // Restores what onSaveInstanceState stored, so recreation does not depend on the
            // original intent.
            sceneIndex = savedInstanceState.getInt(KEY_SCENE_IDX);
            startLocation = savedInstanceState.getIntArray(KEY_START_LOCATION);
        }

        // Compares the base file name with a fixed book name; the flag then changes how star
        // clicks and lesson options behave.
        isKanaBook = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()).equals("日语五十音");

        // The level is applied once before refreshStageState recomputes it and applies it again.
        applyLevel(StudyHolder.studyProgress.getMetalLevel(sceneIndex));
        refreshStageState();
        // Computed before the pager exists and applied with setCurrentItem below.
        int firstUnlearnedIndex = findFirstUnlearnedIndex();    // 找到第一个需要学习的关卡

        // Marks the hint as shown the first time any stage is opened; later checks of the same key
        // in this activity then see true.
        if (AppPreferences.isHintShown("hint_stage_learn") == false) {
            AppPreferences.setHintShown(true, "hint_stage_learn");
        }

        // Color resource chosen per book and scene, used for the background, the darker status bar
        // and child activities.
        themeColor = AppUtil.getBookColorRes(StudyHolder.studyProgress.getBookName(), sceneIndex);
        mainLayout = (ViewGroup)findViewById(R.id.mainLayout);
        // getColor(int) resolves the stored resource id into the color value.
        mainLayout.setBackgroundColor(getResources().getColor(themeColor));

        stageMainImageView = (ImageView)findViewById(R.id.stageMainImageView);
        stageMainImageView.setImageDrawable(ContextCompat.getDrawable(this,
                AppUtil.getSceneIconRes(StudyHolder.studyProgress.getBookName(), sceneIndex)));

        // 设定标题
        String title = StudyHolder.studyProgress.getSceneName(sceneIndex);
        titleTextView = (TextView)findViewById(R.id.titleTextView);
        titleTextView.setText(title);

        returnButton = (Button) findViewById(R.id.return_btn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        stagePager = (ViewPager) findViewById(R.id.stagePager);
        // The adapter is told the scene index before it is attached, since it needs the scene to
        // build its pages.
        pagerAdapter = new StagePagerAdapter(getSupportFragmentManager());
        pagerAdapter.setStageIdx(sceneIndex);
        stagePager.setAdapter(pagerAdapter);
        // Offscreen limit 1 keeps the neighbouring pages attached, so the tag lookups in
        // onEvent(LessonIdHolder) can reach the next page's views.
        stagePager.setOffscreenPageLimit(1);

        // 页面间距
        int pageMargin = AppUtil.dpToPx(this, 28.0F);

        // 左右留白，露出相邻页面
        int defaultMargin = AppUtil.dpToPx(this, 45.0F);
        // Side padding plus clipToPadding(false) below lets the neighbouring cards show at the
        // edges, with pageMargin spacing them.
        stagePager.setPadding(defaultMargin, 0, defaultMargin, 0);
        stagePager.setPageMargin(pageMargin);
        stagePager.setClipToPadding(false);

        // Opens on the page from findFirstUnlearnedIndex without animation, before the pager is
        // made visible.
        stagePager.setCurrentItem(firstUnlearnedIndex);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Status bar coloring needs API 21; older devices keep the default status bar.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {   // API 21
            int darkerColor = AppUtil.darkenColor(getResources().getColor(themeColor));
            getWindow().setStatusBarColor(darkerColor);
        }

        // Hidden here and revealed in onResume with the stage_appear animation, which runs only
        // while the pager is still INVISIBLE.
        stagePager.setVisibility(View.INVISIBLE);

        lessonTextView = (TextView)findViewById(R.id.lessonTextView);
        lessonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLessonTextClicked();
            }
        });

        // Defaults to the word-list label and switches to 0 only when the checks below find a
        // usable video group.
        lessonLabelMode = 1;    // 0: 跟老师学，1: 单词

        // 书中有可用的视频组时显示"跟老师学"
        SettingsHolder.clearSettings();
        String book_name = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());
        // Settings are cleared first so that ownership and lesson lookups read fresh data; mode 0
        // needs an owned book and a scene group with at least one item.
        if (SettingsHolder.getSettings().isBookOwned(book_name)) {
            int good_group_idx = SettingsHolder.getSettings().findLessonOfScene(sceneIndex);
            // A negative group index means the scene has no video group, and the short-circuit
            // skips getLesson for it.
            if (good_group_idx >= 0 && SettingsHolder.getSettings().getLesson(good_group_idx).items.size() != 0) {
                lessonLabelMode = 0;
            }
        }

        if (lessonLabelMode == 0) {
            lessonTextView.setText("跟老师学");
        } else {
            lessonTextView.setText("单词");
        }

        // Hides the label only when the first lesson is the starting page and the hint key still
        // reads false.
        if (firstUnlearnedIndex == 0 && AppPreferences.isHintShown("hint_stage_learn") == false) {
            lessonTextView.setVisibility(View.GONE);
        }

        // Unregistering first means a repeated register call for this instance does not fail in
        // this EventBus.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);

        // Analytics events fire on every creation that gets past the idle and scene checks.
        Analytics.getInstance().logEvent( "z1_first_pick_lesson" );

        Analytics.getInstance().logEvent("z3_reach_pick_lesson", "");
        Analytics.getInstance().logConversion("z4_newuser_reach_lesson", "");

        // Timestamp for the debug event, formatted in the device's default time zone.
        String reachDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
        AppUtil.onDebugEvent(String.format("UserId %d, Bookname %s, SceneName %s, Time %s, System %d",
                    PresenterHolder.getPresenter().getUserNumber(),
                    AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()),
                    StudyHolder.studyProgress.getSceneName(sceneIndex),
                    reachDate,
                    Build.VERSION.SDK_INT));


        // 共享元素进入动画
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Duration comes from the distance between the tapped point and the main image, so a
            // longer travel gets a longer transition.
            int transitionTime = computeTransitionDuration();

            // Casts the platform's move transition to a TransitionSet so that each child
            // transition can be reached below.
            TransitionSet move = (TransitionSet) TransitionInflater.from(this).inflateTransition(android.R.transition.move);
            move.setDuration(transitionTime);
            // Each child transition gets an ease-in-out quad interpolator instead of its default.
            for (int idx = 0; idx < move.getTransitionCount(); idx ++) {
                move.getTransitionAt(idx).setInterpolator(new EaseQuadInOutInterpolator());
            }
            // Applies only to the shared-element enter transition; exit and return transitions are
            // not set here.
            getWindow().setSharedElementEnterTransition(move);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the register in onCreate so this destroyed instance no longer receives
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Set by a GoMarker event and consumed once by the next onResume to decide whether to slide to
     * the next lesson.
     */
    private boolean needRefresh = false;

    /**
     * Handles a finished challenge or recite run posted from onActivityResult; it redraws that
     * lesson's stars, updates the next page's lock state, refreshes the adapter and saves the
     * NoteBook.
     */
    public void onEvent(EventModels.LessonIdHolder event){
        int event_lesson_idx = event.lesson;
        // Views are matched by string tags that contain the lesson id, so the lesson id must be
        // what the pages used when tagging their views.
        String starTag = String.format("l%d-starLevelImageView", event_lesson_idx);
        // findViewWithTag searches only views attached to the pager, that is the current page and
        // its neighbours within the offscreen limit.
        ImageView stageStarImageView = (ImageView)stagePager.findViewWithTag(starTag);
        NoteBook studyBook = StudyHolder.getNoteBook();
        // The lesson id is first turned into a NoteBook index, and the turn of that index is the
        // star count shown.
        int lessonStar = studyBook.ScheduleTurn(studyBook.LessonToIndex(event_lesson_idx));
        // Only turns 0 to 3 have images; any other value leaves the current drawable unchanged.
        switch (lessonStar) {
            case 0:
                stageStarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.zz_star0));
                break;
            case 1:
                stageStarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.zz_star1));
                break;
            case 2:
                stageStarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.zz_star2));
                break;
            case 3:
                stageStarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.zz_star3));
                break;
        }

        // Lock handling is based on the page currently shown, not on the lesson in the event.
        int nextIndex = stagePager.getCurrentItem() + 1;
        ArrayList<Integer> lessonList = StudyHolder.studyProgress.getLessonIds(sceneIndex);

        // Once the hint key is set and the scene has lessons, the first lesson's challenge button
        // is always shown; a missing view is skipped.
        if (AppPreferences.isHintShown("hint_stage_learn") && lessonList.size() > 0) {
            String firstChallengeBtnTag = String.format("l%d-challengeBtnTag", lessonList.get(0));
            TextView firstChallengeBtn = (TextView)stagePager.findViewWithTag(firstChallengeBtnTag);
            if (firstChallengeBtn != null) {
                firstChallengeBtn.setVisibility(View.VISIBLE);
            }
        }

        // Example: current page 1 with lessons [11, 12, 13] gives nextIndex 2, so lesson 13
        // unlocks when lesson 12 has a nonzero turn.
        if (nextIndex < lessonList.size()) {
            int lesson = lessonList.get(nextIndex);
            String challengeBtnTag = String.format("l%d-challengeBtnTag", lesson);
            String lockTag = String.format("l%d-lockTag", lesson);
            String unlockTag = String.format("l%d-unlockTag", lesson);
            TextView pageChallengeBtn = (TextView)stagePager.findViewWithTag(challengeBtnTag);
            ViewGroup pageLockLayout = (ViewGroup)stagePager.findViewWithTag(lockTag);
            ViewGroup pageUnlockLayout = (ViewGroup)stagePager.findViewWithTag(unlockTag);

            // 前一关已获得星级时解锁
            boolean ready = studyBook.ScheduleTurn(studyBook.LessonToIndex(lessonList.get(nextIndex - 1))) > 0;

            // Unlocked pages hide the lock layout and show the unlock layout; the challenge button
            // stays hidden only while the hint key reads false.
            if (ready == true) {    // Show challenge
                pageLockLayout.setVisibility(View.GONE);    // Hide foreground
                pageUnlockLayout.setVisibility(View.VISIBLE);

                if (AppPreferences.isHintShown("hint_stage_learn") == false) {
                    pageChallengeBtn.setVisibility(View.GONE);
                } else {
                    pageChallengeBtn.setVisibility(View.VISIBLE);
                }
            } else {    // Show lock
                // A locked page still shows its challenge button, alongside the lock layout.
                pageLockLayout.setVisibility(View.VISIBLE);
                pageUnlockLayout.setVisibility(View.GONE);

                pageChallengeBtn.setVisibility(View.VISIBLE);
            }

        } else if (StudyHolder.studyProgress.isSpecialBook()) {    // Simulation
            // Beyond the last lesson, a special book has a single simulation page tagged without a
            // lesson id, and it is always unlocked.
            String challengeBtnTag = String.format("dialogPracticeChallengeBtnTag");
            String lockTag = String.format("dialogPracticeLockTag");
            String unlockTag = String.format("dialogPracticeUnlockTag");
            TextView pageChallengeBtn = (TextView)stagePager.findViewWithTag(challengeBtnTag);
            ViewGroup pageLockLayout = (ViewGroup)stagePager.findViewWithTag(lockTag);
            ViewGroup pageUnlockLayout = (ViewGroup)stagePager.findViewWithTag(unlockTag);

            // This branch never locks, so reaching the end of a special book's lessons always
            // opens the simulation page.
            pageLockLayout.setVisibility(View.GONE);    // Hide foreground
            pageUnlockLayout.setVisibility(View.VISIBLE);

            pageChallengeBtn.setVisibility(View.VISIBLE);
        }

        // 强制刷新界面
        pagerAdapter.notifyDataSetChanged();
        // Runs after the view changes, so the adapter and level refresh see the updated schedule
        // before the book is saved.
        refreshStageState();

        // 保存数据
        StudyHolder.getNoteBook().jBookSave();

        // FooterMarker is posted last, after the NoteBook save.
        EventBus.getDefault().post(new EventModels.FooterMarker());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow closes this screen; on API 21 and above finishAfterTransition plays
        // the shared-element return.
        if (id == android.R.id.home) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Used instead of finish() so the main image can animate back to where it came
                // from.
                finishAfterTransition();
            } else {
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Analytics.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this as the application's top activity on every resume.
        CiDaoApplication.setTopActivity(this);
        Analytics.getInstance().onActivityResume(this);

        // Runs the appear animation only once, on the first resume after onCreate hid the pager.
        if (stagePager.getVisibility() == View.INVISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.stage_appear);
            stagePager.setAnimation(animation);
            stagePager.setVisibility(View.VISIBLE);
        }

        // Cleared before any check, so each GoMarker event leads to at most one advance attempt.
        if (needRefresh) {
            needRefresh = false;
            // Final because the delayed runnable below captures it.
            final int nextIdx = stagePager.getCurrentItem() + 1;

            // Returns when the current page is the simulation page or beyond, since there is no
            // later lesson to move to.
            if (stagePager.getCurrentItem() >= StudyHolder.studyProgress.getPageCount(sceneIndex)) {
                return; // outside of range
            }

            // A page counts as complete only at three or more turns.
            boolean currentReady = (StudyHolder.studyProgress.getTurnsForPage(sceneIndex, stagePager.getCurrentItem()) >= 3);

            if (currentReady) {     // 如果当前已经完成
                // Advances when the next page is a lesson with turn 0, or when a special book's
                // next page is the simulation page. Example: 4 pages, current 3 on a special book
                // gives nextIdx 4, equal to the page count, so it advances.
                if (nextIdx < StudyHolder.studyProgress.getPageCount(sceneIndex) && isPageReady(nextIdx) ||
                        (StudyHolder.studyProgress.isSpecialBook() && nextIdx == StudyHolder.studyProgress.getPageCount(sceneIndex))) {
                    // new Handler() binds to the main thread's looper here; the 600 ms delay lets
                    // the resumed screen settle before the NextIndex event triggers the slide.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new EventModels.NextIndex(nextIdx));
                        }
                    }, 600);
                }
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The scene index and start location are written before super so they are saved with the
        // rest of the instance state.
        outState.putInt(KEY_SCENE_IDX, sceneIndex);
        outState.putIntArray(KEY_START_LOCATION, startLocation);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Record events start a recite run for the given lesson, going through startRecite's lesson-id
     * checks.
     */
    public void onEvent(LessonRecord event){
        startRecite(event.lessonIndex);
    }

    /**
     * Index events start the challenge for the given lesson through startLesson.
     */
    public void onEvent(LessonIndex event){
        startLesson(event.lessonIndex);
    }

    /**
     * Despite carrying a recite lesson, this event starts the challenge path, not recite.
     */
    public void onEvent(RecitePosition event){
        startLesson(event.reciteLesson);
    }

    /**
     * Same recite path as LessonRecord, for a different event type.
     */
    public void onEvent(EventModels.LessonCode event){
        startRecite(event.lesson);
    }

    /**
     * A third event type that also leads to startRecite.
     */
    public void onEvent(EventModels.GetLessonEvent getLessonEvent) {
        startRecite(getLessonEvent.lesson);
    }

    /**
     * Posted by onResume after its 600 ms delay; the index is a pager page position, not a lesson
     * id.
     */
    public void onEvent(EventModels.NextIndex event) {  // 前页完成，向后滑动
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            stagePager.setCurrentItem(event.index, true);
        } else {
            // Below Honeycomb the pager jumps straight to the page. Otherwise it moves with the
            // drag animation, which can do nothing when beginFakeDrag() is false.
            scrollToPageAnimated(event.index);
        }
    }

    /**
     * Only sets the flag; the slide itself is decided in onResume, after the returning activity
     * has closed.
     */
    public void onEvent(EventModels.GoMarker event) {
        // 标记在onResume时检查是否滑向下一关
        needRefresh = true;
    }

    /**
     * Called from onCreate and refreshStageState with the scene's level; its body is empty, so the
     * call changes nothing on screen.
     */
    private void applyLevel(int level) {
    }


}
