/*
 * Holds the decision and reset steps of the update flow: whether a pending resume timer is due,
 * whether the current hour allows automatic download, which bearer mode applies, and how to return
 * timers, files, screens and flags to their start state. Apart from a debug helper the methods
 * share no fields, and state lives in the Settings singleton with timers in TimeHelper.
 * setupAutoDownloadMode must run before updateAutoDownloadMode, which reads the two times it
 * stores. resetAutoDownloadMode sets both times to -1, so a later update turns the mode OFF.
 * initializeApplicationState chains the other reset methods with screen, notification, APN and
 * lock cleanup.
 */
package com.ixvano.android.osv.setting;

import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.OsvMessageManager;
import com.ixvano.android.osv.ProcessingUIHelper;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.TimeHelper;
import com.ixvano.android.osv.intro.IntroductionActivity;
import com.ixvano.android.osv.result.ShowResultActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <h2>FlowHelper</h2>
 * フローに特化するメソッドを提供するためのクラス
 */
public class FlowHelper {
	/**
	 * Resume Timersetting string length.
	 */
	private static final int TIME_SETTING_TAG_LENGTH = 24;

	/**
	 * Debug settings.
	 */
	private DebugKit debug = null;

	/**
	 * コンストラクタ
	 */
	public FlowHelper() {
		// The debug marker files that isTimeCanResume checks are looked up in the app's private
		// files directory.
		this.debug = new DebugKit("/data/data/com.ixvano.android.osv/files/");
	}

	//-----------初期化（タイマー）------------------------------
	/** resume Timer check before UI launch process.
	 *    If resume timer has already passed, returns true.
	 *    Otherwise this method sets the resume timer again.
	 *    */
	public boolean checkResumeReset() {
		// -1 marks an unset resume timer; any other value is compared as milliseconds against
		// Date.getTime().
		long resumeTime = Settings.getInstance().getResumeTime();
		long now = new Date().getTime();

		LogMgr.debug("show [resume, now]", resumeTime, now);

		if (resumeTime == -1) {
			LogMgr.debug("Resume timer is not setting. Skip check process.");
			return false;
		}

		final long DEFAULT_WAIT_FOR_TIMER = 3000; // 3 sec.

		// A resume time that is already past, or due within 3 seconds, counts as passed. For
		// example, resume = now + 2000 returns true, while now + 5000 re-arms the timer below and
		// returns false.
		if (resumeTime <  (now + DEFAULT_WAIT_FOR_TIMER)) {
			LogMgr.logic("D85", "Resume timer passed start-up time ?", "Yes");
			return true;
		}

		LogMgr.logic("D85", "Resume timer passed start-up time ?", "No");
		// The timer is re-armed only when its time is still ahead; the caller then gets false.
		new TimeHelper().setResumeTimer();
		LogMgr.logic("A87", "Set resume timer");
		return false;
	}

