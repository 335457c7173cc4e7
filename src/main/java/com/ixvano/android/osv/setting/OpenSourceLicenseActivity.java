/*
 * Shows the bundled open-source license page in a WebView and keeps a static reference to the
 * latest instance, so destroyActivity can finish it from elsewhere. The screen closes itself on
 * pause or back, and onDestroy clears the reference only if it still points to this instance.
 */
package com.ixvano.android.osv.setting;

import android.os.Bundle;
import android.webkit.WebView;

import com.ixvano.android.common.util.BaseActivity;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.R;

/** オープンソースライセンスを表示Activity */
public class OpenSourceLicenseActivity extends BaseActivity {

    private static final int DEFAULT_ZOOM_PERCENT = 80;

    private static OpenSourceLicenseActivity sActivity = null;

    private static void setActivity(OpenSourceLicenseActivity activity) {
        sActivity = activity;
    }

    /**
     * Activity destroyer.
     */
    public static void destroyActivity() {
        // Finish the last created instance.
        if (sActivity != null) {
            sActivity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivity(this);
        setContentView(R.layout.open_source_licenses);
        setTitle(R.string.open_source_licenses_title);
        WebView webView = findViewById(R.id.licenses_webview);
        webView.setHorizontalScrollBarEnabled(false);
        // The text zoom is 80% scaled by the system font scale and truncated to an int, so a font
        // scale of 1.5 gives 120.
        webView.getSettings().setTextZoom((int) (DEFAULT_ZOOM_PERCENT * getResources().getConfiguration().fontScale));
        webView.loadUrl("file:///android_asset/license/libdmclient_ossLicense.html");
        webView.requestFocus();
        // The keep-screen window setting follows the APN-changed state reported by ApnManager.
        DmcController.getInstance().getUtils().setKeepScreenSetting(getWindow(),
                ApnManager.getInstance().isApnChanged());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means that leaving this screen closes it instead of keeping it in the
        // back stack.
        finish();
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
            setActivity(null);
        }
    }

    @Override
    public void onBackPressed() { // 戻るキー
        LogMgr.debug("called.");
        finish();
    }
}
