/*
 * Thin wrapper over android.util.Log with per-level methods; debug output and the enter and exit
 * traces built on it are gated by one constant.
 */
package com.ixvano.android.osv;

import android.util.Log;

/**
 * ログ出力クラス。android.util.Log に出力する。
 */
public class DcmLog {

    /** デバッグログ出力フラグ(リリースビルドでは false) */
    public static final boolean ENABLE_LOG_DEBUG = false;

    public static void debug(String tag, String msg) {
        // A compile-time false constant, so debug, enter and exit write nothing.
        if (ENABLE_LOG_DEBUG) {
            // String.valueOf turns a null message into the text null before it reaches Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void enter(String tag, String msg) {
        debug(tag, "enter " + msg);
    }

    public static void exit(String tag, String msg) {
        debug(tag, "exit " + msg);
    }
}
