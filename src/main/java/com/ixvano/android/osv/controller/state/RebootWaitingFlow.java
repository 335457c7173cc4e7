/*
 * Covers the time between installing an update and the device restarting, then hands over to
 * result sending. start() marks the update result for clearing and calls startReboot(). Under a
 * pending NONE policy that shows S64 or posts n19 and leaves the reboot to the user; under any
 * other pending policy it reboots at once. The rebootWaiting flag in Settings is set just before
 * rebooting, cleared on failure and at boot, and user requests are ignored while it is set. Policy
 * changes seen while waiting are only recorded, and onBootCompleted applies them before switching
 * to send_result or, under POSTPONE, to idle.
 */
package com.ixvano.android.osv.controller.state;

import android.os.Bundle;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.ViewUtils;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.controller.common.CommonFlow;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.Settings;

/**
 * Encapsulates state and logic needed between finishing installing an update
 * and then booting.
 */
public class RebootWaitingFlow extends CommonFlow {
    private boolean mIsRebootNeeded = false;


    @Override
    public void start() {
        LogMgr.enter("");
        super.start();
        field.sessionType = Settings.getInstance().getSessionType();

        mIsRebootNeeded = false;
        //アップデート結果を削除する情報を保持する。
        Settings.getInstance().setClearResultNeeded(true);
        startReboot();
        LogMgr.exit("");

    }

    @Override
    public void onDoPollingTimerExpired() {
        LogMgr.enter("");
        // Each polling expiry reruns startReboot, so a reboot skipped during a voice call, or the
        // NONE-policy completion notice, is tried again on the next poll.
        startReboot();
        LogMgr.exit("");
    }

    private void startReboot() {
        LogMgr.enter("");

        // Without a previous flow nothing is shown or rebooted, and the rebootWaiting flag and
        // recorded version stay unchanged.
        if (prevFlow == null) {
            LogMgr.exit("");
            return;
        }

        Settings.getInstance().setRebootWaiting(false);
        // The package version recorded here is what onUserRequest compares against; a user request
        // acts only while the current version still equals it.
        Settings.getInstance().setPreviousRebootPackageVersion(DmcController.getInstance().getIpl().iplCfgGetPkgVersion());

        // The pending policy, not the current policy value, decides here and in the other handlers
        // whether to reboot. In the background, FOTA in direct boot shows S64 with no
        // notification; otherwise n19 is posted.
        int policy = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
        if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            if(isForeground()){
                showInstallCompleted();
            } else {
                // ダイレクトブートの場合はS64 インストール完了を通知なしで表示
                if(field.sessionType == Constants.SessionType.FOTA) {
                    if (DmcController.getInstance().getUtils().isDirectBoot()) {
                        LogMgr.logic("D71", "Is direct Boot?", "Yes");
                        showInstallCompleted();
                        LogMgr.exit("");
                        return;
                    }
                    LogMgr.logic("D71", "Is direct Boot?", "No");
                }
                StatusBarManager.getInstance().n19();
            }
        } else {
            reboot();
        }

