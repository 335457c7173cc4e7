/*
 * Shows the outcome of an update. The launching Intent's "result" extra picks either the success
 * or the failure fragment, and the OK button on either layout closes the screen and removes the
 * related status-bar notification. A static reference to the live instance lets other code close
 * the screen through destroyActivity.
 */
package com.ixvano.android.osv.result;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.BaseActivity;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.ui.UIFactory;

import java.net.HttpURLConnection;

public class ShowResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy only by that same instance; destroyActivity does
     * nothing while it is null.
     */
    private static ShowResultActivity sActivity = null;

    public static void destroyActivity() {
        LogMgr.debug("called.", (sActivity != null));
        if (sActivity != null) {
            sActivity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sActivity = this;

        setContentView(R.layout.main);

        Intent intent = getIntent();
        // A missing extra reads as -1, so only an explicit 200 (HTTP_OK) shows the success layout;
        // any other value, including a missing one, shows the failure layout.
        int resultCode = intent.getIntExtra("result", -1);
        if (resultCode == HttpURLConnection.HTTP_OK) {
            setFragment(UIFactory.createFragment(R.layout.update_result_for_fota, false));
        } else {
            setFragment(UIFactory.createFragment(R.layout.update_failed, false));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen is let go; a newer instance keeps its place.
        if (sActivity == this) {
            sActivity = null;
        }
    }

    private void setFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        LogMgr.debug("called.", Integer.toHexString(v.getId()));
        int id = v.getId();
        if (id == R.id.S23_ButtonOK || id == R.id.S43_ButtonResultOK) {
            finish();
            StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N7);
        }
    }
}
