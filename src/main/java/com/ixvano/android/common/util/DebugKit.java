/*
 * Checks for and reads marker files in one base directory, so debug behavior can be switched by
 * placing files there. exists and getValue resolve a name against the directory given to the
 * constructor. getReadFile does the actual reading and works on any file.
 */
package com.ixvano.android.common.util;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * デバッグ用のキーファイル有無判定を行うユーティリティです。
 */
public class DebugKit {

    // *****************************************************************
    // フィールド値
    // *****************************************************************

    /** ディレクトリ */
    protected final File dir;

    // *****************************************************************
    // コンストラクタ
    // *****************************************************************

    /**
     * コンストラクタ
     *
     * @param path 基準パス
     */
    public DebugKit(String path) {
        dir = new File(path);
    }

    // *****************************************************************
    // Function
    // *****************************************************************

    /**
     * 指定したキーファイルが存在するか調べます。
     *
     * @param name 名前
     * @return 調査結果
     */
    public boolean exists(String name) {
        return new File(dir, name).exists();
    }

    /**
     * 指定したキーファイルの内容を取得します。
     *
     *
     * @param name 名前
     * @return ファイルの中身の文字列
     */
    public String getValue(String name) {
        try {
            return getReadFile(new File(dir, name));
        } catch (IOException e) {
            LogMgr.debug("read failed. " + e + ", " + name);
            // A missing file also lands here, since FileNotFoundException is an IOException.
            // Callers therefore see null both for absent files and for unreadable ones.
            return null;
        }
    }

    /**
     * ファイルを読む。
     *
     * @param f ファイル
     * @return 内容
     * @throws IOException IO例外発生時
     */
    public static String getReadFile(File f) throws IOException {
        char[] buf = new char[1024];
        CharArrayWriter out = new CharArrayWriter();
        InputStream in = new FileInputStream(f);
        try {
            // The file is decoded as UTF-8 whatever the device's default charset. It is read 1024
            // chars at a time until read returns -1, so the buffer does not limit file size.
            Reader r = new InputStreamReader(in, "UTF-8");
            for (;;) {
                int n = r.read(buf);
                if (n < 0)
                    break;
                out.write(buf, 0, n);
            }
            r.close();
            return out.toString();
        } finally {
            // This runs even when reading throws, so the stream is closed on every path.
            in.close();
        }
    }

}
