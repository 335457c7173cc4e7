/*
 * Keeps a registry of Flow objects keyed by string id, tracks the current one and forwards every
 * UI and system event to it. Transitions go through innerSetCurrent, which stops the old flow,
 * tells the FlowListener, links prevFlow and starts the new one. nextFlow and stopFlow post that
 * work through UiThreadHandler, while startFlow and forceNextFlow run it at once on the caller's
 * thread. Each forwarded event is wrapped so that an exception from the flow goes to
 * ErrorHandler.fatalError instead of propagating, and the data map is shared by all registered
 * flows.
 */
package com.ixvano.android.common.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * 画面フローの管理クラス。
 */
public class FlowManager implements View.OnClickListener {
	/** コンテキストオブジェクト */
	protected Context context;

	/** オブザーバオブジェクト */
	protected Observer observer;

	/** 各画面フローのためのフロー定義 */
	protected Map<String, Flow> flowMap = new HashMap<String, Flow>();

	/** カレントのフロー管理クラス */
	protected Flow current = new NullFlow();

	/** データ格納マップ */
	protected Map<String, Object> dataMap = new HashMap<String, Object>();

	/** 遅延実行による画面遷移 */
	protected boolean separateUIThread = true;

	/** 画面遷移処理 */
	FlowListener flowListener = new NullFlowListener();


	/**
	 * 遅延実行フラグを設定する。
	 * @param separateUIThread trueのとき画面遷移がUIスレッドで遅延実行される。
	 */
	public void setSeparateUIThread(boolean separateUIThread) {
		this.separateUIThread = separateUIThread;
	}

	/**
	 * 画面遷移処理の設定
	 * @param l 画面遷移処理
	 */
	public void setFlowListener(FlowListener l) {
		this.flowListener = l;
	}

	/**
	 * 画面フローの定義追加。
	 * @param result 画面定義id
	 * @param flow フロークラス
	 */
	public void addFlow(String result, Flow flow) {
		// Registering sets the flow's back-reference; a second flow under the same id replaces the
		// first in the map, while the earlier one still points at this manager.
		flowMap.put(result, flow);
		flow.flowManager = this;
	}

	/**
	 * アプリケーションの最初の画面生成。
	 * アプリケーションの起動シーケンスから、生成する場合に使用する。
	 * @param result 画面定義id
	 */
	public void startFlow(String result) {
		final Flow flow = getFlow(result);
		LogMgr.debug("next ", result, flow);
		// Runs synchronously, so the first flow is current when this returns; the initial
		// NullFlow's stop is called first and only logs.
		innerSetCurrent(flow);
	}

	/**
	 * フロー画面遷移実行。
	 * @param result 画面定義id
	 */
	public void nextFlow(String result) {
		final Flow flow = getFlow(result);
		LogMgr.info("next " + result);
		// The lookup happens now, so an unknown id throws here on the caller's thread, while the
		// switch itself is posted.
		setCurrent(flow);
	}

	/**
	 * フロー停止
	 */
	public void stopFlow() {
		setCurrent(new NullFlow());
	}

	/**
	 * フロー画面遷移実行。
	 * 現在のフローのstopを呼ばずに、即座に遷移する。
	 * @param result 画面定義id
	 */
	public void forceNextFlow(String result) {
		final Flow flow = getFlow(result);
		LogMgr.debug("next ", result, flow);
		// Same sequence as innerSetCurrent minus current.stop(), and executed immediately rather
		// than posted.
		current.active = false;
		flowListener.changeFlow(current, flow);
		// prevFlow is assigned before current is replaced so it captures the outgoing flow.
		flow.prevFlow = current;
		current = flow;
		current.active = true;
		current.start();
	}

	/**
	 * カレントオブジェクトの設定。
	 * UIスレッドで実行する。
	 * @param f 対象フローオブジェクト
	 */
	void setCurrent(final Flow f) {
		// Both branches hand the transition to UiThreadHandler.runOnUiThread with the manager's
		// context, so setContext must have been called; the true branch adds a delay argument of
		// 1L.
		if(separateUIThread){
			UiThreadHandler.runOnUiThread(getContext(), new Runnable() {
				@Override
				public void run() {
					innerSetCurrent(f);
				}
			}, 1L);
		} else {
			UiThreadHandler.runOnUiThread(getContext(), new Runnable() {
				@Override
				public void run() {
					innerSetCurrent(f);
				}
			});
		}
	}

	/**
	 * カレントオブジェクトの設定。
	 * @param f 対象フローオブジェクト
	 */
	void innerSetCurrent(final Flow f) {
		// stop runs while the old flow is still active; active is then cleared before the listener
		// sees the change, so a late nextFlow from the old flow is ignored.
		current.stop();
		current.active = false;
		flowListener.changeFlow(current, f);
		f.prevFlow = current;
		current = f;
		// active is raised before start so that a flow calling nextFlow from its own start is
		// honoured.
		current.active = true;
		current.start();
	}

	/**
	 * カレントオブジェクトの取得。
	 * @return カレントオブジェクト
	 */
	public Flow getCurrent() {
		return current;
	}

	/**
	 * 指定idのフローオブジェクトを取得。
	 * @param result 画面定義id
	 * @return 対象フローオブジェクト
	 */
	Flow getFlow(String result) {
		Flow f = flowMap.get(result);
		if (f == null) {
			// An unknown id, including null when nothing is registered under null, fails here
			// instead of leaving current unset.
			throw new RuntimeException("Flow not exist. " + result);
		}
		return f;
	}

