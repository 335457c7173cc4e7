package com.ixvano.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * プリファレンスアクセスのユーティリティクラスです。
 */
public class BasePreferences {

    // *****************************************************************
    // フィールド値
    // *****************************************************************

    /** コンテキスト */
    protected Context context;

    /** プリファレンス名 */
    protected String prefName;

    // *****************************************************************
    // コンストラクタ&セットアップ
    // *****************************************************************

    /**
     * セットアップ
     *
     * @param c コンテキスト
     * @param name プリファレンス名
     */
    public void setup(Context c, String name) {
        // setup must run before any getter or setter. Until then context is null, and
        // getSharedPreferences throws NullPointerException.
        context = c;
        prefName = name;
    }

    // *****************************************************************
    // Function
    // *****************************************************************

    /**
     * プリファレンスを取得します。
     *
     * @return プリファレンス
     */
    protected SharedPreferences getSharedPreferences() {
        // The preferences are looked up by name on every call. MODE_PRIVATE limits access to this
        // app.
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * 整数値を取得します。
     *
     * @param name 名称
     * @param defaultValue 未登録時の初期値
     * @return 整数値
     */
    public int getInt(String name, int defaultValue) {
        SharedPreferences pref = getSharedPreferences();
        // If the key was stored with another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return pref.getInt(name, defaultValue);
    }

    /**
     * 整数値を設定します。
     *
     * @param name 名称
     * @param value 設定値
     */
    public void setInt(String name, int value) {
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(name, value);
        // apply updates the in-memory value at once, so the getters see it right away. The disk
        // write finishes asynchronously.
        editor.apply();
    }

    /**
     * 整数値を取得します。
     *
     * @param name 名称
     * @param defaultValue 未登録時の初期値
     * @return 整数値
     */
    public long getLong(String name, long defaultValue) {
        SharedPreferences pref = getSharedPreferences();
        return pref.getLong(name, defaultValue);
    }

    /**
     * 整数値を設定します。
     *
     * @param name 名称
     * @param value 設定値
     */
    public void setLong(String name, long value) {
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    /**
     * 真偽値を取得します。
     *
     * @param name 名称
     * @param defaultValue 未登録時の初期値
     * @return 真偽値
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        SharedPreferences pref = getSharedPreferences();
        return pref.getBoolean(name, defaultValue);
    }

    /**
     * 真偽値を設定します。
     *
     * @param name 名称
     * @param value 設定値
     */
    public void setBoolean(String name, boolean value) {
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    /**
     * 文字列を取得します。
     *
     * @param name 名称
     * @param defaultValue 未登録時の初期値
     * @return 文字列
     */
    public String getString(String name, String defaultValue) {
        SharedPreferences pref = getSharedPreferences();
        // The default, which may be null, is returned only when the key is absent.
        return pref.getString(name, defaultValue);
    }

    /**
     * 文字列を設定します。
     *
     * @param name 名称
     * @param value 設定値
     */
    public void setString(String name, String value) {
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        // Passing a null value removes the key.
        editor.putString(name, value);
        editor.apply();
    }

}
