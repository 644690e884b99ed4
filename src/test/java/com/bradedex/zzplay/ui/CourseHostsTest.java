/*
 * Runs the video-lesson screen and its fullscreen player flow under Robolectric. Before each test
 * the phone is started, the user-agreement hint is marked shown, services are set up, and a course
 * is parsed with one free lesson group whose single episode has an sd480 resource of 7. After each
 * test the course settings are cleared and Fresco is shut down. The test opens the screen on group
 * 0, item 0, taps the episode twice around a replayed player result, and counts DoneMarker events
 * through a subscriber on the default EventBus.
 */
package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.SettingsHolder;
import com.bradedex.zzplay.ui.event.EventModels;

import com.facebook.drawee.backends.pipeline.Fresco;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import de.greenrobot.event.EventBus;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The course's written hosts where they run without the course's natives: the video lessons'
 * screen and its player.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CourseHostsTest {
    private static final String ADDRESS = "http://data.example/video/7.zzv";

    /** Counts the lists' refresh events. */
    public static class Refreshes {
        int count;

        /**
         * EventBus finds this handler by its onEvent name, so count rises once for each DoneMarker
         * posted while the instance is registered.
         */
        public void onEvent(EventModels.DoneMarker event) {
            count++;
        }
    }

    @Before
    public void start() throws Exception {
        Phone.start();
        AppPreferences.setGlobalHintShown(true, "hint_user_agreement");
        CiDaoApplication.initServices();
        // One lesson of one free episode (vdata 7), in place of whatever course an earlier test loaded.
        assertTrue(SettingsHolder.getSettings().parseJson("{name: '', book: '', good_id: -1, teacher_name: '',"
                + " teacher_level: 0, lesson_groups: [{good_id: 300, good_name: lesson, good_title: 第1课,"
                + " good_type: 1, try_type: 1, scene_ids: [], images: [], items: [{item_name: 第1集,"
                + " item_note: '', duration: '01:00', resources: {sd480: 7}}]}]}"));
    }

    @After
    public void stop() {
        // Drops the parsed course so the next test's parseJson starts from an empty settings
        // holder.
        SettingsHolder.clearSettings();
        Fresco.shutDown();
    }

    private static IntentForResult tapEpisode(Activity activity) throws InterruptedException {
        StickyListHeadersListView list = activity.findViewById(R.id.headerList);
        // Clicks position 0 of the inner list, with a null view and id 0, which is the only
        // episode row in the parsed course.
        list.getWrappedList().performItemClick(null, 0, 0);
        // Polls until the shadow records an activity started for a result; peek leaves it queued
        // so the get on the next line returns and consumes it, and a later call then sees only the
        // next launch.
        Phone.waitFor("the player", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    // A tapped episode opens the player for a result with its stored address; the state the
    // player hands back reopens the episode where it was left, and the lists refresh.
    @Test
    public void episodeReopensWhereThePlayerLeftIt() throws Exception {
        AppPreferences.setValidCachedVdataUrl(7, ADDRESS);
        Intent start = new Intent(Phone.app(), ActivityVideoLearn.class)
                .putExtra(ActivityVideoLearn.VAL_GOOD_GROUP_INDEX, 0)
                .putExtra(ActivityVideoLearn.VAL_GOOD_ITEM_INDEX, 0);
        ActivityVideoLearn activity = Robolectric.buildActivity(ActivityVideoLearn.class, start).setup().get();
        Refreshes refreshes = new Refreshes();
        // Registered only after setup, so only refreshes caused by the replayed result are
        // counted; the finally block unregisters it so the default bus keeps no subscriber into
        // later tests.
        EventBus.getDefault().register(refreshes);
        try {
            IntentForResult first = tapEpisode(activity);
            assertEquals(ActivityVideoFullscreen.class.getName(), first.intent.getComponent().getClassName());
            assertEquals(ADDRESS, first.intent.getStringExtra("com.bradedex.zzplay.VAL_VIDEO_VDATA_URL"));
            // The first launch has no saved playback state, so it carries no position extra.
            assertFalse(first.intent.hasExtra("com.bradedex.zzplay.VAL_VIDEO_POSITION"));

            // Replays onActivityResult for the intent the player was started with: position 9800,
            // seek-bar progress 16, duration 60000, play flag false.
            shadowOf(activity).receiveResult(first.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_STAT", false)
                    .putExtra("com.bradedex.zzplay.VAL_VIDEO_POSITION", 9800)
                    .putExtra("com.bradedex.zzplay.VAL_SEEKBAR_PROGRESS", 16)
                    .putExtra("com.bradedex.zzplay.VAL_VIDEO_FULLSCREEN_DURATION", 60000));
            // A single result must post exactly one refresh event.
            assertEquals(1, refreshes.count);

            Intent second = tapEpisode(activity).intent;
            // The second launch carries the values from the result, and the play flag is expected
            // to be true.
            assertEquals(9800, second.getIntExtra("com.bradedex.zzplay.VAL_VIDEO_POSITION", 0));
            assertEquals(16, second.getIntExtra("com.bradedex.zzplay.VAL_SEEKBAR_PROGRESS", 0));
            assertEquals(60000, second.getIntExtra("com.bradedex.zzplay.VAL_VIDEO_FULLSCREEN_DURATION", 0));
            assertTrue(second.getBooleanExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_STAT", false));
        } finally {
            EventBus.getDefault().unregister(refreshes);
        }
    }
}
