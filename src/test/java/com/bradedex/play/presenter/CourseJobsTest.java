package com.bradedex.play.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradedex.play.module.Quest;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.ServerApi;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.data.PresenterHolder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The course's jobs through the presenter calls its screens make (the quest list of
 * FragmentSceneListNew, the scene unlock), against the stand-in server (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CourseJobsTest {
    private static final String BOOK = "大家日本语1";

    @Rule
    public Phone.Server server = new Phone.Server();

    private QuestSyncPresenter presenter;

    @Before
    public void start() {
        Phone.start();
        assertTrue(ServerApi.registerAccount("aki@mail.example", "secret", "Aki"));
        assertTrue(Phone.login("aki@mail.example", "secret"));
        // The survey and the book chooser leave the chosen book here.
        AppPreferences.setLastNotebookName(BOOK);
        presenter = PresenterHolder.getPresenter();
    }

    // A quest of the chosen book is taken (AcceptQuestTask), a step done on its screen is paid
    // (StepCompleteTask), and the synced list (ScheduleSyncTask) shows the quest with its pool.
    @Test
    public void takenQuestPaysItsStepAndTheListShowsIt() {
        assertTrue(presenter.takeQuest(5000));
        assertTrue(presenter.fetchCurrentQuestList(presenter.getQuestList()));
        Quest quest = presenter.getQuestList().get(0);
        assertEquals(5000, quest.getQuestId());
        assertEquals(0, quest.getQuestDay());

        int step = 1;
        quest.setStepItemState(step, 2);
        assertTrue(presenter.gainQuestStepReward(quest, step, quest.getIntentType(step)));
        assertEquals(quest.getStepReward(step), presenter.getPendingPoint());
        assertEquals(200 + quest.getStepReward(step), presenter.getCurrentPoint());

        assertTrue(presenter.fetchCurrentQuestList(presenter.getQuestList()));
        assertEquals(quest.getStepReward(step), presenter.getQuestList().get(0).getPoints());
        // The day can't end before its other paid steps are done.
        assertFalse(presenter.finishTodayQuest2(presenter.getQuestList().get(0)));
    }

    // Unlocking scenes costs 60 coins each: four are more than a new user's 200 and are refused
    // with nothing paid; two are paid.
    @Test
    public void sceneUnlockIsRefusedWhenCoinsAreShort() {
        boolean[] opened = {true};
        assertTrue(presenter.openSceneList(new ArrayList<>(Arrays.asList(1, 2, 3, 4)), BOOK, opened));
        assertFalse(opened[0]);
        assertEquals(0, presenter.getCostPoint());

        assertTrue(presenter.openSceneList(new ArrayList<>(Arrays.asList(1, 2)), BOOK, opened));
        assertTrue(opened[0]);
        assertEquals(120, presenter.getCostPoint());
        assertTrue(presenter.refreshPoint());
        assertEquals(80, presenter.getCurrentPoint());
    }
}
