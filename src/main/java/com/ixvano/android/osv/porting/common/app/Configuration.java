/*
 * Static accessors that read update settings from app resources, so the values can differ between
 * resource configurations without code changes. FreeSpaceCalculator compares the workspace value
 * directly with available bytes. The battery thresholds and the provider id are read here for code
 * elsewhere.
 */
package com.ixvano.android.osv.porting.common.app;

import android.content.Context;

import com.ixvano.android.osv.R;

public class Configuration {

    /**
     * The value is treated as a byte count when compared with available space on the data
     * partition.
     */
    public static int getUpdateWorkSizeOnData(Context context) {
        return context.getResources().getInteger(R.integer.update_workspace_on_data);
    }

    public static int getUpdateBatteryThresholdNotCharge(Context context) {
        return context.getResources().getInteger(R.integer.battery_threshold_for_update_not_charge);
    }

    public static int getUpdateBatteryThresholdUSBCharge(Context context) {
        return context.getResources().getInteger(R.integer.battery_threshold_for_update_USB_charge);
    }

    public static int getUpdateBatteryThresholdACCharge(Context context) {
        return context.getResources().getInteger(R.integer.battery_threshold_for_update_AC_charge);
    }

    public static int getLowBatteryThresholdDuringInstall(Context context) {
        return context.getResources().getInteger(R.integer.low_battery_threshold_during_install);
    }

    public static String getServiceProviderId(Context context) {
        return context.getResources().getString(R.string.service_provider_id);
    }

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private Configuration() {
    }
}
