/*
 * Stand-in for the device's update_engine daemon: it binds and answers, nothing more yet.
 */
package com.ixvano.android.stubs;

import android.os.IUpdateEngine;
import android.os.IUpdateEngineCallback;

public class UpdateEngineStub extends IUpdateEngine.Default {
    private static final UpdateEngineStub INSTANCE = new UpdateEngineStub();

    public static UpdateEngineStub getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean bind(IUpdateEngineCallback callback) {
        return true;
    }

    @Override
    public boolean unbind(IUpdateEngineCallback callback) {
        return true;
    }
}
