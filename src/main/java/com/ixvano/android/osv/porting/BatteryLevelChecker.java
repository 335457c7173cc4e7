/*
 * Decides whether the battery holds enough charge for a long-running update or install. It reads
 * four thresholds from Configuration once, at construction, and compares them with the level in
 * the current battery-changed broadcast. Update checks pick a threshold by charging state and plug
 * type, while the install check uses one threshold whatever the charging state. Separately, it
 * lets one caller-supplied receiver at a time subscribe to battery-changed broadcasts, so
 * registration and unregistration are expected to alternate on the same instance.
 */
package com.ixvano.android.osv.porting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ixvano.android.osv.DcmLog;
import com.ixvano.android.osv.porting.common.app.Configuration;

/**
 * This class is responsible for battery level checking.
 * Battery level checking is required for job as long-time
 * process.
 */
public class BatteryLevelChecker {
    private static String LOG_TAG = BatteryLevelChecker.class.getSimpleName();

    private Context mContext = null;
    /**
     * Non-null exactly while a receiver is registered through this instance; it guards against
     * registering or unregistering twice.
     */
    private BroadcastReceiver mBatteryChangedReceiver = null;

    private int mThresholdInUpdateNotCharge;
    private int mThresholdInUpdateUSBCharge;
    private int mThresholdInUpdateACCharge;
    private int mThresholdInInstalling;

    /**
     * Constructor
     * @param context Application context.
     */
    public BatteryLevelChecker(Context context) {
        // The thresholds are read only here, so later changes in Configuration are not seen by
        // this instance.
        mContext = context;
        mThresholdInUpdateNotCharge = Configuration.getUpdateBatteryThresholdNotCharge(mContext);
        mThresholdInUpdateUSBCharge = Configuration.getUpdateBatteryThresholdUSBCharge(mContext);
        mThresholdInUpdateACCharge = Configuration.getUpdateBatteryThresholdACCharge(mContext);
        mThresholdInInstalling = Configuration.getLowBatteryThresholdDuringInstall(mContext);
    }

    /**
     * This method register battery level changed receiver.
     * @param receiver Battery level changed receiver.
     */
    public void registerBatteryLevelChanged(BroadcastReceiver receiver) {
        // A second call while a receiver is held keeps the first one registered and ignores the
        // new one, only logging.
        if (mBatteryChangedReceiver == null) {
            mBatteryChangedReceiver = receiver;
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            mContext.registerReceiver(mBatteryChangedReceiver, intentFilter);
        } else {
            DcmLog.info(LOG_TAG, "already registered receiver.");
        }
    }

    /**
     * This method unregister battery level changed receiver.
     */
    public void unregisterBatteryLevelChanged() {
        if (mBatteryChangedReceiver != null) {
            mContext.unregisterReceiver(mBatteryChangedReceiver);
            // Clearing the field lets a later registerBatteryLevelChanged call register again.
            mBatteryChangedReceiver = null;
        } else {
            DcmLog.info(LOG_TAG, "already unregistered receiver.");
        }
    }

    /**
     * This method checks battery level is sufficient for update or not.
     * @return true if battery level is sufficient.
     */
    public boolean isBatterySufficientForUpdate() {
        DcmLog.debug(LOG_TAG, "isBatterySufficientForUpdate");
        boolean isSufficient = isBatterySufficient(mThresholdInUpdateNotCharge,
                mThresholdInUpdateUSBCharge, mThresholdInUpdateACCharge);
        DcmLog.debug(LOG_TAG, "isBatterySufficientForUpdate " + isSufficient);
        return isSufficient;
    }

    /**
     * This method checks battery level is sufficient for installing or not.
     * @return true if battery level is sufficient.
     */
    public boolean isBatterySufficientForInstalling() {
        DcmLog.debug(LOG_TAG, "isBatterySufficientForInstalling");
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky battery-changed intent without
        // registering anything, so nothing needs unregistering afterwards.
        Intent intent = mContext.registerReceiver(null, intentFilter);
        // A missing level extra reads as -1, which fails any threshold of zero or more.
        int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        DcmLog.debug(LOG_TAG, "batteryLevel = " + batteryLevel
                + ", threshold = " + mThresholdInInstalling);

        return (batteryLevel >= mThresholdInInstalling);
    }

    /**
     * Starts from the not-charging threshold and replaces it only when the status is full or
     * charging and the plug is USB or AC; any other plug type keeps the not-charging value. For
     * example, with thresholds 30, 20 and 10, a level of 15 passes while AC charging (15 >= 10)
     * but fails when unplugged (15 < 30).
     */
    private boolean isBatterySufficient(int thresholdNotCharge,
            int thresholdUSBCharge, int thresholdACCharge) {
        DcmLog.debug(LOG_TAG, "isBatterySufficient");
        int threshold = thresholdNotCharge;

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = mContext.registerReceiver(null, intentFilter);

        int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        DcmLog.debug(LOG_TAG, "batteryLevel = " + batteryLevel);

        int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        if ((batteryStatus == BatteryManager.BATTERY_STATUS_FULL)
                || (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING)) {
            int batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Charging
            if (batteryPlugged == BatteryManager.BATTERY_PLUGGED_USB) {
                threshold = thresholdUSBCharge;
                DcmLog.debug(LOG_TAG, "USB charging threshold = " + threshold);
            } else if (batteryPlugged == BatteryManager.BATTERY_PLUGGED_AC) {
                threshold = thresholdACCharge;
                DcmLog.debug(LOG_TAG, "AC charging threshold = " + threshold);
            } else {
                DcmLog.debug(LOG_TAG, "Other charging threshold = " + threshold);
            }
        } else {
            DcmLog.debug(LOG_TAG, "Not charging threshold = " + threshold);
        }

        // The comparison is inclusive, so a level equal to the chosen threshold counts as
        // sufficient.
        return batteryLevel >= threshold;
    }
}
