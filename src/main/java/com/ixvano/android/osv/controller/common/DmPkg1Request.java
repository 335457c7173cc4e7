/*
 * Builds SyncML package #1 through DmclientApiHelper, posts it and analyses the package #2 reply,
 * keeping the resulting package #3 for getPkg3Value(). Authentication errors are retried by
 * recursive calls to request(). A server error resends the engine's new package to its new URI at
 * most twice, and a client error resends the original package at most once. The counters live in
 * the instance, so one instance covers one exchange. With debug logging on, marker files in the
 * context's files directory can force the outcomes.
 */
package com.ixvano.android.osv.controller.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.HttpConnectException;
import com.ixvano.android.common.util.HttpConnector;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.StringUtils;
import com.ixvano.android.libdmclientengine.DmclientApi;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.DmclientApiHelper;

import java.io.IOException;

class DmPkg1Request {

  /** HTTP ステータスコード 400 */
  private static final int HTTP_STATUS_400 = 400;

  /** クライアント側の再送上限値 */
  private static final int CLIENT_AUTH_RETRY_TIME = 1;

  /** サーバー側の再送上限値 */
  private static final int SERVER_AUTH_RETRY_TIME = 2;

  /** クライアント側の再送回数 */
  private int mClientAuthRetryCnt = 0;

  /** サーバー側の再送回数 */
  private int mServerAuthRetryCnt = 0;

  /** DM#3よりまとめたもの */
  private DmclientApi.SyncMlPkgValue mPkg3;

  /**
   * Unlike the other request classes, which use a fixed directory, this one looks for marker files
   * under the calling flow's files directory.
   */
  @NonNull private final DebugKit debug;

  DmPkg1Request(ConnectDmServerCommonFlow flow) {
    debug = new DebugKit(flow.getContext().getFilesDir().getPath());
  }

  /**
   * Package#1を生成する
   *
   * @param isServerRequest サーバーリクエスト
   * @return Package#1
   */
  @Nullable
  DmclientApi.SyncMlPkgValue makePkg1(boolean isServerRequest) {
    LogMgr.enter("");
    // The makePkg1_success marker returns an empty package value and makePkg1_failure returns
    // null, both without using the engine.
    if (LogMgr.isDebugEnabled()) {
      if (debug.exists("makePkg1_success")) {
        LogMgr.debug("makePkg1_success has been found");
        return new DmclientApi.SyncMlPkgValue();
      }

      if (debug.exists("makePkg1_failure")) {
        LogMgr.debug("makePkg1_failure has been found");
        return null;
      }
    }

    DmclientApi.SyncMlPkgValue pkg1;
    // サーバーリクエストの場合はそのままPkg#1を生成し、それ以外はGeneric Alertを設定して生成する.
    if (isServerRequest) {

      // For a server request the package comes straight from the engine, which the caller has
      // already given package #0.
      DmclientApiHelper dmclientApiHelper = new DmclientApiHelper();
      pkg1 = dmclientApiHelper.getSyncMLPKG();

    } else {

      DmclientApiHelper dmclientApiHelper = new DmclientApiHelper();
      // Client-initiated sessions first set up a generic alert with item "0" and the first meta
      // type before package #1 is taken.
      dmclientApiHelper.initGenericAlert(
          "0",
          DmclientApiHelper.GENERIC_ALERT_ITEM_META_TYPE_FIRST);
      pkg1 = dmclientApiHelper.getSyncMLPKG();
    }
    // Package#1生成失敗時
    if (pkg1.result != DmclientApiHelper.PACKAGE_ANALYZE_RESULT_GET_PACKAGE) {
      LogMgr.error("package #1 generate error. Pkg1 : " + pkg1);
      pkg1 = null;
    }

    LogMgr.exit("");
    return pkg1;
  }

