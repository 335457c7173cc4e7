package com.ixvano.android.osv.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;

/**
 * Fragment for S16 Confirm Update At Time Come
 */
public class ConfirmUpdateAtTimeComeFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {
    /**
     * Waiting time
     */
    private static final long WAITING_TIME = 10000;
    /**
     * Variable for asynchronous task
     */
    private TimerTask mTask;

    /** Flag for whether event is already sent */
    private boolean mIsEventSent = false;

    /**
     * Set Update Duration Time
     * @param updateDurationTime Update Duration time
     * @return This fragment
     */
    public ConfirmUpdateAtTimeComeFragment setUpdateTime(String updateDurationTime) {
        // The raw string is stored. onCreateView parses it and decides how it is displayed.
        Bundle args = new Bundle();
        args.putString("update_duration_time", updateDurationTime);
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
        LogMgr.debug("S16 called.");
        View v = inflater.inflate(R.layout.confirm_update_at_time_come, container, false);

        Bundle args = getArguments();
        String updateDurationTime = args.getString("update_duration_time");
        // "0" and any value that is not an integer, including null, are shown as "-". For example,
        // "15" shows as 15, and "0" or "abc" show "-".
        try {
            if (Integer.parseInt(updateDurationTime) == 0) {
                updateDurationTime = "-";
            }
        } catch(NumberFormatException e) {
            LogMgr.warn("", e);
            updateDurationTime = "-";
        }
        TextView timeText = v.findViewById(R.id.TimeText);
        timeText.setText(getString(R.string.confirm_update_at_time_come_time, updateDurationTime));

        Button okButton = v.findViewById(R.id.S16_ButtonOK);
        okButton.setOnClickListener(this);

        Button cancelButton = v.findViewById(R.id.S16_ButtonCancel);
        cancelButton.setOnClickListener(this);

        // A new timer starts with every view creation, and onDestroyView cancels it.
        startTimer();

        return v;
    }

    /**
     * Click eventhandler
     * @param v View
     */
    @Override
    public final void onClick(View v) {
        if (mIsEventSent) {
            return;
        }
        mIsEventSent = true;
        /* processing in EventManager */
        EventManager.getInstance().onClick(v);
    }

    /**
     * Callback invoked when the Fragment's view is being destroyed.
     */
    @Override
    public void onDestroyView() {
        LogMgr.debug("called.");
        super.onDestroyView();
        stopTimer();
    }

    private void startTimer() {
        LogMgr.debug("called.");
        mTask = new TimerTask();
        // The thread pool executor runs the ten-second sleep in parallel instead of queuing it
        // behind other AsyncTasks on the default serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void stopTimer() {
        LogMgr.debug("called.");
        // SystemClock.sleep ignores interrupts, so the sleep still runs to the end. Because the
        // task is cancelled, onPostExecute is skipped.
        mTask.cancel(true);
    }

    /**
     * Waits for the waiting time and then raises the timer event unless the user has already acted
     */
    private class TimerTask extends AsyncTask<Void, Void, Void> {
        /**
         * Asynchronous process
         * @param params TimerTask Parameter
         * @return Processing result
         */
        @Override
        protected Void doInBackground(Void... params) {
            LogMgr.debug("called.");
            // Sleep for the specified time
            SystemClock.sleep(WAITING_TIME);
            return null;
        }

        /**
         * This method is called when the background processing is finished
         * @param voids Processing result
         */
        @Override
        protected void onPostExecute(Void voids) {
            LogMgr.debug("called.");
            // Runs on the main thread like the click and key handlers, so the shared flag needs no
            // locking. If the user acted within WAITING_TIME, the timer event is dropped.
            if (mIsEventSent) {
                return;
            }
            mIsEventSent = true;
            EventManager.getInstance().timerEventHandler(107);
        }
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
        // Back release is handled exactly like a tap on Cancel. getView() must be non-null here.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mIsEventSent) {
                return true;
            } else {
                mIsEventSent = true;
                Button cancelButton = getView().findViewById(R.id.S16_ButtonCancel);
                // Event generation
                EventManager.getInstance().onClick(cancelButton);
            }
            return true; // end processing
        }
        return false;
    }
}
