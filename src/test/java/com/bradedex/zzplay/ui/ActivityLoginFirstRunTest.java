package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * First run: ActivityLogin asks for the user agreement before anything else; accepting it records
 * the answer, starts the image pipeline and the downloader, and with the permissions granted and
 * storage mounted the login form is left on screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ActivityLoginFirstRunTest {

    // Fresco's state is static: an earlier start must not make it look started here.
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void acceptingTheAgreementStartsTheServicesAndLeavesTheLoginForm() {
        Phone.startGranted();
        ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        MaterialDialog agreement = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        assertFalse(Fresco.hasBeenInitialized());

        agreement.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(AppPreferences.isGlobalHintShown("hint_user_agreement"));
        assertTrue(Fresco.hasBeenInitialized());
        assertEquals(AppUtil.getMiscCacheDir(), FileDownloadUtils.getDefaultSaveRootPath());
        // No permission request and no storage dialog came up, and the activity stays.
        assertFalse(agreement.isShowing());
        assertSame(agreement, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.socialLoginGroup).getVisibility());
    }
}
