/*
 * Base class for the software-update flow states: every event handler here only logs entry and
 * exit, so a subclass overrides just the events it reacts to and ignores the rest. SwupFlowManager
 * keeps one flow as current and forwards each event to it. On a switch it stops the old flow and
 * clears its mActive, records it as prevFlow, installs itself as the listener, sets mActive and
 * then calls start(). A flow moves to another state only through changeFlow, which goes through
 * that listener.
 */
package com.ixvano.android.osv.controller;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ixvano.android.common.util.Flow;
import com.ixvano.android.common.util.LogMgr;

import java.util.Map;

/**
 * ソフト更新のフローの基底クラス
 * 各イベントメソッドを個別に実装すること
 */
public class SwupFlow extends Flow {

    /**
     * Written only by SwupFlowManager.innerSetCurrent: false on the flow being stopped, true on
     * the new flow just before its start() runs; isActive reports it.
     */
    boolean mActive = false;

    /**
     * The flow that was current before this one took over, or null for the first flow started; it
     * is set before start() so start() can inspect it.
     */
    @Nullable
    protected SwupFlow prevFlow = null;

    /**
     * Null until the manager makes this flow current, which is why changeFlow and isForeground
     * check it.
     */
    private FlowEventListener mEventListener;
    /**
     * Receives whatever context the manager holds at the moment addFlow registers this flow.
     */
    private Context mContext;

    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Setter for mContext
     *
     * @param context Context to set
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * 更新フロー内共通データ
     *
     * @return データマップ
     */
    @Override
    public Map<String, Object> getDataMap() {
        // Not held per flow: it is fetched through the EventManager singleton on each call, so all
        // flows share the one map that the manager seeds with its "field" entry.
        return EventManager.getInstance().getSwupFlowManager().getSwupDataMap();
    }

    /**
     * Called on entering this flow.
     */
    @Override
    public void start() {
        // Default does nothing but log; a subclass overrides it to act when it becomes current, at
        // which point prevFlow and the listener are already set.
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * Called on leaving this flow.
     */
    @Override
    public void stop() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * ユーザからの更新リクエストイベント
     */
    public void onUserRequest() {
        // Like every event handler below, this default only logs; the manager calls it on
        // whichever flow is current, so a flow that does not override it ignores the event.
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * WAP Push受信イベント
     * @param bytes byte buffer
     */
    @Override
    public void onWapPushReceived(byte[] bytes) {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * 電源ON検知イベント
     */
    @Override
    public void onBootCompleted() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * 許可/禁止設定の変更イベント
     * @param nowPolicy the current system update policy
     */
    public void onSystemUpdatePolicyChanged(int nowPolicy) {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * 実行時権限の許可応答イベント
     */
    public void onRuntimePermissionsAllowed() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * 実行時権限の拒否応答イベント
     */
    public void onRuntimePermissionsDenied() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * ネットワーク接続検知イベント
     */
    public void onNetworkConnected() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * docomoIDへのログイン状態変更イベント
     */
    public void onMainUserLogin() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * アプリ起動検知イベント
     *
     * @param args arguments to handle for this event
     */
    public void onApplicationLaunched(Bundle args) {
        LogMgr.enter("");
        LogMgr.exit("");

    }

    /**
     * プロセスkill検知イベント
     */
    public void onProcessKilled() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * resume 待ち時間（ポーリング周期）タイマイベント
     */
    public void onResumePollingTimerExpired() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * resume 待ち時間（ランダム秒数）タイマイベント
     */
    public void onResumeTimerExpired() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * 電源ON時やネットワーク接続時等のトリガ失敗時のリトライタイマ満了イベント
     */
    public void onBootRetryTimerExpired() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * 月一ポーリング時間（ポーリング周期）タイマーイベント
     */
    public void onMonthPollingTimerExpired() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * do（供給・更新）ポーリングタイマーイベント
     */
    public void onDoPollingTimerExpired() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * インストール要求タイマイベント
     */
    public void onDoInstallTimerExpired() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * onShowScreen(downconsent)中にdownstartがきた時の処理
     */
    public void onHandleDownloadConsentEvent() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * onShowScreen(downconsent)からDL開始する時の処理
     */
    public void onStartUpdate() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * ダウンロード開始イベント
     */
    public void onStartDownload() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * DMサーバ接続開始イベント
     */
    public void onStartDmConnection() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * onShowScreen(downconsent)からrebootする時の処理
     */
    public void onStartInstall() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * onShowScreen(installconsent)からrebootする時の処理
     */
    public void onStartReboot() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * onShowScreen(downconsent,installconsent)から後でする時の処理
     */
    public void handlePostponeEvent() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * onShowScreen(downreject,installreject)のOKの処理
     * @param bundle arguments to handle for this event
     */
    public void handleStopEvent(Bundle bundle) {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * 各種画面表示イベント
     */
    public void onShowScreen() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * 許可/禁止設定OFFの通知イベント
     */
    public void onNoticeSettingOFF() {
        LogMgr.enter("");
        LogMgr.exit("");
    }

    /**
     * Get mEventListener for internal use.
     *
     * @return FlowEventListener
     */
    public FlowEventListener getEventListener() {
        // Returns null if this flow has never been made current.
        return mEventListener;
    }

    /**
     * Set FlowEventListener.
     *
     * @param listener listener to call back
     */
    void setFlowEventListener(FlowEventListener listener) {
        // Package-private so that only controller code such as the manager installs it;
        // innerSetCurrent calls it on every switch, replacing any earlier listener.
        LogMgr.enter("");
        this.mEventListener = listener;
        LogMgr.exit("");
    }

    /**
     * Notify to change the current flow.
     *
     * @param flowCode a flow code to move on
     */
    protected void changeFlow(String flowCode) {
        LogMgr.enter("");
        // With no listener, the request is dropped and no switch happens.
        if (this.mEventListener != null) {
            // The manager first saves a restorable state for some codes (download is saved as
            // resume_waiting, send_result as idle), then passes the switch to UiThreadHandler,
            // with a 1 ms delay when separateUIThread is set.
            this.mEventListener.changeFlow(flowCode);
        }
        LogMgr.exit("");
    }

    /**
     * アプリがフォアグラウンドにいるかどうかを返す
     *
     * @return true：フォアグランドにいる
     */
    public boolean isForeground() {
        LogMgr.enter("");
        // A flow that was never made current reports background.
        if (this.mEventListener == null) {
            LogMgr.exit("isForeground = false");
            return false;
        } else {
            // The manager answers true when its UI callback reports foreground, and otherwise only
            // when the shared field's requestType is USER_REQUEST; a timer-started update while
            // the app is in the background therefore yields false.
            boolean isForeground = this.mEventListener.isForeground();
            LogMgr.exit("isForeground = " + isForeground);
            return isForeground;
        }
    }

    /**
     * ソフト更新のイベントリスナ
     */
    public interface FlowEventListener {
        /**
         * フロー変更を起動する
         *
         * @param nextFlowCode a next flow Code.
         */
        void changeFlow(String nextFlowCode);

        /**
         * アプリが表示中か調べる
         *
         * @return 表示中ならTrue
         */
        boolean isForeground();

        /**
         * Download プログレスバーを更新
         */
        void updateDownloadProgress(int progress);

        /**
         * AbInstallProgress プログレスバーを更新
         */
        void updateAbInstallProgress(int progress, int statusCode);
    }
}
