/*
 * Shows a reboot-waiting screen where one event reaches EventManager, sent either by the OK button
 * or by a 10-second timer started when the view is built. Both paths first check for a voice call:
 * during a call the button does nothing, while the timer relaunches the app on screen S64. The
 * timer runs as an AsyncTask on the thread pool and is cancelled when the view is destroyed.
 * Resume and pause are reported to the host through the base class.
 */
package com.ixvano.android.osv.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;

/**
 * The type S64 fragment.
 */
public class RebootWaitingFragment extends HomeKeyEnableBaseFragment implements View.OnKeyListener {
    private Button mOkButton = null;
    /**
     * Shared by the button and the timer, so whichever fires first sends the only event; it is
     * never reset.
     */
    private boolean mIsEventSent = false;
    /**
     * Timer delay in milliseconds: 10000 ms is 10 seconds.
     */
    private static final long WAITING_TIME = 10000;
    private TimerTask mTask;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogMgr.debug("S64 called.");
        final View v = inflater.inflate(R.layout.reboot_waiting, container, false);
        mOkButton = v.findViewById(R.id.S64_ButtonReboot);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                buttonClick();
            }
        });

        // A new task starts each time the view is built, and onDestroyView cancels it, so each
        // view has at most one running timer.
        startTimer();
        return v;
    }

    private void buttonClick() {
        // During a call the tap is ignored without setting mIsEventSent, so the user can tap again
        // once the call ends.
        if (DmcController.getInstance().getUtils().isInCall()) {
            LogMgr.logic("D27", "Voice call in progress ?", "Yes");
            return;
        }
        LogMgr.logic("D27", "Voice call in progress ?", "No");
        if (mIsEventSent) {
            return;
        }
        mIsEventSent = true;
        EventManager.getInstance().onClick(mOkButton);
    }

    @Override
    public void onResume() {
        LogMgr.debug("called.");
        super.onResume();
        notifyResume();
    }

    @Override
    public void onPause() {
        LogMgr.debug("called.");
        super.onPause();
        notifyPause();
    }

    @Override
    public void onStop() {
        LogMgr.debug("called.");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LogMgr.debug("called.");
        super.onDestroyView();
        stopTimer();
    }

    private void startTimer() {
        LogMgr.debug("called.");
        mTask = new TimerTask();
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void stopTimer() {
        LogMgr.debug("called.");
        // cancel(true) also interrupts the background sleep, and a cancelled task does not go on
        // to send the timer event.
        mTask.cancel(true);
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent keyEvent) {
        LogMgr.debug("called.", keyEvent);
        final int actionCode = keyEvent.getKeyCode();
        // Consumes both down and up events of the back key; other keys pass on.
        return actionCode == KeyEvent.KEYCODE_BACK;
    }

    private class TimerTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            LogMgr.debug("called.");
            // Sleeping on a pool thread keeps the UI thread free; onPostExecute then runs back on
            // the UI thread.
            SystemClock.sleep(WAITING_TIME);
            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            LogMgr.debug("called.");
            LogMgr.debug("Task is Cancelled? " + isCancelled());
            if (isCancelled()) {
                return;
            }
            // During a call no timer event is sent. Instead the foreground activity record is
            // deleted and the app is launched again with S64 as the screen to display, and
            // mIsEventSent is left unchanged.
            if (DmcController.getInstance().getUtils().isInCall()) {
                LogMgr.logic("D27", "Voice call in progress ?", "Yes");
                EventManager.getInstance().deleteForegroundActivity();
                Bundle bundle = new Bundle();
                bundle.putSerializable("display_screen_main_activity", UIManager.ID.S64);
                EventManager.getInstance().eventHandler("app_launch", bundle);
                return;
            }
            LogMgr.logic("D27", "Voice call in progress ?", "No");
            if (mIsEventSent) {
                return;
            }
            mIsEventSent = true;
            // Sends timer event 108, but only if the button has not already sent its event.
            EventManager.getInstance().timerEventHandler(108);
        }
    }

}
