/*
 * Answers whether the device is sharing its connection: first from the list of tethered
 * interfaces, then, as a fallback, from the state of the mobile DUN network. It keeps no state and
 * can't be instantiated, so it is used only through its static method.
 */
package com.ixvano.android.osv.porting.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvano.android.osv.DcmLog;

/**
 * This class manages the network for tethering.
 *
 */
public class NetworkUtil {

    private static final String LOG_TAG = NetworkUtil.class.getSimpleName();

    private static final int TYPE_DUN = ConnectivityManager.TYPE_MOBILE_DUN;

    private NetworkUtil() {
    }

    /**
     * Determine whether tethering is executing or not.
     *
     * @param context
     * @return true: Tethering, false: Not executing
     */
    public static boolean isTethered(Context context) {
        DcmLog.debug(LOG_TAG, "isTethered");

        // A null context, or a device that reports no DUN network info, yields false rather than
        // an exception.
        if (context == null) {
            DcmLog.debug(LOG_TAG, "context is null");
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        String[] ifaces = manager.getTetheredIfaces();
        if (ifaces != null && ifaces.length > 0) {
            DcmLog.debug(LOG_TAG, "Tethered interfases is available");
            return true;
        }

        NetworkInfo dunNetwork = manager.getNetworkInfo(TYPE_DUN);
        if (dunNetwork == null) {
            DcmLog.debug(LOG_TAG, "DunNetwork is null");
            return false;
        }

        // Check connect status
        boolean isTether = false;
        // Only DISCONNECTED and UNKNOWN count as not tethered; every other state, including
        // CONNECTING, SUSPENDED and DISCONNECTING, returns true.
        if (NetworkInfo.State.DISCONNECTED.equals(dunNetwork.getState())) {
            isTether = false;
        } else if (NetworkInfo.State.UNKNOWN.equals(dunNetwork.getState())) {
            isTether = false;
        } else {
            isTether = true;
        }
        DcmLog.debug(LOG_TAG, "DunNetwork " + isTether);

        return isTether;
    }
}
