package com.ixvano.android.osv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ixvano.android.osv.intro.IntroductionActivity;
import com.ixvano.android.osv.result.ShowResultActivity;
import com.ixvano.android.osv.setting.OpenSourceLicenseActivity;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.setting.SettingsActivity;
import com.ixvano.android.osv.ui.ConfirmDownloadOptionalFragment;
import com.ixvano.android.osv.ui.ConfirmScheduledDownloadFragment;
import com.ixvano.android.osv.ui.ConfirmScheduledInstallFragment;
import com.ixvano.android.osv.ui.ConfirmUpdateNowFragment;
import com.ixvano.android.osv.ui.DownloadProgressFragment;
import com.ixvano.android.stubs.Device;
import com.ixvano.android.stubs.DmServerStub;
import com.ixvano.android.stubs.UpdateEngineStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The screen jobs (4, 7, 9, 13, 14, 15, 17, 18, 19, 24) as their users reach them. */
public class ScreenJobsTest extends DeviceTestBase {
    private static final String TEST_ACTION = "com.ixvano.android.osv.intent.action.TEST";
    private static final long HOUR = 3_600_000L;

    /** The update is offered on S4 after the user's check. */
    private void offered() {
        Settings.getInstance().setDownloadGranted(true);
        device.launch();
        assertTrue(device.fragment() instanceof ConfirmDownloadOptionalFragment);
    }

    /** After a check that found nothing, a server push downloads the update in the background (n10). */
    private void downloadedInBackground() {
        device.server.setOfferUpdate(false);
        device.launch();
        device.click("S56_ButtonGrant");
        device.click("S18_ButtonOK");
        device.server.setOfferUpdate(true);
        device.push(new byte[5], DmServerStub.notification(Device.SERVER_ID, 0x42));
    }

    @Test
    public void deferredDownloadIsScheduledAndStartsOnItsAlarm() {
        offered();
        device.click("S4_DeferButton");
        assertTrue(device.fragment() instanceof ConfirmScheduledDownloadFragment);
        device.click("S9_ScheduleChangeButton");
        device.click("S61_ButtonOK");
        assertTrue(Settings.getInstance().getDownloadTime() > System.currentTimeMillis());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The update is scheduled for"));

        assertTrue(device.alarm(104));
        assertTrue(device.server.getLog().contains("GET /pkg/osv_0001.zip"));
    }

    @Test
    public void pickerTimeAlreadyPastMovesToTheNextDay() {
        offered();
        device.click("S4_DeferButton");
        Settings.getInstance().setDownloadTime(System.currentTimeMillis() - HOUR);
        device.click("S9_ScheduleChangeButton");
        device.click("S61_ButtonOK");
        long ahead = Settings.getInstance().getDownloadTime() - System.currentTimeMillis();
        assertTrue(String.valueOf(ahead), ahead > 22 * HOUR && ahead <= 23 * HOUR);
    }

    @Test
    public void cancelledPickerClearsTheDownloadTimer() {
        offered();
        device.click("S4_DeferButton");
        device.click("S9_ScheduleChangeButton");
        device.click("S61_ButtonCancel");
        assertEquals(TimeHelper.DEFAULT_TIMER_VALUE, Settings.getInstance().getDownloadTime());
        assertFalse(device.alarm(104));
    }

    @Test
    public void cancelledDownloadResumesFromItsBytes() {
        device.server.setStallAfter(30_000);
        offered();
        device.click("S4_ConfirmButton");
        assertTrue(device.fragment() instanceof DownloadProgressFragment);
        device.click("S5_CancelButton");
        assertTrue(device.fragment() instanceof ConfirmDownloadOptionalFragment);
        device.click("S4_ConfirmButton");
        assertTrue(device.server.getLog().toString(), device.server.getLog().stream()
                .anyMatch(line -> line.matches("GET /pkg/osv_0001.zip bytes=[1-9][0-9]*-.*")));
    }

    @Test
    public void onlyTheOwnerInstallsAndASecondaryUserGetsS58() throws Exception {
        downloadedInBackground();
        device.broadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        assertTrue(device.notification(10));
        device.click("S41_ConfirmButton");
        assertEquals("Only the owner can update the software.", text("ErrorMessageText1"));
        assertEquals(0, device.reboots());

        device.broadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        device.click("S41_ConfirmButton");
        assertEquals(1, device.reboots());

        device.secondaryUser();
        device.launch();
        assertEquals("Only the owner can update the software.", text("textViewDesc"));
    }

