/*
 * Tracks lifecycle state for each activity that extends it and runs the subclass cleanup hook
 * destroyProc at most once while the instance is alive. onCreate raises the alive flag. onPause
 * and onStop call destroyProc early when the activity is finishing, and onDestroy calls it as a
 * fallback. Each of these paths clears alive after the call, so later callbacks skip the hook.
 * visible is raised in onResume and lowered in onPause, and every callback logs its entry with
 * getClassName.
 */
package com.ixvano.android.common.util;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * ベースActivityクラスです。
 */
public abstract class BaseActivity extends FragmentActivity {

    // *****************************************************************
    // フィールド值
    // *****************************************************************

    /** 初期化処理を完了しているか */
    protected boolean alive = false;

    /** UI視覚化が継続しているか */
    protected boolean visible = false;

    // *****************************************************************
    // フィールド値アクセス用メソッド
    // *****************************************************************

    /**
     * getter
     *
     * @return the alive
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * getter
     *
     * @return the visible
     */
    public boolean isVisible() {
        return visible;
    }

    // *****************************************************************
    // オーバーライド Function
    // *********************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogMgr.debug(getClassName() + ":called.");
        // Set before super.onCreate, so the flag is already true while the superclass does its
        // creation work.
        alive = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogMgr.debug(getClassName() + ":called.", intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        LogMgr.debug(getClassName() + ":called.");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        LogMgr.debug(getClassName() + ":called.");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        LogMgr.debug(getClassName() + ":called.");
        visible = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogMgr.debug(getClassName() + ":called.");
        visible = false;
        super.onPause();
        // A pause on the way to another activity leaves the instance alive. A finishing activity
        // is cleaned up here at once, without waiting for onStop or onDestroy.
        if (isFinishing() && alive) {
            destroyProc();
            alive = false;
        }
    }

    @Override
    protected void onStop() {
        LogMgr.debug(getClassName() + ":called.");
        super.onStop();
        if (isFinishing() && alive) {
            destroyProc();
            alive = false;
        }
    }

    @Override
    protected void onDestroy() {
        LogMgr.debug(getClassName() + ":called.");
        super.onDestroy();
        // There is no finishing check here, so an instance destroyed without finish(), such as on
        // a configuration change, still gets its cleanup.
        if (alive) {
            destroyProc();
            alive = false;
        }
    }

    /**
     * 終了処理を行います。
     */
    protected void destroyProc() {
        // サブクラスは終了処理をこのメソッド内に記述すること。
        LogMgr.debug(getClassName() + ":called.");
    }

    /**
     * クラス名を取得します。
     *
     * @return クラス名
     */
    protected String getClassName() {
        // Appending hashCode to the simple class name, as in "MainActivity[12345]", tells apart
        // log lines from two live instances of the same class.
        return getClass().getSimpleName() + "[" + hashCode() + "]";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + hashCode() + "," + alive + "," + visible + "]";
    }

}
