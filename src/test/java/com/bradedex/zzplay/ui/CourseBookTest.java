package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.NoteBookHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.quiz.QuizConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import app.network.AppHelper;

/**
 * The course's book (the NoteBook, Recite, Libary and ToneLib stand-ins) under the app's own screens,
 * on the course data of stubs/server/data/course placed where the download puts it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CourseBookTest {
    private static final String BOOK = "大家日本语1";

    @Rule
    public Phone.Server server = new Phone.Server();

    private String bookPath;

    @Before
    public void start() throws IOException {
        Phone.start();
        // The course's data files as the app unpacks them, the books as the notebook sync brings them.
        AppHelper.prepareData();
        bookPath = AppUtil.getNotebooksDir() + BOOK + ".cbk";
        copyTree(Paths.get("stubs/server/data/course/notebooks"), Paths.get(AppUtil.getNotebooksDir()));
        // As ActivityChooseBook does once the book is on the phone.
        NoteBook book = StudyHolder.getNoteBook();
        assertTrue(book.EncodeBookOpen(bookPath, AppUtil.getEncodeLibPath(bookPath)));
        StudyHolder.studyProgress.loadScenes(book);
        assertTrue(StudyHolder.getToneLib().openToneLib(StudyHolder.studyProgress.getBookName()));
        NoteBookHolder.getNoteBook().BookOpenU1(AppUtil.getCollectFilePath(), false);
    }

    @After
    public void close() throws Exception {
        StudyHolder.disposeAll();
        NoteBookHolder.disposeNoteBook();
        Phone.stop();
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static String text(ActivityRecite recite, int id) {
        return ((TextView) recite.findViewById(id)).getText().toString();
    }

    private static NoteBook reopen(String path) {
        NoteBook book = new NoteBook();
        book.Initial();
        assertTrue(book.BookOpenU1(path, false));
        return book;
    }

    // The quest's learn step, from the course home, recites lesson 1 in ActivityRecite: each
    // word is asked until it is known, the one answered wrong comes back; the finished recite
    // marks the step for its reward, and the saved book holds every word's results.
    @Test
    public void theQuestsLearnStepRecitesItsLessonAndWritesTheResults() throws Exception {
        close();
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ActivityMainU1 home = CourseHome.reach();
        Phone.waitFor("the quest list", () -> CourseHome.questCard(home) != null);
        CourseHome.tapStep(home, 1);
        ActivityRecite recite = Phone.open(ActivityRecite.class, shadowOf(home).getNextStartedActivity());
        int asked = 0;
        while (!recite.isFinishing() && asked++ < 20) {
            String meaning = text(recite, R.id.explanationTextView);
            // Each word shows its tone and its sentence with the translation.
            assertEquals(View.VISIBLE, recite.findViewById(R.id.word_toneOne).getVisibility());
            assertFalse(text(recite, R.id.sentenceTranslationTextView).isEmpty());
            // The choices stay hidden until 认识.
            assertFalse(recite.findViewById(R.id.firstGroup).isShown());
            recite.findViewById(R.id.iknowTextView).performClick();
            assertTrue(recite.findViewById(R.id.secondGroup).isShown());
            boolean firstRight = text(recite, R.id.firstExplanation).equals(meaning);
            assertNotEquals(meaning, text(recite, firstRight ? R.id.secondExplanation : R.id.firstExplanation));
            // The first word is answered wrong once, every other answer is right.
            boolean pickFirst = firstRight == (asked > 1);
            recite.findViewById(pickFirst ? R.id.firstGroup : R.id.secondGroup).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(6, asked);
        assertEquals(2, PresenterHolder.getPresenter().getQuestList().get(0).getStepItemState(1));
        // The voices the lesson's words lacked were fetched from the voice host into the book's store.
        Phone.waitFor("the lesson's voices", () -> StudyHolder.getNoteBook().GetVocData("わたし|私").length > 0);

        // The signed-up user's own copy of the book.
        NoteBook saved = reopen(AppUtil.getNotebooksDir() + BOOK + ".cbk");
        saved.ScheduleAct(new int[]{1}, 0);
        for (int i = 0; i < saved.ShowSize(); i++) {
            assertTrue(saved.ReadWord(i), saved.ReadReciteTimeT(i) > 0);
        }
        saved.AdvanceFilter("blank_wrong_time_exclude");
        assertEquals(1, saved.ShowSize());
        assertEquals("わたし|私", saved.ReadWord(0));
        saved.Dispose();
    }

    // StagePageFragment opens a scene's second lesson once the first has stars (as a challenge
    // sets them, ActivityComplexChallenge.recordResult), and the scene's metal follows the stars.
    @Test
    public void aLessonOpensFromTheStarsOfTheOneBefore() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals(View.VISIBLE, stagePage(host, 1).findViewWithTag("l2-lockTag").getVisibility());

        NoteBook book = StudyHolder.getNoteBook();
        book.ScheduleSetTurn(book.LessonToIndex(1), 2);
        assertTrue(book.jBookSave());
        View page = stagePage(host, 1);
        assertEquals(View.GONE, page.findViewWithTag("l2-lockTag").getVisibility());
        assertEquals(View.VISIBLE, page.findViewWithTag("l2-unlockTag").getVisibility());
        assertEquals(1, StudyHolder.studyProgress.getMetalLevel(0));

        NoteBook saved = reopen(bookPath);
        assertEquals(2, saved.ScheduleTurn(saved.LessonToIndex(1)));
        assertEquals(0, saved.ScheduleTurn(saved.LessonToIndex(2)));
        saved.Dispose();
    }

    private static View stagePage(FragmentActivity host, int stage) {
        StagePageFragment page = StagePageFragment.newInstance(stage, 0);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
        return page.getView();
    }

    private static int shown(ActivityPickWords pick) {
        return ((ListView) pick.findViewById(R.id.contentListView)).getAdapter().getCount();
    }

    private static QuizConfig config(String kind) {
        QuizConfig config = QuizConfig.getInstance();
        config.setLeftKind(kind);
        config.setRightKindPosition(1);
        return config;
    }

    // ActivityPickWords: words removed from a list are put aside, listed among the deleted words,
    // and one removed from that list comes back; the book keeps it so.
    @Test
    public void removedWordsArePutAsideAndRestored() {
        ActivityPickWords pick = Robolectric.buildActivity(ActivityPickWords.class).setup().get();
        int before = shown(pick);
        assertEquals(10, before);
        pick.onItemsRemoved(new ArrayList<>(Arrays.asList(0, 1)));
        assertEquals(before - 2, shown(pick));

        pick.onConfigChanged(config("被删除单词"));
        assertEquals(2, shown(pick));
        pick.onItemsRemoved(new ArrayList<>(Arrays.asList(0)));
        assertEquals(1, shown(pick));

        NoteBook saved = reopen(bookPath);
        saved.ToggleDeletedWords(true);
        assertEquals(1, saved.ShowSize());
        saved.RestartShowEnd();
        assertEquals(saved.Size() - 1, saved.ShowSize());
        saved.Dispose();
    }

    // ActivityPickWords: chosen words go into the collect book, which lists them, and a word
    // removed from that list leaves the collect book.
    @Test
    public void collectBookTakesAndErasesWords() {
        ActivityPickWords pick = Robolectric.buildActivity(ActivityPickWords.class).setup().get();
        pick.onItemsSelected(new ArrayList<>(Arrays.asList(0, 2)));
        NoteBook collect = NoteBookHolder.getNoteBook();
        assertEquals(2, collect.Size());
        assertTrue(collect.WordExist("わたし|私"));

        pick.onConfigChanged(config("生词本"));
        assertEquals(2, shown(pick));
        pick.onItemsRemoved(new ArrayList<>(Arrays.asList(0)));
        assertEquals(1, shown(pick));

        NoteBook saved = reopen(AppUtil.getCollectFilePath());
        assertEquals(1, saved.Size());
        assertFalse(saved.WordExist("わたし|私"));
        assertTrue(saved.WordExist("せんせい|先生"));
        saved.Dispose();
    }

    // The self-chosen review from the course home (its card shows once a scene is mastered):
    // one stage's words picked in ActivityPickWords, which lists them; their recite, set to learn
    // twice, runs to its end with one wrong answer; their challenge ends on the finish page, which
    // marks each word as answered: wrong where a mistake was recorded, else right.
    @Test
    public void theSelfChosenReviewPicksAStagesWordsAndStudiesThem() throws Exception {
        close();
        Phone.startGranted();
        ActivityMainU1 home = CourseHome.reach();
        Phone.waitFor("the quest list", () -> CourseHome.questCard(home) != null);
        // Lessons 1 and 2 with three stars each, as their challenges set them: scene 0 is mastered.
        NoteBook book = StudyHolder.getNoteBook();
        book.ScheduleSetTurn(book.LessonToIndex(1), 3);
        book.ScheduleSetTurn(book.LessonToIndex(2), 3);
        StudyHolder.studyProgress.updateMetalLevel(0);
        Phone.reshow(home);
        RecyclerView list = home.findViewById(R.id.main_list_view);
        Phone.waitFor("the review card", () -> Phone.row(list, 1) != null
                && Phone.shown(Phone.row(list, 1), "自选复习") != null);
        Phone.row(list, 1).findViewById(R.id.darkerView).performClick();
        ActivityBasement basement = Phone.open(ActivityBasement.class, shadowOf(home).getNextStartedActivity());

        basement.findViewById(R.id.select_word).performClick();
        Intent picking = shadowOf(basement).getNextStartedActivityForResult().intent;
        ActivityPickWords pick = Phone.open(ActivityPickWords.class, picking);
        View screen = pick.getWindow().getDecorView();
        Phone.shown(screen, "选择单词").performClick();
        ShadowLooper.idleMainLooper();
        tapRow(screen, StudyHolder.studyProgress.getSceneName(0));
        tapRow(screen, "第2关");
        // Lesson 2's words alone, drawn as rows, and no empty text.
        assertEquals("共计5词", pick.getSupportActionBar().getTitle());
        ListView rows = pick.findViewById(R.id.contentListView);
        assertTrue(rows.getHeight() > 0 && rows.getChildCount() > 0);
        assertFalse(pick.findViewById(R.id.centerTextView).isShown());
        pick.findViewById(R.id.pickWordsActionButton).performClick();
        shadowOf(basement).receiveResult(picking, Activity.RESULT_OK, new Intent());
        assertEquals(5, StudyHolder.studyProgress.pickedWords.size());

        basement.findViewById(R.id.study_setting).performClick();
        MaterialDialog twice = (MaterialDialog) ShadowDialog.getLatestDialog();
        twice.setSelectedIndex(1);
        twice.getActionButton(DialogAction.POSITIVE).performClick();
        basement.findViewById(R.id.study_button).performClick();
        ActivityRecite recite = Phone.open(ActivityRecite.class,
                shadowOf(basement).getNextStartedActivityForResult().intent);
        int asked = 0;
        // Until the end's dialog (单词已学完) shows: the first answer wrong, every other right.
        while (!ShadowDialog.getLatestDialog().isShowing() && asked++ < 20) {
            String meaning = text(recite, R.id.explanationTextView);
            recite.findViewById(R.id.iknowTextView).performClick();
            boolean firstRight = text(recite, R.id.firstExplanation).equals(meaning);
            recite.findViewById(firstRight == (asked > 1) ? R.id.firstGroup : R.id.secondGroup).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(5 * 2 + 1, asked);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(recite.isFinishing());

        // 输入法默写 and 单词四选一.
        basement.findViewById(R.id.challenge_setting).performClick();
        MaterialDialog methods = (MaterialDialog) ShadowDialog.getLatestDialog();
        methods.setSelectedIndices(new Integer[]{1, 2});
        methods.getActionButton(DialogAction.POSITIVE).performClick();
        basement.findViewById(R.id.challenge_virtual_button).performClick();
        ActivityComplexChallenge challenge = Phone.open(ActivityComplexChallenge.class,
                shadowOf(basement).getNextStartedActivityForResult().intent);
        // The finish page counts what changed after the second the challenge began.
        Thread.sleep(1000);
        ChallengeJobTest.play(challenge, 2, 1);
        ActivityStageFinish finish = Phone.open(ActivityStageFinish.class, shadowOf(challenge).getNextStartedActivity());
        ViewPager pages = finish.findViewById(R.id.finishPager);
        List<String> marks = new ArrayList<>();
        for (int i = 1; i < pages.getAdapter().getCount(); i++) {
            pages.setCurrentItem(i);
            ShadowLooper.idleMainLooper();
            for (Fragment page : finish.getSupportFragmentManager().getFragments()) {
                if (page instanceof FinishPagerFragment && page.getArguments().getInt(FinishPagerFragment.ARG_STAGE_IDX) == i) {
                    marks.add(((TextView) page.getView().findViewById(R.id.answerStatTextView)).getText().toString());
                }
            }
        }
        assertEquals(5, marks.size());
        assertEquals(StudyHolder.studyProgress.wordErrors.size(), Collections.frequency(marks, "答错"));
        assertFalse(marks.contains("未答"));
    }

    private static void tapRow(View screen, String text) {
        TextView row = Phone.shown(screen, text);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }
}
