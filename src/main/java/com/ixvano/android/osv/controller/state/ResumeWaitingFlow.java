/*
 * Waits to resume a download that stopped part way, reacting to user requests, network, timers,
 * boot, process kill and policy changes by retrying the download, showing a screen or
 * notification, or switching flow through changeFlow. Most handlers read the system update policy
 * first and only produce UI when it is SYSTEM_UPDATE_POLICY_NONE. Retries go through
 * DownloadCommon.retryAutoDownload, and its result picks the next step: "download" on start,
 * "download_waiting" on failure, and the failure path for result 32. Each failure deletes the
 * NOTIFICATION_ID_BY_N4 notification, runs DownloadCommon's failure handling and switches to
 * "idle".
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
import com.ixvano.android.osv.controller.common.ResumeCommon;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.FlowHelper;
import com.ixvano.android.osv.setting.GenericAlertData;
import com.ixvano.android.osv.setting.Settings;

import java.util.Calendar;

public class ResumeWaitingFlow extends DownloadCommonFlow {

    /**
     * Used by start to set auto resume and resume state, by stop to reset auto resume, and by the
     * kill and boot handlers to set resume state again after a download was cut off.
     */
    @NonNull private ResumeCommon mResumeCommon = new ResumeCommon();
    private ApnManager mApnManager = ApnManager.getInstance();
    /**
     * Only used in onBootCompleted, to arm the resume timer once the reset check has passed.
     */
    @NonNull private TimeHelper mTimeHelper = new TimeHelper();

    @Override
    public void start() {
        LogMgr.enter("");
        super.start();

        // Copies the persisted session type into the shared field, so later handlers and flows
        // reading field see the stored value.
        field.sessionType = Settings.getInstance().getSessionType();

        mResumeCommon.setAutoResume();

        // With no previous flow, only the auto-resume flag is set and no resume state or UI is
        // produced.
        if (prevFlow == null) {
            LogMgr.exit("");
            return;
        }

        mResumeCommon.setResumeState();

        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        // Any policy other than NONE suppresses both the screen and the notification.
        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return;
        }

        // In the foreground the optional download screen is shown instead of taking the
        // notification path below.
        if (isForeground()) {
            showDownloadOptionalScreen();
            LogMgr.exit("");
            return;
        }

        // n4 is posted only when automatic downloading is not enabled.
        if (!Settings.getInstance().isAutoDownloading()) {
            StatusBarManager.getInstance().n4();
        }

        LogMgr.exit("");
    }

    @Override
    public void stop() {
        LogMgr.enter("");

        // Only clears the auto-resume flag set in start; the resume state set through
        // setResumeState is not touched here.
        mResumeCommon.resetAutoResume();

        LogMgr.logic("A18", "Reset auto resume state");

        LogMgr.exit("");
    }

    @Override
    public void onUserRequest() {
        LogMgr.enter("");
        // Under a non-NONE policy the request is answered with n21 and no screen; otherwise screen
        // S56 is shown without download permission, and the optional download screen with it.
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            StatusBarManager.getInstance().n21();
            LogMgr.exit("");
            return;
        }

        if (!Settings.getInstance().isDownloadGranted()) {
            LogMgr.logic("D90", "Download is granted ?", "No");

            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S56);

            LogMgr.exit("");
            return;
        }
        LogMgr.logic("D90", "Download is granted ?", "Yes");
        showDownloadOptionalScreen();
        LogMgr.exit("");
    }

    @Override
    public void onNetworkConnected() {
        LogMgr.enter("");

        // A regained network connection triggers the same retry as the resume polling timer.
        startDownloadRetry();

        LogMgr.exit("");
    }

    @Override
    public void onProcessKilled() {
        LogMgr.enter("");

        // Restored first and regardless of policy, unlike onBootCompleted, which restores only
        // under policy NONE.
        mApnManager.restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN **");

        // A download that was running when the process died is marked as not downloading and
        // turned into resume state.
        if (Settings.getInstance().isDownloading()) {
            Settings.getInstance().setDownloading(false);
            mResumeCommon.setResumeState();

            LogMgr.logic("A17", "Set Resume state");
        }

        // The error reason is set unconditionally, so a later showDownloadOptionalScreen passes it
        // in its bundle.
        Settings.getInstance().setErrorReason(1342177280);

        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return;
        }

        if (!Settings.getInstance().isAutoDownloading()) {
            StatusBarManager.getInstance().n4();
        }

        LogMgr.exit("");
    }

    @Override
    public void onResumePollingTimerExpired() {
        LogMgr.enter("");
        startDownloadRetry();
        LogMgr.exit("");
    }

    @Override
    public void onBootCompleted() {
        LogMgr.enter("");

        // The policy is read once and reused for the APN restore, the error reason and the early
        // return below.
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            mApnManager.restoreFotaApn();

            LogMgr.logic("A56", "Restore FOTA APN *");
        }

        // Same conversion of a running download into resume state as in onProcessKilled, but error
        // reason 15 is stored only under policy NONE.
        if (Settings.getInstance().isDownloading()) {
            Settings.getInstance().setDownloading(false);
            mResumeCommon.setResumeState();
            if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                Settings.getInstance().setErrorReason(15);
            }
        }

        // When FlowHelper reports that the resume must be reset, the download is abandoned through
        // the failure path and the resume timer is never armed.
        if (new FlowHelper().checkResumeReset()) {
            downloadFailedProcess();
            LogMgr.exit("");
            return;
        }

        // The timer is armed even under a non-NONE policy, before that policy returns early, so
        // onResumeTimerExpired can still fire later.
        mTimeHelper.setResumeTimer();

        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return;
        }

        // Same result mapping as startDownloadRetry, except that the default case also posts n4
        // when in the background with auto downloading off.
        int result = new DownloadCommon().retryAutoDownload(this);
        switch (result) {
            case DownloadCommon.AUTO_DOWNLOAD_RETRY_RESULT_START:
                StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N4);
                changeFlow("download");
                break;
            case DownloadCommon.AUTO_DOWNLOAD_RETRY_RESULT_FAILED:
                StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N4);
                changeFlow("download_waiting");
                break;
            // Result 32 goes to packagePathErrorProcess, which stores 32 as the error reason
            // before failing.
            case 32:
                packagePathErrorProcess();
                break;
            default:
                if (isForeground()) {
                    LogMgr.exit("");
                    return;
                }
                if (!Settings.getInstance().isAutoDownloading()) {
                    // If the user can not permit the background download, a user notification is displayed.
                    StatusBarManager.getInstance().n4();
                }
                break;
        }
        LogMgr.exit("");
    }

    @Override
    public void onDoPollingTimerExpired() {
        LogMgr.enter("");

        // Unless the policy is AUTOMATIC, the download starts only when a policy setting time
        // exists and lies in the future; with a stored time of now plus one hour the difference is
        // negative, so the flow changes to "download", while -1 or a past time returns unchanged.
        if (SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue() != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_AUTOMATIC) {
            Calendar calendar = Calendar.getInstance();
            long date = Settings.getInstance().getPolicySettingTime();
            if (date == -1 || calendar.getTime().getTime() - date > 0) {
                LogMgr.exit("");
                return;
            }
        }
        changeFlow("download");
        LogMgr.exit("");
    }

    @Override
    public void handlePostponeEvent() {
        LogMgr.enter("");
        // Postponing clears the notification and moves to the waiting flow without touching resume
        // state.
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N4);
        changeFlow("download_waiting");
        LogMgr.exit("");
    }

    @Override
    public void onStartDownload() {
        LogMgr.enter("");
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N4);
        changeFlow("download");
        LogMgr.exit("");
    }

    @Override
    public void onSystemUpdatePolicyChanged(int nowPolicy) {
        LogMgr.enter("");
        // NONE returns to the waiting flow; AUTOMATIC, WINDOWED and POSTPONE remove all
        // notifications and activities and restore the APN; any other value is ignored.
        switch (nowPolicy) {
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE:
                LogMgr.logic("A18", "Reset auto resume state");
                StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N4);
                changeFlow("download_waiting");
                break;
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_AUTOMATIC:
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED:
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE:
                StatusBarManager.getInstance().deleteAllNotification();
                EventManager.getInstance().destroyAllActivity();

                mApnManager.restoreFotaApn();

                LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

                // Only POSTPONE leaves the flow, after wiping the resume state, package, update
                // result, alert data and session; AUTOMATIC and WINDOWED stay here after clearing
                // UI.
                if (nowPolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE) {
                    FlowHelper flowHelper = new FlowHelper();
                    flowHelper.resetState();
                    flowHelper.deleteDownloadPackage();
                    LogMgr.logic("A54", "Delete Update package");
                    DmcController.getInstance().getIpl().iplClearUpdateResult();
                    LogMgr.logic("A16", "Clear the update result");
                    Settings.getInstance().setGenericAlertData(new GenericAlertData());
                    // Session type becomes IDLE in the shared field, in Settings and, by ordinal,
                    // in the IPL layer, so all three agree before the idle flow starts.
                    field.sessionType = Constants.SessionType.IDLE;
                    Settings.getInstance().setSessionType(field.sessionType);
                    DmcController.getInstance().getIpl().iplSetSessionType(Constants.SessionType.IDLE.ordinal());
                    LogMgr.logic("A8", "Set Session Type * Set Idle Type");
                    DmcController.getInstance().getUtils().releaseWakeLock();

                    changeFlow("idle");

                    LogMgr.exit("");
                    return;
                }
                break;
            default:
                break;
        }

        LogMgr.exit("");
    }

    @Override
    public void onApplicationLaunched(Bundle bundle) {
        LogMgr.enter("");
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        // On launch, n4 is posted only under policy NONE, whether or not auto downloading is
        // enabled.
        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return;
        }

        StatusBarManager.getInstance().n4();
        LogMgr.exit("");
    }

    @Override
    public void onHandleDownloadConsentEvent() {
        LogMgr.enter("");
        showDownloadOptionalScreen();
        LogMgr.exit("");
    }

    @Override
    public void onResumeTimerExpired() {
        LogMgr.enter("");
        // Expiry of the resume timer ends the wait and goes idle through the failure path.
        downloadFailedProcess();
        LogMgr.exit("");
    }

    @Override
    public void onNoticeSettingOFF() {
        LogMgr.enter("");
        downloadFailedProcess();
        LogMgr.exit("");
    }

    /**
     * Runs one auto-download retry; results other than start, failure and 32 leave the flow
     * unchanged and show nothing.
     */
    private void startDownloadRetry() {
        LogMgr.enter("");
        int result = new DownloadCommon().retryAutoDownload(this);
        switch (result) {
            case DownloadCommon.AUTO_DOWNLOAD_RETRY_RESULT_START:
                StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N4);
                changeFlow("download");
                break;
            case DownloadCommon.AUTO_DOWNLOAD_RETRY_RESULT_FAILED:
                StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N4);
                changeFlow("download_waiting");
                break;
            case 32:
                packagePathErrorProcess();
                break;
            default:
                break;
        }
        LogMgr.exit("");
    }

    private void downloadFailedProcess() {
        LogMgr.enter("");
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N4);
        // The notification is deleted before DownloadCommon's failure handling runs with this
        // flow, and the idle transition runs last.
        new DownloadCommon().downloadFailedProcess(this);
        changeFlow("idle");
        LogMgr.exit("");
    }

    private void showDownloadOptionalScreen() {
        LogMgr.enter("");
        // The stored error reason, for example 32 after packagePathErrorProcess, is passed to
        // screen S4 under the key "error_reason".
        int errorReason = Settings.getInstance().getErrorReason();
        Bundle bundle = new Bundle();
        bundle.putInt("error_reason", errorReason);

        int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S4, bundle);
        // When EventManager returns NOTIFICATION_POSSIBLE, n4 is posted as well.
        if (result == EventManager.NOTIFICATION_POSSIBLE) {
            StatusBarManager.getInstance().n4();
        }

        LogMgr.exit("");
    }

    private void packagePathErrorProcess() {
        LogMgr.enter("");
        // The error reason is stored first, then the shared failure path deletes the notification
        // and goes idle.
        Settings.getInstance().setErrorReason(32);
        downloadFailedProcess();
        LogMgr.exit("");
    }
}
