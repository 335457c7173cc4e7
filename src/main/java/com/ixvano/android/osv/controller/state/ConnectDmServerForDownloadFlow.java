/*
 * Runs the DM-server session that comes before a firmware download. start opens a DmConnection
 * whose callbacks come back into this object. On success the connection checks the result, the
 * server message is format-checked, an optional detail image is fetched, and the flow moves to
 * "download_waiting". Connection errors, bad formats and invalid results leave through "idle".
 * Each asynchronous callback first checks isActive, so a result that arrives after changeFlow has
 * already switched flows does nothing. Whether a screen is shown or a wake lock is taken depends
 * on the update policy being NONE with the app in the foreground.
 */
package com.ixvano.android.osv.controller.state;

import android.os.AsyncTask;
import android.os.Bundle;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.OsvMessageManager;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.TimeHelper;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.controller.common.ConnectDmServerCommonFlow;
import com.ixvano.android.osv.controller.common.DmConnection;
import com.ixvano.android.osv.controller.common.ImageCache;
import com.ixvano.android.osv.controller.common.ImageDownloadAsyncTask;
import com.ixvano.android.osv.idle.BootUpdateHelper;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.FlowHelper;
import com.ixvano.android.osv.setting.Settings;

/****************************************************************************************************
 * Class name  : ConnectDmServerForDownloadFlow
 * Class for Connect DM Server Flow
 ***************************************************************************************************/
public class ConnectDmServerForDownloadFlow extends ConnectDmServerCommonFlow implements DmConnection.DmCallback, ImageDownloadAsyncTask.Callback {
    /**
     * Connection opened by start and kept so onDmSuccess can ask it to check the download result;
     * null until start runs.
     */
    private DmConnection mDmConnection;

    @Override
    public void start() {
        LogMgr.enter("");

        super.start();

        OsvMessageManager.getInstance().destroy();

        int updatePolicyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();

        // Only policy NONE in the foreground puts the user in front of S3, and then no wake lock
        // is taken here. Any other policy, or running in the background, takes a 60000 ms (one
        // minute) wake lock instead. That lock is released in onApplicationLaunched, in the
        // non-foreground branch of onDmResultInvalid and resetStatus, or on a change to POSTPONE.
        if (updatePolicyValue == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE && isForeground()) {
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S3);
        } else {
            DmcController.getInstance().getUtils().acquireWakeLock(60000L);
            LogMgr.logic("A21", "Acquire WakeLock (Duration:1min)");
        }

        // This flow is passed as both arguments, so the DmCallback methods below receive the
        // connection's outcome.
        mDmConnection = new DmConnection(this, this);
        mDmConnection.start();

