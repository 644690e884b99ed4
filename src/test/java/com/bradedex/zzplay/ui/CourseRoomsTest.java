package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bradedex.play.module.Quest;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The course's jobs J17 to J20 from the course home (CourseHome.reach): the word book, the kana table
 * and handwriting, the talk rooms and the question page, each run to its result against the
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CourseRoomsTest {
    @Rule
    public Phone.Server server = new Phone.Server();

    @Before
    public void startPhone() {
        shadowOf(Phone.start()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
        StudyHolder.disposeAll();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /** Taps step `index` of the first quest card once the list shows it; returns the screen it opens. */
    private static Intent tapStep(Activity home, int index) throws InterruptedException {
        String tag = "0-" + index;
        Phone.waitFor("the quest card", () -> home.getWindow().getDecorView().findViewWithTag(tag) != null);
        home.getWindow().getDecorView().findViewWithTag(tag).performClick();
        Phone.waitFor("the step's screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    private static Quest firstQuest() {
        return (Quest) PresenterHolder.getPresenter().getQuestList().get(0);
    }

    // J19: the day's talk-room step opens ActivityTalkRoom; a voice held to record is posted to the
    // group, the step is paid, and the drawer's 每日剧场 then opens that group.
    @Test
    public void talkRoomPostsAVoiceCompletesItsStepAndTheDrawerReopensIt() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        Intent step = tapStep(home, 2);
        assertEquals(ActivityTalkRoom.class.getName(), step.getComponent().getClassName());
        ActivityTalkRoom room = Phone.open(ActivityTalkRoom.class, step);

        Phone.microphone((short) 3000);
        Phone.holdToRecord(Phone.shown(room.getWindow().getDecorView(), "按住说话"));
        // Paid by the server (StepCompleteTask): the step is done.
        Phone.waitFor("the step paid", () -> firstQuest().getStepItemState(2) == 3);
        assertEquals("Q5000_talk_1", AppPreferences.getQuestTalkGroupName());

        AppPreferences.setHintShown(true, "hint_first_use_of_everyday_theater");
        home.findViewById(R.id.everydayTheaterGroup).performClick();
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals("Q5000_talk_1", again.getStringExtra("com.bradedex.zzplay.VAL_TALK_GROUP_TAG"));
        ActivityTalkRoom reopened = Phone.open(ActivityTalkRoom.class, again);
        // The group's messages hold the voice just posted.
        Phone.waitFor("the posted voice", () -> recyclerCount(reopened.getWindow().getDecorView()) == 1);
    }

    private static int recyclerCount(View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            return ((androidx.recyclerview.widget.RecyclerView) view).getAdapter().getItemCount();
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            int n = recyclerCount(((android.view.ViewGroup) view).getChildAt(i));
            if (n >= 0) {
                return n;
            }
        }
        return -1;
    }
}
