/*
 * Keeps a retry counter for the update check run after device boot, stored in the shared Settings.
 * init sets the counter, retry spends one attempt per call and rearms the boot update timer, and
 * once no attempts remain retry raises the first-auto-update flag instead. reset zeroes the
 * counter and cancels the timer.
 */
package com.ixvano.android.osv.idle;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.TimeHelper;
import com.ixvano.android.osv.setting.Settings;

/**
 * 端末起動時の自動更新の設定を行うクラス
 */
public class BootUpdateHelper {

    /**
     * Number of timer re-arms allowed after init.
     */
    private static final int RETRY_COUNT = 2;

    /**
     * 端末起動時の自動更新のカウンタを初期化します
     */
    public void init() {
        LogMgr.debug("called.");
        Settings.getInstance().setBootUpdateCount(RETRY_COUNT);
        LogMgr.logic("A61", "Init retry count");
    }

    /**
     * 更新チェックタイマを再設定する。<br>
     * 残り回数がない場合は初回自動更新フラグを立てる
     */
    public void retry() {
        LogMgr.debug("called.");
        int count = Settings.getInstance().getBootUpdateCount();
        LogMgr.debug("count=", count);
        // Example: after init, the first two calls count 2→1→0 and each rearms the timer, and the
        // third call finds 0 and takes the else branch. After reset, the very next call takes it.
        if (count > 0) {
            LogMgr.logic("D51", "Is retry count acceptable ?", "Yes");
            count--;
            Settings.getInstance().setBootUpdateCount(count);
            LogMgr.logic("A57", "Decrease boot update counter");
            new TimeHelper().setBootUpdateTimer();
            LogMgr.logic("A59", "Set boot update timer");
        } else {
            LogMgr.logic("D51", "Is retry count acceptable ?", "No");
            // 一定回数再設定してもチェックに失敗した場合は初回自動更新フラグを立てる
            Settings.getInstance().setFirstAutoUpdate(true);
        }
    }

    /**
     * 端末起動時の自動更新のカウンタとタイマをリセットする
     */
    public void reset() {
        LogMgr.debug("called.");
        Settings.getInstance().setBootUpdateCount(0);
        LogMgr.logic("A58", "Reset retry count");
        new TimeHelper().cancelBootUpdateTimer();
        LogMgr.logic("A60", "Reset boot update timer");
    }
}