	//-----------自動Download------------------------------
	/**
	 * 現在のの時間に対して、通信帯域制限が許可されているかを判断する。
	 *
	 * @return 自動Download可能な時間かを返す。
	 */
	public  boolean isTimeCanResume() {
		// The marker files take effect only when debug logging is on. can_resume wins if both
		// exist, and with neither file the normal hourly check runs.
		if (LogMgr.isDebugEnabled()) {
			if (this.debug.exists("can_resume")) {
				LogMgr.debug("can_resume has been found");
				return true;
			} else if (this.debug.exists("cannot_resume")) {
				LogMgr.debug("cannot_resume has been found");
				return false;
			}
		}

		LogMgr.debug("called.");

		boolean ret = false;

		// The mask holds one character per hour, with index 0 for the midnight hour, and '1'
		// allows download in that hour. With this default, hour 12 reads '0' and returns false,
		// while hour 14 reads '1' and returns true.
		final String SAMPLE_OF_DEFAULT_DOWNLOADING_TAG = "001111111110011111110000";
		String enableAutoDownloadRange = SAMPLE_OF_DEFAULT_DOWNLOADING_TAG;

		int hour = (new GregorianCalendar()).get(Calendar.HOUR_OF_DAY);
		String setting = OsvMessageManager.getInstance().getMobileDownloadSetting();

		// The server's mask replaces the default only when it passes validation, so charAt(hour),
		// with hour 0 to 23, always stays within the 24 characters.
		if (checkMessageTimeSetting(setting)) {
			enableAutoDownloadRange = setting;
		}
		if ('1' == enableAutoDownloadRange.charAt(hour)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * メッセージに含まれる「モバイル回線上での自動更新パッケージ取得」の設定を確認する。
	 *
	 * @param timeSetting チェック対象パラメータ
	 * @return パラメータ文字列 - Check result.
	 */
	public boolean checkMessageTimeSetting(String timeSetting) {
		LogMgr.debug("called.", timeSetting);

		if (timeSetting == null) {
			LogMgr.warn("Nothing setting.");
			return false;
		}

		if (timeSetting.length() != TIME_SETTING_TAG_LENGTH) {
			LogMgr.warn("String length illegal.");
			return false;
		}

		// The loop counts the '1' characters. A mask of 24 zeros sums to 0 and is rejected, so a
		// setting that blocks every hour falls back to the default mask in isTimeCanResume.
		int sum = 0;
		for (int i = 0; i < timeSetting.length(); i++) {
			char code = timeSetting.charAt(i);
			if ((code != '0') && (code != '1')) {
				LogMgr.warn("Find illegal string.");
				return false;
			}

			sum += Character.getNumericValue(code);
		}

		if (sum <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * パッケージファイルを削除する。
	 * 前回ダウンロードしかかったパッケージファイルがある場合は削除する。
	 */
	public void deleteDownloadPackage() {
		LogMgr.debug("called.");
		String packagePath = Settings.getInstance().getPackageInfo().getLocalPath();
		// The file is deleted only when the utils report that the stored path exists; a failed
		// delete is logged and not retried.
		if (DmcController.getInstance().getUtils().existsPackagePath(packagePath)) {
			File file = new File(packagePath);
			if (!file.delete()) {
				LogMgr.warn("file delete is failed." + file.toString());
			}
		}
	}

	/**
	 * DownloadとInstallの状態制御を行うもののリセットを行う。.
	 */
	public void resetState() {
		LogMgr.debug("called.");
		// タイマーを削除
		TimeHelper timeHelper = new TimeHelper();
		// These calls clear the resume and download timers but not the scheduled install timer,
		// which resetInstallState cancels.
		timeHelper.cancelResumeTimer();
		timeHelper.cancelDownloadTimer();

		resetAutoDownloadMode();
	}

	/**
	 * 予約インストールのタイマーを取り消す。
	 */
	public void resetInstallState() {
		LogMgr.debug("called.");
		// タイマーを削除
		TimeHelper timeHelper = new TimeHelper();
		timeHelper.cancelScheduledInstallTimer();
	}

	/**
	 * 自動Download時間を設定する。
	 */
	public void setupAutoDownloadMode() {
		LogMgr.debug("called.");
		int autoDownloadWifiLimit = OsvMessageManager.getInstance().getAutoWifiDownloadLimit();
		int autoDownloadLimit = OsvMessageManager.getInstance().getAutoDownloadLimit();

		LogMgr.debug("Show minute [Wi-Fi only, All allow]", autoDownloadWifiLimit, autoDownloadLimit);

		// Both limits are in minutes. When the Wi-Fi-only limit exceeds the all-bearer limit, both
		// fall back to defaults: for example, Wi-Fi 20000 and all 14400 become 10080 (7 days) and
		// 14400 (10 days).
		if (autoDownloadWifiLimit > autoDownloadLimit) {
			LogMgr.debug("Set default.");
			final int DEFAULT_LIMIT_TIME_MINUTE = 10080; // 7(day) * 24(hour) * 60(min) = 10080[min]
			autoDownloadWifiLimit = DEFAULT_LIMIT_TIME_MINUTE;

			autoDownloadLimit = 14400; // 10(day) * 24(hour) * 60(min) = 14400[min]
		}

		// The two values that TimeHelper.calcPastMinute returns are later compared with
		// Date.getTime() in updateAutoDownloadMode.
		Settings.getInstance().setAutoDownloadWifiTime(new TimeHelper().calcPastMinute(autoDownloadWifiLimit));

		Settings.getInstance().setAutoDownloadAllTime(new TimeHelper().calcPastMinute(autoDownloadLimit));

	}

	/**
	 * 自動Download設定の時間をリセットして、状態も元に戻す。
	 */
	public void resetAutoDownloadMode() {
		// Setting both times to -1 means a later updateAutoDownloadMode finds now past both of
		// them, switches the mode OFF and returns false.
		LogMgr.debug("called.");
		// Enumの設定は、自動Downloadを実施していないという状態へと変更
		Settings.getInstance().setAutoDownloadMode(Constants.AutoDownloadMode.OFF);
		// 自動Download実施時Flagを落とす
		Settings.getInstance().setAutoDownloading(false);
		// 自動Download時間をクリア
		Settings.getInstance().setAutoDownloadAllTime(-1);
		// 自動Download時間をクリア
		Settings.getInstance().setAutoDownloadWifiTime(-1);

		LogMgr.logic("A98", "Reset auto download mode");
	}

	/**
	 * タイマーから呼び出された場合等に、自動Download機能のModeを更新する。
	 * NOTICE : Downloadの準備の処理は行わないので、事前にFlowHelper.setupAutoDownloadMode()による準備が必要。
	 *
	 * @return 自動Downloadを継続する場合はtrue、自動Download中止はfalse
	 */
	public boolean updateAutoDownloadMode() {
		LogMgr.debug("called.");
		// The Wi-Fi time is tested first. Before it the mode is Wi-Fi only; between it and the
		// all-bearer time, 3G/LTE is also allowed; after both, the mode goes OFF and the method
		// returns false.
		long now = new Date().getTime();
		long allowWifi = Settings.getInstance().getAutoDownloadWifiTime();
		long allowAll = Settings.getInstance().getAutoDownloadAllTime();
		TimeHelper timeHelper = new TimeHelper();

		LogMgr.debug("Show time [now, allow Wi-Fi, allow All bearer]", timeHelper.long2DateFormatString(now),
				timeHelper.long2DateFormatString(allowWifi), timeHelper.long2DateFormatString(allowAll));

		// 現在時刻と、自動Download時間を比較し、モードを更新する。
		if (now < allowWifi) {
			LogMgr.debug("[Wi-Fi only]");
			// 自動DownloadModeを「Wi-Fi」に設定
			Settings.getInstance().setAutoDownloadMode(Constants.AutoDownloadMode.WIFI);
		} else if (now < allowAll) {
			LogMgr.debug("[All bearer allowed]");
			// ONモードに自動DownloadModeを更新（Bearerの条件を3G/LTEも許可する。）
			Settings.getInstance().setAutoDownloadMode(Constants.AutoDownloadMode.WIFI_3G_LTE);
		} else {
			LogMgr.debug("Show update message right now.");
			// 自動DownloadMode を OFFへ変更
			Settings.getInstance().setAutoDownloadMode(Constants.AutoDownloadMode.OFF);

			return false;
		}

		return true;
	}

	/**
	 * アプリケーションの持っている設定値等を初期状態に戻す。
	 */
	public void initializeApplicationState() {
		LogMgr.debug("called.");

		Settings.getInstance().setSystemUpdatePolicyChanged(false);

		// Timerの削除
		new TimeHelper().deleteAllTimer();
		// OSVからのDownloadが中途半端な場合は、パッケージファイルの削除
		new FlowHelper().deleteDownloadPackage();

		// A fresh FlowHelper is created for each step. resetState also turns the auto download
		// mode off and clears its stored times.
		new FlowHelper().resetState();
		new FlowHelper().resetInstallState();

		// Destroy Processing UI
		ProcessingUIHelper.getInstance().destroyActivity();
		// Destroy show result activity.
		ShowResultActivity.destroyActivity();
		// Destroy introductionActivity.
		IntroductionActivity.destroyActivity();

		// 通知バーを削除.
		StatusBarManager.getInstance().deleteAllNotification();

		// APN復元.
		ApnManager.getInstance().restoreFotaApn();

		// 初期化status保存
		Settings.getInstance().setApnChanged(false);

		// Release wakelock. for safety.
		DmcController.getInstance().getUtils().releaseWakeLock();
		// Release wifilock. for safety.
		DmcController.getInstance().getUtils().releaseWifiLock();

		// cancel skip setting for save message.
		DmcController.getInstance().setSkipSaveMessage(false);

		LogMgr.logic("A75", "Reset application state.");
	}

	/**
	 * セッション種別ごとの自動Download可能設定を確認する。
	 *
	 * @param type セッション種別
	 * @return true: 制限なし false: 制限あり
	 */
	public boolean checkAutoDownload(Constants.SessionType type) {
		LogMgr.debug("called.", type);
		// OSV sessions need both DM notification and auto download enabled, while every other
		// session type depends only on DM notification.
		if (type == Constants.SessionType.OSV) {
			if (!Settings.getInstance().isDmNotificationSetting()
					|| !Settings.getInstance().isAutoDownloadSetting()) {
				return false;
			}
			return true;
		}
		return Settings.getInstance().isDmNotificationSetting();
	}

	/**
	 * DownloadしたPackageのファイル名が、自動更新で一覧取得したものと同じかを確認する。
	 *
	 * @param packageUrl 対象PackageのURL
	 * @return 一致する場合はtrue
	 */
	public boolean checkPackageFileName(String packageUrl) {
		LogMgr.debug("called. packageUrl: ", packageUrl);

		// The file names that getFileName extracts from both URLs are compared with case-sensitive
		// equals. An empty name from the given URL returns false before any comparison.
		String packageFileName = DmcController.getInstance().getUtils().getFileName(packageUrl);

		if (packageFileName.isEmpty()) {
			LogMgr.debug("Update package URL nothing.");
			return false;
		}

		String updateCheckPkgFileName = DmcController.getInstance().getUtils()
				.getFileName(Settings.getInstance().getConfirmedPackageUrl());
		if (!(packageFileName.equals(updateCheckPkgFileName))) {
			LogMgr.debug("Update package name unmatched.");
			return false;
		}

		return true;
	}

	/**
	 * 接続中のBearerが許可されているかを確認する。
	 */
	public boolean checkBearer(int connectedNetworkBearer, int allowedBearer) {
		LogMgr.debug("called.[connectedNetworkBearer, allowedBearer]",
				Integer.toBinaryString(connectedNetworkBearer), Integer.toBinaryString(allowedBearer));

		// Bearers are bit flags, and any shared bit allows the connection. For example, connected
		// 0b100 with allowed 0b011 gives 0 and returns false, while allowed 0b110 gives 0b100 and
		// returns true.
		if ((connectedNetworkBearer & allowedBearer) == 0) {
			LogMgr.logic("D17",
					"Bearer(3G/LTE/Wi-Fi) is allowed ? *** If it is Auto "
					+ "download via Wi-Fi waiting mode, Wi-Fi is only allowed",
					"No");
			LogMgr.info("Connected network bearer is not allowed. [connected network bearer]: "
					+ Integer.toBinaryString(connectedNetworkBearer)
					+ ", [allowed bearer]:" + Integer.toBinaryString(allowedBearer));
			return false;
		} else {
			LogMgr.logic("D17",
					"Bearer(3G/LTE/Wi-Fi) is allowed ? *** If it is Auto "
						+ "download via Wi-Fi waiting mode, Wi-Fi is only allowed",
					"Yes");
			return true;
		}
	}

	/**
	 * 保持しているパッケージのパスとサイズだけを引き継いだPackageInfoを返す。
	 *
	 * @return PackageInfo
	 */
	public PackageInfo getInitialPackageInfo() {
		LogMgr.debug("called.");
		// The copy carries only the path and size; every other field keeps whatever the
		// PackageInfo constructor sets.
		PackageInfo ret = new PackageInfo();
		// 保持していたパッケージ情報のcopy
		PackageInfo savedPackageInfo = Settings.getInstance().getPackageInfo();

		ret.setLocalPath(savedPackageInfo.getLocalPath());
		ret.setSize(savedPackageInfo.getSize());

		return ret;
	}

}
