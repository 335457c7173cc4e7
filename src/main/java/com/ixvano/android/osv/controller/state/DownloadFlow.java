/*
 * Runs the download stage of an update state machine, from the runtime-permission check to the
 * hand-off to install, failure or waiting states via changeFlow. Once permissions are granted,
 * permissionsAllowedProcess acquires the wake and Wi-Fi locks and starts an asynchronous
 * pre-check. A zero pre-check result marks the download active and starts a ConnectTask, which
 * fetches the package off the UI thread and reports percentages. ConnectTask's result code then
 * picks install_waiting, downloadFailedProcess (to idle) or downloadStopProcess (to resume_waiting
 * or download_waiting). Outside events branch mostly on the system update policy and Settings
 * flags, and mIsPreCheckingDownload keeps a second pre-check from starting while one is pending.
 */
package com.ixvano.android.osv.controller.state;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.HttpConnectException;
import com.ixvano.android.common.util.HttpDownloader;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.StringUtils;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.OsvMessageManager;
import com.ixvano.android.osv.PermissionManager;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.SwupFlow;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.controller.common.DownloadCommon;
import com.ixvano.android.osv.controller.common.DownloadCommonFlow;
import com.ixvano.android.osv.intro.IntroductionAsyncTask;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.FlowHelper;
import com.ixvano.android.osv.setting.PackageInfo;
import com.ixvano.android.osv.setting.Settings;

import java.io.IOException;
import java.util.Map;

/**
 * The Flow Class in Download State.
 */
public class DownloadFlow  extends DownloadCommonFlow{

    /**
     * Upper bound on execute attempts when the downloader throws a plain IOException;
     * HttpConnectException is rethrown at once and never retried.
     */
    private static final int RETRY_COUNT = 2;
    /**
     * A 404 response maps to result 16, which onPostExecute sends to downloadFailedProcess instead
     * of the stop path used for other network errors.
     */
    private static final int HTTP_ERROR_CODE_404 = 404;

    /**
     * Created fresh in PreCheckDownloadListener.onChecked just before each ConnectTask starts; it
     * stays null until the first successful pre-check, which is why cancelDownload null-checks it.
     */
    private HttpDownloader mDownloader;
    /**
     * Read from Settings at the same moment as mDownloader is created; doInBackground takes the
     * URL, expected size and local file path from it.
     */
    private PackageInfo mPackageInfo;
    private ConnectTask mTask;

    /**
     * Set to true just before every preCheckDownload call and cleared first thing in onChecked.
     * While it is true, onShowScreen does not start another pre-check and onApplicationLaunched
     * leaves the state alone.
     */
    private boolean mIsPreCheckingDownload = false;

