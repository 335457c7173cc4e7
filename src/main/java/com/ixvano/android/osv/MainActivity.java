/*
 * Hosts one fragment slot, mainLayout, whose content comes from ProcessingUIHelper. onCreate
 * registers the activity with the helper, and each refresh reads the helper's current fragment. It
 * swaps that fragment in at once when the activity reports itself visible, or defers the swap to
 * onResume through mRefresh. Clicks go to EventManager, and key events reach the shown fragment
 * before default handling. Child fragments report resume and pause through notifyResume and
 * notifyPause, and their running count switches the home-key setting.
 */
package com.ixvano.android.osv;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.BaseActivity;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.ui.HomeKeyEnableBaseFragment;

public class MainActivity extends BaseActivity implements View.OnClickListener, HomeKeyEnableBaseFragment.FragmentStateListener {
    /**
     * Set when refresh finds the activity not visible; onResume then performs the deferred
     * setFragment and clears the flag, so each deferred swap happens once.
     */
    private boolean mRefresh = false;
    private Fragment mFragment;
    /**
     * Net count of notifyResume minus notifyPause calls; onStop resets it to 0.
     */
    private int mFragmentResumeCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set main view
        setContentView(R.layout.main);

        // init
        ProcessingUIHelper.getInstance().setActivity(this);
        // With no fragment stored in the helper yet, this refresh finishes the activity right
        // after it is created.
        refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch with FLAG_ACTIVITY_SINGLE_TOP, as ProcessingUIHelper sends, arrives here, so
        // the helper's fragment is read again.
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the system permission dialog is up as the activity stops, the task is removed and
        // the flag cleared, so a later PermissionFragment click can request again.
        if(PermissionManager.getInstance().isPermissionsDialogDisplayed()){
            finishAndRemoveTask();
            PermissionManager.getInstance().setPermissionsDialogDisplayed(false);
        }
        mFragmentResumeCounter = 0;
    }

    /**
     * Key events are offered to the current fragment first.
     * @see android.app.Activity#dispatchKeyEvent(KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // onKey gets a null view, so the fragment's listener must work without one; a fragment
        // that is not a listener, or returns false, falls through to the default dispatch.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        boolean b = (f instanceof View.OnKeyListener) ?
            ((View.OnKeyListener)f).onKey(null, event.getKeyCode(), event) : false;

        return b || super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        EventManager.getInstance().onClick(v);
    }

    /**
     * Shows the fragment held by ProcessingUIHelper, or finishes when there is none.
     */
    public void refresh() {
        LogMgr.enter("");

        // The stored mFragment is what onResume commits when the swap is deferred.
        mFragment = ProcessingUIHelper.getInstance().getFragment();
        if (mFragment == null) {
            LogMgr.debug("Fragment is null. finish():MainActivity");
            finish();
        } else {
            LogMgr.debug("Fragment:" + mFragment.getClass().toString());
            LogMgr.debug("Visible = " + this.isVisible());
            if (this.isVisible()) {
                setFragment(mFragment);
            } else {
                mRefresh = true;
            }

            // Keep-screen is reapplied on every refresh with a fragment, even when the swap itself
            // is deferred.
            DmcController.getInstance().getUtils().setKeepScreenSetting(getWindow(), checkScreenNeedKeepLcd());
        }

        LogMgr.exit("");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mRefresh) {
            setFragment(mFragment);
            mRefresh = false;
        }
    }

    /**
     * setFragment()
     * @param fragment fragment
     */
    public void setFragment(Fragment fragment) {
        // replace drops whatever fragment mainLayout holds before adding this one.
        this.getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.mainLayout, fragment)
            .commit();
    }

    @Override
    public void notifyResume() {
        LogMgr.debug("called");
        // The increment comes before the check, so any count above 0 enables the home key.
        // Example: two resumes give 2; one pause leaves 1 and the key stays enabled.
        mFragmentResumeCounter++;
        if (mFragmentResumeCounter > 0) {
            Settings.getInstance().setHomeKeyEnabled(true);
        }
    }

    @Override
    public void notifyPause() {
        LogMgr.debug("called");
        // Only reaching exactly 0 disables the home key. Example: from 2, two pauses give 1 and
        // then 0, and only the second pause disables it.
        mFragmentResumeCounter--;
        if (mFragmentResumeCounter == 0) {
            Settings.getInstance().setHomeKeyEnabled(false);
        }
    }

    private boolean checkScreenNeedKeepLcd() {
        boolean ret = false;
        UIManager ui = EventManager.getInstance().getUIManager();
        UIManager.ID id;

        id = ui.getScreenId();
        if (id == null) {
            LogMgr.debug("ID = null");
        } else {
            LogMgr.debug("ID = " + id.toString());

            // Keep the screen on when the ID is in KEEP_LCD_SCREEN_LIST, or is S16 while the utils
            // report an APN change is needed, or whenever ApnManager reports a changed APN. A null
            // ID returns false even when the APN was changed.
            if (UIManager.KEEP_LCD_SCREEN_LIST.contains(id)
                || ((UIManager.ID.S16.equals(id)) && DmcController.getInstance().getUtils().isNeedApnChange())
                || ApnManager.getInstance().isApnChanged()) {
                ret = true;
            }
            LogMgr.debug("ret = " + Boolean.toString(ret));
        }

        return ret;
    }
}
