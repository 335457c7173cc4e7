package com.ixvano.android.osv.controller;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixvano.android.common.util.ErrorHandler;
import com.ixvano.android.common.util.FlowManager;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.UiThreadHandler;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.SwupApplication;
import com.ixvano.android.osv.controller.common.CommonFlow;
import com.ixvano.android.osv.setting.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更新フローイベント
 */
public class SwupFlowManager extends FlowManager implements SwupFlow.FlowEventListener {
    /**
     * フローコード一覧 == フローレベル
     */
    public static class FlowCode {

        /**
         * Flow codes are the keys of swupFlowMap and the values stored through
         * Settings.setCurrentFlow().
         */
        public static final String FLOW_CODE_IDLE = "idle";
        public static final String FLOW_CODE_DOWNLOAD_WAITING = "download_waiting";
        public static final String FLOW_CODE_DOWNLOAD = "download";
        public static final String FLOW_CODE_RESUME_WAITING = "resume_waiting";
        public static final String FLOW_CODE_AB_INSTALL = "ab_install";
        public static final String FLOW_CODE_INSTALL_WAITING = "install_waiting";
        public static final String FLOW_CODE_REBOOT_WAITING = "reboot_waiting";
        public static final String FLOW_CODE_INSTALL = "install";
        public static final String FLOW_CODE_SUB_USER_IDLE = "sub_user_idle";
        public static final String FLOW_CODE_SEND_RESULT = "send_result";
        public static final String FLOW_CODE_CONNECT_DM_SERVER_FOR_DOWNLOAD = "connect_dm_server_for_download";
        public static final String FLOW_CODE_CONNECT_DM_SERVER_FOR_INSTALL = "connect_dm_server_for_install";

        /**
         * Codes saved unchanged by changeFlow(). download is saved as resume_waiting and
         * send_result as idle; any other code leaves the saved value as it was.
         */
        public static final List<String> RESTORE_FLOW_LIST;

        static {
            List<String> restoreFlowList = new ArrayList<>();
            restoreFlowList.add(FLOW_CODE_IDLE);
            restoreFlowList.add(FLOW_CODE_DOWNLOAD_WAITING);
            restoreFlowList.add(FLOW_CODE_RESUME_WAITING);
            restoreFlowList.add(FLOW_CODE_INSTALL_WAITING);
            restoreFlowList.add(FLOW_CODE_AB_INSTALL);
            restoreFlowList.add(FLOW_CODE_REBOOT_WAITING);
            RESTORE_FLOW_LIST = Collections.unmodifiableList(restoreFlowList);
        }

        private static final String OLD_FLOW_CODE_AB_REBOOT_WAITING = "ab_reboot_waiting";
        private static final String OLD_FLOW_CODE_INSTALL_COMPLETED = "install_completed";
        private static final String OLD_FLOW_CODE_DEVICE_OWNER_AB_REBOOT_WAITING = "device_owner_ab_reboot_waiting";
        private static final String OLD_FLOW_CODE_DEVICE_OWNER_INSTALL_COMPLETED = "device_owner_install_completed";

        /**
         * Read-only; the individual codes are private, so callers reach them only through this
         * list.
         */
        public static final List<String> OLD_FLOW_CODE_LIST;

        static {
            List<String> oldFlowCodeList = new ArrayList<>();
            oldFlowCodeList.add(OLD_FLOW_CODE_AB_REBOOT_WAITING);
            oldFlowCodeList.add(OLD_FLOW_CODE_INSTALL_COMPLETED);
            oldFlowCodeList.add(OLD_FLOW_CODE_DEVICE_OWNER_AB_REBOOT_WAITING);
            oldFlowCodeList.add(OLD_FLOW_CODE_DEVICE_OWNER_INSTALL_COMPLETED);
            OLD_FLOW_CODE_LIST = Collections.unmodifiableList(oldFlowCodeList);
        }
    }

    public static final String MAP_KEY_PKG0 = "pkg0";

    /**
     * Keyed by flow code; adding under an existing key replaces the earlier flow.
     */
    @NonNull
    private Map<String, SwupFlow> swupFlowMap = new HashMap<>();
    @NonNull
    private Map<String, Object> swupDataMap = new HashMap<>();
    /**
     * Null until the first switch has run; a dispatch method called before that throws inside its
     * try block and ends in ErrorHandler.fatalError().
     */
    private SwupFlow mCurrentFlow;
    private Context mContext;
    private UIEventCallback mCallback;

