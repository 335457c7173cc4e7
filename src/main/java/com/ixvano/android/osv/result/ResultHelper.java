package com.ixvano.android.osv.result;

import android.content.Context;

import com.ixvano.android.common.util.DmcException;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.libdmclientengine.DmclientApi;
import com.ixvano.android.osv.setting.GenericAlertData;
import com.ixvano.android.osv.setting.Settings;

import java.io.File;
import java.io.IOException;

/**
 * Helper class for result screen.
 */
public class ResultHelper {

    private Context mContext;

    /**
     * Constructor.
     */
    public ResultHelper(Context context) {
        mContext = context;
    }

    /**
     * Send the update result.
     * @param value The generic alert result code.
     * @return true: sent, false: not send or disable result.
     */
    public boolean sendResult(int value) {
        LogMgr.debug("called.");

        GenericAlertData gad = new GenericAlertData();
        gad.setResultReason(value);

        return sendResult(gad);
    }

    /**
     * Send the update result.
     * @param gad The generic alert result code.
     * @return true: sent, false: not send or disable result.
     */
    public boolean sendResult(GenericAlertData gad) {
        LogMgr.debug("called.");

        // DEBUG:If the file, don't send the result.
        if (LogMgr.isDebugEnabled()) {
            LogMgr.debug("");
            File f = new File(mContext.getFilesDir(), "sendResult");
            if (f.exists()) {
                f.delete();
                return true;
            }
        }

        UpdateResultSender sender = new UpdateResultSender(mContext);

        try {

            DmclientApi.SyncMlPkgValue value = sender.execute(
                    Settings.getInstance().getPackageInfo().getCorrelator(), gad);
            LogMgr.debug("Report the update result to DM server. result:", value.result);
            // True means the exchange finished. value.result is only logged, so a non-zero result
            // still returns true.
            return true;

        } catch (DmcException e) {
            LogMgr.error("send data is nothing.", e);
            return false;

        } catch (IOException | SecurityException e) {
            LogMgr.warn("send failed.", e);
            return false;

        } catch (Exception e) {
            LogMgr.error("send result error : ", e);
            return false;
        }
    }
}
