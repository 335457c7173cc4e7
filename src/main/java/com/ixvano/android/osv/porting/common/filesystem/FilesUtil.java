/*
 * Locates, empties and sets permissions on update package storage. The package path is
 * ota_package_de/ota_package.zip under the data directory. Cleanup empties that directory,
 * ota_package under the data directory, and ota_package under the app files directory, but keeps
 * the directories themselves. The permission change uses android.os.FileUtils.setPermissions.
 */
package com.ixvano.android.osv.porting.common.filesystem;

import android.content.Context;
import android.os.Environment;
import android.os.FileUtils;

import com.ixvano.android.osv.DcmLog;

import java.io.File;

public class FilesUtil {

    private static final String LOG_TAG = FilesUtil.class.getSimpleName();

    private static final String PKG_NAME = "ota_package.zip";
    private static final String OTA_PACKAGE_DIR = "ota_package/";
    private static final String OTA_PACKAGE_DE_DIR = "ota_package_de/";
    private static final int CACHE_GROUP_ID = 2001;

    /**
     * The context is not used; the directory is always fixed under Environment.getDataDirectory().
     */
    public static final File getDownloadDirectory(Context context) {
        return new File(Environment.getDataDirectory(), OTA_PACKAGE_DE_DIR);
    }

    /**
     * The same path is returned whether mkdirs succeeded or not, so callers must check the
     * directory themselves, as cfgGetUpdatePackagePath does.
     */
    public static File getDownloadPackageFile(Context context) {

        File downloadDir = getDownloadDirectory(context);

        if (!makeDirectories(downloadDir)) {
            DcmLog.warning(LOG_TAG, "failed to makeDirectories.");
            return new File(downloadDir, PKG_NAME);
        }

        return new File(downloadDir, PKG_NAME);
    }

    /**
     * An existing path counts as success without checking that it is a directory.
     */
    public static boolean makeDirectories(File file) {
        DcmLog.debug(LOG_TAG, "makeDirectories");
        if (file == null) {
            DcmLog.debug(LOG_TAG, "File is null");
            return false;
        }
        if (file.exists()) {
            DcmLog.debug(LOG_TAG, "directory exist.");
            return true;
        }
        boolean result = file.mkdirs();
        DcmLog.debug(LOG_TAG, "makeDirectories " + result);
        return result;
    }

    /**
     * getCanonicalFile resolves symbolic links. The fixed fallback is used for a null context or
     * for any exception thrown while resolving.
     */
    public static final File getApplicationFiles(Context context) {
        if (context == null) {
            DcmLog.debug(LOG_TAG, "context is null");
            return new File(Environment.getDataDirectory(), "data/com.ixvano.android.osv/files");
        }

        try {
            return context.getFilesDir().getCanonicalFile();
        } catch (Exception e) {
            DcmLog.debug(LOG_TAG, "Exception occurs.");
            return new File(Environment.getDataDirectory(), "data/com.ixvano.android.osv/files");
        }
    }

    /**
     * Each directory is tried even after an earlier one fails. The result is false if any of them
     * failed.
     */
    public static final boolean deleteUpdatePackageFiles(Context context) {
        DcmLog.debug(LOG_TAG, "deleteUpdatePackageFiles");
        boolean result = true;
        File dir = new File(Environment.getDataDirectory(), OTA_PACKAGE_DE_DIR);
        if (!deleteFilesInDir(dir, false)) {
            DcmLog.debug(LOG_TAG, "Failed to delete files in /data/ota_package_de.");
            result = false;
        }

        dir = new File(Environment.getDataDirectory(), OTA_PACKAGE_DIR);
        if (!deleteFilesInDir(dir, false)) {
            DcmLog.debug(LOG_TAG, "Failed to delete files in /data/ota_package.");
            result = false;
        }

        dir = new File(context.getFilesDir(), OTA_PACKAGE_DIR);
        if (!deleteFilesInDir(dir, false)) {
            DcmLog.debug(LOG_TAG, "Failed to delete files in /data/data/.../ota_package.");
            result = false;
        }

        DcmLog.debug(LOG_TAG, "deleteUpdatePackageFiles " + result);
        return result;
    }

    /**
     * The top-level call passes false, so only the contents are removed. Each child passes true,
     * so its own contents go first and then the child itself. For example, dir/sub/b is deleted,
     * then dir/sub, then dir/a.zip if it comes later in the listing. The first failing child stops
     * the loop and leaves the remaining siblings. For a plain file, listFiles returns null, so
     * only the delete step runs.
     */
    public static final boolean deleteFilesInDir(File otaDir, boolean isRootDelete) {
        DcmLog.debug(LOG_TAG, "deleteFilesInDir");
        if (!otaDir.exists()) {
            DcmLog.debug(LOG_TAG, "ota dir is not exists.");
            return true;
        }
        boolean result = true;
        File[] files = otaDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!deleteFilesInDir(file, true)) {
                    result = false;
                    break;
                }
            }
        }

        try {
            if (isRootDelete && !otaDir.delete()) {
                DcmLog.warning(LOG_TAG, "failed to delete root. path=" + otaDir.getPath());
                result = false;
            }
        } catch (SecurityException e) {
            DcmLog.warning(LOG_TAG, "failed to delete.", e);
        }

        DcmLog.debug(LOG_TAG, "deleteFilesInDir " + result);
        return result;
    }

    public static final boolean changeUpdatePackagePermission(File updatePackage) {
        boolean result = false;

        if (updatePackage == null) {
            DcmLog.debug(LOG_TAG, "updatePackage is null");
            return false;
        }

        // rw-rw----, owner unchanged, group set to cache
        int ret = FileUtils.setPermissions(updatePackage, 0660, -1, CACHE_GROUP_ID);
        DcmLog.debug(LOG_TAG, "change permission. ret=" + ret);

        // Only a return value of 0 counts as success.
        if (ret == 0) {
            result = true;
        }

        return result;
    }

    private FilesUtil() {
    }
}
