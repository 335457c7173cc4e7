/*
 * Runs the A/B install of a downloaded package and decides which flow comes next. startInstall
 * takes a wake lock and launches InstallTask once per flow instance. The task's doInBackground
 * returns the hand-off's immediate code, which onPostExecute handles. The final result arrives
 * later through the callback and is posted to the UI thread as onCompleted. Failures pass through
 * policyChangeLater, whose returned policy chooses between full failure handling and sending
 * result 450. That send then leads to install_waiting, while success leads to reboot_waiting.
 * Event handlers re-show progress while mTask exists, or start the install when it does not.
 */
package com.ixvano.android.osv.controller.state;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.UiThreadHandler;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.Ipl;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.SwupFlow;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.controller.common.InstallCommon;
import com.ixvano.android.osv.controller.common.InstallCommonFlow;
import com.ixvano.android.osv.result.ResultHelper;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.Settings;

/**
 * アップデートパッケージINSTALL
 * ダウンロードしたアップデートパッケージをINSTALLする。
 * INSTALL可能な状態になるまで待ち受ける、もしくはINSTALLに失敗した場合の処理を行う。
 */

public class ABInstallFlow extends InstallCommonFlow implements
        InstallCommon.InstallFailedListener{

    /**
     * Sends result 450 off the main thread, then restores the FOTA APN and moves to
     * install_waiting whatever sendResult returned.
     */
    private class InstallConfirmSendResultTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            LogMgr.enter("");

            boolean result = false;

            ResultHelper resultHelper = new ResultHelper(getContext());
            result = resultHelper.sendResult(450);

            LogMgr.exit("");
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogMgr.enter("");

            // The flow may have been left while the send ran; an inactive flow must neither
            // restore the APN nor change the current flow.
            if (!isActive()) {
                LogMgr.exit("");
                return;
            }
            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
            changeFlow("install_waiting");

            LogMgr.exit("");
        }
    }

    private class InstallTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            LogMgr.enter("");

            // Both callbacks drop events once the flow is inactive and post their work to the UI
            // thread through UiThreadHandler. That keeps field updates and flow changes on that
            // thread.
            int ret = DmcController.getInstance().getIpl().iplUpdateAgentHandoff(new Ipl.IplUpdateAgentHandoffCallback() {
                @Override
                public void onIplStatusUpdate(int stage, float progress) {
                    LogMgr.debug("", stage, progress);
                    if (!isActive()) {
                        LogMgr.exit("");
                        return;
                    }

                    UiThreadHandler.runOnUiThread(getContext(), new Runnable() {
                        @Override
                        public void run() {
                            // progress is scaled to a percent and truncated: 0.376f becomes 37.
                            updateAbInstallProgress((int) (progress*100), stage);
                        }
                    });
                }

                @Override
                public void onIplInstallComplete(int errorCode) {
                    LogMgr.enter("");
                    LogMgr.debug("", errorCode);

                    if (!isActive()) {
                        LogMgr.exit("");
                        return;
                    }
                    UiThreadHandler.runOnUiThread(getContext(), new Runnable() {
                        @Override
                        public void run() {
                            onCompleted(errorCode);
                        }
                    });
                }
            });

            LogMgr.exit("");
            return ret;
        }

        /**
         * Handles the hand-off's immediate return. Codes 2, 3 and 4 call postProcessing with
         * reasons 2, 8 and 16777216. Code 0 means the install continues through the callbacks, so
         * progress is shown. Any other code goes to abortProcessing.
         */
        @Override
        protected void onPostExecute(@NonNull Integer errorCode) {
            LogMgr.enter("result = " + errorCode);

            if (!isActive()) {
                LogMgr.exit("");
                return;
            }

            switch (errorCode) {
                case 2:
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?", "No");
                    postProcessing(2);
                    break;
                case 3:
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?", "No");
                    postProcessing(8);
                    break;
                case 4:
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?", "No");
                    postProcessing(16777216);
                    break;
                case 0:
                    LogMgr.debug("waiting.");
                    // A pending policy only suppresses the progress screen or notification; the
                    // callbacks still deliver progress and completion.
                    int policyChanged = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
                    if (policyChanged != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                        LogMgr.exit("");
                        return;
                    }
                    showProgress();
                    break;
                default:
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?",
                            "-No Update package, Package corrupted");
                    abortProcessing();
                    break;
            }

            LogMgr.exit("");
        }

        /**
         * Caches the stage and percent so showS63 can rebuild the screen with current values, and
         * forwards them to the event listener if one is attached.
         */
        private void updateAbInstallProgress(int progress, int status) {
            mStatusCode = status;
            mProgress = progress;

            SwupFlow.FlowEventListener listener = getEventListener();
            if (listener != null) {
                listener.updateAbInstallProgress(progress, status);
            }
        }

        /**
         * CONTINUABLE_ERROR is treated like a recoverable hand-off failure with reason 2. SUCCESS
         * goes to reboot waiting, and every other code aborts.
         */
        private void onCompleted(int errorCode) {
            LogMgr.enter("errorCode = " + errorCode);

            switch (errorCode) {
                case Ipl.IplInstallResults.CONTINUABLE_ERROR:
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?", "CONTINUABLE");
                    postProcessing(2);
                    break;
                case Ipl.IplInstallResults.SUCCESS://正常
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?", "SUCCESS");
                    finishInstall();
                    break;
                default:
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?", "NON_CONTINUABLE");
                    abortProcessing();
                    break;
            }

            LogMgr.exit("");
        }

        /**
         * INSTALL失敗(継続不可)時の後処理
         */
        private void abortProcessing() {
            LogMgr.enter("");

            // Reason 4 is stored as the error reason only when no policy was in force.
            // installFailedProcess always receives 450 on this path.
            policyChangeLater(4);

            InstallCommon install = new InstallCommon();
            install.installFailedProcess(getContext(),
                    ABInstallFlow.this,
                    450,
                    ABInstallFlow.this);

            LogMgr.exit("");
        }

        /**
         * Under POSTPONE the failure gets full install-failure handling. Otherwise result 450 is
         * sent and the flow returns to install_waiting. Example: CONTINUABLE_ERROR with policy
         * NONE stores reason 2, sends 450, then moves to install_waiting.
         */
        private void postProcessing(int errorCode) {
            LogMgr.enter("reason = " + errorCode);

            // ポリシー値が3の場合はINSTALL失敗処理を行う
            if (policyChangeLater(errorCode) == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE) {
                InstallCommon install = new InstallCommon();
                install.installFailedProcess(getContext(),
                        ABInstallFlow.this,
                        errorCode,
                        ABInstallFlow.this);
                LogMgr.exit("");
                return;
            }

            (new ABInstallFlow.InstallConfirmSendResultTask()).execute();

            LogMgr.exit("");
        }

        /**
         * Clears the popup timer and releases the wake lock taken in startInstall before switching
         * to reboot_waiting.
         */
        private void finishInstall() {
            LogMgr.enter("");
            //Clear popup display timer
            Settings.getInstance().setPopupDateTime(0);
            LogMgr.logic("A65", "Clear popup window time");
            DmcController.getInstance().getUtils().releaseWakeLock();
            LogMgr.logic("A24", "Release WakeLock");

            changeFlow("reboot_waiting");

            LogMgr.exit("");
        }
    }
    
    /**
     * Non-null once a task has started in this instance. It is set to null only in start, so later
     * events re-show progress instead of starting a second hand-off.
     */
    @Nullable private InstallTask mTask;
    /**
     * Last stage reported by the agent; it is set to INSTALLING before each new task.
     */
    private int mStatusCode;
    /**
     * Last progress percent; it is reset to 0 before each new task.
     */
    private int mProgress;

    @Override
    public void start() {
        LogMgr.enter("");

        super.start();

        // Copied before the early return below, so it is set even when the install is not launched
        // here.
        field.sessionType = Settings.getInstance().getSessionType();
        
        mTask = null;

        // With no previous flow nothing starts here; a later event handler launches the install
        // through startInstall.
        if (prevFlow == null) {
            LogMgr.exit("");
            return;
        }

        startInstall();

        LogMgr.exit("");
    }
    
    private void startInstall() {
        LogMgr.enter("");

        // 30*60*1000L is 1,800,000 ms. The lock is requested on every call, even when a task
        // already exists. It is released in finishInstall or, when no policy is in force, in
        // policyChangeLater.
        DmcController.getInstance().getUtils().acquireWakeLock(30*60*1000L); // 30分
        LogMgr.logic("A21", "Acquire WakeLock (Duration:30min)");

        // Prevents a second concurrent hand-off within this flow instance.
        if (mTask == null) {
            mStatusCode = Ipl.IplUpdateStatusConstants.INSTALLING;
            mProgress = 0;
            mTask = new InstallTask();
            mTask.execute();
        }

        LogMgr.exit("");
    }

    @Override
    public void processCompleted() {
        LogMgr.enter("");

        // Ignored after the flow has been left; otherwise the flow returns to idle.
        if (!isActive()) {
            LogMgr.exit("");
            return;
        }

        changeFlow("idle");

        LogMgr.exit("");
    }

    private void showProgress() {
        LogMgr.enter("");

        // In the foreground the S63 progress screen is shown; in the background only notification
        // n18 is posted.
        if (isForeground()) {
            showS63();
        } else {
            StatusBarManager.getInstance().n18();
        }

        LogMgr.exit("");
    }

    private void showS63() {
        LogMgr.enter("");

        // Packs the cached progress and stage so the screen opens at the current state. If
        // EventManager answers NOTIFICATION_POSSIBLE, n18 is posted as well.
        Bundle bundle = new Bundle();
        bundle.putInt(EventManager.KEY_AB_INSTALL_PROGRESS, mProgress);
        bundle.putInt(EventManager.KEY_AB_INSTALL_STATUS, mStatusCode);

        int res = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S63, bundle);
        if (res == EventManager.NOTIFICATION_POSSIBLE) {
            StatusBarManager.getInstance().n18();
        }

        LogMgr.exit("");
    }

    @Override
    public void onUserRequest(){
        LogMgr.enter("");

        // While a policy change is pending, user requests only show n21 and start nothing.
        int policyChanged = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
        if (policyChanged != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            StatusBarManager.getInstance().n21();
            LogMgr.exit("");
            return;
        }

        // Without download consent the S56 screen is shown and no install starts.
        if(!Settings.getInstance().isDownloadGranted()) {
            LogMgr.logic("D90", "Download is granted ?", "No");
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S56);
            LogMgr.exit("");
            return;
        }
        LogMgr.logic("D90", "Download is granted ?", "YES");

        if (mTask != null) {
            showS63();
        } else {
            startInstall();
        }

        LogMgr.exit("");
    }
    
    @Override
    public void onHandleDownloadConsentEvent() {
        LogMgr.enter("");

        if (mTask != null) {
            showS63();
        } else {
            startInstall();
        }

        LogMgr.exit("");
    }

    @Override
    public void onMainUserLogin() {
        LogMgr.enter("");
        // startInstall starts a task only if none exists; otherwise it only re-acquires the wake
        // lock.
        startInstall();
        LogMgr.exit("");
    }

    @Override
    public void onDoPollingTimerExpired() {
        LogMgr.enter("");
        startInstall();
        LogMgr.exit("");
    }

    @Override
    public void onBootCompleted() {
        LogMgr.enter("");
        // The APN is always restored first. A second restore runs only when no policy change is
        // pending.
        ApnManager.getInstance().restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

        // Consumes the flag set by onSystemUpdatePolicyChanged and restarts the policy timer once.
        if (Settings.getInstance().isSystemUpdatePolicyChanged()) {
            Settings.getInstance().setSystemUpdatePolicyChanged(false);
            SystemUpdatePolicyManager.getInstance().setSystemUpdatePolicyTimer();
        }

        int policyChanged = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
        if (policyChanged == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
        }

        startInstall();

        LogMgr.exit("");
    }

    @Override
    public void onProcessKilled() {
        LogMgr.enter("");
        // The APN is restored only when no policy change is pending; startInstall runs either way.
        int policyChanged = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
        if (policyChanged == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
        }
        startInstall();
        LogMgr.exit("");
    }

    @Override
    public void onApplicationLaunched(Bundle bundle) {
        LogMgr.enter("");
        // With a pending policy change this does nothing. Otherwise it restores the APN and posts
        // n18 without starting an install.
        int policyChanged = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
        if (policyChanged != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return;
        }
        ApnManager.getInstance().restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

        StatusBarManager.getInstance().n18();

        LogMgr.exit("");
    }

    @Override
    public void onSystemUpdatePolicyChanged(int nowPolicy){
        LogMgr.enter("");
        // Only records that a change was accepted. The timer restart happens later in
        // onBootCompleted or policyChangeLater, which both clear the flag.
        if (SystemUpdatePolicyManager.getInstance().checkSystemUpdatePolicyChanged()) {
            Settings.getInstance().setSystemUpdatePolicyChanged(true);
            LogMgr.logic("A85", "Accept changed policy");
        }
        LogMgr.exit("");
    }

    @Override
    public void stop() {
        LogMgr.enter("");

        // Only n18 is removed; the wake lock and any running task are left as they are.
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N18);

        LogMgr.exit("");
    }

    /**
     * Returns the policy value read before the changed flag is handled, so callers branch on the
     * policy that was in force. With NONE it stores the reason, removes n18 and n21, and releases
     * the wake lock. With a policy set it removes all notifications and destroys activities
     * instead. Example: postProcessing(8) under NONE stores 8 and gets NONE back.
     */
    private int policyChangeLater(int reason){
        LogMgr.enter("");

        int before = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (Settings.getInstance().isSystemUpdatePolicyChanged()) {
            Settings.getInstance().setSystemUpdatePolicyChanged(false);
            SystemUpdatePolicyManager.getInstance().setSystemUpdatePolicyTimer();
        }

        if (before == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE){
            Settings.getInstance().setErrorReason(reason);
            StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N18);
            StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N21);
            DmcController.getInstance().getUtils().releaseWakeLock();
            LogMgr.logic("A24", "Release WakeLock");
        } else {
            StatusBarManager.getInstance().deleteAllNotification();
            EventManager.getInstance().destroyAllActivity();
        }

        LogMgr.exit("");
        return before;
    }
}