    // 使用時に参照が同一になるように取得済みの値を保持・使用する
    private CommonFlow.CommonField mField;

    /**
     * コンストラクタ
     * @param callback コールバックイベント
     */
    public SwupFlowManager(UIEventCallback callback) {
        LogMgr.enter("");
        // May be null; every use of mCallback checks for that.
        this.mCallback = callback;

        // 更新フロー内共通データエリア 取得
        mField = (CommonFlow.CommonField) getSwupDataMap().get("field");
        if (mField == null) {
            mField = new CommonFlow.CommonField();
            getSwupDataMap().put("field", mField);
        }
        LogMgr.exit("");
    }

    /**
     * フロー変更を起動する
     *
     * @param nextFlowCode a next flow Code.
     */
    @Override
    public void changeFlow(@NonNull String nextFlowCode) {

        // 次フローに応じて現在のフロー状態を保存する
        if(FlowCode.RESTORE_FLOW_LIST.contains(nextFlowCode)){
            Settings.getInstance().setCurrentFlow(nextFlowCode);
        } else if (nextFlowCode.equals(FlowCode.FLOW_CODE_DOWNLOAD)) {
            // Downloadはステータスとしてresume_waitingを設定する
            Settings.getInstance().setCurrentFlow(FlowCode.FLOW_CODE_RESUME_WAITING);
        } else if (nextFlowCode.equals(FlowCode.FLOW_CODE_SEND_RESULT)) {
            // 終了状態を示すため、idleを設定する
            Settings.getInstance().setCurrentFlow(FlowCode.FLOW_CODE_IDLE);
        }
        // フロー切り替え
        nextFlow(nextFlowCode);
    }

    @Override
    public boolean isForeground() {
        LogMgr.enter("");
        // A null callback counts as background. In the background the result equals requestType ==
        // USER_REQUEST: true for a user request, false for every other request type.
        if (mCallback != null && mCallback.isForeground()) {
            LogMgr.exit("");
            return true;
        } else {
            LogMgr.exit("");
            // アプリバックグランドにあるときだけ、ユーザ以外の更新では表示しない。
            return mField.requestType == Constants.RequestType.USER_REQUEST;
        }
    }

    @Override
    public void updateDownloadProgress(int progress) {
        if (mCallback != null) {
            mCallback.updateDownloadProgress(progress);
        }
    }

    @Override
    public void updateAbInstallProgress(int progress, int statusCode) {
        if (mCallback != null) {
            mCallback.updateAbInstallProgress(progress, statusCode);
        }
    }

    /**
     * 更新フローを追加する
     *
     * @param key  フローの格納名
     * @param flow SwupFlow
     */
    public void addFlow(String key, @NonNull SwupFlow flow) {
        // The flow gets the context held now; a later setContext() does not reach flows already
        // added, so set the context first.
        LogMgr.enter("");
        swupFlowMap.put(key, flow);
        flow.setContext(mContext);
        LogMgr.exit("");
    }

    /**
     * 更新フローの開始装置
     *
     * @param nextFlowCode a next flow Code.
     */
    @Override
    public void startFlow(String nextFlowCode) {
        // Switches directly on the calling thread, unlike nextFlow(), which goes through the UI
        // thread handler, and saves no state, unlike changeFlow().
        LogMgr.enter("");
        SwupFlow nextFlow = getFlow(nextFlowCode);
        // An unknown code leaves the current flow in place and reinitializes the application
        // instead.
        if (nextFlow == null) {
            LogMgr.error("Flow not exist. " + nextFlowCode);
            SwupApplication.initializeApplication(getContext());
            return;
        }

        LogMgr.debug("next ", nextFlow);
        innerSetCurrent(nextFlow);
        LogMgr.exit("");
    }

    /**
     * 更新フローの繋ぎ替え装置
     *
     * @param nextFlowCode a next flow Code.
     */
    @Override
    public void nextFlow(String nextFlowCode) {
        LogMgr.enter("");
        SwupFlow nextFlow = getFlow(nextFlowCode);
        if (nextFlow == null) {
            LogMgr.error("Flow not exist. " + nextFlowCode);
            SwupApplication.initializeApplication(getContext());
            return;
        }

        LogMgr.info("next " + nextFlow.getClass());
        setCurrent(nextFlow);
        LogMgr.exit("");
    }

