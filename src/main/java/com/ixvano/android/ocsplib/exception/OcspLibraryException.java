/*
 * Checked base exception of the OCSP library; catching it covers the parameter, request and
 * response subclasses alike.
 */
package com.ixvano.android.ocsplib.exception;

/**
 * OCSPライブラリの共通例外クラス。
 */
public class OcspLibraryException extends Exception {
    /**
     * コンストラクタ。
     * @param message エラーメッセージ
     */
    public OcspLibraryException(String message) {
        super(message);
    }

    /**
     * コンストラクタ。
     * @param message エラーメッセージ
     * @param t 例外
     */
    public OcspLibraryException(String message, Throwable t) {
        // t is kept as the cause, so getCause() returns it.
        super(message, t);
    }
}
