package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;

import org.robolectric.android.controller.ActivityController;

/**
 * The course home as a new user reaches it from the course's launcher entry: signed up (the notebook
 * sync brings the books), the survey answered with its first choices (大家日本语1 and its quest), and
 * ActivityMainU1 showing the quest list. The course's job tests start here.
 */
final class CourseHome {
    /** The gift screen the course home {@link #reach()} returned opened; the tests leave it unopened. */
    static Intent gifts;

    private CourseHome() {
    }

    static Intent next(Activity from) throws InterruptedException {
        Phone.waitFor(from.getClass().getSimpleName() + " moves on", from::isFinishing);
        return shadowOf(from).getNextStartedActivity();
    }

    static ActivityMainU1 reach() throws InterruptedException {
        ActivityController<ActivityLogin> start = CourseStartTest.signUp();
        Intent home = CourseStartTest.opened(start.get());
        start.pause().stop().destroy();

        // No book chosen yet: the course home opens the onboarding.
        ActivityMainU1 first = Phone.open(ActivityMainU1.class, home);
        Intent onboarding = next(first);
        assertEquals(ActivitySurvey.class.getName(), onboarding.getComponent().getClassName());
        ActivitySurvey survey = Phone.open(ActivitySurvey.class, onboarding);
        for (int i = 0; i < 2; i++) {
            long tapped = System.currentTimeMillis();
            survey.findViewById(R.id.choiceATextView).performClick();
            Phone.waitFor("the next step", () -> System.currentTimeMillis() - tapped > 600);
        }
        ActivityMainU1 course = Phone.open(ActivityMainU1.class, next(survey));
        // The new user's welcome gift: the course home opens the gift screen over itself.
        gifts = shadowOf(course).getNextStartedActivity();
        assertEquals(ActivityGifts.class.getName(), gifts.getComponent().getClassName());
        return course;
    }

    /** The first quest's card on the quest list, wherever the cards above it leave it. */
    static View questCard(ActivityMainU1 home) {
        RecyclerView list = home.findViewById(R.id.main_list_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Phone.row(list, i);
            if (row != null && row.findViewById(R.id.stepItem1) != null) {
                return row;
            }
        }
        return null;
    }

    /** Taps the step of the day at the given index on the first quest's card. */
    static void tapStep(ActivityMainU1 home, int index) {
        int id = home.getResources().getIdentifier("stepItem" + (index + 1), "id", home.getPackageName());
        questCard(home).findViewById(id).performClick();
    }

    /** The stage of the first scene on the course home's list. */
    static ActivityStage firstScene(ActivityMainU1 home) {
        RecyclerView list = home.findViewById(R.id.main_list_view);
        View scene = null;
        for (int i = 0; scene == null && i < list.getAdapter().getItemCount(); i++) {
            View row = Phone.row(list, i);
            scene = row == null ? null : row.findViewById(R.id.circle_bg00);
        }
        scene.performClick();
        return Phone.open(ActivityStage.class, shadowOf(home).getNextStartedActivity());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
