/*
 * Posts package #4 to the DM server and counts the step as done only when the engine finds no
 * further package in the reply. Any other analysis result, or an IOException from the post, gives
 * false.
 */
package com.ixvano.android.osv.controller.common;

import androidx.annotation.NonNull;

import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.HttpConnector;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.libdmclientengine.DmclientApi;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.DmclientApiHelper;

import java.io.IOException;

class DmControlInstructionRequest {

  @NonNull private final DebugKit debug = new DebugKit("/data/data/com.ixvano.android.osv/files/");

  /**
   * Request HTTP.
   *
   * @param url Check URL
   * @param sendPkgXml Send Data(pkg4)
   * @return true: 成功、false: 失敗
   */
  boolean request(String url, byte[] sendPkgXml) {
    LogMgr.enter("");

    // With debug logging on, an instruction_request_success marker file forces true and an
    // instruction_request_failure marker forces false. Success is checked first, so it wins when
    // both exist.
    if (LogMgr.isDebugEnabled()) {
      if (debug.exists("instruction_request_success")) {
        LogMgr.debug("instruction_request_success has been found");
        return true;
      }

      if (debug.exists("instruction_request_failure")) {
        LogMgr.debug("instruction_request_failure has been found");
        return false;
      }
    }

    byte[] resPkgXml;
    try {
      HttpConnector http =
          DmcController.getInstance().getUtils().initHttpConnector(url, sendPkgXml);
      resPkgXml = http.executePost(false);
    } catch (IOException e) {
      LogMgr.error("post error.", e);
      LogMgr.exit("");
      return false;
    }

    DmclientApiHelper dmclientApiHelper = new DmclientApiHelper();
    dmclientApiHelper.setRecvPkgData(resPkgXml);
    DmclientApi.SyncMlPkgValue syncMlPkgValue = dmclientApiHelper.getSyncMLPKG();
    boolean isSuccess = true;
    // NO_PACKAGE is the only accepted outcome, so even a reply that analyses as GET_PACKAGE counts
    // as failure.
    if (syncMlPkgValue.result != DmclientApiHelper.PACKAGE_ANALYZE_RESULT_NO_PACKAGE) {
      LogMgr.error("Package #4 analyze error. result code : " + syncMlPkgValue.result);
      isSuccess = false;
    }
    LogMgr.exit("");
    return isSuccess;
  }
}
