/*
 * Handles the wait between a finished download and the install step, using the system update
 * policy to choose between several actions. It can switch to connect_dm_server_for_install, show
 * the S41 screen, arm a scheduled or windowed timer, or post a status bar notification. start()
 * refreshes the policy and branches on it and on whether the previous flow was DownloadFlow. Later
 * events (boot, process kill, app launch, user request, timer expiry, policy change) reapply the
 * same choices from the install time, error reason (-1 meaning none) and timer state kept in
 * Settings and TimeHelper. Failures go through InstallCommon with this flow as listener, and
 * processCompleted() then moves to idle while the flow is active.
 */
package com.ixvano.android.osv.controller.state;

import android.os.Bundle;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.TimeHelper;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.controller.common.InstallCommon;
import com.ixvano.android.osv.controller.common.InstallCommonFlow;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.Settings;

import java.util.Calendar;

/**
 * InstallWaiting Flow.
 */
public class InstallWaitingFlow extends InstallCommonFlow implements InstallCommon.InstallFailedListener {

    @Override
    public void start() {
        LogMgr.enter("");
        super.start();
        // Session type is reread on every entry because the FOTA direct-boot branch further down
        // depends on it.
        field.sessionType = Settings.getInstance().getSessionType();

        // With no previous flow the policy is not refreshed and no screen, timer or notification
        // is set up; only the base start() and the session type run.
        if (prevFlow == null) {
            LogMgr.exit("");
            return;
        }
        // A94 取得した更新ポリシーによって処理を分ける
        // update policy Refresh.
        SystemUpdatePolicyManager.getInstance().refreshPolicyInfo();

        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        LogMgr.debug("A94", "Get system update policy.", SystemUpdatePolicyManager.getPolicyString(policy));
        // Only NONE, AUTOMATIC and WINDOWED act here; any other value, POSTPONE included, falls to
        // default and leaves the flow waiting with nothing scheduled.
        switch(policy) {
        case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE:
            // Coming straight from a download with user confirmation already given, the flow
            // switches at once; otherwise the user is asked in the foreground, and in the
            // background the install is notified or scheduled.
            if (prevFlow instanceof DownloadFlow) {
                // ダウンロード完了後 After downloading.

                // ユーザー同意済み ?
                if (Settings.getInstance().isUserConfirmDone()) {
                    changeFlow("connect_dm_server_for_install");
                    break;
                }

                if(isForeground()){
                    showConfirmUpdateNow();
                } else {
                    LogMgr.debug("SessionType: ", field.sessionType);
                    // Only a FOTA session in direct boot gets an automatic install slot; any other
                    // session type, or FOTA without direct boot, only gets n10 and waits for the
                    // user.
                    if (field.sessionType == Constants.SessionType.FOTA) {
                        if (DmcController.getInstance().getUtils().isDirectBoot()) {
                            LogMgr.logic("D71", "Is direct Boot?", "Yes");
                            // The random install time is turned into epoch millis and handed to
                            // setScheduledInstallTimer, which per its step comment both saves it
                            // and starts the timer, so later isEnableScheduledInstallTimer and
                            // getInstallStartTime checks in this flow see it.
                            TimeHelper timeHelper = new TimeHelper();

                            // 新インストール時刻計算
                            long installStartTime = timeHelper.calcScheduledInstallTime().getTime();
                            LogMgr.logic("A67", "Calculate new install time *Random time between 0AM to 5:59AM configured.");

                            // 新インストール時刻保存 & A80インストールタイマ開始
                            timeHelper.setScheduledInstallTimer(installStartTime);
                            LogMgr.logic("A80", "Set the install timer for fota");
                            StatusBarManager.getInstance().n11();
                        } else {
                            LogMgr.logic("D71", "Is direct Boot?", "No");
                            StatusBarManager.getInstance().n10();
                        }
                    } else {
                        StatusBarManager.getInstance().n10();
                    }
                }

            } else {
                // Entered from a flow other than DownloadFlow, nothing is scheduled here; in the
                // background notifyInstallWaiting picks the notification from the current timer
                // and error state.
                if(isForeground()){
                    showConfirmUpdateNow();
                } else {
                    notifyInstallWaiting();
                }
            }
            break;

        case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_AUTOMATIC:
            // Under AUTOMATIC only a freshly finished download switches immediately; entry from
            // any other flow waits for onDoPollingTimerExpired, which also switches under
            // AUTOMATIC.
            if (prevFlow instanceof DownloadFlow) {
                changeFlow("connect_dm_server_for_install");
            }
            break;

        // Under WINDOWED nothing starts now; installing is left to onDoInstallTimerExpired and
        // onDoPollingTimerExpired, which check the maintenance window.
        case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED:
            // 時間枠窓タイマー設定
            new TimeHelper().setWindowedTimer();
            break;
        default:
            break;
        }
        LogMgr.exit("");
    }

