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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.setting.SettingsActivity;

/**
 * Fragment for S46 Confirm Update Now Web View
 */
public class ConfirmUpdateNowWebViewFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {
    private Menu mOptionMenu = null;
    /** Flag for whether event is already sent */
    private boolean mIsEventSent = false;
    /**
     * Set the URL to display
     *
     * @param url URL to display
     */
    public void setUrl(String url) {
        // Must be called before the view is created, because onCreateView reads "url" from these
        // arguments.
        Bundle args = new Bundle();
        args.putString("url", url);
        setArguments(args);
    }

    /**
     * Fragment Creation callback.
     * @param savedInstanceState SavedInstance State.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogMgr.debug("called.");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Create screen contents
     * @param inflater LayoutInflater.
     * @param container ViewGroup.
     * @param savedInstanceState Bundle.
     * @return View.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogMgr.debug("S46 called.");
        View v = inflater.inflate(R.layout.confirm_update_now_web, container, false);

        Bundle args = getArguments();
        String url = args.getString("url");
        LogMgr.debug("URL:", url);
        // Only an empty string skips loading, and the WebView then stays blank. The Confirm button
        // is wired up in either case.
        if (!"".equals(url)) {
            WebView descriptionWebView = v.findViewById(R.id.ConfirmDesc);
            WebSettings webSettings = descriptionWebView.getSettings();
            // The page is shown with JavaScript enabled.
            webSettings.setJavaScriptEnabled(true);
            // With a WebViewClient set, links the page navigates to open inside this WebView
            // instead of an external browser.
            descriptionWebView.setWebViewClient(new WebViewClient());
            descriptionWebView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                }
            });
            // Passing true also clears cached disk files, so the page is fetched again each time
            // the view is created.
            descriptionWebView.clearCache(true);
            // Start access
            descriptionWebView.loadUrl(url);
        }

        Button confirmButton = v.findViewById(R.id.S46_ConfirmButton);
        confirmButton.setOnClickListener(this);
        return v;
    }

    /**
     * Callback method to change menu
     * @param menu Menu.
     * @param inflater MenuInflater.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogMgr.debug("called.");
        inflater.inflate(R.menu.option_auto_update_setting_menu, menu);
    }

    /**
     * Callback method when each change menu item is selected
     * @param item MenuItem.
     * @return True if the item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu closes itself on selection, so onPause has nothing left to close.
        mOptionMenu = null;
        int id = item.getItemId();
        if (id != R.id.auto_update_settings) {
            return super.onOptionsItemSelected(item);
        }
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * Click eventhandler
     * @param v View
     */
    @Override
    public final void onClick(View v) {
        if (mIsEventSent) {
            return;
        }
        mIsEventSent = true;
        // User confirmation is recorded before the event is sent.
        Settings.getInstance().setUserConfirmDone(true);
        /* processing in EventManager */
        EventManager.getInstance().onClick(v);
    }

    /**
     * Called when a Fragment is first attached to its context.
     * @param context Context
     */
    @Override
    public void onAttach(Context context) {
        LogMgr.debug("called.");
        super.onAttach(context);
    }

    /**
     * If you are trying to use Options menu, prepare menu data at this timing
     * @param menu Menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is kept so that onPause can close it if it is still open.
        mOptionMenu = menu;
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback that is called when paused
     */
    @Override
    public void onPause() {
        /** Close the menu */
        LogMgr.debug("called.", mOptionMenu);
        // Closes an open options menu so it does not stay over the screen when the fragment is
        // paused.
        if (mOptionMenu != null) {
            mOptionMenu.close();
            mOptionMenu = null;
        }

        super.onPause();
    }

    /**
     * Callback method called when a button operation is detected.
     * @param view View.
     * @param keyCode Key Code.
     * @param keyEvent Key Event.
     * @return The processing result of key event.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        LogMgr.debug("called.", keyEvent);
        // Only the key release acts. Back goes to S41 and passes the saved error reason under
        // "error_reason", instead of simply popping this screen.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mIsEventSent) {
                return true;
            } else {
                mIsEventSent = true;
                Bundle bundle = new Bundle();
                bundle.putInt("error_reason", Settings.getInstance().getErrorReason());
                // Event generation
                EventManager.getInstance().showScreenOrNotification(UIManager.ID.S41, bundle);
            }
            return true; // end processing
        }
        return false;
    }
}
