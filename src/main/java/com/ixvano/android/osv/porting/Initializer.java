package com.ixvano.android.osv.porting;

import android.content.Context;

import com.ixvano.android.osv.DcmLog;
import com.ixvano.android.osv.porting.common.filesystem.FilesUtil;

import java.io.File;

/**
 * This class executes initialization process.
 */
public class Initializer {
    private static final String LOG_TAG = Initializer.class.getSimpleName();

    private Context mContext;

    /**
     * This is the constructor.
     * @param context The context.
     */
    public Initializer(Context context) {
        DcmLog.debug(LOG_TAG, "create " + Initializer.class.getSimpleName());
        mContext = context;
    }

    /**
     * This method is responsible for initialization process.
     * @return true if initialization succeed.
     */
    public boolean onDMCInit() {
        DcmLog.debug(LOG_TAG, "");
        return existFilesDirectory();
    }

    private boolean existFilesDirectory() {
        DcmLog.debug(LOG_TAG, "existFilesDirectory");

        File fileDirectory = FilesUtil.getApplicationFiles(mContext);
        if (fileDirectory.exists()) {
            if (fileDirectory.isDirectory()) {
                return true;
            }
        }

        return false;
    }
}
