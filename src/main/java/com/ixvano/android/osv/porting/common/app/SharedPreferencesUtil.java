/*
 * Stores two strings in the private preferences file porting_prefs: the post-update fingerprint
 * and the pre-update version code. Getters return an empty string when a key is absent, and
 * UpdatePackageManager reads that as "nothing saved". This class only sets the fingerprint; it has
 * no setter for the version code.
 */
package com.ixvano.android.osv.porting.common.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvano.android.osv.DcmLog;

public class SharedPreferencesUtil {

    private static final String LOG_TAG = SharedPreferencesUtil.class.getSimpleName();
    private static final String PREF_NAME = "porting_prefs";
    private static final String PREF_KEY_POST_FINGERPRINT = "post-fingerprint";
    private static final String PREF_KEY_VERSION_CODE = "version_code";

    public static String getPostFingerprint(Context context) {
        return getPreference(context).getString(PREF_KEY_POST_FINGERPRINT, "");
    }

    public static void setPostFingerprint(Context context, String fingerprint) {
        DcmLog.debug(LOG_TAG, "setPostFingerprint is called. set fingerprint:" + fingerprint);
        SharedPreferences pref = getPreference(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PREF_KEY_POST_FINGERPRINT, fingerprint);
        // apply makes the new value visible to readers in the process at once, while the disk
        // write happens in the background.
        edit.apply();
    }

    public static void clearPostFingerprint(Context context) {
        SharedPreferences pref = getPreference(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(PREF_KEY_POST_FINGERPRINT);
        edit.apply();
    }

    public static String getPreVersionCode(Context context) {
        return getPreference(context).getString(PREF_KEY_VERSION_CODE, "");
    }

    public static void clearPreVersionCode(Context context) {
        SharedPreferences pref = getPreference(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(PREF_KEY_VERSION_CODE);
        edit.apply();
    }

    /**
     * A null context throws NullPointerException here, because no method in this class checks for
     * null.
     */
    private static final SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferencesUtil() {
    }
}