    @Override
    protected void setup() {
        LogMgr.enter("");
        super.setup();
        LogMgr.exit("");
    }

    @Override
    public void stop() {
        LogMgr.enter("");
        StatusBarManager statusBarManager = StatusBarManager.getInstance();
        // The N9, N10 and N11 notifications are deleted by ID when the flow stops, so none of them
        // remains after leaving this state.
        statusBarManager.deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N9);
        statusBarManager.deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N10);
        statusBarManager.deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N11);
        LogMgr.exit("");
    }

    @Override
    public void onSystemUpdatePolicyChanged(int nowPolicy) {
        LogMgr.enter("nowPolicy = " + nowPolicy);
        // A change back to NONE restarts the install_waiting flow so start() makes its choice
        // again. Any other policy first tears down what this flow set up: the install timer, every
        // notification, every activity and the FOTA APN.
        if(nowPolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            changeFlow("install_waiting");
        } else {
            TimeHelper timeHelper = new TimeHelper();
            timeHelper.cancelScheduledInstallTimer();
            LogMgr.logic("A73", "Reset install timer");

            // 通知全削除
            StatusBarManager.getInstance().deleteAllNotification();

            // すべての Activity をクリア
            EventManager.getInstance().destroyAllActivity();

            // A56: Restore FOTA APN
            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

            // AUTOMATIC needs nothing more here because polling switches flows. WINDOWED arms the
            // window timer, and POSTPONE is handled as an install failure with reason code 450
            // through installFailedProcess.
            switch (nowPolicy) {
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_AUTOMATIC:
                break;
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED:
                // 時間枠窓タイマー設定
                TimeHelper helper = new TimeHelper();
                helper.setWindowedTimer();

                break;
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE:
                // インストール失敗 Install failed.
                installFailedProcess(450);
                LogMgr.exit("");
                break;
            default:
                // do nothing;
                break;
            }
        }
        LogMgr.exit("");
    }

    @Override
    public void onNoticeSettingOFF() {
        LogMgr.enter("");
        // 確認なしインストール失敗
        installFailedProcess(410);
        LogMgr.exit("");
    }

    /**
     * インストール待ち受け中通知表示 Installation Status bar notification
     */
    private void notifyInstallWaiting() {
        // The FOTA APN is restored first, then one notification is chosen: n11 while the scheduled
        // install timer is enabled, else n9 with the stored error reason, or n10 when that reason
        // is -1. Example: no timer and reason 3 gives n9(3); no timer and reason -1 gives n10.
        LogMgr.enter("");
        // Restore FOTA APN
        ApnManager.getInstance().restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
        TimeHelper timeHelper = new TimeHelper();
        if(timeHelper.isEnableScheduledInstallTimer()) {
            StatusBarManager.getInstance().n11();
        } else {
            // 停止理由の確認
            int reason = Settings.getInstance().getErrorReason();
            if(reason != -1) {
                StatusBarManager.getInstance().n9(reason);
            } else {
                StatusBarManager.getInstance().n10();
            }
        }
        LogMgr.exit("");
    }

    /**
     * S41 今すぐ更新を表示
     */
    private void showConfirmUpdateNow() {
        LogMgr.enter("");
        // スケジュールエラー状態判定 Schedule error Determination
        int errorReason = Settings.getInstance().getErrorReason();
        Bundle bundle = new Bundle();
        bundle.putInt("error_reason", errorReason);
        if (EventManager.getInstance().showScreenOrNotification(UIManager.ID.S41, bundle) == EventManager.NOTIFICATION_POSSIBLE) {  // S41:今すぐ更新 S41:Update Now
            if(errorReason != -1) {
                // 画面非表示の場合 エラーがあれば、停止理由付きで通知
                StatusBarManager.getInstance().n9(errorReason);
            } else {
                StatusBarManager.getInstance().n10();
            }
        }
        LogMgr.exit("");
    }

    @Override
    public void onStartDmConnection() {
        LogMgr.enter("");
        changeFlow("connect_dm_server_for_install");
        LogMgr.exit("");
    }


    @Override
    public void handlePostponeEvent() {
        LogMgr.enter("");
        boolean isNotificationNeeded = false;

        // A running install timer is kept as is; only when none is enabled is a new random time
        // computed and armed. This way the install_time read for S11 afterwards comes from a saved
        // schedule.
        TimeHelper timeHelper = new TimeHelper();
        if(!timeHelper.isEnableScheduledInstallTimer()) {
            // インストールタイマーが有効でない場合は、ランダムなインストール時刻を新たに設定する

            // 新インストール時刻計算
            long installStartTime = timeHelper.calcScheduledInstallTime().getTime();
            LogMgr.logic("A67", "Calculate new install time *Random time between 0AM to 5:59AM configured.");

            // 新インストール時刻保存 & A80:インストールタイマー開始
            timeHelper.setScheduledInstallTimer(installStartTime);
            LogMgr.logic("A80", "Set the install timer for fota");
        }
        Bundle bundle = new Bundle();
        final Settings setting = Settings.getInstance();
        bundle.putLong("install_time", setting.getInstallStartTime());
        // S11 gets the stored install start time; n11 is posted only when showScreenOrNotification
        // reports NOTIFICATION_POSSIBLE.
        isNotificationNeeded = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S11, bundle) == EventManager.NOTIFICATION_POSSIBLE;
        if(isNotificationNeeded){
            StatusBarManager.getInstance().n11();
        }
        LogMgr.exit("");
    }

    @Override
    public void onApplicationLaunched(Bundle bundle) {
        LogMgr.enter("");
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        // Only under NONE does launching the app refresh the waiting notification; other policies
        // leave the status bar untouched.
        if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            // インストール待ち受け状態通知 ("Installation standby status notification")
            notifyInstallWaiting();
        }
        LogMgr.exit("");
    }

    @Override
    public void onUserRequest() {
        LogMgr.enter("");
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        // Under any policy other than NONE the request is answered only with n21. Under NONE,
        // missing download permission shows S56, and with permission showInstallConfirmScreen
        // chooses between S11 and S41 by install time.
        if(policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            StatusBarManager.getInstance().n21();
            LogMgr.exit("");
            return;
        }

        if(!Settings.getInstance().isDownloadGranted()) {
            //ダウンロードの同意を実施していない場合、S56を表示
            //D90:ダウンロード許可済否 Determines if you has Download is permission .
            LogMgr.logic("D90", "Download is granted ?", "No");
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S56);
        } else {
            LogMgr.logic("D90", "Download is granted ?", "Yes");
            showInstallConfirmScreen();
        }
        LogMgr.exit("");
    }

    @Override
    public void onHandleDownloadConsentEvent() {
        LogMgr.enter("");
        //インストールタイマーが作動中か確認
        TimeHelper timeHelper = new TimeHelper();
        // A running install timer means a time is already chosen, so S11 shows it; with no timer
        // the user is asked through S41 instead.
        if(timeHelper.isEnableScheduledInstallTimer()) {
            //インストールタイマーが残っている場合はS11画面を表示
            Bundle bundle = new Bundle();
            bundle.putLong("install_time", Settings.getInstance().getInstallStartTime());
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S11, bundle);
        } else {
            //インストールタイマーが済みの場合はS41を表示
            showConfirmUpdateNow();
        }
        LogMgr.exit("");
    }

    private void showInstallConfirmScreen(){
        LogMgr.enter("");
        long now = System.currentTimeMillis();
        long installTime = Settings.getInstance().getInstallStartTime();
        // S11 is shown only for a set install time still in the future. Example: installTime = now
        // + 3,600,000 ms shows S11 with that time. DEFAULT_TIMER_VALUE, or a time 1 ms in the
        // past, falls through to S41.
        if(installTime != TimeHelper.DEFAULT_TIMER_VALUE && now < installTime){

            // インストール時刻前: S11 を表示
            LogMgr.logic("D75", "Check expiration install timer","No");
            Bundle bundle = new Bundle();
            bundle.putLong("install_time", Settings.getInstance().getInstallStartTime());
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S11, bundle);
        } else {
            // インストール時刻なし、または経過済み: S41 を表示
            showConfirmUpdateNow();
        }
        LogMgr.exit("");
    }

    @Override
    public void onBootCompleted() {
        LogMgr.enter("");
        field.sessionType = Settings.getInstance().getSessionType();

        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        // Under NONE, boot restores the FOTA APN, clears the error reason to -1 and rebuilds state
        // from the stored install time. In all three cases a foreground app gets no notification.
        if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            // Restore FOTA APN
            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
            // エラー理由をNONEにする
            Settings.getInstance().setErrorReason(-1);

            boolean isForeground = isForeground();
            long scheduledInstallTime = Settings.getInstance().getInstallStartTime(); // インストール時刻取得
            if (scheduledInstallTime == TimeHelper.DEFAULT_TIMER_VALUE) {
                if(isForeground){
                    LogMgr.exit("");
                    return;
                }
                StatusBarManager.getInstance().n10();
                LogMgr.exit("");
                return;
            }
            long now = System.currentTimeMillis();
            LogMgr.debug("show [scheduledInstallTime, now]", scheduledInstallTime, now);
            // インストール時刻確認
            if (now < scheduledInstallTime) {
                // D75 インストール時刻を過ぎたか

                LogMgr.logic("D75", "Check expiration install timer","No");
                // A80 インストールタイマ設定
                new TimeHelper().setScheduledInstallTimer(scheduledInstallTime);
                LogMgr.logic("A80", "Set the install timer for fota");
                if(isForeground){
                    LogMgr.exit("");
                    return;
                }
                StatusBarManager.getInstance().n11();
            } else {
                // D75 インストール時刻を過ぎたか

                LogMgr.logic("D75", "Check expiration install timer","Yes");
                // A73: リセット
                new TimeHelper().cancelScheduledInstallTimer();
                LogMgr.logic("A73", "Reset install timer");
                if(isForeground){
                    LogMgr.exit("");
                    return;
                }
                StatusBarManager.getInstance().n10();
            }
        } else if(policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED) {
            new TimeHelper().setWindowedTimer();
        } else {
            // 本処理は行わない。
        }
        LogMgr.exit("");
    }

    @Override
    public void onProcessKilled() {
        LogMgr.enter("");
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        // Same recovery as boot, limited to NONE, but keyed on whether the install timer is still
        // enabled rather than on the stored time. Enabled gives n11, otherwise n10, and foreground
        // state is not checked.
        if(policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return;
        }

        // Restore FOTA APN
        ApnManager.getInstance().restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

        // エラー理由をNONEにする
        Settings.getInstance().setErrorReason(-1);

        //インストールタイマーが作動中か確認
        TimeHelper timeHelper = new TimeHelper();
        if(timeHelper.isEnableScheduledInstallTimer()) {
            StatusBarManager.getInstance().n11();
        } else {
            StatusBarManager.getInstance().n10();
        }
        LogMgr.exit("");
    }

    @Override
    public void onDoInstallTimerExpired() {
        LogMgr.enter("");
        // The policy setting time works as a deadline: work proceeds only while now is at or
        // before it, and -1 means stop. Example: date = now + 1000 ms passes; date = now - 1 ms
        // only logs the expiry.
        Calendar calendar = Calendar.getInstance();
        long date = Settings.getInstance().getPolicySettingTime();
        // Within the deadline, canWindowedInstall with the maintenance start and end decides the
        // next step. Outside the window the windowed timer is armed again; inside it that timer is
        // cancelled and the flow switches to connect_dm_server_for_install.
        if(date != -1L && calendar.getTime().getTime() - date <= 0) {
            //時間枠窓インストール可能か確認
            if(!DmcController.getInstance().getUtils().canWindowedInstall(SystemUpdatePolicyManager.getInstance().getMaintenanceStart(),
                    SystemUpdatePolicyManager.getInstance().getMaintenanceEnd())) {
                // 時間枠窓タイマ設定
                LogMgr.logic("A76", "Is time windowed installing enable ?","No");
                new TimeHelper().setWindowedTimer();
                LogMgr.exit("");
            } else {
                // メンテナンス時間待ち受けタイマ削除　Delete maintenance time Waiting Timer
                new TimeHelper().cancelWindowedTimer();
                // DMサーバ接続開始 start DMserver connect
                changeFlow("connect_dm_server_for_install");
                LogMgr.exit("");
            }
        }else{
            LogMgr.exit("expired PolicyLimitTimer");
        }
    }

    @Override
    public void onDoPollingTimerExpired() {
        LogMgr.enter("");
        // The policy is refreshed on every poll, so a change made since the previous poll decides
        // this run.
        SystemUpdatePolicyManager.getInstance().refreshPolicyInfo();
        int nowPolicy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        LogMgr.debug("A94","Get system update policy.", SystemUpdatePolicyManager.getPolicyString(nowPolicy));
        // WINDOWED must pass the inverse of onDoInstallTimerExpired's deadline test and be inside
        // the maintenance window. It then cancels the windowed timer and falls into the AUTOMATIC
        // case, so both policies end by switching to connect_dm_server_for_install; NONE and other
        // values do nothing.
        switch(nowPolicy) {
        case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED:
            Calendar cal = Calendar.getInstance();
            long policySettingTime = Settings.getInstance().getPolicySettingTime();
            if(policySettingTime == -1L || cal.getTime().getTime() - policySettingTime > 0) {
                // poll を行ってはいけない期間であれば終了
                LogMgr.exit("expired PolicyLimitTimer");
                return;
            }

            //時間枠窓インストール可能か確認
            if(!DmcController.getInstance().getUtils().canWindowedInstall(
                    SystemUpdatePolicyManager.getInstance().getMaintenanceStart(),
                    SystemUpdatePolicyManager.getInstance().getMaintenanceEnd())) {
                LogMgr.logic("A76", "Is time windowed installing enable ?","No");
                LogMgr.exit("");
                return;
            }
            // メンテナンス時間待ち受け中削除
            LogMgr.logic("A76", "Is time windowed installing enable ?","Yes");
            new TimeHelper().cancelWindowedTimer();
        case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_AUTOMATIC: //case に break が無いのは仕様
            // DMサーバ接続開始
            changeFlow("connect_dm_server_for_install");
            break;
        default:
            break;
        }

        LogMgr.exit("");

    }

    private void installFailedProcess(final int failedReason) {
        LogMgr.enter("");
        // A new InstallCommon does the failure handling; this flow is passed both as the flow and
        // as the InstallFailedListener it reports to.
        InstallCommon common = new InstallCommon();
        common.installFailedProcess(this.getContext(), this, failedReason,this);
        LogMgr.exit("");
    }

    @Override
    public void processCompleted() {
        LogMgr.enter("");
        // A callback arriving after the flow is no longer active is ignored so it cannot switch
        // flows away from whatever is current; otherwise the flow goes to idle.
        if(!isActive())
        {
            LogMgr.exit("");
            return;
        }

        changeFlow("idle");
        LogMgr.exit("");
    }
}
