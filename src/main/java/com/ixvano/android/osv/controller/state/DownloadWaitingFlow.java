/*
 * Decides what happens while a download is waiting to begin: go straight to the download flow,
 * show the scheduled-download (S9) or error (S4) screen, post a status bar notification, or fall
 * back to the idle or resume_waiting flow. start() branches first on whether a previous flow
 * exists, then on the system update policy, then on which flow came before and whether the app is
 * in the foreground. Several event handlers repeat the same policy check, where any policy other
 * than NONE hands control away from this flow. The download time stored in Settings and the
 * download timer held by the TimeHelper field are shared by start, boot handling and the screen
 * helpers, and DEFAULT_TIMER_VALUE means no time is stored.
 */
package com.ixvano.android.osv.controller.state;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.TimeHelper;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.controller.common.DownloadCommon;
import com.ixvano.android.osv.controller.common.DownloadCommonFlow;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.FlowHelper;
import com.ixvano.android.osv.setting.GenericAlertData;
import com.ixvano.android.osv.setting.Settings;

import java.util.Date;

/**
 * Download Waiting Flow
 *
 */
public class DownloadWaitingFlow extends DownloadCommonFlow {

    /**
     * Singleton APN manager used to restore the FOTA APN before screens or notifications, on boot,
     * and on policy changes.
     */
    private ApnManager mApnManager;
    /**
     * Owned timer helper that arms and cancels the download timer and computes a new scheduled
     * time when none is stored.
     */
    @NonNull
    private TimeHelper mTimeHelper;

    /**
     * Constructor
     */
    public DownloadWaitingFlow() {

        mApnManager = ApnManager.getInstance();
        mTimeHelper = new TimeHelper();
    }

    /**
     * State's start function
     */
    @Override
    @SuppressWarnings("Duplicates")
    public void start() {
        LogMgr.enter("");

        // Super
        super.start();

        // Start listen to NW connection
        DmcController.getInstance().getUtils().listenNetworkConnection(true);


        // The session type is stored before the prevFlow check, so field.sessionType is set even
        // when start returns early, and the auto-download branch below reads it.
        field.sessionType = Settings.getInstance().getSessionType();

        // With no previous flow, start ends after enabling network listening and storing the
        // session type, showing nothing.
        if (prevFlow == null) {
            LogMgr.exit("");
            return;
        }

        // Any policy other than NONE skips every screen and notification check and moves directly
        // to the download flow.
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();

        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            startDownload();
            LogMgr.exit("");
            return;
        }