    /**
     * 更新フローの終了装置
     */
    @Override
    public void stopFlow() {
        LogMgr.enter("");
        // A fresh NullFlow rather than null, so events arriving after the stop reach no-op
        // handlers; the old flow's stop() still runs.
        SwupFlow nullFlow = new NullFlow();
        setCurrent(nullFlow);
        LogMgr.exit("");
    }

    /**
     * Switch the current inner flow to new flow.
     *
     * @param flow a new flow to set.
     */
    private void setCurrent(SwupFlow flow) {
        LogMgr.enter("");
        LogMgr.debug("separateUIThread", separateUIThread);
        if (separateUIThread) {
            // 1ms遅延させてUIスレッドで切り替える
            UiThreadHandler.runOnUiThread(getContext(), new Runnable() {
                @Override
                public void run() {
                    innerSetCurrent(flow);
                }
            }, 1L);
        } else {
            // UIスレッドで切り替える
            UiThreadHandler.runOnUiThread(getContext(), new Runnable() {
                @Override
                public void run() {
                    innerSetCurrent(flow);
                }
            });
        }
        LogMgr.exit("");
    }

    /**
     * Switch the current flow with the new one. The old flow is stopped and the new one is
     * started.
     *
     * @param flow instance of the next SwupFlow
     */
    private void innerSetCurrent(SwupFlow flow) {
        LogMgr.enter("");
        // Order matters: the old flow is stopped and marked inactive first, then the new flow gets
        // prevFlow, this listener and mActive = true before start(), so start() can already call
        // changeFlow() or isForeground(). On the first switch mCurrentFlow is null and prevFlow
        // stays null.
        if (mCurrentFlow != null) {
            mCurrentFlow.stop();
            mCurrentFlow.mActive = false;
        }
        SwupFlow oldFlow = mCurrentFlow;
        mCurrentFlow = flow;
        mCurrentFlow.prevFlow = oldFlow;
        mCurrentFlow.setFlowEventListener(this);
        mCurrentFlow.mActive = true;
        mCurrentFlow.start();
        LogMgr.exit("");
    }

    /**
     * Getter of the current flow object.
     *
     * @return Instance of the current flow object. May be null.
     */
    @Override
    public SwupFlow getCurrent() {
        return mCurrentFlow;
    }

    /**
     * フローオブジェクトの取得
     *
     * @param flowCode 取得名
     * @return SwupFlow
     */
    private SwupFlow getFlow(String flowCode) {
        LogMgr.enter("");
        SwupFlow flow = swupFlowMap.get(flowCode);
        // Null for an unregistered code; both callers then reinitialize the application.
        if (flow == null) {
            LogMgr.exit("");
            return null;
        }
        LogMgr.exit("");
        return flow;
    }

