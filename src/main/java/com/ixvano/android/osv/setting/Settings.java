/*
 * Stores and reads the app's persistent state in one SharedPreferences-backed store, reached
 * through a single shared instance. That state covers flow and session markers, package metadata,
 * update-policy values, timestamps and flags. Each accessor pairs a fixed key with a default
 * returned when nothing was saved: -1 for every stored time, false for most flags and empty text
 * for most strings. setup must be called with a Context before the accessors are used, since it
 * hands the store name to the base class, and on a first run it also stamps the version string.
 * Most values are written one key at a time through inherited helpers, while package info is saved
 * as one batched edit and the policy-changed flag also updates the pending policy.
 */
package com.ixvano.android.osv.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvano.android.common.util.BasePreferences;
import com.ixvano.android.osv.Constants;

/**
 * 設定情報をSharedPreferencesに格納・参照するためのクラス.
 */
@SuppressWarnings("SpellCheckingInspection")
public class Settings extends BasePreferences {
    /**
     * Name of the preference store that setup passes to the base class; every key below lives in
     * that one store, so renaming it would leave values saved under the old name unread.
     */
    private static final String PREF_NAME = "appl";

    /* SharedPreferencesKeystring */
    private static final String PREF_KEY_VERSION = "version";
    /**
     * Read with INITIAL_VERSION_CODE as the default when no code has been saved.
     */
    private static final String PREF_KEY_VERSION_CODE = "version_code";
    /**
     * Besides holding the flow name, the presence of this key is what isNew tests, so it doubles
     * as the first-run marker; removing it makes the next setup treat the store as new.
     */
    private static final String PREF_KEY_CURRENT_FLOW = "current_flow";
    private static final String PREF_KEY_SESSION_TYPE ="session_type";
    /**
     * These three policy keys work together: the current and previous values read 0 when unset,
     * while the pending one reads -1, the same value setSystemUpdatePolicyChanged(false) writes to
     * mean cleared.
     */
    private static final String PREF_KEY_SYSTEM_UPDATE_POLICY ="system_update_policy";
    private static final String PREF_KEY_PREVIOUS_UPDATE_POLICY ="previous_system_update_policy";
    private static final String PREF_KEY_PENDING_SYSTEM_UPDATE_POLICY ="pending_system_update_policy";
    /**
     * The key text differs from the accessor names isDownloading and setDownloading that use it.
     */
    private static final String PREF_KEY_IS_DOWNLOAD ="is_download";
    /**
     * Read by isAutoDownloadSetting only; isAutoDownloadModeEnable and the mode accessors use
     * auto_downloading and auto_download_mode instead.
     */
    private static final String PREF_KEY_AUTO_DOWNLOAD ="auto_download";
    private static final String PREF_KEY_DM_NOTIFICATION ="dm_notification";
    private static final String PREF_KEY_ERROR_REASON = "download_error_reason";
    private static final String PREF_KEY_UPDATED_RESULT = "updated_result";
    private static final String PREF_KEY_GENERIC_ALERT_DATA = "generic_alert_data";
    private static final String PREF_KEY_CONFIRMED_PACKAGE_URL = "confirmed_package_url";
    /* PackageInfo */
    private static final String PREF_KEY_PACKAGE_INFO_BEARER = "allowed_bearer";
    /**
     * These package info keys are short generic words sharing the store with every other key, so
     * any new key must avoid reusing these texts.
     */
    private static final String PREF_KEY_PACKAGE_INFO_URL = "url";
    private static final String PREF_KEY_PACKAGE_INFO_SIZE = "size";
    private static final String PREF_KEY_PACKAGE_INFO_CORRELATOR = "correlator";
    private static final String PREF_KEY_PACKAGE_INFO_MESSAGE = "message";
    private static final String PREF_KEY_PACKAGE_INFO_LOCAL_PATH = "local_path";
    private static final String PREF_KEY_PACKAGE_INFO_MESSAGE_FORMAT = "message_format";
    /**アップデート可否設定日時 */
    private static final String PREF_KEY_POPUP_DATA_TIME = "popup_date_time";
    // Start Of OSV ==============================================================
    private static final String PREF_KEY_DOWNLOAD_TIME = "download_time";
    /** 通知ID */
    private static final String PREF_KEY_NOTIFICATION_ID = "notification_id";
    /** 通知の表示状態 */
    private static final String PREF_KEY_NOTIFICATION_COMPLETED = "notification_completed";
    /** ポップアップ表示中時のフロー */
    private static final String PREF_KEY_FLOW_ON_SUSPEND = "flow_on_suspend";
    /** 復帰時に行う事前ポーリングの開始時刻 */
    private static final String PREF_KEY_RESUME_TIME = "resume_time" ;
    /** Resume時のポーリングスケジュール用 */
    private static final String PREF_KEY_RESUME_POLLING_TIME = "resume_polling_time";
    /** Freeze開始時刻 */
    private static final String PREF_KEY_FREEZE_START_TIME = "freeze_start_time";
    /** Freeze終了時刻 */
    private static final String PREF_KEY_FREEZE_END_TIME = "freeze_end_time";
    /** アップデートポリシー設定時刻 */
    private static final String PREF_KEY_SET_POLICY_TIME_MSEC ="set_policy_time_msec";
    /** アップデートポリシーが復帰を跨って変更されたか */
    private static final String PREF_KEY_SYSTEM_UPDATE_POLICY_CHANGED ="system_update_policy_changed";
    /** bootアップデート失敗カウンタ */
    private static final String PREF_KEY_BOOT_UPDATE_COUNT = "boot_update_count";
    /** クリアリザルト要求の有無 */
    private static final String PREF_KEY_CLEAR_RESULT_NEEDED = "clear_result_needed";
    /** APNを変更するにあたり元のAPNのidを保持しておく.復旧の際に使用する */
    private static final String PREF_KEY_APN_ID = "apn_id";
    /** APN変更有無 */
    private static final String PREF_KEY_APN_CHANGED = "apn_changed";
    /** APN追加有無 */
    private static final String PREF_KEY_INSERT_FOTA_APN = "insert_fota_apn";
    /** 自動更新モード　Wifi*/
    private static final String PREF_KEY_AUTO_DOWNLOAD_WIFI_TIME = "auto_download_wifi_time";
    /** 自動更新モード　ALL*/
    private static final String PREF_KEY_AUTO_DOWNLOAD_ALL_TIME = "auto_download_all_time";
    /**
     * Combined with the session type in isAutoDownloadModeEnable; this flag alone does not make
     * that method return true.
     */
    private static final String PREF_KEY_AUTO_DOWNLOADING = "auto_downloading";
    /** 自動更新モード */
    private static final String PREF_KEY_AUTO_DOWNLOAD_MODE = "auto_download_mode";
    private static final String PREF_KEY_WINDOWED_INSTALL_TIME = "windowed_install_time";
    /** 紹介ページ見読済フラグ */
    private static final String PREF_KEY_INTRODUCTION_DOWNLOADED = "introduction_downloaded";
    /** パッケージダウンロード確認最終日時 ポーリング起動用*/
    private static final String PREF_KEY_MONTHLY_POLLING_TIME ="monthly_polling_time";
    /** ダウンロード承諾フラグ */
    private static final String PREF_KEY_DOWNLOAD_AGREEMENT ="download_agreement";
    private static final String PREF_KEY_FIRST_AUTO_UPDATE = "first_auto_update";
    private static final String PREF_KEY_RESTRICT_BACKGROUND_NOTICE = "restrict_background_notice";
    private static final String PREF_KEY_HOMEKEY_ENABLED = "homekey_enabled";
    private static final String PREF_KEY_USER_CONFIRM_DONE = "user_confirm_done";
    private static final String PREF_KEY_INTRODUCTION_SHOWING = "introduction_showing";
    private static final String PREF_KEY_REBOOT_WAITING = "reboot_waiting";
    private static final String PREF_KEY_IMAGE_URL_TAG_ENABLED = "image_url_tag_enabled";
    private static final String PREF_KEY_PREVIOUS_STARTUP_PACKAGE_VERSION
            = "previous_startup_package_version";
    /**
     * The key text is "previous_reboot_package_version", which does not match this constant's
     * name, so check stored data by the text, not the name.
     */
    private static final String PREF_KEY_REBOOT_WAITING_PACKAGE_VERSION
            = "previous_reboot_package_version";
    // End Of OSV ================================================================

