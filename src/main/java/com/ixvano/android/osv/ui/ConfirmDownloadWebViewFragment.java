package com.ixvano.android.osv.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.setting.SettingsActivity;

/**
 * Class to handle S52_ screen.
 * <ul>
 * <li>• Confirmation before automatic updating confirmation screen</li>
 * </ul>
 */
public class ConfirmDownloadWebViewFragment extends Fragment implements View.OnKeyListener {

    /** Option menu. */
    private Menu mOptionMenu = null;

    /** Prohibition flag. */
    private boolean mIsEventSent = false;

    /**
     * Set only the URL to be displayed on the web view as an argument.
     * @param url URL
     */
    public void setUrl(final String url) {
        // This replaces any earlier arguments. Only "url" remains.
        Bundle args = new Bundle();
        args.putString("url", url);
        this.setArguments(args);
    }

    /**
     * Generates a Fragment on Activity.
     * <ul>
     * <li>• Enable options menu</li>
     * </ul>
     * @param savedInstanceState Save data.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogMgr.debug("called.");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Activity construction generate View on Fragment.
     * @param inflater Objects to generate View.
     * @param container ParentView that inserts generated View.
     * @param savedInstanceState Save data.
     * @return View
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        LogMgr.debug("S52 called.");
        // Get the constructed object.
        View view = inflater.inflate(R.layout.confirm_download_web, container, false);
        // Get URL from argument.
        Bundle args = this.getArguments();
        // Stays empty when no arguments were set, and then no page is loaded.
        String url = "";
        if (null != args) {
            url = args.getString("url");
        }
        LogMgr.debug("URL:", url);

        // If URL is set
        if (!"".equals(url)) {
            // Get WebView object.
            WebView webView = view.findViewById(R.id.ConfirmDesc);
            // Activate JavaScript.
            webView.getSettings().setJavaScriptEnabled(true);
            // Set WebViewClient.
            webView.setWebViewClient(new WebViewClient());
            // Progress updates are received but ignored.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(final WebView webview, final int progress) {
                    // Nothing to do.
                }
            });
            // Delete WebView cache.
            webView.clearCache(true);
            // Load the URL.
            webView.loadUrl(url);
        }

        final Button closeButton = view.findViewById(R.id.S52_CloseButton);
        // Set the listener of the close button.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Ignore processing if event is fired.
                if (mIsEventSent) {
                    return;
                }
                mIsEventSent = true;
                EventManager.getInstance().onClick(view);
            }
        });
        return view;
    }

    /**
     * Show menu
     * @param menu Menu object to be displayed
     * @param inflater Create menu
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        LogMgr.debug("called.");
        inflater.inflate(R.menu.option_auto_update_setting_menu, menu);
    }

    /**
     * Preparation of menu display.
     * @param menu Menu object to be displayed
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        mOptionMenu = menu;
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle option menu selections. If [Auto Update Settings] is selected, jump to setting screen. <br>
     * @param item menu list
     * @return boolean：true=setting：false=other menu.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The menu has already closed after a selection, so onPause does not close it again.
        mOptionMenu = null;
        if (item.getItemId() != R.id.auto_update_settings) {
            return super.onOptionsItemSelected(item);
        }
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * Processing when called from Activity.
     * @param activity instance of activity
     */
    @Override
    public void onAttach(final Context activity) {
        LogMgr.debug("called.");
        super.onAttach(activity);
    }

    /**
     * Processing when fragment is paused.
     * <ul>
     * <li>• Close the option menu.</li>
     * </ul>
     */
    @Override
    public void onPause() {

        LogMgr.debug("called.", mOptionMenu);
        // Closed so that the menu does not stay open over the settings screen or the next screen.
        if (null != mOptionMenu) {
            mOptionMenu.close();
            mOptionMenu = null;
        }

        super.onPause();
    }

    /**
     * Process the Back button event.
     * @param view Button object.
     * @param keyCode Key code.
     * @param event Processed event.
     * @return boolean true=have been processed, false=not processed.
     */
    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {

        LogMgr.debug("called.", event);

        // Back button
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Take the same action as pushing the close button.
            if (mIsEventSent) {
                return true;
            }
            mIsEventSent = true;

            // Get the close button.
            Button closeButton = getView().findViewById(R.id.S52_CloseButton);
            EventManager.getInstance().onClick(closeButton);
            return true;
        }
        return false;
    }

}
