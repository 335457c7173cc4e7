/*
 * Sends the update result to the DM server on a background task and reports COMPLETED or FAILED to
 * a listener on the main thread. The task builds package #1 from the stored correlator and
 * GenericAlertData, then checks tethering and the network bearer. It posts the package and
 * analyses the reply, retrying on server or client authentication errors. start must be called
 * before cancel or getState can refer to a task.
 */
package com.ixvano.android.osv.controller.common;

import android.os.AsyncTask;

import com.ixvano.android.common.util.DmcException;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.StringUtils;
import com.ixvano.android.libdmclientengine.DmclientApi;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.DmclientApiHelper;
import com.ixvano.android.osv.Utils;
import com.ixvano.android.osv.result.UpdateResultSender;
import com.ixvano.android.osv.setting.Settings;

import java.io.IOException;

public class SendResult {

  public static final int SEND_RESULT_COMPLETED = 0;
  public static final int SEND_RESULT_FAILED = 1;

  /**
   * リトライタスク
   */
  private static class SendResultTask extends AsyncTask<byte[], Void, Integer> {
    /**
     * These caps apply per task, since the counters live on the instance and survive recursion.
     * For example, three server-error replies in a row produce three sends; the third reply finds
     * mServerRetryCnt at 2 and ends as COMPLETED.
     */
    private static final int CLIENT_AUTH_RETRY_TIME = 1;
    private static final int SERVER_AUTH_RETRY_TIME = 2;
    private SendResultListener mListener;
    private UpdateResultSender mSender;
    private CommonFlow.CommonField mField;
    private int mClientRetryCnt = 0;
    private int mServerRetryCnt = 0;

    SendResultTask(SendResultListener listener, UpdateResultSender sender, CommonFlow.CommonField field) {
      this.mListener = listener;
      this.mSender = sender;
      this.mField = field;
    }

    @Override
    protected Integer doInBackground(byte[]... params) {
      LogMgr.enter("");
      String correlator = Settings.getInstance().getPackageInfo().getCorrelator();
      LogMgr.debug("correlator=", correlator);
      byte[] pkg = null;
      //correlatorが異常の場合
      if ("".equals(correlator)) {
        LogMgr.debug("Correlator is illegal. Finish sending.");
        LogMgr.exit("");
        return SEND_RESULT_COMPLETED;
      }
      try {
        pkg = mSender.createPkg1(correlator, Settings.getInstance().getGenericAlertData());
      } catch (DmcException e) {
        LogMgr.error("DM Abort pkg#1.", e);
        LogMgr.exit("");
        return SEND_RESULT_COMPLETED;
      }
      LogMgr.exit("");
      return sendResult(pkg);
    }

