/*
 * Enums for the session kind, the trigger of an update check and the networks allowed for
 * automatic download.
 */
package com.ixvano.android.osv;

/**
 * 定数定義。列挙値は toString / valueOf で保存されるため、名前を変えてはならない。
 */
public class Constants {

    /** セッション種別 */
    public enum SessionType {
        IDLE, OSV, FOTA
    }

    /** 更新確認の契機 */
    public enum RequestType {
        /**
         * valueOf on a stored name that is no longer listed throws IllegalArgumentException, so
         * removing a constant breaks reading saved values.
         */
        USER_REQUEST, ON_BOOT, OTHER, ALARM, ALARM_SCHEDULED_DOWNLOAD, ALARM_SCHEDULED_INSTALL,
        SERVER_REQUEST, POLICY_CHANGED, SEQUENTIAL_UPDATE
    }

    /** 自動ダウンロード設定 */
    public enum AutoDownloadMode {
        OFF, WIFI, WIFI_3G_LTE
    }
}
