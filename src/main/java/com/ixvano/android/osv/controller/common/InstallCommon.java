/*
 * Handles an install failure. Depending on the system update policy, the permission check and the
 * error reason, it either first sends a failure result to the server on a background task or skips
 * sending. Both routes end in installAbortProcess, which deletes the update package, clears stored
 * results, sets the session to IDLE and releases the wake and Wi-Fi locks. For policy NONE only,
 * that cleanup may also show a screen or notification. The listener is notified last. State is
 * shared through the Settings singleton and the flow's sessionType field.
 */
package com.ixvano.android.osv.controller.common;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.PermissionManager;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.TimeHelper;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.result.ResultHelper;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.FlowHelper;
import com.ixvano.android.osv.setting.GenericAlertData;
import com.ixvano.android.osv.setting.Settings;

public class InstallCommon {
  /**
   * Called at the end of the abort cleanup, on the calling thread or on the task's main-thread
   * callback; a null listener is allowed.
   */
  public interface InstallFailedListener {
    void processCompleted();
  }

  /**
   * There are four paths. Policy not NONE with permission sends a result. Policy not NONE without
   * permission cancels the windowed timer if the policy is WINDOWED, then aborts. Policy NONE with
   * a reason other than 410 sends a result. Policy NONE with reason 410 restores the FOTA APN,
   * resets the install state and aborts without sending.
   */
  public void installFailedProcess(Context context, InstallFailedListener listener, int errorReason, @NonNull CommonFlow flow) {
    LogMgr.debug("called");

    // This is set before any branching; installAbortProcess sets it back to false, whichever path
    // reaches it.
    Settings.getInstance().setClearResultNeeded(true);
    FlowHelper flowHelper = new FlowHelper();
    int updatePolicy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
    if (updatePolicy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
      // 許諾が得られている場合はResultを送信する
      if (PermissionManager.getInstance().checkPermissions()) {
        InstallFailedTask task = new InstallFailedTask(context, listener, errorReason, flow);
        task.execute();
        return;
      }

      // システム更新設定が時間指定の設定の場合はタイマを停止
      if (updatePolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED) {
        TimeHelper timeHelper = new TimeHelper();
        timeHelper.cancelWindowedTimer();
      }
    } else {
      // Under policy NONE, error reason 410 is the only value that skips sending the result.
      if (errorReason != 410) {
        InstallFailedTask task = new InstallFailedTask(context, listener, errorReason, flow);
        task.execute();
        return;
      }

      // FOTA APN を戻す
      ApnManager.getInstance().restoreFotaApn();
      LogMgr.logic("A56", "Restore FOTA APN ** Calls if D49 called before");

      // 更新フラグを0クリア
      flowHelper.resetInstallState();
      LogMgr.logic("A89", "Reset install state");
    }
    // Reached only when no task was started. On the task paths, the same cleanup runs later from
    // onPostExecute.
    installAbortProcess(listener, flow);
  }