    @Test
    public void theOwnersReturnResumesTheInstallOfARestartedProcess() throws Exception {
        UpdateEngineStub.getInstance().holdAt(0.5f);
        downloadedInBackground();
        assertTrue(device.notification(10));
        device.click("S41_ConfirmButton");
        device.broadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        Device.newProcess(device.app);
        assertEquals("ab_install", Settings.getInstance().getCurrentFlow());

        device.broadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        UpdateEngineStub.getInstance().release();
        device.settle();
        assertEquals("reboot_waiting", Settings.getInstance().getCurrentFlow());
    }

    @Test
    public void deferredInstallIsScheduledAndRunsOnItsAlarm() throws Exception {
        downloadedInBackground();
        assertTrue(device.notification(10));
        assertTrue(device.fragment() instanceof ConfirmUpdateNowFragment);
        device.click("S41_DeferButton");
        assertTrue(device.fragment() instanceof ConfirmScheduledInstallFragment);
        device.click("S11_ScheduleChangeButton");
        device.click("S12_ButtonOK");
        assertTrue(Settings.getInstance().getInstallStartTime() > System.currentTimeMillis());

        assertTrue(device.alarm(106));
        assertEquals("reboot_waiting", Settings.getInstance().getCurrentFlow());
        assertEquals(19, Settings.getInstance().getShowNotificationId());
    }

    @Test
    public void resultNotificationOpensTheResultPage() throws Exception {
        device.server.setOsvMessage("<OSV><DL_EN>Update</DL_EN></OSV>");
        offered();
        device.click("S4_ConfirmButton");
        device.boot();
        assertTrue(device.notification(7));
        assertTrue(device.top() instanceof ShowResultActivity);
        device.click("S43_ButtonResultOK");
        assertEquals(0, device.notifications().getActiveNotifications().length);
    }

    @Test
    public void introductionShowsTheCachedPagesThenTheResult() throws Exception {
        offered();
        device.click("S4_ConfirmButton");
        device.boot();
        assertTrue(device.notification(20));
        assertTrue(device.top() instanceof IntroductionActivity);
        androidx.viewpager.widget.ViewPager pager = device.top().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());

        device.click("nextImgBtn");
        device.click("buttonNext");
        device.click("buttonResultOk");
        assertEquals(Intent.ACTION_VIEW, device.getSystemIntents().get(0).getAction());
    }

    @Test
    public void settingsTurnNotificationsOffAndShowTheLicences() {
        device.server.setOfferUpdate(false);
        Settings.getInstance().setDownloadGranted(true);
        device.launch();
        device.menu("auto_update_settings");
        assertTrue(device.top() instanceof SettingsActivity);
        device.click("switch_notification");
        device.click("confirmButton");
        assertFalse(Settings.getInstance().isDmNotificationSetting());

        device.menu("openSourceLicenses");
        assertTrue(device.top() instanceof OpenSourceLicenseActivity);
        WebView web = device.top().findViewById(R.id.licenses_webview);
        assertEquals("file:///android_asset/license/libdmclient_ossLicense.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void consentScreenOfAnUnlockedPhoneIsNotTheDirectBootOne() {
        shadowOf((android.app.admin.DevicePolicyManager) device.app.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE))
                .setStorageEncryptionStatus(android.app.admin.DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
        device.launch();
        assertFalse(text("textDesc").equals(device.app.getString(R.string.consent_download_desc_directboot)));
    }

    @Test
    public void deniedPermissionsAreAskedForOnS54() {
        device.server.setOfferUpdate(false);
        Settings.getInstance().setDownloadGranted(true);
        device.permission(false);
        device.launch();
        device.click("S54_PermissionButton");
        int request = shadowOf(device.top()).getLastRequestedPermission().requestCode;
        device.top().onRequestPermissionsResult(request, new String[0], new int[0]);
        device.settle();
        assertTrue(device.server.getSessions().isEmpty());

        device.launch();
        device.click("S54_PermissionButton");
        device.permission(true);
        assertTrue(device.top().findViewById(R.id.S18_ButtonOK) != null);
    }

    @Test
    public void notificationsLeadToTheirScreenOrAction() throws Exception {
        device.broadcast(new Intent(TEST_ACTION).putExtra("param", "n15"));
        assertTrue(device.notification(1, 1));
        assertEquals(android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                device.getSystemIntents().get(0).getAction());

        Settings.getInstance().setDownloadGranted(true);
        device.push(new byte[5], DmServerStub.notification(Device.SERVER_ID, 0x42));
        assertTrue(device.notification(2));
        assertTrue(String.valueOf(device.fragment()), device.fragment() instanceof ConfirmDownloadOptionalFragment);
    }

    @Test
    public void testActionShowsTheNamedScreen() {
        device.broadcast(new Intent(TEST_ACTION).putExtra("param", "s4"));
        assertTrue(device.fragment() instanceof ConfirmDownloadOptionalFragment);
    }
}
