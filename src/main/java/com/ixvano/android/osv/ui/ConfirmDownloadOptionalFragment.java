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
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.setting.GenericAlertData;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.setting.SettingsActivity;

/**
 * Process of S4_Create request screen. <br>
 * <ul>
 * <li>• Creates for notifying of starting download requests for optional updates.</li>
 * </ul>
 */
public class ConfirmDownloadOptionalFragment extends HomeKeyEnableBaseFragment
        implements View.OnClickListener, View.OnKeyListener {

    /**
     * Option menu.
     */
    private Menu mOptionMenu = null;

    /**
     * Event prohibition flag.
     */
    private boolean mIsEventSent = false;

    /**
     * Screen processing when screen is created.
     * @param savedInstanceState Save data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogMgr.debug("called.");
        super.onCreate(savedInstanceState);
        // Lets this fragment add the auto update settings item to the options menu.
        setHasOptionsMenu(true);
    }

    /**
     * Save Arguments.
     * @param description Description text to be displayed in request possible screen.
     * @return ConfirmDownloadOptionalFragment this fragment
     */
    public ConfirmDownloadOptionalFragment setDownloadText(final String description) {
        // No "reason" key is stored, so onCreateView reads -1 and hides the error text.
        LogMgr.debug("called.", description);
        Bundle args = new Bundle();
        args.putString("download_text", description);
        // This replaces any earlier arguments. Only the keys written by this call remain.
        setArguments(args);
        return this;
    }

    /**
     * Generate a view on the Activity from the construction.
     * @param inflater Objects to generate View.
     * @param container ParentView that inserts the generated View.
     * @param savedInstanceState Save data.
     * <ul>
     * <li>• Generate View on Activity from construction.</li>
     * </ul>
     *
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogMgr.debug("S4 called.");
        // Get the constructed object.
        View v = inflater.inflate(R.layout.confirm_download_optional, container, false);
        // In landscape, the image takes half the width left after the side margins. For example,
        // (1920 - 64) * 0.5 = 928 px.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogMgr.trace("Orientation:land");
            // Landscape
            final ImageView iv = v.findViewById(R.id.update_detail_image);
            float leftRightMargin = this.getResources().getDimension(R.dimen.layout_txt_margin_left)
                    + this.getResources().getDimension(R.dimen.layout_txt_margin_right);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int imageWidth = (int) ((displayMetrics.widthPixels - leftRightMargin) * IMAGE_SIZE_RATE_LAND);
            iv.getLayoutParams().width = imageWidth;
        }
        TextView descriptionText = v.findViewById(R.id.S4_DescriptionText);
        TextView errMsgText = v.findViewById(R.id.ErrorMessageText1);
        // Get the DmcLinkMovementMethod method.
        DmcLinkMovementMethod movementMethod = DmcLinkMovementMethod.getInstance();
        // Set the link click listener.
        DmcLinkMovementMethod.OnUrlClickListener onUrlClickListener = new DmcLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView view, Uri url) {
                // Ignore processing if event is fired.
                if (mIsEventSent) {
                    return;
                }
                mIsEventSent  = true;
                LogMgr.debug("Link clicked sending event 0x" + url.toString());
                // Set the link URL to be passed as an argument.
                Bundle args = new Bundle();
                // The clicked URL reaches EventManager in the bundle under "url".
                args.putString("url", url.toString());

                // Notify screen control.
                EventManager.getInstance().onClick(view, args);
            }
        };
        movementMethod.setOnUrlClickListener(onUrlClickListener);
        descriptionText.setMovementMethod(movementMethod);
        // Requires arguments set through setDownloadText or setDownloadTextReason.
        Bundle args = getArguments();
        // A missing description shows as empty text.
        String htmlDescription = args.getString("download_text", "");
        Spanned htmlStringSpanned = Html.fromHtml(htmlDescription, Html.FROM_HTML_MODE_LEGACY);
        descriptionText.setText(htmlStringSpanned);
        int errorReason = args.getInt("reason", -1);
        int messageId = MessageFactory.getDownloadErrorMessage(errorReason);

        // -1 means no reason was passed. A messageId of 0 means MessageFactory gave no message for
        // the reason. In either case the error text is hidden.
        if (errorReason == -1 || messageId == 0) {
            // There is no error. Hide the error display.
            errMsgText.setVisibility(View.GONE);
        } else {
            // There is an error. Show the error display and set the error message.
            String errStr = this.getContext().getString(messageId);
            // Newlines become <BR>, because Html.fromHtml treats plain newlines as whitespace.
            String errHtmlString = errStr.replaceAll("\\n", "<BR>");
            Spanned errHtmlStringSpanned = Html.fromHtml(errHtmlString, Html.FROM_HTML_MODE_LEGACY);
            errMsgText.setText(errHtmlStringSpanned);
            // While an error is shown, only the bottom margin changes. The other three margins
            // keep their layout values.
            int bottomMargin = (int) this.getResources().getDimension(R.dimen.layout_btn_margin_bottom_error);
            ViewGroup.LayoutParams layoutParams = errMsgText.getLayoutParams();
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(((ViewGroup.MarginLayoutParams) layoutParams).leftMargin, // left
                    ((ViewGroup.MarginLayoutParams) layoutParams).topMargin,           // top
                    ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin,         // right
                    bottomMargin);                    // bottom
            errMsgText.setLayoutParams(layoutParams);
        }

        Button deferButton = v.findViewById(R.id.S4_DeferButton);
        deferButton.setOnClickListener(this);
        Button confirmButton = v.findViewById(R.id.S4_ConfirmButton);
        confirmButton.setOnClickListener(this);

        //When getImageUrlTagEnabled() is true, set imageView.
        if (Settings.getInstance().getImageUrlTagEnabled()) {
            ImageView imageView = v.findViewById(R.id.update_detail_image);
            setImg(imageView);
        }
        return v;
    }

    /**
     * Save data.
     * @param description Factor settings that are displayed in download request screen.
     * @param reason Reason factor of setting that should be displayed in download request screen.
     * @return ConfirmDownloadOptionalFragment return this fragment.
     */
    public ConfirmDownloadOptionalFragment setDownloadTextReason(final String description, final int reason) {
        LogMgr.debug("called.", description, reason);
        Bundle args = new Bundle();
        args.putString("download_text", description);
        args.putInt("reason", reason);
        setArguments(args);
        return this;
    }

    /**
     * Event processing when a button is tapped.
     * <ul>
     * <li>• Check event generation prohibition.</li>
     * <li>• Save the connected networks when the confirm button is tapped.</li>
     * <li>• Notify the event to screen control.</li>
     * </ul>
     * @param v View object on which event occurred.
     */
    @Override
    public final void onClick(final View v) {
        // Ignore processing if event is fired.
        if (mIsEventSent) {
            return;
        }
        mIsEventSent = true;
        LogMgr.debug("called.", v.getId());

        // Set for both buttons, including defer.
        Settings.getInstance().setUserConfirmDone(true);
        if (v.getId() == R.id.S4_ConfirmButton) {
            // Only the confirm button stores the currently connected networks as the bearer, and
            // it does so before the event is sent.
            GenericAlertData genericAlertData = Settings.getInstance().getGenericAlertData();
            genericAlertData.setBearer(DmcController.getInstance().getUtils().getConnectedNetworks());
            Settings.getInstance().setGenericAlertData(genericAlertData);
        }
        EventManager.getInstance().onClick(v);
    }

    /**
     * Constuct menu display.
     * <ul>
     * <li>• Construct to be displayed on the homepage of menu.</li>
     * </ul>
     * @param menu Menu object to be displayed.
     * @param inflater Objects to generate View.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogMgr.debug("called.");
        inflater.inflate(R.menu.option_auto_update_setting_menu, menu);
    }

    /**
     * Handle option menu selections.
     * @param item Menu object to be selected.
     * @return boolean Return True from menu creation or selection event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
     * Prepare menu display.
     * @param menu Menu object to be displayed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mOptionMenu = menu;
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Processing when fragment is resumed.
     */
    @Override
    public void onResume() {
        LogMgr.debug("called.");
        super.onResume();
        notifyResume();
    }

    /**
     * Processing when fragment is paused.
     */
    @Override
    public void onPause() {
        LogMgr.debug("called.", mOptionMenu);
        // Closed so that the menu does not stay open over the next screen.
        if (null != mOptionMenu) {
            mOptionMenu.close();
            mOptionMenu = null;
        }

        super.onPause();
        notifyPause();
    }

    /**
     * Processing when fragment is stopped.
     */
    @Override
    public void onStop() {
        LogMgr.debug("called.");
        super.onStop();
    }

    /**
     * Processing when View is destroyed.
     */
    @Override
    public void onDestroyView() {
        LogMgr.debug("called.");
        super.onDestroyView();
        // Reset the error reason.
        Settings.getInstance().setErrorReason(-1);
    }

    /**
     * Back button event.
     * @param view Button objects.
     * @param keyCode Key Code.
     * @param event Processed event.
     * @return Processed event returns true.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        LogMgr.debug("called.", event);

        // Consume the Back key.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
    }
}