  /**
   * Package#1を送信して、Package#2の解析結果を返す
   *
   * <p>認証エラー時はリクエストのリトライを行う。
   *
   * @param url サーバーURL
   * @param sendPkgXml Send Data
   * @return true：成功、false：失敗
   */
  boolean request(String url, byte[] sendPkgXml) {
    LogMgr.enter("");

    // The pkg1_request_success marker stores a placeholder package #3 so that getPkg3Value() is
    // not null for the caller.
    if (LogMgr.isDebugEnabled()) {
      if (debug.exists("pkg1_request_success")) {
        LogMgr.debug("pkg1_request_success has been found");

        DmclientApi.SyncMlPkgValue pkg3 = new DmclientApi.SyncMlPkgValue();
        pkg3.uri = "test";
        pkg3.sendPkgXml = new byte[] {0x1};
        this.mPkg3 = pkg3;
        return true;
      }

      if (debug.exists("pkg1_request_failure")) {
        LogMgr.debug("pkg1_request_failure has been found");
        return false;
      }
    }

    // A null response covers both connection and I/O failures from send(), and these are not
    // retried.
    byte[] resPkgXml = send(url, sendPkgXml);
    if (resPkgXml == null) {
      LogMgr.exit("");
      return false;
    }

    LogMgr.debug("call : getSyncMlPkg");
    // DM#2レスポンス解析
    DmclientApiHelper dmclientApiHelper = new DmclientApiHelper();
    dmclientApiHelper.setRecvPkgData(resPkgXml);
    DmclientApi.SyncMlPkgValue syncMlPkgValue = dmclientApiHelper.getSyncMLPKG();

    LogMgr.debug("result =", syncMlPkgValue.result);

    // 結果
    boolean isSuccess;

    switch (syncMlPkgValue.result) {
      case DmclientApiHelper.PACKAGE_ANALYZE_RESULT_GET_PACKAGE:
        // Only this branch sets mPkg3; after a false result it keeps whatever an earlier call
        // stored, or null.
        this.mPkg3 = syncMlPkgValue;

        isSuccess = true;
        break;

      case DmclientApiHelper.PACKAGE_ANALYZE_RESULT_SERVER_ERROR:
        {
          // サーバー側の再送上限値に達していない場合
          if (mServerAuthRetryCnt < SERVER_AUTH_RETRY_TIME) {
            mServerAuthRetryCnt++;
            LogMgr.debug("set package : " + StringUtils.toUtf8String(syncMlPkgValue.sendPkgXml));

            // リクエスト再送
            return request(syncMlPkgValue.uri, syncMlPkgValue.sendPkgXml);
          } else {
            // サーバー側の再送回数が上限値に達した場合
            isSuccess = false;
          }
          break;
        }

      case DmclientApiHelper.PACKAGE_ANALYZE_RESULT_CLIENT_ERROR:
        {
          // クライアント側の再送上限値に達していない場合
          if (mClientAuthRetryCnt < CLIENT_AUTH_RETRY_TIME) {
            mClientAuthRetryCnt++;

            // リクエスト再送
            return request(url, sendPkgXml);
          } else {
            // クライアント側の再送回数が上限値に達した場合
            isSuccess = false;
          }
          break;
        }

      default:
        {
          LogMgr.error("Package #2 analyze error. result code : " + syncMlPkgValue.result);
          isSuccess = false;
        }
    }

    LogMgr.exit("");
    return isSuccess;
  }

  /** @return DM#3 */
  DmclientApi.SyncMlPkgValue getPkg3Value() {
    return mPkg3;
  }

  /**
   * Send Package #1 to DM Server.
   *
   * @param url Server URL
   * @param sendPkgXml XML Data
   * @return Response XML Data.Response Exception Then.Null
   */
  private byte[] send(String url, byte[] sendPkgXml) {

    // send_success returns an empty array, which request() still passes to the engine for
    // analysis; send_error returns null.
    if (LogMgr.isDebugEnabled()) {
      byte[] result = new byte[0];

      if (debug.exists("send_success")) {
        LogMgr.debug("send_success has been found");
        return result;
      }

      if (debug.exists("send_error")) {
        LogMgr.debug("send_error has been found");
        return null;
      }
    }

    byte[] resPkgXml = null;

    // Both HttpConnectException and other IOExceptions leave resPkgXml null, so the caller sees a
    // single failure value.
    try {
      HttpConnector http =
          DmcController.getInstance().getUtils().initHttpConnector(url, sendPkgXml);

      LogMgr.logic("A92", "send Pkg#1");
      resPkgXml = http.executePost(false);
    } catch (HttpConnectException cause) {

      // ログ出力
      LogMgr.exit("");

    } catch (IOException e) {
      // ログ出力
      LogMgr.error("post error.", e);
    }

    return resPkgXml;
  }
}
