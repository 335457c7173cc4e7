/*
 * Decides on a background thread whether a software update may be downloaded or installed, then
 * hands the outcome to a listener on the main thread. Each public method starts a new AsyncTask.
 * Its doInBackground runs an ordered chain of device checks and stops at the first failure with a
 * nonzero code, or returns UPDATE_CHECK_RESULT_OK when all checks pass. Both chains share the same
 * network branching, and both send mobile bearers through checkMobileNetwork. Some passing paths
 * switch to the FOTA APN through ApnManager, so a zero result can leave the APN changed.
 */
package com.ixvano.android.osv.controller.common;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.SubUserMonitor;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.Utils;
import com.ixvano.android.osv.setting.ApnManager;

/**
 * SWUP更新可否判定クラス
 */
public class UpdateCheck {

    /**
     * Zero means every check passed. Each failure path returns a nonzero literal, so any other
     * value names the first check that failed.
     */
    public static final int UPDATE_CHECK_RESULT_OK = 0;

    /**
     * kind is either 0 or the code of the first failing download check, delivered from
     * onPostExecute on the main thread.
     */
    public interface UpdateCheckForDownloadListener {
        void onUpdateChecked(int kind);
    }

    /**
     * Same contract as the download listener, but the install chain runs an owner-login check
     * before the others and skips the root check.
     */
    public interface UpdateCheckForInstallListener {
        void onUpdateChecked(int kind);
    }
    
    /**
     * commonFlow becomes params[0]; its isForeground is read in the data saver and no-connection
     * branches. As AsyncTask requires, call this from the main thread. Repeated calls run
     * independent tasks with no shared state between them.
     */
    public void checkForDownload(UpdateCheckForDownloadListener listener, CommonFlow commonFlow) {
        CheckForDownloadTask checkForDownloadTask = new CheckForDownloadTask(listener);
        checkForDownloadTask.execute(commonFlow);
    }

    /**
     * Same shape as checkForDownload, but it uses the install chain.
     */
    public void checkForInstall(UpdateCheckForInstallListener listener, CommonFlow commonFlow) {
        CheckForInstallTask checkForInstallTask = new CheckForInstallTask(listener);
        checkForInstallTask.execute(commonFlow);
    }
    
    /**
     * Download check chain. The listener is kept until onPostExecute and may be null.
     */
    private class CheckForDownloadTask extends AsyncTask<CommonFlow, Void, Integer> {

        private UpdateCheckForDownloadListener mListener;

        CheckForDownloadTask(UpdateCheckForDownloadListener listener) {
            mListener = listener;
        }

