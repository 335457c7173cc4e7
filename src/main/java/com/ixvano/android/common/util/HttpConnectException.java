/*
 * IOException carrying an optional HTTP status code. Only the (int, String) constructor stores a
 * code, so getResponseCode returns 0 for exceptions built from a message alone. The ERROR_STATUS_
 * values, 1000 and up, lie above the three-digit range of standard HTTP codes, so they can travel
 * in the same field without clashing with a real server status.
 */
package com.ixvano.android.common.util;

import java.io.IOException;

/**
 * HTTP通信で発生したエラーを通知する拡張例外クラス。
 */
public class HttpConnectException extends IOException {

    /**
     * リクエストボディが指定されていない。
     */
    public static final int ERROR_STATUS_NO_REQUEST_BODY = 1000;

    /**
     * 通信IOエラーが発生した。
     */
    public static final int ERROR_STATUS_CONNECTION_FAILED = 1001;

    /**
     * サーバ証明書の検証に失敗した。
     */
    public static final int ERROR_STATUS_SERVER_CERT_FAILED = 1002;

    /**
     * HTTPステータスコード
     */
    private int mHttpStatusCode = 0;

    /**
     * コンストラクタです。
     * @param code ステータスコード
     * @param msg 詳細メッセージ文字列
     */
    public HttpConnectException(int code, String msg) {
        // The message is prefixed with the code, e.g. (404, "Not Found") gives "404 Not Found".
        super(code + " " + msg);
        mHttpStatusCode = code;
    }

    /**
     * コンストラクタです。
     * @param message 詳細メッセージ文字列。
     */
    public HttpConnectException(String message) {
        super(message);

    }

    /**
     * コンストラクタです。
     * @param message 詳細メッセージ文字列
     * @param error エラー
     */
    public HttpConnectException(String message, Throwable error) {
        super(message, error);
    }

    /**
     * サーバーから受信したレスポンスコードを返却します。
     * @return サーバーレスポンスコード。
     */
    public int getResponseCode() {
        // 0 means no status was recorded.
        return mHttpStatusCode;
    }
}
