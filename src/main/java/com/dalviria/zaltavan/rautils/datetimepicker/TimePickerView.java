package com.dalviria.zaltavan.rautils.datetimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Hour, minute and second pickers, side by side; the fields cache the last value set.
 */
public class TimePickerView extends LinearLayout {

    private int hour;

    private int minute;

    private int second;

    private NumberPicker mHourPicker = addPicker(23);

    private NumberPicker mMinutePicker = addPicker(59);

    private NumberPicker mSecondPicker = addPicker(59);

    public TimePickerView(Context context) {
        super(context);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Runs from the field initializers, after each constructor's super call. */
    private NumberPicker addPicker(int maxValue) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        addView(picker);
        return picker;
    }


    /**
     * Reads through to the picker when present, otherwise returns the cached hour, which starts at
     * 0.
     */
    public int getHour() {
        if (null != mHourPicker) {
            hour = mHourPicker.getValue();
        }
        return hour;
    }


    public int getMinute() {
        if (null != mMinutePicker) {
            minute = mMinutePicker.getValue();
        }
        return minute;
    }


    public int getSecond() {
        if (null != mSecondPicker) {
            second = mSecondPicker.getValue();
        }
        return second;
    }


    /**
     * Wraps values of 24 or more, so 25 becomes 1; negative values are passed on unchanged.
     */
    public void setHour(int hour) {
        if (hour>=24) {
            hour = hour % 24;
        }
        this.hour = hour;
        mHourPicker.setValue(hour);
    }


    /**
     * Wraps values of 60 or more, so 75 becomes 15.
     */
    public void setMinute(int minute) {
        if (minute >= 60) {
            minute = minute % 60;
        }
        this.minute = minute;
        mMinutePicker.setValue(minute);
    }


    /**
     * Wraps values of 60 or more, so 61 becomes 1.
     */
    public void setSecond(int second) {
        if (second >= 60) {
            second = second % 60;
        }
        this.second = second;
        mSecondPicker.setValue(second);
    }

}