    public static final int INITIAL_VERSION_CODE = -1;
    public static final String VERSION_18s = "18s";
    /**
     * Version string written by setup while the store is still new.
     */
    public static final String VERSION = "19s";


    /**
     * Created eagerly at class load without a Context, so the instance is usable only after setup
     * has been called on it once.
     */
    private static final Settings sInstance = new Settings();

    /**
     * インスタンスの取得.
     *
     * @return 唯一のインスタンス
     */
    public static Settings getInstance() {
        // Every caller shares this same object and therefore the same backing store.
        return sInstance;
    }

    /**
     * 設定ファイルをセットアップする.
     *
     * @param context Context
     */
    public void setup(Context context) {
        // The store name goes to the base class first, because isNew and setVersion below both go
        // through the inherited store.
        super.setup(context, PREF_NAME);
        // isNew checks the current_flow key, not the version key, so writing the version here does
        // not end the first-run state; until setCurrentFlow stores a value, every setup call
        // rewrites the version with VERSION.
        if (this.isNew()) {
            this.setVersion(VERSION);
        }
    }


    /**
     * OSVがインストールされてから初回の起動かどうかを取得する.
     *
     * @return true : 初回起動, false : 2回目以降の起動
     */
    public boolean isNew() {
        // A stored current_flow of any value, even "idle", counts as not new; only the key's
        // absence returns true.
        return !this.getSharedPreferences().contains(PREF_KEY_CURRENT_FLOW);
    }

    /**
     * SharedPreferencesに最後に保存したバージョンを取得する.
     *
     * @return version データベースのバージョン
     */
    public String getVersion() {
        // With a null default, a store where setVersion never ran reads null here rather than
        // empty text.
        return this.getString(PREF_KEY_VERSION, null);
    }

