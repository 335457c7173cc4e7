package com.ixvano.android.osv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.widget.ProgressBar;

import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.ui.ConfirmDownloadOptionalFragment;
import com.ixvano.android.osv.ui.DmcFragment;
import com.ixvano.android.osv.ui.DownloadGrantedFragment;
import com.ixvano.android.osv.ui.InstallProgressFragment;
import com.ixvano.android.stubs.Device;
import com.ixvano.android.stubs.UpdateEngineStub;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Jobs 2, 3, 6, 8, 9, 10 and 22 as a user and the DM server start them, through the start's stand-ins. */
public class UpdateJourneyTest extends DeviceTestBase {

    @Test
    public void offeredUpdateIsDownloadedInstalledAndReported() throws Exception {
        device.launch();
        assertTrue(device.fragment() instanceof DownloadGrantedFragment);
        device.click("S56_ButtonGrant");
        assertTrue(device.fragment() instanceof ConfirmDownloadOptionalFragment);
        assertTrue(text("S4_DescriptionText").contains("A new system update is ready."));

        device.click("S4_ConfirmButton");
        assertTrue(device.server.getLog().contains("GET /pkg/osv_0001.zip"));
        assertEquals("reboot_waiting", Settings.getInstance().getCurrentFlow());
        assertEquals(1, device.reboots());

        device.boot();
        assertEquals(Device.NEW_BUILD, android.os.Build.FINGERPRINT);
        assertEquals("200", device.server.getResults().get(device.server.getResults().size() - 1));
        assertTrue(device.server.getOcspResponder().getAnswers().contains("GOOD"));
        Notification n20 = device.notifications().getActiveNotifications()[0].getNotification();
        assertEquals("Software updated", n20.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(device.notification(20));
    }

    @Test
    public void noReportGoesToAServerWhoseCertificateIsRevoked() throws Exception {
        Settings.getInstance().setDownloadGranted(true);
        device.launch();
        device.click("S4_ConfirmButton");
        device.server.revokeCertificate();
        device.boot();
        assertTrue(device.server.getOcspResponder().getAnswers().contains("REVOKED"));
        assertFalse(device.server.getResults().contains("200"));
    }

    @Test
    public void installProgressScreenReopensWithTheEnginesProgressAndStatus() {
        UpdateEngineStub.getInstance().holdAt(0.5f);
        Settings.getInstance().setDownloadGranted(true);
        device.launch();
        device.click("S4_ConfirmButton");
        device.home();
        device.launch();
        assertTrue(device.fragment() instanceof InstallProgressFragment);
        assertEquals(50, ((ProgressBar) device.top().findViewById(R.id.ProgressBar01)).getProgress());
        assertEquals("Installing the update…", text("InstallingText"));
    }

    @Test
    public void noUpdateShowsUpToDate() {
        device.server.setOfferUpdate(false);
        Settings.getInstance().setDownloadGranted(true);
        device.launch();
        assertTrue(device.fragment() instanceof DmcFragment);
        assertTrue(device.top().findViewById(R.id.S18_ButtonOK) != null);
    }

    @Test
    public void pushFromTheTreesServerStartsAServerInitiatedSession() {
        Settings.getInstance().setDownloadGranted(true);
        device.server.setOfferUpdate(false);
        byte[] data = new byte[16 + 5 + 3 + 9];
        data[16 + 5] = 0x00;
        data[16 + 5 + 1] = 0x42;
        data[16 + 5 + 2] = 9;
        System.arraycopy("ixvano-dm".getBytes(StandardCharsets.UTF_8), 0, data, 24, 9);
        device.push(new byte[5], data);
        assertEquals("1200 42", device.server.getSessions().get(0));
    }

    @Test
    public void interruptedDownloadResumesFromTheSavedBytes() {
        device.server.setDropAfter(20_000);
        Settings.getInstance().setDownloadGranted(true);
        device.launch();
        device.click("S4_ConfirmButton");
        assertEquals("resume_waiting", Settings.getInstance().getCurrentFlow());

        Settings.getInstance().setAutoDownloadSetting(true);
        assertTrue(device.alarm(100));
        assertTrue(device.server.getLog().toString(), device.server.getLog().stream()
                .anyMatch(line -> line.startsWith("GET /pkg/osv_0001.zip bytes=20000-")));
        assertEquals(1, device.reboots());
    }
}
