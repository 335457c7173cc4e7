/*
 * Gives the location of the pseudo-server DM tree file in the app's private files folder.
 */
package com.ixvano.android.osv;

import android.content.Context;

import java.io.File;

/**
 * DMクライアントの設定。
 */
public class DmcConfig {

    /** 疑似サーバ用DMツリーのファイル名 */
    private static final String PSEUDO_TREE_FILE = "tree.xml";

    /**
     * 疑似サーバ用DMツリーのパス(アプリのfilesフォルダ内)。
     * @param context コンテキスト
     * @return パス
     */
    public String getTreePath(Context context) {
        // Only builds the path; the file's existence is not checked.
        return new File(context.getFilesDir(), PSEUDO_TREE_FILE).getPath();
    }
}
