package com.bradedex.zzplay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.bradedex.zzplay.ui.ActivityLogin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;

import appserver.AppServer;

import java.io.File;

/**
 * The README's start command: starts the app the way a phone does (the system creates
 * CiDaoApplication from the manifest, then the launcher activity) and writes a PNG of the screen it
 * shows to target/screens/start.png; -Dzzplay.entry=course starts the course's launcher entry. The
 * stand-in server runs on loopback, keeping its accounts in target/server-store, and the JVM's
 * proxy setting points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer.start(0, new File("target/server-store"));
        Phone.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(BuildConfig.APPLICATION_ID);
        // The app has two launcher entries: the theater's (ActivityLogin) and the course's (its
        // alias CourseStart); -Dzzplay.entry=course picks the second.
        String entry = "course".equals(System.getProperty("zzplay.entry"))
                ? BuildConfig.APPLICATION_ID + ".CourseStart" : ActivityLogin.class.getName();
        ActivityInfo info = null;
        for (ResolveInfo launcher : Phone.app().getPackageManager().queryIntentActivities(launch, 0)) {
            if (launcher.activityInfo.name.equals(entry)) {
                info = launcher.activityInfo;
            }
        }
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        Class<? extends Activity> launcher = Class.forName(target).asSubclass(Activity.class);
        launch.setComponent(new ComponentName(info.packageName, info.name));
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        File png = new File("target/screens/start.png");
        Phone.screenshot(activity, png);
        System.out.println("Screen of " + info.name + ": " + png.getAbsolutePath());
    }

    @After
    public void stopServer() {
        AppServer.stop();
    }
}