        /**
         * Fixed order: free space, root, tethering, data saver (conditional), then network type.
         * The first failure returns at once, so a device failing several checks reports only the
         * earliest. For example, a rooted device with too little storage gets 16384, not 2048.
         */
        @Override
        protected Integer doInBackground(CommonFlow... params) {
            LogMgr.enter("");

            // Stays 0 for Wi-Fi; the mobile branch replaces it with checkMobileNetwork's result.
            int updateCheckResult = UPDATE_CHECK_RESULT_OK;
            CommonFlow flow = params[0];
            Utils util = DmcController.getInstance().getUtils();
            //D39:メモリ容量(5MB未満)
            if (!util.checkFreeSpace()) {
                LogMgr.logic("D39", "Memory is enough for SWUP working?(Needs 5Mbyte minimum)", "No");
                updateCheckResult = 16384;
                LogMgr.exit("");
                return updateCheckResult;
            }
            LogMgr.logic("D39", "Memory is enough for SWUP working?(Needs 5Mbyte minimum)", "Yes");

            //D18:Rootチェック
            if (util.isRooted()) {
                LogMgr.logic("D18", "Is the device rooted ?", "Yes");
                updateCheckResult = 2048;
                LogMgr.exit("");
                return updateCheckResult;
            }
            LogMgr.logic("D18", "Is the device rooted ?", "No");

            //D23:テザリング中かのチェック
            if (DmcController.getInstance().getIpl().iplIsTethering()) {
                LogMgr.logic("D23", "Is Tethering ?", "Yes");
                updateCheckResult = 65536;
                LogMgr.exit("");
                return updateCheckResult;
            }
            LogMgr.logic("D23", "Is Tethering ?", "No");

            // SystemUpdatePolicy設定時、またはバックグラウンド時のみデータセーバーを確認
            int policyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
            // Data saver is only consulted when a policy is set or the flow is in the background.
            // With policy NONE and a foreground flow the check goes straight to the network type.
            if (policyValue != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE || !flow.isForeground()) {
                //D77:データセーバー確認
                if (util.isRestrictBackgroundData()) {
                    LogMgr.logic("D77", "Is Data Saver Enabled ?", "Yes");
                    updateCheckResult = 1610612736;
                    LogMgr.exit("");
                    return updateCheckResult;
                } else {
                    LogMgr.logic("D77", "Is Data Saver Enabled ?", "No");
                }
            }
            //D6:ネットワーク接続確認
            int networkType = util.getConnectedNetworks();
            LogMgr.logic("D6", "Is network connected ?", networkType);
            switch (networkType) {
                // Wi-Fi needs no further check, so the result stays 0.
                case Utils.OSV_BEARER_WIFI://WiFi
                    LogMgr.logic("D6", "Is network connected ?", "WiFi");
                    break;
                case Utils.OSV_BEARER_LTE:
                case Utils.OSV_BEARER_3G://3G/LTE
                    LogMgr.logic("D6", "Is network connected ?", "3G/LTE");
                    // Whatever checkMobileNetwork returns becomes the task's result, including 0
                    // when the APN is already supported.
                    updateCheckResult = checkMobileNetwork(flow, util);
                    LogMgr.debug("check mobile network : " + updateCheckResult);
                    break;
                // Without a connection the check can still pass. That needs a SIM with a supported
                // MCC/MNC, no policy, a foreground flow and a successful FOTA APN switch.
                default://未接続
                    LogMgr.logic("D6", "Is network connected ?", "No");
                    //D45:SIM挿入確認
                    if (!util.isSIMInserted()) {
                        LogMgr.logic("D45", "Is SIM inserted ?", "No");
                        updateCheckResult = 524288;
                        LogMgr.exit("");
                        return updateCheckResult;
                    }
                    LogMgr.logic("D45", "Is SIM inserted ?", "Yes");

                    //D7:SIMチェック
                    if (!util.isMCCAndMNCSupported()) {
                        LogMgr.logic("D7", "MCC=440 and MNC=10 ?", "No");
                        updateCheckResult = 131072;
                        LogMgr.exit("");
                        return updateCheckResult;
                    }
                    LogMgr.logic("D7", "MCC=440 and MNC=10 ?", "Yes");

                    // SystemUpdatePolicy確認
                    if (policyValue != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                        LogMgr.debug("SystemUpdatePolicy : " + policyValue);
                        updateCheckResult = 262145;
                        LogMgr.exit("");
                        return updateCheckResult;
                    }

                    // フォアグラウンドか否か
                    if (!flow.isForeground()) {
                        LogMgr.debug("Is Background : true");
                        updateCheckResult = 262144;
                        LogMgr.exit("");
                        return updateCheckResult;
                    }

                    // On success the FOTA APN stays set after this task returns; ABInstallFlow
                    // later calls restoreFotaApn in several handlers.
                    if (ApnManager.getInstance().setFotaApn() == ApnManager.FAILED) {
                        LogMgr.logic("D49", "Set FOTA APN", "Fail");
                        updateCheckResult = 262145;
                        return updateCheckResult;
                    } else {
                        LogMgr.logic("D49", "Set FOTA APN", "Success");
                    }
                    break;
            }

            LogMgr.exit("");
            return updateCheckResult;
        }

        /**
         * Runs on the main thread after doInBackground and unboxes the result into the listener's
         * int. With a null listener the result is dropped.
         */
        @Override
        protected void onPostExecute(Integer updateCheckResult) {
            LogMgr.enter("");

            super.onPostExecute(updateCheckResult);
            if (mListener != null) {
                mListener.onUpdateChecked(updateCheckResult);
            }

            LogMgr.exit("");
        }
    }

    /**
     * Install check chain. Unlike the download chain, it begins with an owner-login check and has
     * no root check.
     */
    private class CheckForInstallTask extends AsyncTask<CommonFlow, Void, Integer> {

        private UpdateCheckForInstallListener mListener;

        CheckForInstallTask(UpdateCheckForInstallListener listener) {
            mListener = listener;
        }

