/*
 * Handles three parts of the download sequence. Before a download, it runs a chain of device and
 * network checks on an AsyncTask and passes the first failing code, or 0, to a listener on the
 * main thread. After a download fails, it resets state, deletes the package, restores the APN,
 * sets the session to idle, releases the locks and then, based on the stored error reason, shows a
 * screen or status-bar notice. It also decides whether an automatic download retry should fail,
 * start or wait. All lasting state is read from and written to the Settings, DmcController and
 * SystemUpdatePolicyManager singletons.
 */
package com.ixvano.android.osv.controller.common;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.ixvano.android.common.util.CertTool;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.Utils;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.FlowHelper;
import com.ixvano.android.osv.setting.GenericAlertData;
import com.ixvano.android.osv.setting.PackageInfo;
import com.ixvano.android.osv.setting.Settings;

import java.io.File;

/**
 * Has no fields of its own, and each method creates its own FlowHelper, so the same instance can
 * be reused across calls.
 */
public class DownloadCommon {

    /** Auto download retry result: failed. */
    public static final int AUTO_DOWNLOAD_RETRY_RESULT_FAILED = 0x7;
    /** Auto download retry result: start. */
    public static final int AUTO_DOWNLOAD_RETRY_RESULT_START = 0x8;
    /** Auto download retry result: waiting. */
    public static final int AUTO_DOWNLOAD_RETRY_RESULT_WAITING = 0x9;

    /** listener. */
    public interface PreCheckDownloadListener {
        /**
         * Receives 0 when every pre-download check passed, otherwise the code of the first check
         * that failed.
         */
        void onChecked(int result);
    }

    /**
     * Returns at once, and the outcome arrives later through the listener. A new task is built on
     * each call because an AsyncTask instance can only be executed once.
     */
    public void preCheckDownload(PreCheckDownloadListener listener,
                                 CommonFlow flow) {
        PreCheckDownloadTask task = new PreCheckDownloadTask(listener);
        // The flow travels as the single varargs element, which doInBackground reads as
        // commonFlows[0].
        task.execute(flow);
    }

