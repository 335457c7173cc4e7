package com.ixvano.android.osv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.porting.DeviceInfo;
import com.ixvano.android.osv.setting.PackageInfo;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Date;

/** The rules the app's new classes carry: timers, bearers and the package version. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Before
    public void setUp() throws Exception {
        Device.newProcess(RuntimeEnvironment.getApplication());
    }

    @Test
    public void timerKeepsItsTimeAndAFiredAlarmReachesTheFlows() {
        Context app = RuntimeEnvironment.getApplication();
        Date at = new Date(System.currentTimeMillis() + 3_600_000L);
        AlarmHandler handler = DmcController.getInstance().getAlarmHandler();

        handler.setExactTimer(104, at);
        assertEquals(at.getTime(), Settings.getInstance().getDownloadTime());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at.getTime(), alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.RequestType.ALARM_SCHEDULED_DOWNLOAD,
                EventManager.getInstance().getSwupFlowManager().getField().requestType);

        handler.cancelTimer(104);
        assertEquals(TimeHelper.DEFAULT_TIMER_VALUE, Settings.getInstance().getDownloadTime());
    }

    @Test
    public void monthlyPollingTimeStepsOnFromAStoredPastTime() {
        java.util.Calendar stored = java.util.Calendar.getInstance();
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
        assertEquals("582003310201", info.cfgGetPkgVersion());

        ShadowSystemProperties.override("ro.semc.version.sw_revision", "58.2.AB.0.331");
        assertEquals("", info.cfgGetPkgVersion());
    }
}