	/**
	 * データマップの取得。
	 * @return データマップ
	 */
	public Map<String, Object> getDataMap() { return dataMap; }

	/**
	 * コンテキストオブジェクトの取得。
	 * @return コンテキストオブジェクト
	 */
	public Context getContext() { return context; }

	/**
	 * コンテキストオブジェクトの設定。
	 * @param c コンテキストオブジェクト
	 */
	public void setContext(Context c) { this.context = c; }

	/**
	 * オブザーバオブジェクトの取得。
	 * @return オブザーバオブジェクト
	 */
	public Observer getObserver() { return observer; }

	/**
	 * オブザーバオブジェクトの設定。
	 * @param o オブザーバオブジェクト
	 */
	public void setObserver(Observer o) { this.observer = o; }

	/**
	 * 指定名の操作アクションを取得。
	 * @param action 操作名
	 * @return 操作アクション
	 */
	public ViewUtils.Action getAction(final String action) {
		return new ViewUtils.Action() {
			@Override
			public void action() {
				// current is read when the action fires, not when it is created, so the action
				// reaches whichever flow is current at that moment.
				current.action(action);
			}
		};
	}

	@Override
	public String toString() {
		return "FlowManager[" + current + ", " + flowMap + "]";
	}

	@Override
	public void onClick(View v) {
		// As a View.OnClickListener, the manager can be set on views directly; clicks reach the
		// current flow, and failures are reported instead of thrown back to the view.
		try {
			current.onClick(v);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * バックグランド発行された場合の通知。
	 * カレントのフローへ通知する。
	 */
	public void onBackground() {
		try {
			current.onBackground();
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * backキー押下時の通知。
	 * カレントのフローへ通知する。
	 */
	public void onBackPressed() {
		try {
			current.onBackPressed();
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * 物理キー押下時の通知。
	 * カレントのフローへ通知する。
	 * @return 処理したかどうか
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			return current.onKeyUp(keyCode, event);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
			// When the flow throws, the key is reported as not handled.
			return false;
		}
	}

	/**
	 * メニュー選択時。
	 * カレントのフローへ通知する。
	 * @return 処理したかどうか
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			return current.onOptionsItemSelected(item);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
			// When the flow throws, the menu item is reported as not handled.
			return false;
		}
	}

	/**
	 * その他の操作時(条件付き画面遷移など)。
	 * @param name アクション名
	 */
	public void action(String name) {
		try {
			current.action(name);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * その他の操作時(条件付き画面遷移など)。
	 * @param name アクション名
	 * @param options アクションオプション
	 */
	public void action(String name, Object... options) {
		try {
			current.action(name, options);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * 端末起動時の通知。
	 */
	public void onBootCompleted() {
		try {
			current.onBootCompleted();
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * WAP Push受信通知。
	 * カレントのフローへ通知する。
	 * @param msg プッシュメッセージ本文
	 */
	public void onWapPushReceived(byte[] msg) {
		try {
			current.onWapPushReceived(msg);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * DMパッケージ受信通知。
	 * カレントのフローへ通知する。
	 * @param action 種別
	 * @param user 受信データ
	 */
	public void onDmPkgReceived(int action, byte[] user) {
		try {
			current.onDmPkgReceived(action, user);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * DM中断通知
	 * カレントのフローへ通知する。
	 */
	public void onDmAborted() {
		try {
			current.onDmAborted();
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * ステータスバークリック。
	 * @param notificationId 通知ID
	 * @param value 値
	 */
	public void onStatusBarClick(int notificationId, String value) {
		try {
			current.onStatusBarClick(notificationId, value);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * アラームイベント
	 * @param alarmId アラームID
	 */
	public void onAlarm(int alarmId) {
		try {
			current.onAlarm(alarmId);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * 機内モード通知
	 * @param airplaneMode 機内モードになったかどうか。
	 */
	public void onAirplane(boolean airplaneMode) {
		try {
			current.onAirplane(airplaneMode);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * 発信通知
	 * @param number 電話番号
	 */
	public void onCall(String number) {
		try {
			current.onCall(number);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * ダイアログの実行結果通知。
	 * @param dialog ダイアログ
	 * @param which 選択項目
	 */
	public void onDialogResult(DialogInterface dialog, int which) {
		try {
			current.onDialogResult(dialog, which);
		} catch (Exception e) {
			ErrorHandler.fatalError(context, e);
		}
	}

	/**
	 * Flow変化に通知
	 */
	public static interface FlowListener {
		/**
		 * Flow変化通知
		 * @param oldFlow 以前のフロー
		 * @param newFlow 新しいフロー
		 */
		public void changeFlow(Flow oldFlow, Flow newFlow);
	}
	/**
	 * Null用FlowListener
	 */
	public static class NullFlowListener implements FlowListener{
		/**
		 * Default listener that ignores changes, so transitions can call flowListener without a
		 * null check.
		 */
		@Override
		public void changeFlow(Flow oldFlow, Flow newFlow) {};
	}
	/**
	 * Null用Flow
	 */
	public static class NullFlow extends Flow {
		/**
		 * NullFlowコンストラクタ。
		 */
		public NullFlow() {};
	}
}
