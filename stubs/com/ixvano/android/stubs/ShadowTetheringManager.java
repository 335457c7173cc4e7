/*
 * Stand-in for the host's tethering service: android.net.TetheringManager waits for a service
 * Robolectric lacks, so this reports that no interface is tethered.
 */
package com.ixvano.android.stubs;

import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {
    @Implementation
    protected String[] getTetheredIfaces() {
        // Always empty, whereas TetheringManager lists the interfaces actually tethered.
        return new String[0];
    }
}
