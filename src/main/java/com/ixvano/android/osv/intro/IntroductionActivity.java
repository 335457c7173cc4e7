/*
 * Hosts the introduction screen. On creation it shows UpdateIntroductionFragment, and its onClick
 * moves to the result fragment, then opens the store app and closes. A static reference to the
 * latest instance lets other components check visibility, minimize the screen or finish it without
 * holding the activity. The running flag spans onStart to onStop, and the introduction-showing
 * setting is true only between onResume and onPause.
 */
package com.ixvano.android.osv.intro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.BaseActivity;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.ui.UIFactory;

/**
 * イントロダクションを見せる画面
 */
public class IntroductionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True between onStart and onStop, and hideRequest only moves the task back while it is set.
     */
    private boolean running = false;
    /**
     * Set when a minimize is requested while running, and cleared again in onStop.
     */
    private boolean hideRequest = false;
    // Activityのインスタンス
    private static IntroductionActivity sActivity = null;

    /**
     * イントロが表示されているかをチェックする
     * @return 表示中なら true
     */
    public static boolean checkVisible() {
        return sActivity != null && sActivity.isVisible();
    }

    /**
     * イントロダクション画面を非表示にする
     */
    public static void hide() {
        LogMgr.debug("called.", (sActivity != null));
        // The static methods act on the most recently created instance and do nothing before any
        // onCreate has run or after its onDestroy.
        if (sActivity != null) sActivity.hideRequest();
        LogMgr.logic("A84", "Hide intro screen");
    }

    /**
     * 画面を終了する
     */
    public static void destroyActivity() {
        if (sActivity != null) sActivity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before the fragment is added, so the static methods reach this instance from
        // here on.
        sActivity = this;
        setContentView(R.layout.main);
        setFragment(new UpdateIntroductionFragment());
    }

    @Override
    protected void onStart() {
        super.onStart();
        running = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors foreground state into Settings: it is set true here and cleared in onPause.
        Settings.getInstance().setIntroductionShowing(true);
    }

    /**
     * イントロダクション画面を最小化する
     */
    public void hideRequest() {
        LogMgr.debug("called.", running);
        if (running) {
            hideRequest = true;
            // Passing true moves the whole task to the back even if this is not its root activity,
            // so the screen is hidden rather than finished.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Settings.getInstance().setIntroductionShowing(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        running = false;
        if (hideRequest) {
            hideRequest = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen is let go; a newer instance keeps its place.
        if (sActivity == this) {
            sActivity = null;
        }
    }

    /**
     * Fragment を差し替える
     * @param fragment Fragment
     */
    private void setFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.mainLayout, fragment)
                .commit();
    }


    @Override
    public void onClick(View v) {
        LogMgr.debug("called.", Integer.toHexString(v.getId()));

        switch (v.getId()) {
            case R.id.buttonNext:
                // The Next button replaces the introduction pager with a fragment built from the
                // update_result layout.
                setFragment(UIFactory.createFragment(R.layout.update_result, false));
                break;
            case R.id.buttonResultOk:
                startStore();
                LogMgr.logic("A30", "Docomo store start-up.");
                // Finishing right after the launch leaves the store on top, and the notification
                // is removed afterwards whether or not the store was found.
                finish();
                StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N20);
                break;
            default:
                LogMgr.debug("illegal id.");
                break;
        }
    }

    // 	ｄマーケットでｄアプリ画面起動
    private void startStore() {
        Uri uri = Uri.parse("dcmstore://launch?type=app_top");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from the application context rather than an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app registered for the URI, the failure is only logged and the screen still
            // closes.
            LogMgr.warn("docomo store not found");
        }
    }
}