        /**
         * Order: owner login, free space, tethering, data saver (conditional), then network type.
         * For example, a secondary user gets -536870912 before storage is even checked.
         */
        @Override
        protected Integer doInBackground(CommonFlow... params) {
            LogMgr.enter("");

            int updateCheckResult = UPDATE_CHECK_RESULT_OK;
            CommonFlow flow = params[0];

            //D66:メインユーザログインチェック
            if (!SubUserMonitor.getInstance().isOwnerLogin()) {
                LogMgr.logic("D66", "Is the user owner ?", "No");
                updateCheckResult = -536870912;
                LogMgr.exit("");
                return updateCheckResult;
            }
            LogMgr.logic("D66", "Is the user owner ?", "Yes");

            //D39:メモリ容量(5MB未満)
            Utils util = DmcController.getInstance().getUtils();
            if (!util.checkFreeSpace()) {
                LogMgr.logic("D39", "Memory is enough for SWUP working?(Needs 5Mbyte minimum)", "No");
                updateCheckResult = 16384;
                LogMgr.exit("");
                return updateCheckResult;
            }
            LogMgr.logic("D39", "Memory is enough for SWUP working?(Needs 5Mbyte minimum)", "Yes");
            //D23:テザリング中かのチェック
            if (DmcController.getInstance().getIpl().iplIsTethering()) {
                LogMgr.logic("D23", "Is Tethering ?", "Yes");
                updateCheckResult = 65536;
                LogMgr.exit("");
                return updateCheckResult;
            }
            LogMgr.logic("D23", "Is Tethering ?", "No");

            // SystemUpdatePolicy設定時、またはバックグラウンド時のみデータセーバーを確認
            int policyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
            if (policyValue != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE || !flow.isForeground()) {
                //D77:データセーバー確認
                if (util.isRestrictBackgroundData()) {
                    LogMgr.logic("D77", "Is Data Saver Enabled ?", "Yes");
                    updateCheckResult = 1610612736;
                    LogMgr.exit("");
                    return updateCheckResult;
                } else {
                    LogMgr.logic("D77", "Is Data Saver Enabled ?", "No");
                }
            }

            //D6:ネットワーク接続確認
            switch (util.getConnectedNetworks()) {
                case Utils.OSV_BEARER_WIFI://WiFi
                    LogMgr.logic("D6", "Is network connected ?", "WiFi");
                    break;
                case Utils.OSV_BEARER_LTE:
                case Utils.OSV_BEARER_3G://3G/LTE
                    LogMgr.logic("D6", "Is network connected ?", "3G/LTE");
                    updateCheckResult = checkMobileNetwork(flow, util);
                    break;
                default://未接続
                    LogMgr.logic("D6", "Is network connected ?", "No");
                    //D45:SIM挿入確認
                    if (!util.isSIMInserted()) {
                        LogMgr.logic("D45", "Is SIM inserted ?", "No");
                        updateCheckResult = 524288;
                        LogMgr.exit("");
                        return updateCheckResult;
                    }
                    LogMgr.logic("D45", "Is SIM inserted ?", "Yes");

                    //D7:SIMチェック
                    if (!util.isMCCAndMNCSupported()) {
                        LogMgr.logic("D7", "MCC=440 and MNC=10 ?", "No");
                        updateCheckResult = 131072;
                        LogMgr.exit("");
                        return updateCheckResult;
                    }
                    LogMgr.logic("D7", "MCC=440 and MNC=10 ?", "Yes");

                    // SystemUpdatePolicy確認
                    policyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
                    if (policyValue != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                        LogMgr.debug("SystemUpdatePolicy : " + policyValue);
                        updateCheckResult = 262145;
                        LogMgr.exit("");
                        return updateCheckResult;
                    }

                    // フォアグラウンドか否か
                    if (!flow.isForeground()) {
                        LogMgr.debug("Is Background : true");
                        updateCheckResult = 262144;
                        LogMgr.exit("");
                        return updateCheckResult;
                    }

                    if (ApnManager.getInstance().setFotaApn() == ApnManager.FAILED) {
                        LogMgr.logic("D49", "Set FOTA APN", "Fail");
                        updateCheckResult = 262145;
                        return updateCheckResult;
                    } else {
                        LogMgr.logic("D49", "Set FOTA APN", "Success");
                    }
                    break;
            }

            LogMgr.exit("");
            return updateCheckResult;
        }

        @Override
        protected void onPostExecute(Integer updateCheckResult) {
            LogMgr.enter("");

            super.onPostExecute(updateCheckResult);
            if (mListener != null) {
                mListener.onUpdateChecked(updateCheckResult);
            }

            LogMgr.exit("");
        }
    }

    /**
     * Shared by both tasks for LTE and 3G bearers and runs on the task's background thread. An
     * unsupported SIM gives 131072, and a supported APN gives 0 at once. Otherwise a set policy
     * gives 262145 and a background flow gives 262144. A foreground flow then tries to set the
     * FOTA APN, which gives 262145 on failure and 0 on success.
     */
    private int checkMobileNetwork(@NonNull CommonFlow flow, Utils util) {
        LogMgr.enter("");

        int ret = UPDATE_CHECK_RESULT_OK;
        //D7:SIM チェック
        if (!util.isMCCAndMNCSupported()) {
            LogMgr.logic("D7", "MCC=440 and MNC=10 ?", "No");
            ret = 131072;
            LogMgr.exit("");
            return ret;
        }
        LogMgr.logic("D7", "MCC=440 and MNC=10 ?", "Yes");

        //D8:APN チェック
        if (util.isAPNSupported()) {
            LogMgr.logic("D8", "Is APN Supported ?", true);
            LogMgr.exit("");
            return ret;
        }
        LogMgr.logic("D8", "Is APN Supported ?", false);

        // SystemUpdatePolicy確認
        int policyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (policyValue != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            ret = 262145;
            LogMgr.exit("");
            return ret;
        }

        // フォアグラウンドか否か
        if (!flow.isForeground()) {
            ret = 262144;
            LogMgr.exit("");
            return ret;
        }

        if (ApnManager.getInstance().setFotaApn() == ApnManager.FAILED) {
            LogMgr.logic("D49", "Set APN Supported ?", "FAILED");
            ret = 262145;
        } else {
            LogMgr.logic("D49", "Set APN Supported ?", "SUCCESS");
        }

        LogMgr.exit("");
        return ret;
    }
}