        LogMgr.exit("");
    }

    /**
     * A policy other than NONE gets only n21 and no screen. Under NONE the saved download grant
     * picks the screen: S3 when granted, S56 when not.
     */
    @Override
    public void onUserRequest() {
        LogMgr.enter("");

        int updatePolicyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();

        if (updatePolicyValue != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            StatusBarManager.getInstance().n21();
            LogMgr.debug("Current policy : Not NONE");
            LogMgr.exit("");
            return;
        }

        // Confirmation of download
        if (Settings.getInstance().isDownloadGranted()) {
            // Download permissions : Yes
            LogMgr.logic("D90", "Download is granted ?", "Yes");
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S3);

        } else {
            // Download permissions : No
            LogMgr.logic("D90", "Download is granted ?", "No");
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S56);
        }

        LogMgr.exit("");
    }

    /**
     * Consent leads to S3, the same screen a granted user request reaches.
     */
    @Override
    public void onHandleDownloadConsentEvent() {
        LogMgr.enter("");

        EventManager.getInstance().showScreenOrNotification(UIManager.ID.S3);

        LogMgr.exit("");
    }

    /**
     * The APN is restored only under policy NONE, but the wake lock is released under every
     * policy. The flow itself is not changed here.
     */
    @Override
    public void onApplicationLaunched(Bundle extras) {
        LogMgr.enter("");

        int updatePolicyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();

        // When system update policy is NONE
        if (updatePolicyValue == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.debug("Current policy : NONE");

            // Restore APN
            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
        }

        DmcController.getInstance().getUtils().releaseWakeLock();
        LogMgr.logic("A24", "Release WakeLock");

        LogMgr.exit("");
    }

    /**
     * Marks this as the download variant; the install flow returns false.
     */
    @Override
    public boolean isDownload() {
        LogMgr.enter("");
        LogMgr.exit("true");

        return true;
    }

    /**
     * AUTOMATIC and WINDOWED clear notifications and activities and restore the APN, but the flow
     * and its running connection stay. POSTPONE also resets the application state, releases the
     * wake lock and returns to idle. NONE and any other value do nothing.
     */
    @Override
    public void onSystemUpdatePolicyChanged(int nowPolicy) {
        LogMgr.enter("nowPolicy = " + nowPolicy);

        switch (nowPolicy) {
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_AUTOMATIC:
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED:
               // UI Delete
               StatusBarManager.getInstance().deleteAllNotification();
               EventManager.getInstance().destroyAllActivity();

                // Restore APN
                ApnManager.getInstance().restoreFotaApn();
                LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
                break;
            // When system update policy is Failed
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE:

                // Delete Init Flag
                FlowHelper flowHelper = new FlowHelper();
                flowHelper.initializeApplicationState();

                // Restore APN
                ApnManager.getInstance().restoreFotaApn();
                LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

                DmcController.getInstance().getUtils().releaseWakeLock();
                LogMgr.logic("A24", "Release WakeLock");

                changeFlow("idle");

                LogMgr.exit("");
                return;
            default:
                break;
        }

        LogMgr.exit("");
    }

    /**
     * The result check is left to the connection object; the null check guards the field rather
     * than the callback order.
     */
    @Override
    public void onDmSuccess() {
        LogMgr.enter("");

        // Already flow changed and this processing is asynchronous and unnecessary processing is executed after flow changed.
        if (!isActive()) {
            LogMgr.exit("");
            return;
        }

        // After authentication of DM server were completed.
        if (mDmConnection != null) {
            mDmConnection.checkResultForDownload();
        }

        LogMgr.exit("");

    }

    /**
     * errorReason is not looked at; every connection error takes the same resetStatus path to
     * idle.
     */
    @Override
    public void onDmError(int errorReason) {
        LogMgr.enter("");

        // Already flow changed and this processing is asynchronous and unnecessary processing is executed after flow changed.
        if (!isActive()) {
            LogMgr.exit("");
            return;
        }

        // There were an error at the time of connection of DM server.
        resetStatus();
        LogMgr.exit("");
    }

    @Override
    public void onDmResultValid() {
        LogMgr.enter("");

        // Already flow changed and this processing is asynchronous and unnecessary processing is executed after flow changed.
        if (!isActive()) {
            LogMgr.exit("");
            return;
        }

        // The message from DM server is normal.
        // Format Check
        OsvMessageManager osvMessageManager = OsvMessageManager.getInstance();
        // A message that fails the format check is handled like a connection error: no image
        // download and no move to download_waiting.
        if (!osvMessageManager.checkXmlFormat()) {
            LogMgr.debug("Format Check NG.");

            resetStatus();

            LogMgr.exit("");
            return;
        }

        // Download image
        downloadImageIfNeeded();

        LogMgr.exit("");

    }

    /**
     * errorReason is ignored. Under NONE in the foreground, S18 is shown and the APN restored,
     * while the wake lock is left alone because start took none under the same condition.
     * Otherwise the lock is released, but the APN is not restored. Both branches end in idle.
     */
    @Override
    public void onDmResultInvalid(int errorReason) {
        LogMgr.enter("");

        // Already flow changed and this processing is asynchronous and unnecessary processing is executed after flow changed.
        if (!isActive()) {
            LogMgr.exit("");
            return;
        }

        int updatePolicyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();

        if (updatePolicyValue == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE && isForeground()) {
            // Foreground
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S18);

            // Restore APN
            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
        } else {
            DmcController.getInstance().getUtils().releaseWakeLock();
            LogMgr.logic("A24", "Release WakeLock");
        }
        changeFlow("idle");

        LogMgr.exit("");
    }



    /**
     * Continuation of downloadImageIfNeeded once the background image task reports back. It is
     * skipped if the flow changed while the image was loading.
     */
    @Override
    public void onImageDownloadFinish() {
        LogMgr.enter("");

        if (!isActive()) {
            LogMgr.exit("");
            return;
        }

        doCheckAutoDownload();

        LogMgr.exit("");
    }

    /**
     * Reached either directly, when the message has no image URL, or after the image download
     * finishes. In every case it saves the popup time and the package URL, restarts the resume
     * timer, clears the user-confirm flag and moves to download_waiting. Only the auto-download
     * decision between these steps is conditional.
     */
    private void doCheckAutoDownload() {
        Settings settings;

        LogMgr.enter("");

        // Save popup window time
        Settings.getInstance().setPopupDateTime(System.currentTimeMillis());
        LogMgr.logic("A64", "Save popup window time");

        settings = Settings.getInstance();

        // Save latest retrieved url
        String url = settings.getPackageInfo().getUrl();
        settings.setConfirmedPackageUrl(url);
        LogMgr.logic("A82", "Set confirmed package url");

        // Resume timer reset
        TimeHelper timeHelper = new TimeHelper();
        // Cancel then set, so the resume timer is restarted rather than added to.
        timeHelper.cancelResumeTimer();

        // Set resume timer
        timeHelper.setResumeTimer();
        LogMgr.logic("A87", "Set resume timer");

        // Confirm auto update permission.
        int updatePolicyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();

        // Auto-download is considered only when the user is not there to decide. Example: NONE in
        // the foreground skips the check, while NONE in the background, or any other policy, runs
        // it.
        if (updatePolicyValue != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE || !isForeground()) {
            FlowHelper flowHelper = new FlowHelper();
            // The decision depends on the session type kept in the inherited field; only an OSV
            // session also switches on auto-download mode.
            if (flowHelper.checkAutoDownload(field.sessionType)) {
                // Auto download permissions : Yes
                LogMgr.logic("D47", "Check Auto Download ?", "Yes");

                // Save auto download mode.
                settings.setAutoDownloading(true);
                LogMgr.logic("A39", "Set Auto downloading flag");

                // Auto Download (OSV session)
                if (field.sessionType == Constants.SessionType.OSV) {
                    new FlowHelper().setupAutoDownloadMode();
                }
            }
        }

        // Reset user confirm done flag
        Settings.getInstance().setUserConfirmDone(false);

        // Transition to download waiting
        changeFlow("download_waiting");

        LogMgr.exit("");
    }

    /**
     * With an image URL, a default image is stored, the download runs asynchronously and
     * doCheckAutoDownload waits for onImageDownloadFinish. Without one, doCheckAutoDownload runs
     * at once. Both branches record in Settings whether the URL tag was present.
     */
    private void downloadImageIfNeeded() {
        LogMgr.enter("");

        // Image cache
        ImageCache imageCache = new ImageCache(getContext(), ImageCache.DATABASE_NAME);

        // Receive URL
        String updateDetailImageUrl = OsvMessageManager.getInstance().getUpdateDetailImageUrl();
        boolean enableUrlTag = false;

        if (updateDetailImageUrl != null) {
            enableUrlTag = true;
            // Set default image
            imageCache.setDefaultImage(ImageCache.DEFAULT_ID, getContext(), updateDetailImageUrl);

            // Start download
            ImageDownloadAsyncTask imageDownloadTask = new ImageDownloadAsyncTask(updateDetailImageUrl, getContext(), this);
            LogMgr.debug("ImageDownloadAsyncTask execute.");
            // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind other
            // AsyncTasks on the default serial executor.
            imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            LogMgr.debug("URL TAG is enabled?" + enableUrlTag);
            Settings.getInstance().setImageUrlTagEnabled(enableUrlTag);

            doCheckAutoDownload();

            LogMgr.exit("");
            return;
        }
        LogMgr.debug("URL TAG is enabled?" + enableUrlTag);
        Settings.getInstance().setImageUrlTagEnabled(enableUrlTag);

        LogMgr.exit("");
    }

    /**
     * Shared error exit. An on-boot request first asks BootUpdateHelper to retry. Under NONE in
     * the foreground S35 is shown; otherwise the wake lock is released. The APN is restored in
     * both cases before the move to idle.
     */
    private void resetStatus() {
        LogMgr.enter("");

        if (field.requestType == Constants.RequestType.ON_BOOT) {
            BootUpdateHelper bootUpdateHelper = new BootUpdateHelper();
            bootUpdateHelper.retry();
        }

        int updatePolicyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();

        if (updatePolicyValue == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE && isForeground()) {
            // Error screen display
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S35);
        } else {
            DmcController.getInstance().getUtils().releaseWakeLock();
            LogMgr.logic("A24", "Release WakeLock");
        }

        ApnManager.getInstance().restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

        changeFlow("idle");

        LogMgr.exit("");
    }

}
