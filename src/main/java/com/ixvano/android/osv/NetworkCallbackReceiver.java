/*
 * Turns connectivity callbacks into a "connected_network" event for EventManager. Each callback
 * first calls acquirePrepareWakeLock(20000L) on the DmcController utils. A link-property change
 * goes on only when the changed network shares the active network's transport, cellular or Wi-Fi.
 * A lost network skips that check, since its callback argument may be null. Both paths then read
 * the active network's capabilities and send the event only when they report it is not suspended.
 */
package com.ixvano.android.osv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.controller.EventManager;

/**
 * <div data-section="intro">
 * <h1 class="section-title">Network callback receiver</h1>
 * </div>
 *
 *  Network callback receiver.
 */
public class NetworkCallbackReceiver extends ConnectivityManager.NetworkCallback {

    private ConnectivityManager mConnectivityManager;

    NetworkCallbackReceiver(Context context) {
        LogMgr.enter("called.");
        // The context is used only to look up ConnectivityManager.
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LogMgr.exit("");
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties link) {
        super.onLinkPropertiesChanged(network, link);
        LogMgr.enter("called.");

        DmcController.getInstance().getUtils().acquirePrepareWakeLock(20000L);

        // Link changes on a network whose transport differs from the active one, such as a
        // cellular update while Wi-Fi is active, send no event.
        if (checkNetwork(network)) {
            onConnectionChanged();
        }

        LogMgr.exit("");
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        LogMgr.enter("called.");

        DmcController.getInstance().getUtils().acquirePrepareWakeLock(20000L);

        // ネットワーク切断のとき、networkにnullが来ることがある。
        onConnectionChanged();

        LogMgr.exit("");
    }

    private void onConnectionChanged() {
        LogMgr.enter("called.");

        try {
            Network network = mConnectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                // The test is NET_CAPABILITY_NOT_SUSPENDED alone. Null capabilities, or an
                // exception from the lookup, only log, so a loss with nothing active left sends no
                // event.
                boolean isConnected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
                LogMgr.debug("Is Network connected? : " + isConnected);
                if (isConnected) {
                    EventManager.getInstance().eventHandler("connected_network");
                }
            } else {
                LogMgr.error("Network missing");
            }
        } catch (Exception e) {
            LogMgr.error("Network missing");
        }

        LogMgr.exit("");
    }

    private  boolean checkNetwork(Network network){
        LogMgr.enter("called.");

        boolean ret = false;
        try {
            Network activeNetwork = mConnectivityManager.getActiveNetwork();
            NetworkCapabilities activeNetworkCapabilities = mConnectivityManager.getNetworkCapabilities(activeNetwork);
            NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);

            LogMgr.debug("check NetworkCapabilities.");
            // Cellular is tested before Wi-Fi, and transports are compared rather than network
            // identity. Two different Wi-Fi networks still match. An active Ethernet network
            // returns false. A null capabilities result throws a NullPointerException, which the
            // catch turns into false.
            if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    ret = true;
                } else {
                    LogMgr.debug("network ≠ activeNetwork");
                }
            } else if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    ret = true;
                } else {
                    LogMgr.debug("network ≠ activeNetwork");
                }
            } else {
                LogMgr.debug("activeNetwork is not Cellular or WIFI");
            }
            if (ret) {
                LogMgr.debug("network = activeNetwork");
            }
        } catch (Exception e) {
            LogMgr.error("NetworkInfo missing");
            LogMgr.exit("");
            ret = false;
        }
        LogMgr.debug("ret = " + ret);
        LogMgr.exit("");
        return ret;
    }
}