    /**
     * SharedPreferencesに最後に保存したバージョンを設定する.
     *
     * @param version データベースのバージョン
     */
    public void setVersion(String version) {
        this.setString(PREF_KEY_VERSION, version);
    }

    /**
     * SharedPreferencesに最後に保存したバージョンコードを取得する.
     *
     * @return version データベースのバージョンコード
     */
    public int getVersionCode() {
        // An unset store reads as the initial code.
        return this.getInt(PREF_KEY_VERSION_CODE, INITIAL_VERSION_CODE);
    }

    /**
     * SharedPreferencesに最後に保存したバージョンコードを設定する.
     *
     * @param version データベースのバージョンコード
     */
    public void setVersionCode(int version) {
        this.setInt(PREF_KEY_VERSION_CODE, version);
    }

    /**
     * SharedPreferencesに最後に保存した状態管理フラグを取得する.
     *
     * @return currentFlow *
     */
    public String getCurrentFlow() {
        // A missing flow reads as "idle", the same text a caller could store explicitly, so this
        // getter cannot tell the two apart; isNew can.
        return this.getString(PREF_KEY_CURRENT_FLOW, "idle");
    }

    /**
     * SharedPreferencesに状態管理フラグを設定する.
     *
     * @param currentFlow currentFlow
     */
    public void setCurrentFlow(String currentFlow) {
        // The first call on a new store is what ends the first-run state reported by isNew.
        this.setString(PREF_KEY_CURRENT_FLOW, currentFlow);
    }

    /**
     * SharedPreferencesに最後に保存したセッションタイプを取得する.
     *
     * @return SessionType セッションタイプ *
     */
    public Constants.SessionType getSessionType() {
        String currentSessionType = this.getString(PREF_KEY_SESSION_TYPE, null);
        // A null read means the type was never set, and it is mapped to IDLE instead of being
        // passed to valueOf.
        if(currentSessionType == null){
            return Constants.SessionType.IDLE;
        }
        // The stored text must match a SessionType constant name exactly; otherwise Enum.valueOf
        // throws IllegalArgumentException, which callers such as isAutoDownloadModeEnable would
        // then see.
        return Constants.SessionType.valueOf(currentSessionType);
    }

    /**
     * SharedPreferencesにセッションタイプを設定する.
     *
     * @param sessionType セッションタイプ
     */
    public void setSessionType(Constants.SessionType sessionType) {
        // sessionType must not be null, since toString is called on it; the saved text is fed back
        // to valueOf by getSessionType, so the two round-trip only while toString yields the
        // constant name.
        this.setString(PREF_KEY_SESSION_TYPE,sessionType.toString());
    }

    public boolean isAutoDownloadSetting(){
        // Reads as off when never written.
        return this.getBoolean(PREF_KEY_AUTO_DOWNLOAD, false);
    }

    public void setAutoDownloadSetting(boolean newVal){
        this.setBoolean(PREF_KEY_AUTO_DOWNLOAD, newVal);
    }

    public boolean isDmNotificationSetting(){
        // Unlike most flags here this one defaults to true, so the DM notification counts as
        // enabled until set false.
        return this.getBoolean(PREF_KEY_DM_NOTIFICATION, true);
    }

    public void setDmNotificationSetting(boolean newVal){
        this.setBoolean(PREF_KEY_DM_NOTIFICATION, newVal);
    }

    public Constants.AutoDownloadMode getAutoDownloadMode() {
        // Falls back to OFF's text when unset, then converts through valueOf; as with the session
        // type, stored text naming no constant makes valueOf throw.
        String currentAutoDownloadMode = this.getString(PREF_KEY_AUTO_DOWNLOAD_MODE,Constants.AutoDownloadMode.OFF.toString());
        return Constants.AutoDownloadMode.valueOf(currentAutoDownloadMode);
    }

    public void setAutoDownloadMode(Constants.AutoDownloadMode newVal) {
        // Stores toString output, so newVal must be non-null and its text must be what valueOf
        // accepts on the way back.
        this.setString(PREF_KEY_AUTO_DOWNLOAD_MODE,newVal.toString());
    }


