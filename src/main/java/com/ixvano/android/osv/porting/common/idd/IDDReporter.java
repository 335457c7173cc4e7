/*
 * Sends an error code as an explicit broadcast to one fixed receiver component. reportStatus
 * builds an Intent with a fixed action and component, setReport attaches the code as an int extra,
 * and only then is the broadcast sent. Nothing is returned, and a failure to send is logged rather
 * than passed to the caller.
 */
package com.ixvano.android.osv.porting.common.idd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixvano.android.osv.DcmLog;

/**
 * This class manages reporting for IDD.
 *
 */
public class IDDReporter {

    private static final String LOG_TAG = IDDReporter.class.getSimpleName();

    /* IDD intent info */
    private class IddIntentInfo {
        /**
         * Action, target package and receiver class together make the broadcast explicit, so it is
         * addressed to that one component; the extra key is the name the receiver reads the error
         * code under.
         */
        private static final String IDD_INTENT_ACTION = "com.sonymobile.gotaiddservice.action.GOTA_IDD_REPORT";
        private static final String IDD_INTENT_PACKAGE = "com.sonymobile.gotaidd.service";
        private static final String IDD_INTENT_CLASS = "com.sonymobile.gotaidd.service.GotaIddReceiver";
        private static final String IDD_EXTRA_KEY_ERROR_CODE = "com.sonymobile.gotaiddservice.UPDATE_ENGINE_ERROR_CODE";
    }

    /**
     * Report to IDD service.
     *
     * @param context
     * @param result Error code to be reported
     */
    public static void reportStatus (Context context, int result) {

        DcmLog.enter(LOG_TAG, "reportStatus");
        DcmLog.debug(LOG_TAG, "Report to IDD. error status=" + result);

        final Intent intent = new Intent();
        intent.setAction(IddIntentInfo.IDD_INTENT_ACTION);
        intent.setComponent(new ComponentName(IddIntentInfo.IDD_INTENT_PACKAGE,
                IddIntentInfo.IDD_INTENT_CLASS));

        // setReport returns false only for a null intent, and the broadcast is sent only when it
        // returns true; any exception from sendBroadcast is caught and logged, so reportStatus
        // never throws from it.
        boolean isReportSet = setReport(intent, result);
        if (isReportSet) {
            try {
                context.sendBroadcast(intent);
            } catch (Exception e) {
                DcmLog.error(LOG_TAG, e.getMessage());
            }
        } else {
            DcmLog.warning(LOG_TAG, "report is not set. not send to IDD.");
        }
        DcmLog.exit(LOG_TAG, "reportStatus");
    }

    /**
     * Adds the values defined by the result.
     *
     * @param intent
     * @param result
     * @return true: success, false: failure
     */
    private static boolean setReport(Intent intent, int result) {

        DcmLog.debug(LOG_TAG, "Set report params.");
        if (intent == null) {
            return false;
        }

        /* error code */
        intent.putExtra(IddIntentInfo.IDD_EXTRA_KEY_ERROR_CODE, result);
        DcmLog.debug(LOG_TAG, "Set report. error code : " + result);

        return true;
    }
}
