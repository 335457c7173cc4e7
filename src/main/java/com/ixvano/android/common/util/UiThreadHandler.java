/*
 * Runs work on the main thread through one lazily created Handler on the main Looper. The
 * immediate form runs inline when already on that thread, and the delayed form always posts.
 */
package com.ixvano.android.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * UIスレッドで処理を実行するためのユーティリティ。
 */
public class UiThreadHandler {

	/** UIスレッドのハンドラ */
	private static Handler sHandler;

	/**
	 * UIスレッドのハンドラを用意する。
	 */
	public static synchronized void setup() {
		// Checked under the class lock, so concurrent first calls create only one Handler.
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
	}

	/**
	 * UIスレッドで実行する。UIスレッドから呼ばれたときはその場で実行する。
	 * @param context コンテキスト(未使用、nullでもよい)
	 * @param r 処理
	 */
	public static void runOnUiThread(Context context, Runnable r) {
		// On the main thread r runs before this method returns, keeping the caller's order; a null
		// r throws NullPointerException here.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			getHandler().post(r);
		}
	}

	/**
	 * UIスレッドで遅延実行する。
	 * @param context コンテキスト(未使用、nullでもよい)
	 * @param r 処理
	 * @param delayMs 遅延時間(ミリ秒)
	 */
	public static void runOnUiThread(Context context, Runnable r, long delayMs) {
		// Posts even when called on the main thread, so r never runs inside this call.
		getHandler().postDelayed(r, delayMs);
	}

	private static Handler getHandler() {
		// setup runs on every call, so no caller has to call it first.
		setup();
		return sHandler;
	}
}
