/*
 * Checks three rules on a fresh app process. The first is the next monthly polling time computed
 * from a stored past time. The others are the bearer mask read from a package's bearer string and
 * the package version built from two system properties.
 */
package com.ixvano.android.osv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvano.android.osv.porting.DeviceInfo;
import com.ixvano.android.osv.setting.PackageInfo;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The rules the app's new classes carry: timers, bearers and the package version. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Before
    public void setUp() throws Exception {
        Device.newProcess(RuntimeEnvironment.getApplication());
    }

    @Test
    public void monthlyPollingTimeStepsOnFromAStoredPastTime() {
        java.util.Calendar stored = java.util.Calendar.getInstance();
        // The time is stored 40 days ago, so the next time must step forward to within 31 days
        // from now and keep the stored minute.
        stored.add(java.util.Calendar.DATE, -40);
        Settings.getInstance().setMonthlyPollingTime(stored.getTimeInMillis());
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.setTime(new TimeHelper().calcMonthlyPollingTime());
        long ahead = next.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(String.valueOf(ahead), ahead > 0 && ahead <= 31 * 86_400_000L);
        assertEquals(stored.get(java.util.Calendar.MINUTE), next.get(java.util.Calendar.MINUTE));
    }

    @Test
    public void allowedBearerIsReadFromItsFirstFourBits() {
        PackageInfo info = new PackageInfo();
        // "0010" is read as 2, the Wi-Fi bit. "1111" sets all four bits, and the empty string is
        // too short and gives 0.
        info.setAllowedBearer("00100000");
        assertEquals(Utils.OSV_BEARER_WIFI, info.getAllowedBearer4bit());
        info.setAllowedBearer("1111");
        assertEquals(15, info.getAllowedBearer4bit());
        info.setAllowedBearer("");
        assertEquals(0, info.getAllowedBearer4bit());
    }

    @Test
    public void packageVersionIsMadeOfTheRevisionsAndTheProvider() {
        ShadowSystemProperties.override("ro.semc.version.sw_revision", "58.2.A.0.331");
        ShadowSystemProperties.override("ro.semc.version.cust_revision", "R2A");
        DeviceInfo info = new DeviceInfo(RuntimeEnvironment.getApplication());
        // Both revision properties feed the twelve-digit version.
        assertEquals("582003310201", info.cfgGetPkgVersion());

        // A two-letter part such as "AB" makes the version empty.
        ShadowSystemProperties.override("ro.semc.version.sw_revision", "58.2.AB.0.331");
        assertEquals("", info.cfgGetPkgVersion());
    }
}
