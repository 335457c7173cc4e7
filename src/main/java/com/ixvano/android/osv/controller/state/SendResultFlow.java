/*
 * Reports the outcome of the last update and then returns to idle. start reads the update result
 * from the IPL layer, turning -1 into 410, records it, shows result UI under policy NONE, clears
 * it in IPL, switches to the FOTA APN when needed and launches a SendResult task. The task's
 * listener either sends again when a network reconnect arrived during a failed send, or on
 * completion resets the session to IDLE, stops the sender and restores the APN. The abort paths go
 * through stopProcess, which cancels the task, stops the sender, restores the APN and changes to
 * idle.
 */
package com.ixvano.android.osv.controller.state;

import android.os.AsyncTask;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.OsvMessageManager;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.SwupFlowManager;
import com.ixvano.android.osv.controller.common.CommonFlow;
import com.ixvano.android.osv.controller.common.SendResult;
import com.ixvano.android.osv.intro.IntroductionCache;
import com.ixvano.android.osv.result.UpdateResultSender;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.FlowHelper;
import com.ixvano.android.osv.setting.GenericAlertData;
import com.ixvano.android.osv.setting.Settings;

import java.io.File;
import java.net.HttpURLConnection;

public class SendResultFlow extends CommonFlow {

    /**
     * Current send task, replaced on each sendResult call; null until the first send.
     */
    private SendResult mResultTask;
    /**
     * Set when a network reconnect arrives while a send is still running, so the listener starts
     * one more send if that send fails.
     */
    private boolean mIsResendPending = false;
    /**
     * Created anew in each start; dmStart runs before every send, and dmStop runs on completion or
     * abort.
     */
    private UpdateResultSender mSender;

    @Override
    public void start() {
        LogMgr.enter("");
        super.start();

        mSender = new UpdateResultSender(getContext());
        mIsResendPending = false;
        int updateResult;

        new FlowHelper().resetInstallState();
        LogMgr.logic("A89", "Reset install state");

        updateResult = DmcController.getInstance().getIpl().iplGetUpdateResult();
        // A -1 from IPL is replaced by 410, so no -1 reaches Settings or the alert data; a result
        // of 200 stays 200.
        if (updateResult == -1) {
            LogMgr.debug("Update result convert to failed");
            updateResult = 410;
        }

        LogMgr.debug("updateResult=", updateResult);

        Settings.getInstance().setUpdatedResult(updateResult);
        LogMgr.logic("A15", "Get last update result");

        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            // Only a result of 200 with non-empty introduction text moves the introduction
            // database to its backup name and posts n20; any other case under NONE posts n7 with
            // the session type and result.
            if (updateResult == HttpURLConnection.HTTP_OK) {
                String text = OsvMessageManager.getInstance().getIntroductionInfo();

                if (text != null && !text.isEmpty()) {
                    File srcFile = getContext().getDatabasePath(IntroductionCache.DATABASE_NAME);
                    File dstFile = getContext().getDatabasePath(IntroductionCache.DATABASE_BK_NAME);

                    // An existing backup is removed before the rename; a failed delete or a failed
                    // rename is only logged and the flow goes on.
                    if (!dstFile.delete()) {
                        LogMgr.debug("No file.", dstFile);
                    }

                    if (!srcFile.renameTo(dstFile)) {
                        LogMgr.error("rename failed. " + srcFile + " -> " + dstFile);
                    }

                    LogMgr.logic("A81", "Introduction file copies to DB");

                    StatusBarManager.getInstance().n20();
                } else {
                    StatusBarManager.getInstance().n7(field.sessionType, updateResult);
                }
            } else {
                StatusBarManager.getInstance().n7(field.sessionType, updateResult);
            }
        }

        // Cleared in IPL only after the result was copied into Settings; it is next stored in the
        // alert data.
        int result = DmcController.getInstance().getIpl().iplClearUpdateResult();
        LogMgr.debug("iplClearUpdateResult =", result);

        LogMgr.logic("A16", "Clear the update result");

        GenericAlertData data = Settings.getInstance().getGenericAlertData();
        data.setResultReason(updateResult);
        Settings.getInstance().setGenericAlertData(data);

        // Reset because the IPL result was just cleared; onProcessKilled clears IPL again only
        // while this flag is true.
        Settings.getInstance().setClearResultNeeded(false);

        boolean isNeedChangeApn = DmcController.getInstance().getUtils().isNeedApnChange();
        LogMgr.debug("Is need change APN?", isNeedChangeApn);

        // If the FOTA APN cannot be set, nothing is sent and the flow goes idle through
        // stopProcess.
        if (isNeedChangeApn) {
            int ret = ApnManager.getInstance().setFotaApn();
            if (ret == ApnManager.FAILED) {
                LogMgr.logic("D49", "Set APN Supported ?", "FAILED");
                stopProcess();
                LogMgr.exit("");
                return;
            } else {
                LogMgr.logic("D49", "Set APN Supported ?", "SUCCESS");
            }
        }

        sendResult();

