/*
 * Keeps a marker file named install_mark in the app's files directory. Its existence records that
 * an update was handed off. Making and deleting the mark are idempotent: an existing mark, or an
 * already absent one, counts as success. All three methods return false for a null context.
 */
package com.ixvano.android.osv.porting.common.app;

import android.content.Context;

import com.ixvano.android.osv.DcmLog;
import com.ixvano.android.osv.porting.common.filesystem.FilesUtil;

import java.io.File;
import java.io.IOException;

public class InstallChecker {

    private static final String LOG_TAG = InstallChecker.class.getSimpleName();
    private static final String INSTALL_MARK = "install_mark";

    public static boolean makeInstallMark(Context context) {
        DcmLog.debug(LOG_TAG, "makeInstallMark");
        if (context == null) {
            DcmLog.debug(LOG_TAG, "context is null");
            return false;
        }
        boolean result = false;
        File installMark = getInstallMark(context);
        if (installMark.exists()) {
            DcmLog.debug(LOG_TAG, "InstallMark exists.");
            return true;
        }

        try {
            // Returns false if the file was created between the exists check and this call. An
            // IOException also leaves the result false.
            result = installMark.createNewFile();
        } catch (IOException e) {
            DcmLog.warning(LOG_TAG, "makeInstallMark IO Exception.");
        }
        DcmLog.debug(LOG_TAG, "makeInstallMark " + result);
        return result;
    }

    public static boolean deleteInstallMark(Context context) {
        DcmLog.debug(LOG_TAG, "deleteInstallMark");
        if (context == null) {
            DcmLog.debug(LOG_TAG, "context is null");
            return false;
        }
        boolean result = false;
        File installMark = getInstallMark(context);

        if (!installMark.exists()) {
            DcmLog.debug(LOG_TAG, "InstallMark does not exists.");
            return true;
        }

        // The return value of delete is the result, so a mark that stays on disk gives false.
        result = installMark.delete();
        DcmLog.debug(LOG_TAG, "deleteInstallMark " + result);
        return result;
    }

    public static boolean isInstalledInSWUP(Context context) {
        DcmLog.debug(LOG_TAG, "isInstalledInSWUP");
        if (context == null) {
            DcmLog.debug(LOG_TAG, "context is null");
            return false;
        }
        boolean result = getInstallMark(context).exists();
        DcmLog.debug(LOG_TAG, "isInstalledInSWUP " + result);
        return result;
    }

    /**
     * The path is resolved through getApplicationFiles, which falls back to a fixed path under the
     * data directory if the files directory cannot be made canonical.
     */
    private static final File getInstallMark(Context context) {
        return new File(FilesUtil.getApplicationFiles(context), INSTALL_MARK);
    }
}
