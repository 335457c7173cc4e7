package com.ixvano.android.osv.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.setting.SettingsActivity;

/**
 * S41 Confirm Update Now
 */
public class ConfirmUpdateNowFragment extends HomeKeyEnableBaseFragment implements View.OnClickListener, View.OnKeyListener {
    /**
     * Option menu
     */
    private Menu mOptionMenu = null;
    /** Flag for whether event is already sent */
    private boolean mIsEventSent = false;

    /**
     * Fragment Creation callback.
     * @param savedInstanceState Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogMgr.debug("called.");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Set install message and error reason
     * @param installMessage install message
     * @param reason reason for error
     * @return This fragment
     */
    public ConfirmUpdateNowFragment setInstallMessageReason(String installMessage, int reason) {
        // onCreateView reads the reason with a default of -1, so -1 and a missing value both mean
        // no error is shown.
        Bundle args = new Bundle();
        args.putString("install_message", installMessage);
        args.putInt("reason", reason);
        setArguments(args);
        return this;
    }

    /**
     * Create screen contents
     * @param inflater LayoutInflater.
     * @param container ViewGroup.
     * @param savedInstanceState Bundle.
     * @return View.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogMgr.debug("S41 called.");
        View v = inflater.inflate(R.layout.confirm_update_now, container, false);

        // In landscape the image takes half the display width after subtracting the left and right
        // text margins. For example, with a 1920 px width and margins of 32 + 32, the width is
        // (1920 - 64) * 0.5 = 928 px.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogMgr.trace("Orientation:land");
            ImageView imageView = v.findViewById(R.id.update_detail_image);
            float sideMargin = getResources().getDimension(R.dimen.layout_txt_margin_left) + getResources().getDimension(R.dimen.layout_txt_margin_right);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            imageView.getLayoutParams().width = (int)((displayMetrics.widthPixels - sideMargin) * IMAGE_SIZE_RATE_LAND);
        }

        TextView descriptionText = v.findViewById(R.id.S41_DescriptionText);
        TextView errorMessageText = v.findViewById(R.id.ErrorMessageText1);

        DmcLinkMovementMethod movementMethod = DmcLinkMovementMethod.getInstance();
        // Link taps in the description share the one-shot flag with the buttons. The tapped URL is
        // passed to EventManager under "url".
        DmcLinkMovementMethod.OnUrlClickListener listener = new DmcLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView widget, Uri uri) {
                LogMgr.debug("Link clicked sending event 0x" + uri.toString());
                if (mIsEventSent) {
                    return;
                }
                mIsEventSent = true;
                // Event generation
                Bundle bundle = new Bundle();
                bundle.putString("url", uri.toString());
                EventManager.getInstance().onClick(widget, bundle);
            }
        };
        movementMethod.setOnUrlClickListener(listener);
        descriptionText.setMovementMethod(movementMethod);

        Bundle bundle = getArguments();
        String installMessage = bundle.getString("install_message");
        // A null message leaves the description text as set in the layout.
        if (installMessage != null) {
            Spanned source = Html.fromHtml(installMessage, Html.FROM_HTML_MODE_LEGACY);
            descriptionText.setText(source);
        }
        int reason = bundle.getInt("reason", -1);
        int msgId = MessageFactory.getInstallErrorMessage(reason);
        // The error line is hidden when no reason was given (-1) or when MessageFactory maps the
        // reason to no message (0).
        if (reason == -1 || msgId == 0) {
            errorMessageText.setVisibility(View.GONE);
        } else {
            // The regex "\\n" matches newline characters. HTML rendering drops raw newlines, so
            // each newline is turned into <BR> to keep the line breaks.
            String errorMessage = getContext().getString(msgId).replaceAll("\\n", "<BR>");
            Spanned source = Html.fromHtml(errorMessage, Html.FROM_HTML_MODE_LEGACY);
            errorMessageText.setText(source);

            ViewGroup.LayoutParams lp = errorMessageText.getLayoutParams();
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            // Only when the error text is shown does it get the larger bottom margin from
            // layout_btn_margin_bottom_error. The other margins are kept as they are.
            mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, (int) getResources().
                    getDimension(R.dimen.layout_btn_margin_bottom_error));
            errorMessageText.setLayoutParams(mlp);
        }

        Button confirmButton = v.findViewById(R.id.S41_ConfirmButton);
        confirmButton.setOnClickListener(this);

        Button deferButton = v.findViewById(R.id.S41_DeferButton);
        deferButton.setOnClickListener(this);

        // The detail image is filled only when the image URL tag setting is enabled; otherwise it
        // keeps its layout content.
        if (Settings.getInstance().getImageUrlTagEnabled()) {
            setImg(v.findViewById(R.id.update_detail_image));
        }
        return v;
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
        LogMgr.debug("called.", v.getId());
        // Recorded for both Confirm and Defer, before the event is sent.
        Settings.getInstance().setUserConfirmDone(true);
        /* processing in EventManager */
        EventManager.getInstance().onClick(v);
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
     * If you are trying to use Options menu, prepare menu data at this timing
     * @param menu Menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mOptionMenu = menu;
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback method when each change menu item is selected
     * @param item MenuItem.
     * @return True if the item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
     * Callback that is called when resumes
     */
    @Override
    public void onResume() {
        LogMgr.debug("called.");
        super.onResume();
        // Lets the base class know this screen is in the foreground.
        notifyResume();
    }
	
    /**
     * Callback that is called when paused
     */
    @Override
    public void onPause() {
        /** Close the menu */
        LogMgr.debug("called.", mOptionMenu);
        if (mOptionMenu != null) {
            mOptionMenu.close();
            mOptionMenu = null;
        }
        super.onPause();
        // Called after super.onPause(), so the base class is notified only once the pause itself
        // has been handled.
        notifyPause();
    }

    /**
     * Callback for Host Activity is no longer visible to user.
     */
    @Override
    public void onStop() {
        LogMgr.debug("called.");
        super.onStop();
    }

    /**
     * Callback invoked when the Fragments View is being destroyed.
     */
    @Override
    public void onDestroyView() {
        LogMgr.debug("called.");
        super.onDestroyView();
        // The saved error reason is cleared to -1 when the screen's view goes away.
        Settings.getInstance().setErrorReason(-1);
    }

    /**
     * Callback method called when a button operation is detected.
     * @param view View.
     * @param keyCode Key Code.
     * @param keyEvent Key Event.
     * @return True if the key was consumed here (back key), false otherwise.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        LogMgr.debug("called.", keyEvent);
        // Back is consumed on both press and release, so this screen cannot be left with the back
        // key.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return false;
    }
}
