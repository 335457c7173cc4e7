/*
 * Base class for one step of a screen flow run by FlowManager. The manager sets flowManager when
 * the flow is registered, flips active on entry and exit, records the outgoing flow in prevFlow,
 * and calls stop on the old flow and start on the new one. Context and the shared data map are
 * read through the manager, so a flow must be registered before those getters or nextFlow are
 * used. Every event hook here only logs; onKeyUp and onOptionsItemSelected report false, meaning
 * not handled, and subclasses override the hooks they need.
 */
package com.ixvano.android.common.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import java.util.Map;

/**
 * 画面フロー。
 */
public class Flow {
	/** フラグ、フローがアクティブかどうか */
	protected boolean active = false;

	/** フローの管理クラス */
	protected FlowManager flowManager;

	/** 直前のフロー */
	protected Flow prevFlow;

	/** デフォルトの遷移先（nextFlowで使用） */
	protected String defaultResult;

	/**
	 * フラグの取得。
	 * @return フローがアクティブかどうか
	 */
	public boolean isActive() { return active; }

	/**
	 * 直前のフローの取得。
	 * @return 直前のフロー
	 */
	public Flow getPrevFlow() { return prevFlow; }

	/**
	 * コンテキストの取得。
	 * @return コンテキスト
	 */
	public Context getContext() { return flowManager.getContext(); }

	/**
	 * データマップの取得。
	 * @return データマップ
	 */
	public Map<String, Object> getDataMap() { return flowManager.getDataMap(); }

	/**
	 * 次の画面へ遷移する。
	 * activeなときのみ遷移処理を行う。
	 * @param result 画面定義id
	 */
	public void nextFlow(String result) {
		// The check keeps a flow that is no longer current, e.g. one whose callback arrives after
		// a transition, from moving the manager on; such calls are only logged.
		if (isActive()){
			flowManager.nextFlow(result);
		} else {
			LogMgr.debug("flow is inactive.", this);
		}
	}

	/**
	 * デフォルトの遷移先でnextFlowを実行する。
	 * activeなときのみ遷移処理を行う。
	 */
	public void nextFlow() {
		// While defaultResult is unset this passes null, and the manager throws unless a flow was
		// registered under a null key.
		nextFlow(defaultResult);
	}

	/**
	 * デフォルトの遷移先のセット。
	 * @param result デフォルトの画面定義id
	 * @return 自身
	 */
	public Flow setDefaultResult(String result) {
		this.defaultResult = result;
		// Returning this lets registration chain, e.g. addFlow("top",
		// flow.setDefaultResult("next")).
		return this;
	}

	/**
	 * フローの停止。
	 * 画面の設定が行われない
	 */
	public void finishFlow() {
		// The manager switches to a fresh NullFlow, so this flow's stop runs and no screen flow
		// stays current.
		flowManager.stopFlow();
	}

	/**
	 * 管理クラスの取得。
	 */
	public FlowManager getFlowManager() {
		return flowManager;
	}

	@Override
	public String toString() {
		// By default this gives e.g. "NullFlow[]"; subclasses add fields by overriding
		// paramString.
		return getClass().getSimpleName() + "[" + paramString() + "]";
	}

	/**
	 * toStringで出力するパラメータ文字列。
	 * @return パラメータ文字列
	 */
	protected String paramString() {
		return "";
	}

	/**
	 * フローが開始されたことの通知。
	 * 実際の処理は、サブクラスで実装する。
	 */
	public void start() {
		LogMgr.debug(getClass().getSimpleName() + ":called.");
	}

	/**
	 * フローが終了したことの通知。
	 * 実際の処理は、サブクラスで実装する。
	 */
	public void stop() {
		LogMgr.debug(getClass().getSimpleName() + ":called.");
	}

