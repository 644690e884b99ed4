/*
 * Shows a dialog with two NumberPickers, one for the play-words wait interval and one for the
 * repeat count, each limited to 1–5 and labelled with a unit suffix. onCreateDialog inflates the
 * layout and clears pickersInitialized. onResume sets up the pickers only on the first resume
 * after that, recolors their selection dividers on every resume, and wires the buttons. The start
 * button saves both values to AppPreferences, passes them to the listener if one is set, and
 * dismisses the dialog.
 */
package com.bradedex.zzplay.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.bradedex.zzplay.R;
import com.bradedex.player.tool.AppPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PlayWordsSettingsDialog extends AppCompatDialogFragment {

    public static final String KEY_WAIT_INTERVAL = "WaitInterval";
    public static final String KEY_REPEAT_TIMES = "RepeatTimes";

    private OnSettingsConfirmListener confirmListener;

    /**
     * Without this flag, every later resume would reset both pickers to the saved preferences and
     * lose a selection the user has scrolled to but not confirmed.
     */
    private boolean pickersInitialized;

    /**
     * 修改 NumberPicker 分割线的颜色
     */
    private void tintSelectionDivider(NumberPicker mNumberPicker) {
        // Reflection on NumberPicker's private divider drawable: if the field is absent the loop
        // ends with no change, and a failed set is only printed.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(mNumberPicker, new ColorDrawable(getResources().getColor(R.color.play_words_green)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void setupNumberPicker(NumberPicker picker, String unit, String prefKey) {
        // The displayed labels are generated from the same bounds, giving MAX - MIN + 1 = 5
        // entries such as "1s" to "5s". NumberPicker requires at least that many displayed values
        // for the range.
        final int MIN = 1;
        final int MAX = 5;

        picker.setMinValue(MIN);
        picker.setMaxValue(MAX);

        // 设置自定义文本
        final List<String> values = new ArrayList<>();
        for (int i = MIN; i <= MAX; i++) {
            values.add(String.format("%d%s", i, unit));
        }
        picker.setDisplayedValues(values.toArray(new String[] {}));

        // 不循环滚动
        picker.setWrapSelectorWheel(false);

        // 禁止编辑
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // 初始化当前值
        int defVal = 3;
        // A saved value is used only if it is positive; zero, a negative value or an unknown key
        // falls back to 3.
        if (KEY_WAIT_INTERVAL.equals(prefKey)) {
            int interval = AppPreferences.getPlayWordsInterval();
            defVal = (interval > 0) ? interval : defVal;
        } else if (KEY_REPEAT_TIMES.equals(prefKey)) {
            int repeat = AppPreferences.getPlayWordsRepeat();
            defVal = (repeat > 0) ? repeat : defVal;
        }
        // Wrapping is disabled before this call, so an out-of-range saved value is clamped to the
        // bounds, e.g. 7 shows as 5.
        picker.setValue(defVal);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pickers are looked up on the dialog because the layout was attached through the
        // builder in onCreateDialog.
        NumberPicker intervalPicker = getDialog().findViewById(R.id.np_playwords_settings_interval);
        if (!pickersInitialized) {
            setupNumberPicker(intervalPicker, "s", KEY_WAIT_INTERVAL);
        }
        tintSelectionDivider(intervalPicker);

        NumberPicker repeatPicker = getDialog().findViewById(R.id.np_playwords_settings_repeat);
        if (!pickersInitialized) {
            setupNumberPicker(repeatPicker, "次", KEY_REPEAT_TIMES);
        }
        pickersInitialized = true;
        tintSelectionDivider(repeatPicker);

        Button startButton = getDialog().findViewById(R.id.btn_playwords_settings_start);
        // Listeners are reassigned on every resume, replacing the previous ones; the pickers are
        // captured from this resume.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preferences are written before the listener runs, so the listener receives the
                // same values that were saved.
                AppPreferences.setPlayWordsSettings(intervalPicker.getValue(), repeatPicker.getValue());
                if (confirmListener != null) {
                    confirmListener.onConfirm(intervalPicker.getValue(), repeatPicker.getValue());
                }

                dismiss();
            }
        });

        Button cancelButton = getDialog().findViewById(R.id.btn_playwords_settings_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * May stay null; the start button then only saves and dismisses.
     */
    public void setOnConfirmListener(OnSettingsConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_playwords_settings, null);
        // Each newly created dialog has fresh views, so the next onResume must set up the pickers
        // again.
        pickersInitialized = false;

        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Receives the picker values as chosen, each in the range 1–5.
     */
    public interface OnSettingsConfirmListener {
        void onConfirm(int interval, int repeat);
    }
}