    /**
     * Resultを送信する
     *
     * @return 送信結果
     */
    private int sendResult(byte[] pkg) {
      LogMgr.enter("");
      // テザリング状態か否か確認
      if (DmcController.getInstance().getIpl().iplIsTethering()) {
        LogMgr.logic("D23", "Is Tethering ?", "Yes");
        // 失敗
        LogMgr.exit("");
        return SEND_RESULT_FAILED;
      }
      LogMgr.logic("D23", "Is Tethering ?", "No");
      Utils utils = DmcController.getInstance().getUtils();
      int connectedNetworks = utils.getConnectedNetworks();
      // Wi-Fi goes straight to sending. 3G/LTE must also pass the MCC/MNC and APN checks. Any
      // other bearer value returns FAILED.
      switch (connectedNetworks) {
        case Utils.OSV_BEARER_WIFI:
          LogMgr.logic("D6", "Is network connected ?", "Wi-Fi");
          break;
        case Utils.OSV_BEARER_LTE:
        case Utils.OSV_BEARER_3G: {
          LogMgr.logic("D6", "Is network connected ?", "3G/LTE");
          // APN MCC/MNCチェック
          if (!utils.isMCCAndMNCSupported()) {
            LogMgr.logic("D7", "MCC=440 and MNC=10 ? * (MCC=001 and MNC=01) is also acceptable.", "No");
            LogMgr.exit("");
            return SEND_RESULT_FAILED;
          }
          LogMgr.logic("D7", "MCC=440 and MNC=10 ? * (MCC=001 and MNC=01) is also acceptable.", "Yes");

          // APN設定チェック
          if (!utils.isAPNSupported()) {
            LogMgr.logic("D8", "Is APN Supported ?", "No");
            LogMgr.exit("");
            return SEND_RESULT_FAILED;
          }
          LogMgr.logic("D8", "Is APN Supported ?", "Yes");
          break;
        }
        default:
          LogMgr.logic("D6", "Is network connected ?", "3G/LTE");
          LogMgr.exit("");
          return SEND_RESULT_FAILED;
      }
      byte[] pkg2;
      try {
        pkg2 = mSender.send(pkg);
      } catch (IOException e) {
        LogMgr.error("post error.", e);
        LogMgr.exit("");
        return SEND_RESULT_FAILED;
      }
      try {
        DmclientApi.SyncMlPkgValue pkgValue = mSender.getSyncMLPKGValue(pkg2);
        // NO_PACKAGE, any unlisted result, and an authentication error whose retries are used up
        // all fall through to COMPLETED.
        switch (pkgValue.result) {
          default:
            LogMgr.exit("");
            break;
          case DmclientApiHelper.PACKAGE_ANALYZE_RESULT_NO_PACKAGE:
            break;
          // server認証エラー
          case DmclientApiHelper.PACKAGE_ANALYZE_RESULT_SERVER_ERROR:
            // A server error replaces the package with the server-supplied sendPkgXml and writes
            // its URI into the shared mField.url before recursing, so the caller's CommonField
            // keeps the new URL.
            if (mServerRetryCnt >= SERVER_AUTH_RETRY_TIME) {
              break;
            }
            mServerRetryCnt++;
            pkg2 = pkgValue.sendPkgXml;
            LogMgr.debug("set package : " + StringUtils.toUtf8String(pkg2));
            // urlを更新
            mField.url = pkgValue.uri;
            LogMgr.debug("set url : " + mField.url);
            LogMgr.exit("");
            return sendResult(pkg2);
          // client認証エラー
          case DmclientApiHelper.PACKAGE_ANALYZE_RESULT_CLIENT_ERROR:
            // A client error resends the same package this call received, unchanged.
            if (mClientRetryCnt >= CLIENT_AUTH_RETRY_TIME) {
              break;
            }
            mClientRetryCnt++;
            LogMgr.exit("");
            return sendResult(pkg);
        }
      } catch (DmcException e) {
        LogMgr.error("DM Abort pkg#2.", e);
        LogMgr.exit("");
      }
      LogMgr.exit("");
      return SEND_RESULT_COMPLETED;
    }

    @Override
    protected void onPostExecute(Integer result) {
      LogMgr.enter("");
      super.onPostExecute(result);
      // With a null listener, nothing is delivered and network listening is not started.
      if (mListener != null) {
        // FAILED is turned into COMPLETED when the APN was changed. Otherwise network listening is
        // started and FAILED is delivered.
        if (SEND_RESULT_FAILED == result) {
          boolean isApnChanged = Settings.getInstance().isApnChanged();
          // APNが変更されている場合は完了として通知する
          if (isApnChanged) {
            mListener.sendResult(SEND_RESULT_COMPLETED);
            LogMgr.exit("");
            return;
          } else {
            // Result送信失敗のため、ネットワーク接続を監視する
            DmcController.getInstance().getUtils().listenNetworkConnection(true);
          }

        }
        mListener.sendResult(result);
      }
      LogMgr.exit("");
    }
  }

  public interface SendResultListener {
    void sendResult(int result);
  }

  /**
   * Holds only the latest task. Calling start again replaces the reference, and the earlier task
   * keeps running.
   */
  private SendResultTask mTask = null;

  public void start(SendResultListener listener, UpdateResultSender sender, CommonFlow.CommonField field) {
    this.mTask = new SendResultTask(listener, sender, field);
    // The empty byte-array argument is never read by doInBackground.
    mTask.execute(new byte[][]{});
  }

  public void cancel() {
    LogMgr.enter("");
    // For a cancelled AsyncTask, onCancelled runs instead of onPostExecute, so the listener is not
    // told.
    if (this.mTask != null && !this.mTask.isCancelled()) {
      LogMgr.debug("cancel");
      this.mTask.cancel(true);
    }
    LogMgr.exit("");
  }

  public AsyncTask.Status getState() {
    LogMgr.enter("");
    // Returns null when start has not been called.
    if (mTask == null) {
      LogMgr.exit("");
      return null;
    }
    LogMgr.exit("");
    return mTask.getStatus();
  }
}
