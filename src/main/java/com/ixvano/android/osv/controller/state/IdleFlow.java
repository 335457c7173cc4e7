/*
 * Idle state of the update controller: each trigger (boot, user request, timers, WAP push, monthly
 * polling, policy change, download consent) funnels into startUpdateReady, which clears stale
 * notifications and screens, resets boot-retry state for non-boot requests, stops under the
 * POSTPONE policy, checks permissions and then calls startUpdate. startUpdate either shows screen
 * S3 and returns, or takes a one-minute wake lock and starts an UpdateCheck whose
 * UpdateCheckListener moves to the download flow on success or reports the failure and retries
 * boot checks. Shared state is the inherited field (sessionType, requestType), the Settings
 * singleton (error reason, first-auto-update flag) and mIsUpdateChecking.
 */
package com.ixvano.android.osv.controller.state;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.PermissionManager;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.SwupFlowManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.controller.common.CommonFlow;
import com.ixvano.android.osv.controller.common.ImageCache;
import com.ixvano.android.osv.controller.common.UpdateCheck;
import com.ixvano.android.osv.idle.BootUpdateHelper;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.FlowHelper;
import com.ixvano.android.osv.setting.GenericAlertData;
import com.ixvano.android.osv.setting.Settings;

public class IdleFlow extends CommonFlow {
    /**
     * True from the moment startUpdate or onShowScreen starts an UpdateCheck until
     * UpdateCheckListener.onUpdateChecked runs; onApplicationLaunched restores the APN only while
     * this is true.
     */
    private boolean mIsUpdateChecking = false;
    /**
     * Boot-retry helper: init() is called on boot, reset() on every non-ON_BOOT request in
     * startUpdateReady, and retry() after a failed ON_BOOT check.
     */
    @NonNull
    private BootUpdateHelper mBootUpdateHelper = new BootUpdateHelper();

    @Override
    public void start() {
        LogMgr.enter("");
        super.start();

        // The session type is written to Settings and, as its ordinal, to the IPL layer so both
        // agree; onBootCompleted and onProcessKilled repeat the same three steps.
        field.sessionType = Constants.SessionType.IDLE;
        Settings.getInstance().setSessionType(field.sessionType);
        DmcController.getInstance().getIpl().iplSetSessionType(field.sessionType.ordinal());
        LogMgr.logic("A8", "Set Session Type * Set Idle Type");

        // The image cache database is initialised on every entry into idle.
        ImageCache cache = new ImageCache(getContext(), ImageCache.DATABASE_NAME);
        cache.initialize();

        Settings.getInstance().setImageUrlTagEnabled(false);
        DmcController.getInstance().getUtils().listenNetworkConnection(false);

        // アップデート準備状態に遷移する
        if (null != prevFlow && (prevFlow instanceof SendResultFlow)) {
            // Only a return from SendResultFlow starts a new check at once; SEQUENTIAL_UPDATE
            // passes false so the N7 result notification and S43 screen are kept, user, server and
            // alarm requests clear them, and any other request type such as ON_BOOT just stays
            // idle.
            switch (field.requestType) {
                case SEQUENTIAL_UPDATE:
                    startUpdateReady(false);
                    break;
                case USER_REQUEST:
                case SERVER_REQUEST:
                case ALARM:
                    startUpdateReady();
                    break;
                default:
                    break;
            }
            LogMgr.exit("");
            return;
        }
        LogMgr.exit("");
    }

    @Override
    public void stop() {
        LogMgr.enter("");
        // Leaving idle demotes SEQUENTIAL_UPDATE to ON_BOOT, so a later return via SendResultFlow
        // is not treated as sequential unless requestType is set to it again.
        if (Constants.RequestType.SEQUENTIAL_UPDATE == field.requestType) {
            field.requestType = Constants.RequestType.ON_BOOT;
        }
        LogMgr.exit("");
    }

