package com.ixvano.android.ocsplib;

/**
 * ログ用のユーティリティクラスです.
 */
class LogUtil {

    /** ログ用のタグ */
    private static final String TAG = "OcspLib";
    /** ログ出力のフラグ */
    //CHECKSTYLE:OFF
    private static final boolean IS_LOGGED = false;
    //CHECKSTYLE:ON

    /**
     * VERBOSEレベルのログ出力.
     *
     * @param msg
     *            ログに出力するメッセージ
     */
    static void v(String msg) {
    }

    /**
     * DEBUGレベルのログ出力.
     *
     * @param msg
     *            ログに出力するメッセージ
     */
    static void d(String msg) {
    }

    /**
     * INFOレベルのログ出力.
     *
     * @param msg
     *            ログに出力するメッセージ
     */
    static void i(String msg) {
    }

    /**
     * WARNINGレベルのログ出力.
     *
     * @param msg
     *            ログに出力するメッセージ
     */
    static void w(String msg) {
    }

    /**
     * ERRORレベルのログ出力.
     *
     * @param msg
     *            ログに出力するメッセージ
     */
    static void e(String msg) {
    }
}
