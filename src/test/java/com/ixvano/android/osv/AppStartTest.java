/*
 * Starts the app the way the launcher does. With a fresh process, download consent given and the
 * phone host set up, it creates StartupActivity and lets its background work run. It then follows
 * the activity that StartupActivity starts and checks that MainActivity shows the connecting
 * screen.
 */
package com.ixvano.android.osv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.ui.ConnectingFragment;
import com.ixvano.android.stubs.Device;
import com.ixvano.android.stubs.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 1 and 2: the app starts from its manifest and the launcher's user request shows S3. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsIdleAndTheLauncherShowsConnecting() throws Exception {
        Device.newProcess(RuntimeEnvironment.getApplication());
        Settings.getInstance().setDownloadGranted(true);
        PhoneHost.setUp(RuntimeEnvironment.getApplication(), true);

        // AsyncTask work is held in a paused executor, so it runs only at runAll. The main looper
        // is idled first so the tasks get queued. After they run, it is idled again so their
        // results reach the main thread.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Robolectric.buildActivity(StartupActivity.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The next started activity must be MainActivity, and its intent is reused to build it.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        assertTrue(String.valueOf(shown), shown instanceof ConnectingFragment);
    }
}
