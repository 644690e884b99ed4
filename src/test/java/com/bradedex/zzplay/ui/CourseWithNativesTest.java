package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bradedex.play.module.Quest;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.ui.event.EventModels;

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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.network.AppHelper;
import de.greenrobot.event.EventBus;

/**
 * The course from its launcher entry to the quest list, on the books the notebook sync brings
 * from the stand-in server: a new user signs up, answers the survey and reaches the quest list of
 * the book it chose; a later start goes straight there; the book chooser switches books. These
 * open the books through the NoteBook natives of the native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CourseWithNativesTest {
    @Rule
    public Phone.Server server = new Phone.Server();

    @Before
    public void startPhone() throws IOException {
        Phone.startGranted();
        // A new process: no book open from an earlier test.
        StudyHolder.disposeAll();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /** The quest list the course home shows, once it is set up. */
    private static Fragment questList(ActivityMainU1 home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String openBook() {
        return AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());
    }

    @Test
    public void aNewUserAnswersTheSurveyAndReachesTheQuestListThenALaterStartGoesStraightThere() throws Exception {
        ActivityMainU1 course = CourseHome.reach();
        assertEquals("大家日本语1", openBook());
        assertEquals("大家日本语1", course.getSupportActionBar().getTitle().toString());
        assertTrue(questList(course) instanceof FragmentSceneListNew);

        // Tapping the course's icon again: logged in by itself, straight to the quest list.
        StudyHolder.disposeAll();
        ActivityController<ActivityLogin> again = Robolectric.buildActivity(ActivityLogin.class,
                CourseStartTest.courseEntry()).setup();
        ActivityMainU1 back = Robolectric.buildActivity(ActivityMainU1.class,
                CourseStartTest.opened(again.get())).setup().get();
        assertEquals("大家日本语1", openBook());
        assertTrue(questList(back).isAdded());
    }

    // The taken quest's card shows the day's steps; the punch-card step claims today's
    // check-in, and tapped again it is paid into the coins and the quest's pool, which the card
    // shows. The day can't end before its other paid steps are done.
    @Test
    public void theQuestListsPunchCardStepIsRewardedAndTheCardShowsTheProgress() throws Exception {
        ActivityMainU1 course = CourseHome.reach();
        QuestSyncPresenter presenter = PresenterHolder.getPresenter();
        Phone.waitFor("the quest list", () -> CourseHome.questCard(course) != null);
        View card = CourseHome.questCard(course);
        assertEquals("大家日本语1 入门三日 1/3", CourseHome.text(card, R.id.quest_title));
        assertEquals("打卡", CourseHome.text(card, R.id.stepItem1_title));
        assertEquals("背诵第1课", CourseHome.text(card, R.id.stepItem2_title));
        assertEquals("0", CourseHome.text(card, R.id.points));
        Quest quest = presenter.getQuestList().get(0);

        CourseHome.tapStep(course, 0);
        Phone.waitFor("the check-in", () -> presenter.getCurrentPoint() == 210);
        assertEquals(2, quest.getStepItemState(0));
        CourseHome.tapStep(course, 0);
        Phone.waitFor("the step's reward", () -> quest.getStepItemState(0) == 3);
        assertEquals("5", CourseHome.text(CourseHome.questCard(course), R.id.points));
        assertTrue(presenter.refreshPoint());
        assertEquals(215, presenter.getCurrentPoint());
        assertFalse(presenter.finishTodayQuest2(quest));
    }

    /** The books the chooser lists, in its order. */
    private static List<String> listed(ActivityChooseBook chooser) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chooser.bookList.getCount(); i++) {
            names.add(chooser.bookList.getName(i));
        }
        return names;
    }

    private static boolean checked(ActivityChooseBook chooser, int index) {
        return chooser.notebookCollectionView.findViewWithTag("n" + index + "-checkMakeImageView")
                .getVisibility() == View.VISIBLE;
    }

    // The chooser lists the course's books its catalogue names, not the collect book, from the
    // survey's "choose by myself" (the first selected, opened on the course home) and from the
    // drawer's 更换单词本 (the open book selected), which switches to the other.
    @Test
    public void theBookChooserListsTheCataloguesBooksAndSwitchesBetweenThem() throws Exception {
        ActivityController<ActivityLogin> start = CourseStartTest.signUp();
        Intent home = CourseStartTest.opened(start.get());
        start.pause().stop().destroy();
        ActivitySurvey survey = Phone.open(ActivitySurvey.class, CourseHome.next(Phone.open(ActivityMainU1.class, home)));
        survey.findViewById(R.id.choiceCTextView).performClick();
        ActivityChooseBook chooser = Phone.open(ActivityChooseBook.class, CourseHome.next(survey));
        List<String> books = listed(chooser);
        assertEquals(new HashSet<>(Arrays.asList("大家日本语1", "N5考试基础词汇")), new HashSet<>(books));
        assertEquals(2, books.size());
        assertTrue(checked(chooser, 0));
        chooser.findViewById(R.id.chooseButton).performClick();
        ActivityMainU1 course = Phone.open(ActivityMainU1.class, CourseHome.next(chooser));
        assertEquals(books.get(0), openBook());
        assertEquals(books.get(0), course.getSupportActionBar().getTitle().toString());
        assertEquals(ActivityGifts.class.getName(), shadowOf(course).getNextStartedActivity().getComponent().getClassName());

        course.findViewById(R.id.changeBookGroup).performClick();
        chooser = Phone.open(ActivityChooseBook.class, shadowOf(course).getNextStartedActivity());
        assertEquals(books, listed(chooser));
        assertTrue(checked(chooser, 0));
        EventBus.getDefault().post(new EventModels.DataIndex(1));
        chooser.findViewById(R.id.chooseButton).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(books.get(1), openBook());
        assertEquals(books.get(1), AppPreferences.getLastNotebookName());
        assertEquals(books.get(1), course.getSupportActionBar().getTitle().toString());
    }
}