  /**
   * インストール続行しない場合の共通処理
   * 
   * @param listener 処理完了リスナ
   */
  private void installAbortProcess(@Nullable InstallFailedListener listener, CommonFlow flow) {
    // 更新パッケージ削除
    FlowHelper flowHelper = new FlowHelper();
    flowHelper.deleteDownloadPackage();
    // The package is deleted before the results are cleared, on every path.
    LogMgr.logic("A54", "Delete Update package");

    // 更新結果をクリア
    DmcController.getInstance().getIpl().iplClearUpdateResult();
    Settings.getInstance().setGenericAlertData(new GenericAlertData());
    LogMgr.logic("A16", "Clear the update result");

    // GenericAlertDataを再度クリアする
    Settings.getInstance().setGenericAlertData(new GenericAlertData());
    Settings.getInstance().setClearResultNeeded(false);

    // セッションステータスをIDLEに設定
    flow.field.sessionType = Constants.SessionType.IDLE;
    // The new IDLE type is written to the flow field, to Settings, and to the ipl layer as its
    // ordinal.
    Settings.getInstance().setSessionType(flow.field.sessionType);
    DmcController.getInstance().getIpl().iplSetSessionType(flow.field.sessionType.ordinal());
    LogMgr.logic("A8", "Set Session Type * Set Idle Type");

    // WakeLock解除
    DmcController.getInstance().getUtils().releaseWakeLock();
    LogMgr.logic("A24", "Release WakeLock");
    // wifi ロック解除
    DmcController.getInstance().getUtils().releaseWifiLock();
    LogMgr.logic("A27", "Release WifiLock");

    int updatePolicy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
    // D46
    if (updatePolicy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
      if (listener != null) {
        listener.processCompleted();
      }
      LogMgr.exit("");
      return;
    }
    boolean isForegroundFlag = flow.isForeground();
    // The reason comes from Settings, not from the errorReason argument of installFailedProcess,
    // which is not passed here.
    int errorReason = Settings.getInstance().getErrorReason();
    // Only reasons 4 and 64 produce UI. In the foreground, screen S28 or S62 is requested, and n17
    // is posted when EventManager returns NOTIFICATION_POSSIBLE. The stored reason is reset to -1
    // only in that foreground branch; in the background it is kept.
    if (errorReason == 4) {
      // フォアグランド
      if (isForegroundFlag) {
        int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S28);
        if (result == EventManager.NOTIFICATION_POSSIBLE) {
          StatusBarManager.getInstance().n17();
        }
        Settings.getInstance().setErrorReason(-1);
      } else {
        StatusBarManager.getInstance().n17();
      }
    } else if (errorReason == 64) {
      if (isForegroundFlag) {
        int result = EventManager.getInstance().showScreenOrNotification(UIManager.ID.S62);
        if (result == EventManager.NOTIFICATION_POSSIBLE) {
          StatusBarManager.getInstance().n17();
        }
        Settings.getInstance().setErrorReason(-1);
      } else {
        StatusBarManager.getInstance().n17();
      }
    }

    if (listener != null) {
      listener.processCompleted();
    }
  }

  /**
   * インストールエラーが発生した時のResultの送信処理
   */
  private class InstallFailedTask extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;
    private int mErrorReason;
    private CommonFlow mFlow;
    private InstallFailedListener mListener;

    /**
     * Keeps the listener and flow so onPostExecute can run the same abort cleanup as the
     * synchronous paths.
     */
    private InstallFailedTask(Context context, InstallFailedListener listener, int resultReason, CommonFlow flow) {
      this.mContext = context;
      this.mListener = listener;
      this.mErrorReason = resultReason;
      this.mFlow = flow;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      LogMgr.enter("");
      LogMgr.logic("A7", "Send Result:" + mErrorReason);
      // The stored GenericAlertData object gets the error reason set on it before sending; it is
      // not saved back through setGenericAlertData here.
      GenericAlertData genericData = Settings.getInstance().getGenericAlertData();
      genericData.setResultReason(mErrorReason);
      // The boolean is only logged in onPostExecute, so cleanup runs the same whether or not the
      // send succeeded.
      return (new ResultHelper(mContext)).sendResult(genericData);
    }

    @Override
    protected void onPostExecute(Boolean isSent) {
      LogMgr.debug("called.", isSent);
      FlowHelper flowHelper = new FlowHelper();
      // The policy is read again here. NONE repeats the 410-branch steps (restore the APN, reset
      // the install state), and WINDOWED cancels the timer as the no-permission branch does.
      int updatePolicy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
      // D46
      if (updatePolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
        // FOTA APN を戻す
        ApnManager.getInstance().restoreFotaApn();
        LogMgr.logic("A56", "Restore FOTA APN ** Calls if D49 called before");

        // 更新フラグを0クリア
        flowHelper.resetInstallState();
        LogMgr.logic("A89", "Reset install state");

      } else if (updatePolicy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED) {
        TimeHelper timeHelper = new TimeHelper();
        timeHelper.cancelWindowedTimer();
      }

      installAbortProcess(mListener, this.mFlow);
    }
  }
}
