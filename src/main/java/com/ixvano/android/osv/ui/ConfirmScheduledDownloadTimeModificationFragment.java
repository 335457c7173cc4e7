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
 * Fragment for S61 Confirm Scheduled Download Time Modification
 */
public class ConfirmScheduledDownloadTimeModificationFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {
    /**
     * Scheduled time picker control of Download schedule change screen
     */
    private ScheduledTimePicker mScheduledDownloadTimePicker;

    /**
     * Flag for whether event is already sent
     */
    private boolean mIsEventSent = false;

    /**
     * Set Download time
     * @param downloadTime Download time
     * @return This fragment
     */
    public final ConfirmScheduledDownloadTimeModificationFragment setDownloadTime(long downloadTime) {
        // Must be called before the view is created, because onCreateView reads "download_time"
        // from these arguments. Keeping the value in the arguments lets it survive re-creation of
        // the fragment.
        LogMgr.debug("called.", downloadTime);
        Bundle args = new Bundle();
        args.putLong("download_time", downloadTime);
        setArguments(args);
        return this;
    }

    /**
     * Create screen contents
     * @param inflater LayoutInflater.
     * @param container ViewGroup.
     * @param savedInstanceState Bundle.
     * @return View.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogMgr.debug("S61 called.");
        View v = inflater.inflate(R.layout.scheduled_download_time_modification, container, false);

        Bundle args = getArguments();
        long downloadTime = args.getLong("download_time");

        mScheduledDownloadTimePicker = v.findViewById(R.id.scheduledDownloadTimePicker);
        mScheduledDownloadTimePicker.setScheduledTime(downloadTime);

        Button changeTimeButton = v.findViewById(R.id.S61_ButtonOK);
        changeTimeButton.setOnClickListener(this);

        Button cancelButton = v.findViewById(R.id.S61_ButtonCancel);
        cancelButton.setOnClickListener(this);

        return v;
    }

    /**
     * Click eventhandler
     * @param v View
     */
    @Override
    public final void onClick(View v) {
        LogMgr.debug("called.", v.getId());
        // One-shot guard shared by OK, Cancel and the back key. Only the first of these raises an
        // event, and the flag is never reset here.
        if (mIsEventSent) {
            return;
        }
        mIsEventSent = true;

        // Event generation
        Bundle bundle = new Bundle();
        if (v.getId() == R.id.S61_ButtonOK) {
            int valAmPm = mScheduledDownloadTimePicker.getAmPm();
            int valHour = mScheduledDownloadTimePicker.getHour();
            int valMinute = mScheduledDownloadTimePicker.getMinute();

            // Starts from the current date and time. Only AM_PM, HOUR (0-11) and MINUTE are
            // overwritten, so seconds and milliseconds keep their current values.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.AM_PM, valAmPm);
            calendar.set(Calendar.HOUR, valHour);
            calendar.set(Calendar.MINUTE, valMinute);

            Calendar calendarNow = Calendar.getInstance();
            // A time already past today is moved to the same time tomorrow. For example, at 15:00
            // a picked 1:30 PM becomes 13:30 tomorrow, while 4:00 PM stays today.
            if (calendar.before(calendarNow)) {
                LogMgr.debug("calendar.Add");
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            // If the time equals the saved one, the bundle stays empty. Cancel also always sends
            // an empty bundle.
            long editDownloadTime = calendar.getTimeInMillis();
            if (editDownloadTime != (Settings.getInstance().getDownloadTime())) {
                // Pass the changed download time only when it differs from the saved one
                bundle.putLong("download_time", editDownloadTime);
            }
        }
        /* processing in EventManager */
        EventManager.getInstance().onClick(v, bundle);
    }

    /**
     * Callback method called when a button operation is detected.
     * @param view View.
     * @param keyCode Key Code.
     * @param keyEvent Key Event.
     * @return The processing result of key event.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        LogMgr.debug("called.", keyEvent);
        // Only the key release acts; the press returns false. Back returns to S9 with the saved
        // download time, not the picker value.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mIsEventSent) {
                return true;
            } else {
                mIsEventSent = true;
                // Event generation
                Bundle bundle = new Bundle();
                bundle.putLong("download_time", Settings.getInstance().getDownloadTime());
                EventManager.getInstance().showScreenOrNotification(UIManager.ID.S9, bundle);
            }
            return true; // end processing
        }
        return false;
    }
}
