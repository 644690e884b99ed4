package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.voltmemomobile.PackCore.ToolKit;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import app.network.AppHelper;

/**
 * The course's launcher entry: the login screen started from it signs the user up and
 * runs the notebook sync against the stand-in server, which brings a new user the course's books,
 * then opens the course home; a later start logs in by itself, and a book changed on the phone goes
 * up to the user's cloud.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CourseStartTest {
    private static final String EMAIL = "mika@mail.test";

    @Rule
    public Phone.Server server = new Phone.Server();

    @Before
    public void startPhone() {
        Phone.startGranted();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /** The launcher's intent for the course's entry. */
    static Intent courseEntry() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(Phone.app(), "com.bradedex.zzplay.CourseStart"));
    }

    /** Waits until the login screen moves on and returns the screen it opens. */
    static Intent opened(Activity login) throws InterruptedException {
        Phone.waitFor("the login screen moves on", login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Signs a new user up on the login screen started from the course's entry. */
    static ActivityController<ActivityLogin> signUp() {
        ActivityController<ActivityLogin> start = LoginJobTest.firstStart(courseEntry());
        ActivityLogin login = start.get();
        LoginJobTest.click(login, R.id.loginOrRegisterTextView);
        LoginJobTest.click(login, R.id.loginOrRegisterTextView);
        LoginJobTest.type(login, R.id.emailEditText, EMAIL);
        LoginJobTest.type(login, R.id.nameEditText, "Mika");
        LoginJobTest.type(login, R.id.passwordEditText, "secret7");
        LoginJobTest.click(login, R.id.actionPostiveButton);
        return start;
    }

    private static String unpacked(File packed) throws Exception {
        File out = File.createTempFile("unpacked", ".cbk");
        assertTrue(ToolKit.decompress_file(packed.getPath(), out.getPath()));
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aNewUserGetsTheCoursesBooksAndALaterStartPutsTheChangedCollectBookInTheCloud() throws Exception {
        ActivityController<ActivityLogin> start = signUp();
        assertEquals(ActivityMainU1.class.getName(), opened(start.get()).getComponent().getClassName());
        start.pause().stop().destroy();

        File[] books = new File("stubs/server/data/course/notebooks").listFiles();
        assertTrue(books.length > 0);
        for (File book : books) {
            File synced = new File(AppHelper.getStorageRootDir(), book.getName());
            assertArrayEquals(book.getName(), Files.readAllBytes(book.toPath()), Files.readAllBytes(synced.toPath()));
        }
        File collect = new File(AppHelper.getStorageRootDir(), "collect.cbk");
        assertTrue(collect.isFile());
        // The server keeps the sync data of the finished sync under the user's next tag.
        File cloud = new File(server.store(), "nbk/" + AppPreferences.getUserTagPrefix());
        assertTrue(new File(cloud, "1/watch.compress").isFile());

        // The user keeps a word, leaves and taps the course's icon again.
        Files.write(collect.toPath(), "ねこ\t1700000000\t+\t猫\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        ActivityController<ActivityLogin> again = Robolectric.buildActivity(ActivityLogin.class, courseEntry()).setup();
        assertEquals(ActivityMainU1.class.getName(), opened(again.get()).getComponent().getClassName());
        assertTrue(unpacked(new File(cloud, "2/collect.cbk")).contains("ねこ\t1700000000\t+\t猫"));
        assertTrue(new File(cloud, "2/watch.compress").isFile());
    }
}
