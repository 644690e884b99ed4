package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Takes the challenge's typing from a soft or hardware keyboard and hands each piece to its
 * listener instead of keeping it: typed text as it is, and the keys "DEL", "ENTER" and "ESC" by
 * name. The field is emptied after every piece.
 */
public class CaptureKeyboardInputEditText extends EditText {

    public interface CaptureListener {
        void onCapture(String captureStr);
    }

    private CaptureListener captureListener;
    private boolean captureEnabled = false;

    public CaptureKeyboardInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!captureEnabled || s.length() == 0) {
                    return;
                }
                String typed = s.toString();
                // Emptying re-enters this watcher with no text, which returns above.
                s.clear();
                capture(typed);
            }
        });
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!captureEnabled) {
                    return false;
                }
                capture("ENTER");
                return true;
            }
        });
    }

    public void setCaptureListener(CaptureListener listener) {
        captureListener = listener;
    }

    public void setCaptureEnabled(boolean enabled) {
        captureEnabled = enabled;
        setFocusable(enabled);
        setFocusableInTouchMode(enabled);
        if (enabled) {
            requestFocus();
        }
    }

    public void showSoftKeyboard() {
        requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (captureEnabled) {
            // The field is always empty, so these keys would otherwise do nothing visible.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL:
                    capture("DEL");
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    capture("ENTER");
                    return true;
                case KeyEvent.KEYCODE_ESCAPE:
                    capture("ESC");
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void capture(String text) {
        if (captureListener != null) {
            captureListener.onCapture(text);
        }
    }
}