	/**
	 * 各種ボタン押下時の通知。
	 * 実際の処理は、サブクラスで実装する。
	 * @param v ボタンオブジェクト
	 */
	public void onClick(View v) {
		// The view id is logged, so v must not be null.
		LogMgr.debug(getClass().getSimpleName() + ":called.", v.getId());
	}

	/**
	 * バックグランド発行された場合の通知。
	 * 実際の処理は、サブクラスで実装する。
	 */
	public void onBackground() {
		LogMgr.debug(getClass().getSimpleName() + ":called.");
	}

	/**
	 * backキー押下時の通知。
	 * 実際の処理は、サブクラスで実装する。
	 */
	public void onBackPressed() {
		LogMgr.debug(getClass().getSimpleName() + ":called.");
	}

	/**
	 * 物理キー押下時の通知。
	 * 実際の処理は、サブクラスで実装する。
	 * @return 処理したかどうか
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		LogMgr.debug(getClass().getSimpleName() + ":called.", keyCode);
		// Returning false reports the key as not handled.
		return false;
	}

	/**
	 * メニュー選択時。
	 * 実際の処理は、サブクラスで実装する。
	 * @return 処理したかどうか
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		LogMgr.debug(getClass().getSimpleName() + ":called.", item);
		// Returning false reports the menu item as not handled.
		return false;
	}

	/**
	 * その他の操作時(条件付き画面遷移など)。
	 * @param name アクション名
	 */
	public void action(String name) {
		LogMgr.debug(getClass().getSimpleName() + ":called.", name);
	}

	/**
	 * その他の操作時(条件付き画面遷移など)。
	 * @param name アクション名
	 * @param options アクションオプション
	 */
	public void action(String name, Object... options) {
		LogMgr.debug(getClass().getSimpleName() + ":called. " + name, options);
	}

	/**
	 * 端末起動時の通知。
	 */
	public void onBootCompleted() {
		LogMgr.debug(getClass().getSimpleName() + ":called.");
	}

	/**
	 * WAP Push受信通知。
	 * 実際の処理は、サブクラスで実装する。
	 * @param msg プッシュメッセージ本文
	 */
	public void onWapPushReceived(byte[] msg) {
		LogMgr.debug(getClass().getSimpleName() + ":called.");
	}

	/**
	 * DMパッケージ受信通知。
	 * 実際の処理は、サブクラスで実装する。
	 * @param action 種別
	 * @param user 受信データ
	 */
	public void onDmPkgReceived(int action, byte[] user) {
		LogMgr.debug(getClass().getSimpleName() + ":called.", action);
	}

	/**
	 * DM中断通知
	 * 実際の処理は、サブクラスで実装する。
	 */
	public void onDmAborted() {
		LogMgr.debug(getClass().getSimpleName() + ":called.");
	}

	/**
	 * ステータスバークリック。
	 * @param notificationId 通知ID
	 * @param value 値
	 */
	public void onStatusBarClick(int notificationId, String value) {
		LogMgr.debug(getClass().getSimpleName() + ":called.", notificationId, value);
	}

	/**
	 * アラームイベント
	 * @param alarmId アラームID
	 */
	public void onAlarm(int alarmId) {
		LogMgr.debug(getClass().getSimpleName() + ":called.", alarmId);
	}

	/**
	 * 機内モード通知
	 * @param airplaneMode 機内モードになったかどうか。
	 */
	public void onAirplane(boolean airplaneMode) {
		LogMgr.debug(getClass().getSimpleName() + ":called.", airplaneMode);
	}

	/**
	 * 発信通知
	 * @param number 電話番号
	 */
	public void onCall(String number) {
		LogMgr.debug(getClass().getSimpleName() + ":called.", number);
	}

	/**
	 * ダイアログの実行結果通知。
	 * @param dialog ダイアログ
	 * @param which 選択項目
	 */
	public void onDialogResult(DialogInterface dialog, int which) {
		LogMgr.debug(getClass().getSimpleName() + ":called.", dialog, which);
	}
}
