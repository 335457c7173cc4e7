package com.ixvano.android.osv.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvano.android.common.util.BaseActivity;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.EventManager;

/**
 * Settings screen function.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Instance of this class.
     */
    private static SettingsActivity sActivity = null;
    /**
     * Option menu.
     */
    private Menu mOptionMenu = null;
    /**
     * Confirmation dialog.
     */
    private SettingDialog mConfirmDialog = null;
    /**
     * Switch for auto download. It is enabled only while DM notification is on; see
     * changeAutoDownloadState.
     */
    private Switch mSwAutoDownload = null;

    private Switch mSwNotification = null;

    /**
     * Last values written to Settings. The listeners compare the switch state with these, so a
     * real user change is told apart from a setChecked call that only restores the switch.
     */
    private boolean mAutoDownloadSetting = false;
    private boolean mNotificationSetting = false;

    /**
     * Option menu show or not.
     */
    private boolean mShowOptionMenu = true;

    /**
     * Set instance of this class.
     *
     * @param activity instance of this class
     */
    private static void setActivity(SettingsActivity activity) {
        // Kept so that destroyActivity can finish this screen from outside the class.
        sActivity = activity;
    }

    /**
     * Destroy instance of this class.
     */
    public static void destroyActivity() {
        // Does nothing if no settings screen has been created yet.
        if (null != sActivity) {
            sActivity.finish();
        }
    }

    /**
     * Create this screen. <br>
     * <ul>
     * <li>Displays the setting screen.</li>
     * <li>Generate a view on the Activity from the construction.</li>
     * <li>Initialize the process flow.</li>
     * <li>Obtains and edits UI and instance.</li>
     * </ul>
     *
     * @param savedInstanceState status of the previous Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivity(this);
        // Set screen layout.
        setContentView(R.layout.settings);
        mShowOptionMenu = true;
        // Read the settings.
        mAutoDownloadSetting = Settings.getInstance().isAutoDownloadSetting();
        mNotificationSetting = Settings.getInstance().isDmNotificationSetting();

        // Set the switch ON/OFF.
        mSwAutoDownload = findViewById(R.id.switch_auto_download);
        // The checked state is set before the listener is attached, so loading the stored value
        // neither writes the setting nor opens a dialog.
        mSwAutoDownload.setChecked(mAutoDownloadSetting);
        // Button click event.
        mSwAutoDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switch from ON to OFF.
                if (!isChecked && mAutoDownloadSetting) {
                    // OFF is not stored here. The dialog's OK button stores it, and any other way
                    // of closing the dialog turns the switch back on.
                    showAutoDownloadConfirmDialog();
                } else if (isChecked && !mAutoDownloadSetting) {
                    // Switch from OFF to ON.
                    mAutoDownloadSetting = true;
                    Settings.getInstance().setAutoDownloadSetting(true);
                    LogMgr.logic("A52", "Set Auto Download setting", "ON");
                }
            }
        });

        mSwNotification = findViewById(R.id.switch_notification);
        // Set before the listener is attached, for the same reason as the auto download switch.
        mSwNotification.setChecked(mNotificationSetting);
        // Enable or disable auto download by the notification setting.
        changeAutoDownloadState(mNotificationSetting);

        // Button click event.
        mSwNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switch from ON to OFF.
                if (!isChecked && mNotificationSetting) {
                    // OFF needs confirmation. Because of that, the auto download setting is left
                    // untouched until OK is pressed.
                    showNotificationConfirmDialog();
                } else if (isChecked && !mNotificationSetting) {
                    // Switch from OFF to ON.
                    mNotificationSetting = true;
                    // ON is stored at once, without confirmation, and auto download becomes
                    // selectable again.
                    Settings.getInstance().setDmNotificationSetting(true);
                    // Enable auto download.
                    changeAutoDownloadState(true);
                }
            }
        });

        // In direct boot, only the auto download description text is replaced.
        if (DmcController.getInstance().getUtils().isDirectBoot()) {
            // Change the text description of layout when system booting.
            TextView descView = findViewById(R.id.textView_auto_download_description);
            descView.setText(R.string.setting_auto_download_description_directboot);
        }
        // The window's keep-screen setting follows ApnManager.isApnChanged().
        DmcController.getInstance().getUtils().setKeepScreenSetting(this.getWindow(),
                ApnManager.getInstance().isApnChanged());
    }

    /**
     * Processing of pause().
     */
    @Override
    protected void onPause() {
        // The menu and the dialog are closed before pausing, so neither stays open over another
        // window.
        if (null != mOptionMenu) {
            mOptionMenu.close();
            mOptionMenu = null;
        }

        if (null != mConfirmDialog) {
            mConfirmDialog.dismiss();
            mConfirmDialog = null;
        }

        super.onPause();
        // The screen finishes whenever it is paused. Returning to settings therefore always runs
        // onCreate again and rereads the stored values.
        finish();
    }

    /**
     * Stop process of Activity.
     */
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

    /**
     * Create option screen menu.
     *
     * @param menu menu object to be displayed
     * @return adoptive result (Always true)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When false, the menu stays empty and no license item is shown.
        if (mShowOptionMenu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.option_opens_ource_licenses_menu, menu);
        }
        return true;
    }

    /**
     * Preparation of menu display.
     * @param menu Menu object to be displayed
     * @return boolean Always return value true
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mOptionMenu = menu;
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Handle option menu selections. <br>
     * <ul>
     * <li>• If [Open source license] is selected: Opens the open source license
     * screen. If not selected: Processes the parent class onOptionsItemSelected</li>
     * </ul>
     *
     * @param item menu object to be selected
     * @return Processing result
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has already closed after a selection, so onPause does not need to close it
        // again.
        mOptionMenu = null;
        if (item.getItemId() != R.id.openSourceLicenses) {
            return super.onOptionsItemSelected(item);
        }
        LogMgr.debug("openSourceLicenses call");
        Intent intentOpenSourceLicense = new Intent(getApplicationContext(), OpenSourceLicenseActivity.class);
        startActivity(intentOpenSourceLicense);
        return true;
    }

    /**
     * Display the notification dialog.
     */
    private void showNotificationConfirmDialog() {
        LogMgr.debug("called.");
        // Only one confirmation dialog may exist at a time. The switches are also made unclickable
        // while a dialog is open.
        if (null != mConfirmDialog) {
            LogMgr.debug("Dialog already displayed");
            return;
        }
        // Both switches are locked until the dismiss listener unlocks them, so neither setting can
        // change during confirmation.
        setSwClickable(false);
        mConfirmDialog = new SettingDialog(this);
        mConfirmDialog.updateTitleAndDescription(R.string.dialog_setting_description_notification);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The dialog is 80% of the screen width. For example, 1080 px gives 864 px.
        int width = (int) (metrics.widthPixels * 0.8);

        WindowManager.LayoutParams lp = mConfirmDialog.getWindow().getAttributes();
        lp.width = width;
        mConfirmDialog.getWindow().setAttributes(lp);
        // Set the action listener of OK button.
        mConfirmDialog.setOnOKClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning notification off also turns auto download off, because auto download is
                // only available while notification is on.
                mNotificationSetting = false;
                Settings.getInstance().setDmNotificationSetting(mNotificationSetting);
                LogMgr.logic("A53", "Set  settings", "OFF");
                // mNotificationSetting is already false at this point, so the dismiss listener
                // does not turn the switch back on.
                mConfirmDialog.dismiss();
                mAutoDownloadSetting = false;
                Settings.getInstance().setAutoDownloadSetting(mAutoDownloadSetting);
                // This setChecked fires the auto download listener. mAutoDownloadSetting is
                // already false, so neither branch runs and no second dialog opens.
                mSwAutoDownload.setChecked(mAutoDownloadSetting);
                changeAutoDownloadState(false);
                //Notify to DM Notification screen
                EventManager.getInstance().eventHandler("dm_notification_off");
            }
        });
        // Set the Action listener of Cancel button.
        mConfirmDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel also ends in the dismiss listener. The setting is still true there, so
                // the switch is restored.
                mConfirmDialog.cancel();
            }
        });
        mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LogMgr.debug("called.");
                // Cleared here so that the next OFF request can open a new dialog.
                mConfirmDialog = null;
                setSwClickable(true);

                // Restore the switch when the setting was kept.
                if (mNotificationSetting) {
                    mSwNotification.setChecked(true);
                }
            }
        });
        mConfirmDialog.show();
    }

    /**
     * Change switch for auto update.
     *
     * @param isOn if DM notification is on
     */
    private void changeAutoDownloadState(boolean isOn) {
        LogMgr.debug("called." + isOn);
        TextView descView = findViewById(R.id.textView_auto_download_description);
        // A disabled switch cannot be toggled. Its checked state is not changed here.
        mSwAutoDownload.setEnabled(isOn);
        Context context = SettingsActivity.this.getApplicationContext();

        if (isOn) {
            // Turn the switch fonts black and the text descriptions gray.
            mSwAutoDownload.setTextColor(ContextCompat.getColor(context, R.color.layout_txt_color));
            descView.setTextColor(ContextCompat.getColor(context, R.color.layout_txt_color_gry));
        } else {
            // Turn all switch fonts and text descriptions gray.
            mSwAutoDownload.setTextColor(ContextCompat.getColor(context, R.color.layout_txt_color_light_gry));
            descView.setTextColor(ContextCompat.getColor(context, R.color.layout_txt_color_light_gry));
        }
    }

    /**
     * Display the auto update dialog.
     */
    private void showAutoDownloadConfirmDialog() {
        LogMgr.debug("called.");
        if (null != mConfirmDialog) {
            LogMgr.debug("Dialog already displayed");
            return;
        }
        setSwClickable(false);
        mConfirmDialog = new SettingDialog(this);
        mConfirmDialog.updateTitleAndDescription(R.string.dialog_setting_description_auto_download);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.8);

        WindowManager.LayoutParams lp = mConfirmDialog.getWindow().getAttributes();
        lp.width = width;
        mConfirmDialog.getWindow().setAttributes(lp);
        // Set the action listener of OK button.
        mConfirmDialog.setOnOKClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before dismiss so that the dismiss listener leaves the switch off.
                mAutoDownloadSetting = false;
                Settings.getInstance().setAutoDownloadSetting(mAutoDownloadSetting);
                LogMgr.logic("A53", "Set Auto Download setting", "OFF");
                mConfirmDialog.dismiss();
            }
        });
        // Set the Action listener of Cancel button.
        mConfirmDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mConfirmDialog.cancel();
            }
        });
        mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LogMgr.debug("called.");
                mConfirmDialog = null;
                setSwClickable(true);

                // Restore the switch when the setting was kept.
                if (mAutoDownloadSetting) {
                    mSwAutoDownload.setChecked(true);
                }
            }
        });
        mConfirmDialog.show();
    }

    /**
     * Change to setting impossibility of switch.
     *
     * @param clickableFlg setting possibility of switch
     */
    private void setSwClickable(boolean clickableFlg) {
        // DM notification ON / OFF
        mSwNotification.setClickable(clickableFlg);
        // Available/non-available auto update.
        mSwAutoDownload.setClickable(clickableFlg);
    }
}
