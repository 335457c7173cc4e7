/*
 * Shows a configurable screen. A caller picks the layout, the clickable buttons, the focused
 * button and whether the auto-update options menu appears, and all of these are stored in the
 * fragment arguments before the fragment is attached. At creation the arguments are read back to
 * inflate the layout, wire each listed button to this fragment and focus the default one. A button
 * click is forwarded to EventManager at most once per instance. For the installing layout the
 * fragment also reports its creation and swallows the back key.
 */
package com.ixvano.android.osv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.setting.SettingsActivity;

/**
 * The type Dmc fragment.
 */
public class DmcFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {
    /**
     * Menu last handed to onPrepareOptionsMenu, kept so onPause can close a menu that is still
     * open; null when none is held.
     */
    private Menu mOptionMenu = null;
    /**
     * Set by the first click and never cleared, so later clicks on any wired button are ignored
     * for the life of this instance.
     */
    private boolean mIsEventSent = false;

    /**
     * Sets param.
     *
     * @param layoutId       the layout id
     * @param menuVisibility the menu visibility
     * @return this fragment
     */
    public DmcFragment setParam(final int layoutId, final boolean menuVisibility) {
        // A fresh Bundle replaces any earlier arguments, so this must be called before setButtons
        // and setDefaultButton, which write into the existing arguments.
        Bundle args = new Bundle();
        args.putInt("layoutId", layoutId);
        args.putBoolean("menuVisibility", menuVisibility);
        setArguments(args);
        return this;
    }

    /**
     * Sets buttons.
     *
     * @param buttons the buttons
     * @return this fragment
     */
    public DmcFragment setButtons(final int[] buttons) {
        // An empty array stores no default. A non-empty one makes the first id the focused button:
        // {okId, cancelId} focuses okId unless setDefaultButton is called afterwards.
        getArguments().putIntArray("buttons", buttons);
        if (buttons.length > 0) {
            setDefaultButton(buttons[0]);
        }
        return this;
    }

    /**
     * Sets default button.
     *
     * @param button the button
     * @return this fragment
     */
    public DmcFragment setDefaultButton(final int button) {
        getArguments().putInt("defaultButton", button);
        return this;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogMgr.debug("called.");
        super.onCreate(savedInstanceState);
        final boolean menuVisibility = getArguments().getBoolean("menuVisibility", false);
        // Without this flag, which stays false unless setParam was given true, the option menu
        // callbacks below are not invoked.
        setHasOptionsMenu(menuVisibility);
        // A missing key reads as 0, which never equals the installing layout.
        final int layoutId = getArguments().getInt("layoutId");
        if (layoutId == R.layout.installing) {
            EventManager.getInstance().eventHandler("on_created");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        final int layoutId = bundle.getInt("layoutId");
        LogMgr.debug("layoutId = ", Integer.toHexString(layoutId));
        final View v = inflater.inflate(layoutId, container, false);
        final int[] buttons = bundle.getIntArray("buttons");
        if (buttons != null) {
            for (final int btn : buttons) {
                LogMgr.debug("button = ", Integer.toHexString(btn));
                // Each id must exist in the inflated layout; findViewById returns null otherwise
                // and setting the listener throws.
                v.findViewById(btn).setOnClickListener(this);
            }
        }
        // -1 marks that no default button was set, so no focus request is made.
        final int defaultButton = bundle.getInt("defaultButton", -1);
        if (defaultButton != -1) {
            v.findViewById(defaultButton).requestFocus();
        }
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
        // Choosing an item closes the menu itself, so the reference is dropped and onPause does
        // not close it again.
        mOptionMenu = null;
        if (item.getItemId() != R.id.auto_update_settings) {
            return super.onOptionsItemSelected(item);
        }
        final Intent intent = new Intent(getActivity(), SettingsActivity.class);
        // The settings screen is started without waiting for a result.
        startActivity(intent);
        return true;
    }

    @Override
    public void onClick(final View v) {
        if (mIsEventSent) {
            return;
        }
        mIsEventSent = true;
        EventManager.getInstance().onClick(v);
    }

    @Override
    public void onPause() {
        LogMgr.debug("called.", mOptionMenu);
        // Closes a menu still showing when the fragment pauses, then forgets it so it is not
        // closed twice.
        if (mOptionMenu != null) {
            mOptionMenu.close();
            mOptionMenu = null;
        }
        super.onPause();
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent keyEvent) {
        LogMgr.debug("called.", keyEvent);
        final int layoutId = getArguments().getInt("layoutId");
        LogMgr.debug("layoutId = ", Integer.toHexString(layoutId));
        boolean isHandle = false;
        // Only the installing layout consumes the back key, for both its down and up events, so
        // that screen cannot be left with back. Other layouts return false and let the key pass
        // on.
        if (layoutId == R.layout.installing) {
            final int actionCode = keyEvent.getKeyCode();
            if (actionCode == KeyEvent.KEYCODE_BACK) {
                isHandle = true;
            }
        }
        return isHandle;
    }
}