    /**
     * Denied permissions leave this state unless the S54 permission screen is actually displayed
     * in the foreground; in that case the flow stays here and waits for
     * onRuntimePermissionsAllowed or onRuntimePermissionsDenied.
     */
    @Override
    public void start() {
        LogMgr.enter("");
        super.start();

        if (!PermissionManager.getInstance().checkPermissions()) {
            LogMgr.logic("D67", "check permission", "deny");
            if (isForeground()) {
                int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S54);
                // A notification result or any other non-screen result falls through to the policy
                // check below.
                if (result == EventManager.SCREEN_DISPLAYED) {
                    LogMgr.exit("");
                    return;
                }
            }
            int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
            // Under a managed policy, the n14 notice is posted and the flow goes to
            // resume_waiting. Under the NONE policy, the reason is stored and the flow goes to
            // download_waiting instead.
            if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                StatusBarManager.getInstance().n14();
                changeFlow("resume_waiting");
                LogMgr.exit("");
                return;
            }
            Settings.getInstance().setErrorReason(-268435456);
            changeFlow("download_waiting");
            LogMgr.exit("");
            return;
        }

        LogMgr.logic("D67", "check permission", "allow");

        // Lock acquisition and the pre-check happen only after permissions pass.
        permissionsAllowedProcess();

        LogMgr.exit("");
    }

    @Override
    public void stop() {
        LogMgr.enter("");

        Settings.getInstance().setDownloading(false);

        LogMgr.exit("");
    }

    /**
     * Called once the permission screen shown by start or onUserRequest is granted, and takes the
     * same path as start's allow branch.
     */
    @Override
    public void onRuntimePermissionsAllowed() {
        LogMgr.enter("");

        permissionsAllowedProcess();

        LogMgr.exit("");
    }

    @Override
    public void onRuntimePermissionsDenied() {
        LogMgr.enter("");

        // Because this reason is one of the four listed in downloadStopProcess, under the NONE
        // policy the flow ends in download_waiting, not resume_waiting.
        downloadStopProcess(-268435456);

        LogMgr.exit("");
    }

    @Override
    public void onApplicationLaunched(Bundle params) {
        LogMgr.enter("");

        // Check the system update policy
        final int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        // Under a managed policy, the app launch only matters when permissions are missing;
        // otherwise the current state and download are kept untouched.
        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            if (!PermissionManager.getInstance().checkPermissions()) {
                LogMgr.logic("D67", "check permission", "deny");
                // After the notice for permissions, the SWUP to Resume Waiting State.
                changeFlow("resume_waiting");
            }
            LogMgr.exit("");
            return;
        }

        // System Update Policy == "Allow"

        int errorReason = 251658240;
        // A running download survives the launch only if the APN is unchanged, in which case only
        // the n3 progress notification is re-posted. A changed APN cancels the task and falls
        // through to the cleanup below.
        if (Settings.getInstance().isDownloading()) {
            if (ApnManager.getInstance().isApnChanged()) {
                cancelDownload();
            } else {
                // After display the state, the process is terminated.
                StatusBarManager.getInstance().n3();
                LogMgr.exit("");
                return;
            }
        } else {
            if (Settings.getInstance().isApnChanged()) {
                // The default error reason is kept.
            } else {
                // A pending pre-check is left to its listener, which decides the next state
                // itself.
                if (mIsPreCheckingDownload) {
                    LogMgr.exit("");
                    return;
                }
                // Change the error reason code when the permission screen or dialog is shown.
                UIManager.ID id = (UIManager.ID) params.getSerializable(
                        "display_screen_main_activity");
                // getSerializable returns null when the key is absent, and null never equals S54,
                // so the dialog check decides. Example: not downloading, APN unchanged, no
                // pre-check pending, screen S54 gives -268435456 instead of the default 251658240.
                if (id == UIManager.ID.S54) {
                    errorReason = -268435456;
                } else if (PermissionManager.getInstance().isPermissionsDialogDisplayed()) {
                    errorReason = -268435456;
                }
            }
        }
        Settings.getInstance().setErrorReason(errorReason);

        // Same cleanup as downloadStopProcess: restore the APN, drop the progress notification and
        // release both locks before moving to download_waiting.
        ApnManager.getInstance().restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N3);

        // Release WakeLock
        DmcController.getInstance().getUtils().releaseWakeLock();
        LogMgr.logic("A24", "Release WakeLock");

        // Release WifiLock
        DmcController.getInstance().getUtils().releaseWifiLock();
        LogMgr.logic("A27", "Release WifiLock");

        // The SWUP to Download Waiting State.
        changeFlow("download_waiting");

        LogMgr.exit("");
    }

    @Override
    public void onShowScreen() {
        LogMgr.enter("");

        if (mIsPreCheckingDownload) {
            LogMgr.exit("");
            return;
        }

        // The stored reason is reset to -1 before each pre-check, matching
        // permissionsAllowedProcess.
        Settings.getInstance().setErrorReason(-1);
        mIsPreCheckingDownload = true;
        new DownloadCommon().preCheckDownload(new PreCheckDownloadListener(), this);

        LogMgr.exit("");
    }

    /**
     * Checks run in a fixed order: policy, download grant, user confirmation, permissions, then
     * download state. The first failing check shows its screen or notice and returns, and only a
     * request that passes all of them reaches the S3 confirmation.
     */
    @Override
    public void onUserRequest() {
        LogMgr.enter("");

        // Check the system update policy
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            StatusBarManager.getInstance().n21();
            LogMgr.exit("");
            return;
        }
        // System Update Policy == "Allow"

        if (!Settings.getInstance().isDownloadGranted()) {
            LogMgr.logic("D90", "Download is granted ?", "No");
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S56);
            LogMgr.exit("");
            return;
        }
        LogMgr.logic("D90", "Download is granted ?", "Yes");

        if (!Settings.getInstance().isUserConfirmDone()) {
            LogMgr.logic("D70", "Check confirm user allow", "No");
            Bundle bundle = new Bundle();
            // S4 receives -1 as its error_reason, the same value onHandleDownloadConsentEvent
            // passes.
            bundle.putInt("error_reason", -1);
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S4, bundle);
            LogMgr.exit("");
            return;
        }
        LogMgr.logic("D70", "Check confirm user allow", "Yes");

        if (!PermissionManager.getInstance().checkPermissions()) {
            LogMgr.logic("D67", "check permission", "deny");
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S54);
            LogMgr.exit("");
            return;
        }
        LogMgr.logic("D67", "check permission", "allow");

        if (Settings.getInstance().isDownloading()) {
            // Download progress
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S5);
            LogMgr.exit("");
            return;
        }

        // Download confirmation
        EventManager.getInstance().showScreenOrNotification(UIManager.ID.S3);

        LogMgr.exit("");
    }

    /**
     * A shorter form of onUserRequest that skips the policy, grant and permission checks and
     * starts at user confirmation.
     */
    @Override
    public void onHandleDownloadConsentEvent() {
        LogMgr.enter("");

        if (!Settings.getInstance().isUserConfirmDone()) {
            LogMgr.logic("D70", "Check confirm user allow", "No");
            Bundle bundle = new Bundle();
            bundle.putInt("error_reason", -1);
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S4, bundle);
            LogMgr.exit("");
            return;
        }
        LogMgr.logic("D70", "Check confirm user allow", "Yes");

        if (Settings.getInstance().isDownloading()) {
            // Download progress
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S5);
        } else {
            // Download confirmation
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S3);
        }

        LogMgr.exit("");
    }

    @Override
    public void onStartDownload() {
        LogMgr.enter("");

        if (Settings.getInstance().isDownloading()) {
            // Download progress
            int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S5);
            // If the progress screen cannot be shown but a notification can, the n3 progress
            // notification stands in for it.
            if (result == EventManager.NOTIFICATION_POSSIBLE) {
                StatusBarManager.getInstance().n3();
            }
        } else {
            // Download confirmation
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S3);
        }

        LogMgr.exit("");
    }

    @Override
    public void onResumeTimerExpired() {
        LogMgr.enter("");

        // Cancel the update, the SWUP to Idle State.
        cancelUpdate();

        LogMgr.exit("");
    }

    @Override
    public void onNoticeSettingOFF() {
        LogMgr.enter("");

        // Cancel the update, the SWUP to Idle State.
        cancelUpdate();

        LogMgr.exit("");
    }

    @Override
    public void onSystemUpdatePolicyChanged(int nowPolicy) {
        LogMgr.enter("");

        // Automatic, windowed and postpone policies all close every notification and activity and
        // restore the FOTA APN, but only postpone cancels the update. Other policy values change
        // nothing.
        if ((nowPolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_AUTOMATIC) ||
                (nowPolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED) ||
                (nowPolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE)) {
            StatusBarManager.getInstance().deleteAllNotification();
            EventManager.getInstance().destroyAllActivity();

            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
            if (nowPolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE) {
                // Cancel the update, the SWUP to Idle State.
                cancelUpdate();
                LogMgr.exit("");
                return;
            }
        }

        LogMgr.exit("");
    }

    @Override
    public void handleStopEvent(@NonNull Bundle data) {
        LogMgr.enter("");
        // Bundle.getInt returns 0 when error_reason is missing, and 0 is then passed on as the
        // stop reason.
        int errorReason = data.getInt("error_reason");
        downloadStopProcess(errorReason);
        LogMgr.exit("");
    }

    @Override
    public void handlePostponeEvent() {
        LogMgr.enter("");

        // Under the NONE policy this reason is one of the four that turn off reservation, so
        // postponing leads to download_waiting; under any other policy it leads to resume_waiting.
        int errorReason = 536870912;
        downloadStopProcess(errorReason);

        LogMgr.exit("");
    }

    private void downloadStopProcess(int errorReason) {
        // Reservation defaults to true, so the flow resumes later unless the policy and reason
        // checks below turn it off.
        downloadStopProcess(errorReason, true);
    }

    /**
     * Only ever turns doReservation from true to false, never the reverse, so callers passing
     * false always end in download_waiting. Under a non-NONE policy the reason is not stored and
     * the argument decides alone. Example: policy NONE and reason 262145 give download_waiting;
     * the same reason under a managed policy gives resume_waiting.
     */
    private void downloadStopProcess(int errorReason, boolean doReservation) {
        LogMgr.enter("");

        if (Settings.getInstance().isDownloading()) {
            cancelDownload();
        }

        // Check the system update policy
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            Settings.getInstance().setErrorReason(errorReason);

            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
            ApnManager.getInstance().stopChangeApn();
            // The decision reads back what Settings now holds rather than the argument, so it
            // follows the stored value.
            int storedReason = Settings.getInstance().getErrorReason();
            if ((storedReason == -268435456) ||
                    (storedReason == 268435456) ||
                    (storedReason == 536870912) ||
                    (storedReason == 262145)) {
                doReservation = false;
            }
        }

        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N3);

        // Release WakeLock
        DmcController.getInstance().getUtils().releaseWakeLock();
        LogMgr.logic("A24", "Release WakeLock");

        // Release WifiLock
        DmcController.getInstance().getUtils().releaseWifiLock();
        LogMgr.logic("A27", "Release WifiLock");

        // Both branches run only after the download is cancelled and the locks are released, so
        // the next state starts with neither lock held.
        if (doReservation) {
            // The SWUP to Resume Waiting State.
            changeFlow("resume_waiting");
        } else {
            // The SWUP to Download Waiting State.
            changeFlow("download_waiting");
        }

        LogMgr.exit("");
    }

    /**
     * Http(s) Download Failure Processing
     *
     * @param errorReason The reason of download failure.
     */
    private void downloadFailedProcess(int errorReason) {

        LogMgr.enter("");

        // The reason is stored before DownloadCommon runs its shared failure handling, which
        // receives this flow.
        Settings.getInstance().setErrorReason(errorReason);

        ApnManager.getInstance().stopChangeApn();

        // Http(s) download failure processing
        DownloadCommon downloadCommon = new DownloadCommon();
        downloadCommon.downloadFailedProcess(this);

        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N3);
        changeFlow("idle");

        LogMgr.exit("");
    }

    /**
     * Stops the running HTTP(S) download.
     */
    private void cancelDownload() {
        LogMgr.enter("");

        if (null != mDownloader) {
            mDownloader.cancel();
        }

        if (null != mTask) {
            mTask.cancel(true);
        }

        LogMgr.exit("");
    }

    /**
     * Update Cancel Process
     */
    private void cancelUpdate() {
        LogMgr.enter("");

        // HTTP(S) download stop process
        cancelDownload();

        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N3);

        // Http(s) Download Failure Processing
        DownloadCommon downloadCommon = new DownloadCommon();
        downloadCommon.downloadFailedProcess(this);

        changeFlow("idle");

        LogMgr.exit("");
    }

    /**
     * The process of runtime permissions allow.
     */
    private void permissionsAllowedProcess() {
        LogMgr.enter("");

        Map<String, String> dmNodeCache = DmcController.getInstance().getDmNodeCache();
        // doInBackground reads the authentication values from this cache, so the engine is
        // initialised here whenever no cache is present.
        if (dmNodeCache == null) {
            // Initialize the DM Engine when no DM node cache is present.
            DmcController.getInstance().initDmEngine();
        }

        // Acquire WakeLock
        DmcController.getInstance().getUtils().acquireWakeLock(7200000L);
        LogMgr.logic("A21", "Acquire WakeLock (Duration:120min)");

        // Acquires the Wifi Lock
        DmcController.getInstance().getUtils().acquireWifiLock();
        LogMgr.logic("A26", "Acquire WifiLock");

        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        // Under the NONE policy with the S3 screen shown, the flow waits for the user and only
        // prepares the APN change; a later onShowScreen starts the pre-check. Otherwise the
        // pre-check starts immediately below.
        if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            // System Update Policy is <Allow>
            if (isForeground()) {
                int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S3);
                if (result == EventManager.SCREEN_DISPLAYED) {
                    ApnManager.getInstance().standbyChangeApn();
                    LogMgr.exit("");
                    return;
                }
            }
            Settings.getInstance().setErrorReason(-1);
        }

        mIsPreCheckingDownload = true;
        new DownloadCommon().preCheckDownload(new PreCheckDownloadListener(), this);

        LogMgr.exit("");
    }

    /*
     * Downloads the update package in the background and publishes its progress.
     */
    private class ConnectTask extends AsyncTask<Void, Integer, Integer> {

        @NonNull
        private final DebugKit debug = new DebugKit("/data/data/com.ixvano.android.osv/files/");

        public ConnectTask() {
        }

        // It does not start with UI thread, it should be a background process.
        @Override
        protected Integer doInBackground(Void... params) {

            LogMgr.debug("called.");

            Map<String, String> dmNodeCache = DmcController.getInstance().getDmNodeCache();

            // Setting Authentication information to HTTP(S) Header
            String uid = dmNodeCache.get("AAuthName");
            String pwd = dmNodeCache.get("AAuthSecret");

            String encode = Base64.encodeToString(StringUtils.toUtf8ByteArray(uid + ":" + pwd), Base64.NO_WRAP);
            mDownloader.addHeader("User-Agent", "DOCOMO/2.0/fota");
            mDownloader.addHeader("Authorization", "Basic " + encode);
            mDownloader.addHeader("Connection", "close");

            try {
                // HTTPS Download
                mDownloader.setUrl(mPackageInfo.getUrl());
                mDownloader.setDownloadFileSize(mPackageInfo.getSize());
                mDownloader.setFilePath(mPackageInfo.getLocalPath());

                LogMgr.logic("A5", "Start to download the Update package");
                executeDownload();

            } catch (HttpConnectException e) {
                // Any other response code becomes 32768, which onPostExecute's default branch
                // sends to downloadStopProcess.
                if (e.getResponseCode() == HTTP_ERROR_CODE_404) {
                    LogMgr.error("Download failed.(404)", e);
                    return 16;
                }
                LogMgr.error("Download failed.(Network error)", e);
                return 32768;

            } catch (IOException e) {
                LogMgr.error("Download failed.", e);
                return 100663296;
            }

            return 0;
        }

        private void executeDownload() throws IOException {

            // The marker files are checked only while debug logging is on, in this fixed order,
            // and the first one present decides the outcome without any network access.
            if (LogMgr.isDebugEnabled()) {
                if (debug.exists("download_success")) {
                    LogMgr.debug("download_success has been found");
                    return;
                } else if (debug.exists("server_error")) {
                    LogMgr.debug("server_error has been found");
                    throw new HttpConnectException(HTTP_ERROR_CODE_404, "");
                } else if (debug.exists("dm_error")) {
                    LogMgr.debug("dm_error has been found");
                    throw new HttpConnectException(0, "");
                } else if (debug.exists("file_write_error")) {
                    LogMgr.debug("file_write_error has been found");
                    throw new IOException("");
                }
            }
            int retryCount = 0;
            while (true) {
                try {
                    // Progress is current over size scaled to percent and truncated. Example: 512
                    // of 2048 bytes gives 0.25, which publishes 25.
                    mDownloader.execute(new HttpDownloader.ProgressListener() {
                        @Override
                        public void progress(long current, long size) {
                            LogMgr.debug("called.", current, size);
                            final double p = (double) current / size;
                            publishProgress((int) (p * 100));
                        }
                    });
                } catch (HttpConnectException e) {
                    // HTTP errors come from the server, so rerunning the request is not attempted
                    // here; the exception reaches doInBackground's 404 or network branch.
                    LogMgr.warn("", e);
                    // Restart of download is not performed.
                    throw e;
                } catch (IOException e) {
                    LogMgr.warn("File IO Error. " + e);
                    retryCount++;
                    // With RETRY_COUNT 2 a file IO error gets exactly one retry: the first failure
                    // sets retryCount to 1 and loops, and the second sets it to 2 and rethrows.
                    if (retryCount >= RETRY_COUNT) {
                        throw e;
                    }
                    continue; // i.e., retry
                }
                break; // Since the retry with no error, exit from a while loop.
            }
        }

        // Runs on the UI thread.
        protected void onProgressUpdate(Integer... percent) {
            // If no listener is registered, the update is dropped; percent holds the single value
            // passed to publishProgress.
            SwupFlow.FlowEventListener listener = getEventListener();
            if (listener != null) {
                listener.updateDownloadProgress(percent[0]);
            }
        }

        /*
         * Handles the result of the Http(s) download.
         */
        @Override
        protected void onPostExecute(Integer result) {

            LogMgr.enter("");

            // Results arriving after the flow is no longer active are ignored, so a finished task
            // cannot move a state that is not current.
            if (!DownloadFlow.this.isActive()) {
                LogMgr.exit("");
                return;
            }

            switch (result) {
            case 0:
                // The introduction image is fetched at most once: the flag is set as soon as its
                // task starts, not when it finishes, and only when a non-empty URL exists.
                if (!Settings.getInstance().isIntroductionDownloaded()) {
                    String url = OsvMessageManager.getInstance().getIntroductionInfo();
                    if (url != null && !url.isEmpty()) {
                        LogMgr.logic("A78", "Get introduction image.");
                        final IntroductionAsyncTask task = new IntroductionAsyncTask(getContext());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                        Settings.getInstance().setIntroductionDownloaded(true);
                    }
                }

                // Success cleanup stops network listening, resets the state, stops the APN change,
                // drops the progress notification and releases both locks before install_waiting.
                DmcController.getInstance().getUtils().listenNetworkConnection(false);

                new FlowHelper().resetState();
                LogMgr.logic("A98", "Reset State");
                ApnManager.getInstance().stopChangeApn();

                StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N3);

                // Release WakeLock
                DmcController.getInstance().getUtils().releaseWakeLock();
                LogMgr.logic("A24", "Release WakeLock");

                // Release WifiLock
                DmcController.getInstance().getUtils().releaseWifiLock();
                LogMgr.logic("A27", "Release WifiLock");

                changeFlow("install_waiting");
                break;

            // Only the 404 code goes to the failure path and idle; the network and IO codes fall
            // to default and the stop path.
            case 16:
                DownloadFlow.this.downloadFailedProcess(result);
                break;

            default:
                DownloadFlow.this.downloadStopProcess(result);
            }
            LogMgr.exit("");
        }
    }

    /**
     * Receives the pre-check outcome. Code 32 goes to the failure path, any other non-zero code
     * goes to the stop path, and zero starts the download unless the APN has changed while in the
     * background.
     */
    private class PreCheckDownloadListener implements DownloadCommon.PreCheckDownloadListener {
        @Override
        public void onChecked(int result) {
            LogMgr.enter("");
            // The flag is cleared before the active check, so an inactive flow does not keep
            // blocking later pre-checks.
            mIsPreCheckingDownload = false;
            if (!isActive()) {
                LogMgr.exit("");
                return;
            }

            int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
            if (result != 0) {
                if (result == 32) {
                    downloadFailedProcess(result);
                    LogMgr.exit("");
                    return;
                }
                downloadStopProcess(result);
            } else {
                if (ApnManager.getInstance().isApnChanged() && !isForeground()) {
                    // Passing false guarantees download_waiting whatever the policy, because
                    // downloadStopProcess never turns reservation back on.
                    downloadStopProcess(251658240, false);
                    LogMgr.exit("");
                    return;
                }
                // Active setting
                Settings.getInstance().setDownloading(true);
                // Progress is shown only under the NONE policy; under managed policies the
                // download runs without this screen or notification.
                if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                    if (isForeground()) {
                        int showScreenResult = EventManager.getInstance().showScreenOrNotification(
                                UIManager.ID.S5);
                        if (showScreenResult == EventManager.NOTIFICATION_POSSIBLE) {
                            StatusBarManager.getInstance().n3();
                        }
                    } else {
                        // Unless auto downloading, DL progress is notified to status bar.
                        if (!Settings.getInstance().isAutoDownloading()) {
                            LogMgr.debug("Not auto downloading.");
                            StatusBarManager statusBarManager = StatusBarManager.getInstance();
                            statusBarManager.n3();
                        } else {
                            LogMgr.debug("Auto downloading.");
                        }
                    }
                }

                // A new downloader and package info are taken for each task, so cancelDownload
                // always targets the objects of the latest run.
                mDownloader = new HttpDownloader();
                mPackageInfo = Settings.getInstance().getPackageInfo();

                mTask = new ConnectTask();
                mTask.execute();
           }

            LogMgr.exit("");
        }
    }
}
