/*
 * Runs the opening survey and the kana list under Robolectric, against the test server rule.
 * Before each test the phone is started and a new account is registered and logged in, and both
 * steps must succeed. Survey tests build ActivitySurvey, tap choices through answer, wait in
 * opened for the survey to finish, and then check the activity it started and the stored last
 * notebook name. The kana test reads entries from the KanaDictionary singleton.
 */
package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.ServerApi;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.module.handwriting.KanaDictionary;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The course's onboarding: the survey the course opens with, read from its raw resource,
 * leads to a book and its quest, or to the book chooser; and the kana list the kana drills read.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CourseOnboardingTest {
    @Rule
    public Phone.Server server = new Phone.Server();

    @Before
    public void logIn() {
        Phone.start();
        assertTrue(ServerApi.registerAccount("sora@mail.test", "secret7", "Sora"));
        assertTrue(Phone.login("sora@mail.test", "secret7"));
    }

    /** Taps a choice; the survey moves on after its highlight has played. */
    private static void answer(Activity survey, int choice) throws InterruptedException {
        // The start time is taken before the click, so the wait below lasts at least 600 ms of
        // wall-clock time from the tap. This gives the survey's delayed step time to run before
        // the next choice is read or tapped.
        long start = System.currentTimeMillis();
        survey.findViewById(choice).performClick();
        Phone.waitFor("the next step", () -> System.currentTimeMillis() - start > 600);
    }

    private static Intent opened(Activity survey) throws InterruptedException {
        // Finishing is the signal that the survey has launched its next screen, so the started
        // intent can then be read.
        Phone.waitFor("the survey moves on", survey::isFinishing);
        return shadowOf(survey).getNextStartedActivity();
    }

    @Test
    public void answeringForDailyQuestsChoosesTheBookAndOpensTheCourseHome() throws Exception {
        ActivitySurvey survey = Robolectric.buildActivity(ActivitySurvey.class).setup().get();
        assertEquals("你现在的日语水平是？", ((TextView) survey.findViewById(R.id.questionTextView)).getText().toString());
        answer(survey, R.id.choiceATextView);
        // After the first answer, choice A holds the next question's option, which is read before
        // it is tapped.
        assertEquals("好，每天跟着任务学《大家日本语1》",
                ((TextView) survey.findViewById(R.id.choiceATextView)).getText().toString());
        answer(survey, R.id.choiceATextView);

        assertEquals(ActivityMainU1.class.getName(), opened(survey).getComponent().getClassName());
        // Taking that option stores the book's name as the last notebook.
        assertEquals("大家日本语1", AppPreferences.getLastNotebookName());
    }

    @Test
    public void choosingByOneselfOpensTheBookChooserInItsSurveyMode() throws Exception {
        ActivitySurvey survey = Robolectric.buildActivity(ActivitySurvey.class).setup().get();
        answer(survey, R.id.choiceCTextView);

        Intent chooser = opened(survey);
        assertEquals(ActivityChooseBook.class.getName(), chooser.getComponent().getClassName());
        // The chooser receives state value 2. The getIntExtra default of 0 means the assertion
        // fails if the extra is missing.
        assertEquals(2, chooser.getIntExtra("com.bradedex.zzplay.VAL_CHOOSE_BOOK_STAT", 0));
        // Choosing a book oneself leaves no last notebook name stored.
        assertEquals("", AppPreferences.getLastNotebookName());
    }

    @Test
    public void theKanaListGivesEachKanaItsCounterpartRomajiAndStrokes() {
        KanaDictionary kana = KanaDictionary.getInstance();
        // Each entry links a kana to its other-script counterpart (きゃ to キャ, ン to ん), along with
        // its romaji and stroke count.
        assertEquals("キャ", kana.findKana("きゃ").related);
        assertEquals("kya", kana.findKana("きゃ").romaji);
        assertEquals(7, kana.findKana("きゃ").stroke);
        assertEquals("shi", kana.findKana("シ").romaji);
        assertEquals("ん", kana.findKana("ン").related);
    }
}
