/*
 * Shows the download consent screen with a single grant button; its click, or a released back key,
 * is forwarded once to EventManager. Each resume records download consent and turns automatic
 * download on in Settings. Under direct boot the description text is swapped for its direct-boot
 * variant.
 */
package com.ixvano.android.osv.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.setting.Settings;

/**
 * The type S56 fragment.
 */
public class DownloadGrantedFragment extends Fragment implements View.OnKeyListener {
    private Button mOkButton = null;
    /**
     * Shared by the grant button and the back key, so only the first of them sends an event; it is
     * never reset.
     */
    private boolean mIsEventSent = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogMgr.debug("called.");
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogMgr.debug("S56 called.");
        final View v = inflater.inflate(R.layout.consent_download, container, false);

        final boolean isDirectBootOn = DmcController.getInstance().getUtils().isDirectBoot();
        if (isDirectBootOn) {
            ((TextView)v.findViewById(R.id.textDesc)).setText(R.string.consent_download_desc_directboot);
        }

        mOkButton = v.findViewById(R.id.S56_ButtonGrant);
        mOkButton.setOnClickListener(new View.OnClickListener() {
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
    public void onResume() {
        LogMgr.debug("called.");
        super.onResume();
        // These run on every resume, so reaching this screen stores consent even before the button
        // is pressed.
        Settings.getInstance().setDownloadGranted(true);
        Settings.getInstance().setAutoDownloadSetting(true);
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent keyEvent) {
        LogMgr.debug("called.", keyEvent);
        final int action = keyEvent.getAction();
        final int actionCode = keyEvent.getKeyCode();
        // Only the release of the back key is acted on; the press returns false and the key passes
        // on.
        if (action == KeyEvent.ACTION_UP && actionCode == KeyEvent.KEYCODE_BACK) {
            if (mIsEventSent) {
                // A repeated back release is still consumed but sends nothing.
                return true;
            }
            mIsEventSent = true;
            // The back key counts as a press of the grant button, so the same event path runs with
            // mOkButton as the view.
            EventManager.getInstance().onClick(mOkButton);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        LogMgr.debug("called.");
        super.onPause();
    }
}
