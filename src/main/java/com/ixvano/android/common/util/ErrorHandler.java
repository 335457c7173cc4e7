/*
 * Routes fatal errors through one static ErrorListener that callers can replace at any time; both
 * fatalError overloads forward straight to it. Until setErrorListener is called,
 * DefaultErrorListener shows a toast with the error text and logs it through LogMgr, tagged with
 * the simple class name of the context. FlowManager sends every exception raised by a flow's event
 * handler here.
 */
package com.ixvano.android.common.util;

import android.content.Context;

import java.util.Arrays;

/**
 * エラーハンドリングクラス。
 * 発生したエラーを外部へ通知する。
 */
public class ErrorHandler {
	/** エラー通知処理 */
	static ErrorListener errorListener = new DefaultErrorListener();

	/**
	 * エラー通知処理のセット。
	 * @param errorListener エラー通知処理
	 */
	public static void setErrorListener(ErrorListener errorListener) {
		// The field is replaced without checks, so passing null makes every later fatalError call
		// throw NullPointerException.
		ErrorHandler.errorListener = errorListener;
	}

	/**
	 * Fatal Error 発生時の処理。
	 * errorListenerへ例外を通知する。
	 * @param context コンテキスト
	 * @param t 例外
	 */
	public static void fatalError(Context context, Throwable t) {
		errorListener.fatalError(context, t);
	}

	/**
	 * Fatal Error 発生時の処理。
	 * errorListenerへ例外を通知する。
	 * @param context コンテキスト
	 * @param params エラー原因情報
	 */
	public static void fatalError(Context context, Object... params) {
		errorListener.fatalError(context, params);
	}

	/**
	 * エラー通知処理のインターフェース。
	 */
	public static interface ErrorListener {
		/**
		 * エラー通知処理のI/F。
		 * @param context コンテキスト
		 * @param t 例外
		 */
		public void fatalError(Context context, Throwable t);

		/**
		 * エラー通知処理のI/F。
		 * @param context コンテキスト
		 * @param params エラー原因情報
		 */
		public void fatalError(Context context, Object... params);
	}

	/**
	 * 標準のエラー通知処理（デフォルト）。
	 */
	public static class DefaultErrorListener implements ErrorListener {
		@Override
		public void fatalError(Context context, Throwable t) {
			// The throwable's toString follows a newline, e.g. an IllegalStateException with
			// message x gives "Fatal error\njava.lang.IllegalStateException: x".
			String s = "Fatal error\n" + t;
			ViewUtils.showToast(context, s);
			LogMgr.error("fatalError. " + context.getClass().getSimpleName(), t);
		}

		@Override
		public void fatalError(Context context, Object... params) {
			// Arrays.toString renders the varargs, e.g. params ("a", 3) give "Fatal error\n[a,
			// 3]"; context must be non-null because its class name is logged.
			String s = "Fatal error\n" + Arrays.toString(params);
			ViewUtils.showToast(context, s);
			LogMgr.error("fatalError. " + context.getClass().getSimpleName() + ", " + Arrays.toString(params));
		}
	}
}
