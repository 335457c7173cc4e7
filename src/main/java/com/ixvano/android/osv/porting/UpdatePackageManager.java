/*
 * Prepares the download path for an update package, checks that the device can take the update,
 * hands the package to UpdateEngineFacade, and later reports and clears the outcome. The shared
 * state is the install mark file kept by InstallChecker. updateAgentHandoff creates the mark just
 * before starting the engine and removes it if the start fails. getUpdateResultCode and
 * clearUpdateResultCode return NO_UPDATE unless the mark exists. The outcome is judged by
 * comparing a saved post-update fingerprint, or else a saved pre-update version, with the device's
 * current values. The expected order is: cfgGetUpdatePackagePath, writing the package to that
 * path, updateAgentHandoff, then getUpdateResultCode and clearUpdateResultCode.
 */
package com.ixvano.android.osv.porting;

import android.content.Context;

import com.ixvano.android.osv.DcmLog;
import com.ixvano.android.osv.Ipl;
import com.ixvano.android.osv.porting.common.app.InstallChecker;
import com.ixvano.android.osv.porting.common.app.SharedPreferencesUtil;
import com.ixvano.android.osv.porting.common.filesystem.FilesUtil;
import com.ixvano.android.osv.porting.common.filesystem.FreeSpaceCalculator;
import com.ixvano.android.osv.porting.common.network.NetworkUtil;

import java.io.File;

public class UpdatePackageManager {

    private static final String LOG_TAG = UpdatePackageManager.class.getSimpleName();

    /**
     * updateAgentHandoff returns 0 to 4. Codes 2, 3 and 4 are returned before any install mark is
     * made. NO_UPDATE and the two DM_EXEC codes are returned only by the result methods.
     */
    private static final int SUCCESS_HANDOFF = 0;
    private static final int FATAL_ERROR = 1;
    private static final int NOT_FATAL_ERROR = 2;
    private static final int NO_UPDATE = -1;
    private static final int DM_EXEC_RESULT_SUCCESSFUL = 200;
    private static final int DM_EXEC_RESULT_UPDATE_FAILED = 410;
    private static final int NO_SPACE_FOR_UPDATE = 3;
    private static final int LOW_BATTERY_FOR_UPDATE = 4;

    private UpdateEngineFacade mUpdateEngineFacade;
    private Context mContext;

    public UpdatePackageManager(Context context) {
        DcmLog.debug(LOG_TAG, "create " + UpdatePackageManager.class.getSimpleName());
        mContext = context;
        mUpdateEngineFacade = new UpdateEngineFacade(context);
    }

    /**
     * packageSize is only logged and is not checked against free space. getUpdatePackageFile first
     * tries to create the download directory, so null means the directory still does not exist or
     * is not writable after that attempt.
     */
    public String cfgGetUpdatePackagePath(long packageSize) {
        DcmLog.debug(LOG_TAG, "cfgGetUpdatePackagePath " + packageSize);
        File downloadDir = getUpdatePackageFile().getParentFile();
        if (!downloadDir.exists() || !downloadDir.canWrite()) {
            return null;
        }
        // Clears old files from all three package directories so the returned path starts empty. A
        // failed delete is only logged, and the path is returned anyway.
        deleteFile();
        String packagePath = getUpdatePackageFile().getPath();
        DcmLog.debug(LOG_TAG, "cfgGetUpdatePackagePath " + packagePath);
        return packagePath;
    }

    /**
     * The checks run in a fixed order and stop at the first failure: the package exists, tethering
     * is off, there is free space, the battery is high enough, and the mark is made. After that
     * come the permission change and the engine start. Only the last two undo the mark when they
     * fail.
     */
    public int updateAgentHandoff(Ipl.IplUpdateAgentHandoffCallback callback) {
        DcmLog.debug(LOG_TAG, "updateAgentHandoff");

        File updatePackage = getUpdatePackageFile();

        if (!updatePackage.exists()) {
            DcmLog.debug(LOG_TAG, "UpdatePackage does not exist.");
            return FATAL_ERROR;
        }

        if (NetworkUtil.isTethered(mContext)) {
            DcmLog.debug(LOG_TAG, "Tethering is enabled.");
            return NOT_FATAL_ERROR;
        }

        if (!FreeSpaceCalculator.hasSpaceForUpdate(mContext)) {
            DcmLog.debug(LOG_TAG, "No space for update.");
            return NO_SPACE_FOR_UPDATE;
        }

        BatteryLevelChecker batteryLevelChecker = new BatteryLevelChecker(mContext);

        if (!batteryLevelChecker.isBatterySufficientForUpdate()) {
            DcmLog.debug(LOG_TAG, "Low battery for update.");
            return LOW_BATTERY_FOR_UPDATE;
        }

        // The mark must exist before the engine starts, because the result methods rely on it
        // after the update. If the mark cannot be created, the handoff is fatal.
        if (!InstallChecker.makeInstallMark(mContext)) {
            DcmLog.error(LOG_TAG, "InstallMark is not made.");
            return FATAL_ERROR;
        }

        // The package gets mode 0660 with the cache group before startUpdate. A false return from
        // startUpdate is turned into an exception so that both failure kinds share one cleanup
        // path that deletes the mark.
        if (FilesUtil.changeUpdatePackagePermission(updatePackage)) {
            DcmLog.debug(LOG_TAG, "package permission is set.");
            try {
                if (!mUpdateEngineFacade.startUpdate(callback)) {
                    throw new IllegalStateException("the update could not be started.");
                }
            } catch (Exception e) {
                DcmLog.error(LOG_TAG, "Update Failed.", e);
                InstallChecker.deleteInstallMark(mContext);
                return FATAL_ERROR;
            }
        } else {
            DcmLog.error(LOG_TAG, "package permission could not set.");
            InstallChecker.deleteInstallMark(mContext);
            return FATAL_ERROR;
        }

        DcmLog.debug(LOG_TAG, "UpdateHandOff is success.");
        return SUCCESS_HANDOFF;

    }