    @Override
    public void onBootCompleted() {
        LogMgr.enter("");
        Settings settings = Settings.getInstance();
        ApnManager.getInstance().restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

        field.sessionType = Constants.SessionType.IDLE;
        settings.setSessionType(field.sessionType);
        DmcController.getInstance().getIpl().iplSetSessionType(field.sessionType.ordinal());
        LogMgr.logic("A8", "Set Session Type * Set Idle Type");

        FlowHelper flowHelper = new FlowHelper();
        // On every boot the downloaded package is deleted and the N7, N8 and N17 notifications are
        // removed before any new check.
        flowHelper.deleteDownloadPackage();
        LogMgr.logic("A54", "Delete Update package");

        StatusBarManager sbm = StatusBarManager.getInstance();
        sbm.deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N7);
        sbm.deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N8);
        sbm.deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N17);

        boolean isResultClearNeeded = settings.isClearResultNeeded();
        if (isResultClearNeeded) {
            // The return code is only logged; the flag is cleared whatever the IPL returns.
            int rc = DmcController.getInstance().getIpl().iplClearUpdateResult();
            LogMgr.debug("iplClearUpdateResult =", rc);
            settings.setClearResultNeeded(false);
        }

        // Once the first-auto-update flag is set (by startUpdateReady for non-boot requests or by
        // a successful ON_BOOT check), boot neither initialises the retry helper nor starts a
        // check.
        boolean isFirstAutoUpdate = settings.isFirstAutoUpdate();
        if (isFirstAutoUpdate) {
            LogMgr.exit("");
            return;
        }

        mBootUpdateHelper.init();
        startUpdateReady();
        LogMgr.exit("");
    }

    @Override
    public void onUserRequest() {
        LogMgr.enter("");
        // Checks run in order: a policy other than NONE posts N21; no download consent shows S56;
        // a stored error reason shows its error screen; only when none of these stops it does the
        // update check start.
        int policyMode = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE != policyMode) {
            StatusBarManager.getInstance().n21();
            LogMgr.exit("");
            return;
        }

        boolean isDownloadGranted = Settings.getInstance().isDownloadGranted();
        if (!isDownloadGranted) {
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S56);
            LogMgr.exit("");
            return;
        }

        // -1 means no stored error; showErrorScreen resets the reason to -1 in every case, so if
        // no screen was displayed the check proceeds and the next request sees no error.
        int downloadReason = Settings.getInstance().getErrorReason();
        if (downloadReason != -1) {
            boolean isScreenShown = showErrorScreen(downloadReason);
            if (isScreenShown) {
                LogMgr.exit("");
                return;
            }
        }

        startUpdateReady();
        LogMgr.exit("");
    }

    /**
     * プロセスが殺された時の処理。
     */
    @Override
    public void onProcessKilled() {
        LogMgr.enter("");
        // APN, session, package and notification clean-up only run under policy NONE, while the
        // update-result clearing below runs under any policy.
        if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE ==
                SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue()) {
            // APNを元に戻す
            ApnManager.getInstance().restoreFotaApn();

            // セッション種別に”IDLE”をセットする
            field.sessionType = Constants.SessionType.IDLE;
            Settings.getInstance().setSessionType(field.sessionType);
            DmcController.getInstance().getIpl().iplSetSessionType(field.sessionType.ordinal());

            // ダウンロードしたアップデートパッケージを削除
            FlowHelper flowHelper = new FlowHelper();
            flowHelper.deleteDownloadPackage();
            LogMgr.logic("A54", "Delete Update package");

            // 通知が出ている場合は削除する
            StatusBarManager sbm = StatusBarManager.getInstance();
            sbm.deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N7);
            sbm.deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N8);
            sbm.deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N17);
        }
        // アップデート結果を削除する
        boolean isResultClearNeeded = Settings.getInstance().isClearResultNeeded();
        if (!isResultClearNeeded) {
            LogMgr.exit("");
            return;
        }
        // Unlike onBootCompleted, the IPL return code is not inspected here.
        DmcController.getInstance().getIpl().iplClearUpdateResult();
        LogMgr.logic("A16", "Clear the update result");

        // フラグをクリアする
        Settings.getInstance().setClearResultNeeded(false);
        LogMgr.exit("");
    }

    @Override
    public void onApplicationLaunched(Bundle bundle) {
        LogMgr.enter("");
        // アップデートポリシーをチェックする
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE != policy) {
            LogMgr.exit("");
            return;
        }

        // The bundle must be non-null; a missing extra gives a null screenId, which matches
        // neither S54 nor any other ID and falls through to the permission-dialog test.
        UIManager.ID screenId = (UIManager.ID) bundle.getSerializable("display_screen_main_activity");
        // While the permission screen or dialog is up, only the N14 permission notification is
        // posted and the APN is left unchanged.
        if (UIManager.ID.S54 == screenId || PermissionManager.getInstance().isPermissionsDialogDisplayed()) {
            // パーミッション許諾通知をステータスバーに表示する
            StatusBarManager.getInstance().n14();
            LogMgr.exit("");
            return;
        }

        // APN restoration applies only while a check is in flight; outside one the launch needs no
        // clean-up.
        if (!(mIsUpdateChecking)) {
            LogMgr.exit("");
            return;
        }

        // APNを元に戻す
        ApnManager apnManager = ApnManager.getInstance();
        boolean isApnChanged = apnManager.isApnChanged();
        if (isApnChanged) {
            apnManager.restoreFotaApn();

            // APN切り替えの予約をキャンセルする
            ApnManager.getInstance().stopChangeApn();
        }
        LogMgr.exit("");
    }

    @Override
    public void onHandleDownloadConsentEvent() {
        LogMgr.enter("");
        // Same error-screen handling as onUserRequest but without the policy and consent checks,
        // since consent has just been handled.
        int downloadReason = Settings.getInstance().getErrorReason();
        if (downloadReason != -1) {
            boolean isScreenShown = showErrorScreen(downloadReason);
            if (isScreenShown) {
                LogMgr.exit("");
                return;
            }
        }

        startUpdateReady();
        LogMgr.exit("");
    }

    @Override
    public void onBootRetryTimerExpired() {
        LogMgr.enter("");
        // Boot-retry and polling timers go straight to startUpdateReady, which also clears N7 and
        // the S43 screen.
        startUpdateReady();
        LogMgr.exit("");
    }

    @Override
    public void onRuntimePermissionsAllowed() {
        LogMgr.enter("");
        // Permissions granted skips startUpdateReady, so the notification clean-up, retry reset
        // and POSTPONE check are not repeated before the check.
        startUpdate();
        LogMgr.exit("");
    }

    @Override
    public void onRuntimePermissionsDenied() {
        LogMgr.enter("");
        // アップデートポリシーをチェックする
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE != policy) {
            LogMgr.exit("");
            return;
        }

        // パーミッション許諾通知をステータスバーに表示する
        StatusBarManager.getInstance().n14();
        LogMgr.exit("");
    }

    @Override
    public void onDoPollingTimerExpired() {
        LogMgr.enter("");
        startUpdateReady();
        LogMgr.exit("");
    }

    @Override
    public void onWapPushReceived(byte[] msg) {
        LogMgr.enter("");
        // The raw push payload is kept in the shared data map under MAP_KEY_PKG0 before the check
        // starts; this class does not read it back.
        getDataMap().put(SwupFlowManager.MAP_KEY_PKG0, msg);
        // 既存の画面を閉じる
        EventManager.getInstance().destroyAllActivity();
        startUpdateReady();
        LogMgr.exit("");
    }

    @Override
    public void onMonthPollingTimerExpired() {
        LogMgr.enter("");
        // Monthly polling only starts a check when no SIM is inserted; with a SIM the timer is
        // ignored.
        if (DmcController.getInstance().getUtils().isSIMInserted()) {
            LogMgr.logic("D45", "Is SIM inserted ?", "Yes");
            LogMgr.exit("");
            return;
        }

        LogMgr.logic("D45", "Is SIM inserted ?", "No");
        // 既存の画面を閉じる
        EventManager.getInstance().destroyAllActivity();
        startUpdateReady();
        LogMgr.exit("");
    }

    @Override
    public void onSystemUpdatePolicyChanged(int nowPolicy) {
        LogMgr.enter("");
        // Only a change away from NONE acts: all notifications and activities are cleared first,
        // so passing false merely skips the now-redundant N7 and S43 removal; startUpdateReady
        // then stops if the new policy is POSTPONE.
        if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE == nowPolicy) {
            // 変更後のポリシーが0の場合、何もしない
            LogMgr.exit("");
            return;
        }

        // 全ての通知を削除する
        StatusBarManager.getInstance().deleteAllNotification();
        // 全画面終了する
        EventManager.getInstance().destroyAllActivity();
        // APNを復旧する
        ApnManager.getInstance().restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

        startUpdateReady(false);
        LogMgr.exit("");
    }

    @Override
    public void onStartUpdate() {
        LogMgr.enter("");
        startUpdateReady();
        LogMgr.exit("");
    }

    @Override
    public void onShowScreen() {
        LogMgr.enter("");
        // エラー理由を初期化する
        Settings.getInstance().setErrorReason(-1);

        // 汎用アラートの情報を初期化する。
        GenericAlertData defaultState = new GenericAlertData();
        defaultState.clear();
        Settings.getInstance().setGenericAlertData(defaultState);

        mIsUpdateChecking = true;
        new UpdateCheck().checkForDownload(new UpdateCheckListener(), this);
        LogMgr.exit("");
    }

    /**
     * ダウンロード準備状態に遷移する
     */
    private void startUpdateReady() {
        LogMgr.enter("");
        // Default entry point that also clears the previous result notification and error screen.
        startUpdateReady(true);
        LogMgr.exit("");
    }

    private void startUpdateReady(boolean deleteResult) {
        LogMgr.enter("");
        // 結果通知を削除する
        if (deleteResult) {
            StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N7);

            // エラー画面を廃棄する
            EventManager.getInstance().destroyActivityIfNeeded(UIManager.ID.S43);
        }

        // For ON_BOOT the helper's retry state survives repeated boot-retry checks; any other
        // request resets it and sets the first-auto-update flag, which makes later boots skip
        // their automatic check.
        if (field.requestType != Constants.RequestType.ON_BOOT) {
            // ブートリトライによるアップデートチェック以外の場合はリトライ設定のリセットを行う
            mBootUpdateHelper.reset();
            Settings.getInstance().setFirstAutoUpdate(true);
        }

        // アップデート準備中通知削除する
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N1);
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N14);

        // Under POSTPONE the stale notifications are still cleared, but no check, wake lock or
        // permission prompt follows.
        if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE == SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue()) {
            // ポリシーが3の場合はアップデートチェックを行わない
            LogMgr.exit("");
            return;
        }

        // 権限許可されているかチェックする
        if (!PermissionManager.getInstance().checkPermissions()) {
            LogMgr.logic("D67", "check permission", "deny");
            // 権限許可されていない場合は権限許可をお願いする画面か通知を出す
            noPermissionProcess();
            LogMgr.exit("");
            return;
        }
        LogMgr.logic("D67", "check permission", "allow");

        // アップデート処理を開始する
        startUpdate();
        LogMgr.exit("");
    }

    /**
     * Inner (non-static) class so it can read field and clear mIsUpdateChecking of the owning
     * flow.
     */
    private class UpdateCheckListener implements UpdateCheck.UpdateCheckForDownloadListener {

        /**
         * Update Checkチェック結果通知処理
         *
         * @param result 処理結果
         */
        @Override
        public void onUpdateChecked(int result) {
            LogMgr.enter("");
            // Cleared before the isActive test so the flag is reset even when the flow has already
            // changed.
            mIsUpdateChecking = false;
            if (!isActive()) {
                LogMgr.exit("");
                return;
            }

            // On success the first-auto-update flag is set here only for ON_BOOT, because
            // startUpdateReady already set it for every other request type.
            if (UpdateCheck.UPDATE_CHECK_RESULT_OK == result) {
                if (Constants.RequestType.ON_BOOT == field.requestType) {
                    // 自動実行時の場合のみ、自動実行指定を行う
                    Settings.getInstance().setFirstAutoUpdate(true);
                }

                // ウェイクロック解除
                DmcController.getInstance().getUtils().releaseWakeLock();
                LogMgr.logic("A24", "Release WakeLock");

                // APN切り替えの予約をキャンセルする
                ApnManager.getInstance().stopChangeApn();

                changeFlow("connect_dm_server_for_download");
                LogMgr.exit("");
                return;
            }

            // APN切り替えの予約をキャンセルする
            ApnManager.getInstance().stopChangeApn();

            int policyMode = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
            // UI reporting happens only under policy NONE; other policies go straight to the boot
            // retry and wake lock release below.
            if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE == policyMode) {
                // 画面を表示して良いかチェックする
                if (isForeground()) {
                    // S24を表示したい旨を通知
                    Bundle bundle = new Bundle();
                    bundle.putInt("error_reason", result);
                    int showScreenResult = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S24, bundle);
                    // When S24 is displayed the method returns before the boot retry and the wake
                    // lock release below.
                    if (EventManager.SCREEN_DISPLAYED == showScreenResult) {
                        // 画面を表示することがわかったので終了する
                        LogMgr.exit("");
                        return;
                    }
                }

                // Result 2048, logged as the D18 "Yes" branch, releases the wake lock and returns
                // with no notification and no boot retry.
                if (2048 == result) {
                    LogMgr.logic("D18", "Is the device rooted ?", "Yes");
                    DmcController.getInstance().getUtils().releaseWakeLock();
                    LogMgr.logic("A24", "Release WakeLock");
                    LogMgr.exit("");
                    return;
                }
                LogMgr.logic("D18", "Is the device rooted ?", "No");

                // Sequential updates never get a failure notification; otherwise one is posted
                // only when the DM notification setting is on, with 0x60000000 mapped to N15 and
                // every other code passed to n1.
                if (Constants.RequestType.SEQUENTIAL_UPDATE != field.requestType) {
                    boolean isDmNotification = Settings.getInstance().isDmNotificationSetting();
                    if (isDmNotification) {
                        if (0x60000000 == result) {
                            // 結果が0x60000000の場合は専用の通知を表示する。
                            StatusBarManager.getInstance().n15();
                        } else {
                            // その他の失敗時は通知を表示する。
                            StatusBarManager.getInstance().n1(result);
                        }
                    }
                }
            }
            // Only boot-triggered checks retry; e.g. an ON_BOOT check failing with a non-2048 code
            // that did not display S24 reaches this call.
            if (Constants.RequestType.ON_BOOT == field.requestType) {
                // リトライ処理を行う
                mBootUpdateHelper.retry();
            }
            DmcController.getInstance().getUtils().releaseWakeLock();
            LogMgr.logic("A24", "Release WakeLock");
            LogMgr.exit("");
        }
    }

    /**
     * ダウンロード要求を行う
     */
    private void startUpdate() {
        LogMgr.enter("");
        // Under NONE in the foreground, a displayed S3 screen only reserves the APN change and
        // returns without starting the check; otherwise the check runs here.
        if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE == SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue()) {
            // 画面を表示して良いかチェックする
            if (isForeground()) {
                // S3を表示したい旨を通知
                int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S3);
                if (EventManager.SCREEN_DISPLAYED == result) {
                    // APN切り替え処理を行う
                    ApnManager.getInstance().standbyChangeApn();
                    // 画面を表示することがわかったので終了する
                    LogMgr.exit("");
                    return;
                }
            }
            // ウェイクロック取得
            DmcController.getInstance().getUtils().acquireWakeLock(60000L);
            LogMgr.logic("A21", "Acquire WakeLock (Duration:1min)");
            // エラー理由をクリアする
            Settings.getInstance().setErrorReason(-1);
        } else {
            // ウェイクロック取得
            DmcController.getInstance().getUtils().acquireWakeLock(60000L);
            LogMgr.logic("A21", "Acquire WakeLock (Duration:1min)");
        }

        // 汎用アラートの情報を初期化する。
        GenericAlertData defaultState = new GenericAlertData();
        defaultState.clear();
        Settings.getInstance().setGenericAlertData(defaultState);

        mIsUpdateChecking = true;
        new UpdateCheck().checkForDownload(new UpdateCheckListener(), this);
        LogMgr.exit("");
    }

    /**
     * エラー画面を表示する
     *
     * @param downloadReason エラー時の原因。
     * @return 表示した場合はtrue;
     */
    private boolean showErrorScreen(int downloadReason) {
        boolean isDownloadReasonDefault = false;
        int screenShowResult = -1;
        // Reason 16 maps to S26, 4 to S28, 32 to S60 and 64 to S62; any other reason shows nothing
        // and leaves screenShowResult at -1.
        switch (downloadReason) {
            case 16:
                screenShowResult = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S26);
                break;
            case 4:
                screenShowResult = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S28);
                break;
            case 32:
                screenShowResult = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S60);
                break;
            case 64:
                screenShowResult = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S62);
                break;
            default:
                isDownloadReasonDefault = true;
                break;
        }

        // N8 and N17 are removed only for the four mapped reasons, e.g. reason 4 requests S28 and
        // removes both before the reason is reset.
        if (!isDownloadReasonDefault) {
            StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N8);
            StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N17);
        }

        // The reason is reset for every input, so a stored error is acted on at most once; the
        // result is true only when EventManager reports SCREEN_DISPLAYED.
        Settings.getInstance().setErrorReason(-1);

        return (EventManager.SCREEN_DISPLAYED == screenShowResult);
    }

    /**
     * No Permission時の処理。
     */
    private void noPermissionProcess() {
        LogMgr.enter("");
        // Only when S54 is actually displayed is the error reason cleared; a background app or a
        // notification result falls back to notifyNoPermission.
        if (isForeground()) {
            int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S54);
            if (EventManager.SCREEN_DISPLAYED == result) {
                // エラー理由をクリアする
                Settings.getInstance().setErrorReason(-1);
                LogMgr.exit("");
                return;
            }
        }
        notifyNoPermission();
        LogMgr.exit("");
    }

    /**
     * No Permission通知を行う。<br>
     * アップデートポリシーが0以外は通知を出す
     */
    private void notifyNoPermission() {
        LogMgr.enter("");
        // アップデートポリシーをチェックする
        int policyMode = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        // N14 is posted whenever the policy is not NONE; under NONE it is posted only if the DM
        // notification setting is on, otherwise nothing is shown.
        if (SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE != policyMode) {
            StatusBarManager.getInstance().n14();
            LogMgr.exit("");
        } else if (Settings.getInstance().isDmNotificationSetting()) {
            LogMgr.logic("D25", "Is dm notification enabled ?", "Yes");
            StatusBarManager.getInstance().n14();
            LogMgr.exit("");
        } else {
            LogMgr.logic("D25", "Is dm notification enabled ?", "No");
            LogMgr.exit("");
        }
    }
}
