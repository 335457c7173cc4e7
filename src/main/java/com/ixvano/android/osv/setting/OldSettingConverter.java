package com.ixvano.android.osv.setting;

import android.content.Context;

import com.ixvano.android.common.util.LogMgr;

/**
 * 19s以前の設定保存方法から19sの設定保存方法では設定が異なるため、変換処理を実施する。
 */
public class OldSettingConverter {
    //-----------------------------------------------------
    // Definition of Variables
    //-----------------------------------------------------
    private static OldSettingConverter sInstance = new OldSettingConverter();

    /**
     * Conversion table of settings.
     */
    private static boolean[][] convertTables = {
            // [auto_download, fota_dm_notification, osv_dm_notification] (old), [Auto download enable, DM Notification] (new)
            {true, true, true, true, true},
            {true, true, false, true, true},
            {true, false, true, true, true},
            {true, false, false, false, false},
            {false, true, true, false, true},
            {false, true, false, false, true},
            {false, false, true, false, true},
            {false, false, false, false, false},
    };

    //-----------インスタンス------------------------------
    /**
     * Get instance
     *
     * @return OldSettingConverter
     */
    public static OldSettingConverter getInstance() {
        return sInstance;
    }

    //-----------コントラクター------------------------------
    /**
     * default constructor.
     */
    OldSettingConverter() {
    }

    //--------------- MainProcess -----------------------------

    /**
     * Settingsの保存先を変換する。
     *
     * @param context context情報
     */
    public void convertSetting(Context context) {
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        String version = settings.getVersion();
        LogMgr.debug("Settings.version =", version);

        // The current VERSION means conversion already ran. It is written only after the new values
        // are saved, so an interrupted run converts again on the next call.
        if (Settings.VERSION.equals(version)) {
            return;
        }

        // Get old value.
        boolean isAutoDownload = settings.getBoolean("auto_download", false);
        // If a key is missing, auto download defaults to false and both notifications default to
        // true.
        boolean isFotaDMNotification = settings.getBoolean("fota_dm_notification", true);
        boolean isOSVDmNotification = settings.getBoolean("osv_dm_notification", true);

        LogMgr.debug("old settings =", isAutoDownload, isFotaDMNotification, isOSVDmNotification);
        // The table covers all 8 combinations, so the fallback below is not reached with the
        // current rows. New auto download is true only when old auto download and at least one
        // notification were on. New DM notification is the OR of the two old notifications.
        boolean[] convData = searchConvertTables(isAutoDownload, isFotaDMNotification, isOSVDmNotification);

        // Convert自動Downloadの設定
        settings.setAutoDownloadSetting(convData[0]);

        // Convert DM通知の設定
        settings.setDmNotificationSetting(convData[1]);

        settings.setVersion(Settings.VERSION);

        // 設定の削除はしない
        LogMgr.info("Old data converted.");
    }

    private boolean[] searchConvertTables(boolean isAutoDownload, boolean isFotaDMNotification, boolean isOSVDmNotification) {
        for (boolean[] table : convertTables) {
            if (table[0] == isAutoDownload && table[1] == isFotaDMNotification && table[2] == isOSVDmNotification) {
                boolean[] converted = new boolean[2];
                converted[0] = table[3];
                converted[1] = table[4];
                return converted;
            }
        }
        // Default setting.
        boolean[] unknown = new boolean[2];
        unknown[0] = false;
        unknown[1] = true;
        return unknown;
    }

}
