/*
 * Unchecked exception used across this package to carry a message and, optionally, the underlying
 * cause, so callers need no throws clauses.
 */
package com.ixvano.android.common.util;

/**
 * DmcCommonの共通例外クラス。
 */
public class DmcException extends RuntimeException {
	/**
	 * コンストラクタ。
	 * @param message エラーメッセージ
	 */
	public DmcException(String message) {
		super(message);
	}

	/**
	 * コンストラクタ。
	 * @param message エラーメッセージ
	 * @param t 例外
	 */
	public DmcException(String message, Throwable t) {
		super(message, t);
	}
}