    public PackageInfo getPackageInfo() {
        // Builds a fresh PackageInfo on each call from seven keys; a package never saved reads as
        // empty text in every string field and -1 for size.
        PackageInfo packageInfo = new PackageInfo();
        // Reads straight from the underlying SharedPreferences rather than through the inherited
        // helpers, using exactly the keys setPackageInfo writes.
        SharedPreferences pref = this.getSharedPreferences();
        packageInfo.setAllowedBearer(pref.getString(PREF_KEY_PACKAGE_INFO_BEARER, ""));
        packageInfo.setUrl(pref.getString(PREF_KEY_PACKAGE_INFO_URL, ""));
        // -1 is the no-package size; for example a fresh store yields size -1 alongside url "".
        packageInfo.setSize(pref.getLong(PREF_KEY_PACKAGE_INFO_SIZE, -1));
        packageInfo.setCorrelator(pref.getString(PREF_KEY_PACKAGE_INFO_CORRELATOR, ""));
        packageInfo.setMessage(pref.getString(PREF_KEY_PACKAGE_INFO_MESSAGE, ""));
        packageInfo.setLocalPath(pref.getString(PREF_KEY_PACKAGE_INFO_LOCAL_PATH, ""));
        packageInfo.setMessageFormat(pref.getString(PREF_KEY_PACKAGE_INFO_MESSAGE_FORMAT, ""));
        return packageInfo;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        SharedPreferences pref = this.getSharedPreferences();
        // All seven fields go into one editor, so they are saved together by a single commit
        // rather than as seven separate writes.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_KEY_PACKAGE_INFO_BEARER, packageInfo.getAllowedBearer());
        editor.putString(PREF_KEY_PACKAGE_INFO_URL, packageInfo.getUrl());
        editor.putLong(PREF_KEY_PACKAGE_INFO_SIZE, packageInfo.getSize());
        editor.putString(PREF_KEY_PACKAGE_INFO_CORRELATOR, packageInfo.getCorrelator());
        editor.putString(PREF_KEY_PACKAGE_INFO_MESSAGE, packageInfo.getMessage());
        editor.putString(PREF_KEY_PACKAGE_INFO_LOCAL_PATH, packageInfo.getLocalPath());
        editor.putString(PREF_KEY_PACKAGE_INFO_MESSAGE_FORMAT,packageInfo.getMessageFormat());
        // commit writes synchronously on the calling thread, so this method returns only after the
        // batch is saved.
        editor.commit();
    }

    public String getConfirmedPackageUrl() {
        // Empty text when no URL has been confirmed.
        return this.getString(PREF_KEY_CONFIRMED_PACKAGE_URL, "");
    }

    public void setConfirmedPackageUrl(String confirmedPackageUrl) {
        this.setString(PREF_KEY_CONFIRMED_PACKAGE_URL, confirmedPackageUrl);
    }

    public GenericAlertData getGenericAlertData() {
        // The alert data is persisted as a single int; the fresh object is loaded with 0 when
        // nothing was stored.
        GenericAlertData data = new GenericAlertData();
        int value = this.getInt(PREF_KEY_GENERIC_ALERT_DATA, 0);
        data.setValue(value);
        return data;
    }

    public void setGenericAlertData(GenericAlertData data) {
        // Only getValue is saved, so state a GenericAlertData holds outside that value does not
        // survive a round trip.
        this.setInt(PREF_KEY_GENERIC_ALERT_DATA, data.getValue());
    }

    public int getUpdatedResult() {
        // -1 stands for no result recorded.
        return this.getInt(PREF_KEY_UPDATED_RESULT, -1);
    }

    public void setUpdatedResult(int updatedResult) {
        this.setInt(PREF_KEY_UPDATED_RESULT, updatedResult);
    }

    public int getErrorReason() {
        // -1 stands for no error reason recorded.
        return this.getInt(PREF_KEY_ERROR_REASON, -1);
    }

    public void setErrorReason(int errorReason) {
        this.setInt(PREF_KEY_ERROR_REASON, errorReason);
    }

    /** インストール開始日時を取得する.
     * @return 最終のインストール開始日時
     */
    public long getInstallStartTime() {
        // The key is a literal here and in setInstallStartTime rather than a constant, so both
        // strings must change together.
        return this.getLong("install_start_time", -1);
    }

    /** インストール開始日時を設定する.
     * @param val インストール開始日時
     */
    public void setInstallStartTime(long val) {
        this.setLong("install_start_time", val);
    }

    // Start Of OSV ==============================================================

    /** recovery移行直後のresume時刻 */
    public long getResumeTime() {
        // -1 means no resume time stored; every time getter in this class shares that sentinel, so
        // a genuinely stored -1 cannot be told apart from unset.
        return this.getLong(PREF_KEY_RESUME_TIME, -1);
    }

    /** recovery移行直後のresume時刻を設定する
     * @param val 設定したいresume時刻
     */
    public void setResumeTime(long val) {
        this.setLong(PREF_KEY_RESUME_TIME, val);
    }

    /** 事前Deactivation実行のトリガーとなるときポーリングのポーリング時刻を取得.
     * @return 設定されているポーリング時刻が格納されたEpoch時間
     */
    public long getResumePollingTime() {
        return this.getLong(PREF_KEY_RESUME_POLLING_TIME, -1);
    }

    /** 事前Deactivation実行のトリガーとなるときポーリングのポーリング時刻
     * を設定.
     * @param val 設定したいEpoch時間
     */
    public void setResumePollingTime(long val) {
        this.setLong(PREF_KEY_RESUME_POLLING_TIME, val);
    }

    /** freeze開始時刻を設定.
     * 事前Deactivation実行のトリガーとなるときのポーリング後の処理用に保存
     * @param val 設定したいfreeze開始時刻
     */
    public void setFreezeStartTime(long val) {
        // Start and end are independent keys; each setter writes only its own, so the pair can be
        // out of step if only one is set.
        this.setLong(PREF_KEY_FREEZE_START_TIME, val);
    }

    /** freeze開始時刻を取得.
     * 事前Deactivation実行のトリガーとなるときのポーリング後の処理用
     * @return 設定されているfreeze開始時刻
     */
    public long getFreezeStartTime() {
        return this.getLong(PREF_KEY_FREEZE_START_TIME, -1);
    }

