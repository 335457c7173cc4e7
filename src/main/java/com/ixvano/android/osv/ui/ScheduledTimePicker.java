package com.ixvano.android.osv.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Class for time entry.
 * @access     public
 */
public class ScheduledTimePicker extends LinearLayout {

    /** Time type (AM/PM)		*/
    private static String[] DISPLAY_AM_PM_JP = {"午前", "午後"};
    /**
     * Index 0 is AM and 1 is PM, matching Calendar.AM and Calendar.PM, so picker values pass
     * straight to Calendar.AM_PM.
     */
    private static String[] DISPLAY_AM_PM_EN = {"AM", "PM"};
    /** Time (hour)				*/
    private static String[] DISPLAY_HOUR_JP = {" 0", " 1", " 2", " 3", " 4", " 5",
        " 6", " 7", " 8", " 9", "10", "11"};
    /**
     * The index equals the Calendar.HOUR value (0–11). The English labels show index 0 as 12, the
     * Japanese ones as 0. Each hour array needs 12 entries to cover the picker range.
     */
    private static String[] DISPLAY_HOUR_EN = {"12", " 1", " 2", " 3", " 4", " 5",
        " 6", " 7", " 8", " 9", "10", "11"};
    /** Time (minute, tens place)		*/
    private static String[] DISPLAY_MINUTE = {"00", "10", "20", "30", "40", "50"};
    /** Maximum time (am pm, hour)		*/
    private static final int HALF_DAY_TIME_MAX = 11;
    /** Maximum time (minute - tens place)		*/
    private static final int MINUTE_MAX = 5;

    /** Picker(AM/PM)		*/
    private NumberPicker mPickerAmPm;
    /** Picker(Hour)		*/
    private NumberPicker mPickerHour;
    /** Picker(Minute)		*/
    private NumberPicker mPickerMinute;
    /** Time (minute, ones place)		*/
    private int mMinuteLeastDigit;

    /**
     * Element acquisition and initial processing.
     *
     * @access     public
     * @param      context				Screen information
     */
    public ScheduledTimePicker(final Context context) {
        this(context, null);
    }

    /**
     * Element acquisition and initial processing.
     *
     * @access     public
     * @param      context				Screen information
     * @param      attrs				Attributes
     */
    public ScheduledTimePicker(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Element acquisition and initial processing.
     *
     * @access     public
     * @param      context				Screen information
     * @param      attrs				Attributes
     * @param      defStyleAttr				Theme for default style
     */
    public ScheduledTimePicker(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor ends in init, so the pickers exist before any setter or getter is
        // called.
        init(context);
    }

    /**
     * Target API(21) Definition.
     * <p>For API level 21 or higher, use the subsequent element acquisition and initial processing (constructor).
     *
     * @access     public
     * @param      context				Screen information
     * @param      attrs				Attributes
     * @param      defStyleAttr				Theme for default style
     * @param      defStyleRes				Resources to define styles
     */
    @TargetApi(21)
    public ScheduledTimePicker(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Control processing.
     * <p>Initialization, number display setting, and event setting.
     *
     * @access     private
     * @param      context				Screen information
     */
    private void init(final Context context) {
        LogMgr.debug("called.");
        // Inflate scheduled_time_picker into this layout
        View view = LayoutInflater.from(context).inflate(R.layout.scheduled_time_picker, this);

        // Picker acquisition
        mPickerAmPm = view.findViewById(R.id.picker_am_pm);
        mPickerHour = view.findViewById(R.id.picker_hour);
        mPickerMinute = view.findViewById(R.id.picker_minute);
        // am pm initial setting
        mPickerAmPm.setMaxValue(1);
        // Each displayed-values array set below must have at least max - min + 1 entries: 2, 12
        // and 6 here. Changing a range means changing its array too.
        mPickerAmPm.setMinValue(0);
        mPickerAmPm.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); // Input disabled
        //  Initial settings of time (hour)
        mPickerHour.setMaxValue(HALF_DAY_TIME_MAX);
        mPickerHour.setMinValue(0);
        mPickerHour.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); // Input disabled
        // Initial settings of time (minutes, tens place)
        mPickerMinute.setMaxValue(MINUTE_MAX);
        mPickerMinute.setMinValue(0);
        mPickerMinute.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); // Input disabled

        // getLocales() needs API 24. Only ja_JP and bare ja get Japanese labels; ja_US, for
        // example, falls to English.
        final Locale locale = getResources().getConfiguration().getLocales().get(0);
        if (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
            mPickerAmPm.setDisplayedValues(DISPLAY_AM_PM_JP);
            mPickerHour.setDisplayedValues(DISPLAY_HOUR_JP);
        } else {
            mPickerAmPm.setDisplayedValues(DISPLAY_AM_PM_EN);
            mPickerHour.setDisplayedValues(DISPLAY_HOUR_EN);
        }
        // Minutes display settings
        mPickerMinute.setDisplayedValues(DISPLAY_MINUTE);