        LogMgr.exit("");
    }

    @Override
    public void stop() {
        LogMgr.enter("");

        // Leaving the flow drops any pending resend and replaces the alert data with an empty
        // instance.
        mIsResendPending = false;
        Settings.getInstance().setGenericAlertData(new GenericAlertData());

        LogMgr.exit("");
    }

    @Override
    public void onSystemUpdatePolicyChanged(int nowPolicy) {
        LogMgr.enter("");
        // Any policy change aborts the send; for policies other than NONE all activities and
        // notifications are removed first.
        if (nowPolicy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            EventManager.getInstance().destroyAllActivity();
            StatusBarManager.getInstance().deleteAllNotification();
        }

        stopProcess();
        LogMgr.exit("");
    }

    @Override
    public void onProcessKilled() {
        LogMgr.enter("");

        if (Settings.getInstance().isClearResultNeeded()) {
            DmcController.getInstance().getIpl().iplClearUpdateResult();
            LogMgr.logic("A16", "Clear the update result");

            Settings.getInstance().setClearResultNeeded(false);
        }

        stopProcess();
        LogMgr.exit("");
    }

    @Override
    public void onNetworkConnected() {
        LogMgr.enter("");
        // A finished or never-started task state allows a send right away; a running task defers
        // the resend to the listener.
        AsyncTask.Status status = mResultTask.getState();
        if (status == null || status == AsyncTask.Status.FINISHED) {
            sendResult();
        } else {
            mIsResendPending = true;

            LogMgr.debug("mIsResendPending change to true");
        }

        LogMgr.exit("");
    }

    @Override
    public void onUserRequest() {
        LogMgr.enter("");
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        // Under a non-NONE policy the request only posts n21; otherwise it cancels sending and
        // goes idle.
        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            StatusBarManager.getInstance().n21();
            LogMgr.exit("");
            return;
        }

        stopProcess();
        LogMgr.exit("");
    }

    @Override
    public void onWapPushReceived(byte[] msg) {
        LogMgr.enter("");
        // The push message is stored under MAP_KEY_PKG0 in the shared data map before activities
        // are destroyed and the flow goes idle.
        getDataMap().put(SwupFlowManager.MAP_KEY_PKG0, msg);
        EventManager.getInstance().destroyAllActivity();
        stopProcess();
        LogMgr.exit("");
    }

    @Override
    public void onMonthPollingTimerExpired() {
        LogMgr.enter("");
        // With a SIM present nothing happens; without one, activities are destroyed and then the
        // same steps as stopProcess run.
        if (DmcController.getInstance().getUtils().isSIMInserted()) {
            LogMgr.logic("D45", "Is SIM inserted ?", "Yes");

            LogMgr.exit("");
            return;
        }

        LogMgr.logic("D45", "Is SIM inserted ?", "No");

        EventManager.getInstance().destroyAllActivity();

        DmcController.getInstance().getUtils().listenNetworkConnection(false);
        if (mResultTask != null) {
            mResultTask.cancel();
        }
        mSender.dmStop();
        ApnManager.getInstance().restoreFotaApn();

        LogMgr.logic("A56", "Restore FOTA APN");

        changeFlow("idle");
        LogMgr.exit("");
    }

    private void sendResult() {
        LogMgr.enter("");

        // The sender is started before each new SendResult task, which receives the listener, the
        // sender and the shared field.
        mSender.dmStart();
        mResultTask = new SendResult();
        mResultTask.start(new SendResultListener(), mSender, field);

        LogMgr.exit("");
    }

    private void stopProcess() {
        LogMgr.debug("called");

        DmcController.getInstance().getUtils().listenNetworkConnection(false);
        if (mResultTask != null) {
            mResultTask.cancel();
        }

        mSender.dmStop();
        ApnManager.getInstance().restoreFotaApn();

        LogMgr.logic("A56", "Restore FOTA APN");
        changeFlow("idle");
    }

    private class SendResultListener implements SendResult.SendResultListener {
        @Override
        public void sendResult(int result) {
            LogMgr.debug("called : " + result);

            // Results that arrive after this flow was left are ignored.
            if (!isActive()) {
                LogMgr.exit("");
                return;
            }

            // A failed send is retried once, and only if a reconnect was recorded meanwhile;
            // otherwise the flow stays put until onNetworkConnected.
            if (result != SendResult.SEND_RESULT_COMPLETED) {
                LogMgr.trace("Task stack? " + mIsResendPending);
                if (mIsResendPending) {
                    mIsResendPending = false;
                    LogMgr.debug("mIsResendPending change to false");

                    SendResultFlow.this.sendResult();
                }

                LogMgr.exit("");
                return;
            }

            mIsResendPending = false;
            LogMgr.debug("mIsResendPending change to false");
            field.sessionType = Constants.SessionType.IDLE;
            Settings.getInstance().setSessionType(field.sessionType);
            DmcController.getInstance().getIpl().iplSetSessionType(field.sessionType.ordinal());
            mSender.dmStop();
            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN");
            // A successful update marks the next request as a sequential update before going idle.
            if (Settings.getInstance().getUpdatedResult() == HttpURLConnection.HTTP_OK) {
                field.requestType = Constants.RequestType.SEQUENTIAL_UPDATE;
            }
            changeFlow("idle");
        }
    }
}