    /** freeze終了時刻を設定.
     * 事前Deactivation実行のトリガーとなるときのポーリング後の処理用に保存
     * @param val 設定したいfreeze終了時刻
     */
    public void setFreezeEndTime(long val) {
        this.setLong(PREF_KEY_FREEZE_END_TIME, val);
    }

    /** freeze終了時刻を取得.
     * 事前Deactivation実行のトリガーとなるときのポーリング後の処理用
     * @return 設定されているfreeze終了時刻
     */
    public long getFreezeEndTime() {
        return this.getLong(PREF_KEY_FREEZE_END_TIME, -1);
    }

    /** APNを変更したか否か.
     * @return 変更したらtrue
     */
    public boolean isApnChanged() {
        // Defaults to false, meaning no APN change is recorded.
        return this.getBoolean(PREF_KEY_APN_CHANGED, false);
    }

    /** APNを変更したか否かを設定する.
     * @param val 変更したらtrue, 変更しなければfalse
     */
    public void setApnChanged(boolean val) {
        this.setBoolean(PREF_KEY_APN_CHANGED, val);
    }

    /** APNを追加したか否か.
     * @return true: 追加 false: DB追加なし(DBに最初から入っていた or 既に追加済みで再度の追加は無し)
     */
    public boolean isInsertedFotaApn() {
        // Defaults to false until setInsertedFotaApn(true) is stored.
        return this.getBoolean(PREF_KEY_INSERT_FOTA_APN, false);
    }

    /** APNを追加したか否かを設定する.
     * @param val 追加したらtrue
     */
    public void setInsertedFotaApn(boolean val) {
        this.setBoolean(PREF_KEY_INSERT_FOTA_APN, val);
    }

    /** APNを変更するにあたり元のAPNのidを保持しておく.
     * 復旧の際に使用する
     * @return 復旧用のAPNのid. 未設定時は-1
     */
    public int getRestoreApnId() {
        return this.getInt(PREF_KEY_APN_ID, -1);
    }

    /** APNを変更するにあたり元のAPNのidを保持しておく
     * 復旧の際に使用する.
     * @param val 復旧用のAPNのid
     */
    public void setRestoreApnId(int val) {
        this.setInt(PREF_KEY_APN_ID, val);
    }

    /**自動更新モードWiFiの開始時刻.
     *
     * @return 起動時VisibilityのWiFi開始時刻
     */
    public long getAutoDownloadWifiTime() {
        return this.getLong(PREF_KEY_AUTO_DOWNLOAD_WIFI_TIME, -1);
    }

    /**自動更新モードWiFiの開始時刻.
     *
     * @param val 起動時VisibilityのWiFi開始時刻
     */
    public void setAutoDownloadWifiTime(long val) {
        this.setLong(PREF_KEY_AUTO_DOWNLOAD_WIFI_TIME, val);
    }

    /**自動更新モードALLの開始時刻.
     *
     * @return 起動時VisibilityのALL開始時刻
     */
    public long getAutoDownloadAllTime() {
        return this.getLong(PREF_KEY_AUTO_DOWNLOAD_ALL_TIME, -1);
    }

    /**自動更新モードALLの開始時刻.
     *
     * @param val 起動時VisibilityのALL開始時刻
     */
    public void setAutoDownloadAllTime(long val) {
        this.setLong(PREF_KEY_AUTO_DOWNLOAD_ALL_TIME, val);
    }



    /**自動更新が有効か無効か判断する.
     *
     * @return 有効: true 無効 false
     */
    public boolean isAutoDownloadModeEnable() {
        // True only when both hold: the stored session type is OSV and the auto-downloading flag
        // is set. Session OSV with the flag false gives false, and an unset session reads IDLE and
        // gives false. Neither auto_download_mode nor auto_download is read here, so changing the
        // mode alone does not change the result.
        if(this.getSessionType().equals(Constants.SessionType.OSV)&& this.isAutoDownloading()){
            return true;
        }else{
            return false;
        }
    }

    /**Windowが有効になった戻りの場合にインストールを行ったか判断するフラグを取得
     *
     * @return windowがkillされた戻りは-1の為初期値は-1。popupを判断してアップデートを開始したらシステムの時刻を取得する
     */
    public long getWindowedInstallTime() {
        return this.getLong(PREF_KEY_WINDOWED_INSTALL_TIME, -1);
    }

    /**
     * ウィンドウが有効になった戻りの場合にインストールを行ったか判断するフラグを設定
     *
     * @param val ウィンドウがkillされた戻りは-1の為初期値は-1。popupを判断してアップデートを開始したらシステムの時刻を取得する
     */
    public void setWindowedInstallTime(long val) {
        this.setLong(PREF_KEY_WINDOWED_INSTALL_TIME, val);
    }

    /** ダウンロード開始時の時刻を取得.
     *
     * @return ダウンロード開始時の時刻
     */
    public long getDownloadTime() {
       return this.getLong(PREF_KEY_DOWNLOAD_TIME, -1);
    }

    /**ダウンロード開始時の時刻を設定.
     *
     * @param val ダウンロード開始時の時刻
     */
    public void setDownloadTime(long val) {
        this.setLong(PREF_KEY_DOWNLOAD_TIME, val);
    }