        // Handle Start and do logic
        if (prevFlow instanceof ConnectDmServerForDownloadFlow) {
            // Is Check Foreground
            if (isForeground()) {
                // Only the one fixed error reason value selects the S9 scheduled screen; every
                // other value is passed to the S4 screen in the bundle under "error_reason".
                int errorReason = Settings.getInstance().getErrorReason();
                // Check Error Reason
                if (errorReason == 536870912) {
                    // 1. "S9: Scheduled Download: On Foreground"
                    showScheduledDownloadScreen();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("error_reason", errorReason);
                    // N2 is posted only when the event manager returns NOTIFICATION_POSSIBLE for
                    // S4.
                    int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S4, bundle);
                    if (result == EventManager.NOTIFICATION_POSSIBLE) {
                        StatusBarManager.getInstance().n2();
                    }
                }
            } else {
                // Not foreground
                FlowHelper flowHelper = new FlowHelper();
                // D47 : Check Auto Download
                if (flowHelper.checkAutoDownload(field.sessionType)) {
                    // Background outcomes: an OSV session with auto download mode enabled starts
                    // downloading; an OSV session with the mode disabled resets it and notifies; a
                    // non-OSV session starts downloading without checking the mode.
                    LogMgr.logic("D47", "Check Auto Download ?", "Yes");
                    // Is OSV
                    if (field.sessionType == Constants.SessionType.OSV) {
                        // D95 : Check if Auto Download Mode Enable
                        if (flowHelper.updateAutoDownloadMode()) {
                            LogMgr.logic("D95", "Is Auto download mode enable ?", "Yes");
                            // Start download
                            startDownload();
                        } else {
                            LogMgr.logic("D95", "Is Auto download mode enable ?", "No");
                            // The mode is reset before the notification in both "No" branches, so
                            // the next check starts from the reset state.
                            flowHelper.resetAutoDownloadMode();
                            LogMgr.logic("A66", "Reset auto download mode");
                            // Show notification
                            showProcessionNotification();
                        }
                    } else {
                        // Not OSV
                        // Start download
                        startDownload();
                    }
                } else {
                    // Not auto download
                    LogMgr.logic("D47", "Check Auto Download ?", "No");
                    // Same reset-then-notify path as the disabled-mode case above, taken when auto
                    // download is not allowed for this session type.
                    flowHelper.resetAutoDownloadMode();
                    LogMgr.logic("A66", "Reset auto download mode");
                    // Show notification
                    showProcessionNotification();
                }
            }
        } else {
            // Is Check Foreground
            if (isForeground()) {
                // Returning from ResumeWaitingFlow always shows S9 without looking at the error
                // reason; other predecessors use the same error reason test as above.
                if(prevFlow instanceof ResumeWaitingFlow) {
                    // 1. "S9: Scheduled Download: On Foreground"
                    showScheduledDownloadScreen();
                } else {
                    int errorReason = Settings.getInstance().getErrorReason();
                    // Check Error Reason
                    if (errorReason == 536870912) {
                        // 1. "S9: Scheduled Download: On Foreground"
                        showScheduledDownloadScreen();
                    } else {
                        // Show S4 screen
                        Bundle bundle = new Bundle();
                        bundle.putInt("error_reason", errorReason);
                        int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S4, bundle);
                        if (result == EventManager.NOTIFICATION_POSSIBLE) {
                            StatusBarManager.getInstance().n2();
                        }
                    }
                }
            } else {
                // For predecessors other than ConnectDmServerForDownloadFlow, the background path
                // never checks auto download and only notifies.
                showProcessionNotification();
            }
        }

        LogMgr.exit("");
    }

    /**
     * Postponing shows S9; if no download time is stored, showScheduledDownloadScreen computes one
     * and arms the timer first.
     */
    @Override
    public void handlePostponeEvent() {
        LogMgr.enter("");
        // Calculate Scheduled DL Time
        // 1. Display S9: Scheduled Download : "on Foreground"
        showScheduledDownloadScreen();
        LogMgr.exit("");
    }


    /**
     * With a policy other than NONE, launching the app hands over to resume_waiting; otherwise N16
     * or N2 is re-posted depending on whether the download timer is enabled.
     */
    @Override
    public void onApplicationLaunched(Bundle bundle) {
        LogMgr.enter("");
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();

        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            changeFlow("resume_waiting");
            LogMgr.exit("");
            return;
        }
        showProcessionNotification();
        LogMgr.exit("");
    }


    /**
     * With a policy other than NONE, only N21 is posted. Otherwise a granted download opens the
     * pre-download screen (S9 or S4 by stored time), and a refused one shows S56.
     */
    @Override
    public void onUserRequest() {
        LogMgr.enter("");
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            StatusBarManager.getInstance().n21();
            LogMgr.exit("");
            return;
        }
        boolean isDownloadGranted = Settings.getInstance().isDownloadGranted();
        if (isDownloadGranted) {
            // Show pre-download screen
            showPreDownloadScreen();
        } else {
            // Show S56 screen
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S56);
        }
        LogMgr.exit("");
    }

    /**
     * Handle Process Killed Event
     */
    @Override
    public void onProcessKilled() {
        // Same outcome as an application launch: resume_waiting for any policy other than NONE,
        // otherwise the waiting notification is re-posted.
        LogMgr.enter("");
        // Check Policy Type
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            changeFlow("resume_waiting");
            LogMgr.exit("");
            return;
        }
        showProcessionNotification();
        LogMgr.exit("");
    }

    /**
     * Handle Start Download Event
     */
    @Override
    public void onStartDownload() {
        // Starts the download directly, without checking the policy, consent or a stored time.
        LogMgr.enter("");
        startDownload();
        LogMgr.exit("");
    }

    /**
     * Handle Boot Completed Event
     */
    @Override
    public void onBootCompleted() {
        LogMgr.enter("");
        // The FOTA APN is restored first, so every branch below runs with it restored.
        mApnManager.restoreFotaApn();
        // When checkResumeReset reports true, waiting ends as on resume timer expiry: both
        // notifications removed, failure processing run, flow set to idle.
        if (new FlowHelper().checkResumeReset()) {
            // Notification Response
            StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N2);
            StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N16);
            new DownloadCommon().downloadFailedProcess(this);
            // Change flow
            changeFlow("idle");
            LogMgr.exit("");
            return;
        }
        // Check System Update Policy
        if (SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue() != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            // A71: reset timer
            mTimeHelper.cancelDownloadTimer();
            // The timer is cancelled before handing over to resume_waiting, so the download timer
            // armed in this flow does not stay set.
            LogMgr.logic("A71", "Reset download timer");
            changeFlow("resume_waiting");
            LogMgr.exit("");
            return;
        }
        boolean isForeground = isForeground();
        // Get Download Time
        // D74 : Check expiration of download timer
        Settings settings = Settings.getInstance();
        long downloadTime = settings.getDownloadTime();
        // No stored time: foreground does nothing and background posts N2; the timer is neither
        // set nor cancelled.
        if (downloadTime == TimeHelper.DEFAULT_TIMER_VALUE) {
            // Does not exist Download Time
            // Check Foreground
            if (isForeground) {
                // nop
            } else {
                StatusBarManager.getInstance().n2();
            }
        } else {
            long now = System.currentTimeMillis();
            LogMgr.debug("show [downloadTime, now]", downloadTime, now);
            // Example: a stored time 10,000 ms after now is not expired, so the timer is set again
            // for that same time and background posts N16. A stored time equal to now counts as
            // expired, so the timer is cancelled and background posts N2.
            if (now < downloadTime) {
                // not expired
                LogMgr.logic("D74", "Check expiration download timer", "No");
                // A72 set download timer
                mTimeHelper.setDownloadTimer(new Date(downloadTime));
                LogMgr.logic("A72", "Set download timer");
                // Check Foreground
                if (isForeground) {
                    // nop
                } else {
                    // Show notification
                    StatusBarManager.getInstance().n16();
                }
            } else {
                // expired
                LogMgr.logic("D74", "Check expiration download timer", "Yes");
                // A71 reset download timer
                mTimeHelper.cancelDownloadTimer();
                LogMgr.logic("A71", "Reset download timer");
                // Check Foreground
                if (isForeground) {
                    // nop
                } else {
                    StatusBarManager.getInstance().n2();
                }
            }
        }
        LogMgr.exit("");
    }

    /**
     * Handle Resume Timer Expired Event
     */
    @Override
    public void onResumeTimerExpired() {
        // Ends the waiting state: both waiting notifications are removed, download failure
        // processing runs with this flow, and the flow changes to idle.
        LogMgr.enter("");
        // Notification Response
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N2);
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N16);
        new DownloadCommon().downloadFailedProcess(this);
        // Change flow
        changeFlow("idle");
        LogMgr.exit("");
    }

    /**
     * Handle Notice Setting OFF Event
     */
    @Override
    public void onNoticeSettingOFF() {
        // Turning notices off ends waiting the same way as resume timer expiry, removing both
        // notifications before failure processing and the idle change.
        LogMgr.enter("");
        // Notification Response
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N2);
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N16);
        new DownloadCommon().downloadFailedProcess(this);
        // Change flow
        changeFlow("idle");
        LogMgr.exit("");
    }

    @Override
    public void onHandleDownloadConsentEvent() {
        LogMgr.enter("");
        // Consent events go straight to the pre-download screen, with no policy or grant check.
        showPreDownloadScreen();
        LogMgr.exit("");
    }

    @Override
    public void onSystemUpdatePolicyChanged(int nowPolicy) {
        LogMgr.enter("");
        // Changing to NONE leaves the flow and its timer untouched; every other policy cancels the
        // download timer first.
        if (nowPolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return;
        }
        //Stop Waiting Timers
        mTimeHelper.cancelDownloadTimer();
        LogMgr.logic("A71", "Reset download timer");

        // AUTOMATIC or WINDOWED clears all notifications and activities, restores the APN and
        // moves to resume_waiting; any other policy resets application state and alert data,
        // restores the APN, releases the wake lock and goes idle.
        if (nowPolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_AUTOMATIC ||
                nowPolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED) {
            StatusBarManager.getInstance().deleteAllNotification();
            EventManager.getInstance().destroyAllActivity();
            mApnManager.restoreFotaApn();
            LogMgr.logic("A56",
                    "Restore FOTA APN * Calls if D49 called before");
            changeFlow("resume_waiting");
        } else {
            new FlowHelper().initializeApplicationState();
            Settings.getInstance().setGenericAlertData(new GenericAlertData());
            mApnManager.restoreFotaApn();
            DmcController.getInstance().getUtils().releaseWakeLock();
            LogMgr.logic("A24", "Release WakeLock");
            changeFlow("idle");
        }

        LogMgr.exit("");
    }

    /*********************
     * Private functions
     *********************/

    /**
     * Show Procession notification
     */
    private void showProcessionNotification() {
        LogMgr.enter("");
        // A56
        mApnManager.restoreFotaApn();
        // Show Notification
        // Check whether the download timer is enabled
        TimeHelper timeHelper = new TimeHelper();
        boolean isReserved = timeHelper.isEnableDownloadTimer();
        if (isReserved) {
            // Is Reserved
            StatusBarManager.getInstance().n16();
        } else {
            // Not Reserved
            StatusBarManager.getInstance().n2();
        }
        LogMgr.exit("");
    }

    /**
     * Show Download On Foreground Screen
     */
    private void showPreDownloadScreen() {
        LogMgr.enter("");
        long now = System.currentTimeMillis();
        Settings settings = Settings.getInstance();
        long downloadTime = settings.getDownloadTime();
        LogMgr.debug("show [downloadTime, now]", downloadTime, now);
        // S9 needs both a stored time and that time still in the future; DEFAULT_TIMER_VALUE or a
        // time at or before now shows S4 with the stored error reason instead.
        if (downloadTime != TimeHelper.DEFAULT_TIMER_VALUE && now < downloadTime) {
            //S9 dialog

            LogMgr.logic("D74", "Check expiration download timer", "No");
            // The bundle re-reads the download time from Settings rather than using the local
            // value checked above.
            Bundle bundle = new Bundle();
            bundle.putLong("download_time", Settings.getInstance().getDownloadTime());
            int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S9, bundle);
            if (result == EventManager.NOTIFICATION_POSSIBLE) {
                StatusBarManager.getInstance().n16();
            }
        } else {

            // On this S4 path N2 is posted only when the result is NOTIFICATION_POSSIBLE, matching
            // the start() S4 handling.
            Bundle bundle = new Bundle();
            bundle.putInt("error_reason", Settings.getInstance().getErrorReason());
            int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S4, bundle);
            if (result == EventManager.NOTIFICATION_POSSIBLE) {
                StatusBarManager.getInstance().n2();
            }
        }
        LogMgr.exit("");
    }

    /**
     * Show Scheduled Download Time Screen
     */
    private void showScheduledDownloadScreen() {
        LogMgr.enter("");
        // A56
        mApnManager.restoreFotaApn();
        Settings settings = Settings.getInstance();
        long downloadTime = settings.getDownloadTime();
        // A stored time is reused as is without re-arming the timer; only when none is stored is a
        // new time computed, the timer armed, and that computed time shown.
        if (downloadTime == TimeHelper.DEFAULT_TIMER_VALUE) {
            // Calc scheduled download time
            Date scheduledTime = mTimeHelper.calcScheduledDownloadTime();
            downloadTime = scheduledTime.getTime();
            // A68: Calculate Download Time
            LogMgr.logic("A68", "Calculate new download time");
            // A72 set download timer
            mTimeHelper.setDownloadTimer(new Date(downloadTime));
            LogMgr.logic("A72", "Set download timer");
        }
        Bundle bundle = new Bundle();
        bundle.putLong("download_time", downloadTime);
        // N16 is posted only when the event manager returns NOTIFICATION_POSSIBLE for S9.
        int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S9, bundle);
        if (result == EventManager.NOTIFICATION_POSSIBLE) {
            StatusBarManager.getInstance().n16();
        }
        LogMgr.exit("");
    }

    /**
     * Start download task
     */
    private void startDownload() {
        LogMgr.enter("");
        // Cancel Notification
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N2);
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N16);
        changeFlow("download");
        LogMgr.exit("");
    }

}
