/*
 * Posts package #3 to the version information server and analyses the reply. GET_PACKAGE stores
 * package #4 for the control instruction step and NO_PACKAGE clears it, and both count as success.
 * Other results and IOExceptions give false and leave mPkg4 as it was. getPkg4Value() therefore
 * returns null both when no update is needed and when no request has stored a package.
 */
package com.ixvano.android.osv.controller.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.HttpConnector;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.StringUtils;
import com.ixvano.android.libdmclientengine.DmclientApi;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.DmclientApiHelper;

import java.io.IOException;

class DmVersionInfoRequest {

  /** DM#4よりまとめたもの */
  @Nullable private DmclientApi.SyncMlPkgValue mPkg4;

  /**
   * With debug logging on, marker files here force the outcome. The success marker stores a
   * package #4 that has only its result set to GET_PACKAGE.
   */
  @NonNull private final DebugKit debug = new DebugKit("/data/data/com.ixvano.android.osv/files/");

  /**
   * Request HTTP.
   *
   * @param url Check URL
   * @param sendPkgXml Send Data(pkg3:Check Version Information Server)
   * @return true: 成功、false: 失敗
   */
  boolean request(String url, byte[] sendPkgXml) {
    LogMgr.enter("");

    if (LogMgr.isDebugEnabled()) {
      if (debug.exists("ver_info_request_success")) {
        LogMgr.debug("ver_info_request_success has been found");

        DmclientApi.SyncMlPkgValue pkg4 = new DmclientApi.SyncMlPkgValue();
        pkg4.result = DmclientApiHelper.PACKAGE_ANALYZE_RESULT_GET_PACKAGE;
        this.mPkg4 = pkg4;

        return true;
      }

      if (debug.exists("ver_info_request_failure")) {
        LogMgr.debug("ver_info_request_failure has been found");
        return false;
      }
    }

    byte[] resPkgXml;
    // HTTPリクエスト
    try {
      HttpConnector http =
          DmcController.getInstance().getUtils().initHttpConnector(url, sendPkgXml);

      resPkgXml = http.executePost(false);

    } catch (IOException e) {
      LogMgr.error("post error.", e);
      LogMgr.exit("");
      return false;
    }

    // DM#4レスポンス解析
    DmclientApiHelper dmclientApiHelper = new DmclientApiHelper();
    dmclientApiHelper.setRecvPkgData(resPkgXml);
    DmclientApi.SyncMlPkgValue syncMlPkgValue = dmclientApiHelper.getSyncMLPKG();

    LogMgr.debug("SyncMLPKGValue.result=", syncMlPkgValue.result);

    // 結果
    boolean isSuccess;

    switch (syncMlPkgValue.result) {
      case DmclientApiHelper.PACKAGE_ANALYZE_RESULT_GET_PACKAGE:
        LogMgr.debug("set package : " + StringUtils.toUtf8String(syncMlPkgValue.sendPkgXml));
        this.mPkg4 = syncMlPkgValue;

        isSuccess = true;
        break;

      case DmclientApiHelper.PACKAGE_ANALYZE_RESULT_NO_PACKAGE:
        LogMgr.debug("No need update");

        // The caller reads a null package #4 after success as meaning there is no further work.
        this.mPkg4 = null;

        isSuccess = true;
        break;

      default:
        {
          LogMgr.error("Package #4 analyze error. result code : " + syncMlPkgValue.result);
          isSuccess = false;
        }
    }

    LogMgr.exit("");
    return isSuccess;
  }

  /** @return DM#4 */
  @Nullable
  DmclientApi.SyncMlPkgValue getPkg4Value() {
    return mPkg4;
  }
}
