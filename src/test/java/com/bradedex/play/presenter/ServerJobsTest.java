package com.bradedex.play.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.ServerApi;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.model.PlayDataBundle;

import app.network.ErrorMessages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Jobs of the start and the theater through the app's own code, against the stand-in server
 * (stubs/server), which start() puts behind this JVM's HTTP proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ServerJobsTest {
    private static final String EMAIL = "yuki@mail.example";

    @Rule
    public Phone.Server server = new Phone.Server();

    @Before
    public void start() {
        Phone.start();
    }

    private static boolean login(String password) {
        return Phone.login(EMAIL, password);
    }

    // A new account logs in, forgets its password, and resets it with the check code
    // the server "mailed" (left in its store); then only the new password logs in. A second request
    // at once, a wrong code and an unknown email get the codes the reset screen knows.
    @Test
    public void forgottenPasswordIsResetWithTheMailedCheckCode() throws Exception {
        assertTrue(ServerApi.registerAccount(EMAIL, "old-secret", "Yuki"));
        assertTrue(login("old-secret"));

        ForgetPasswordManager manager = new ForgetPasswordManager();
        assertFalse(manager.requestPasswordReset("nobody@mail.test"));
        assertEquals(38, ErrorMessages.getErrorCode());
        assertTrue(manager.requestPasswordReset(EMAIL));
        assertFalse(manager.requestPasswordReset(EMAIL));
        assertEquals(39, ErrorMessages.getErrorCode());
        String code = new String(Files.readAllBytes(new File(server.store(), "outbox/" + EMAIL + ".txt").toPath()),
                StandardCharsets.UTF_8).trim();
        assertFalse(manager.verifyCheckCode(code + "0", EMAIL));
        assertEquals(41, ErrorMessages.getErrorCode());
        assertTrue(manager.verifyCheckCode(code, EMAIL));
        assertTrue(manager.changePassword("new-secret", EMAIL));

        assertFalse(login("old-secret"));
        assertTrue(login("new-secret"));
        assertEquals("Yuki", AppPreferences.getUserName());
    }

    // After the login the home feed fetches today's plays from the server's day list and
    // keeps a record of each under today's date.
    @Test
    public void homeFeedStoresTodaysPlays() throws Exception {
        assertTrue(ServerApi.registerAccount(EMAIL, "secret", "Yuki"));
        assertTrue(login("secret"));

        AtomicReference<List<PlayDataBundle>> plays = new AtomicReference<>();
        PlayPresenter.syncDailyPlays((success, bundles) -> plays.set(bundles));
        Phone.waitFor("the plays", () -> plays.get() != null);

        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        List<Integer> todays = new ArrayList<>();
        for (PlayDataBundle bundle : plays.get()) {
            if (today.equals(bundle.playMeta.getTimestamp())) {
                assertFalse(bundle.playData.getTitle().isEmpty());
                todays.add(bundle.playData.getPlayId());
            }
        }
        assertFalse(todays.isEmpty());
        List<Integer> stored = new ArrayList<>();
        for (PlayRecord record : DataRepository.getHomePagesByTimestamp(today)) {
            stored.add(record.getPlayId());
        }
        assertTrue(stored + " vs " + todays, stored.containsAll(todays));
    }
}
