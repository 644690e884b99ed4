package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.play.module.Quest;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import app.network.AppHelper;

/**
 * The challenge (ActivityComplexChallenge over the MixRecite stand-in) on lesson 1 of the course's
 * book (stubs/server/data/course): from the course home, through a scene's stage and the
 * quest's challenge step; its rules opened as ActivityStage.startChallenge opens a custom one.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ChallengeJobTest {
    /** The fragment of each question type (ActivityComplexChallenge.onQuestionReady). */
    private static final Class<?>[] FRAGMENTS = {SpellChallengeFragment.class, ChallengeChoiceFragment.class,
            ComplexChallengeFragment.class, MeaningSpellFragment.class, RomajiSpellFragment.class,
            CombineSentenceFragment.class, SentenceChallengeFragment.class};
    private static final int[] CARDS = {R.id.choiceButton0, R.id.choiceButton1, R.id.choiceButton2,
            R.id.choiceButton3, R.id.choiceButton4, R.id.choiceButton5, R.id.choiceButton6, R.id.choiceButton7};
    private static final int[] CARD_TEXTS = {R.id.choiceTextView0, R.id.choiceTextView1, R.id.choiceTextView2,
            R.id.choiceTextView3, R.id.choiceTextView4, R.id.choiceTextView5, R.id.choiceTextView6,
            R.id.choiceTextView7};
    private static final int[] GROUPS = {R.id.sentenceChoiceGroup0, R.id.sentenceChoiceGroup1,
            R.id.sentenceChoiceGroup2, R.id.sentenceChoiceGroup3};

    @Rule
    public Phone.Server server = new Phone.Server();

    @Before
    public void start() {
        Phone.startGranted();
        StudyHolder.disposeAll();
    }

    @After
    public void close() throws Exception {
        closeShown();
        StudyHolder.disposeAll();
        Phone.stop();
    }

    // A scene tapped on the course home's list opens its stage, where lesson 1's one-star
    // challenge is played through to the finish screen: the lesson gets its star, which the saved
    // book keeps, and the server pays the star's reward (SyncTask's star_reward).
    @Test
    public void aLessonFromTheCourseHomesScenesFinishesWithItsRewards() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        QuestSyncPresenter presenter = PresenterHolder.getPresenter();
        RecyclerView list = home.findViewById(R.id.main_list_view);
        View scene = null;
        for (int i = 0; scene == null && i < list.getAdapter().getItemCount(); i++) {
            View row = Phone.row(list, i);
            scene = row == null ? null : row.findViewById(R.id.circle_bg00);
        }
        assertEquals(0, scene.getTag());
        scene.performClick();
        ActivityStage stage = Phone.open(ActivityStage.class, shadowOf(home).getNextStartedActivity());
        stage.findViewById(android.R.id.content).findViewWithTag("l1-challengeBtnTag").performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ActivityComplexChallenge screen = Phone.open(ActivityComplexChallenge.class,
                shadowOf(stage).getNextStartedActivityForResult().intent);
        play(screen, 0, 0);
        Phone.waitFor("the star's reward", () -> presenter.getCurrentPoint() == 210);
        assertTrue(presenter.refreshPoint());
        assertEquals(210, presenter.getCurrentPoint());

        ActivityStageFinish finish = Phone.open(ActivityStageFinish.class, shadowOf(screen).getNextStartedActivity());
        // One star's success.
        assertEquals(R.drawable.ic_challenge_succ1_text,
                shadowOf(((ImageView) finish.findViewById(R.id.img_succ)).getDrawable()).getCreatedFromResId());
        NoteBook saved = new NoteBook();
        saved.Initial();
        assertTrue(saved.BookOpenU1(AppUtil.getNotebooksDir() + "大家日本语1.cbk", false));
        assertEquals(1, saved.ScheduleTurn(saved.LessonToIndex(1)));
        saved.Dispose();
    }

    // The quest's challenge step, from the course home, opens the challenge on its lesson
    // with the two question types its scene picks and marks the step for its reward (day 0 of
    // quest 5000 does so on opening); played through with one wrong answer, it opens the finish
    // screen with the three hearts left.
    @Test
    public void theQuestsChallengeStepRunsToTheFinishScreen() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        Phone.waitFor("the quest list", () -> CourseHome.questCard(home) != null);
        assertEquals("挑战第1课", CourseHome.text(CourseHome.questCard(home), R.id.stepItem5_title));
        CourseHome.tapStep(home, 4);
        ActivityComplexChallenge screen = Phone.open(ActivityComplexChallenge.class,
                shadowOf(home).getNextStartedActivity());
        assertEquals(2, play(screen, 0, 1));
        Quest quest = PresenterHolder.getPresenter().getQuestList().get(0);
        assertEquals(2, quest.getStepItemState(4));
        Intent finish = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityStageFinish.class.getName(), finish.getComponent().getClassName());
        assertEquals(3, finish.getIntExtra("com.bradedex.zzplay.VAL_HEART_NUM", 0));
    }

    // Every question type goes to its fragment and is scored. A real run (words mode 0) takes each
    // wrong answer off the queue and a heart with it: three wrong of 35 leave one heart, lesson 1's
    // star. A practice run (words mode 2) costs no heart and asks a wrong question again. Without
    // a method list the scene's difficulty (S1) and place pick the types: word choice alone.
    @Test
    public void everyQuestionTypeGoesToItsFragmentAndIsScored() throws IOException {
        openSyncedBook();
        ActivityComplexChallenge byScene = open(0, "", null);
        assertEquals(5, byScene.totalQuestions);
        assertEquals(1, byScene.getRecite().CurrentQuestionType());
        byScene.finish();

        ActivityComplexChallenge real = challenge(0, "method_specify|", 3);
        assertEquals(1, real.heartCount);
        NoteBook book = StudyHolder.getNoteBook();
        assertEquals(1, book.ScheduleTurn(book.LessonToIndex(1)));
        assertFalse(book.IfChanged());

        challenge(2, "keyboard|always_challenge_succ", 7);
    }

    // A self-chosen review (FragmentBasement) with every question type unchecked has nothing
    // to arrange: the challenge says so and closes instead of staying open with no question.
    @Test
    public void aChallengeThatCannotBeArrangedClosesWithItsToast() throws IOException {
        openSyncedBook();
        ActivityComplexChallenge screen = open(2, "keyboard|always_challenge_succ", new ArrayList<>());
        assertEquals("无法开始闯关，可能是例句不足。", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    // The book as the notebook sync brings it, opened as ActivityChooseBook does.
    private static void openSyncedBook() throws IOException {
        AppHelper.prepareData();
        CourseBookTest.copyTree(Paths.get("stubs/server/data/course/notebooks"), Paths.get(AppUtil.getNotebooksDir()));
        String bookPath = AppUtil.getNotebooksDir() + "大家日本语1.cbk";
        assertTrue(StudyHolder.getNoteBook().EncodeBookOpen(bookPath, AppUtil.getEncodeLibPath(bookPath)));
        StudyHolder.studyProgress.loadScenes(StudyHolder.getNoteBook());
    }

    /** The challenge {@link #open} showed last. */
    private static ActivityController<ActivityComplexChallenge> shown;

    /** Closes the challenge shown last, as the system closes a finished screen: its question
     * fragment stops taking the markers the next challenge posts. */
    private static void closeShown() {
        if (shown != null) {
            shown.pause().stop().destroy();
            shown = null;
        }
    }

    /** Opens the challenge on lesson 1 as ActivityStage.startChallenge does. */
    private static ActivityComplexChallenge open(int wordsMode, String config, ArrayList<Integer> methods) {
        closeShown();
        NoteBook book = StudyHolder.getNoteBook();
        book.RestartShowEnd();
        book.SelectString(10, "C", false);
        book.ScheduleAct(new int[]{1}, 0);
        book.BookShuffle();
        book.AllTmpToRockAndUpdateModifiedTime();
        StudyHolder.studyProgress.modified = true;
        Intent intent = new Intent(Phone.app(), ActivityComplexChallenge.class)
                .putExtra("com.bradedex.zzplay.VAL_LESSON", 1)
                .putExtra("com.bradedex.zzplay.VAL_SCENE_IDX", 0)
                .putExtra("com.bradedex.zzplay.VAL_COLOR", AppUtil.getDailyColorRes())
                .putExtra("com.bradedex.zzplay.VAL_WORDS_MODE", wordsMode)
                .putExtra("com.bradedex.zzplay.VAL_REQUIRE_CHALLENGE_CONFIG", config)
                .putIntegerArrayListExtra("com.bradedex.zzplay.VAL_METHOD_LIST", methods);
        shown = Robolectric.buildActivity(ActivityComplexChallenge.class, intent).setup();
        return shown.get();
    }

    /** Runs lesson 1 with all seven methods, answering wrong the first question of the first
     * `wrongs` types met; returns the finished screen. */
    private static ActivityComplexChallenge challenge(int wordsMode, String config, int wrongs) {
        ActivityComplexChallenge screen = open(wordsMode, config, new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6)));
        assertEquals(5 * 7, screen.totalQuestions);
        assertEquals(7, play(screen, wordsMode, wrongs));
        return screen;
    }

    /** Answers every question, the first one of the first `wrongs` types met wrong; returns how
     * many types were met. */
    static int play(ActivityComplexChallenge screen, int wordsMode, int wrongs) {
        MixRecite mix = screen.getRecite();
        Set<Integer> seen = new HashSet<>();
        Set<Integer> wrongTypes = new HashSet<>();
        int asked = 0;
        while (!screen.isFinishing()) {
            assertTrue(asked++ < 60);
            int type = mix.CurrentQuestionType();
            Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.challengeArea);
            assertEquals(FRAGMENTS[type], fragment.getClass());
            boolean right = !(seen.add(type) && wrongTypes.size() < wrongs && wrongTypes.add(type));
            int left = mix.DataSize();
            int hearts = screen.heartCount;
            View choice = null;
            if (type == 1 || type == 6) {
                int rightIdx = type == 1 ? mix.GetRightIdxC() : mix.GetRightIdx();
                int n = (type == 1 ? mix.GetSentenceChoicesC() : mix.GetSentenceChoices()).length;
                assertTrue(n > 1 && n <= 4);
                // The choice's text stands in the frame it colours, and shows until the answer.
                choice = fragment.getView().findViewById(CARD_TEXTS[rightIdx]);
                assertEquals(fragment.getView().findViewById(GROUPS[rightIdx]), choice.getParent());
                assertTrue(choice.isShown());
                fragment.getView().findViewById(GROUPS[right ? rightIdx : (rightIdx + 1) % n]).performClick();
            } else {
                tapPieces(screen, fragment, type, right);
            }
            idle();
            if (!right) {
                screen.findViewById(R.id.challengeActionButton).performClick();
                idle();
            }
            assertTrue(choice == null || !choice.isShown());
            screen.findViewById(R.id.challengeActionButton).performClick();
            idle();
            if (wordsMode == 0) {
                assertEquals(left - 1, mix.DataSize());
                // At the end a star lock (lock_succ_starN) sets the hearts to its stars.
                if (!screen.isFinishing()) {
                    assertEquals(right ? hearts : hearts - 1, screen.heartCount);
                }
            } else {
                assertEquals(right ? left - 1 : left, mix.DataSize());
            }
        }
        assertEquals(wrongs, wrongTypes.size());
        assertEquals(wordsMode == 0 ? screen.totalQuestions : screen.totalQuestions + wrongs, asked);
        return seen.size();
    }

    /** Taps the pieces of the right answer in order, or one wrong piece first. */
    private static void tapPieces(ActivityComplexChallenge screen, Fragment fragment, int type, boolean right) {
        MixRecite mix = screen.getRecite();
        String[] pieces;
        String word = StudyHolder.getNoteBook().ReadWord(mix.GetRightNoteBookIdx());
        String kana = AppUtil.getWordKanaPart(word);
        switch (type) {
            case 0:
                pieces = mix.GetOrderedChoices();
                assertEquals(kana, String.join("", pieces));
                break;
            case 3:
                pieces = mix.GetOrderedChoicesM();
                assertEquals(kana, String.join("", pieces));
                break;
            case 4:
                pieces = mix.GetOrderedChoicesR();
                assertEquals(ToolKit.kanatoromaji(kana), String.join("", pieces));
                break;
            case 2:
                pieces = mix.GetOrderedCombineChoicesM();
                assertEquals(mix.GetCombineAnswerM(), String.join("", pieces));
                break;
            default:
                pieces = mix.GetOrderedCombineChoices();
                assertEquals(mix.GetCombineAnswer(), String.join("", pieces));
                break;
        }
        Set<Integer> tapped = new HashSet<>();
        for (int p = 0; p < (right ? pieces.length : 1); p++) {
            for (int c = 0; c < CARDS.length; c++) {
                String text = ((TextView) fragment.getView().findViewById(CARD_TEXTS[c])).getText().toString();
                if (!tapped.contains(c) && !text.isEmpty() && text.equals(pieces[p]) == right) {
                    tapped.add(c);
                    fragment.getView().findViewById(CARDS[c]).performClick();
                    break;
                }
            }
        }
        assertEquals(right ? pieces.length : 1, tapped.size());
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
