package com.ixvano.android.osv.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.setting.Settings;

import java.util.Calendar;

/**
 * Class for modify installation start time specification screen (S12).
 * @access     public
 */
public class ScheduledInstallTimeModificationFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {

    /** Multiple pressure prevention flag		*/
    private boolean mIsEventSent = false;

    /** Time picker					*/
    private ScheduledTimePicker mScheduledInstallTimePicker;

    /**
     * Set the install start time in the fragment arguments.
     *
     * @access     public
     * @param      installTime       Software installation start time [UNIX time(ms)]
     * @return     ScheduledInstallTimeModificationFragment(ScheduledInstallTimeModificationFragment instance)
     */
    public final ScheduledInstallTimeModificationFragment setInstallTime(final long installTime) {
        // Stores the time under "install_time"; onCreateView reads it back, so this must be called
        // before the fragment is shown.
        LogMgr.debug("called.", installTime);
        Bundle bundle = new Bundle();
        bundle.putLong("install_time", installTime);
        setArguments(bundle);
        return this;
    }

    /**
     * Create the view.
     *
     * @access     public
     * @param      inflater				LayoutInflate instance
     * @param      container				ViewGroup Instance
     * @param      savedInstanceState		Bundle instance
     * @return     Custom View Instance
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        LogMgr.debug("S12 called.");

        View view = inflater.inflate(R.layout.scheduled_install_time_modification, container, false);
        // Requires the arguments set by setDownloadTime. The stored time only seeds the picker;
        // the result is taken from the picker on OK.
        long installTime = getArguments().getLong("install_time");

        // time picker
        mScheduledInstallTimePicker = view.findViewById(R.id.scheduledInstallTimePicker);
        mScheduledInstallTimePicker.setScheduledTime(installTime);
        // OK button
        Button changeTimeButton = view.findViewById(R.id.S12_ButtonOK);
        changeTimeButton.setOnClickListener(this);
        // Cancel button
        Button cancelButton = view.findViewById(R.id.S12_ButtonCancel);
        cancelButton.setOnClickListener(this);

        return view;
    }

    /**
     * Button Click event processor.
     * <p>Generates a custom event according to the pressed button.
     *
     * @access     public
     * @param      v					View instance
     */
    @Override
    public final void onClick(final View v) {
        LogMgr.debug("called.", v.getId());
        // The flag is set on the first click or Back key and is never cleared in this class, so
        // later events for this instance are dropped.
        if (mIsEventSent) {
            return;
        }
        mIsEventSent = true;
        Bundle bundle = new Bundle();

        if (v.getId() == R.id.S12_ButtonOK) {
            int valAmPm = mScheduledInstallTimePicker.getAmPm();
            int valHour = mScheduledInstallTimePicker.getHour();
            int valMinute = mScheduledInstallTimePicker.getMinute();
            Calendar calendar = Calendar.getInstance();
            // Calendar.HOUR is the 12-hour field (0–11) paired with AM_PM, so picker values go in
            // unchanged: PM(1), hour 3, minute 25 gives 15:25 today. Seconds and milliseconds keep
            // their current values.
            calendar.set(Calendar.AM_PM, valAmPm);
            calendar.set(Calendar.HOUR, valHour);
            calendar.set(Calendar.MINUTE, valMinute);

            Calendar calendarNow = Calendar.getInstance();
            // A time already passed today moves to tomorrow. At 23:30, choosing 1:00 AM gives 1:00
            // AM the next day, so the result is not earlier than now.
            if (calendar.before(calendarNow)) { // Time passed
                LogMgr.debug("calendar.Add");
                calendar.add(Calendar.DAY_OF_YEAR, 1); // Add 1 day
            }
            long editInstallTime = calendar.getTimeInMillis();
            // Compare with settings
            long storedInstallTime = Settings.getInstance().getInstallStartTime();
            // Only a changed time goes into the bundle. An unchanged time reaches EventManager
            // with an empty bundle, the same as Cancel.
            if (editInstallTime != storedInstallTime) {
                // When both are different, set the time to the bundle as a value
                bundle.putLong("install_time", editInstallTime);
            }
        }

        EventManager.getInstance().onClick(v, bundle);
    }

    /**
     * Hard key event processor.
     *
     * @access     public
     * @param      view					View instance
     * @param      keyCode				Keycode
     * @param      keyEvent				KeyEvent instance
     * @return     boolean(True: Event processed/False: Event not processed)
     */
    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        LogMgr.debug("called.", keyEvent);
        boolean ret = false;

        // Only the release of Back is handled. Other keys, and the press itself, return false so
        // default handling continues.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mIsEventSent) {
                return true;
            }
            mIsEventSent = true;

            Bundle bundle = new Bundle();
            // Returns to S11 with the stored start time, so any picker edits are discarded.
            bundle.putLong("install_time", Settings.getInstance().getInstallStartTime());
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S11, bundle);
            // Consume the event
            ret = true;
        }
        return ret;
    }
}
