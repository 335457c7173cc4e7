package com.ixvano.android.osv.ui;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.TimeHelper;
import com.ixvano.android.osv.controller.EventManager;

import java.util.Calendar;

/**
 * Process of S9_Scheduled download screen.
 * <ul>
 * <li>• Generate a view for request of request start date and time and success notification screen.</li>
 * </ul>
 */
public class ConfirmScheduledDownloadFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {

    /** Event execution prohibition flag. */
    private boolean mIsEventSent = false;

    /**
     * Request for the update period of the screen. Save arguments.
     * @param time download start time(long type)
     * @return return this fragment
     */
    public final ConfirmScheduledDownloadFragment setDownloadTime(final long time) {
        LogMgr.debug("called.", time);
        Bundle args = new Bundle();
        TimeHelper timeHelper = new TimeHelper();
        // The stored value is the result of timeConverter, not the raw time. onCreateView reads it
        // as epoch milliseconds.
        long editTime = timeHelper.timeConverter(time);
        args.putLong("download_time", editTime);
        this.setArguments(args);
        return this;
    }

    /**
     * Generate Fragment view on Activity.
     * <ul>
     * <li>• Get the date and time from the argument.</li>
     * <li>• Set the date and time set in the argument to the date/time display area on the screen.</li>
     * </ul>
     * @param inflater Objects for generating View.
     * @param container ParentView that inserts generated Vew.
     * @param savedInstanceState Save data.
     * @return View
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        LogMgr.debug("S9 called.");
        // Get the constructed object.
        View view = inflater.inflate(R.layout.confirm_scheduled_download, container, false);

        Bundle args = this.getArguments();
        // Requires arguments from setDownloadTime. If the key is missing, the value is 0.
        long time = args.getLong("download_time");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        String format = this.getString(R.string.date_format);
        // Formatted with the R.string.date_format pattern in the default time zone used by
        // Calendar.getInstance.
        CharSequence editTime = DateFormat.format(format, calendar);

        // Set the download date on screen.
        TextView confirmText = view.findViewById(R.id.ConfirmText_date);
        confirmText.setText(editTime.toString());
        Button okBtn = view.findViewById(R.id.S9_ConfirmButton);
        okBtn.setOnClickListener(this);

        Button changeBtn = view.findViewById(R.id.S9_ScheduleChangeButton);
        changeBtn.setOnClickListener(this);
        return view;
    }

    /**
     * Event processing when button is tapped.
     * <ul>
     * <li>• Check event generation prohibition.</li>
     * <li>• Notify the event.</li>
     * </ul>
     * @param v View on which event occurred.
     */
    @Override
    public final void onClick(final View v) {
        // Ignore processing if event is fired.
        if (mIsEventSent) {
            // Only the first OK, change or Back action on this instance sends an event.
            return;
        }
        mIsEventSent = true;
        EventManager.getInstance().onClick(v);
    }

    /**
     * Button's event when the Back button is pressed.
     * @param view Button that fired the event.
     * @param keyCode Key code.
     * @param event Key Event object.
     * @return boolean true=processed, false=not processed.
     */
    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {

        LogMgr.debug("called.", event);

        // Back button
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Take the same action as pushing the OK button.
            if (mIsEventSent) {
                return true;
            }
            mIsEventSent = true;
            // The OK button is passed, so Back is handled exactly like tapping OK.
            Button okButton = getView().findViewById(R.id.S9_ConfirmButton);
            EventManager.getInstance().onClick(okButton);

            // Determined to have been processed.
            return true;
        }

        // Not processed
        return false;
    }

}
