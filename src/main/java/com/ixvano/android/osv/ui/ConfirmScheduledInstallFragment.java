package com.ixvano.android.osv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.TimeHelper;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.setting.SettingsActivity;

import java.util.Calendar;

/**
 * S11 Confirm Scheduled Install
 */
public class ConfirmScheduledInstallFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {
    /**
     * Option menu
     */
    private Menu mOptionMenu = null;

    /**
     * Flag for whether event is already sent
     */
    private boolean mIsEventSent = false;

    /**
     * Set Install Time
     * @param installTime Install time
     * @return This fragment
     */
    public final ConfirmScheduledInstallFragment setInstallTime(long installTime) {
        // The argument holds the value after TimeHelper.timeConverter, and onCreateView displays
        // it unchanged.
        LogMgr.debug("called.", installTime);
        Bundle args = new Bundle();
        // Get Install Scheduled time
        TimeHelper timeHelper = new TimeHelper();
        long editInstallTime = timeHelper.timeConverter(installTime);
        args.putLong("install_time", editInstallTime);
        setArguments(args);
        return this;
    }

    /**
     * Create Fragment
     * @param savedInstanceState Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogMgr.debug("called.");
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the settings menu item is not
        // shown.
        setHasOptionsMenu(true);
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
        LogMgr.debug("S11 called.");
        View v = inflater.inflate(R.layout.scheduled_install_setting, container, false);

        Bundle args = getArguments();
        long installTime = args.getLong("install_time");
        LogMgr.debug("install_time:", installTime);
        //
        // Display the scheduled install time
        //
        TextView textViewInstallTime = v.findViewById(R.id.ConfirmText_date);
        // The time is shown in the device's default time zone, formatted with the
        // R.string.date_format pattern.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(installTime);
        String installTimeString = (DateFormat.format(getString(R.string.date_format), calendar)).toString();
        textViewInstallTime.setText(installTimeString);

        Button okButton = v.findViewById(R.id.S11_ButtonOK);
        okButton.setOnClickListener(this);

        Button changeTimeButton = v.findViewById(R.id.S11_ScheduleChangeButton);
        changeTimeButton.setOnClickListener(this);

        return v;
    }

    /**
     * Click eventhandler
     * @param v View
     */
    @Override
    public final void onClick(View v) {
        // One-shot guard shared by both buttons and the back key, so a double tap cannot raise two
        // events.
        if (mIsEventSent) {
            return;
        }
        mIsEventSent = true;
        /* processing in EventManager */
        EventManager.getInstance().onClick(v);
    }

    /**
     * Callback method to change menu
     *
     * @param menu     Menu.
     * @param inflater MenuInflater.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogMgr.debug("called.");
        inflater.inflate(R.menu.option_auto_update_setting_menu, menu);
    }

    /**
     * Callback method when each change menu item is selected
     *
     * @param item The menu item that was selected.
     * @return True if the item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu closes itself on selection, so the reference is dropped and onPause does not
        // close it again.
        mOptionMenu = null;
        int id = item.getItemId();
        if (id != R.id.auto_update_settings) {
            return super.onOptionsItemSelected(item);
        }
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * If you are trying to use Options menu, prepare menu data at this timing
     * @param menu Menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is kept so that onPause can close it if it is still open.
        mOptionMenu = menu;
        super.onPrepareOptionsMenu(menu);
    }
		
    /**
     * Callback that is called when paused
     */
    @Override
    public void onPause() {
        /** Close the menu */
        LogMgr.debug("called.", mOptionMenu);
        // Closes an open options menu so it does not stay over the screen when the fragment is
        // paused.
        if (mOptionMenu != null) {
            mOptionMenu.close();
            mOptionMenu = null;
        }
        super.onPause();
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
        // Back release is handled exactly like a tap on OK by passing the OK button view to
        // EventManager. getView() must be non-null here, so this only works while the view exists.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mIsEventSent) {
                return true;
            } else {
                mIsEventSent = true;
                Button okButton = getView().findViewById(R.id.S11_ButtonOK);
                // Event generation
                EventManager.getInstance().onClick(okButton);
            }
            return true; // end processing
        }
        return false;
    }
}
