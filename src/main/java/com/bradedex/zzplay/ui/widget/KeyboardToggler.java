package com.bradedex.zzplay.ui.widget;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches the soft keyboard of a layout.
 *
 * How to use:
 *  toggler = new KeyboardToggler(rootLayout, inputMethodManager);
 *  toggler.setCallback(callback);
 * onKeyboardShown() and onKeyboardHidden() are invoked
 * every time the soft keyboard visibility changes.
 */

public class KeyboardToggler implements View.OnFocusChangeListener
{
    /**
     * Posted from the watch thread so that clearing focus runs on the Handler's thread.
     */
    private final static int MSG_CLEAR_FOCUS = 0;
    /**
     * Posted from the watch thread so that the callbacks, which may change views, run on the
     * Handler's thread too.
     */
    private final static int MSG_KEYBOARD_SHOWN = 1;
    private final static int MSG_KEYBOARD_HIDDEN = 2;

    private KeyboardWatchThread watchThread;
    private InputMethodManager inputMethodManager;
    private List<EditText> editTexts;
    private ViewGroup rootLayout;
    private int lastRootBottom;
    private boolean keyboardVisible;
    private int[] locationOnScreen;
    private View focusedView;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construct it on the UI thread.
     */
    private final Handler clearFocusHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MSG_KEYBOARD_SHOWN:
                watchThread.callback.onKeyboardShown();
                break;
            case MSG_KEYBOARD_HIDDEN:
                watchThread.callback.onKeyboardHidden();
                break;
            case MSG_CLEAR_FOCUS:
                if (focusedView != null)
                {
                    focusedView.clearFocus();
                    focusedView = null;
                }
            }
        }
    };

    public interface KeyboardCallback
    {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    /**
     * Only EditTexts present in rootLayout at this point get the focus listener; ones added later
     * are not watched.
     */
    public KeyboardToggler(ViewGroup rootLayout, InputMethodManager imm)
    {
        this.rootLayout = rootLayout;
        // Lets the root take focus, so an EditText can give up focus when clearFocus runs.
        makeRootFocusable();
        collectEditTexts(rootLayout);

        inputMethodManager = imm;
        locationOnScreen = new int[2];
        keyboardVisible = false;
        watchThread = new KeyboardWatchThread();
        watchThread.start();
    }

    /**
     * Bottom edge in screen coordinates; top 50 and height 1000 give 1050. A resize caused by the
     * keyboard changes this value, and that is the signal the watch thread polls for.
     */
    private int getRootBottomOnScreen()
    {
        rootLayout.getLocationOnScreen(locationOnScreen);
        return locationOnScreen[1] + rootLayout.getHeight();
    }

    private void collectEditTexts(ViewGroup layout)
    {
        if (editTexts == null)
        {
            editTexts = new ArrayList<EditText>();
        }

        int count = layout.getChildCount();
        for (int i = 0; i <= count - 1; i++)
        {
            View v = layout.getChildAt(i);
            if (v instanceof ViewGroup)
            {
                collectEditTexts((ViewGroup)v);
            }

            if (v instanceof EditText)
            {
                EditText t = (EditText)v;
                t.setOnFocusChangeListener(this);
                t.setCursorVisible(true);
                editTexts.add(t);
            }
        }
    }

    private void makeRootFocusable()
    {
        rootLayout.setFocusable(true);
        rootLayout.setFocusableInTouchMode(true);
    }

    public void hideKeyboard()
    {
        if (keyboardVisible)
        {
            inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            keyboardVisible = false;
        }
    }

    public void showKeyboard()
    {
        if (!keyboardVisible)
        {
            // The baseline must be recorded before waking the thread, because the thread compares
            // against it immediately.
            lastRootBottom = getRootBottomOnScreen();
            inputMethodManager.toggleSoftInput(0, 1);
            watchThread.wakeUp();
            keyboardVisible = true;
        }
    }

    public void setCallback(KeyboardToggler.KeyboardCallback callback)
    {
        watchThread.setCallback(callback);
    }

    public void stop()
    {
        watchThread.terminate();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            focusedView = v;
            if (!keyboardVisible)
            {
                lastRootBottom = getRootBottomOnScreen();
                watchThread.wakeUp();
                keyboardVisible = true;
            }
        }
    }

    /**
     * Runs a single cycle per wake-up: wait, detect shown, detect hidden, then clear focus.
     */
    private class KeyboardWatchThread extends Thread
    {
        private KeyboardCallback callback;
        private AtomicBoolean running = new AtomicBoolean(true);

        public KeyboardWatchThread() { }

        /**
         * Wakes the thread up to start watching the root layout.
         */
        public void wakeUp()
        {
            synchronized (this) {
                // A notify with no thread waiting is lost; a wake-up sent while a cycle is still
                // polling has no effect.
                notify();
            }
        }

        public void setCallback(KeyboardCallback callback)
        {
            this.callback = callback;
        }

        public void terminate()
        {
            synchronized (this)
            {
                // Every loop checks running, so setting it and then notifying lets the thread
                // leave whichever wait or loop it is in, without firing callbacks.
                running.set(false);
                notify();
            }
        }

        @Override
        public void run()
        {
            while (running.get()) // Start while loop 1
            {
                synchronized (this)
                {
                     try
                     {
                         wait();
                     } catch (InterruptedException e)
                     {
                         e.printStackTrace();
                     }
                }

                // Entering here means the keyboard was toggled or an EditText got focus
                int bottom = getRootBottomOnScreen();
                // Start "do nothing" loop
                while (bottom == lastRootBottom && running.get()) // Start while loop 2
                {
                    bottom = getRootBottomOnScreen(); // Won't stop until the bottom of the root changes
                } // End while loop 2

                // It goes here only when the bottom of the root has changed.
                // This means the keyboard has just been shown.
                if (running.get())
                {
                    clearFocusHandler.obtainMessage(MSG_KEYBOARD_SHOWN).sendToTarget();
                }

                // Wait until the bottom of the root is smaller than it was
                while (bottom >= lastRootBottom && running.get()) // Start while loop 3
                {
                    bottom = getRootBottomOnScreen();
                } // End while loop 3

                // Poll until the bottom of the root is back where it was
                while (bottom != lastRootBottom && running.get()) // Start while loop 4
                {
                    synchronized (this)
                    {
                        try
                        {
                            wait(500);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    bottom = getRootBottomOnScreen();
                } // End while loop 4


                if (running.get())
                {
                    clearFocusHandler.obtainMessage(MSG_KEYBOARD_HIDDEN).sendToTarget();
                }

                if (keyboardVisible && running.get())
                {
                    keyboardVisible = false;
                }
                if (running.get())
                {
                    // Clearing focus happens after onKeyboardHidden and only when the thread is
                    // still running.
                    clearFocusHandler.obtainMessage(MSG_CLEAR_FOCUS).sendToTarget();
                }
            } // End while loop 1
        } // end run()
    }
}
