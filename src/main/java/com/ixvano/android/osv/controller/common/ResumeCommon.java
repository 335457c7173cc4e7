/*
 * Groups resume steps shared by download and install. setAutoResume starts network-connection
 * listening and the resume polling timer, and resetAutoResume stops only the timer. setResumeState
 * increments the resume count in the stored GenericAlertData.
 */
package com.ixvano.android.osv.controller.common;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.TimeHelper;
import com.ixvano.android.osv.setting.GenericAlertData;
import com.ixvano.android.osv.setting.Settings;

/**
 * Resumeクラス（DL/インストール共通部）
 */
public class ResumeCommon {

  /**
   * 自動resume設定
   */
  public void setAutoResume() {
    LogMgr.enter("");
    // ネットワーク接続の監視を開始する
    DmcController.getInstance().getUtils().listenNetworkConnection(true);
    // DL再開Pollingタイマーセット
    (new TimeHelper()).setResumePollingTimer();
    LogMgr.exit("");
  }

  /**
   * 再開ステートセット
   */
  public void setResumeState() {
    LogMgr.enter("");
    GenericAlertData genericAlertData = Settings.getInstance().getGenericAlertData();
    genericAlertData.incrementResumeCount();
    // The incremented count is written back through setGenericAlertData after the change.
    Settings.getInstance().setGenericAlertData(genericAlertData);
    LogMgr.exit("");
  }

  /**
   * 自動resume解除
   */
  public void resetAutoResume() {
    LogMgr.enter("");
    // DL再開Pollingタイマー停止
    (new TimeHelper()).cancelResumePollingTimer();
    LogMgr.exit("");
  }
}