    /**ダウンロード中フラグ取得
     *
     * @return ダウンロード中フラグ
     */
    public boolean isDownloading() {
        // Defaults to false, so a fresh store reports no download in progress.
        return this.getBoolean(PREF_KEY_IS_DOWNLOAD, false);
    }

    /**ダウンロード中フラグ設定
     *
     * @param val ダウンロード中フラグ
     */
    public void setDownloading(boolean val) {
        this.setBoolean(PREF_KEY_IS_DOWNLOAD, val);
    }

    /**通知ID格納.
     *
     *通知IDを格納しておき表示中の通知が複数共存するのを防ぐ
     * @param val 通知ID
     */
    public void setShowNotificationId(int val) {
        this.setInt(PREF_KEY_NOTIFICATION_ID, val);
    }

    /** 通知IDを取得する.
     * @return 通知ID
     *
     */
    public int getShowNotificationId() {
        // -1 means no notification id has been stored yet.
        return this.getInt(PREF_KEY_NOTIFICATION_ID, -1);
    }

    /**通知表示状態格納.
     *trueは表示中falseは非表示
     *
     * @param val 通知表示状態
     */
    public void setCompletedNotification(boolean val) {
        this.setBoolean(PREF_KEY_NOTIFICATION_COMPLETED,val);
    }

    /** 通知表示状態を取得する.
     * @return 通知の表示状態
     */
    public boolean getCompletedNotification() {
        // Defaults to false, so a fresh store reports no notification shown.
        return this.getBoolean(PREF_KEY_NOTIFICATION_COMPLETED, false);
    }


    /** ユーザー/ネットワーク承諾戴いているかを取得.
     * @return 承諾済みならtrue
     */
    public boolean isDownloadGranted() {
        // Defaults to false: the download counts as not agreed until explicitly granted.
        return this.getBoolean(PREF_KEY_DOWNLOAD_AGREEMENT, false);
    }

    /**ユーザー/ネットワーク承諾戴いているかを格納する.
     * @param agree 承諾済みならtrue
     */
    public void setDownloadGranted(boolean agree) {
        this.setBoolean(PREF_KEY_DOWNLOAD_AGREEMENT, agree);
    }


    /** 保留中のアップデートポリシーを取得する.
     * @return pending update Policy. 未設定時は-1
     */
    public int getPendingSystemUpdatePolicy() {
        // A -1 read means either never set or cleared by setSystemUpdatePolicyChanged(false).
        return this.getInt(PREF_KEY_PENDING_SYSTEM_UPDATE_POLICY, -1);
    }

    /**保留中のアップデートポリシーを格納する.
     *
     * @param policy 保留中のポリシー
     */
    public void setPendingSystemUpdatePolicy(int policy) {
        this.setInt(PREF_KEY_PENDING_SYSTEM_UPDATE_POLICY, policy);
    }


    /**アップデートポリシー変更の復帰処理を行うか否かの判断に用いる変更フラグを返す.
     *アップデートポリシーの変更が行われ、復帰処理で行うアップデートポリシー変更に関する処理
     *を再度行うか否かの判断に用いる
     * @return 変更フラグ trueであれば変更されている
     */
    public boolean isSystemUpdatePolicyChanged() {
        return this.getBoolean(PREF_KEY_SYSTEM_UPDATE_POLICY_CHANGED,false);
    }

    /** アップデートポリシーの変更を格納する.
     * trueを格納する際、未変更状態からであれば直前のポリシーを保留中ポリシーとして保持する.
     * falseを格納する際は保留中ポリシーをクリアする.
     * @param changed trueであれば変更されている
     */
    public void setSystemUpdatePolicyChanged(boolean changed) {
        // Example: previous policy 2, flag false; calling with true copies 2 into pending and sets
        // the flag. A second true call after previous becomes 3 keeps pending at 2, because the
        // flag is already true. Calling with false then writes -1 to pending and clears the flag.
        if (changed) {
            // This reads the flag before it is overwritten below, which is why the flag is written
            // last; writing it first would make this check see true and never capture the previous
            // policy.
            if (!this.isSystemUpdatePolicyChanged()) {
                this.setPendingSystemUpdatePolicy(this.getPreviousSystemUpdatePolicyValue());
            }
        } else {
            this.setPendingSystemUpdatePolicy(-1);
        }
        this.setBoolean(PREF_KEY_SYSTEM_UPDATE_POLICY_CHANGED, changed);
    }


    /** アップデートポリシーを取得する.
     * @return policy アップデートポリシー
     */
    public int getSystemUpdatePolicyValue() {
        // Defaults to 0, unlike the pending policy's -1.
        return this.getInt(PREF_KEY_SYSTEM_UPDATE_POLICY , 0);
    }

    /** アップデートポリシーを格納する.
     * @param policy アップデートポリシー
     */
    public void setSystemUpdatePolicy(int policy) {
        this.setInt(PREF_KEY_SYSTEM_UPDATE_POLICY, policy);
    }

