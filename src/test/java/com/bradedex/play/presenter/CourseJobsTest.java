package com.bradedex.play.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
 * The course's scene unlock through the presenter call its screens make, against the stand-in
 * server (stubs/server). The quest list's jobs run from the course home (CourseWithNativesTest).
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
