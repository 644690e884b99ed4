package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.player.tool.ServerApi;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.flyco.tablayout.CommonTabLayout;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * The login from the launcher, ActivityLogin, through the screens the app opens, against the stand-in
 * server: sign up by email, the home tab, a later start that logs in by itself, logout; and the
 * error answers the login screen gives.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LoginJobTest {
    private static final String EMAIL = "hana@mail.test";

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

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The first start: the agreement is accepted and its box on the login screen ticked. */
    private static ActivityController<ActivityLogin> firstStart() {
        return firstStart(null);
    }

    /** The same from the launcher entry the intent names. */
    static ActivityController<ActivityLogin> firstStart(Intent launch) {
        ActivityController<ActivityLogin> login = Robolectric.buildActivity(ActivityLogin.class, launch).setup();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        click(login.get(), R.id.user_agreement_checkbox);
        return login;
    }

    /** Waits until the activity finishes and opens the next one; the system then destroys it. */
    private static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type)
            throws InterruptedException {
        Phone.waitFor(from.get().getClass().getSimpleName() + " moves on", from.get()::isFinishing);
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        from.pause().stop().destroy();
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void texts(View view, Set<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** The texts the home list shows, card by card as the user scrolls through it. */
    private static Set<String> homeListTexts(Activity main) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                texts(holder.itemView, shown);
            }
        }
        return shown;
    }

    private static Set<String> serverPlayTitles() throws Exception {
        Set<String> titles = new HashSet<>();
        for (File play : new File("stubs/server/data/plays").listFiles()) {
            String json = new String(Files.readAllBytes(new File(play, "play.json").toPath()), StandardCharsets.UTF_8);
            titles.add(new JSONObject(json).getString("title"));
        }
        return titles;
    }

    @Test
    public void signUpSeeTheServersPlaysStartAgainLoggedInThenLogOut() throws Exception {
        ActivityController<ActivityLogin> start = firstStart();
        ActivityLogin login = start.get();
        click(login, R.id.loginOrRegisterTextView);
        click(login, R.id.loginOrRegisterTextView);
        type(login, R.id.emailEditText, EMAIL);
        type(login, R.id.nameEditText, "Hana");
        type(login, R.id.passwordEditText, "secret7");
        click(login, R.id.actionPostiveButton);

        ActivityController<MainActivity> main = next(start, MainActivity.class);
        assertEquals(0, Phone.tabs(main.get().getWindow().getDecorView()).getCurrentTab());
        Set<String> titles = serverPlayTitles();
        Phone.waitFor("the home tab shows the server's plays", () -> {
            Set<String> shown = homeListTexts(main.get());
            shown.retainAll(titles);
            return !shown.isEmpty();
        });

        // The user leaves the app and taps its icon again: the saved account logs in by itself.
        main.pause().stop().destroy();
        ActivityController<MainActivity> again = next(Robolectric.buildActivity(ActivityLogin.class).setup(), MainActivity.class);
        MainActivity home = again.get();

        Phone.tabs(home.getWindow().getDecorView()).setCurrentTab(2);
        ShadowLooper.idleMainLooper();
        click(home, R.id.item_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        click(settings, R.id.group_logout);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), back.getComponent().getClassName());

        // Logged out, the login screen offers the last email and waits for the password (no name).
        ActivityLogin loggedOut = Robolectric.buildActivity(ActivityLogin.class, back).setup().get();
        assertEquals(EMAIL, ((EditText) loggedOut.findViewById(R.id.emailEditText)).getText().toString());
        assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.editGroup).getVisibility());
        assertEquals(View.INVISIBLE, loggedOut.findViewById(R.id.nameEditText).getVisibility());
        assertEquals(View.GONE, loggedOut.findViewById(R.id.progressGroup).getVisibility());
        // Logging out leaves the home screen, which takes no more events.
        again.pause().stop().destroy();
    }

    @Test
    public void aWrongPasswordGetsTheLoginErrorDialog() throws Exception {
        assertTrue(ServerApi.registerAccount(EMAIL, "secret7", "Hana"));
        ActivityLogin login = firstStart().get();
        click(login, R.id.loginOrRegisterTextView);
        type(login, R.id.emailEditText, EMAIL);
        type(login, R.id.passwordEditText, "wrong77");
        click(login, R.id.actionPostiveButton);

        Phone.waitFor("an error dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && "OK".contentEquals(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).getText()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.editGroup).getVisibility());
    }

    // The keys of the sign-in platforms stay empty here, so no platform is set up: Weibo's sign-in
    // comes back as a failed authorization, as on a phone where it can't be done.
    @Test
    public void weiboSignInComesBackWithItsErrorToTheLoginScreen() throws Exception {
        ActivityLogin login = firstStart().get();
        click(login, R.id.weiboButton);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("微博授权失败"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.socialLoginGroup).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.progressGroup).getVisibility());
        assertFalse(login.isFinishing());
    }
}
