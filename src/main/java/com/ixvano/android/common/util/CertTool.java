/*
 * Wraps an OCSP library to check a server certificate and reduces the outcome to three results.
 * init sets up the library and rethrows a parameter failure as DmcException, which must be
 * unchecked because init declares no throws. verify maps the library's status codes to
 * VerifyResult and turns any library exception into FAILED. While debug logging is on, key files
 * in a fixed directory can force the answer. isSkipOcsp reads a separate yes/no setting through
 * RegConf.
 */
package com.ixvano.android.common.util;

import android.content.Context;

import com.ixvano.android.ocsplib.OcspUtil;
import com.ixvano.android.ocsplib.exception.OcspLibraryException;
import com.ixvano.android.ocsplib.exception.OcspParameterException;

/**
 * 証明書検証ツールのユーティリティです。
 */
public class CertTool {

    // *****************************************************************
    // 定数定義
    // *****************************************************************

    /** OCSP検証スキップ設定のキー名 : {@value} */
    public static final String SKIP_OCSP = "/skip_ocsp";

    // *****************************************************************
    // フィールド値
    // *****************************************************************

    /** デバッグツール */
    private static DebugKit debug = new DebugKit("/data/data/com.ixvano.android.osv/files/");

    // *****************************************************************
    // Function
    // *****************************************************************

    /**
     * OCSP検証をスキップするか調べます。
     *
     * @param context コンテキスト
     * @return 調査結果
     */
    public static boolean isSkipOcsp(Context context) {
        // This only answers the caller; verify itself does not consult the setting.
        return RegConf.getRegConf(context).isYes(SKIP_OCSP);
    }

    /**
     * OCSP検証ライブラリを初期化します。
     *
     * @param context コンテキスト
     */
    public static void init(Context context) {
        try {
            OcspUtil.init(context);
        } catch (OcspParameterException e) {
            throw new DmcException("ocsplib init error.", e);
        }
    }

    /**
     * サーバ証明書の検証を行う。
     *
     * @param url 検証対象のURL
     * @return 検証結果。{@link VerifyResult#GOOD},
     *         {@link VerifyResult#REVOKED},{@link VerifyResult#FAILED}のいずれか
     */
    public static VerifyResult verify(String url) {
        LogMgr.debug("called.", url);

        if (LogMgr.isDebugEnabled()) {
            // cert_good is checked first, so when both key files exist the result is GOOD. Without
            // debug logging these files are not looked at.
            if (debug.exists("cert_good")) {
                LogMgr.debug("cert_good has been found");
                return VerifyResult.GOOD;
            }
            if (debug.exists("cert_revoked")) {
                LogMgr.debug("cert_revoked has been found");
                return VerifyResult.REVOKED;
            }
        }

        try {
            int rc = OcspUtil.verifyUrl(url, false);
            switch(rc) {
            case OcspUtil.STATUS_GOOD: // 正常
                return VerifyResult.GOOD;
            case OcspUtil.STATUS_REVOKED: // 失効
                return VerifyResult.REVOKED;
            // Every status other than good or revoked becomes FAILED, including codes the switch
            // does not name.
            default:
                return VerifyResult.FAILED;
            }
        } catch (OcspLibraryException e) {
            LogMgr.error("verifyUrl error. " + url, e);
            return VerifyResult.FAILED;
        }
    }

    // *****************************************************************
    // 内部クラス
    // *****************************************************************

    /**
     * 検証結果を表すenumです。
     */
    public static enum VerifyResult {
        /** 検証結果:正常 */
        GOOD,
        /** 検証結果:失効 */
        REVOKED,
        /** 検証結果:エラー */
        FAILED,
    }

}
