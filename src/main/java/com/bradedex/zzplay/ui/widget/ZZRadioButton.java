/*
 * Lets a radio button be unchecked by tapping it again: toggle flips the state, and when that
 * leaves it unchecked inside a RadioGroup, the group's selection is cleared too.
 */
package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ZZRadioButton extends RadioButton {
    public ZZRadioButton(Context context) {
        super(context);
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
        // isChecked is read after setChecked, so this branch runs only when the button was checked
        // before the toggle.
        if (!isChecked()) {
            if (getParent() instanceof RadioGroup) {
                ((RadioGroup)getParent()).clearCheck();
            }
        }
    }

    public ZZRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZZRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ZZRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