    /**一つ手前の実行時のアップデートポリシーを取得.
     *復帰について駆動中に変更がある場合の復帰で用いる
     * @return policy アップデートポリシー
     */
    public int getPreviousSystemUpdatePolicyValue() {
        // This is the value setSystemUpdatePolicyChanged(true) copies into pending on the first
        // change, so the previous policy must be stored before that call to be captured.
        return this.getInt(PREF_KEY_PREVIOUS_UPDATE_POLICY, 0);
    }

    /**一つ手前の実行時のアップデートポリシーを格納.
     *復帰について駆動中に変更がある場合の復帰で用いる
     * @param policy アップデートポリシー
     */
    public void setPreviousSystemUpdatePolicy(int policy) {
        this.setInt(PREF_KEY_PREVIOUS_UPDATE_POLICY, policy);
    }


    /**アップデートポリシー設定時刻を取得する.
     * @return 設定されている時刻
     */
    public long getPolicySettingTime() {
        return this.getLong(PREF_KEY_SET_POLICY_TIME_MSEC,-1);
    }

    /** アップデートポリシー設定時刻を保持する.
     * @param addPolicyFutureTime 保持する時刻
     */
    public void setPolicySettingTime(long addPolicyFutureTime) {
        // Stored as given; getPolicySettingTime returns -1 until this is called.
        this.setLong(PREF_KEY_SET_POLICY_TIME_MSEC, addPolicyFutureTime);
    }


    /**パッケージダウンロード確認最終成功時刻取得 ポーリング起動用.
     * @return 最終のdfdパッケージのダウンロードに成功した時刻
     */
    public long getMonthlyPollingTime(){
        return this.getLong(PREF_KEY_MONTHLY_POLLING_TIME, -1);
    }

    /**
     * パッケージダウンロード確認最終成功時刻設定 ポーリング起動用.
     * @param val 現在時刻を格納することで最終確認日を格納
     */
    public void setMonthlyPollingTime(long val){
        this.setLong(PREF_KEY_MONTHLY_POLLING_TIME, val);
    }

    /**
     * ユーザー確認済みフラグを取得.
     */
    public boolean isUserConfirmDone() {
        // Defaults to false, so confirmation counts as not done on a fresh store.
        return this.getBoolean(PREF_KEY_USER_CONFIRM_DONE, false);
    }
    /**
     * ユーザー確認済みフラグを設定.
     */
    public void setUserConfirmDone(boolean userConfirmDone) {
        this.setBoolean(PREF_KEY_USER_CONFIRM_DONE, userConfirmDone);
    }

    /**
     * ポップアップ日時を取得.
     */
    public long getPopupDateTime() {
        // -1 means no popup time is stored.
        return this.getLong(PREF_KEY_POPUP_DATA_TIME, -1L);
    }
    /**
     * ポップアップ日時を設定.
     */
    public void setPopupDateTime(long popupDateTime){
        this.setLong(PREF_KEY_POPUP_DATA_TIME, popupDateTime);
    }

    /**
     * ポップアップを表示した際のフローを取得.
     */
    public String getFlowOnSuspend(){
        // Empty text means no flow was saved for a shown popup.
        return this.getString(PREF_KEY_FLOW_ON_SUSPEND, "");
    }

    /**
     * ポップアップを表示した際のフローを設定.
     */
    public void setFlowOnSuspend(String className){

        this.setString(PREF_KEY_FLOW_ON_SUSPEND, className);
    }

    /**
     * 紹介ページダウンロードフラグ取得.
     */
    public boolean isIntroductionDownloaded(){
        return this.getBoolean(PREF_KEY_INTRODUCTION_DOWNLOADED, false);
    }

    /**
     * 紹介ページダウンロードフラグ格納.
     */
    public void setIntroductionDownloaded(boolean introductionDownloaded){
        this.setBoolean(PREF_KEY_INTRODUCTION_DOWNLOADED, introductionDownloaded);
    }

    /**
     * 自動アップデート中か否かの判断に用いるフラグを返す.
     */
    public boolean isAutoDownloading() {
        // Defaults to false.
        return this.getBoolean(PREF_KEY_AUTO_DOWNLOADING,false);
    }

    /**
     * 自動アップデート中フラグを格納.
     */
    public void setAutoDownloading(boolean autoDownloading){
        // Setting this true makes isAutoDownloadModeEnable return true only when the session type
        // is also OSV.
        this.setBoolean(PREF_KEY_AUTO_DOWNLOADING, autoDownloading);
    }

    /**
     * バックグランドアプリへのInformation表示可否フラグを返す.
     */
    public boolean isRestrictBackgroundNotice() {
        // Defaults to true; this and the DM notification flag are the only flags in the class that
        // start enabled.
        return this.getBoolean(PREF_KEY_RESTRICT_BACKGROUND_NOTICE,true);
    }

    /**
     * バックグランドアプリへのInformation表示可否フラグを格納.
     */
    public void setRestrictBackgroundNotice(boolean enabled){
        this.setBoolean(PREF_KEY_RESTRICT_BACKGROUND_NOTICE, enabled);
    }

    /**
     * ポップアップ表示中のホームキーが押下されたか否かの判定に用いる情報を取得.
     */
    public boolean isHomeKeyEnabled() {
        // Defaults to false.
        return this.getBoolean(PREF_KEY_HOMEKEY_ENABLED, false);
    }

