package com.ixvano.android.osv.controller.common;

/**
 * DMサーバ接続共通Flow
 */
public abstract class ConnectDmServerCommonFlow extends CommonFlow {

    /**
     * ダウンロード処理の確認
     *
     * @return true：ダウンロードフロー false: それ以外
     */
    public abstract boolean isDownload();
}