    /**
     * 更新フロー内共通データ
     *
     * @return データマップ
     */
    @NonNull
    public Map<String, Object> getSwupDataMap() {
        return swupDataMap;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * 更新フロー内共通のフィールドを返す
     */
    public CommonFlow.CommonField getField() {
        return mField;
    }

    /**
     * Setter to determine what to control a thread.
     *
     * @param separate boolean value to set
     */
    @Override
    public void setSeparateUIThread(boolean separate) {
        // Read at each setCurrent(), so a change applies from the next switch on.
        this.separateUIThread = separate;
    }

    /**
     * This method is called when any event occurs by a user operation. This method itself may
     * change the current flow.
     *
     * @param args data to process.
     */
    void onUserRequest(Bundle args) {
        LogMgr.enter("");
        // Any exception thrown by the current flow's handler goes to ErrorHandler.fatalError()
        // instead of reaching the caller; every dispatch method below wraps its call the same way.
        try {
            mCurrentFlow.onUserRequest();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * This method is called when wap push received.
     *
     * @param buf  byte data
     * @param args data to process.
     */
    void onWapPushReceived(byte[] buf, Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onWapPushReceived(buf);
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * This method is called when boot completed.
     *
     * @param args data to process.
     */
    void onBootCompleted(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onBootCompleted();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * This method is called when the system update policy is changed.
     *
     * @param nowPolicy the current system update policy
     * @param args      data to process.
     */
    void onSystemUpdatePolicyChanged(int nowPolicy, Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onSystemUpdatePolicyChanged(nowPolicy);
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * 実行時権限の許可応答イベント
     */
    void onRuntimePermissionsAllowed(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onRuntimePermissionsAllowed();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * 実行時権限の拒否応答イベント
     */
    void onRuntimePermissionsDenied(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onRuntimePermissionsDenied();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * ネットワーク接続検知
     */
    void onNetworkConnected(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onNetworkConnected();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * docomoIDへのログイン検知
     */
    void onMainUserLogin(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onMainUserLogin();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * 本アプリ起動時イベント
     */
    void onApplicationLaunched(Bundle args) {
        LogMgr.enter("");
        try {
            // Here and in handleStopEvent() the Bundle is passed on to the flow.
            mCurrentFlow.onApplicationLaunched(args);

        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }


    /**
     * プロセスkill検知
     *
     * @param args data to process.
     */
    void onProcessKilled(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onProcessKilled();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * This method is called when resumePollingTimer timed out.
     *
     * @param args data to process.
     */
    void onResumePollingTimerExpired(Bundle args) {

        LogMgr.enter("");
        try {
            mCurrentFlow.onResumePollingTimerExpired();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * This method is called when resumeTimer timed out.
     *
     * @param args data to process.
     */
    void onResumeTimerExpired(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onResumeTimerExpired();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * This method is called when bootRetryTimer timed out.
     *
     * @param args data to process.
     */
    void onBootRetryTimerExpired(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onBootRetryTimerExpired();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * This method is called when monthPollingTimer timed out.
     *
     * @param args data to process.
     */
    void onMonthPollingTimerExpired(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onMonthPollingTimerExpired();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * This method is called when doPollingTimer timed out.
     *
     * @param args data to process.
     */
    void onDoPollingTimerExpired(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onDoPollingTimerExpired();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * This method is called when doInstallTimer timed out.
     *
     * @param args data to process.
     */
    void onDoInstallTimerExpired(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onDoInstallTimerExpired();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * onShowScreen(downconsent)中にdownstartがきた時の処理
     *
     * @param args data to process.
     */
    void onHandleDownloadConsentEvent(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onHandleDownloadConsentEvent();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * onShowScreen(downconsent)からDL開始する時の処理
     *
     * @param args data to process.
     */
    void onStartUpdate(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onStartUpdate();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * ダウンロード開始イベント
     *
     * @param args a data to process
     */
    void onStartDownload(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onStartDownload();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * DMサーバ接続開始イベント
     *
     * @param args a data to process
     */
    void onStartDmConnection(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onStartDmConnection();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * onShowScreen(downconsent)からrebootする時の処理
     *
     * @param args data to process.
     */
    void onStartInstall(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onStartInstall();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * onShowScreen(installconsent)からrebootする時の処理
     *
     * @param args data to process.
     */
    void onStartReboot(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onStartReboot();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * onShowScreen(downconsent,installconsent)から後でする時の処理
     *
     * @param args data to process.
     */
    void handlePostponeEvent(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.handlePostponeEvent();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * onShowScreen(downreject,installreject)のOKの処理
     *
     * @param args data to process.
     */
    void handleStopEvent(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.handleStopEvent(args);
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * 各種画面表示イベント
     *
     * @param args data to process.
     */
    void onShowScreen(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onShowScreen();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * 許可/禁止設定OFFの通知処理
     *
     * @param args data to process.
     */
    void onNoticeSettingOFF(Bundle args) {
        LogMgr.enter("");
        try {
            mCurrentFlow.onNoticeSettingOFF();
        } catch (Exception e) {
            ErrorHandler.fatalError(mContext, e);
        }
        LogMgr.exit("");
    }

    /**
     * UI callback interface
     */
    interface UIEventCallback {
        /**
         * Returning false makes the manager fall back to the request type in its isForeground().
         */
        boolean isForeground();

        void updateDownloadProgress(int progress);

        void updateAbInstallProgress(int progress, int statusCode);
    }

    /**
     * A pseudo event object not to happen anything.
     */
    public static class NullFlow extends SwupFlow { }
}
