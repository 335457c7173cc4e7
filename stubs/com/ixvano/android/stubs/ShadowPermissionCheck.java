/*
 * Stand-in for the system's permission check by package: Robolectric answers GRANTED for the app's
 * own package whatever the user decided, so this answers from the app's runtime grants instead.
 */
package com.ixvano.android.stubs;

import android.app.ApplicationPackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPermissionCheck extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected int checkPermission(String permName, String pkgName) {
        if (RuntimeEnvironment.getApplication().getPackageName().equals(pkgName)) {
            return RuntimeEnvironment.getApplication().checkSelfPermission(permName);
        }
        return super.checkPermission(permName, pkgName);
    }
}
