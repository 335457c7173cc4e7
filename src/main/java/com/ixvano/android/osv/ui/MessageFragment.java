/*
 * Shows an error screen. setMessage stores the message resource id and the options-menu flag in
 * the arguments, which onCreate and onCreateView read back. The single OK button forwards its
 * first click to EventManager. The optional menu opens the settings screen, and an open menu is
 * closed on pause. When the screen id given through setId is S24, the stored error reason is reset
 * to -1 as the view is destroyed.
 */
package com.ixvano.android.osv.ui;

import android.content.Intent;
import android.os.Bundle;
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
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.setting.SettingsActivity;

/**
 * The type Message fragment.
 */
public class MessageFragment extends Fragment {
    private Menu mOptionMenu = null;
    /**
     * Set by setId and kept only in memory, not in the arguments, so it is null on an instance the
     * framework recreates unless setId is called again.
     */
    private UIManager.ID mScreenId = null;
    /**
     * Set by the first OK tap and never cleared, so only one event is sent per instance.
     */
    private boolean mIsEventSent = false;

    /**
     * Sets message.
     *
     * @param msgId          the message string resource id
     * @param menuVisibility the menu visibility
     * @return this fragment
     */
    public MessageFragment setMessage(final int msgId, final boolean menuVisibility) {
        // Replaces any earlier arguments, so this must be called before the fragment is attached;
        // onCreate reads the arguments without a null check.
        Bundle args = new Bundle();
        args.putInt("msgId", msgId);
        args.putBoolean("menuVisibility", menuVisibility);
        setArguments(args);
        return this;
    }

    /**
     * Sets id.
     *
     * @param screenId the screen id
     */
    public void setId(UIManager.ID screenId) {
        mScreenId = screenId;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogMgr.debug("called.");
        super.onCreate(savedInstanceState);
        final boolean menuVisibility = getArguments().getBoolean("menuVisibility", false);
        setHasOptionsMenu(menuVisibility);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogMgr.debug("called.");
        final View v = inflater.inflate(R.layout.error_handler, container, false);

        // The stored value must be a valid string resource; a missing key reads as 0, and
        // getString then throws.
        final int msgId = getArguments().getInt("msgId");

        final TextView textView = v.findViewById(R.id.textViewDesc);
        textView.setText(getString(msgId));

        final Button okButton = v.findViewById(R.id.ErrorScreen_ButtonOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mIsEventSent) {
                    return;
                }
                mIsEventSent = true;
                EventManager.getInstance().onClick(v);
            }
        });
        return v;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        LogMgr.debug("called.");
        inflater.inflate(R.menu.option_auto_update_setting_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        mOptionMenu = menu;
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        LogMgr.debug("called.", item);
        // The menu closes itself on selection, so the reference is dropped and onPause skips
        // closing it.
        mOptionMenu = null;
        if (item.getItemId() != R.id.auto_update_settings) {
            return super.onOptionsItemSelected(item);
        }
        final Intent intent = new Intent(getActivity(), SettingsActivity.class);
        // Started with request code 1000, so the result is delivered back to this fragment's
        // onActivityResult.
        startActivityForResult(intent, 1000);
        return true;
    }

    @Override
    public void onPause() {
        LogMgr.debug("called.", mOptionMenu);
        if (mOptionMenu != null) {
            mOptionMenu.close();
            mOptionMenu = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        LogMgr.debug("called.");
        super.onDestroyView();
        // Only the S24 screen clears the reason. -1 is the value that the download and install
        // lookups in MessageFactory treat as no reason.
        if (mScreenId == UIManager.ID.S24) {
            Settings.getInstance().setErrorReason(-1);
        }
    }
}
