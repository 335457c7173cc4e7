/*
 * Screen-less activity that turns off auto-downloading, sends the "user_request" event to
 * EventManager and finishes at once.
 */
package com.ixvano.android.osv;

import android.app.Activity;
import android.os.Bundle;

import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.setting.Settings;

/**
 * A startup activity class.
 */
public class StartupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings.getInstance().setAutoDownloading(false);
        EventManager.getInstance().eventHandler("user_request");
        finish();
    }
}
