/*
 * Shows download progress with a cancel button. The host pushes progress through
 * updateProgressBarScreen. The cancel click goes to EventManager once, and the back key is
 * swallowed so the screen cannot be left that way.
 */
package com.ixvano.android.osv.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;

/**
 * The type S5 fragment.
 */
public class DownloadProgressFragment extends Fragment implements View.OnKeyListener {
    private ProgressBar mProgressBar;
    private boolean mIsEventSent = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogMgr.debug("S5 called.");
        final View v = inflater.inflate(R.layout.progress_bar, container, false);
        // Kept as a field so later progress updates can reach the bar after the view is built.
        mProgressBar = v.findViewById(R.id.ProgressBar01);

        final Button cancelButton = v.findViewById(R.id.S5_CancelButton);
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // The button takes half the display width: a display 1080 pixels wide gives a 540-pixel
        // button.
        cancelButton.setWidth(point.x / 2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mIsEventSent) {
                    return;
                }
                // Set on the first click and never cleared, so repeated taps send only one cancel
                // event.
                mIsEventSent = true;
                EventManager.getInstance().onClick(v);
            }
        });
        return v;
    }

    /**
     * Update progress bar screen.
     *
     * @param value the value
     */
    public void updateProgressBarScreen(final int value) {
        // Before onCreateView, mProgressBar is null and updates are dropped, not queued.
        if (mProgressBar == null) {
            LogMgr.debug("Not ready.");
            return;
        }
        // The value goes straight to the bar, which clamps it to its own range.
        mProgressBar.setProgress(value);
    }


    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent keyEvent) {
        LogMgr.debug("called.", keyEvent);
        final int actionCode = keyEvent.getKeyCode();
        // Consumes both down and up events of the back key and passes all other keys on.
        return actionCode == KeyEvent.KEYCODE_BACK;
    }
}