    /**
     * ポップアップ表示中のホームキーが押下されたか否かの判定に用いる情報を格納.
     */
    public void setHomeKeyEnabled(boolean enabled) {
        this.setBoolean(PREF_KEY_HOMEKEY_ENABLED, enabled);
    }

    /**
     * 紹介ページ表示中フラグを取得.
     */
    public boolean isIntroductionShowing(){
        return this.getBoolean(PREF_KEY_INTRODUCTION_SHOWING, false);
    }

    /**
     * 紹介ページ表示中フラグを設定.
     */
    public void setIntroductionShowing(boolean val){
        this.setBoolean(PREF_KEY_INTRODUCTION_SHOWING, val);
    }

    /**bootアップデートのエラーカウンタを取得.
     * @return カウント数
     */
    public int getBootUpdateCount() {
        // Starts at 0 and is only stored here, never incremented; callers read, add and write back
        // themselves, for example get 2 then set 3.
        return this.getInt(PREF_KEY_BOOT_UPDATE_COUNT, 0);
    }

    /**bootアップデートのリトライカウンタを設定.
     * @param val カウント数
     */
    public void setBootUpdateCount(int val) {
        this.setInt(PREF_KEY_BOOT_UPDATE_COUNT, val);
    }


    /**クリアリザルト要求の有無.
     * @return clear_result_needed
     */
    public boolean isClearResultNeeded() {
        // Defaults to false, so no clear result is requested on a fresh store.
        return this.getBoolean(PREF_KEY_CLEAR_RESULT_NEEDED, false);
    }

    /**クリアリザルト要求の有無.
     *
     * @param isNeeded clear_result_needed
     */
    public void setClearResultNeeded(boolean isNeeded) {
        this.setBoolean(PREF_KEY_CLEAR_RESULT_NEEDED, isNeeded);
    }

    /**リブート待機の有無.
     * @return reboot_waiting
     */
    public boolean isRebootWaiting() {
        // Defaults to false.
        return this.getBoolean(PREF_KEY_REBOOT_WAITING, false);
    }

    /**リブート待機の有無.
     * @param isWaiting reboot_waiting
     */
    public void setRebootWaiting(boolean isWaiting) {
        this.setBoolean(PREF_KEY_REBOOT_WAITING, isWaiting);
    }

    /**
     * アップデート処理の開始時点のパッケージバージョンを取得する
     * 起動時に比較のために使う
     *
     * @return 設定されたバージョン
     */
    public String getPreviousStartupPackageVersion() {
        // Empty text when nothing was stored, so a comparison with any non-empty version string
        // yields a mismatch.
        return this.getString(PREF_KEY_PREVIOUS_STARTUP_PACKAGE_VERSION, "");
    }

    /**
     * アップデート処理の開始時点のパッケージバージョンを設定する
     * 起動時に比較のために使う
     *
     * @param val パッケージバージョン
     */
    public void setPreviousStartupPackageVersion(String val) {
        this.setString(PREF_KEY_PREVIOUS_STARTUP_PACKAGE_VERSION, val);
    }

    /**
     * アップデート処理の開始時点のパッケージバージョンを取得する
     * 再起動時に比較のために使う
     *
     * @return 設定されたバージョン
     */
    public String getPreviousRebootPackageVersion() {
        // String.valueOf turns a null from getString into the text "null" instead of returning
        // null; a non-null value passes through unchanged.
        return String.valueOf(this.getString(PREF_KEY_REBOOT_WAITING_PACKAGE_VERSION, ""));
    }

    /**
     * アップデート処理の開始時点のパッケージバージョンを設定する
     * 再起動時に比較のために使う
     *
     * @param version パッケージバージョン
     */
    public void setPreviousRebootPackageVersion(String version) {
        this.setString(PREF_KEY_REBOOT_WAITING_PACKAGE_VERSION, version);
    }

    /**
     * イメージダウンロード時のURLに含まれるdocomoタグを有効にするかの設定をする.
     *
     * @param enabled 有効にするならtrue
     */
    public void setImageUrlTagEnabled(boolean enabled) {
        this.setBoolean(PREF_KEY_IMAGE_URL_TAG_ENABLED, enabled);
    }

    /**
     * イメージダウンロード時のURLに含まれるdocomoタグを有効にするか.
     *
     * @return 有効にするならtrue
     */
    public boolean getImageUrlTagEnabled() {
        // Defaults to false when never set.
        return this.getBoolean(PREF_KEY_IMAGE_URL_TAG_ENABLED, false);
    }

    /**
     * 起動時の自動アップデートの場合の1回目か.
     *
     * @return trueなら1回目
     */
    public boolean isFirstAutoUpdate() {
        // Defaults to false, so a fresh store is not treated as a first auto update until set
        // true.
        return this.getBoolean(PREF_KEY_FIRST_AUTO_UPDATE, false);
    }

    /**
     * 起動時の自動アップデートの場合の1回目かを設定.
     *
     * @param val trueなら1回目
     */
    public void setFirstAutoUpdate(boolean val) {
        this.setBoolean(PREF_KEY_FIRST_AUTO_UPDATE, val);
    }

}
// End Of OSV ================================================================