        LogMgr.exit("");

    }

    @Override
    public void onStartReboot() {
        LogMgr.enter("");
        reboot();
        LogMgr.exit("");
    }

    private void reboot() {
        LogMgr.enter("");
        // D27 音声通話中の判定
        if(DmcController.getInstance().getUtils().isInCall()){
            LogMgr.logic("D27", "Voice call in progress ?", "Yes");
            LogMgr.exit("");
            return; //音声通話中の場合にはここで処理を抜ける。
        } else {
            LogMgr.logic("D27", "Voice call in progress ?", "No");
        }

        // 端末再起動
        Settings.getInstance().setRebootWaiting(true);

        // rebootWaiting was set before the reboot call so onUserRequest ignores requests
        // meanwhile. If reboot throws, the flag is reset and a failure toast shown; activities are
        // destroyed either way.
        LogMgr.logic("A90", "Reboot");
        try {
            DmcController.getInstance().getUtils().reboot();
        }catch (Exception e) {
            // 端末再起動に失敗した時は失敗のトーストを表示する
            LogMgr.error("Reboot failed.", e);
            Settings.getInstance().setRebootWaiting(false);
            ViewUtils.showToast(getContext(), getContext().getString(R.string.toast_msg_reboot_failed));
        }
        //すべての Activity をクリア
        EventManager.getInstance().destroyAllActivity();
        LogMgr.exit("");
    }

    @Override
    public void handlePostponeEvent() {
        LogMgr.enter("");
        StatusBarManager.getInstance().n19();
        LogMgr.exit("");
    }

    @Override
    public void onApplicationLaunched(Bundle bundle) {
        LogMgr.enter("");
        int policy = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
        if(policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return;
        }
        notifyInstallReady();
        LogMgr.exit("");
    }

    @Override
    public void onProcessKilled() {
        LogMgr.enter("");
        int policy = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
        if(policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return;
        }
        notifyInstallReady();
        LogMgr.exit("");
    }

    private void notifyInstallReady() {
        LogMgr.enter("");
        // Restore FOTA APN
        ApnManager.getInstance().restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
        StatusBarManager.getInstance().n19();
        LogMgr.exit("");
    }

    @Override
    public void onUserRequest() {
        LogMgr.enter("");
        int policy = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
        // 再起動中は処理しない
        if(Settings.getInstance().isRebootWaiting()){
            LogMgr.exit("");
            return;
        }
        if(policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            StatusBarManager.getInstance().n21();
            LogMgr.exit("");
            return;
        }

        // 前回再起動時と同じバージョンの場合のみ処理する
        if(Settings.getInstance().getPreviousRebootPackageVersion().equals(DmcController.getInstance().getIpl().iplCfgGetPkgVersion())){
            if(!Settings.getInstance().isDownloadGranted()) {
                //ダウンロードの同意を実施していない場合、S56を表示
                //D90:ダウンロード許可済否 Determines if you has Download is permission .
                LogMgr.logic("D90", "Download is granted ?", "No");
                EventManager.getInstance().showScreenOrNotification(UIManager.ID.S56);
            } else {
                LogMgr.logic("D90", "Download is granted ?", "Yes");
                showInstallCompleted();
            }
        }
        LogMgr.exit("");
    }

    @Override
    public void onHandleDownloadConsentEvent() {
        LogMgr.enter("");
        showInstallCompleted();
        LogMgr.exit("");
    }

    private void showInstallCompleted(){
        LogMgr.enter("");
        int result =EventManager.getInstance().showScreenOrNotification(UIManager.ID.S64); //S64:インストール完了
        LogMgr.debug("result", result);
        // n19 is posted only when showScreenOrNotification reports NOTIFICATION_POSSIBLE.
        if(result == EventManager.NOTIFICATION_POSSIBLE){
            StatusBarManager.getInstance().n19();
        }
        LogMgr.exit("");
    }

    @Override
    public void onBootCompleted() {
        LogMgr.enter("");
        // Reboot実施フラグをクリア
        Settings.getInstance().setRebootWaiting(false);
        // The flag set by onSystemUpdatePolicyChanged is consumed once: it is cleared, the policy
        // timer set and the current policy read. POSTPONE clears the update result and goes to
        // idle, skipping send_result. Other non-NONE policies only restore the FOTA APN, and NONE
        // deletes the N21 notification.
        if(Settings.getInstance().isSystemUpdatePolicyChanged()) {
            Settings.getInstance().setSystemUpdatePolicyChanged(false);
            SystemUpdatePolicyManager.getInstance().setSystemUpdatePolicyTimer();
            int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
            // for Debug
            LogMgr.debug("Policy", policy);
            if(policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                switch (policy) {
                case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE:
                    // Restore FOTA APN
                    ApnManager.getInstance().restoreFotaApn();
                    LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
                    StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N19);
                    //A16 Clear the update result
                    DmcController.getInstance().getIpl().iplClearUpdateResult();
                    LogMgr.logic("A16", "Clear the update result");
                    changeFlow("idle");
                    return;
                default:
                    ApnManager.getInstance().restoreFotaApn();
                    LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
                    break;
                }
            } else {
                StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N21);
            }
        }

        // 更新結果報告
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N19);

        // Every path except POSTPONE removes N19 and moves to send_result to report the update.
        changeFlow("send_result");

        LogMgr.exit("");
    }
    @Override
    public void onSystemUpdatePolicyChanged(int nowPolicy) {
        LogMgr.enter("");
        // nowPolicy is not used; a change is recorded only when checkSystemUpdatePolicyChanged
        // confirms it, and is acted on at the next boot.
        if (SystemUpdatePolicyManager.getInstance().checkSystemUpdatePolicyChanged()) {
            Settings.getInstance().setSystemUpdatePolicyChanged(true);
            LogMgr.logic("A85", "Accept changed policy");
        }
        LogMgr.exit("");
    }
}
