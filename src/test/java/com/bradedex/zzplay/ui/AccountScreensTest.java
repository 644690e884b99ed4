/*
 * Drives the account screens (change password, delete account, feedback and about) through their
 * own views under Robolectric, against the server held by the Phone.Server rule. Before each test,
 * setup registers the account and logs it in, so every screen opens for a logged-in user. Each
 * test clicks a screen the way a user would, then uses Phone.waitFor on a condition until the
 * screen's result appears as a dialog, a started activity or a toast. After that it checks what
 * the server and the presenter's stored credentials hold.
 */
package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.player.tool.ServerApi;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The account screens of the theater (change password, delete account, feedback and
 * update check) driven through their own views against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AccountScreensTest {
    private static final String EMAIL = "hana@mail.example";

    /**
     * The rule supplies each test's server; its store() directory is where the feedback test later
     * reads the submitted form.
     */
    @Rule
    public Phone.Server server = new Phone.Server();

    /**
     * Registration must come before login; wrapping both in assertTrue makes a failed setup stop
     * the test here rather than inside a screen.
     */
    @Before
    public void startAndLogIn() throws Exception {
        Phone.start();
        assertTrue(ServerApi.registerAccount(EMAIL, "oldSecret1", "Hana"));
        assertTrue(login("oldSecret1"));
    }

    /**
     * Every login uses the fixed email, so tests can check both that a password works and that it
     * no longer does.
     */
    private static boolean login(String password) {
        return Phone.login(EMAIL, password);
    }

    /**
     * Returns true only when the latest dialog is a showing MaterialDialog whose content text
     * equals the given text exactly. Any other dialog kind yields false instead of a cast failure,
     * which lets the method serve as a waitFor condition while no dialog is up yet.
     */
    private static boolean dialogSays(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing()
                && text.equals(((MaterialDialog) dialog).getContentView().getText().toString());
    }

    // The change-password form sends the old and new password; afterwards only the new one
    // logs in, and it is the one kept for offline login.
    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        ActivityChangePassword activity = Robolectric.buildActivity(ActivityChangePassword.class).setup().get();
        // The account field is prefilled from the login done in setup.
        assertEquals(EMAIL, ((EditText) activity.findViewById(R.id.userAccountNumber)).getText().toString());
        ((EditText) activity.findViewById(R.id.originPasswordEditText)).setText("oldSecret1");
        ((EditText) activity.findViewById(R.id.newPasswordEditText)).setText("newSecret2");
        ((EditText) activity.findViewById(R.id.repeatNewPasswordEditText)).setText("newSecret2");
        Button confirm = activity.findViewById(R.id.confirmButton);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        Phone.waitFor("the success dialog", () -> dialogSays("修改成功"));

        assertEquals("newSecret2", PresenterHolder.getPresenter().getStoredPassword());
        assertFalse(login("oldSecret1"));
        assertTrue(login("newSecret2"));
    }

    // Typing the confirm phrase files the deletion with the server; the user is logged out
    // and sent to the login screen, and the account no longer logs in.
    @Test
    public void deletedAccountIsLoggedOutAndGone() throws Exception {
        ActivityDeleteAccount activity = Robolectric.buildActivity(ActivityDeleteAccount.class).setup().get();
        activity.findViewById(R.id.btn_delete_account).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) confirm.getCustomView()).getChildAt(0)).setText("我愿意注销账号");
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // Peeking leaves the started intent queued, so the getNextStartedActivity call below reads
        // that same intent.
        Phone.waitFor("the login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // An empty stored email is how the logout shows in the presenter.
        assertEquals("", PresenterHolder.getPresenter().getStoredEmail());
        assertFalse(login("oldSecret1"));
    }

    // Feedback from the form reaches the server's store, and the about screen shows the
    // server's answer to the update check (the server's version is the app's own), again when tapped.
    @Test
    public void feedbackIsStoredAndTheUpdateCheckAnswers() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.contactEditText)).setText("reader@mail.example");
        ((EditText) feedback.findViewById(R.id.commentEditText)).setText("字幕が小さいです");
        feedback.findViewById(R.id.submitButton).performClick();
        String thanks = feedback.getString(R.string.s_thank_you_comment);
        Phone.waitFor("the thank-you dialog", () -> dialogSays(thanks));
        // Exactly one file in the store's feedback folder shows that the form was sent once.
        File[] stored = new File(server.store(), "feedback").listFiles();
        assertEquals(1, stored.length);
        String xml = new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8);
        // The XML is passed as the assertion message, so a failure prints the whole stored form.
        assertTrue(xml, xml.contains("<content>字幕が小さいです</content>"));
        assertTrue(xml, xml.contains("<email>reader@mail.example</email>"));

        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        Button update = about.findViewById(R.id.update_button);
        // The button's label is read only after it turns visible.
        Phone.waitFor("the update button", () -> update.getVisibility() == android.view.View.VISIBLE);
        assertEquals("已是最新版", update.getText().toString());
        update.performClick();
        // A tap runs the check again, and this time the answer arrives as a toast rather than as
        // the button's label.
        Phone.waitFor("the update check's answer", () -> "暂无新版本".equals(ShadowToast.getTextOfLatestToast()));
    }
}
