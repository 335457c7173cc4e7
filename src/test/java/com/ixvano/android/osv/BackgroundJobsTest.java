/*
 * Triggers each background job through its own sender on the simulated device from DeviceTestBase.
 * The senders are boot, alarms, DM push messages, network and battery broadcasts, policy changes
 * and key presses. Each test then checks the stored flow, the DM server stub's sessions, results
 * or request log, and the screen shown. The stub can be taken down, told not to offer an update,
 * or told to drop or stall a download after a byte count.
 */
package com.ixvano.android.osv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.state.DownloadFlow;
import com.ixvano.android.osv.controller.state.SendResultFlow;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.ui.ConfirmDownloadOptionalFragment;
import com.ixvano.android.stubs.CarriersProviderStub;
import com.ixvano.android.stubs.Device;
import com.ixvano.android.stubs.DmServerStub;

import org.junit.Test;

import java.time.MonthDay;
import java.util.Calendar;
import java.util.Collections;

/** The background jobs (10, 11, 12, 16, 20, 21, 23) as their senders start them. */
public class BackgroundJobsTest extends DeviceTestBase {
    /**
     * Milliseconds in one day, used for the time-window bounds.
     */
    private static final long DAY = 86_400_000L;

    @Test
    public void bootSetsMonthlyPollingStartsTheServiceAndChecks() throws Exception {
        device.boot();
        long ahead = Settings.getInstance().getMonthlyPollingTime() - System.currentTimeMillis();
        // Boot schedules the next monthly poll about a month ahead. The 27 to 33 day range allows
        // for months of different lengths.
        assertTrue(String.valueOf(ahead), ahead > 27 * DAY && ahead < 33 * DAY);
        assertTrue(device.getStartedServices().contains("DmcService"));
        // The boot check's session begins with 1201, and with an update on offer the flow then
        // waits for the download.
        assertTrue(device.server.getSessions().get(0).startsWith("1201"));
        assertEquals("download_waiting", Settings.getInstance().getCurrentFlow());
    }

    @Test
    public void failedBootCheckRetriesOnItsAlarm() throws Exception {
        // With the server down, the boot check fails and the flow stays idle. Once the server is
        // back, firing alarm 110 repeats the check.
        device.server.setDown(true);
        device.boot();
        assertEquals("idle", Settings.getInstance().getCurrentFlow());
        device.server.setDown(false);
        assertTrue(device.alarm(110));
        assertEquals("download_waiting", Settings.getInstance().getCurrentFlow());
    }

    @Test
    public void monthlyPollingAlarmChecksForAnUpdate() throws Exception {
        device.server.setOfferUpdate(false);
        device.boot();
        int sessions = device.server.getSessions().size();
        // The SIM is removed before the alarm fires, and the polling check still opens exactly one
        // new session.
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertTrue(device.alarm(115));
        assertEquals(sessions + 1, device.server.getSessions().size());
    }

    @Test
    public void pushNamingAnotherServerOrMalformedDoesNothing() {
        Settings.getInstance().setDownloadGranted(true);
        // Neither a notification naming another server nor three malformed bytes may start a
        // session.
        device.push(new byte[5], DmServerStub.notification("other-server", 0x42));
        device.push(new byte[5], new byte[] {1, 2, 3});
        assertTrue(device.server.getSessions().isEmpty());
    }

    /** The update is installed, but the DM server is down when the device boots to report it. */
    private void resultPendingAfterBoot() throws Exception {
        // Confirming on S4 installs the update. The server goes down only after that, so only the
        // report after boot fails.
        Settings.getInstance().setDownloadGranted(true);
        device.launch();
        device.click("S4_ConfirmButton");
        device.server.setDown(true);
        device.boot();
    }

    @Test
    public void pushDuringSendResultRunsASession() throws Exception {
        resultPendingAfterBoot();
        // The failed report leaves the flow manager in the send-result flow, where a push from the
        // device's own server must still start a session.
        assertTrue(EventManager.getInstance().getSwupFlowManager().getCurrent() instanceof SendResultFlow);
        device.server.setDown(false);
        device.push(new byte[5], DmServerStub.notification(Device.SERVER_ID, 0x42));
        assertTrue(device.server.getSessions().toString(), device.server.getSessions().contains("1200 42"));
    }

    @Test
    public void networkComingBackSendsTheResultThatFailed() throws Exception {
        resultPendingAfterBoot();
        // No 200 result has reached the server yet.
        assertTrue(device.server.getResults().stream().noneMatch("200"::equals));
        device.server.setDown(false);
        // The network drops to none first, so Wi-Fi arrives as a change and the pending result is
        // sent.
        device.network("none");
        device.network("wifi");
        assertTrue(device.server.getResults().contains("200"));
    }

