/*
 * Runs the DM-server session that comes before installing a downloaded update. start takes a wake
 * lock and checks owner login and runtime permissions. It then either shows S20 under policy NONE
 * in the foreground and waits for the user, or runs UpdateCheck.checkForInstall directly. A
 * passing check opens a DmConnection, and a valid result hands over to "ab_install". Two flags
 * mark an update check or a DM connection as in progress, so onShowScreen and
 * onApplicationLaunched neither start a second round nor abort one that is running. Failures reach
 * "install_waiting" with a reason code through transitionInstallationWait, or go through
 * InstallCommon.installFailedProcess, after which processCompleted moves to "idle".
 */
package com.ixvano.android.osv.controller.state;

import android.os.Bundle;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.OsvMessageManager;
import com.ixvano.android.osv.PermissionManager;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SubUserMonitor;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.controller.common.ConnectDmServerCommonFlow;
import com.ixvano.android.osv.controller.common.DmConnection;
import com.ixvano.android.osv.controller.common.InstallCommon;
import com.ixvano.android.osv.controller.common.UpdateCheck;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.GenericAlertData;
import com.ixvano.android.osv.setting.Settings;

/****************************************************************************************************
 * Class name  : ConnectDmServerForInstallFlow
 * Class for Connect DM Server Flow
 ***************************************************************************************************/
public class ConnectDmServerForInstallFlow extends ConnectDmServerCommonFlow implements UpdateCheck.UpdateCheckForInstallListener, DmConnection.DmCallback, InstallCommon.InstallFailedListener {

    /**
     * True from the call to checkForInstall until onUpdateChecked.
     */
    private boolean mIsPreCheckingInstall = false;
    /**
     * True from DmConnection.start in onUpdateChecked until onDmSuccess or onDmError.
     */
    private boolean mIsDmConnecting = false;

    @Override
    public void start() {
        LogMgr.enter("");

        super.start();

        // 5-minute wake lock (300000 ms). Every path to install_waiting releases it, in
        // transitionInstallationWait or on a change to policy 2, and ab_install releases it in
        // onDmResultValid.
        DmcController.getInstance().getUtils().acquireWakeLock(300000L);
        LogMgr.logic("A21", "Acquire WakeLock (Duration:5min)");

        SubUserMonitor monitor = SubUserMonitor.getInstance();
        // A non-owner user ends the flow with reason -536870912 before permissions are even
        // checked.
        if (!monitor.isOwnerLogin()) {
            // Login user confirmation NG
            LogMgr.logic("D66", "Is the user owner ?", "No");
            transitionInstallationWait(-536870912);
            LogMgr.exit("");
            return;
        }
        startInstallReady();

        LogMgr.exit("");
    }

    /**
     * Returns true only when S16 is actually displayed. It returns false during screen pinning or
     * when the event manager reports anything other than SCREEN_DISPLAYED. The install time from
     * the server message is passed as "required_time".
     */
    private boolean showS16() {
        LogMgr.enter("");

        // Check screen pinning
        if (DmcController.getInstance().getUtils().isScreenPinning()) {
            // Screen Pinning NG
            LogMgr.debug("Screen Pinning.");
            LogMgr.exit("");
            return false;
        }

        // Set S16 display time
        String displayTime = OsvMessageManager.getInstance().getDisplayInstallTime();
        LogMgr.debug("iplGetUpdateTime =", displayTime);
        Bundle bundle = new Bundle();
        bundle.putString("required_time", displayTime);

        // Show S16
        int ret = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S16, bundle);

        if (ret == EventManager.SCREEN_DISPLAYED) {
            LogMgr.exit("");
            return true;
        }

