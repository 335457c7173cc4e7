/*
 * Stand-in for the device's A/B update engine (the update_engine service, which a host lacks).
 * Listed in robolectric.properties: before android.os.UpdateEngine's constructor looks the service
 * up, this registers UpdateEngineStub under "android.os.UpdateEngineService".
 */
package com.ixvano.android.stubs;

import android.os.IUpdateEngine;
import android.os.ServiceManager;
import android.os.UpdateEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = UpdateEngine.class, isInAndroidSdk = false)
public class ShadowUpdateEngine {
    public static final String SERVICE = "android.os.UpdateEngineService";

    @RealObject
    private UpdateEngine realEngine;

    @Implementation
    protected void __constructor__() {
        // On a device the service manager already holds update_engine; here the one shared stub is
        // added on the first construction.
        if (ServiceManager.getService(SERVICE) == null) {
            ShadowServiceManager.addBinderService(SERVICE, IUpdateEngine.class, UpdateEngineStub.getInstance());
        }
        Shadow.invokeConstructor(UpdateEngine.class, realEngine);
    }
}
