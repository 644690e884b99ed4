package com.bradedex.zzplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.data.PresenterHolder;
import com.flyco.tablayout.CommonTabLayout;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.data.PresenterHolder;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.player.VocabListHolder;
import appserver.AppServer;
import de.greenrobot.event.EventBus;

/**
 * Starts the app as a phone would, for tests marked @LazyApplication(LazyLoad.ON): shared storage is
 * mounted before the system creates CiDaoApplication from the manifest (Robolectric's default is
 * "removed", which a phone never reports at start). Beside it, what the tests of the app's jobs share:
 * the stand-in server, a login and waiting for background work.
 */
public final class Phone {
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private Phone() {
    }

    public static Application start() {
        // A new process has its own event bus: screens an earlier test left open must not receive
        // this one's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Nor does it keep an earlier test's user, quests and session in the presenter.
        ReflectionHelpers.setStaticField(PresenterHolder.class, "presenter", null);
        // Nor a word player still waiting for an earlier test's voice (it takes no word meanwhile).
        ReflectionHelpers.setStaticField(VocabListHolder.class, "instance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // A phone names the folder of the app's own native libraries; here that is where the build
        // puts the stand-in of BradeDexMobile. Robolectric leaves it null, and SoLoader (Fresco) needs
        // it. CiDaoApplication reads it only once the user agreement is accepted.
        app.getApplicationInfo().nativeLibraryDir =
                System.getProperty("java.library.path").split(File.pathSeparator)[0];
        return app;
    }

    /** Starts the phone with the storage and phone-state permissions the login screen asks for granted. */
    public static Application startGranted() {
        Application app = start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a screen as the system does; {@link #stop()} destroys it after the test, as a new
     * process would find it gone.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** A screen opened with {@link #open} comes to the front again, as when a screen over it closes. */
    public static void reshow(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                screen.pause().resume();
            }
        }
    }

    /**
     * Ends what a test started: the screens opened with {@link #open}, whose lists would otherwise
     * still take events in the next test, and Fresco, whose state is static; Fresco 1.13's shutDown
     * leaves its started flag set. The background tasks still queued (a reward a finished screen
     * claims) end here, against this test's server, not while the next test waits for its own.
     */
    public static void stop() throws ReflectiveOperationException, InterruptedException {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        queued.await(30, TimeUnit.SECONDS);
        Fresco.shutDown();
        Field started = Fresco.class.getDeclaredField("sIsInitialized");
        started.setAccessible(true);
        started.setBoolean(null, false);
    }

    /**
     * A test's stand-in server (stubs/server), started before the test with its store in a new
     * temporary folder ({@link #store()}) and stopped after it; AppServer.start points the JVM's proxy
     * at it.
     */
    public static final class Server extends TemporaryFolder {
        @Override
        protected void before() throws Throwable {
            super.before();
            AppServer.start(0, store());
        }

        @Override
        protected void after() {
            AppServer.stop();
            super.after();
        }

        public File store() {
            return new File(getRoot(), "store");
        }
    }

    /** Logs in through the presenter, as the login screen does. */
    public static boolean login(String email, String password) {
        return PresenterHolder.getPresenter().Login(email, password, "jpn",
                AppPreferences.getIdentifyMkey(), "chs");
    }

    /** Runs the main looper until the background work a test started has shown its result. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** The shown view whose text is exactly the given one, or null. */
    public static TextView shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** MainActivity's own tab bar (its home tab holds another view with the same id). */
    public static CommonTabLayout tabs(View view) {
        if (view instanceof CommonTabLayout) {
            return (CommonTabLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CommonTabLayout found = tabs(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A list's row as the user scrolls to it, or null while the list has no such row. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * The microphone hears a steady sound of the given level; like a real one, each read takes as
     * long as the sound it returns.
     */
    public static void microphone(short level) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, level);
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Holds a record button for a moment past the long press that starts recording, then lets go. */
    public static void holdToRecord(View button) throws InterruptedException {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        Thread.sleep(300);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Draws the activity and, on top, the dialog it shows (a separate window), into a PNG. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
