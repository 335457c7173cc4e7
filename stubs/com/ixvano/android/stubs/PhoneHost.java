/*
 * Stand-in for the state of a phone that the Robolectric host lacks: the framework's permission
 * definitions (the dangerous ones granted), a connected Wi-Fi network, a SIM of MCC 440 / MNC 10,
 * a charged battery, free storage, the software revision properties of a build, a PATH without
 * su (the host has one; this needs --add-opens java.base/java.lang and java.util), the
 * telephony carriers provider, and the system CA store ("AndroidCAStore", holding the stand-in
 * CA) that the phone's TLS trusts.
 */
package com.ixvano.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
            {Manifest.permission.FOREGROUND_SERVICE, PermissionInfo.PROTECTION_NORMAL},
    };

    private PhoneHost() {
    }

    /** The phone's system CA store: the stand-in CA. */
    public static class CaStore extends BcKeyStoreSpi.Std {
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            super.engineLoad(stream, password);
            try {
                engineSetCertificateEntry("stand-in-ca", CertificateAuthorityStub.certificate());
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }
    }

    private static void setUpCaStore() {
        if (Security.getProvider("PhoneCaStore") != null) {
            return;
        }
        Provider provider = new Provider("PhoneCaStore", "1", "the phone's system CA store") {
        };
        provider.put("KeyStore.AndroidCAStore", CaStore.class.getName());
        Security.addProvider(provider);
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(tls);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void setPath(String path) {
        try {
            Field env = Class.forName("java.lang.ProcessEnvironment").getDeclaredField("theUnmodifiableEnvironment");
            env.setAccessible(true);
            Object unmodifiable = env.get(null);
            Field map = unmodifiable.getClass().getDeclaredField("m");
            map.setAccessible(true);
            ((Map<String, String>) map.get(unmodifiable)).put("PATH", path);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The active network: "wifi", "mobile" (LTE) or "none". */
    public static void setNetwork(Application app, String type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // For "none" the active network stays and only its capabilities are emptied, whereas a
        // phone with no connection has no active network at all.
        if (!"none".equals(type)) {
            shadowOf(caps).addTransportType("wifi".equals(type)
                    ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    }

    /** The user grants or revokes the app's dangerous permissions in the phone's settings. */
    public static void setDangerousGranted(Application app, boolean granted) {
        for (Object[] p : PERMISSIONS) {
            if ((Integer) p[1] == PermissionInfo.PROTECTION_DANGEROUS) {
                if (granted) {
                    shadowOf(app).grantPermissions((String) p[0]);
                } else {
                    shadowOf(app).denyPermissions((String) p[0]);
                }
            }
        }
    }

    /** The phone's state; the dangerous permissions are granted when asked. */
    public static void setUp(Application app, boolean grantDangerous) {
        setPath("/system/bin:/system/xbin");
        ShadowSystemProperties.override("ro.semc.version.sw_revision", "58.2.A.0.331");
        ShadowSystemProperties.override("ro.semc.version.cust_revision", "R2A");
        ShadowSystemProperties.override("ro.somc.omadm.modelname", "OSV-1");
        Environment.getDataDirectory().mkdirs();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("44010");
        shadowOf(tm).setNetworkOperator("44010");
        shadowOf(tm).setImei("356938035643809");

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        app.sendStickyBroadcast(battery);

        setNetwork(app, "wifi");
        org.robolectric.Robolectric.setupContentProvider(CarriersProviderStub.class, "telephony");
        for (Object[] p : PERMISSIONS) {
            PermissionInfo info = new PermissionInfo();
            info.name = (String) p[0];
            info.packageName = "android";
            info.protectionLevel = (Integer) p[1];
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        setDangerousGranted(app, grantDangerous);
        setUpCaStore();
    }
}