        // Keep the am pm value on change
        mPickerAmPm.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker spinner, final int oldVal, final int newVal) {
                LogMgr.debug("newVal:" + newVal + " oldVal:" + oldVal);
                mPickerAmPm.setValue(newVal);
            }
        });

        // Linked to am pm for time (hours)
        mPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker spinner, final int oldVal, final int newVal) {
                LogMgr.debug("newVal:" + newVal + " oldVal:" + oldVal);
                // Scrolling across the 11/0 boundary changes the half of the day. From 11 PM,
                // stepping to 0 gives 12 AM; from 0 AM, stepping back to 11 gives 11 PM.
                if (oldVal == HALF_DAY_TIME_MAX && newVal == 0) {
                    mPickerAmPm.setValue(mPickerAmPm.getValue() == 1 ? 0 : 1);
                } else if (oldVal == 0 && newVal == HALF_DAY_TIME_MAX) {
                    mPickerAmPm.setValue(mPickerAmPm.getValue() == 1 ? 0 : 1);
                }
                mPickerHour.setValue(newVal);
            }
        });

        // Linked to time (minute) and time (hour)
        mPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker spinner, final int oldVal, final int newVal) {
                LogMgr.debug("newVal:" + newVal + " oldVal:" + oldVal);
                // :50 -> :00, carry into the hour
                if (oldVal == MINUTE_MAX && newVal == 0) {
                    // Hour 11 wraps to 0 and flips AM/PM, so 11:50 AM becomes 0:00 PM (shown as
                    // 12:00 PM in English). Otherwise only the hour goes up, e.g. 3:50 becomes
                    // 4:00.
                    int oldHour = mPickerHour.getValue();
                    int newHour = oldHour == HALF_DAY_TIME_MAX ? 0 : oldHour + 1;
                    if (oldHour == HALF_DAY_TIME_MAX || (oldHour == 0 && newHour == HALF_DAY_TIME_MAX)) {
                        // am pm value inversion
                        mPickerAmPm.setValue(mPickerAmPm.getValue() == 1 ? 0 : 1);
                    }
                    mPickerHour.setValue(newHour);
                    // :00 -> :50, borrow from the hour
                } else if (oldVal == 0 && newVal == MINUTE_MAX) {
                    // Hour 0 wraps to 11 and flips AM/PM, so 0:00 PM becomes 11:50 AM. Otherwise
                    // only the hour goes down, e.g. 4:00 becomes 3:50.
                    int oldHour = mPickerHour.getValue();
                    int newHour = oldHour == 0 ? HALF_DAY_TIME_MAX : oldHour - 1;
                    if ((oldHour == HALF_DAY_TIME_MAX && newHour == 0) || oldHour == 0) {
                        // am pm value inversion
                        mPickerAmPm.setValue(mPickerAmPm.getValue() == 1 ? 0 : 1);
                    }
                    mPickerHour.setValue(newHour);
                }
                // Only a single step across the 50/00 boundary touches the hour. The ones digit in
                // mMinuteLeastDigit is never changed by scrolling.
                mPickerMinute.setValue(newVal);
            }
        });

    }

    /**
     * Set time to picker.
     *
     * @access     public
     * @param      scheduledTime		Scheduled time [UNIX time(ms)]
     * @return     None
     */
    public void setScheduledTime(final long scheduledTime) {
        LogMgr.debug("called.[scheduledTime]", scheduledTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(scheduledTime);
        // Calendar.HOUR gives 0–11, so it fits the hour picker without conversion; noon and
        // midnight both read 0.
        int amPm = calendar.get(Calendar.AM_PM);
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        LogMgr.debug("[amPm, hour, minute]", amPm, hour, minute);

        mPickerAmPm.setValue(amPm);
        mPickerHour.setValue(hour);
        // The picker holds only tens of minutes. The ones digit is kept aside so getMinute returns
        // the exact minute: 14:37 gives PM, hour 2, tens 3, digit 7.
        mPickerMinute.setValue(minute / 10);
        mMinuteLeastDigit = minute % 10;
    }

    /**
     * Get picker (AM/PM).
     *
     * @access     public
     * @param      None
     * @return     am pm value
     */
    public int getAmPm() {
        LogMgr.debug("called.");
        return mPickerAmPm.getValue();
    }

    /**
     * Get picker (time).
     *
     * @access     public
     * @param      None
     * @return     Time value
     */
    public int getHour() {
        LogMgr.debug("called.");
        return mPickerHour.getValue();
    }

    /**
     * Get picker (minutes).
     *
     * @access     public
     * @param      None
     * @return     Minute value
     */
    public int getMinute() {
        LogMgr.debug("called.");
        // Recombines tens and ones, so tens 3 with digit 7 gives 37. Before setScheduledTime is
        // called, the digit is 0.
        return (mPickerMinute.getValue() * 10) + mMinuteLeastDigit;
    }
}
