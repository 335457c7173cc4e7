package com.ixvano.android.osv.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;

/**
 * Fragment for S0 Connecting
 */
public class ConnectingFragment extends Fragment implements View.OnKeyListener {
    /**
     * Create Fragment and notify EventManager of the creation
     * @param savedInstanceState Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogMgr.debug("called.");
        super.onCreate(savedInstanceState);

        // Raised from onCreate, before any view exists, and raised again each time the fragment is
        // re-created.
        EventManager.getInstance().eventHandler("on_created");
    }

    /**
     * Create screen contents
     * @param inflater LayoutInflater.
     * @param container ViewGroup.
     * @param savedInstanceState Bundle.
     * @return View.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogMgr.debug("called.");
        return inflater.inflate(R.layout.connecting, container, false);
    }

    /**
     * Callback method called when a button operation is detected.
     * @param view View.
     * @param keyCode Key Code.
     * @param keyEvent Key Event.
     * @return True if the key was consumed here (back key), false otherwise.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        LogMgr.debug("called.", keyEvent);
        // Both the press and the release of back are consumed, not only the release as on the
        // other screens.
        if (keyEvent.getKeyCode()  == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on S0 as it is not expected to go anywhere
            return true;
        }
        return false;
    }
}
