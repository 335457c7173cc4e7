/*
 * Shared holder for the fragment MainActivity should show and for the live MainActivity, linking
 * code outside activities to the UI. setFragment stores the fragment first, because
 * MainActivity.refresh reads it back and finishes when it is null. It then refreshes the running
 * activity or starts a new one from the context given to initialize. foregroundActivity restarts
 * the activity only when it is finishing, gone or not visible, and destroyActivity clears the
 * fragment and finishes it.
 */
package com.ixvano.android.osv;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;

/**
 * ProcessingUIHelper
 */
public class ProcessingUIHelper {

    private Fragment fragment;
    private MainActivity activity;
    /**
     * Supplied by initialize; must be set before any path reaches startActivity.
     */
    private Context context;

    ProcessingUIHelper() {
    }

    
    private static ProcessingUIHelper sInstance = new ProcessingUIHelper();
    
    /**
     * Get instance
     * @return ProcessingUIHelper
     */
    public static ProcessingUIHelper getInstance(){ return sInstance;}

    /**
     * initialize
     * @param context Application Context
     */
    public void initialize(Context context) {
        this.context = context;
    }

    /**
     * setActivity
     * @param activity acitivty
     */
    public void setActivity(MainActivity activity) { this.activity = activity; }

    /**
     * setFragment
     * @param fragment fragment
     */
    public void setFragment(Fragment fragment) {
        LogMgr.debug("called.", fragment);
        this.fragment = fragment;
        LogMgr.debug("activity =", this.activity);
        // A missing, destroyed or not-alive activity is relaunched; a live one re-reads the
        // fragment through refresh, which defers the swap if it is hidden.
        if (activity == null || activity.isDestroyed() || !activity.isAlive()) {
            startActivity();
        } else {
            activity.refresh();
        }
    }

    /**
     * getFragment
     * @return fragment
     */
    public Fragment getFragment() {
        return fragment;
    }

    /**
     * foregroundActivity
     */
    public void foregroundActivity(){
        LogMgr.debug("called.");
		// Nothing is started while no fragment is stored, since MainActivity would finish at once
		// on finding none.
		if (activity == null || fragment == null) {
			LogMgr.warn("activity or fragment is null.");
		} else {
			if (activity.isFinishing() || activity.isDestroyed()
                || !activity.isAlive() || !activity.isVisible()) {
				startActivity();
			}
		}
	}
	
	private void startActivity(){
		Intent intent = createMainActivityIntent();
		context.startActivity(intent);
	}

	private Intent createMainActivityIntent(){
        LogMgr.debug("called.");

        Intent intent = new Intent(context, MainActivity.class);

        //If a same activity already exists, active this instead of creating new one
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_ACTIVITY_NEW_TASK: needed when starting from a non-activity context
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * destroyActivity
     */
    public void destroyActivity(){
        LogMgr.debug("called.");
        // Same dialog cleanup as MainActivity.onStop: the task is removed and the flag cleared, so
        // a later click can request permissions again.
        if(PermissionManager.getInstance().isPermissionsDialogDisplayed()){
            if (activity != null) {
                activity.finishAndRemoveTask();
            }
            PermissionManager.getInstance().setPermissionsDialogDisplayed(false);
        }
		// Clearing the fragment makes any later MainActivity.refresh find null and finish itself.
		fragment = null;
		if (activity != null) {
			if (!activity.isDestroyed()) {
				activity.finish();
			}
			activity = null;
		}
	}
}
