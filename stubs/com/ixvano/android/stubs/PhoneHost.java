/*
 * Stand-in for the state of a phone that the Robolectric host lacks: the framework's permission
 * definitions, with the dangerous ones granted to the app, and a connected Wi-Fi network.
 */
package com.ixvano.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class PhoneHost {
    /** Permissions the app requests, with their protection level on a phone. */
    private static final Object[][] PERMISSIONS = {
            {Manifest.permission.INTERNET, PermissionInfo.PROTECTION_NORMAL},
            {Manifest.permission.ACCESS_NETWORK_STATE, PermissionInfo.PROTECTION_NORMAL},
            {Manifest.permission.WAKE_LOCK, PermissionInfo.PROTECTION_NORMAL},
            {Manifest.permission.RECEIVE_BOOT_COMPLETED, PermissionInfo.PROTECTION_NORMAL},
            {Manifest.permission.REBOOT, PermissionInfo.PROTECTION_SIGNATURE},
            {Manifest.permission.READ_PHONE_STATE, PermissionInfo.PROTECTION_DANGEROUS},
            {"android.permission.READ_PRIVILEGED_PHONE_STATE", PermissionInfo.PROTECTION_SIGNATURE},
            {"android.permission.WRITE_APN_SETTINGS", PermissionInfo.PROTECTION_SIGNATURE},
            {Manifest.permission.POST_NOTIFICATIONS, PermissionInfo.PROTECTION_DANGEROUS},
            {Manifest.permission.FOREGROUND_SERVICE, PermissionInfo.PROTECTION_NORMAL},
            {Manifest.permission.SCHEDULE_EXACT_ALARM, PermissionInfo.PROTECTION_SIGNATURE},
    };

    private PhoneHost() {
    }

    /** Wi-Fi connected and not suspended, the permissions defined and, if asked, granted. */
    public static void setUp(Application app, boolean grantDangerous) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        for (Object[] p : PERMISSIONS) {
            PermissionInfo info = new PermissionInfo();
            info.name = (String) p[0];
            info.packageName = "android";
            info.protectionLevel = (Integer) p[1];
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
            if ((Integer) p[1] == PermissionInfo.PROTECTION_DANGEROUS && grantDangerous) {
                shadowOf(app).grantPermissions(info.name);
            }
        }
    }
}
