/*
 * Decides whether the data partition has enough free bytes, using StatFs available bytes.
 * hasSpaceForUpdate needs only the configured workspace size. The overload with a package size
 * also adds the package size plus a buffer of BUFFERED_BLOCKS filesystem blocks. The comparison is
 * strict, so free space exactly equal to the request is not enough.
 */
package com.ixvano.android.osv.porting.common.filesystem;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.ixvano.android.osv.DcmLog;
import com.ixvano.android.osv.porting.common.app.Configuration;

import java.io.File;

public class FreeSpaceCalculator {

    private static final String LOG_TAG = FreeSpaceCalculator.class.getSimpleName();
    /**
     * This is a block count, not bytes. It is multiplied by the partition's block size in
     * getBufferSize.
     */
    private static long BUFFERED_BLOCKS = 4L;

    public static boolean hasFreeSpaceOnData(Context context) {
        DcmLog.debug(LOG_TAG, "hasFreeSpaceOnData");
        return hasFreeSpace(Environment.getDataDirectory(), Configuration.getUpdateWorkSizeOnData(context));
    }

    /**
     * For a 100000000-byte package on a partition with 4096-byte blocks, the buffer is 4 × 4096 =
     * 16384 bytes. The request is then 100016384 bytes plus the configured workspace size.
     */
    public static boolean hasFreeSpaceOnData(Context context, long updatePackageSize) {
        DcmLog.debug(LOG_TAG, "hasFreeSpaceOnData");
        File dir = Environment.getDataDirectory();
        long ufsSize = getBufferSize(dir);
        return hasFreeSpace(dir, updatePackageSize + ufsSize + Configuration.getUpdateWorkSizeOnData(context));
    }

    public static boolean hasSpaceForUpdate(Context context) {
        DcmLog.debug(LOG_TAG, "hasSpaceForUpdate");
        if (!hasFreeSpaceOnData(context)) {
            DcmLog.debug(LOG_TAG, "/data does not has work size.");
            return false;
        }
        return true;
    }

    /**
     * For example, a request of 1000 with 1000 bytes free gives false, and only 1001 or more bytes
     * free gives true. A null or missing path also gives false.
     */
    private static boolean hasFreeSpace(File path, long requestedSize) {
        boolean result = false;
        if (path == null || !path.exists()) {
            DcmLog.debug(LOG_TAG, "partition not exist.");
            return false;
        }

        long freeSize = getAvailableSpace(path.getPath());
        if(requestedSize < freeSize) {
            result = true;
        }

        DcmLog.debug(LOG_TAG, path.getPath() + " hasFreeSpace " + result);
        return result;
    }

    private static long getAvailableSpace(String path) {
        StatFs fs = new StatFs(path);
        // getAvailableBytes counts only the space usable by apps, which can be less than the
        // partition's total free bytes.
        long size = fs.getAvailableBytes();
        DcmLog.debug(LOG_TAG, path + " available space " + size);
        return size;
    }

    private static long getBufferSize(File path) {
        StatFs fs = new StatFs(path.getPath());
        return BUFFERED_BLOCKS * fs.getBlockSizeLong();
    }

    private FreeSpaceCalculator() {
    }
}
