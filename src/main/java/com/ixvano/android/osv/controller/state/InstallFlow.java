/*
 * Install step of the update controller. start() diverts to error handling during a voice call;
 * otherwise InstallTask calls the IPL update-agent handoff in the background and onPostExecute
 * maps its return code either to the "reboot_waiting" flow or to error handling.
 * postponeErrorProcess first runs policyChangeLater, which applies any deferred policy change and
 * stores the error or clears all UI; under POSTPONE it runs InstallCommon's failure processing,
 * otherwise it sends result 450, restores the APN and moves to "install_waiting". Async callbacks
 * act only while the flow is still active.
 */
package com.ixvano.android.osv.controller.state;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.controller.common.InstallCommon;
import com.ixvano.android.osv.controller.common.InstallCommonFlow;
import com.ixvano.android.osv.result.ResultHelper;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.Settings;

/**
 * アップデートインストール処理Flow
 *
 */
public class InstallFlow extends InstallCommonFlow implements InstallCommon.InstallFailedListener {

    @Override
    public void start() {
        LogMgr.enter("");
        super.start();
        // The call check runs after super.start() and before any handoff; 134217728 is the reason
        // passed on for this case.
        if (DmcController.getInstance().getUtils().isInCall()) {
            LogMgr.logic("D27", "Voice call in progress ?", "Yes");
            postponeErrorProcess(134217728);
            LogMgr.exit("");
            return;
        }

        // The handoff runs off the main thread; its outcome is handled in
        // InstallTask.onPostExecute.
        new InstallTask().execute();
        LogMgr.exit("");
    }

    @Override
    public void processCompleted() {
        LogMgr.enter("");
        if (!isActive()) {
            LogMgr.exit("");
            return;
        }
        // Leaves for idle only if this flow is still the active one.
        changeFlow("idle");
        LogMgr.exit("");
    }

    @Override
    public void onUserRequest() {
        LogMgr.enter("");
        // Uses the pending policy rather than the current value, so a policy change received
        // during install already blocks the request with N21.
        int policyMode = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
        if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE != policyMode) {
            StatusBarManager.getInstance().n21();
            LogMgr.exit("");
            return;
        }

        boolean isDownloadGranted = Settings.getInstance().isDownloadGranted();
        if (isDownloadGranted) {
            LogMgr.logic("D90", "Download is granted ?", "Yes");
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S20);
        } else {
            LogMgr.logic("D90", "Download is granted ?", "No");
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S56);
        }
        LogMgr.exit("");
    }

    @Override
    public void onHandleDownloadConsentEvent() {
        LogMgr.enter("");
        EventManager.getInstance().showScreenOrNotification(UIManager.ID.S20);
        LogMgr.exit("");
    }

    @Override
    public void onSystemUpdatePolicyChanged(int nowPolicy) {
        LogMgr.enter("");
        // The change is only recorded here; policyChangeLater applies it when an install error
        // occurs.
        if (SystemUpdatePolicyManager.getInstance().checkSystemUpdatePolicyChanged()) {
            Settings.getInstance().setSystemUpdatePolicyChanged(true);
            LogMgr.logic("A85", "Accept changed policy");
        }
        LogMgr.exit("");
    }

    private void postponeErrorProcess(int errorReason) {
        LogMgr.enter("");
        // The policy compared is the one read in policyChangeLater before its side effects, not
        // re-read afterwards.
        if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE == policyChangeLater(errorReason)) {
            // ポリシーが3の場合はインストール失敗処理を実行する
            new InstallCommon().installFailedProcess(getContext(), this, errorReason, this);
            LogMgr.exit("");
            return;
        }
        new InstallConfirmSendResultTask().execute();
        LogMgr.exit("");
    }

    private int policyChangeLater(int errorReason) {
        LogMgr.enter("");
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        LogMgr.debug("policy = " + policy);

        // A recorded policy change is consumed once: the flag is cleared and the policy timer
        // started.
        if (Settings.getInstance().isSystemUpdatePolicyChanged()) {
            Settings.getInstance().setSystemUpdatePolicyChanged(false);
            SystemUpdatePolicyManager.getInstance().setSystemUpdatePolicyTimer();
        }

        // Under NONE the UI stays and the reason is stored for a later error screen; any other
        // policy removes every notification and activity instead.
        if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE == policy) {
            // エラー時のリザルトコードを設定する
            Settings.getInstance().setErrorReason(errorReason);
            // 通知を削除する
            StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N21);
        } else {
            // 全ての通知を削除する
            StatusBarManager.getInstance().deleteAllNotification();
            // 全画面を閉じる
            EventManager.getInstance().destroyAllActivity();
        }
        LogMgr.exit("");
        return policy;
    }

    private class InstallConfirmSendResultTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            LogMgr.enter("");
            LogMgr.exit("");
            // The Boolean from sendResult(450) is not examined by onPostExecute.
            return new ResultHelper(getContext()).sendResult(450);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogMgr.enter("");
            if (!isActive()) {
                LogMgr.exit("");
                return;
            }

            // APNを元に戻す
            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

            changeFlow("install_waiting");
            LogMgr.exit("");
        }
    }

    /**
     * IPL層のインストール結果を元にインストールを継続か処理する。
     */
    private class InstallTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            LogMgr.enter("");
            // The flow is persisted as "reboot_waiting" before the handoff call and rewritten to
            // "install_waiting" on any nonzero return.
            Settings.getInstance().setCurrentFlow("reboot_waiting");
            int result = DmcController.getInstance().getIpl().iplUpdateAgentHandoff();
            LogMgr.debug("iplUpdateAgentHandoff =", result);
            if (0 != result) {
                LogMgr.debug("setCurrentFlow(install_waiting)");
                Settings.getInstance().setCurrentFlow("install_waiting");
            }
            LogMgr.exit("");
            return result;
        }

        @Override
        protected void onPostExecute(@NonNull Integer result) {
            LogMgr.enter("result= " + result);
            if (!isActive()) {
                LogMgr.exit("");
                return;
            }

            // Return 2 passes reason 2, 3 passes 8 and 4 passes 16777216 to postponeErrorProcess;
            // 0 waits for reboot.
            switch(result) {
                case 0:
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?", "Yes");
                    changeFlow("reboot_waiting");
                    break;
                case 2:
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?", "No");
                    postponeErrorProcess(2);
                    break;
                case 3:
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?", "No");
                    postponeErrorProcess(8);
                    break;
                case 4:
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?", "No");
                    postponeErrorProcess(16777216);
                    break;
                default:
                    LogMgr.logic("D30", "Calling update agent hand-off succeed ?", "-No Update package, Package corrupted");
                    // Any other code, e.g. 1 or -1, applies the policy with reason 4 but then runs
                    // failure processing with 450 whatever the policy is.
                    policyChangeLater(4);
                    new InstallCommon().installFailedProcess(getContext(), InstallFlow.this, 450, InstallFlow.this);
                    break;
            }
            LogMgr.exit("");
        }
    }
}
