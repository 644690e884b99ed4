/*
 * Extends the holo light time picker dialog so minutes move in 30-minute steps, shown as a
 * two-entry spinner that reads 00 and 30. The constructor gives the base class a minute index
 * rather than minutes. onAttachedToWindow finds the inner picker and its minute spinner through
 * internal resource ids. onClick turns the index back into minutes for the listener. The neutral
 * button reports 0:00 to the same listener. onStop is left empty, so the listener fires only from
 * onClick.
 */
package com.bradedex.zzplay.ui.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CustomTimePickerDialog extends TimePickerDialog {
    public String title;
    private static final int MINUTE_INTERVAL = 30;
    private final TimePickerDialog.OnTimeSetListener callBack; // 按钮对应的事件
    // 时间挑选器
    private TimePicker timePicker;

    public CustomTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {

        // The minute is passed as an index, so 45 becomes 45 / 30 = 1, which the spinner shows as
        // 30.
        super(context, THEME_HOLO_LIGHT, callBack, hourOfDay, minute / MINUTE_INTERVAL, is24HourView);
        this.callBack = callBack;
        // TimePickerDialog的样式改成3.0的
        getContext();

        // Passing this as the listener routes all three buttons to the onClick override.
        setButton(BUTTON_POSITIVE, "设定提醒", this); // 按钮设置
        setButton(BUTTON_NEUTRAL, "关闭提醒", this);
        setButton(BUTTON_NEGATIVE, "取消", this);
    }

    /**
     * 当挂接到窗口上时 @Description
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If any reflective lookup fails, the exception is only printed. timePicker may then stay
        // null, and onClick ignores every button.
        try {
            Class<?> classForId = Class.forName("com.android.internal.R$id");
            Field field = classForId.getField("timePicker");
            this.timePicker = (TimePicker) findViewById(field.getInt(null));// 获取该TimePickerDialog的TimePicker,用于获取选择的时间
            field = classForId.getField("minute");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(field.getInt(null));
                mMinuteSpinner.setMinValue(0);// 设置最小值
                // The range 0..1 gives two positions, which must match the two labels built below.
                mMinuteSpinner.setMaxValue(1);// 设置最大值
                List<String> list = new ArrayList<>();
                for (int i = 0; i < 60; i += MINUTE_INTERVAL) {
                    // 建立分钟数组 ，每30分钟添加一数值
                    list.add(String.format("%02d", i));
                }
                mMinuteSpinner.setDisplayedValues(list.toArray(new String[0]));// 对NumberPicker设置值
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按钮绑定事件 默认赋值给button，与系统的NumberPicker的按钮不冲突
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callBack != null && timePicker != null) {
            switch (which) {
                case BUTTON_POSITIVE:// 确定时的回调,获取该事件中NumberPicker的值
                    // 为了避免获取不到值，先调用一次
                    timePicker.clearFocus();
                    // A spinner index of 1 reports 30 minutes, and an index of 0 reports 0.
                    callBack.onTimeSet(timePicker, timePicker.getCurrentHour(),  // 获取值时，获得的分钟值在（0,1）之间需要×(30)后才为时间的分钟值
                            timePicker.getCurrentMinute() * MINUTE_INTERVAL);
                    break;
                case BUTTON_NEUTRAL:    // 关闭按钮回调
                    callBack.onTimeSet(timePicker,      // 给外部处理
                            0,
                            0);
                    break;
                case BUTTON_NEGATIVE:   // 取消则不操作
                default:
                    break;
            }
        }
    }

    @Override
    protected void onStop() {    // 覆写 使其点击关闭提示时 并不会回调TimePickerDialog.OnTimeSetListener.onTimeSet 需要在按钮中自行处理
    }

    /**
     * 当值改变时的回调 @Description 如果有设置标题
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        // This puts the custom title back after each time change, but only when a non-empty title
        // has been set.
        if (title != null && title.length() > 0) {
            setTitle(title);
        }
    }
}