        LogMgr.exit("");
        return false;
    }

    /**
     * Ignored while an update check or DM connection is running. Otherwise a new check starts, and
     * the flag is set first so a second call before the result arrives is dropped.
     */
    @Override
    public void onShowScreen() {

        LogMgr.enter("");

        if (mIsPreCheckingInstall) {
            LogMgr.exit("");
            return;
        }
        if (mIsDmConnecting) {
            LogMgr.exit("");
            return;
        }
        mIsPreCheckingInstall = true;
        UpdateCheck updateCheck = new UpdateCheck();
        updateCheck.checkForInstall(this, this);

        LogMgr.exit("");
    }

    /**
     * The user-started path adds an in-call check ahead of the permission check that start also
     * runs.
     */
    @Override
    public void onStartInstall() {
        LogMgr.enter("");

        startInstallReadyAfterCallCheck();

        LogMgr.exit("");
    }

    /**
     * With permissions missing in the foreground, the flow stays here if S54 is displayed and
     * waits for onRuntimePermissionsAllowed or onRuntimePermissionsDenied. Otherwise a policy
     * other than NONE triggers n14, and the flow moves to install_waiting with -268435456.
     */
    private void startInstallReady() {
        LogMgr.enter("");

        // Runtime Permissions check
        PermissionManager permissionManager = PermissionManager.getInstance();
        if (!permissionManager.checkPermissions()) {
            // Runtime Permissions NG
            LogMgr.logic("D67", "check permission", "deny");
            if (isForeground()) {
                // Foreground
                int ret = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S54);
                if (ret == EventManager.SCREEN_DISPLAYED) {
                    LogMgr.exit("");
                    return;
                }
            }
            int updatePolicyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
            if (updatePolicyValue != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                StatusBarManager.getInstance().n14();
            }
            transitionInstallationWait(-268435456);
            LogMgr.exit("");
            return;
        }

        startInstallInternal();

        LogMgr.exit("");
    }

    /**
     * A call in progress sends 134217728, one of the codes transitionInstallationWait copies into
     * the generic alert data.
     */
    private void startInstallReadyAfterCallCheck() {
        LogMgr.enter("");

        // Call in progress check
        if (DmcController.getInstance().getUtils().isInCall()) {
            // In call
            transitionInstallationWait(134217728);
            LogMgr.exit("");
            return;
        }

        startInstallReady();

        LogMgr.exit("");
    }

    /**
     * Under NONE in the foreground, a displayed S20 puts the APN change on standby and waits for
     * the user, who continues through onStartInstall. In every other case the update check starts
     * directly.
     */
    private void startInstallInternal() {
        LogMgr.enter("");

        int updatePolicyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (updatePolicyValue == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE && isForeground()) {
            // Foreground
            int ret = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S20);
            if (ret == EventManager.SCREEN_DISPLAYED) {
                // Standby for APN change
                ApnManager.getInstance().standbyChangeApn();
                LogMgr.exit("");
                return;
            }
        }

        // Update check
        mIsPreCheckingInstall = true;
        UpdateCheck updateCheck = new UpdateCheck();
        updateCheck.checkForInstall(this, this);

        LogMgr.exit("");
    }

    /**
     * The flag is cleared before the isActive test so it never stays set after the check returns.
     * A non-OK result passes its own code to install_waiting. A changed APN while not in the
     * foreground gives 251658240. Only a passing check opens the DM connection.
     */
    @Override
    public void onUpdateChecked(int errorReason) {
        LogMgr.enter("");

        mIsPreCheckingInstall = false;
        if (!isActive()) {
            LogMgr.exit("not active");
            return;
        }

        // Has updates check
        if (errorReason != UpdateCheck.UPDATE_CHECK_RESULT_OK) {
            transitionInstallationWait(errorReason);
            return;
        }

        // Change APN check
        if (ApnManager.getInstance().isApnChanged()) {
            // Background or DOZE
            if (!isForeground()) {
                // Background or DOZE
                transitionInstallationWait(251658240);
                LogMgr.exit("");
                return;
            }
        }

        // Set before start so a callback arriving during the connection sees it.
        mIsDmConnecting = true;
        DmConnection dmConnection = new DmConnection(this, this);
        dmConnection.start();

        LogMgr.exit("");
    }

    /**
     * The APN and foreground test is repeated because the app may have gone to the background
     * during the connection. checkResultForInstall returns -1 for a valid result; any other value
     * is passed on as the error reason.
     */
    @Override
    public void onDmSuccess() {
        LogMgr.enter("");

        mIsDmConnecting = false;
        if (!isActive()) {
            LogMgr.exit("not active");
            return;
        }
        // Change APN check
        if (ApnManager.getInstance().isApnChanged()) {
            // Background or DOZE
            if (!isForeground()) {
                // Background or DOZE
                transitionInstallationWait(251658240);
                LogMgr.exit("");
                return;
            }
        }

        // Check result
        int errorReason = DmConnection.checkResultForInstall();

        // Check result
        if (errorReason == -1) {
            onDmResultValid();
        } else {
            onDmResultInvalid(errorReason);
        }
        LogMgr.exit("");
    }

    /**
     * The connection's reason code goes unchanged to install_waiting.
     */
    @Override
    public void onDmError(int errorReason) {
        LogMgr.enter("");

        mIsDmConnecting = false;
        if (!isActive()) {
            LogMgr.exit("not active");
            return;
        }
        // Transmission into installation waiting.
        transitionInstallationWait(errorReason);

        LogMgr.exit("");
    }

    /**
     * The APN change is stopped and the wake lock released before the hand-over to ab_install.
     */
    @Override
    public void onDmResultValid() {
        LogMgr.enter("");

        // Stop APN change
        ApnManager.getInstance().stopChangeApn();

        DmcController.getInstance().getUtils().releaseWakeLock();
        LogMgr.logic("A24", "Release WakeLock");

        // Transition to A/B install
        changeFlow("ab_install");

        LogMgr.exit("");
    }

    /**
     * Under NONE the APN change is stopped and the error reason 64 is saved. Under every policy
     * the original errorReason is then passed to installFailedProcess.
     */
    @Override
    public void onDmResultInvalid(int errorReason) {
        LogMgr.enter("");

        int updatePolicyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();

        if (updatePolicyValue == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            // Stop APN change
            ApnManager.getInstance().stopChangeApn();

            // Detailed error information set
            Settings.getInstance().setErrorReason(64);
        }

        // Error processing
        InstallCommon installCommon = new InstallCommon();
        installCommon.installFailedProcess(getContext(), this, errorReason, this);

        LogMgr.exit("");
    }

    /**
     * Only 134217728, 268435456 and 251658240 are copied into the generic alert data; the case
     * falls through into the empty default. Under NONE the APN change is stopped, the reason saved
     * and the APN restored. 268435456 and 251658240 save -1 instead of themselves. Example: an
     * in-call 134217728 under NONE is written to both the alert data and the error reason. Under
     * every policy the wake lock is released before install_waiting.
     */
    private void transitionInstallationWait(int errorReason) {
        LogMgr.enter("reason = " + errorReason);
        switch (errorReason) {
            case 134217728:
            case 268435456:
            case 251658240:
                GenericAlertData installErrData = Settings.getInstance().getGenericAlertData();
                installErrData.setInstallInfo(errorReason);
                Settings.getInstance().setGenericAlertData(installErrData);
            default:
        }
        if (SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue() == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            // Stop APN change
            ApnManager.getInstance().stopChangeApn();
            // Detailed error information set
            if (errorReason != 268435456
                    && errorReason != 251658240) {
                Settings.getInstance().setErrorReason(errorReason);
            } else {
                Settings.getInstance().setErrorReason(-1);
            }
            // Restore APN
            ApnManager.getInstance().restoreFotaApn();
            LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

            // Nothing in silent update.
        }
        DmcController.getInstance().getUtils().releaseWakeLock();
        LogMgr.logic("A24", "Release WakeLock");

        changeFlow("install_waiting");
        LogMgr.exit("");
    }
    /**
     * The parent handler runs first. A policy other than NONE gets only n21. Under NONE a granted
     * download leads to the install screen S20, and a refused one to S56.
     */
    @Override
    public void onUserRequest() {
        LogMgr.enter("");

        super.onUserRequest();

        int updatePolicyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();

        if (updatePolicyValue != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            StatusBarManager.getInstance().n21();
            LogMgr.exit("");
            return;
        }

        // Confirmation of Download
        if (Settings.getInstance().isDownloadGranted()) {
            // Download permissions : Yes
            LogMgr.logic("D90", "Download is granted ?", "Yes");
            showInstallScreen();

        } else {
            // Download permissions : No
            LogMgr.logic("D90", "Download is granted ?", "No");
            EventManager.getInstance().showScreenOrNotification(UIManager.ID.S56);
        }

        LogMgr.exit("");
    }

    @Override
    public void onHandleDownloadConsentEvent() {
        LogMgr.enter("");

        showInstallScreen();

        LogMgr.exit("");
    }

    private void showInstallScreen() {
        LogMgr.enter("");

        // Installation confirmation display
        EventManager.getInstance().showScreenOrNotification(UIManager.ID.S20);

        LogMgr.exit("");
    }

    /**
     * 268435456 is stored in the alert data, and under NONE the saved error reason becomes -1.
     */
    @Override
    public void handlePostponeEvent() {
        LogMgr.enter("");

        transitionInstallationWait(268435456);
        LogMgr.exit("");
    }

    /**
     * Under a policy other than NONE, only missing permissions end the flow. Under NONE with the
     * APN unchanged, a running check or connection is left alone. Otherwise the flow goes to
     * install_waiting with -268435456 when permissions are missing, or 251658240 when they are
     * present.
     */
    @Override
    public void onApplicationLaunched(Bundle extras) {
        LogMgr.enter("");

        int updatePolicyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();

        if (updatePolicyValue != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            PermissionManager permissionManager = PermissionManager.getInstance();
            if (!permissionManager.checkPermissions()) {
                transitionInstallationWait(-268435456);
            }
            LogMgr.exit("");
            return;
        }

        if (!ApnManager.getInstance().isApnChanged()) {
            // APN not changed
            if (mIsPreCheckingInstall) {
                LogMgr.exit("");
                return;
            }
            if (mIsDmConnecting) {
                LogMgr.exit("");
                return;
            }
        }

        PermissionManager permissionManager = PermissionManager.getInstance();

        if (!permissionManager.checkPermissions()) {
            transitionInstallationWait(-268435456);
        } else {
            transitionInstallationWait(251658240);
        }

        LogMgr.exit("");
    }

    /**
     * Any policy other than NONE clears the UI and restores the APN. WINDOWED then releases the
     * wake lock and waits for installation. POSTPONE goes through the failure process with code
     * 450. AUTOMATIC stays in this flow and keeps the lock.
     */
    @Override
    public void onSystemUpdatePolicyChanged(int nowPolicy) {
        LogMgr.enter("nowPolicy = " + nowPolicy);

        if (nowPolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            return;
        }

        //  Delete UI event
        EventManager.getInstance().destroyAllActivity();
        StatusBarManager.getInstance().deleteAllNotification();

        // Restore APN
        ApnManager.getInstance().restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

        switch (nowPolicy) {
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED:
                DmcController.getInstance().getUtils().releaseWakeLock();
                LogMgr.logic("A24", "Release WakeLock");
                // Installation waiting
                changeFlow("install_waiting");
                break;

            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE:
                // Error processing call
                InstallCommon installCommon = new InstallCommon();
                installCommon.installFailedProcess(getContext(), this, 450, this);
                break;

            default:
                break;
        }

        LogMgr.exit("");
    }

    /**
     * Turning notices off runs the failure process with code 410.
     */
    @Override
    public void onNoticeSettingOFF() {
        LogMgr.enter("");

        // Error processing call
        InstallCommon installCommon = new InstallCommon();
        installCommon.installFailedProcess(getContext(), this, 410, this);

        LogMgr.exit("");
    }

    /**
     * The move to idle is skipped if another flow has already taken over.
     */
    @Override
    public void processCompleted() {
        LogMgr.enter("");

        if (!isActive()) {
            LogMgr.exit("");
            return;
        }

        changeFlow("idle");

        LogMgr.exit("");
    }

    /**
     * Permissions granted from S54 resume at startInstallInternal, skipping the permission check
     * already passed.
     */
    @Override
    public void onRuntimePermissionsAllowed() {
        LogMgr.enter("");

        startInstallInternal();

        LogMgr.exit("");
    }

    /**
     * A denial ends the same way as missing permissions in the background, with -268435456.
     */
    @Override
    public void onRuntimePermissionsDenied() {
        LogMgr.enter("");

        transitionInstallationWait(-268435456);

        LogMgr.exit("");
    }

    /**
     * Marks this as the install variant; the download flow returns true.
     */
    @Override
    public boolean isDownload() {
        LogMgr.enter("");
        LogMgr.exit("false");
        return false;
    }
}
