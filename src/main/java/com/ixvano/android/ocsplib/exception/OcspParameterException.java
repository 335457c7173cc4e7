/*
 * Checked exception for calls with invalid parameters; handlers of OcspLibraryException also catch
 * it, so it should be caught first when treated differently.
 */
package com.ixvano.android.ocsplib.exception;

/**
 * 不正なパラメータで呼び出されたときの例外クラス。
 */
public class OcspParameterException extends OcspLibraryException {
    /**
     * コンストラクタ。
     * @param message エラーメッセージ
     */
    public OcspParameterException(String message) {
        super(message);
    }

    /**
     * コンストラクタ。
     * @param message エラーメッセージ
     * @param t 例外
     */
    public OcspParameterException(String message, Throwable t) {
        super(message, t);
    }
}
