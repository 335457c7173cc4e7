package com.ixvano.android.osv.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.TimeHelper;
import com.ixvano.android.osv.controller.UIManager;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Utility class.
 * <p>Instance the Fragment of each screen with an easy method.
 */
public class UIFactory {

    /**
     * Create Fragment using the required parameters.
     *
     * @access     public
     * @param      layoutResId              Displayed layout ID
     * @param      menuVisibility           Menu display flag(True: Display/False: Not display)
     * @param      buttons                  Button ID(Variable argument)
     * @return     Created fragment
     */
    public static DmcFragment createFragment(final int layoutResId, final boolean menuVisibility, int... buttons) {
        // Create and return an instance
        return new DmcFragment().setParam(layoutResId, menuVisibility).setButtons(buttons);
    }

    /**
     * Create the corresponding error screen according to the reason for the error.
     *
     * @access     public
     * @param      reason                   Error reason
     * @return     Created fragment
     */
    public static MessageFragment createErrorMessageFragment(final int reason) {
        // Get menu flag from reason
        boolean menu = getErrorMessageMenuSetting(reason);

        // Create an instance
        return createErrorMessageFragment(reason, menu);
    }

    /**
     * Error screen display instance creation (inner method).
     * @access     private
     * @param      reason                   Error reason
     * @param      menu                     Menu display flag(True: Display/False: Not display)
     * @return     Created fragment
     */
    private static MessageFragment createErrorMessageFragment(final int reason, final boolean menu) {
        // Map reason to message ID
        int msgId = MessageFactory.getUpdateErrorMessage(reason);

        // Create an instance
        return new MessageFragment().setMessage(msgId, menu);
    }

    /**
     * Reason for getting menu display setting.
     * @access     private
     * @param      reason                   Error reason
     * @return     Menu flag(True: Display/False: Not display)
     */
    private static boolean getErrorMessageMenuSetting(final int reason) {

        // Bit 0x8000 of reason selects the menu: 0x8003 gives true, 0x0003 gives false. The full
        // reason, bit included, is still passed to MessageFactory.
        boolean menuFlag = false;

        // Judge by the reason bit
        // Bit 0x8000 set = show the menu
        if ((reason & 0x8000) != 0) {
            LogMgr.debug("S35 called.");
            menuFlag = true;
        }

        return menuFlag;
    }

    /**
     * There is no update package.
     *
     * @access     public
     * @param      None
     * @return     Displayed screen fragment
     */
    public static DmcFragment createOsvNotNeededFragment() {
        // Created with the menu visible. The progress and retry screens (S20, S26, S28) are
        // created with it hidden.
        LogMgr.debug("S18 called.");
        // Instance creation
        return createFragment(R.layout.osv_not_needed, true)
            .setDefaultButton(R.id.S18_ButtonOK);
    }

    /**
     * Software update in progress (progress screen).
     *
     * @access     public
     * @param      None
     * @return     Displayed screen fragment
     */
    public static DmcFragment createInstallingFragment() {
        LogMgr.debug("S20 called.");
        // Instance creation
        return createFragment(R.layout.installing, false);
    }

    /**
     * Update failed (manual).
     *
     * @access     public
     * @param      reason  Error reason
     * @return     Displayed screen fragment
     */
    public static MessageFragment createUpdateErrorMessageFragment(final int reason) {
        // Unlike createErrorMessageFragment, the menu is always shown here, and bit 0x8000 of
        // reason is not checked.
        LogMgr.debug("S24 called.");

        // Map reason to message ID
        int msgId = MessageFactory.getUpdateErrorMessage(reason);
        // Instance creation
        MessageFragment fragment = new MessageFragment().setMessage(msgId, true);
        // Overwrite the generic screen ID with the S24 ID
        fragment.setId(UIManager.ID.S24);

        // Carries the S24 ID instead of the default one from MessageFragment, so it is identified
        // as S24.
        return fragment;
    }

    /**
     * Software update (continuation confirmation).
     *
     * @access     public
     * @param      None
     * @return     Displayed screen fragment
     */
    public static DmcFragment createOsvRetryFumoFragment() {
        // Exec and Cancel are passed as the button IDs. No default button is set for this screen.
        LogMgr.debug("S26 called.");
        // Instance creation
        return createFragment(R.layout.osv_retry_fumo, false, R.id.S26_ButtonExec, R.id.S26_ButtonCancel);
    }

    /**
     * Update is temporarily postponed.
     *
     * @access     public
     * @param      None
     * @return     Displayed screen fragment
     */
    public static DmcFragment createOsvRetryFumoLater() {
        LogMgr.debug("S28 called.");
        return createFragment(R.layout.osv_retry_fumo_later, false)
                // Default button
                .setDefaultButton(R.id.S28_ButtonOK);
    }

    /**
     * Toast screen.
     *
     * @access     public
     * @param      context         screen information
     * @param      scheduledTime   Update start time
     * @return     Not applicable
     */
    public static void showUpdateScheduledTimeToast(final Context context, final long scheduledTime) {
        LogMgr.debug("T2 called.", scheduledTime);

        // With debug logging on, leave a "t2" marker file in the app files directory
        if (LogMgr.isDebugEnabled()) {
            LogMgr.debug("");
            // Created only when debug logging is on. An existing file is left as is, and a failure
            // is only logged, so the toast is still shown.
            File t2 = new File(context.getFilesDir(), "t2");
            try {
                t2.createNewFile();
            } catch (IOException e) {
                LogMgr.warn("", e);
            }
        }

        Calendar calendar = Calendar.getInstance();
        TimeHelper timeHelper = new TimeHelper();
        long editScheduledTime = timeHelper.timeConverter(scheduledTime);
        calendar.setTimeInMillis(editScheduledTime);
        // The time is first converted by TimeHelper.timeConverter, then formatted with the pattern
        // from R.string.time_format, then inserted into the toast message.
        String timeString = DateFormat.format(context.getString(R.string.time_format), calendar).toString();
        Toast.makeText(context, context.getString(R.string.toast_msg_update_scheduled_time, timeString), Toast.LENGTH_LONG).show();
    }

    /**
     * Failed to create package storage area.
     *
     * @access     public
     * @param      None
     * @return     Displayed screen fragment
     */
    public static MessageFragment createExistsPackagePathFragment() {
        // S60 and S62 show a fixed message with the menu hidden; no reason code is involved.
        LogMgr.debug("S60 called.");
        // Instance creation
        return new MessageFragment().setMessage(R.string.error_msg_make_package_path, false);
    }

    /**
     * Program response abnormality occurred when importing update package.
     *
     * @access     public
     * @param      None
     * @return     Displayed screen fragment
     */
    public static MessageFragment createPackageErrorFragment() {
        LogMgr.debug("S62 called.");
        // Instance creation
        return new MessageFragment().setMessage(R.string.error_msg_update_package_error, false);
    }

}
