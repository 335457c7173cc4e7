/*
 * Checked exception for a failed request to an OCSP responder; as an OcspLibraryException
 * subclass, base-type handlers also catch it.
 */
package com.ixvano.android.ocsplib.exception;

/**
 * OCSPレスポンダへの要求に失敗したときの例外クラス。
 */
public class OcspRequestException extends OcspLibraryException {
    /**
     * コンストラクタ。
     * @param message エラーメッセージ
     */
    public OcspRequestException(String message) {
        super(message);
    }

    /**
     * コンストラクタ。
     * @param message エラーメッセージ
     * @param t 例外
     */
    public OcspRequestException(String message, Throwable t) {
        super(message, t);
    }
}
