/*
 * Checked exception for an OCSP response that fails verification; handlers of OcspLibraryException
 * catch it too unless it is caught first.
 */
package com.ixvano.android.ocsplib.exception;

/**
 * OCSPレスポンスの検証に失敗したときの例外クラス。
 */
public class OcspResponseException extends OcspLibraryException {
    /**
     * コンストラクタ。
     * @param message エラーメッセージ
     */
    public OcspResponseException(String message) {
        super(message);
    }

    /**
     * コンストラクタ。
     * @param message エラーメッセージ
     * @param t 例外
     */
    public OcspResponseException(String message, Throwable t) {
        super(message, t);
    }
}