    @Test
    public void windowedPolicyHasAThirtyDayLimit() {
        device.policy(SystemUpdatePolicy.createWindowedInstallPolicy(60, 120));
        // The windowed policy is stored with a limit 29 to 30 days ahead. Its window start, 60
        // minutes after midnight, is kept as well.
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue());
        long limit = Settings.getInstance().getPolicySettingTime() - System.currentTimeMillis();
        assertTrue(String.valueOf(limit), limit > 29 * DAY && limit <= 30 * DAY);
        assertEquals(60, SystemUpdatePolicyManager.getInstance().getMaintenanceStart());
    }

    /** The owner's policy is in DevicePolicyManager, but no broadcast tells of it. */
    private void policyWithoutBroadcast(SystemUpdatePolicy policy) {
        // Sets the policy only on the shadow DevicePolicyManager, so the app sees it only when
        // something makes it reread the policy.
        android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager)
                device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setSystemUpdatePolicy(policy);
    }

    @Test
    public void timeSetRereadsThePolicy() {
        policyWithoutBroadcast(SystemUpdatePolicy.createAutomaticInstallPolicy());
        // A time change alone makes the app reread the policy. The second round shows that a later
        // policy replaces the first.
        device.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue());

        policyWithoutBroadcast(SystemUpdatePolicy.createWindowedInstallPolicy(60, 120));
        device.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue());
    }

    @Test
    public void freezePeriodAroundTodayPostponesUntilItsEnd() {
        MonthDay today = MonthDay.now();
        SystemUpdatePolicy policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
        // A freeze period covering only today turns the automatic policy into postpone.
        policy.setFreezePeriods(Collections.singletonList(new FreezePeriod(today, today)));
        device.policy(policy);
        assertEquals(SystemUpdatePolicy.TYPE_POSTPONE, SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue());
        // The freeze ends at the midnight that starts tomorrow. Milliseconds are not cleared on
        // this Calendar, so both sides are compared in whole seconds.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        assertEquals(tomorrow.getTimeInMillis() / 1000, Settings.getInstance().getFreezeEndTime() / 1000);
    }

    @Test
    public void freezeStartAlarmRereadsThePolicy() {
        java.time.LocalDate later = java.time.LocalDate.now().plusDays(5);
        SystemUpdatePolicy policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
        policy.setFreezePeriods(Collections.singletonList(new FreezePeriod(MonthDay.from(later), MonthDay.from(later))));
        // A freeze starting in five days leaves the policy automatic for now.
        device.policy(policy);
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue());

        // The same freeze is then moved to today without a broadcast, so firing alarm 122 must be
        // what rereads it.
        policy.setFreezePeriods(Collections.singletonList(new FreezePeriod(MonthDay.now(), MonthDay.now())));
        policyWithoutBroadcast(policy);
        assertTrue(device.alarm(122));
        assertEquals(SystemUpdatePolicy.TYPE_POSTPONE, SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue());
    }

    @Test
    public void networkComingBackResumesTheDownload() {
        Settings.getInstance().setDownloadGranted(true);
        Settings.getInstance().setAutoDownloadSetting(true);
        // The stub drops the connection after 20,000 bytes. With automatic download on, the flow
        // then waits to resume.
        device.server.setDropAfter(20_000);
        device.launch();
        device.click("S4_ConfirmButton");
        assertEquals("resume_waiting", Settings.getInstance().getCurrentFlow());
        device.network("none");
        device.network("wifi");
        // After the network returns, the new request must ask for a range starting at byte 20000,
        // where the earlier download stopped.
        assertTrue(device.server.getLog().stream().anyMatch(line -> line.startsWith("GET /pkg/osv_0001.zip bytes=20000-")));
    }

    @Test
    public void batteryLowDuringADownloadStopsIt() {
        Settings.getInstance().setDownloadGranted(true);
        // Stalling after 20,000 bytes keeps the download flow running when the battery-low
        // broadcast arrives.
        device.server.setStallAfter(20_000);
        device.launch();
        device.click("S4_ConfirmButton");
        assertTrue(EventManager.getInstance().getSwupFlowManager().getCurrent() instanceof DownloadFlow);
        device.broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // The download stops with this error reason, and the screen goes back to S4.
        assertEquals(16777216, Settings.getInstance().getErrorReason());
        assertTrue(device.fragment() instanceof ConfirmDownloadOptionalFragment);
    }

    @Test
    public void homeKeyGrantsConsentOnS56AndShowsS4Again() {
        device.launch();
        // Pressing home on the consent screen grants consent and moves to S4. A second press
        // leaves S4 shown.
        device.home();
        assertTrue(Settings.getInstance().isDownloadGranted());
        assertTrue(device.fragment() instanceof ConfirmDownloadOptionalFragment);
        device.home();
        assertTrue(device.fragment() instanceof ConfirmDownloadOptionalFragment);
    }

    @Test
    public void mobileDataUsesTheFotaApnAndRestoresTheCarriers() {
        Settings.getInstance().setDownloadGranted(true);
        // On mobile data the session switches the preferred APN to the app's apn2 string.
        // Deferring on S4 restores the carrier's own APN.
        device.network("mobile");
        device.launch();
        assertEquals(device.app.getString(R.string.apn2), preferredApn());
        device.click("S4_DeferButton");
        assertEquals(CarriersProviderStub.CARRIER_APN, preferredApn());
    }

    private String preferredApn() {
        // Reads the preferred APN row, or returns null when the provider returns no row. The
        // cursor is closed by the try-with-resources block.
        try (Cursor c = device.app.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"),
                null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("apn")) : null;
        }
    }

    @Test
    public void oldSettingsAreConvertedOnTheFirstStart() throws Exception {
        // Writes old-format preferences under the "appl" name. After a new process converts them,
        // automatic download reads false even though the old flag was true. DM notification also
        // reads false.
        device.app.getSharedPreferences("appl", 0).edit().clear().putString("current_flow", "idle")
                .putString("version", "17s").putBoolean("auto_download", true)
                .putBoolean("fota_dm_notification", false).putBoolean("osv_dm_notification", false).commit();
        Device.newProcess(device.app);
        assertFalse(Settings.getInstance().isAutoDownloadSetting());
        assertFalse(Settings.getInstance().isDmNotificationSetting());
    }
}
