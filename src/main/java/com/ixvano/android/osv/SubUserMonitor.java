package com.ixvano.android.osv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserHandle;
import android.os.UserManager;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.controller.EventManager;

/**
 * A class for monitoring main user login and logout.
 */
public class SubUserMonitor {
    /**
     * This instance is created eagerly when the class loads. setup() must run before
     * isOwnerUser(), because mContext stays null until then.
     */
    private static SubUserMonitor sInstance = new SubUserMonitor();

    /** Event for owner user logged in. */
    public static final String OWNER_LOGIN = "owner_user_login";
    /** Event for owner user logged out. */
    public static final String OWNER_LOGOUT = "owner_user_logout";
    /** Application context. */
    private Context mContext = null;
    /** A flag indicating if owner user is logged in. */
    private boolean ownerLogin;

    /**
     * Sole constructor.
     */
    SubUserMonitor() {
        // Do nothing
    }

    /**
     * Gets if the state of owner logged in or not.
     *
     * @return true as owner user logged in, false as not logged in.
     */
    public boolean isOwnerLogin() {
        LogMgr.debug("called.");
        return ownerLogin;
    }

    public void setOwnerLogin(boolean ownerLogin) {
        LogMgr.debug("called.", ownerLogin);
        this.ownerLogin = ownerLogin;
    }

    /**
     * Gets an singleton instance.
     *
     * @return SubUserMonitor singleton instance.
     */
    public static SubUserMonitor getInstance() {
        return sInstance;
    }

    /**
     * Initialize owner user state and registers intents for logged in or out .
     *
     * @param context context
     */
    public void setup(Context context) {
        LogMgr.debug("called.", context);
        mContext = context;
        registerSwitchUserReceiver();
    }

    /**
     * Registers intents for owner user logged in or out.
     */
    private void registerSwitchUserReceiver() {
        LogMgr.debug("called.");
        // Only the owner's process registers the receiver. A sub-user process sets the flag to
        // false once, and no receiver will ever change it.
        if (isOwnerUser()) {
            // Owner is always logged in for owner.
            setOwnerLogin(true);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_FOREGROUND);
            filter.addAction(Intent.ACTION_USER_BACKGROUND);
            SwitchUserReceiver receiver = new SwitchUserReceiver();
            // The receiver is registered on the context passed to setup().
            mContext.registerReceiver(receiver, filter);
            LogMgr.debug("Set user monitoring receiver.");
        } else {
            LogMgr.debug("This process user is not owner.");
            setOwnerLogin(false);
        }
    }

    /**
     * Gets if user of this process is owner or not.
     *
     * @return true as user of this process is owner user, false as not.
     */
    public boolean isOwnerUser() {
        LogMgr.debug("called.");
        UserHandle myHandle;
        boolean isOwner = true;
        // This reads mContext, so setup() must have been called first.
        UserManager userManager =
                (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        myHandle = android.os.Process.myUserHandle();
        // Only a serial number of 0 counts as the owner user. Any other value, including -1, gives
        // false.
        if (userManager.getSerialNumberForUser(myHandle) != 0) {
            isOwner = false;
        }
        LogMgr.debug("Is owner ?", isOwner);
        return isOwner;
    }

    /**
     * Event receiver for owner user logged in or out.
     */
    public class SwitchUserReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogMgr.debug("called.", context, intent);
            if (intent != null) {
                String action = intent.getAction();
                LogMgr.debug("Get action", action);
                if (Intent.ACTION_USER_FOREGROUND.equals(action)) {
                    LogMgr.debug("Catch owner user ownerLogin event");
                    setOwnerLogin(true);
                    EventManager.getInstance().eventHandler(OWNER_LOGIN);
                } else if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
                    LogMgr.debug("Catch owner user logged out event");
                    setOwnerLogin(false);
                    EventManager.getInstance().eventHandler(OWNER_LOGOUT);
                }
            }
        }
    }
}
