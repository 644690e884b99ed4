/*
 * Checks that a keyboard toggler watching a root view's height reports the keyboard shown and
 * hidden on the thread that built it. The root is first laid out 1000 pixels tall, and the toggler
 * gets a callback that records the thread each call runs on. Once a KeyboardWatchThread is found
 * waiting, the test asks for the keyboard, shrinks the root to 600 and grows it back to 1000,
 * waiting for each callback in turn. It then stops the toggler and compares both recorded threads
 * with the test's own.
 */
package com.bradedex.zzplay.ui.widget;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.bradedex.zzplay.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The soft keyboard watch: a root that shrinks as the keyboard shows and grows back as it hides.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTogglerTest {

    // The callbacks change views, so they run on the thread that made the toggler, not the watch's.
    @Test
    public void theCallbacksRunOnTheThreadThatMadeTheToggler() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        root.layout(0, 0, 100, 1000);
        KeyboardToggler toggler = new KeyboardToggler(root,
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        // Slot 0 holds the thread of onKeyboardShown and slot 1 that of onKeyboardHidden; each
        // stays null until its callback runs, which the waits below poll for.
        Thread[] ranOn = new Thread[2];
        toggler.setCallback(new KeyboardToggler.KeyboardCallback() {
            @Override
            public void onKeyboardShown() {
                ranOn[0] = Thread.currentThread();
            }

            @Override
            public void onKeyboardHidden() {
                ranOn[1] = Thread.currentThread();
            }
        });
        // The height changes below are made only after the watch thread is parked waiting, so they
        // are not made before the watch is listening.
        Phone.waitFor("the watch waiting", () -> Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                t.getClass().getSimpleName().equals("KeyboardWatchThread") && t.getState() == Thread.State.WAITING));

        toggler.showKeyboard();
        // The root shrinks from 1000 to 600 pixels tall after showKeyboard, which is the change
        // the toggler should report as shown.
        root.layout(0, 0, 100, 600);
        Phone.waitFor("the keyboard shown", () -> ranOn[0] != null);
        // The root grows back to its first height of 1000, which should be reported as hidden.
        root.layout(0, 0, 100, 1000);
        Phone.waitFor("the keyboard hidden", () -> ranOn[1] != null);
        toggler.stop();

        // The test thread is the one that built the toggler, so both callbacks must have run on
        // it.
        assertSame(Thread.currentThread(), ranOn[0]);
        assertSame(Thread.currentThread(), ranOn[1]);
    }
}