    private void deleteFile() {
        DcmLog.debug(LOG_TAG, "deleteFile");
        if (!FilesUtil.deleteUpdatePackageFiles(mContext)) {
            DcmLog.info(LOG_TAG, "Update files is not deleted.");
        }
    }

    private File getUpdatePackageFile() {
        return FilesUtil.getDownloadPackageFile(mContext);
    }

    /**
     * Fingerprint path: if the saved post-update fingerprint is "A" and the device reports "A",
     * the result is 200. If the device reports "B", or an empty string, the result is 410. Version
     * path, used when no fingerprint is saved: a saved version "1" and a current version "2" give
     * 200. Equal versions, or either one empty, give 410.
     */
    public int getUpdateResultCode() {
        DcmLog.debug(LOG_TAG, "getUpdateResultCode");
        if (!InstallChecker.isInstalledInSWUP(mContext)) {
            DcmLog.debug(LOG_TAG, "SWUP is not running.");
            return NO_UPDATE;
        }

        int resultCode = DM_EXEC_RESULT_SUCCESSFUL;
        String postFingerprint = SharedPreferencesUtil.getPostFingerprint(mContext);
        DeviceInfo info = new DeviceInfo(mContext);
        if (postFingerprint.isEmpty()) {
            String preVer = SharedPreferencesUtil.getPreVersionCode(mContext);
            if (preVer.isEmpty()) {
                DcmLog.warning(LOG_TAG, "failed to get save info.");
                return DM_EXEC_RESULT_UPDATE_FAILED;
            }
            String newVer = info.cfgGetPkgVersion();
            DcmLog.debug(LOG_TAG, "diff pre and new version. pre:" + preVer + ", new:" + newVer);
            if (newVer.isEmpty()) {
                DcmLog.warning(LOG_TAG, "version info is not enable to get.");
                return DM_EXEC_RESULT_UPDATE_FAILED;
            }
            if (!preVer.equals(newVer)) {
                return DM_EXEC_RESULT_SUCCESSFUL;
            }
            return DM_EXEC_RESULT_UPDATE_FAILED;
        } else {
            String curFingerprint = info.getFingerprint();
            DcmLog.debug(LOG_TAG, "diff fingerprint. post:" + postFingerprint + ", current:" + curFingerprint);
            if (curFingerprint.isEmpty()) {
                DcmLog.warning(LOG_TAG, "fingerprint info is not enable to get.");
                return DM_EXEC_RESULT_UPDATE_FAILED;
            }
            if (!postFingerprint.equals(curFingerprint)) {
                resultCode = DM_EXEC_RESULT_UPDATE_FAILED;
            }
        }
        DcmLog.debug(LOG_TAG, "getUpdateResultCode " + resultCode);
        return resultCode;
    }

    /**
     * Removes the mark first, then the package files and both saved preference values. It returns
     * 0 whenever the mark existed, even if some of these deletions failed.
     */
    public int clearUpdateResultCode() {
        DcmLog.debug(LOG_TAG, "clearUpdateResultCode");
        if (!InstallChecker.isInstalledInSWUP(mContext)) {
            DcmLog.debug(LOG_TAG, "SWUP is not running.");
            return NO_UPDATE;
        }

        int result = 0;
        InstallChecker.deleteInstallMark(mContext);
        deleteFile();
        SharedPreferencesUtil.clearPostFingerprint(mContext);
        SharedPreferencesUtil.clearPreVersionCode(mContext);
        DcmLog.debug(LOG_TAG, "clearUpdateResultCode " + result);
        return result;
    }

}