    /**
     * Runs the cleanup steps in a fixed order first, so the package, APN, session type and locks
     * are reset even when the user-facing part below is skipped because of a system update policy.
     */
    public void downloadFailedProcess(@NonNull CommonFlow flow) {
        LogMgr.enter("");

        FlowHelper helper = new FlowHelper();
        // Both values are read before any cleanup step runs, and the branches at the end act on
        // these captured values.
        int errorReason = Settings.getInstance().getErrorReason();
        boolean isAutoDownloading = Settings.getInstance().isAutoDownloading();

        // Resets the current state.
        helper.resetState();

        // Delete the update package.
        helper.deleteDownloadPackage();
        LogMgr.logic("A54", "Delete Update package");

        ApnManager manager = ApnManager.getInstance();
        manager.restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

        DmcController.getInstance().getIpl().iplClearUpdateResult();
        LogMgr.logic("A16", "Clear the update result");

        // Reset generic alert data
        Settings.getInstance().setGenericAlertData(new GenericAlertData());

        // A8 : Set session type to idle
        flow.field.sessionType = Constants.SessionType.IDLE;
        Settings.getInstance().setSessionType(flow.field.sessionType);
        // Passes the enum's ordinal to the IPL layer, so reordering the SessionType constants
        // would change the number sent.
        DmcController.getInstance().getIpl().iplSetSessionType(flow.field.sessionType.ordinal());
        LogMgr.logic("A8", "Set Session Type * Set Idle Type");

        // A24: Release WakeLock
        DmcController.getInstance().getUtils().releaseWakeLock();
        LogMgr.logic("A24", "Release WakeLock");

        // A27: Release WifiLock
        DmcController.getInstance().getUtils().releaseWifiLock();
        LogMgr.logic("A27", "Release WifiLock");

        // Check system update policy
        int policyMode = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        // Under any policy other than NONE, the cleanup is complete, but no screen or notification
        // is shown and the stored error reason is left unchanged.
        if (policyMode != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return;
        }

        // Display S26 screen
        if (errorReason == 16) {
            // For a foreground flow, the screen is requested through EventManager, and status-bar
            // notice n8 is posted when the result is NOTIFICATION_POSSIBLE; either way, the reason
            // is then cleared to -1.
            if (flow.isForeground()) {
                int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S26);
                if (result == EventManager.NOTIFICATION_POSSIBLE) {
                    StatusBarManager.getInstance().n8();
                }
                Settings.getInstance().setErrorReason(-1);
            } else {
                // In the background, an auto download clears the reason without telling the user.
                // A manual download keeps the reason and posts n8 instead.
                if (isAutoDownloading) {
                    Settings.getInstance().setErrorReason(-1);
                } else {
                    StatusBarManager.getInstance().n8();
                }
            }
        } else if (errorReason == 32) {
            // Display S60 screen
            if (flow.isForeground()) {
                // Follows the same pattern as reason 16 but with screen S60. Any reason other than
                // 16 or 32 shows nothing and keeps the stored value.
                int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S60);
                if (result == EventManager.NOTIFICATION_POSSIBLE) {
                    StatusBarManager.getInstance().n8();
                }
                Settings.getInstance().setErrorReason(-1);
            } else {
                if (isAutoDownloading) {
                    Settings.getInstance().setErrorReason(-1);
                } else {
                    StatusBarManager.getInstance().n8();
                }
            }
        }
        LogMgr.exit("");
    }

    /**
     * Returns WAITING when auto download does not apply or a policy is set, and returns FAILED
     * once the auto download period is over. While the mode is enabled and still inside its
     * period, it returns whatever retryCheck decides.
     */
    public int retryAutoDownload(@NonNull CommonFlow flow) {
        LogMgr.enter("");

        FlowHelper helper = new FlowHelper();

        // D47 : Check auto download
        boolean autoDownload = helper.checkAutoDownload(flow.field.sessionType);
        if (!autoDownload) {
            LogMgr.logic("D47", "Check Auto Download ?", "No");
            LogMgr.exit("");
            return AUTO_DOWNLOAD_RETRY_RESULT_WAITING;
        }
        LogMgr.logic("D47", "Check Auto Download ?", "Yes");

        // Check auto download mode
        boolean autoDownloadModeEnable = Settings.getInstance().isAutoDownloadModeEnable();
        if (!autoDownloadModeEnable) {
            LogMgr.logic("D68", "Check auto download mode", "No");
            LogMgr.exit("");
            return retryCheck();
        }
        LogMgr.logic("D68", "Check auto download mode", "Yes");

        // D95: Is the auto download period still active?
        boolean isAutoDownloadPeriod = helper.updateAutoDownloadMode();
        if (isAutoDownloadPeriod) {
            LogMgr.logic("D95", "Is Auto download mode enable ?", "Yes");
            LogMgr.exit("");
            return retryCheck();
        }

        // Check system update policy
        int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return AUTO_DOWNLOAD_RETRY_RESULT_WAITING;
        }

        // A66:
        helper.resetAutoDownloadMode();
        LogMgr.logic("A66", "Reset auto download mode");

        LogMgr.exit("");
        return AUTO_DOWNLOAD_RETRY_RESULT_FAILED;
    }

    // Checks whether the auto download can be retried now.
    private int retryCheck() {
        // Runs the checks in order: network, working space, package path, storage and battery. The
        // first one that fails decides the result. A missing package path returns 32, the same
        // code the pre-check task uses for D79; every other failure returns WAITING, and START is
        // returned only when all checks pass.
        LogMgr.enter("");

        FlowHelper helper = null;
        // D6
        Utils utils = DmcController.getInstance().getUtils();
        int network = utils.getConnectedNetworks();
        LogMgr.logic("D6", "Is network connected ?", network);

        // Wi-Fi passes with no time restriction, while LTE and 3G also need the current time to be
        // in the resume window. Any other bearer value, including no connection, waits.
        switch (network) {
            case Utils.OSV_BEARER_WIFI:
                break;

            case Utils.OSV_BEARER_LTE:
            case Utils.OSV_BEARER_3G:
                helper = new FlowHelper();
                boolean isTimeCanResume = helper.isTimeCanResume();
                if (!isTimeCanResume) {
                    LogMgr.exit("");
                    return AUTO_DOWNLOAD_RETRY_RESULT_WAITING;
                }
                break;

            default:
                LogMgr.exit("");
                return AUTO_DOWNLOAD_RETRY_RESULT_WAITING;

        }

        // D39 : Does the device have free space to work (more than 5 Mbyte)?
        if (!DmcController.getInstance().getUtils().checkFreeSpace()) {
            LogMgr.logic("D39", "Memory is enough for SWUP working ?(Needs 5Mbyte minimum)", "No");
            LogMgr.exit("");
            return AUTO_DOWNLOAD_RETRY_RESULT_WAITING;
        }
        LogMgr.logic("D39", "Memory is enough for SWUP working ?(Needs 5Mbyte minimum)", "Yes");

        // D79:
        String packagePath = Settings.getInstance().getPackageInfo().getLocalPath();
        boolean exists = DmcController.getInstance().getUtils().existsPackagePath(packagePath);
        if (!exists) {
            LogMgr.logic("D79", "Existence check of the package pass (When not existing, a pass is made.)", "No");
            LogMgr.exit("");
            return 32;
        }
        LogMgr.logic("D79", "Existence check of the package pass (When not existing, a pass is made.)", "Yes");

        // D15
        String path = Settings.getInstance().getPackageInfo().getLocalPath();
        // Only the remaining bytes are needed. For example, a 100 MB package with 40 MB already on
        // disk needs 60 MB. File.length() returns 0 for a file that does not exist, so in that
        // case the full size is required.
        long needSize = Settings.getInstance().getPackageInfo().getSize() -
                new File(Settings.getInstance().getPackageInfo().getLocalPath()).length();
        boolean canStore = DmcController.getInstance().getUtils().canStoreUpdatePackage(path, needSize);
        if (!canStore) {
            LogMgr.logic("D15", "Does the device have the capacity to store the package ?", "No");
            LogMgr.exit("");
            return AUTO_DOWNLOAD_RETRY_RESULT_WAITING;
        }
        LogMgr.logic("D15", "Does the device have the capacity to store the package ?", "Yes");

        // D16
        boolean sufficient = DmcController.getInstance().getUtils().isBatterySufficientForDL();
        if (!sufficient) {
            LogMgr.logic("D16", "Battery is enough for Download ?", "No");
            LogMgr.exit("");
            return AUTO_DOWNLOAD_RETRY_RESULT_WAITING;
        }
        LogMgr.logic("D16", "Battery is enough for Download ?", "Yes");

        LogMgr.exit("");
        return AUTO_DOWNLOAD_RETRY_RESULT_START;
    }


    // do all the examination sequence.
    private static class PreCheckDownloadTask extends AsyncTask<CommonFlow, Void, Integer> {

        /**
         * The listener may be null, in which case the result is computed but not delivered.
         */
        private PreCheckDownloadListener mListener;

        PreCheckDownloadTask(PreCheckDownloadListener listener) {
            this.mListener = listener;
        }

        /**
         * Runs the checks in this order: package path, certificate status, storage, battery,
         * working space, tethering, data saver, bearer-specific rules and, for OSV sessions, the
         * allowed bearer. Each failure returns its own literal code at once. On full success, the
         * current bearer is stored in the generic alert data.
         */
        @Override
        protected Integer doInBackground(CommonFlow... commonFlows) {
            LogMgr.enter("");

            CommonFlow flow = commonFlows[0];
            // Never reassigned, so every success path returns 0.
            int result = 0;
            FlowHelper helper;
            int policy = 0;
            Utils util = DmcController.getInstance().getUtils();
            String packagePath = Settings.getInstance().getPackageInfo().getLocalPath();
            // D79: existence of update package
            boolean packageExists = DmcController.getInstance().getUtils().existsPackagePath(packagePath);
            if (!packageExists) {
                LogMgr.logic("D79", "Existence check of the package pass (When not existing, a pass is made.)", "No");
                LogMgr.exit("");
                return 32;
            }
            LogMgr.logic("D79", "Existence check of the package pass (When not existing, a pass is made.)", "Yes");
            // The certificate check for the package URL runs unless CertTool says OCSP is skipped
            // for this context. Only a REVOKED result stops the download, with code 1; any other
            // verify result continues.
            if (!CertTool.isSkipOcsp(flow.getContext())) {
                PackageInfo pkg = Settings.getInstance().getPackageInfo();
                CertTool.VerifyResult verifyResult = CertTool.verify(pkg.getUrl());
                LogMgr.debug("verify = ", verifyResult);
                if (verifyResult == CertTool.VerifyResult.REVOKED) {
                    LogMgr.error("Illegal certificate.");
                    return 1;
                }
            }

            // D15. : Does the device have the capacity to store the package ?
            long needSize = Settings.getInstance().getPackageInfo().getSize() - new File(packagePath).length();
            boolean canStore = util.canStoreUpdatePackage(packagePath, needSize);
            if (!canStore) {
                LogMgr.logic("D15", "Does the device have the capacity to store the package ?", "No");
                LogMgr.exit("");
                return 33554432;
            }
            LogMgr.logic("D15", "Does the device have the capacity to store the package ?", "Yes");

            // D16. : Battery is enough for Download ?
            boolean isSufficient = util.isBatterySufficientForDL();
            if (!isSufficient) {
                LogMgr.logic("D16", "Battery is enough for Download ?", "No");
                LogMgr.exit("");
                return 16777216;
            }
            LogMgr.logic("D16", "Battery is enough for Download ?", "Yes");

            // D39
            boolean check = util.checkFreeSpace();
            if (!check) {
                LogMgr.logic("D39", "Memory is enough for SWUP working ?(Needs 5Mbyte minimum)", "No");
                LogMgr.exit("");
                return 16384;
            }
            LogMgr.logic("D39", "Memory is enough for SWUP working ?(Needs 5Mbyte minimum)", "Yes");

            // D23
            boolean isTetherActive = DmcController.getInstance().getIpl().iplIsTethering();
            if (isTetherActive) {
                LogMgr.logic("D23", "Is Tethering ?", "Yes");
                LogMgr.exit("");
                return 65536;
            }
            LogMgr.logic("D23", "Is Tethering ?", "No");

            // Check system update policy
            policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
            // The empty branch means a foreground flow with no policy skips the data saver check.
            // A background flow, or any set policy, fails with this code when background data is
            // restricted.
            if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE && flow.isForeground()) {

            } else {
                // D77
                boolean isRestricted = util.isRestrictBackgroundData();
                if (isRestricted) {
                    LogMgr.logic("D77", "Is Data Saver Enabled ?", "Yes");
                    LogMgr.exit("");
                    return 1610612736;
                }
                LogMgr.logic("D77", "Is Data Saver Enabled ?", "No");
            }

            // D6
            int network = util.getConnectedNetworks();
            LogMgr.logic("D6", "Is network connected ?", network);
            boolean hasSim;
            switch (network) {
                case Utils.OSV_BEARER_WIFI:
                    // On Wi-Fi, the same foreground-without-policy case skips the SIM rule.
                    // Otherwise, a device with no SIM passes, while an inserted SIM must pass the
                    // MCC/MNC check.
                    if (!(policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE && flow.isForeground())) {
                        hasSim = util.isSIMInserted();
                        if (hasSim) {
                            boolean supported = util.isMCCAndMNCSupported();
                            if (!supported) {
                                LogMgr.logic("D45", "Is SIM inserted ?", "Yes");
                                LogMgr.logic("D7", "MCC=440 and MNC=10 ?", false);
                                return 131072;
                            }
                        }
                    }
                    break;

                // On mobile data, MCC/MNC must be supported. If the APN is supported, only an auto
                // download also needs the resume-time window (code 1024). If not, no policy plus
                // background returns 262144, no policy plus foreground tries to set the FOTA APN,
                // and any set policy returns 262145.
                case Utils.OSV_BEARER_LTE:
                case Utils.OSV_BEARER_3G:
                    boolean mccmncSupported = util.isMCCAndMNCSupported();
                    if (!mccmncSupported) {
                        LogMgr.logic("D7", "MCC=440 and MNC=10 ?", false);
                        LogMgr.exit("");
                        return 131072;
                    }

                    // D8
                    boolean apnSupported = util.isAPNSupported();
                    if (apnSupported) {
                        LogMgr.logic("D8", "Is APN Supported ?", true);

                        // D22:
                        if (Settings.getInstance().isAutoDownloading()) {
                            LogMgr.debug("Auto downloading.");
                            helper = new FlowHelper();
                            boolean isTimeCanResume = helper.isTimeCanResume();
                            if (isTimeCanResume) {

                            } else {
                                LogMgr.logic("D22", "Is time in resume time.", "No");
                                LogMgr.exit("");
                                return 1024;
                            }
                            LogMgr.logic("D22", "Is time in resume time.", "Yes");

                        } else {
                            LogMgr.debug("Not auto downloading.");
                        }
                    } else {
                        LogMgr.logic("D8", "Is APN Supported ?", false);
                        if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                            if (!flow.isForeground()) {
                                LogMgr.exit("");
                                return 262144;
                            }

                            // D49
                            ApnManager manager = ApnManager.getInstance();
                            // FAILED stops here; any other value continues.
                            int setFotaApnResult = manager.setFotaApn();
                            if (setFotaApnResult == ApnManager.FAILED) {
                                LogMgr.logic("D49", "Set APN Supported ?", "FAILED");
                                LogMgr.exit("");
                                return 262145;
                            }
                            LogMgr.logic("D49", "Set APN Supported ?", "SUCCESS");
                        } else {
                            LogMgr.exit("");
                            return 262145;
                        }
                    }
                    break;

                // With no connection, the checks need a SIM, supported MCC/MNC, no policy, a
                // foreground flow and a FOTA APN that was set. On success, this branch returns 0
                // directly, skipping the bearer check and the alert-data update below.
                default:
                    LogMgr.logic("D6", "Is network connected ?", "No");
                    // D45
                    hasSim = util.isSIMInserted();
                    if (!hasSim) {
                        LogMgr.logic("D45", "Is SIM inserted ?", "No");
                        LogMgr.exit("");
                        return 524288;
                    }
                    LogMgr.logic("D45", "Is SIM inserted ?", "Yes");

                    // D7
                    if (!util.isMCCAndMNCSupported()) {
                        LogMgr.logic("D7", "MCC=440 and MNC=10 ?", "No");
                        LogMgr.exit("");
                        return 131072;
                    }
                    LogMgr.logic("D7", "MCC=440 and MNC=10 ?", "Yes");

                    if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                        LogMgr.debug("SystemUpdatePolicy : " + policy);
                        LogMgr.exit("");
                        return 262145;
                    }
                    if (!flow.isForeground()) {
                        LogMgr.debug("Is Background : true");
                        LogMgr.exit("");
                        return 262144;
                    }

                    // D49
                    if (ApnManager.getInstance().setFotaApn() == ApnManager.FAILED) {
                        LogMgr.logic("D49", "Set FOTA APN", "Fail");
                        return 262145;
                    }
                    LogMgr.logic("D49", "Set FOTA APN", "Success");
                    LogMgr.exit("");
                    return result;
            }

            // The bearer is queried again after the switch, and this value is used for both the
            // bearer check and the alert data.
            int networkBearer = util.getConnectedNetworks();
            if (flow.field.sessionType == Constants.SessionType.OSV) {
                LogMgr.debug("SessionType : OSV");
                // D74:
                int allowedBearer;
                // An auto download in WIFI mode is limited to the Wi-Fi bearer. Every other case
                // uses the allowed-bearer value from the package info, and checkBearer compares it
                // with the connected bearer.
                if (Settings.getInstance().isAutoDownloading()
                        && Constants.AutoDownloadMode.WIFI.equals(Settings.getInstance().getAutoDownloadMode())) {
                    allowedBearer = Utils.OSV_BEARER_WIFI;
                } else {
                    allowedBearer = Settings.getInstance().getPackageInfo().getAllowedBearer4bit();
                }
                LogMgr.debug("Allowed Bearer : " + allowedBearer);
                helper = new FlowHelper();
                boolean checkBearer = helper.checkBearer(networkBearer, allowedBearer);
                if (!checkBearer) {
                    LogMgr.debug("Check Bearer : false");
                    LogMgr.exit("");
                    return 14680064;
                }
            }
            // The alert data is fetched, given the bearer and then written back through
            // setGenericAlertData.
            GenericAlertData data = Settings.getInstance().getGenericAlertData();
            data.setBearer(networkBearer);
            Settings.getInstance().setGenericAlertData(data);

            LogMgr.exit("");
            return result;
        }

        /**
         * AsyncTask calls this on the main thread with the value doInBackground returned, so the
         * listener can update the UI directly.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (this.mListener != null) {
                LogMgr.debug("mListener is not Null");
                this.mListener.onChecked(result);
            }
        }
    }

}
